/*
 * Draws an external OES texture with an extra mirror, rotation and flip folded into the vertex
 * matrix. setTransform rebuilds a stored matrix. Each draw premultiplies that matrix onto the
 * caller's vertex matrix, or uses it alone when none is given, and passes the result to
 * DrawFilter.draw.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES11Ext;
import android.opengl.Matrix;

/**
 * Draws an external (SurfaceTexture) texture. setTransform adds a mirror, a rotation in degrees
 * and an optional vertical flip on top of the vertex matrix given to draw.
 */
public class GlRenderer extends DrawFilter {
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Rotation times scale, rebuilt in full by each setTransform; it stays the identity until the
     * first call.
     */
    private final float[] transform = new float[16];
    /**
     * Scratch space for transform × vertexMatrix, reused so that draw allocates nothing.
     */
    private final float[] combined = new float[16];

    public GlRenderer() {
        super(OES_FRAGMENT_SHADER, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        Matrix.setIdentityM(transform, 0);
    }

    public void setTransform(boolean mirror, int rotation, int flipVertical) {
        Matrix.setIdentityM(transform, 0);
        if (rotation != 0) {
            Matrix.rotateM(transform, 0, rotation, 0, 0, 1);
        }
        // scaleM multiplies on the right after rotateM, so a vertex is mirrored or flipped first
        // and then rotated about z. Any nonzero flipVertical flips.
        Matrix.scaleM(transform, 0, mirror ? -1 : 1, flipVertical != 0 ? -1 : 1, 1);
    }

    @Override
    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        if (vertexMatrix == null) {
            super.draw(textureId, transform, texMatrix);
            return;
        }
        // The caller's vertex matrix acts on a vertex first, then the mirror or flip, then the
        // rotation.
        Matrix.multiplyMM(combined, 0, transform, 0, vertexMatrix, 0);
        super.draw(textureId, combined, texMatrix);
    }
}
