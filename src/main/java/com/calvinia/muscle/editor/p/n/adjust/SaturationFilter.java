/*
 * Maps a slider value to the saturation uniform and uploads it on each draw; draw returns the
 * input texture id.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class SaturationFilter extends ShaderFilter {

    /**
     * The starting value of 1.0 equals what interpolate gives for the slider midpoint 0.5.
     */
    private float saturation = 1.0f;
    private int saturationHandle;

    public SaturationFilter() {
        super("61f6095700a678d815c140043dc06d00");
    }

    public void setSaturation(float saturation) {
        // 0 gives 0.5, 0.5 gives 1.0, 1 gives 1.5.
        this.saturation = interpolate(saturation, 0.5f, 1.5f);
    }

    public void setSaturationRange(float saturation, float min, float max) {
        // Linear map with caller bounds: value 0 gives min and 1 gives max.
        this.saturation = interpolate(saturation, min, max);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        saturationHandle = GLES20.glGetUniformLocation(this.program, "saturation");
    }

    @Override
    protected void bindUniforms() {
        setUniform(saturationHandle, saturation);
    }

    @Override
    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        super.draw(textureId, vertexBuffer, texBuffer);
        return textureId;
    }
}
