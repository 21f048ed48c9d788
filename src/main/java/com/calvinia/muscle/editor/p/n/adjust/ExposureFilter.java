/*
 * Maps a slider value to the exposure uniform and uploads it before each draw.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

public class ExposureFilter extends ShaderFilter {

    private float exposure = 0.0f;
    private int exposureHandle;

    public ExposureFilter(){
        super("0fb705b290a8392f7a24cd37bb351e77");
    }

    public void setExposure( float value ) {
        // 0 gives -0.5, 0.5 gives 0, 1 gives 0.5.
        this.exposure = interpolate( value, -0.5f, 0.5f);
    }

    /**
     * Linear map with caller bounds: value 0 gives min and 1 gives max, so 0.25 over -1..1 gives
     * -0.5.
     */
    public void setExposureRange(float value, float min, float max){
        this.exposure = interpolate( value, min, max);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        exposureHandle = GLES20.glGetUniformLocation(this.program, "exposure");
        GLES20.glGetUniformLocation(this.program, "gamma");
    }

    @Override
    protected void bindUniforms() {
        setUniform(exposureHandle, exposure);
    }
}
