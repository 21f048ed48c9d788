/*
 * Runs a fragment shader over one full-screen quad with several 2D textures bound. A subclass
 * calls glUseProgram(program), then bindTexture for each sampler, sets its uniforms, and finally
 * calls drawQuad. drawQuad feeds the shared GlUtil quad buffers, draws, and leaves no program in
 * use.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;

/**
 * A full-quad program reading several textures (vTexCoord in the fragment shader). Subclasses
 * use the program, bind their textures and uniforms, then call drawQuad.
 */
public class MultiInputFilter {
    /**
     * Positions pass through untransformed, so the quad covers whatever viewport is set.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";

    protected int program;

    public MultiInputFilter(String fragmentShader) {
        program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
    }

    protected int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * glUniform1i targets the program in use, so this call must come after glUseProgram(program).
     */
    protected void bindTexture(int unit, String name, int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniform(name), unit);
    }

    protected void drawQuad() {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Rewound because glVertexAttribPointer reads from each buffer's current position.
        GlUtil.vertexBuffer.position(0);
        GlUtil.texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, GlUtil.vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, GlUtil.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The next render must call glUseProgram again before setting uniforms.
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    public void destroy() {
        release();
    }
}
