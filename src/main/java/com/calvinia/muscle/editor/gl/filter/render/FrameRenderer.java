/*
 * Passes a texture and a vertex matrix to DrawFilter.draw with no texture matrix.
 */
package com.calvinia.muscle.editor.gl.filter.render;

import com.calvinia.muscle.editor.gl.filter.DrawFilter;

/**
 * Draws a texture over the whole bound target through a vertex matrix.
 */
public class FrameRenderer extends DrawFilter {

    public void render(int textureId, float[] matrix) {
        draw(textureId, matrix, null);
    }
}
