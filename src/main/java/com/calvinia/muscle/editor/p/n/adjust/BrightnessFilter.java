/*
 * Sets a brightness uniform from a slider value through mapRange and uploads it on each draw.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

public class BrightnessFilter extends ShaderFilter {

    private float brightness = 0.0f;
    private int brightnessHandle;

    public BrightnessFilter() {
        super("ea0f5587924d8bd46bd2740fbaf0ec93");
    }

    public void setBrightness(float brightness) {
        // Piecewise map around a midpoint of 0.5: 0 gives -0.30, 0.25 gives -0.15, 0.5 gives 0,
        // 0.75 gives 0.12, 1 gives 0.24.
        this.brightness = mapRange(brightness, 0.0f, -0.30f, 0.24f);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        brightnessHandle = GLES20.glGetUniformLocation(this.program, "brightness");
    }

    @Override
    protected void bindUniforms() {
        setUniform(brightnessHandle, brightness);
    }
}
