/*
 * Renders one texture as a four-corner triangle strip, using its own program, per-instance vertex
 * and texture-coordinate buffers, and a clear colour. drawQuad is the single drawing path: it
 * optionally clears, uploads both matrices, binds the texture on unit 0, lets onDraw add uniforms,
 * then draws and unbinds everything. draw, drawErase and drawToOwnBuffer wrap it; drawToOwnBuffer
 * draws into a framebuffer made on first use and reused on every later call. Subclasses pass their
 * own fragment shader and texture target to the protected constructor.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.nio.FloatBuffer;

/**
 * Draws a texture onto a quad (by default the whole target) through a vertex matrix and a
 * texture matrix; null stands for identity. Each draw first clears the target to the clear colour,
 * transparent unless set.
 */
public class DrawFilter {
    /**
     * The texture matrix acts on (s, t, 0, 1): with GlUtil.TEXTURE_MATRIX a t of 0.25 becomes
     * 0.75, which turns the image upside down.
     */
    protected static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform mat4 uVertexMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uVertexMatrix * aPosition;\n"
            + "    vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n"
            + "}\n";
    /**
     * A replacement fragment shader receives the coordinates only through vTexCoord and the
     * texture on unit 0 only through uTexture, so it must keep these names.
     */
    protected static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    protected int program;
    protected final int textureTarget;
    private FrameBuffer ownOutput;
    protected int positionLoc;
    protected int texCoordLoc;
    protected int vertexMatrixLoc;
    protected int texMatrixLoc;
    protected int textureLoc;
    /**
     * These are copies for each instance, unlike GlUtil's shared buffers, so setVertexCoords
     * changes only this filter's quad.
     */
    protected FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(GlUtil.QUAD_VERTICES);
    protected FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(GlUtil.QUAD_TEX_COORDS);
    /**
     * All zeros until setClearColor is called, which is transparent black.
     */
    private final float[] clearColor = new float[4];

    public DrawFilter() {
        this(FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
    }

    protected DrawFilter(String fragmentShader, int textureTarget) {
        this.textureTarget = textureTarget;
        // A uniform the shader lacks gets location -1, and GL silently ignores uploads to -1.
        program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "uVertexMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "uTexture");
    }

    /** Four x,y corners in clip space, in triangle-strip order. */
    public void setVertexCoords(float[] vertices) {
        // A new buffer is made on each call, with 2 floats per corner; the default order is
        // bottom-left, bottom-right, top-left, top-right.
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
    }

    public void setVertices(float[] vertices) {
        setVertexCoords(vertices);
    }

    public void setPositions(float[] vertices) {
        setVertexCoords(vertices);
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        drawQuad(textureId, vertexMatrix, texMatrix, true);
    }

    /**
     * Draws with the source's alpha taken out of what the target holds, so opaque texels erase.
     * clear empties the target first; without erase it is a plain draw over the target.
     */
    public void drawErase(int textureId, float[] vertexMatrix, float[] texMatrix, boolean clear, boolean erase) {
        if (erase) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Factors ZERO and ONE_MINUS_SRC_ALPHA keep only dst x (1 - srcAlpha): alpha 1 erases,
            // 0.25 leaves 75 percent, and 0 leaves the target as is.
            GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        drawQuad(textureId, vertexMatrix, texMatrix, clear);
        if (erase) {
            // Blending is switched off afterwards whatever its state was before, so a caller that
            // relies on blending must enable it again.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /** Hook for subclasses to set their own uniforms while the program is in use. */
    protected void onDraw() {
    }

    protected void drawQuad(int textureId, float[] vertexMatrix, float[] texMatrix, boolean clear) {
        // glClear ignores the viewport and clears the whole framebuffer, so a small viewport still
        // wipes everything outside it.
        if (clear) {
            GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false,
                vertexMatrix != null ? vertexMatrix : GlUtil.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false,
                texMatrix != null ? texMatrix : GlUtil.IDENTITY_MATRIX, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(textureLoc, 0);
        // onDraw runs after glUseProgram, so a subclass's glUniform calls reach this program.
        onDraw();
        // Positions are rewound because glVertexAttribPointer reads a client buffer from its
        // current position.
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        // Four vertices drawn as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /** Draws into this filter's own buffer; the returned texture is overwritten by the next call. */
    protected int drawToOwnBuffer(int textureId, int width, int height) {
        if (ownOutput == null) {
            ownOutput = new FrameBuffer();
        }
        // The viewport is set after bind and covers the buffer's full size, so the quad fills it
        // whatever the previous target's viewport was.
        ownOutput.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        // draw clears first, so nothing from the previous call remains in the buffer.
        draw(textureId, null, null);
        ownOutput.unbind();
        return ownOutput.getTextureId();
    }

    public void release() {
        // Frees only GL objects, the program and the own buffer; the quad buffers are Java memory.
        GLES20.glDeleteProgram(program);
        program = 0;
        if (ownOutput != null) {
            ownOutput.release();
            ownOutput = null;
        }
    }
}
