/*
 * Feeds a grain amount and an image size to the shader. The size is rescaled so its longer side is
 * 1080, keeping the aspect ratio up to integer truncation.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

public class GrainFilter extends ShaderFilter {
    private float grain = 0.0f;
    private int grainHandle;
    private int widthHandle;
    private int heightHandle;
    private int width;
    private int height;

    public GrainFilter(){
        super("f9a699d0162722d9e27c4c40e45deb52");
    }

    @Override
    protected void bindLocations2(){
        super.bindLocations2();
        grainHandle = GLES20.glGetUniformLocation(this.program, "grain");
        widthHandle = GLES20.glGetUniformLocation(this.program, "width");
        heightHandle = GLES20.glGetUniformLocation(this.program, "height");
    }

    @Override
    protected void bindUniforms(){
        setUniform(grainHandle, grain);
        setUniform(widthHandle, (float) width);
        setUniform(heightHandle, (float) height);
    }

    public void setGrain(float grain){
        // 0 gives 0, 0.25 gives 5, 1 gives 20.
        this.grain = interpolate(grain, 0.0f, 20.0f);
    }

    public void setImageSize(int width, int height){
        // Float division. 4000x3000 gives 1.333 and takes the landscape branch: width 1080, height
        // (int)(1080 / 1.333) = 810. 3000x4000 gives 0.75: height 1080, width 810. A square gives
        // exactly 1.0, takes the else branch and becomes 1080x1080.
        float aspectRatio = (float)width / height;
        if (aspectRatio > 1.0f) {
            this.width = 1080;
            this.height = (int)(this.width / aspectRatio);
        } else {
            this.height = 1080;
            this.width = (int)(this.height * aspectRatio);
        }
    }
}
