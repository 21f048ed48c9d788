/*
 * Draws an input texture through shaders read from tmp assets, setting texel width and height
 * offsets as float uniforms before the base class's cleared full-screen draw.
 */
package com.calvinia.muscle.editor.gl;

import android.opengl.GLES20;

public class TexelOffsetFilter extends GlImageFilter {
    public TexelOffsetFilter() {
        super(readTmpAsset("abe1a9c56c7ae8e630b53582edbbfc6d"), readTmpAsset("4c9fec3d75325209fb5fccfd2ca39573"), true);
    }

    public void drawWithTexelOffsets(int inputTexture, float widthOffset, float heightOffset) {
        GLES20.glUseProgram(this.programId);
        setTexture("inputImageTexture", inputTexture, 0);
        setUniform("texelWidthOffset", "1f", widthOffset);
        setUniform("texelHeightOffset", "1f", heightOffset);
        super.draw();
    }
}
