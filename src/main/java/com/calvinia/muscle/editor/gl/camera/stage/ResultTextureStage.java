/*
 * Presents the final frame and, on request, captures it once. A capture copies the frame into a
 * temporary pooled buffer, reads the area to a top-down bitmap, clears the request and calls back,
 * all before the on-screen draw of that same frame. The on-screen draw targets framebuffer 0, with
 * the output-size viewport centred in the destination size.
 */
package com.calvinia.muscle.editor.gl.camera.stage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * Last stage of a video pipeline: draws the frame, fitted and centred, onto the current EGL
 * surface. A requested bitmap is read from the next frame, from the offset (fractions of the
 * frame) to its far corner, and handed to the callback on the GL thread.
 */
public class ResultTextureStage extends AbstractFilter {

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    private DrawFilter drawer;
    private float offsetX;
    private float offsetY;
    private BitmapCallback bitmapCallback;

    public ResultTextureStage(FilterContext context) {
        super(context);
        drawer = new DrawFilter();
    }

    public void setOffset(float left, float top) {
        offsetX = Math.max(0, Math.min(1, left));
        offsetY = Math.max(0, Math.min(1, top));
    }

    public void requestBitmap(BitmapCallback callback) {
        runOnGl(() -> bitmapCallback = callback);
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        if (bitmapCallback != null) {
            BufferPool pool = context.getFramePool();
            FrameBuffer copy = pool.obtain(width, height);
            pool.bind(copy);
            drawer.draw(src.getTextureId(), null, null);
            // glReadPixels counts y from the bottom, so offsetY trims rows from the bottom of the
            // frame. Example: offsets 0.25 and 0 on an 800x600 frame read a 600x600 area starting
            // at (200, 0).
            int x = (int) (offsetX * width);
            int y = (int) (offsetY * height);
            Bitmap bitmap = GlUtil.readBitmap(x, y, width - x, height - y, true);
            pool.unbind();
            copy.release();
            BitmapCallback callback = bitmapCallback;
            // The field is cleared before the callback runs, so each request yields exactly one
            // bitmap.
            bitmapCallback = null;
            callback.onBitmap(bitmap);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int viewW = outputWidth > 0 ? outputWidth : width;
        int viewH = outputHeight > 0 ? outputHeight : height;
        // Centres the output: a 1080x1920 destination with a 1080x1440 output puts the viewport at
        // (0, 240). The draw's clear still covers the whole surface, because glClear ignores the
        // viewport.
        GLES20.glViewport((dstWidth - viewW) / 2, (dstHeight - viewH) / 2, viewW, viewH);
        drawer.draw(src.getTextureId(), null, null);
        // src is both this stage's input and its output, so it is retained once more before being
        // handed on.
        src.retain();
        return src;
    }

    @Override
    public void release() {
        super.release();
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }
}
