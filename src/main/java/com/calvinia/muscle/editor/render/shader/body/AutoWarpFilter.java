/*
 * Adds two hip warps from stored pose points. setPosePoints keeps the array itself and the person
 * count. setIntensity checks the target index, then adds one warp at each of that person's points
 * 11 and 12, with y flipped against height.
 */
package com.calvinia.muscle.editor.render.shader.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Automatic hip shaping from the pose keypoints (17 x,y pixel pairs a person, top-down): each
 * hip of the chosen person is widened by its intensity (negative narrows).
 */
public class AutoWarpFilter extends LocalWarpFilter {
    private float[] points;
    private int personCount;

    public void setPosePoints(float[] points, int personCount) {
        this.points = points;
        this.personCount = personCount;
    }

    public void setIntensity(float left, float right, int target) {
        if (points == null || target < 0 || target >= personCount) {
            return;
        }
        // Radius and strength scale with the hip width. Hips at x 400 and 600 give width 200 and
        // radius 140, and left = 1 gives strength -0.3. The width is at least 1 when both points
        // coincide.
        float hipW = Math.max(1, Math.abs(px(points, target, 17, 11) - px(points, target, 17, 12)));
        addWarp(px(points, target, 17, 11), height - py(points, target, 17, 11), hipW * 0.7f, -left * 0.3f, 1, 0);
        addWarp(px(points, target, 17, 12), height - py(points, target, 17, 12), hipW * 0.7f, -right * 0.3f, 1, 0);
    }
}
