/*
 * Plain holder of a circle's centre and radius; the fields are public as well as exposed through
 * getters, so callers may change them directly after construction.
 */
package com.calvinia.muscle.editor.model;

/**
 * A circle on screen: centre and radius in view pixels.
 */
public class CirclePos {
    public float centerX;
    public float centerY;
    public float radius;

    public CirclePos(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }
}
