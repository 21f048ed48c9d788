/*
 * Feeds the current frame to the detection managers without changing it, since applyFilter always
 * retains and returns its input. Up to three paths can run per frame, each only when the store
 * holds no data of its kind for this portrait id: a full-size face detector pass, a full-size
 * pixel hand-off to VideoDetectManager, and a readback at the detection engine's input size. The
 * first two share one pixel readback, because applyFilter clears pixelBuffer and readPixels fills
 * it only while it is empty. The detector is rebuilt whenever the frame size changes.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.bitmap.detect.DetectEngine;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.facedata.VideoDetectManager;
import com.calvinia.muscle.editor.facetrack.FaceDetector;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.video.player.EditPreview;

import java.nio.ByteBuffer;

public class FrameCacheRenderer extends PortraitEffect {
    /**
     * Supplies the preview flags that decide which of the three paths run.
     */
    private final EditPreview editState;

    /** Current frame buffer state */
    private FrameBuffer frameTexture;
    private int frameWidth;
    private int frameHeight;

    /** Pixel readback buffer, read at most once per frame */
    private byte[] pixelBuffer;

    /** Detector fed with the frame pixels */
    private FaceDetector frameCache;

    /** Frame cache texture dimensions (for size-change detection) */
    private int cachedWidth;
    private int cachedHeight;

    /** FBO renderer for readback path */
    private DrawFilter readbackFilter;
    private final BufferPool bufferPool;

    public FrameCacheRenderer(FilterContext context, EditPreview editState) {
        super(context);
        this.editState = editState;
        this.bufferPool = context.getFramePool();
        readbackFilter = new DrawFilter();
    }

    // ---- Texture readback ----

    private void saveFrame(byte[] pixels, int width, int height, long time) {
        VideoDetectManager.getInstance().decodeBytes(pixels, width, height, time);
    }

    /**
     * Draws the frame texture into a pooled buffer of frame size and copies the result into a new
     * array of width*height*4 bytes, so a 720x1280 frame gives 3,686,400 bytes. The ByteBuffer
     * must hold at least that many bytes, or get throws BufferUnderflowException.
     */
    private byte[] readPixels() {
        if (pixelBuffer == null) {
            FrameBuffer buffer = bufferPool.obtain(frameWidth, frameHeight);
            bufferPool.bind(buffer);
            readbackFilter.draw(frameTexture.getTextureId(), GlUtils.TEXTURE_TARGET, null);
            ByteBuffer readback = GlUtil.readPixels(0, 0, frameWidth, frameHeight);
            bufferPool.unbind();
            buffer.release();
            pixelBuffer = new byte[frameWidth * frameHeight * 4];
            readback.get(pixelBuffer);
        }
        return pixelBuffer;
    }

    private void releaseFrameCache() {
        if (frameCache != null) {
            frameCache.release();
            frameCache = null;
            cachedWidth = 0;
            cachedHeight = 0;
        }
    }

    /**
     * Skipped once the store holds human segment data for this id; otherwise follows the cache
     * state of the preview.
     */
    private boolean needsFrameCache(long portraitId) {
        if (DetectDataStore.getInstance().getHumanSegmentAtFrame(portraitId) != null) return false;
        return editState.getCacheState().isActive();
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        frameTexture = src;
        frameWidth = width;
        frameHeight = height;
        // Cleared each frame so that the first caller of readPixels reads fresh pixels and the
        // second reuses them.
        pixelBuffer = null;

        if (needsFrameDraw(portraitId)) {
            drawFrame(readPixels(), width, height, portraitId);
        }
        if (needsFrameCache(portraitId)) {
            saveFrame(readPixels(), width, height, portraitId);
        }
        if (hasPendingEdits(portraitId)) {
            readbackFrame(src, portraitId);
        }
        src.retain();
        return src;
    }

    @Override
    public void release() {
        super.release();
        // The buffer pool comes from the context and is not released here.
        releaseFrameCache();
        if (readbackFilter != null) {
            readbackFilter.release();
            readbackFilter = null;
        }
    }

    private boolean needsFrameDraw(long portraitId) {
        // A face already stored for this id means detection has run, so the detector is not run
        // again.
        if (DetectDataStore.getInstance().getFaceAtFrame(portraitId) != null) return false;

        return editState.needsDraw();
    }

    private boolean hasPendingEdits(long portraitId) {
        if (DetectDataStore.getInstance().getBodyAtTime(portraitId) != null) return false;

        // Body readback runs while any of the four slim, stretch, legs or face modes is active.
        return (editState.getSlimState().isActive() ||
                editState.getStretchState().isActive() ||
                editState.getLegsState().isActive() ||
                editState.getFaceState().isActive());
    }

    private void ensureFrameCache(int width, int height) {
        if (frameCache == null) {
            // A new detector starts from the faces already in the store and is reset before use;
            // the size it was built for is recorded for the check in drawFrame.
            frameCache = new FaceDetector(DetectDataStore.getInstance().getFaces());
            frameCache.reset();
            cachedWidth = width;
            cachedHeight = height;
        }
    }

    private void drawFrame(byte[] pixels, int width, int height, long portraitId) {
        // cachedWidth and cachedHeight start at 0, so the first frame goes through
        // releaseFrameCache, which does nothing while the detector is null; later size changes
        // drop the old detector.
        if (width != cachedWidth || height != cachedHeight) {
            releaseFrameCache();
        }
        ensureFrameCache(width, height);
        frameCache.detectAndCache(pixels, width, height, portraitId, 0);
        VideoDetectManager.getInstance().notifyFrame(portraitId);
    }

    private void readbackFrame(FrameBuffer src, long portraitId) {
        int detectH = DetectEngine.getInputHeight();
        int detectW = DetectEngine.getInputWidth();
        // The readback target takes the detection engine's input size rather than the frame size,
        // so the frame is redrawn at that size before reading.
        FrameBuffer buffer = bufferPool.obtain(detectH, detectW);
        bufferPool.bind(buffer);
        readbackFilter.draw(src.getTextureId(), GlUtils.TEXTURE_TARGET, null);
        ByteBuffer resultBuffer = GlUtil.readPixels(0, 0, detectH, detectW);
        bufferPool.unbind();
        buffer.release();
        VideoDetectManager.getInstance().decodeBuffer(resultBuffer, detectH, detectW, portraitId);
    }
}
