/*
 * Wraps one linked program and draws a texture with it through fixed shader names: attributes
 * position and inputTextureCoordinate, and sampler inputImageTexture. The constructor links first
 * and then calls initialize and bindLocations2, so both hooks can look up handles in program. The
 * setUniform overloads need the program to be in use, as it still is after draw. Shader text can
 * be loaded from assets by name with loadShaderSource.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * A linked GLES20 program made from the two shader sources. Subclasses look up their handles in
 * initialize / bindLocations2, which run right after linking, and upload values with setUniform
 * while the program is in use. Shaders named by hash are read as stored from the "tmp/" assets.
 */
public class Filter {

    protected int program;

    public Filter(String vertexShader, String fragmentShader) {
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        // These hooks run inside the base constructor, before a subclass's field initializers, so
        // any value they store in a subclass field that has an initializer is overwritten
        // afterwards.
        initialize();
        bindLocations2();
    }

    /** Shader text stored under the given asset name. */
    public static String loadShaderSource(String name) {
        // Every name is looked up under the tmp/ asset folder, and readShaderAsset performs the
        // same lookup.
        return GlUtils.readAsset("tmp/" + name);
    }

    public static String readShaderAsset(String name) {
        return loadShaderSource(name);
    }

    protected void initialize() {
    }

    protected void bindLocations2() {
    }

    /** Draws the full-screen quad with the texture on unit 0 into the bound framebuffer. */
    public int draw(int textureId) {
        return draw(textureId, GlUtils.DEFAULT_VERTEX_BUFFER, GlUtils.DEFAULT_TEXTURE_COORD_BUFFER);
    }

    public int draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        GLES20.glUseProgram(program);
        // Locations are looked up by name on every draw; a shader without these names gets -1 for
        // them.
        int position = GLES20.glGetAttribLocation(program, "position");
        int coord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        // Each vertex is two floats read from the buffers' current positions, so the buffers must
        // be positioned at their start.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Returns the input id: the result lands in whatever framebuffer was bound, not in a new
        // texture. The program stays in use afterwards, so setUniform calls still reach it.
        return textureId;
    }

    protected void setUniform(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    /** A vec2, vec3 or vec4 by the array's length. */
    protected void setUniform(int location, float[] values) {
        // A 3-element array becomes one vec3; a length of 1, or more than 4, is sent as a float
        // array of that length.
        switch (values.length) {
            case 2:
                GLES20.glUniform2fv(location, 1, values, 0);
                break;
            case 3:
                GLES20.glUniform3fv(location, 1, values, 0);
                break;
            case 4:
                GLES20.glUniform4fv(location, 1, values, 0);
                break;
            default:
                GLES20.glUniform1fv(location, values.length, values, 0);
        }
    }

    /**
     * type is "1f" (Float), "2f".."4f" (float[]), "1fv" (float[]) or "1i" (Integer); the value
     * goes to the program in use.
     */
    public void setUniform(String name, String type, Object value) {
        // The location comes from this program, but the upload goes to the program in use, so call
        // this after glUseProgram(program), for example after draw. An unknown type does nothing,
        // and a value of the wrong class throws ClassCastException at the cast.
        int location = GLES20.glGetUniformLocation(program, name);
        switch (type) {
            case "1f":
                GLES20.glUniform1f(location, (Float) value);
                break;
            case "2f":
            case "3f":
            case "4f":
                setUniform(location, (float[]) value);
                break;
            case "1fv":
                GLES20.glUniform1fv(location, ((float[]) value).length, (float[]) value, 0);
                break;
            case "1i":
                GLES20.glUniform1i(location, (Integer) value);
                break;
            default:
                break;
        }
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
