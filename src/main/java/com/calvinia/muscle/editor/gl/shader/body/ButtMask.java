/*
 * Builds two local warps from a rotated ellipse given in pixels. setEllipse and setIntensity only
 * store values; each onDraw resets, adds one warp per cheek, then calls the parent's onDraw.
 */
package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Lifts and enlarges the butt inside an ellipse given in pixels (centre bottom-up, turned by
 * radian); intensity -1..1, positive enlarges.
 */
public class ButtMask extends LocalWarpFilter {
    private float intensity;
    private float centerX, centerY, radian, radiusX, radiusY;

    public void setEllipse(float centerX, float centerY, float radian, float radiusX, float radiusY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radian = radian;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected void onDraw() {
        reset();
        float cos = (float) Math.cos(radian);
        float sin = (float) Math.sin(radian);
        // the two cheeks, each half the ellipse wide
        for (int side = -1; side <= 1; side += 2) {
            // Each cheek centre lies half the x radius from the centre along the rotated x axis.
            // With radian 0, centre (400, 300) and radiusX 100 the centres are (350, 300) and
            // (450, 300). Each warp's radius is 0.6 of the larger semi-axis, and its strength is
            // -0.3 times the intensity.
            float ox = side * radiusX * 0.5f;
            addWarp(centerX + ox * cos, centerY + ox * sin, Math.max(radiusX, radiusY) * 0.6f, -intensity * 0.3f);
        }
        super.onDraw();
    }

    public void drawWithTexture(int textureId, float[] vertexMatrix, float[] texMatrix) {
        draw(textureId, vertexMatrix, texMatrix);
    }
}
