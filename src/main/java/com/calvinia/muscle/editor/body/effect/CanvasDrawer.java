package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * Last stage of the preview: a canvas the size of the output frame that panels paint brush
 * previews into through a DrawCallback. While drawing is on, the canvas is laid over the frame
 * with its alpha; otherwise the frame passes through.
 */
public class CanvasDrawer extends AbstractFilter {

    public interface DrawCallback {
        /**
         * @param canvas the overlay canvas, to be cleared and painted
         * @param points the touch point (or values) the panel passed to draw
         * @param rect   the displayed image rect the canvas stands for
         */
        void onDraw(Canvas canvas, float[] points, RectF rect);
    }

    private Bitmap overlay;
    private Canvas canvas;
    private boolean drawing;
    private boolean erase;
    private boolean painted;
    private boolean dirty;
    private int overlayTexture = -1;
    private DrawFilter drawFilter;
    private BufferPool pool;

    public CanvasDrawer(FilterContext context) {
        super(context);
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /**
     * With erase on, the overlay is wiped once a frame has shown it, so a stroke shows only its
     * latest trace; with it off, what was painted stays until clear.
     */
    public void setErase(boolean erase) {
        this.erase = erase;
    }

    /** Empties the overlay, for example at the start of a new stroke. */
    public void clear() {
        synchronized (this) {
            if (overlay != null) {
                overlay.eraseColor(Color.TRANSPARENT);
                dirty = true;
            }
        }
    }

    /**
     * Paints into the overlay at the current output size; the frame picks it up on its next pass.
     * Null points (a view's "no point", as when a second finger comes down) paint nothing.
     */
    public void draw(float[] points, RectF rect, DrawCallback callback) {
        if (callback == null || points == null || outputWidth <= 0 || outputHeight <= 0) {
            return;
        }
        synchronized (this) {
            if (overlay == null || overlay.getWidth() != outputWidth || overlay.getHeight() != outputHeight) {
                if (overlay != null) {
                    overlay.recycle();
                }
                overlay = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(overlay);
            }
            callback.onDraw(canvas, points, rect);
            dirty = true;
            painted = true;
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        src.retain();
        if (!drawing || overlay == null) {
            return src;
        }
        if (drawFilter == null) {
            drawFilter = new DrawFilter();
            pool = new BufferPool();
        }
        synchronized (this) {
            if (dirty || overlayTexture == -1) {
                if (overlayTexture != -1) {
                    GlUtils.deleteTexture(overlayTexture);
                }
                overlayTexture = GlUtils.createTexture(overlay);
                dirty = false;
                if (erase && painted) {
                    // the trace was just uploaded; the next frame uploads the emptied overlay
                    overlay.eraseColor(Color.TRANSPARENT);
                    dirty = true;
                }
                painted = false;
            }
        }
        FrameBuffer output = pool.obtain(width, height);
        pool.bind(output);
        drawFilter.draw(src.getTextureId(), null, null);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // bitmaps are uploaded top row first, so the overlay is flipped to match the frame
        drawFilter.drawErase(overlayTexture, GlUtils.bitmapMatrix, null, false, false);
        GLES20.glDisable(GLES20.GL_BLEND);
        pool.unbind();
        src.release();
        return output;
    }

    @Override
    public void release() {
        super.release();
        if (overlayTexture != -1) {
            GlUtils.deleteTexture(overlayTexture);
            overlayTexture = -1;
        }
        if (drawFilter != null) {
            drawFilter.release();
            drawFilter = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
        synchronized (this) {
            if (overlay != null) {
                overlay.recycle();
                overlay = null;
                canvas = null;
            }
        }
        drawing = false;
    }
}
