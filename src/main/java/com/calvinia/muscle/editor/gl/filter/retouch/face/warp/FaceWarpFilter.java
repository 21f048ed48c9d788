/*
 * Each draw sets the size and rebuilds up to ten areas from the face stored by setFaceData and the
 * given intensity arrays. It then draws into a fresh buffer from the pool. Landmark y values are
 * flipped with height minus y into the warp's bottom-up rows.
 */
package com.calvinia.muscle.editor.gl.filter.retouch.face.warp;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * Reshapes one face from its 106 landmarks (x,y pixel pairs, top-down): the cheek contour is
 * pulled toward the nose by the first left/right intensity, the chin (third) and the eyes
 * (second, enlarged) follow theirs. Each pass draws into a buffer of the pool set here.
 */
public class FaceWarpFilter extends LocalWarpFilter {
    private static final int POINTS = 106;
    private float[] face;
    private BufferPool pool;

    public void setBufferPool(BufferPool pool) {
        this.pool = pool;
    }

    public void setFaceData(float[] face, float[] bounds, int width, int height, int shapeMode,
                            float[] leftIntensities, float[] rightIntensities) {
        this.face = face;
        setSize(width, height);
    }

    private static float at(float[] values, int i) {
        // Missing or short arrays read as 0, so that area gets zero strength and is dropped.
        return values != null && i < values.length ? values[i] : 0;
    }

    private float x(int i) {
        return px(face, 0, POINTS, i);
    }

    private float y(int i) {
        return height - py(face, 0, POINTS, i);
    }

    private void buildWarps(float[] left, float[] right) {
        reset();
        if (face == null) {
            return;
        }
        // Floored at 1 so that absent landmarks, which read as 0, still give a positive radius.
        float faceW = Math.max(1, (float) Math.hypot(x(0) - x(32), y(0) - y(32)));
        float noseX = x(46), noseY = y(46);
        // Seven contour points, 4 to 28: points 4, 8 and 12 use the left value, and 20, 24 and 28
        // use the right. With faceW 400, each area has radius 100.
        for (int i = 4; i <= 28; i += 4) {
            float slim = i < 16 ? at(left, 0) : at(right, 0);
            addWarp(x(i), y(i), faceW * 0.25f, slim * 0.3f, noseX - x(i), noseY - y(i));
        }
        // Both sides' third values are summed and scaled together: 0.4 and 0.2 give 0.09.
        addWarp(x(16), y(16), faceW * 0.25f, (at(left, 2) + at(right, 2)) * 0.15f, noseX - x(16), noseY - y(16));
        // Radial and negative, so texels come from nearer the point and the area is enlarged.
        addWarp(x(74), y(74), faceW * 0.15f, -at(left, 1) * 0.3f);
        addWarp(x(77), y(77), faceW * 0.15f, -at(right, 1) * 0.3f);
    }

    /** A new pool buffer holding the warped input; the input is left to the caller. */
    public FrameBuffer draw(FrameBuffer input, int width, int height, float[] left, float[] right) {
        setSize(width, height);
        buildWarps(left, right);
        // Requires setBufferPool first, because the pool is used without a null check.
        FrameBuffer out = pool.obtain(width, height);
        pool.bind(out);
        draw(input.getTextureId());
        pool.unbind();
        return out;
    }

    public FrameBuffer applyFilter(FrameBuffer input, int width, int height, float[] left, float[] right) {
        return draw(input, width, height, left, right);
    }
}
