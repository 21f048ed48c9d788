/*
 * Draws each input frame into a region of the screen and, on request, renders it once offscreen to
 * hand back a texture, a bitmap of an area, or the color of one pixel. A request from
 * captureFrameBuffer, captureRect, captureFrame or captureColor is queued for the GL thread; it
 * stores a FrameCallback and sets exactly one of three mode flags. The next applyFilter sees the
 * flag, renders the input at a size derived from the edit matrices, gives the result to the
 * callback and clears the request. applyFilter then draws the input through backgroundRenderer,
 * placed by the vertices given to setVertices or queueVertices, and passes the frame on.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.gl.util.RenderTarget;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;

import java.util.List;

public class MaskCaptureRenderer extends AbstractFilter {

    private DrawFilter backgroundRenderer;
    private DrawFilter maskRenderer;

    private int surfaceHeight;
    private Point pickPoint;
    private Rect cropRect;
    private boolean rectMode;
    private boolean pointMode;
    private boolean frameMode;
    private FrameCallback callback;
    /**
     * Id of the edit-matrix list used to size captures; 0 or below keeps captures at the source
     * size.
     */
    private int matrixId = -1;

    public MaskCaptureRenderer(FilterContext context) {
        super(context);
        // onReset creates backgroundRenderer, so it exists before the first frame arrives.
        onReset();
    }

    private void uploadVertices(float[] post) {
        if (post == null || backgroundRenderer == null) {
            return;
        }
        // Convert pixel coordinates to normalized device coordinates
        float[] curPost = post.clone();
        for (int i = 0; i < curPost.length / 2; i++) {
            curPost[2 * i] = (curPost[2 * i] - dstWidth / 2.0f) / (dstWidth / 2.0f);
            curPost[2 * i + 1] = (curPost[2 * i + 1] - dstHeight / 2.0f) / (dstHeight / 2.0f);
        }
        // Needs at least four x,y pairs; they are passed on in the order fourth, third, first,
        // second.
        backgroundRenderer.setPositions(
                new float[]{
                        curPost[6], curPost[7],
                        curPost[4], curPost[5],
                        curPost[0], curPost[1],
                        curPost[2], curPost[3]
                });
    }

    private void ensureMaskRenderer() {
        if (maskRenderer == null) {
            maskRenderer = new DrawFilter();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        backgroundRenderer = new DrawFilter();
        backgroundRenderer.setClearColor(0.95f, 0.95f, 0.95f, 1.0f);
    }

    @Override
    public void setSize(int srcWidth, int srcHeight, int outWidth, int outHeight) {
        super.setSize(srcWidth, srcHeight, outWidth, outHeight);
        Size size = FrameBufferFactory.getSurfaceSize();
        size.getWidth();
        // Only the surface height is kept; applyFilter uses it to place the drawn region from the
        // top of the surface.
        surfaceHeight = size.getHeight();
    }

    public void setVertices(float[] vertexArray) {
        if (vertexArray == null) {
            return;
        }
        // Applies at once on the calling thread, unlike queueVertices, which defers the upload to
        // runOnGl.
        uploadVertices(vertexArray);
    }

    public int[] getViewport() {
        return new int[]{dstWidth, dstHeight, outputWidth, outputHeight};
    }

    public void captureFrame(FrameCallback callback) {
        captureFrame(null, callback);
    }

    public void captureFrame(Runnable task, FrameCallback callback) {
        // A null rect makes the capture read the whole offscreen target.
        captureRect(null, task, callback);
    }

    public void queueVertices(float[] vertexArray) {
        if (vertexArray == null) {
            return;
        }
        runOnGl(
                () -> {
                    uploadVertices(vertexArray);
                });
    }

    public void captureFrameBuffer(FrameCallback callback) {
        runOnGl(
                () -> {
                    ensureMaskRenderer();
                    this.callback = callback;
                    frameMode = true;
                    rectMode = false;
                    pointMode = false;
                });
    }

    /**
     * Clearing the callback and flags makes each request fire on a single frame only.
     */
    private void renderAndReset(int inputTextureId) {
        renderOutput(inputTextureId);
        callback = null;
        frameMode = false;
        rectMode = false;
        pointMode = false;
    }

    public void captureRect(final Rect rect, Runnable afterGlInit, FrameCallback callback) {
        runOnGlLast(
                () -> {
                    ensureMaskRenderer();
                    this.callback = callback;
                    frameMode = false;
                    rectMode = true;
                    pointMode = false;
                    this.cropRect = rect;
                    if (afterGlInit != null) {
                        afterGlInit.run();
                    }
                });
    }

    public void setMatrixId(int matrixId) {
        runOnGlFirst(() -> this.matrixId = matrixId);
    }

    public Size getSize() {
        return new Size(outputWidth, outputHeight);
    }

    private void renderOutput(int inputTextureId) {
        int width = srcWidth;
        int height = srcHeight;
        // Capture size is the source size times every matrix's scale factors, truncated to int at
        // each step; e.g. 1000x800 with scales (0.5, 1) and (1, 0.5) gives 500x400.
        if (matrixId > 0) {
            List<RoundBaseInfo.EditMatrix> list =
                    MatrixPool.getInstance().getMatrixList(matrixId);
            for (RoundBaseInfo.EditMatrix matrix : list) {
                float[] scale = matrix.getMatrixScale();
                width *= scale[0];
                height *= scale[1];
            }
        }
        // A zero scale would give a 0-sized target, so each side is kept at least 1.
        width = Math.max(1, width);
        height = Math.max(1, height);
        RenderTarget frameBuffer = new RenderTarget();
        frameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        maskRenderer.draw(inputTextureId, GlUtils.IDENTITY_MATRIX, null);
        // The render target is released right after onFrameSized returns, so the callback must use
        // the texture id before it returns.
        if (callback != null && frameMode) {
            frameBuffer.unbind();
            int bufferTextureId = frameBuffer.getTextureId();
            callback.onFrameSized(bufferTextureId, width, height);
            frameBuffer.release();
        } else if (callback != null && rectMode) {
            int x = 0;
            int y = 0;
            int areaWidth = width;
            int areaHeight = height;
            // cropRect is in pixels of the offscreen target, with each side kept at least 1;
            // without it the whole target is read.
            if (cropRect != null) {
                x = cropRect.left;
                y = cropRect.top;
                areaWidth = Math.max(1, cropRect.width());
                areaHeight = Math.max(1, cropRect.height());
            }
            Bitmap bitmap = null;
            try {
                // Pixels are read while the target is still bound; on OutOfMemoryError the
                // callback gets a null bitmap.
                bitmap = GlUtils.readBitmap(x, y, areaWidth, areaHeight, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            frameBuffer.unbind();
            frameBuffer.release();
            callback.onBitmapReady(bitmap);
        } else if (callback != null && pointMode) {
            // pickPoint is read in pixels of the bound offscreen target.
            int color = GlUtils.readPixel(pickPoint.x, pickPoint.y);
            frameBuffer.unbind();
            frameBuffer.release();
            callback.onColorSampled(color);
        }
    }

    @Override
    public void release() {
        super.release();
        if (backgroundRenderer != null) {
            backgroundRenderer.release();
            backgroundRenderer = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
    }

    public void captureColor(final Point point, FrameCallback callback) {
        runOnGlLast(
                () -> {
                    ensureMaskRenderer();
                    this.callback = callback;
                    this.frameMode = false;
                    this.rectMode = false;
                    this.pointMode = true;
                    this.pickPoint = point;
                });
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inFrame, int width, int height) {
        // Any pending capture is rendered before the on-screen draw below changes the viewport.
        if (rectMode || frameMode || pointMode) {
            renderAndReset(inFrame.getTextureId());
        }
        // GL viewports start at the bottom left, so this offset puts the dstHeight-tall region at
        // the top of the surface; e.g. a surface height of 1920 and dstHeight 1080 give y 840.
        int y = surfaceHeight - dstHeight;
        int height2 = dstHeight;

        GLES20.glViewport(0, y, dstWidth, height2);
        backgroundRenderer.draw(inFrame.getTextureId(), GlUtils.IDENTITY_MATRIX, null);
        // The input is passed on unchanged, with a reference for the caller.
        inFrame.retain();
        return inFrame;
    }

    /**
     * Callback with empty default hooks. A request calls only the hook that matches its mode, so a
     * subclass need override just that one.
     */
    public static class FrameCallback {

        protected void onBitmapReady(Bitmap bitmap) {
        }

        protected void onFrameSized(int textureId, int width, int height) {
        }

        protected void onColorSampled(int color) {
        }
    }
}
