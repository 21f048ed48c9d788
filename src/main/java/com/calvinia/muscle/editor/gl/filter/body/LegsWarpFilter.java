/*
 * Rebuilds its warp areas from the stored keypoints and intensities on every draw. Setters only
 * change state, and onDraw turns that state into areas before the base upload. Waist areas sit on
 * the shoulder-to-side lines, leg areas on four limb segments, and height areas on both knees. The
 * same pass also records the span that getStretchRange returns.
 */
package com.calvinia.muscle.editor.gl.filter.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Automatic slimming of waist, body and legs and the height change, from one person's 17 pose
 * keypoints (x,y pixel pairs, top-down). The mode picks what the slim intensity works on:
 * 0 the whole body, 1 the waist, 2 the legs. The height (taller) intensity lengthens (or
 * shortens) the legs below the hips; getStretchRange gives that range, bottom-up, in pixels.
 */
public class LegsWarpFilter extends LocalWarpFilter {
    private static final int POINTS = 17;

    private final int gridSize;
    private float[] points;
    private int target;
    private int mode;
    private float slim;
    private float legs;
    private float taller;
    private final float[] stretchRange = new float[2];

    public LegsWarpFilter(int gridSize) {
        this.gridSize = Math.max(1, gridSize);
    }

    @Override
    public void reset() {
        // Also clears the intensities, so the inherited prepare wipes them too; buildWarps calls
        // super.reset so that they are kept.
        super.reset();
        slim = legs = taller = 0;
    }

    public void setSlimMode(int mode) {
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSlimIntensity(int target, float intensity) {
        slim = intensity;
    }

    public void setTargetIntensity(int target, float intensity) {
        slim = intensity;
    }

    public void setIntensity(int target, float intensity) {
        legs = intensity;
    }

    public void setLegIntensity(int target, float intensity) {
        legs = intensity;
    }

    public void setTallerIntensity(float intensity) {
        taller = intensity;
    }

    /** limit is the person whose height is changed; the points are kept by reference. */
    public void setBodyPoints(float[] points, int target, int limit) {
        this.points = points;
        this.target = target;
    }

    public void setPosePoints(float[] points, int target, int limit) {
        setBodyPoints(points, target, limit);
    }

    public void setPoints(float[] points, int target, int limit) {
        setBodyPoints(points, target, limit);
    }

    public void setLandmarks(float[] points, int target, int limit) {
        setBodyPoints(points, target, limit);
    }

    public float[] getStretchRange() {
        return stretchRange;
    }

    private float x(int i) {
        return px(points, target, POINTS, i);
    }

    /**
     * Flips y into the warp's bottom-up rows: a keypoint at y 100 in an image 1000 high becomes
     * 900.
     */
    private float y(int i) {
        return height - py(points, target, POINTS, i);
    }

    private void addLimb(int from, int to, float strength, float reach) {
        // The area is centred on the segment's midpoint with radius 0.45 × length × reach, so a
        // 200 px limb at reach 1 gives 90. The direction (dy, -dx) is the limb turned a quarter
        // turn.
        float len = (float) Math.hypot(x(to) - x(from), y(to) - y(from));
        // sideways to the limb: the slimming pulls across it
        addWarp((x(from) + x(to)) / 2, (y(from) + y(to)) / 2, len * 0.45f * reach, strength,
                y(to) - y(from), x(from) - x(to));
    }

    private void buildWarps() {
        super.reset();
        if (points == null) {
            return;
        }
        // Grid 3 gives 1.0, grid 5 gives 1.1, and grid 1 (the floor) gives 0.9; this scales every
        // area's radius.
        float reach = 1f + (gridSize - 3) * 0.05f;
        // Floored at 1 so that coinciding or absent keypoints 5 and 6, which both read as 0, still
        // give a positive radius.
        float torsoW = Math.max(1, (float) Math.hypot(x(5) - x(6), y(5) - y(6)));
        float s = slim * 0.3f;
        if (mode == 0 || mode == 1) {
            for (int side : new int[]{11, 12}) {
                int shoulder = side == 11 ? 5 : 6;
                addWarp(x(shoulder) + (x(side) - x(shoulder)) * 0.7f, y(shoulder) + (y(side) - y(shoulder)) * 0.7f,
                        torsoW * 0.45f * reach, s, 1, 0);
            }
        }
        // Example: slim 1 and legs 0.5 in mode 0 give 0.15 + 0.3 = 0.45. In mode 1 the result is
        // only 0.15, since the slim then stays at the waist.
        float l = legs * 0.3f + (mode == 0 || mode == 2 ? s : 0);
        addLimb(11, 13, l, reach);
        addLimb(12, 14, l, reach);
        addLimb(13, 15, l, reach);
        addLimb(14, 16, l, reach);
        float hipY = (y(11) + y(12)) / 2;
        // The minimum of the bottom-up rows is the lower ankle.
        float ankleY = Math.min(y(15), y(16));
        // Updated on every draw, even when taller is 0, in the array that getStretchRange returns
        // by reference. A null points array returns earlier and leaves the last range in place.
        stretchRange[0] = ankleY;
        stretchRange[1] = hipY;
        if (taller != 0) {
            // lengthen along y around both knees
            for (int knee : new int[]{13, 14}) {
                // A negative strength along (0,1) pushes texels out vertically. Taller 1 gives
                // -0.25 over a radius of 60% of the hip-to-ankle span.
                addWarp(x(knee), y(knee), Math.abs(hipY - ankleY) * 0.6f, -taller * 0.25f, 0, 1);
            }
        }
    }

    @Override
    protected void onDraw() {
        buildWarps();
        super.onDraw();
    }
}
