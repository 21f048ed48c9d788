/*
 * Three-texture pass with no uniforms beyond the base ones; draw binds its inputs to units 0, 1
 * and 2 in the order given. BokehProcessor passes the merged blur, the original image and the
 * depth map.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.glGetUniformLocation;

public class TripleTextureFilter extends GLBaseFilter {
    public TripleTextureFilter() {
        initFragmentShader(resolveTempPath("e4315b7396d0bbd031d703d750394d28"));
    }

    @Override
    public void fetchLocations() {
        super.fetchLocations();
        textureLocations = new int[3];
        textureLocations[0] = glGetUniformLocation(programHandle, "inputImageTexture");
        textureLocations[1] = glGetUniformLocation(programHandle, "inputImageTexture2");
        textureLocations[2] = glGetUniformLocation(programHandle, "inputImageTexture3");
    }
}
