/*
 * Draws one local warp. draw sizes the filter, calls reset, adds one warp from the stored centre,
 * radius and strength, then draws the texture.
 */
package com.calvinia.muscle.editor.render.shader;

import android.graphics.PointF;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Resizes a head: a round warp around its centre (pixels, top-down). A positive strength makes it
 * smaller, a negative one larger.
 */
public class HeadWarpFilter extends LocalWarpFilter {
    private PointF center = new PointF();
    private float radius;
    private float strength;

    public void setWarpCenter(PointF center) {
        // Keeps the given PointF itself, not a copy, so later changes to it reach the next draw;
        // null keeps the previous centre.
        if (center != null) {
            this.center = center;
        }
    }

    public void setWarpRadius(float radius) {
        this.radius = radius;
    }

    public void setWarpStrength(float strength) {
        this.strength = strength;
    }

    public void draw(int textureId, int width, int height) {
        setSize(width, height);
        reset();
        // Flips y to bottom-up: with height 1000, a centre at y = 300 becomes 700.
        addWarp(center.x, height - center.y, radius, strength);
        draw(textureId);
    }
}
