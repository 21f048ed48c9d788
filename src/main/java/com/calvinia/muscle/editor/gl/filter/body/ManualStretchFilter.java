/*
 * Converts top-down band lines into ShapeMeshFilter's bottom-up rows and draws at once.
 */
package com.calvinia.muscle.editor.gl.filter.body;

/**
 * Stretches the band between the two lines the user set (normalised, top-down) by intensity
 * (1 keeps it).
 */
public class ManualStretchFilter extends ShapeMeshFilter {

    public void apply(int textureId, float top, float bottom, float intensity) {
        setBand(1 - bottom, 1 - top, intensity);
        draw(textureId);
    }
}
