/*
 * Rebuilds a single radial area from the stored normalised brush on every draw and passes it to
 * the base upload.
 */
package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * A round enlarging brush for the chest: centre and radius normalised (y from the bottom, radius
 * of the width); positive intensity enlarges, negative shrinks.
 */
public class BreastMask extends LocalWarpFilter {
    private float intensity;
    private float centerX, centerY, radius;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setBrush(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public void setCenterRadius(float centerX, float centerY, float radius) {
        setBrush(centerX, centerY, radius);
    }

    @Override
    protected void onDraw() {
        reset();
        // Needs setSize first: with width 0 the radius is 0 and the area is dropped. Intensity 1
        // gives strength −0.4, which pushes texels outward.
        addWarp(centerX * width, centerY * height, radius * width, -intensity * 0.4f);
        super.onDraw();
    }

    public void drawWithTexture(int textureId, float[] vertexMatrix, float[] texMatrix) {
        draw(textureId, vertexMatrix, texMatrix);
    }
}
