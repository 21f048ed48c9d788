/*
 * Draws a texture onto a full-screen quad with an OpenGL ES 2.0 program built from a vertex and
 * fragment shader pair. Construction goes through initialize, which fills the quad coordinates and
 * identity matrices, creates the program and caches the locations that drawFrame reads. Callers
 * make the program current, bind inputs with setTexture and setUniform, then call draw. release
 * deletes the program and resets its id so a later initialize can build a new one.
 */
package com.calvinia.muscle.editor.gl;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.util.GlUtils;

import java.nio.FloatBuffer;

public class GlImageFilter {
    protected int programId;
    protected float[] vertexCoords;
    protected float[] textureCoords;
    protected float[] vertexMatrix;
    protected float[] textureMatrix;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureCoordBuffer;
    protected FloatBuffer vertexMatrixBuffer;
    protected FloatBuffer textureMatrixBuffer;
    protected int vertexMatrixLocation;
    protected int textureMatrixLocation;
    protected int positionLocation;
    protected int textureCoordLocation;

    public GlImageFilter() {
        this.programId = 0;
        // The built-in shaders move position by vertexMatrix and sample inputImageTexture at
        // coordinates moved by textureMatrix, so with both matrices at identity the texture is
        // copied unchanged.
        loadShaders("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}", "precision highp float;\nvarying vec2 textureCoordinate;uniform sampler2D inputImageTexture;void main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
    }

    private void createProgram(String vs, String fs) {
        // Creates the program only while none is held; release sets programId back to 0 to open
        // this path again.
        if (this.programId == 0) {
            this.programId = GlUtil.createProgram(vs, fs);
        }
    }

    private void loadShaders(String vs, String fs) {
        initialize(vs, fs);
    }

    protected void loadAssetShaders(String vs, String fs, String prefix) {
        // Both names get the same prefix, so the non-source constructor turns names a and b into
        // shader/beauty/a and shader/beauty/b before reading them.
        String vs2 = prefix + vs;
        String fs2 = prefix + fs;
        loadShaders(GlUtils.readAsset(vs2), GlUtils.readAsset(fs2));
    }

    public void release() {
        GLES20.glDeleteProgram(this.programId);
        this.programId = 0;
    }

    protected void fetchLocations() {
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(this.programId, "vertexMatrix");
        this.textureMatrixLocation = GLES20.glGetUniformLocation(this.programId, "textureMatrix");
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        this.textureCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTextureCoord");
    }

    public GlImageFilter(String vs, String fs, boolean source) {
        this.programId = 0;
        // When source is true, vs and fs are shader source text; otherwise they are asset names
        // looked up under shader/beauty/.
        if (source) {
            loadShaders(vs, fs);
        } else {
            loadAssetShaders(vs, fs, "shader/beauty/");
        }
    }

    protected static String readTmpAsset(String name) {
        return GlUtils.readAsset("tmp/" + name);
    }

    /**
     * Reuses the existing buffer when the new array has the same length and allocates a new one
     * only when the length changes, rewinding it to position 0 either way. The old arrays must be
     * non-null, so initialize has to have run first.
     */
    public void setCoords(float[] vertexCoords, float[] textureCoords) {
        if (this.vertexCoords.length != vertexCoords.length) {
            this.vertexCoords = vertexCoords;
            this.vertexBuffer = GlUtil.createFloatBuffer(vertexCoords);
        } else {
            this.vertexCoords = vertexCoords;
            this.vertexBuffer.clear();
            this.vertexBuffer.put(vertexCoords).position(0);
        }
        if (this.textureCoords.length != textureCoords.length) {
            this.textureCoords = textureCoords;
            this.textureCoordBuffer = GlUtil.createFloatBuffer(textureCoords);
            return;
        }
        this.textureCoords = textureCoords;
        this.textureCoordBuffer.clear();
        this.textureCoordBuffer.put(textureCoords).position(0);
    }

    protected void onPreDraw() {
    }

    protected void initialize(String vs, String fs) {
        // Four corners in triangle-strip order, top-left, top-right, bottom-left, bottom-right;
        // the texture coordinates below pair (-1,1) with (0,1) and (1,-1) with (1,0).
        float[] vertices = {-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};
        this.vertexCoords = vertices;
        this.vertexBuffer = GlUtil.createFloatBuffer(vertices);
        float[] texCoords = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        this.textureCoords = texCoords;
        this.textureCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        float[] vertexIdentity = GlUtil.createIdentityMatrix();
        this.vertexMatrix = vertexIdentity;
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(vertexIdentity);
        float[] textureIdentity = GlUtil.createIdentityMatrix();
        this.textureMatrix = textureIdentity;
        this.textureMatrixBuffer = GlUtil.createFloatBuffer(textureIdentity);
        createProgram(vs, fs);
        fetchLocations();
    }

    public void setVertexMatrix(float[] vertexMatrix) {
        this.vertexMatrix = vertexMatrix.clone();
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(vertexMatrix);
    }

    public void draw() {
        drawFrame(true, false);
    }

    /**
     * newData clears the color buffer to transparent black (16384 is GL_COLOR_BUFFER_BIT);
     * alphaEnable turns on blending (3042) with GL_ONE and GL_ONE_MINUS_SRC_ALPHA, the
     * premultiplied-alpha over operator.
     */
    protected void drawFrame(boolean newData, boolean alphaEnable) {
        if (newData) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(16384);
        }
        if (alphaEnable) {
            GLES20.glEnable(3042);
            GLES20.glBlendFunc(1, 771);
        }
        GLES20.glUseProgram(this.programId);
        // onPreDraw runs after the program is current and before the quad is submitted, so a
        // subclass override can set extra uniforms here.
        onPreDraw();
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.textureMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.textureMatrixLocation, 1, false, this.textureMatrixBuffer);
        this.vertexBuffer.position(0);
        // 5126 is GL_FLOAT and the 8-byte stride is two 4-byte floats per vertex, matching the
        // packed arrays; the draw below uses mode 5, GL_TRIANGLE_STRIP, making two triangles from
        // four vertices.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, 5126, false, 8, this.vertexBuffer);
        this.textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.textureCoordLocation, 2, 5126, false, 8, this.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.textureCoordLocation);
        GLES20.glDrawArrays(5, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.textureCoordLocation);
        if (alphaEnable) {
            GLES20.glDisable(3042);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * Binds texId to unit layer (33984 is GL_TEXTURE0, 3553 is GL_TEXTURE_2D) and points the
     * sampler at that unit; glUniform1i acts on the current program, so programId must already be
     * in use.
     */
    public void setTexture(String name, int texId, int layer) {
        int loc = GLES20.glGetUniformLocation(this.programId, name);
        GLES20.glActiveTexture(33984 + layer);
        GLES20.glBindTexture(3553, texId);
        GLES20.glUniform1i(loc, layer);
    }

    public void setUniform(String name, String type, Object args) {
        // Resolve the uniform type suffix: "1f", "2f", "3f", "4f", "1fv" or "1i"; anything else is ignored.
        int kind = -1;
        // The hash picks a candidate and equals confirms it, so another string with the same hash
        // stays at -1; for example "1f" hashes to 49*31+102 = 1621.
        int hashCode = type.hashCode();
        if (hashCode == 1621) {
            if (type.equals("1f")) {
                kind = 0;
            }
        } else if (hashCode == 1624) {
            if (type.equals("1i")) {
                kind = 5;
            }
        } else if (hashCode == 1652) {
            if (type.equals("2f")) {
                kind = 1;
            }
        } else if (hashCode == 1683) {
            if (type.equals("3f")) {
                kind = 2;
            }
        } else if (hashCode == 1714) {
            if (type.equals("4f")) {
                kind = 3;
            }
        } else if (hashCode == 50369) {
            if (type.equals("1fv")) {
                kind = 4;
            }
        }
        // args must match the kind: a Float for 1f, an Integer for 1i, and a float[] of at least
        // 2, 3 or 4 elements for 2f, 3f and 4f, or the cast or index throws; 1fv uploads the whole
        // array.
        if (kind == 0) {
            GLES20.glUniform1f(GLES20.glGetUniformLocation(this.programId, name), ((Float) args).floatValue());
        } else if (kind == 1) {
            GLES20.glUniform2f(GLES20.glGetUniformLocation(this.programId, name), ((float[]) args)[0], ((float[]) args)[1]);
        } else if (kind == 2) {
            GLES20.glUniform3f(GLES20.glGetUniformLocation(this.programId, name), ((float[]) args)[0], ((float[]) args)[1], ((float[]) args)[2]);
        } else if (kind == 3) {
            GLES20.glUniform4f(GLES20.glGetUniformLocation(this.programId, name), ((float[]) args)[0], ((float[]) args)[1], ((float[]) args)[2], ((float[]) args)[3]);
        } else if (kind == 4) {
            int loc = GLES20.glGetUniformLocation(this.programId, name);
            float[] values = (float[]) args;
            GLES20.glUniform1fv(loc, values.length, values, 0);
        } else if (kind == 5) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(this.programId, name), ((Integer) args).intValue());
        }
    }
}
