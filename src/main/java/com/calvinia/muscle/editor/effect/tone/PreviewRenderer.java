/*
 * Draws each frame to the screen through a background filter with a light grey clear color,
 * placing it by a quad computed either from the output size or from caller-given pixel bounds.
 * Crop and color-pick requests are recorded on the GL thread and served by the next applyFilter,
 * which copies the frame into a pooled buffer of output size and reads from it before the
 * on-screen draw. Only one request is kept at a time, and its callback runs inside applyFilter.
 */
package com.calvinia.muscle.editor.effect.tone;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

public class PreviewRenderer extends PortraitEffect {
    protected DrawFilter backgroundFilter;

    private DrawFilter copyFilter;

    private Rect cropRect;
    private Point samplePoint;

    private boolean pendingCrop;
    private boolean pendingColorSample;
    private CaptureCallback resultCallback;

    private BufferPool bufferPool;

    public PreviewRenderer(FilterContext context) {
        super(context);
        onReset();
    }

    private void ensureCopyFilter() {
        if (copyFilter == null) {
            copyFilter = new DrawFilter();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        backgroundFilter = new DrawFilter();
        backgroundFilter.setClearColor(0.95F, 0.95F, 0.95F, 1F);
        bufferPool = SharedRegistry.getBufferPool();
    }

    @Override
    public void setSize(int srcW, int srcH, int dstW, int dstH) {
        super.setSize(srcW, srcH, dstW, dstH);
        // The quad depends on dstWidth, dstHeight, outputWidth and outputHeight, so it is
        // recomputed after each size change.
        updateFullQuad();
    }

    /**
     * A null bounds array is dropped here, before anything is posted to the GL thread.
     */
    public void queueBackgroundQuad(float[] bounds) {
        if (bounds == null) return;
        runOnGl(() -> updateBackgroundQuad(bounds));
    }

    protected void updateBackgroundQuad(float[] bounds) {
        if (bounds == null) return;

        // Convert pixel coordinates to NDC
        float left = (bounds[0] - dstWidth / 2f) / (dstWidth / 2f);
        // Maps x from [0, dstWidth] to [-1, 1]: with dstWidth 1080, x 0 gives -1 and x 1080 gives
        // 1. Indexes 0, 1, 2 and 5 are read, so bounds needs at least six entries.
        float right = (bounds[2] - dstWidth / 2f) / (dstWidth / 2f);
        float bottom = (bounds[1] - dstHeight / 2f) / (dstHeight / 2f);
        float top = (bounds[5] - dstHeight / 2f) / (dstHeight / 2f);

        if (backgroundFilter != null) {
            // Vertices go in the order top-left, top-right, bottom-left, bottom-right.
            float[] quad = {
                    left, top,
                    right, top,
                    left, bottom,
                    right, bottom
            };
            backgroundFilter.setVertices(quad);
        }
    }

    protected void updateFullQuad() {
        int visWidth = outputWidth;
        int visHeight = outputHeight;

        // With dstWidth 1080 and outputWidth 720, left is 360*0.5/1080, about 0.167, and right is
        // 0.167 plus 720/1080, about 0.833; each edge is then clamped to [-1, 1].
        float ndcLeft = (dstWidth - visWidth) * 0.5f / dstWidth;
        float ndcBottom = (dstHeight - visHeight) * 0.5f / dstHeight;
        float ndcLeftClamped = FloatUtils.clamp(ndcLeft, -1f, 1f);
        float ndcBottomClamped = FloatUtils.clamp(ndcBottom, -1f, 1f);
        float ndcRight = FloatUtils.clamp(ndcLeft + (float) visWidth / dstWidth, -1f, 1f);
        float ndcTop = FloatUtils.clamp(ndcBottom + (float) visHeight / dstHeight, -1f, 1f);

        if (backgroundFilter != null) {
            float[] quad = {
                    ndcLeftClamped, ndcTop,
                    ndcRight, ndcTop,
                    ndcLeftClamped, ndcBottomClamped,
                    ndcRight, ndcBottomClamped
            };
            backgroundFilter.setVertices(quad);
        }
    }

    public Size getOutputSize() {
        return new Size(outputWidth, outputHeight);
    }

    public int[] getViewport() {
        // Order is destination width and height, then output width and height.
        return new int[]{dstWidth, dstHeight, outputWidth, outputHeight};
    }

    @Override
    public void release() {
        super.release();
        if (backgroundFilter != null) {
            backgroundFilter.release();
            backgroundFilter = null;
        }
    }

    /**
     * Both hooks are empty, so a subclass overrides only the one its request needs.
     */
    public static class CaptureCallback {
        protected void onColorCaptured(int color) {}
        protected void onBitmapCaptured(Bitmap bitmap) {}
    }

    public void captureCrop(Rect rect, CaptureCallback callback) {
        runOnGl(() -> {
            ensureCopyFilter();
            resultCallback = callback;
            // Setting one request clears the other, so only the latest crop or pixel request is
            // served.
            pendingCrop = true;
            pendingColorSample = false;
            cropRect = rect;
        });
    }

    public void queueBackgroundQuadUpdate(float[] bounds) {
        if (bounds == null) return;
        runOnGl(() -> updateBackgroundQuad(bounds));
    }

    public void capturePixel(Point point, CaptureCallback callback) {
        runOnGl(() -> {
            ensureCopyFilter();
            resultCallback = callback;
            samplePoint = point;
            pendingColorSample = true;
            pendingCrop = false;
        });
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        if (pendingColorSample || pendingCrop) {
            captureFrame(src);
        }
        // The full destination viewport is set for the on-screen draw after any capture has drawn
        // into its own buffer.
        GLES20.glViewport(0, 0, dstWidth, dstHeight);
        backgroundFilter.draw(src.getTextureId(), GlUtils.TEXTURE_TARGET, null);
        src.retain();
        return src;
    }

    private void captureFrame(FrameBuffer src) {
        int viewW = outputWidth;
        int viewH = outputHeight;
        // Clamped to at least 1 so the pool is never asked for a zero-sized buffer.
        int renderW = Math.max(1, viewW);
        int renderH = Math.max(1, viewH);

        FrameBuffer buffer = bufferPool.obtain(renderW, renderH);
        bufferPool.bind(buffer);
        copyFilter.draw(src.getTextureId(), GlUtils.TEXTURE_TARGET, null);

        if (resultCallback != null && pendingCrop) {
            Bitmap bitmap = cropRect != null
                    ? GlUtils.readBitmap(cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), false)
                    : GlUtils.readBitmap(renderW, renderH, false);
            bufferPool.unbind();
            bufferPool.recycle(buffer);
            resultCallback.onBitmapCaptured(bitmap);
        } else if (resultCallback != null && pendingColorSample) {
            // The sample point is read from the copied buffer while it is still bound; the buffer
            // is then unbound and recycled before the callback runs.
            int color = GlUtils.readPixelColor(samplePoint.x, samplePoint.y);
            bufferPool.unbind();
            bufferPool.recycle(buffer);
            resultCallback.onColorCaptured(color);
        }
        // Request state is cleared after every capture attempt, so each request is served at most
        // once.
        pendingColorSample = false;
        pendingCrop = false;
        resultCallback = null;
    }
}
