/*
 * Turns normalised brush settings into one local warp per draw. setBrush and setIntensity only
 * store values; onDraw calls reset, adds a single warp scaled to the filter's pixel width and
 * height, then calls the parent's onDraw.
 */
package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * A round slimming brush: centre and radius normalised (y from the bottom, radius of the width),
 * its soft edge widening the area by feather; positive intensity pulls in, negative pushes out.
 */
public class BrushFilter extends LocalWarpFilter {
    private float intensity;
    private float centerX, centerY, radius, feather;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setBrush(float centerX, float centerY, float radius, float feather) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.feather = feather;
    }

    @Override
    protected void onDraw() {
        reset();
        // Example: centre (0.5, 0.5), radius 0.1 and feather 0.05 on a 1000x800 target give a warp
        // at (500, 400) with a 150 pixel radius. The strength passed on is half the intensity.
        addWarp(centerX * width, centerY * height, (radius + feather) * width, intensity * 0.5f);
        super.onDraw();
    }

    public void drawWithTexture(int textureId, float[] vertexMatrix, float[] texMatrix) {
        draw(textureId, vertexMatrix, texMatrix);
    }
}
