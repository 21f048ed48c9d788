/*
 * Base for the shader passes in this package. A subclass constructor hands initFragmentShader its
 * fragment source, which is linked with a fixed vertex shader, and fetchLocations then caches
 * attribute, matrix and sampler locations. draw binds the program, feeds a four-vertex triangle
 * strip from GlUtil buffers with identity matrices and lets onBeforeDraw set subclass uniforms. It
 * also binds the given textures to consecutive units before drawing. release deletes the program.
 */
package com.calvinia.muscle.editor.gl.filter;

import static android.opengl.GLES20.*;

import android.util.Log;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.util.GlUtils;

public class GLBaseFilter {
    /**
     * -1 means no program; release checks it, so a second release does nothing.
     */
    protected int programHandle = -1;
    public int positionLocation;
    public int texCoordLocation;
    public int textureMatrixLocation;
    public int vertexMatrixLocation;
    /**
     * Left unset here; each subclass sizes it to its sampler count. draw indexes it by texture
     * position, so a longer textures array throws ArrayIndexOutOfBoundsException.
     */
    public int[] textureLocations;

    /**
     * Prefixes "tmp/" to the name and returns whatever GlUtils.resolveTempPath gives; subclasses
     * pass that result straight to initFragmentShader.
     */
    protected static String resolveTempPath(String path) {
        return GlUtils.resolveTempPath("tmp/" + path);
    }

    /**
     * The vertex stage transforms aPosition by vertexMatrix and aTexCoord by textureMatrix;
     * fragment shaders read the result through the textureCoordinate varying.
     */
    public void initFragmentShader(String fragmentCode) {
        String vertexShaderCode = "precision highp float;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec2 aTexCoord;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform mat4 vertexMatrix;\n" +
                "uniform mat4 textureMatrix;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vertexMatrix * aPosition;\n" +
                "    textureCoordinate = (textureMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;}";
        initProgram(vertexShaderCode, fragmentCode);
    }

    /**
     * Must run with the owning GL context current, like the other GL calls here.
     */
    public void release() {
        if (programHandle != -1) {
            glDeleteProgram(programHandle);
            programHandle = -1;
        }
    }

    public void initProgram(String vertexCode, String fragmentCode) {
        programHandle = GlUtil.createProgram(vertexCode, fragmentCode);
        // Called right after linking, so subclass overrides run inside their own constructor with
        // programHandle already set.
        fetchLocations();
    }

    protected void fetchLocations() {
        positionLocation = glGetAttribLocation(programHandle, "aPosition");
        texCoordLocation = glGetAttribLocation(programHandle, "aTexCoord");
        textureMatrixLocation = glGetUniformLocation(programHandle, "textureMatrix");
        vertexMatrixLocation = glGetUniformLocation(programHandle, "vertexMatrix");
    }

    public void draw(int[] textures) {
        glUseProgram(programHandle);
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, GlUtil.vertexBuffer);
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, GlUtil.texCoordBuffer);
        glEnableVertexAttribArray(texCoordLocation);

        // Both matrices are identity, so positions and texture coordinates pass through unchanged.
        glUniformMatrix4fv(vertexMatrixLocation, 1, false, GlUtil.identityMatrix, 0);
        glUniformMatrix4fv(textureMatrixLocation, 1, false, GlUtil.identityMatrix, 0);

        // Runs after glUseProgram, which is what lets subclass glUniform calls target this
        // program.
        onBeforeDraw();

        // Texture i goes to unit GL_TEXTURE0 + i, and its sampler uniform is set to i; a null
        // array draws without binding anything.
        if (textures != null) {
            for (int i = 0; i < textures.length; i++) {
                glActiveTexture(GL_TEXTURE0 + i);
                glBindTexture(GL_TEXTURE_2D, textures[i]);
                glUniform1i(textureLocations[i], i);
            }
        }

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
        glBindTexture(GL_TEXTURE_2D, 0);

        onAfterDraw();
        
        glUseProgram(0);
    }

    public void onBeforeDraw() {
    }

    public void onAfterDraw() {
    }

    public void setFloat2(String name, float v1, float v2) {
        // Looks the location up on every call. A negative result (name absent or removed by the
        // shader compiler) is logged and the value dropped instead of failing.
        int idx = glGetUniformLocation(programHandle, name);
        if (idx < 0) {
            Log.e("BokehBaseFilter", "setFloat2: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }
        glUniform2f(idx, v1, v2);
    }

    public void setFloat(String name, float value) {
        int idx = glGetUniformLocation(programHandle, name);
        if (idx < 0) {
            Log.e("BokehBaseFilter", "setFloat: can't find loc: " + name + " " + this.getClass().getSimpleName());
            return;
        }
        glUniform1f(idx, value);
    }
}
