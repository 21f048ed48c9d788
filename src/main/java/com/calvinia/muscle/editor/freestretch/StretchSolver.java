/*
 * process runs the stretch on the GL thread. StretchSizeCalculator turns params, strength and
 * source size into the output size, and buildMesh maps each vertex of a 33x33 source grid to its
 * output position. Each of the 32x32 cells is then drawn as its own quad, with a texture matrix
 * that samples only that cell of the source. Missing params, zero strength, an empty size or no
 * listener make process return the input texture. The frame buffer and its texture are kept
 * between calls and reallocated only when the output size changes.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.calvinia.muscle.editor.gl.filter.DrawFilter;

import java.util.List;

import org.opencv.core.Size;

/**
 * Stretches a texture along one axis. The band between left/right (or top/bottom) is scaled by
 * the strength, the rest only moves, and every protected polygon keeps its shape: inside it the
 * mesh follows the rigid move of its center, and within half its radius outside it the rigid
 * and the stretched map are blended. The mesh is drawn cell by cell through the listener's quad
 * drawer into the solver's own frame buffer of the stretched size.
 */
public class StretchSolver {
    /**
     * Cells per side; the mesh has GRID + 1 vertices per side, 33x33 = 1089.
     */
    private static final int GRID = 32;

    private final StretchSizeCalculator calculator = new StretchSizeCalculator();
    private DrawFilter listener;
    private StretchParams params;
    private float strength;
    private Size size = new Size();
    /**
     * Written by process and read by stretch and rigid while the mesh is built, so buildMesh
     * depends on process having set it first.
     */
    private Size outSize = new Size();

    private final int[] frameBuffer = {0};
    private final int[] texture = {0};
    private int bufferWidth;
    private int bufferHeight;

    public void setListener(DrawFilter listener) {
        this.listener = listener;
    }

    public void setParams(StretchParams params) {
        this.params = params;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setSize(Size size) {
        this.size = new Size(size.width, size.height);
    }

    /**
     * Size of the last output; the input size until process has stretched something.
     */
    public Size getOutputSize() {
        return outSize;
    }

    /**
     * Returns the stretched texture, or the input itself when there is nothing to stretch or no
     * drawer. The returned texture belongs to the solver and is overwritten by the next call.
     */
    public int process(int srcTexture) {
        // Reset on every call so that an early return reports the input size.
        outSize = new Size(size.width, size.height);
        if (params == null || strength == 0f || size.width <= 0 || size.height <= 0) {
            return srcTexture;
        }
        calculator.setParams(params);
        calculator.setStrength(strength);
        calculator.setSourceSize((int) size.width, (int) size.height);
        calculator.updateStretchedSize();
        android.util.Size stretched = calculator.getStretchedSize();
        // The output size is set only after this check, so a failed size or a missing drawer still
        // reports the input size.
        if (stretched.getWidth() <= 0 || stretched.getHeight() <= 0 || listener == null) {
            return srcTexture;
        }
        outSize = new Size(stretched.getWidth(), stretched.getHeight());
        float[][] mesh = buildMesh();

        prepareBuffer(stretched.getWidth(), stretched.getHeight());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, bufferWidth, bufferHeight);
        // Cleared to transparent, so any output area no cell covers stays transparent.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float[] texMatrix = new float[16];
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                // Vertex indices of the cell: with GRID 32, row 1 col 2 gives lt 35, rt 36, lb 68,
                // rb 69.
                float[] lt = mesh[row * (GRID + 1) + col];
                float[] rt = mesh[row * (GRID + 1) + col + 1];
                float[] lb = mesh[(row + 1) * (GRID + 1) + col];
                float[] rb = mesh[(row + 1) * (GRID + 1) + col + 1];
                // image y runs downwards, GL y upwards; strip order as the drawer's full quad
                listener.setVertices(new float[]{
                        lb[0] * 2 - 1, 1 - lb[1] * 2,
                        rb[0] * 2 - 1, 1 - rb[1] * 2,
                        lt[0] * 2 - 1, 1 - lt[1] * 2,
                        rt[0] * 2 - 1, 1 - rt[1] * 2});
                // the full quad's texture coordinates narrowed to this cell's source rect
                float u0 = col / (float) GRID;
                // v counts from the bottom, opposite to image rows: row 0 samples v from 31/32 to
                // 1.
                float v0 = 1 - (row + 1) / (float) GRID;
                // Identity, then translate, then scale, so a full-quad coordinate t maps to u0 +
                // t/32 and v0 + t/32.
                Matrix.setIdentityM(texMatrix, 0);
                Matrix.translateM(texMatrix, 0, u0, v0, 0);
                Matrix.scaleM(texMatrix, 0, 1f / GRID, 1f / GRID, 1);
                listener.drawErase(srcTexture, null, texMatrix, false, false);
            }
        }
        // leave the drawer with the full quad for its other users
        listener.setVertices(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return texture[0];
    }

    /**
     * Output position (0..1 of the stretched image) of each source grid vertex, row by row.
     */
    float[][] buildMesh() {
        float[][] mesh = new float[(GRID + 1) * (GRID + 1)][];
        List<List<PointF>> circles = params.circles;
        List<PointF> centers = params.centers;
        // Circles and centers pair by index. Extra entries in the longer list are ignored, and
        // missing lists mean no protection.
        int count = circles == null || centers == null ? 0 : Math.min(circles.size(), centers.size());
        float[] radii = new float[count];
        for (int i = 0; i < count; i++) {
            // The farthest polygon point from the center sets how far the fall-off reaches outside
            // the polygon.
            radii[i] = radius(circles.get(i), centers.get(i));
        }
        for (int row = 0; row <= GRID; row++) {
            for (int col = 0; col <= GRID; col++) {
                float x = col / (float) GRID;
                float y = row / (float) GRID;
                float[] base = stretch(x, y);
                float bx = base[0], by = base[1];
                float weightSum = 0, rx = 0, ry = 0;
                for (int i = 0; i < count; i++) {
                    float w = protectWeight(x, y, circles.get(i), radii[i]);
                    if (w <= 0) continue;
                    float[] rigid = rigid(x, y, centers.get(i));
                    rx += rigid[0] * w;
                    ry += rigid[1] * w;
                    weightSum += w;
                }
                if (weightSum > 0) {
                    // Overlapping weights can add up past 1. The rigid positions are averaged by
                    // weight and blended in by at most 1: weights 0.6 and 0.8 give the full
                    // average (0.6 r1 + 0.8 r2) / 1.4.
                    float w = Math.min(1f, weightSum);
                    bx = bx * (1 - w) + rx / weightSum * w;
                    by = by * (1 - w) + ry / weightSum * w;
                }
                mesh[row * (GRID + 1) + col] = new float[]{clamp01(bx), clamp01(by)};
            }
        }
        return mesh;
    }

    /**
     * The band map: positions before the band stay, the band is scaled, positions after it move
     * by the band's change. Result in 0..1 of the stretched size.
     */
    private float[] stretch(float x, float y) {
        if (params.isVertical) {
            float h = (float) size.height;
            return new float[]{x, axis(y, params.top, params.bottom, h, (float) outSize.height)};
        }
        float w = (float) size.width;
        return new float[]{axis(x, params.left, params.right, w, (float) outSize.width), y};
    }

    private float axis(float v, float start, float end, float srcLength, float dstLength) {
        // scale makes the band take the whole size change. For source 1000, output 1200 and band
        // 0.4..0.6, scale = 200/200 + 1 = 2, so the 200-pixel band becomes 400 pixels. The 1e-6
        // floor avoids dividing by zero for an empty band.
        float scale = (dstLength - srcLength) / Math.max(1e-6f, (end - start) * srcLength) + 1f;
        float px;
        if (v <= start) {
            px = v * srcLength;
        } else if (v <= end) {
            px = start * srcLength + (v - start) * srcLength * scale;
        } else {
            // Measured from the far end so the part after the band keeps its source length: v =
            // 0.8 gives 1200 - 200 = 1000, which is 0.833 of the output.
            px = dstLength - (1 - v) * srcLength;
        }
        return px / dstLength;
    }

    /**
     * The point moved with its protected area's center, at the source scale.
     */
    private float[] rigid(float x, float y, PointF center) {
        // Where the center lands under the band map. The point keeps its source offset from it,
        // rescaled to output units by k.
        float[] c = stretch(center.x, center.y);
        if (params.isVertical) {
            // k is source length over output length, e.g. 1000/1200 = 0.833, so offsets keep their
            // pixel size and the area is not stretched.
            float k = (float) (size.height / outSize.height);
            return new float[]{x, c[1] + (y - center.y) * k};
        }
        float k = (float) (size.width / outSize.width);
        return new float[]{c[0] + (x - center.x) * k, y};
    }

    /**
     * 1 inside the polygon, falling smoothly to 0 at half the radius outside it.
     */
    private float protectWeight(float x, float y, List<PointF> polygon, float radius) {
        if (polygon == null || polygon.size() < 3 || radius <= 0) return 0;
        if (inside(x, y, polygon)) return 1f;
        float d = distanceToPolygon(x, y, polygon) / (radius * 0.5f);
        if (d >= 1) return 0;
        float t = 1 - d;
        // Smoothstep of t = 1 - d: at d = 0.5, t = 0.5 and the weight is 0.25 * 2 = 0.5.
        return t * t * (3 - 2 * t);
    }

    private static float radius(List<PointF> polygon, PointF center) {
        float r = 0;
        if (polygon == null) return r;
        for (PointF p : polygon) {
            r = Math.max(r, (float) Math.hypot(p.x - center.x, p.y - center.y));
        }
        return r;
    }

    private static boolean inside(float x, float y, List<PointF> polygon) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PointF a = polygon.get(i), b = polygon.get(j);
            // Even-odd ray cast: each edge that crosses the horizontal line to the right of the
            // point flips the result. Edges with both ends on one side of y are skipped, which
            // also keeps b.y - a.y from being zero.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                in = !in;
            }
        }
        return in;
    }

    private static float distanceToPolygon(float x, float y, List<PointF> polygon) {
        float best = Float.MAX_VALUE;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PointF a = polygon.get(j), b = polygon.get(i);
            float dx = b.x - a.x, dy = b.y - a.y;
            float len = dx * dx + dy * dy;
            // t is the projection onto the edge, clamped to 0..1 so the nearest point stays on the
            // edge; a zero-length edge uses its end point.
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / len));
            best = Math.min(best, (float) Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy)));
        }
        return best;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private void prepareBuffer(int width, int height) {
        // Reused while the size is unchanged. The ids are generated once, and the texture storage
        // is reallocated when the size changes.
        if (texture[0] != 0 && width == bufferWidth && height == bufferHeight) {
            return;
        }
        if (texture[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
        }
        bufferWidth = width;
        bufferHeight = height;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Zeroing the ids makes a later process generate new ones; the listener must be set again
     * before anything is drawn.
     */
    public void release() {
        if (texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            texture[0] = 0;
            frameBuffer[0] = 0;
        }
        listener = null;
    }
}
