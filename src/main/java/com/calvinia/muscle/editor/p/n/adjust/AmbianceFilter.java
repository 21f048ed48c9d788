/*
 * Turns a slider value into the ambiance uniform of a single-pass shader: setAmbiance maps it to a
 * shader amount, and each draw uploads it through bindUniforms.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

public class AmbianceFilter extends ShaderFilter {

    private float ambiance = 0.0f;
    private int ambianceHandle;

    public AmbianceFilter() {
        super("8b893d7970eff9aa9835997d2f533e20");
    }

    public void setAmbiance(float ambiance) {
        // Linear map: 0 gives -0.2, 0.5 gives 0, 1 gives 0.2.
        this.ambiance = interpolate(ambiance, -0.2f, 0.2f);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        ambianceHandle = GLES20.glGetUniformLocation(this.program, "ambiance");
    }

    @Override
    protected void bindUniforms() {
        setUniform(ambianceHandle, ambiance);
    }
}
