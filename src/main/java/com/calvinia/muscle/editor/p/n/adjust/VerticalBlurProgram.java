/*
 * Second blur pass, with the same radius and size uniforms as HorizontalBlurProgram but its own
 * fragment shader; BlurFilter feeds it the first pass's texture.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

public class VerticalBlurProgram extends ShaderFilter {
    private int radiusHandle;
    private int sizeHandle;
    private float radius;
    private int width;
    private int height;

    public VerticalBlurProgram(){
        super("8b71353613b0a4f06b32c6356f77725c", "3c9ccb7156e7652c18755f820dec9b6e");
    }

    public void setRadius(float radius){
        this.radius = radius;
    }

    @Override
    protected void bindLocations(){
        super.bindLocations();
        radiusHandle = GLES20.glGetUniformLocation(programId, "radius");
        sizeHandle = GLES20.glGetUniformLocation(programId, "size");
    }

    @Override
    protected void bindUniforms(){
        super.bindUniforms();
        setUniform(radiusHandle, radius);
        // size is uploaded as a vec2 of width and height, both 0 until setSize is called.
        setUniform(sizeHandle, new float[]{width, height});
    }

    public void setSize(int width, int height){
        this.width = width;
        this.height = height;
    }

}
