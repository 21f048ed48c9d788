/*
 * Builds two directional warp areas from the public fields, one for each half of a manual hip
 * region, then draws the texture through them. Each call to draw resets the warp list and rebuilds
 * it from the current field values, so the fields can change freely between frames.
 */
package com.calvinia.muscle.editor.render.shader.body;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * A manual hip region: centre and size normalised (top-down), turned by radian; its left and right
 * halves are widened by their intensities (negative narrows).
 */
public class ManualWarpFilter extends LocalWarpFilter {
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float radian;
    public float leftIntensity;
    public float rightIntensity;

    public void draw(int textureId, int w, int h) {
        setSize(w, h);
        reset();
        float cx = centerX * w;
        // The region is given top-down and the warp works bottom-up, so y is flipped. For example,
        // centerY 0.25 on a 1000-pixel-high picture gives cy 750.
        float cy = h - centerY * h;
        float halfW = width * w / 2;
        float radius = Math.max(halfW, height * h / 2);
        float cos = (float) Math.cos(radian);
        // The sine is negated because flipping y reverses the sense of the turn.
        float sin = -(float) Math.sin(radian);
        // Each half's centre sits a quarter of the region width from the middle, along the turned
        // axis. Its radius is 0.6 of the larger half-size, and its strength is the intensity times
        // -0.3.
        addWarp(cx - halfW / 2 * cos, cy - halfW / 2 * sin, radius * 0.6f, -leftIntensity * 0.3f, cos, sin);
        addWarp(cx + halfW / 2 * cos, cy + halfW / 2 * sin, radius * 0.6f, -rightIntensity * 0.3f, cos, sin);
        draw(textureId);
    }
}
