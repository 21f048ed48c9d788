/*
 * Base class for the single-pass adjustment shaders. The constructor loads both shader sources,
 * then bindLocations caches the handles. draw binds the program, lets bindUniforms push subclass
 * values, and draws a four-vertex strip that samples the input on texture unit 0. interpolate and
 * mapRange turn slider values into shader amounts for subclasses.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.Filter;
import com.calvinia.muscle.editor.gl.util.GlUtils;

import java.nio.FloatBuffer;

public class ShaderFilter extends Filter {

    protected int programId = -1;
    protected int positionHandle = -1;
    protected int inputTextureHandle = -1;
    protected int textureCoordHandle = -1;

    public int drawWithDefaultBuffers(int textureId){
        return draw(textureId, GlUtils.DEFAULT_VERTEX_BUFFER, GlUtils.DEFAULT_TEXTURE_COORD_BUFFER);
    }

    protected void bindLocations(){
        // Copies the program id from Filter. GL returns -1 for a name the program lacks, and draw
        // skips the texture setup when either texture handle is -1.
        programId = program;
        positionHandle = GLES20.glGetAttribLocation(programId, "position");
        inputTextureHandle = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        textureCoordHandle = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
    }

    protected void bindUniforms() {}

    public ShaderFilter(String fragmentShader) {
        this("8b71353613b0a4f06b32c6356f77725c", fragmentShader);
    }

    public ShaderFilter(String vertexShader, String fragmentShader) {
        super(Filter.loadShaderSource(vertexShader), Filter.loadShaderSource(fragmentShader));
        // Java runs subclass overrides of bindLocations here, before subclass field initializers,
        // so any handle field set in an override must not have an initializer.
        bindLocations();
    }

    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        // Uniforms are set after glUseProgram because glUniform calls act on the program in use.
        bindUniforms();
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        if (textureCoordHandle != -1 && inputTextureHandle != -1) {
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureHandle, 0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        if (textureCoordHandle != -1) {
            GLES20.glDisableVertexAttribArray(textureCoordHandle);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Returns the input id; the drawn result lands in whatever framebuffer is currently bound.
        return textureId;
    }



    protected float interpolate(float scaledProgress, float min, float max) {
        // Linear: 0 gives min, 1 gives max, and values outside 0..1 extrapolate.
        return (max - min) * scaledProgress + min;
    }

    public float mapRange(float progress, float origin, float min, float max) {
        // 0.5 returns origin; values below move toward min and values above move toward max, each
        // half scaled to its own span. With origin 1, min 0.8 and max 1.36, 0.25 gives 0.9 and
        // 0.75 gives 1.18.
        if (progress < 0.5f) {
            return origin - (origin - min) * ((0.5f - progress) * 2.0f);
        }
        else if (progress > 0.5f) {
            return origin + (max - origin) * ((progress - 0.5f) * 2.0f);
        }
        return origin;
    }
}
