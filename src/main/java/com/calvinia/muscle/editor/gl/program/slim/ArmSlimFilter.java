/*
 * Builds four directed areas on each render, one per arm segment of the first person in points,
 * then draws into a pool buffer. Setters only store state. render calls super.reset so the stored
 * radii and intensities survive, while the overridden reset clears them.
 */
package com.calvinia.muscle.editor.gl.program.slim;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * Slims upper arms and forearms of one person from its 17 pose keypoints (34 values, x,y pixel
 * pairs, top-down). The arm radius widens the slimmed area beyond its default of a third of the
 * limb's length.
 */
public class ArmSlimFilter extends LocalWarpFilter {
    private float[] points;
    private float leftRadius, rightRadius;
    private float leftForearm, leftUpperarm, rightForearm, rightUpperarm;

    @Override
    public void reset() {
        super.reset();
        leftRadius = rightRadius = 0;
        leftForearm = leftUpperarm = rightForearm = rightUpperarm = 0;
    }

    public void setPoints(float[] points) {
        this.points = points;
    }

    public void setLeftArmRadius(int target, float radius) {
        leftRadius = radius;
    }

    public void setRightArmRadius(int target, float radius) {
        rightRadius = radius;
    }

    public void setLeftForearmIntensity(float intensity) {
        leftForearm = intensity;
    }

    public void setLeftUpperarmIntensity(float intensity) {
        leftUpperarm = intensity;
    }

    public void setRightForearmIntensity(float intensity) {
        rightForearm = intensity;
    }

    public void setRightUpperarmIntensity(float intensity) {
        rightUpperarm = intensity;
    }

    private void addLimb(int from, int to, float radiusScale, float intensity) {
        // Always reads person 0, with y flipped into bottom-up rows.
        float x0 = px(points, 0, 17, from), y0 = height - py(points, 0, 17, from);
        float x1 = px(points, 0, 17, to), y1 = height - py(points, 0, 17, to);
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        // Example: a 150 px segment gives radius 52.5 at arm radius 0 and 82.5 at arm radius 1;
        // negative radii count as 0. The direction (dy, -dx) runs across the limb.
        addWarp((x0 + x1) / 2, (y0 + y1) / 2, len * (0.35f + Math.max(0, radiusScale) * 0.2f),
                intensity * 0.3f, y1 - y0, x0 - x1);
    }

    /** Draws into a buffer obtained from the pool, which the caller releases. */
    public FrameBuffer render(int textureId, int width, int height, BufferPool pool) {
        setSize(width, height);
        super.reset();
        if (points != null) {
            // A zero intensity makes addWarp drop that segment's area.
            addLimb(5, 7, leftRadius, leftUpperarm);
            addLimb(7, 9, leftRadius, leftForearm);
            addLimb(6, 8, rightRadius, rightUpperarm);
            addLimb(8, 10, rightRadius, rightForearm);
        }
        FrameBuffer out = pool.obtain(width, height);
        pool.bind(out);
        draw(textureId);
        pool.unbind();
        return out;
    }
}
