/*
 * Computes warp areas from the stored keypoints and intensities, anchored on the shoulders (points
 * 5 and 6), hips (11 and 12) and nose (0). Setters and setBodyPoints only store values. Each
 * onDraw clears the previous warp list, rebuilds it, and then lets the base class draw, so changes
 * take effect on the next draw.
 */
package com.calvinia.muscle.editor.render.shader.warp;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Automatic body reshaping from one person's 17 pose keypoints (x,y pixel pairs, top-down, 34
 * values a person): belly, chest, hips, butt, neck and shoulders. Each setter keeps one intensity
 * for the next draw; reset clears them. A positive intensity enlarges (chest, hips, butt) or
 * lengthens (neck) and slims (belly, shoulders) as its name says.
 */
public class BodyWarpFilter extends LocalWarpFilter {
    private static final int POINTS = 17;

    /**
     * Clamped to at least 1; it only feeds the reach factor in buildWarps.
     */
    private final int gridSize;
    private float[] points;
    private int target;
    /**
     * These values persist across draws until reset; neckX, neckY and neckZ add to the neck warps,
     * and aux adds to the third one.
     */
    private float belly, chest, hip, butt, neck, shoulder, aux, neckX, neckY, neckZ;

    public BodyWarpFilter(int gridSize) {
        this.gridSize = Math.max(1, gridSize);
    }

    @Override
    public void reset() {
        // The base reset clears the warp areas, and this override also zeroes every intensity.
        // buildWarps calls super.reset instead, so that the intensities survive.
        super.reset();
        belly = chest = hip = butt = neck = shoulder = aux = neckX = neckY = neckZ = 0;
    }

    public void setBodyPoints(float[] points, int target) {
        // The array itself is kept, not copied, so later writes into it show up on the next draw.
        this.points = points;
        this.target = target;
    }

    public void setCoords(float[] points, int target) {
        setBodyPoints(points, target);
    }

    public void setBellyIntensity(int target, float intensity) {
        belly = intensity;
    }

    public void setBellyWarp(int target, float intensity) {
        belly = intensity;
    }

    public void setChestIntensity(int target, float intensity) {
        chest = intensity;
    }

    public void setBoobIntensity(int target, float intensity) {
        chest = intensity;
    }

    public void setHipIntensity(int target, float intensity) {
        hip = intensity;
    }

    /** 0.5 is neutral. */
    public void setButtIntensity(int target, float intensity) {
        // Maps 0..1 onto -1..1: 0.5 gives 0, 1 gives 1 and 0 gives -1. The result is added to the
        // hip intensity.
        butt = (intensity - 0.5f) * 2f;
    }

    public void setNeckIntensity(int target, float intensity) {
        neck = intensity;
    }

    public void setShoulderIntensity(int target, float intensity) {
        shoulder = intensity;
    }

    public void setAuxIntensity(int target, float intensity) {
        aux = intensity;
    }

    public void setNeckX(int target, float intensity) {
        neckX = intensity;
    }

    public void setNeckY(int target, float intensity) {
        neckY = intensity;
    }

    public void setNeckZ(int target, float intensity) {
        neckZ = intensity;
    }

    private float x(int i) {
        return px(points, target, POINTS, i);
    }

    /** Keypoints are top-down; the warp works bottom-up. */
    private float y(int i) {
        return height - py(points, target, POINTS, i);
    }

    /** Builds the warp areas of the set intensities; the grid size scales how wide they reach. */
    private void buildWarps() {
        // Only the warp areas from the previous draw are cleared here; the stored intensities must
        // stay.
        super.reset();
        // Without keypoints no warp area is added.
        if (points == null) {
            return;
        }
        float sx = (x(5) + x(6)) / 2, sy = (y(5) + y(6)) / 2;
        float hx = (x(11) + x(12)) / 2, hy = (y(11) + y(12)) / 2;
        // This is the shoulder distance, used as the size unit for every radius. The floor of 1
        // keeps radii from collapsing when the shoulders coincide.
        float torsoW = Math.max(1, (float) Math.hypot(x(5) - x(6), y(5) - y(6)));
        // The grid size scales all radii: 3 gives 1, 5 gives 1.1 and 1 gives 0.9.
        float reach = 1f + (gridSize - 3) * 0.05f;
        // This is the vector from the shoulder midpoint to the hip midpoint; the belly and chest
        // centres are placed along it.
        float tx = hx - sx, ty = hy - sy;
        // belly: pulled in around the lower torso
        addWarp(sx + tx * 0.7f, sy + ty * 0.7f, torsoW * 0.55f * reach, belly * 0.3f);
        // chest: each side pushed out around a third down the torso
        for (int side : new int[]{5, 6}) {
            // The centre starts 30% of the way down the torso from that shoulder, then moves 45%
            // of the way toward the shoulder midpoint.
            float cx = x(side) + tx * 0.3f + (sx - x(side)) * 0.45f;
            float cy = y(side) + ty * 0.3f + (sy - y(side)) * 0.45f;
            addWarp(cx, cy, torsoW * 0.3f * reach, -chest * 0.3f);
        }
        // hips and butt: widened sideways at each hip
        for (int side : new int[]{11, 12}) {
            // The hip and butt intensities add up, so the two setters compound, and the (1, 0)
            // direction widens along x only.
            addWarp(x(side), y(side), torsoW * 0.45f * reach, -(hip + butt) * 0.25f, 1, 0);
        }
        // neck: stretched along the line from the shoulders to the nose
        float nx = (x(0) + sx) / 2, ny = (y(0) + sy) / 2;
        // The direction runs from the shoulder midpoint toward the nose, so neck and neckY act
        // along the neck's own axis even when it is tilted.
        addWarp(nx, ny, torsoW * 0.35f * reach, -(neck + neckY) * 0.3f, x(0) - sx, y(0) - sy);
        // neckX uses the same centre and radius, but its direction is fixed to horizontal.
        addWarp(nx, ny, torsoW * 0.35f * reach, neckX * 0.3f, 1, 0);
        // This area has no direction argument; neckZ and aux share it, each at 0.2 strength.
        addWarp(nx, ny, torsoW * 0.35f * reach, neckZ * 0.2f + aux * 0.2f);
        // shoulders: narrowed sideways
        for (int side : new int[]{5, 6}) {
            // Each shoulder gets a horizontal warp at its keypoint with the sign of the shoulder
            // intensity as given, unlike chest and hips, whose intensities are negated.
            addWarp(x(side), y(side), torsoW * 0.3f * reach, shoulder * 0.3f, 1, 0);
        }
    }

    @Override
    protected void onDraw() {
        // Rebuilding here means every setter call takes effect on the next frame without any extra
        // call.
        buildWarps();
        super.onDraw();
    }
}
