/*
 * Keeps a 51 x 51 vertex grid in picture fractions. Brush, pinch and load calls change it under a
 * lock on the vertex array, and the GL pass takes the same lock to draw the source through a
 * triangle mesh built on it. A vertex's weight falls smoothly from 1 at the brush centre to 0 at
 * the radius, is reduced by the freeze mask sampled once per vertex, and is always 0 on the
 * border. getData and loadData turn the grid into bytes of one fixed length and back, and release
 * resets it. The frame is warped only when the panel is active, a round id is set and some vertex
 * has moved.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.reshape.ReshapeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Liquify of the reshape panel: a grid of vertices over the picture that brush strokes push,
 * pinches scale and restore strokes pull back, the frame being drawn through the moved grid.
 * Vertices are picture fractions (x right, y down); the border ones stay put, and a freeze mask
 * holds the vertices under it. The grid is the data the panel saves to and loads from a file.
 */
public class RoundReshapeFilter extends AbstractFilter {
    /**
     * 50 cells each way give 51 vertices per row and per column: 2,601 vertices and 5,202 floats.
     * The highest index, 2,600, fits in a short.
     */
    private static final int COLS = 50;
    private static final int ROWS = 50;
    private static final int COUNT = (COLS + 1) * (ROWS + 1);

    /**
     * The vertex at row r and column c sits at (r * 51 + c) * 2. The array is also the lock for
     * all grid access.
     */
    private final float[] vertices = identity();
    /**
     * One value per vertex, 0..1, where 1 holds the vertex fully; null means nothing is frozen.
     */
    private float[] freeze;
    /**
     * Height over width, which scales y distances so the radius is measured in width units.
     */
    private float aspect = 1f;
    private volatile int roundId = -1;
    private volatile boolean active;
    private volatile boolean freezeMode;

    private MeshFilter meshFilter;
    private BufferPool pool;
    private FrameBuffer maskSampler;

    public RoundReshapeFilter(FilterContext context) {
        super(context);
    }

    /**
     * Vertex (r, c) sits at (c / 50, r / 50). Example: row 10, column 25 gives (0.5, 0.2).
     */
    private static float[] identity() {
        float[] v = new float[COUNT * 2];
        for (int r = 0; r <= ROWS; r++) {
            for (int c = 0; c <= COLS; c++) {
                v[(r * (COLS + 1) + c) * 2] = (float) c / COLS;
                v[(r * (COLS + 1) + c) * 2 + 1] = (float) r / ROWS;
            }
        }
        return v;
    }

    /**
     * Border vertices always get weight 0, so the picture edges never move.
     */
    private static boolean isBorder(int i) {
        int r = i / (COLS + 1), c = i % (COLS + 1);
        return r == 0 || c == 0 || r == ROWS || c == COLS;
    }

    /** Brush weight of vertex i around center: 1 at the centre, 0 from radius on (width units). */
    private float weight(int i, PointF center, float radius) {
        if (radius <= 0 || isBorder(i)) return 0;
        float dx = vertices[i * 2] - center.x;
        float dy = (vertices[i * 2 + 1] - center.y) * aspect;
        // Example: with radius 0.1, a vertex 0.05 right of the centre has d 0.25 and weight
        // 0.5625; a freeze value of 0.5 halves that to 0.28125.
        float d = (dx * dx + dy * dy) / (radius * radius);
        if (d >= 1) return 0;
        float w = (1 - d) * (1 - d);
        return freeze != null ? w * (1 - freeze[i]) : w;
    }

    /**
     * One brush step from last to current (picture fractions): RESHAPE pushes the picture along
     * the move, REFINE does so at half strength, RESTORE pulls it back towards the original.
     */
    public void reshape(PointF last, PointF current, ReshapeType type, float radius) {
        if (freezeMode || last == null || current == null) return;
        float mx = current.x - last.x, my = current.y - last.y;
        // A fresh identity grid, as the target for RESTORE only.
        float[] original = type == ReshapeType.RESTORE ? identity() : null;
        synchronized (vertices) {
            for (int i = 0; i < COUNT; i++) {
                // Pushes are weighted around where the move began; restores are weighted around
                // the finger's current spot.
                float w = weight(i, type == ReshapeType.RESTORE ? current : last, radius);
                if (w <= 0) continue;
                if (original != null) {
                    // Each restore step closes half the remaining gap times the weight. Example: a
                    // weight-1 vertex 0.1 off its place ends 0.05 off.
                    vertices[i * 2] += (original[i * 2] - vertices[i * 2]) * w * 0.5f;
                    vertices[i * 2 + 1] += (original[i * 2 + 1] - vertices[i * 2 + 1]) * w * 0.5f;
                } else {
                    // Example: a move of 0.02 to the right at weight 0.5 adds 0.01 for RESHAPE and
                    // 0.005 for REFINE.
                    float s = type == ReshapeType.REFINE ? 0.5f : 1f;
                    vertices[i * 2] += mx * w * s;
                    vertices[i * 2 + 1] += my * w * s;
                }
            }
        }
    }

    /**
     * A pinch step: the picture around center, within 1.5 times pressure (half the finger span),
     * grows or shrinks by scale.
     */
    public void resize(PointF center, float pressure, float scale) {
        if (freezeMode || center == null || scale <= 0) return;
        // Pressure is floored at 0.02, so the radius is at least 0.03. Example: pressure 0.1 gives
        // radius 0.15.
        float radius = Math.max(pressure, 0.02f) * 1.5f;
        synchronized (vertices) {
            for (int i = 0; i < COUNT; i++) {
                float w = weight(i, center, radius);
                if (w <= 0) continue;
                // f runs from 1 at the radius to scale at the centre. Example: scale 1.2 at weight
                // 0.5 gives f 1.1, so a vertex 0.1 from the centre moves to 0.11.
                float f = 1 + (scale - 1) * w;
                vertices[i * 2] = center.x + (vertices[i * 2] - center.x) * f;
                vertices[i * 2 + 1] = center.y + (vertices[i * 2 + 1] - center.y) * f;
            }
        }
    }

    /** The picture size, so brush distances are measured alike across and down. */
    public void initSize(int width, int height) {
        // Non-positive sizes keep the previous aspect.
        if (width > 0 && height > 0) aspect = (float) height / width;
    }

    /** The grid as bytes, for the reshape file. */
    public byte[] getData() {
        // 5,202 floats take 20,808 bytes, written in the buffer's default big-endian order, which
        // decode reads back the same way.
        ByteBuffer buffer = ByteBuffer.allocate(COUNT * 2 * 4);
        synchronized (vertices) {
            buffer.asFloatBuffer().put(vertices);
        }
        return buffer.array();
    }

    /** Takes a grid read from a reshape file; null or data of another size gives the original grid. */
    public void loadData(byte[] data) {
        float[] loaded = decode(data);
        synchronized (vertices) {
            // Copies into the existing array rather than replacing it, because that array is the
            // final lock object.
            System.arraycopy(loaded != null ? loaded : identity(), 0, vertices, 0, vertices.length);
        }
    }

    public void resetData() {
        loadData(null);
    }

    private static float[] decode(byte[] data) {
        // The length must be exactly 20,808 bytes; the values inside are not range-checked.
        if (data == null || data.length != COUNT * 2 * 4) return null;
        float[] v = new float[COUNT * 2];
        ByteBuffer.wrap(data).asFloatBuffer().get(v);
        return v;
    }

    private static boolean moved(float[] v) {
        float[] original = identity();
        for (int i = 0; i < v.length; i++) {
            // A restore only halves the gap on each step and never lands exactly on the original,
            // so this tolerance lets a restored grid count as unmoved.
            if (Math.abs(v[i] - original[i]) > 1e-4f) return true;
        }
        return false;
    }

    /** Whether the saved grid moves any vertex. */
    public boolean hasReshape(byte[] data) {
        float[] v = decode(data);
        return v != null && moved(v);
    }

    /**
     * Compares all 5,202 values on each call, and applyFilter calls it on every frame.
     */
    public boolean isUsedReshape() {
        synchronized (vertices) {
            return moved(vertices);
        }
    }

    /**
     * The freeze mask (a picture-sized texture, -1 for none), sampled once at each vertex; must
     * run on the GL thread.
     */
    public void setMaskTexture(int textureId) {
        if (textureId == -1) {
            freeze = null;
            return;
        }
        ensureTools();
        if (maskSampler == null) maskSampler = new FrameBuffer();
        // Draws the mask into a 51 x 51 target, one pixel per vertex.
        maskSampler.bind(COLS + 1, ROWS + 1);
        GLES20.glViewport(0, 0, COLS + 1, ROWS + 1);
        meshFilter.draw(textureId, null, null);
        // Four RGBA bytes per pixel: 10,404 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(COUNT * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, COLS + 1, ROWS + 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        maskSampler.unbind();
        float[] weights = new float[COUNT];
        for (int r = 0; r <= ROWS; r++) {
            for (int c = 0; c <= COLS; c++) {
                // rows are read bottom-up, the grid runs top-down
                float alpha = (pixels.get((r * (COLS + 1) + c) * 4 + 3) & 0xff) / 255f;
                // Alpha is doubled and capped. Example: alpha 0.3 gives 0.6, and alpha 0.5 or more
                // fully freezes the vertex.
                weights[(ROWS - r) * (COLS + 1) + c] = Math.min(1f, alpha * 2f);
            }
        }
        freeze = weights;
    }

    public void releaseMask() {
        freeze = null;
        if (maskSampler != null) {
            maskSampler.release();
            maskSampler = null;
        }
    }

    /** -1 shows the frame unwarped (while a finger is down); a round id shows the grid again. */
    public void setRoundId(int roundId) {
        this.roundId = roundId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** In freeze mode strokes paint the mask, so they leave the grid alone. */
    public void setFreezeMode(boolean freezeMode) {
        this.freezeMode = freezeMode;
    }

    /**
     * Hands the runnable to the base class's runOnGl; setMaskTexture, which needs the GL thread,
     * can be called this way.
     */
    public void queueEvent(Runnable runnable) {
        runOnGl(runnable);
    }

    private void ensureTools() {
        if (meshFilter == null) meshFilter = new MeshFilter();
        if (pool == null) pool = FrameBufferFactory.getPool();
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // Retained first so both return paths leave the caller exactly one reference.
        src.retain();
        if (!active || roundId < 0 || !isUsedReshape()) {
            return src;
        }
        ensureTools();
        FrameBuffer out = pool.obtain(w, h);
        pool.bind(out);
        synchronized (vertices) {
            // Holding the lock during the draw keeps a brush step from changing the grid partway
            // through the upload.
            meshFilter.drawMesh(src.getTextureId(), vertices);
        }
        pool.unbind();
        src.release();
        return out;
    }

    /** Frees the GL objects and drops the grid and mask, ending the panel's session. */
    @Override
    public void release() {
        super.release();
        releaseMask();
        // Putting the identity grid back means the next session starts unwarped.
        resetData();
        if (meshFilter != null) {
            meshFilter.release();
            meshFilter = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }

    /** DrawFilter's program drawn over the grid: each vertex shows the picture at its original place. */
    private static class MeshFilter extends DrawFilter {
        /**
         * Positions are rewritten from the grid on every draw, while the texture coordinates stay
         * fixed.
         */
        private final FloatBuffer positions = GlUtil.createFloatBuffer(new float[COUNT * 2]);
        private final FloatBuffer texCoords;
        private final ShortBuffer indices;

        MeshFilter() {
            float[] original = identity();
            float[] tex = new float[COUNT * 2];
            for (int i = 0; i < COUNT; i++) {
                tex[i * 2] = original[i * 2];
                // Texture v is flipped because grid y runs downward; the top row samples v 1.
                tex[i * 2 + 1] = 1 - original[i * 2 + 1];
            }
            texCoords = GlUtil.createFloatBuffer(tex);
            // Two triangles per cell: 2,500 cells need 15,000 indices.
            short[] idx = new short[COLS * ROWS * 6];
            int k = 0;
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    // a is a cell's top-left vertex, b its right neighbour, d the vertex below a,
                    // and e the one below b.
                    short a = (short) (r * (COLS + 1) + c), b = (short) (a + 1);
                    short d = (short) (a + COLS + 1), e = (short) (d + 1);
                    idx[k++] = a; idx[k++] = b; idx[k++] = d;
                    idx[k++] = b; idx[k++] = e; idx[k++] = d;
                }
            }
            indices = ByteBuffer.allocateDirect(idx.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            indices.put(idx).position(0);
        }

        void drawMesh(int textureId, float[] vertices) {
            float[] clip = new float[COUNT * 2];
            for (int i = 0; i < COUNT; i++) {
                // Converts fractions to clip space with y flipped: (0, 0) becomes (-1, 1), the top
                // left, and (1, 1) becomes (1, -1).
                clip[i * 2] = vertices[i * 2] * 2 - 1;
                clip[i * 2 + 1] = 1 - vertices[i * 2 + 1] * 2;
            }
            positions.position(0);
            positions.put(clip).position(0);
            texCoords.position(0);
            indices.position(0);
            // Cleared to transparent, so any area the moved mesh does not cover comes out
            // transparent.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            // Identity matrices, because positions are already in clip space and the texture
            // coordinates are already flipped.
            GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.IDENTITY_MATRIX, 0);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, GlUtil.IDENTITY_MATRIX, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureTarget, textureId);
            GLES20.glUniform1i(textureLoc, 0);
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, COLS * ROWS * 6, GLES20.GL_UNSIGNED_SHORT, indices);
            GLES20.glDisableVertexAttribArray(positionLoc);
            GLES20.glDisableVertexAttribArray(texCoordLoc);
            GLES20.glBindTexture(textureTarget, 0);
            GLES20.glUseProgram(0);
        }
    }
}
