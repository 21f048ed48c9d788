/*
 * Decodes a video from a path or Uri onto a renderer surface. For each decoded frame, it reads the
 * cropped pixels and caches face landmarks. It caches body landmarks at key frames and blends the
 * frames in between. Callers use setSource, optionally setCropRect, setTrimRange and setListener,
 * then start. start initializes the renderer, and its ready callback configures the decoder with
 * the trim range and restarts it. Each texture frame reaches onTextureFrame, which resumes the
 * decoder and posts onFrame to the listener. The decoder's end callback posts onComplete.
 * lastFrameTime carries the previous key frame index from one frame to the next.
 */
package com.calvinia.muscle.editor.facetrack;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.calvinia.muscle.editor.bitmap.detect.DetectEngine;
import com.calvinia.muscle.editor.detect.render.DetectDecoder;
import com.calvinia.muscle.editor.detect.render.DetectRenderer;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.bitmap.landmark.FaceLandmarkDetector;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.PoseArrayUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.nio.ByteBuffer;

/**
 * 解码视频帧，检测人脸和身体关键点并缓存
 */
public class FrameExtractor {

    public interface FrameListener {
        void onFrame(long timestamp);

        void onComplete();
    }

    private DetectDecoder decoder;
    private DetectRenderer renderer;
    private FrameListener listener;

    /**
     * 上一次缓存的帧
     */
    private long lastFrameTime = -1;
    private final ObservableCache<Long, BodyLandmarks> landmarkCache;
    private final ObservableCache<Long, FaceLandmarks> faceCache;
    /**
     * Crop as fractions of the decoded frame, defaulting to the whole frame; setCropRect copies
     * values in, so later edits to the caller's RectF have no effect.
     */
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    /**
     * Stay -1 until setTrimRange and are passed unchanged to decoder.setRange when decoding
     * begins.
     */
    public long trimStart = -1, trimEnd = -1;

    /**
     * Volatile so release on one thread stops onTextureFrame on the decoder's callback thread.
     */
    private volatile boolean stopped = false;

    public FrameExtractor(ObservableCache<Long, FaceLandmarks> faceCache,
                          ObservableCache<Long, BodyLandmarks> landmarkCache) {
        this.faceCache = faceCache;
        this.landmarkCache = landmarkCache;
    }

    /**
     * Creates both decoder and renderer; start and release dereference them, so a source must be
     * set first.
     */
    public void setSource(String path) {
        decoder = new DetectDecoder(path);
        renderer = new DetectRenderer();
    }

    public void setSource(Uri uri) {
        decoder = new DetectDecoder(uri);
        renderer = new DetectRenderer();
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setCropRect(RectF rect) {
        cropRect.set(rect);
    }

    public void setTrimRange(long start, long end) {
        trimStart = start;
        trimEnd = end;
    }

    public void start() {
        // The crop is given to the renderer before init so the first frame is already cropped.
        renderer.setCropRect(cropRect);
        // Decoding starts from init's second callback because the renderer's surface must exist
        // before the decoder can render to it.
        renderer.init(this::onTextureFrame, () -> decodeToSurface(renderer.getSurface()));
    }

    private final DetectDecoder.FrameFilter decodeCallback = new DetectDecoder.FrameFilter() {

        @Override
        public boolean needsFrame(long timestamp) {
            // Every decoded frame is accepted; the spacing of key frames is handled later in
            // cacheFrameAt.
            return true;
        }

        @Override
        public void onEnd() {
            decoder.markInputEnded();
            if (listener != null) {
                // Posted through ThreadUtils, so the listener does not run on the decoder's
                // callback.
                ThreadUtils.post(() -> listener.onComplete());
            }
        }
    };

    private void decodeToSurface(Surface surface) {
        decoder.setRange(trimStart, trimEnd);
        decoder.configure(surface, null);
        decoder.setFilter(decodeCallback);
        // Range, surface and filter are all set before restart so the first decoded frame already
        // respects them.
        decoder.restart();
    }

    private void onTextureFrame(SurfaceTexture surfaceTexture) {
        if (stopped) {
            return;
        }
        // A 1920-pixel-wide video with crop width 0.5 gives 960; the int cast truncates fractions.
        final int cropWidth = (int) (decoder.getWidth() * cropRect.width());
        final int cropHeight = (int) (decoder.getHeight() * cropRect.height());
        final long timestamp = decoder.getLastPresentationTime();
        try {
            // Latches the newest decoded frame into the texture and copies its transform into the
            // renderer before pixels are read.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(renderer.transformMatrix);
            byte[] rgba = renderer.readPixelBytes(cropWidth, cropHeight);
            // 检测人脸
            cacheFaceData(rgba, cropWidth, cropHeight, timestamp);
            // 检测当前关键帧 + 插值中间帧
            cacheFrameAt(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the decoder is resumed and the listener notified even when
            // detection throws.
            decoder.resumeDrain();
            if (listener != null) {
                ThreadUtils.post(() -> listener.onFrame(timestamp));
            }
        }
    }

    /**
     * 缓存当前帧的人脸数据
     */
    private void cacheFaceData(byte[] rgba, int cropWidth, int cropHeight, long timestamp) {
        FaceLandmarkDetector.getInstance();
        float[] res = FaceLandmarkDetector.detect(rgbaToRgb(rgba, cropWidth, cropHeight), cropWidth, cropHeight, 1);
        if (res == null) {
            res = new float[]{0};
        }
        if (res.length > 10) {
            PoseArrayUtils.normalizeCoords(res, cropWidth, cropHeight);
            PoseArrayUtils.sortPersons(res);
        }
        FaceLandmarks landmarks = new FaceLandmarks(res);
        // Stored disabled, unlike FaceDetector.detectAndCache, which marks its entries enabled;
        // here there is no cached check, so every decoded frame is detected and put.
        landmarks.enabled = false;
        // 缓存人脸数据
        long frameIndex = DetectDataStore.toFrameIndex(timestamp);
        faceCache.put(frameIndex, landmarks);
    }

    private byte[] rgbaToRgb(byte[] rgba, int cropWidth, int cropHeight) {
        byte[] rgb = new byte[cropWidth * cropHeight * 3];
        int index = 0;
        for (int i = 0; i < rgba.length / 4; i++) {
            if (i < cropWidth * cropHeight) {
                rgb[index++] = rgba[i * 4];
                rgb[index++] = rgba[i * 4 + 1];
                rgb[index++] = rgba[i * 4 + 2];
            }
        }
        return rgb;
    }

    /**
     * 检测关键帧 + 填充中间帧
     */
    private void cacheFrameAt(long timestamp) {
        long frameIndex = DetectDataStore.toFrameIndex(timestamp);
        // 距上一关键帧不足一个间隔且未接近结尾时不检测
        if (lastFrameTime >= 0
                && frameIndex - lastFrameTime < DetectDataStore.defaultRate
                && frameIndex >= lastFrameTime
                && frameIndex < DetectDataStore.toFrameIndex(decoder.getDuration()) - (DetectDataStore.sampleRate * 0.1)) {
            return;
        }
        final int mInputHeight = DetectEngine.getInputHeight();
        final int mInputWidth = DetectEngine.getInputWidth();
        // Pixels are read at the engine's input size, height first, in the same order detect
        // receives them.
        ByteBuffer buffer = renderer.readPixelBuffer(mInputHeight, mInputWidth);
        float[] pose = DetectEngine.detect(buffer, mInputHeight, mInputWidth);
        // Null or empty output becomes {0.0f} so a key frame is still cached for this index.
        if (pose == null || pose.length <= 0) {
            pose = new float[]{0.0f};
        }
        // Only the range 1..length-1 goes to divideCoords with the input size; element 0 is
        // outside it.
        PoseArrayUtils.divideCoords(pose, 1, pose.length - 1, mInputHeight, mInputWidth);
        BodyLandmarks mEndFrame = new BodyLandmarks(pose);
        mEndFrame.enabled = false;
        // Locked marks a detected key frame; the blended frames below are unlocked, which is what
        // FrameInterpolator's key frame search looks for.
        mEndFrame.locked = true;
        landmarkCache.put(frameIndex, mEndFrame);
        if (lastFrameTime >= 0) {
            // 不是第一帧，填充上一关键帧到这一帧之间的帧
            BodyLandmarks mStartFrame = landmarkCache.get(lastFrameTime);
            // With last key 30 and this key 40, frames 31 to 39 get blend weights 0.1 to 0.9; a
            // null blend leaves that index unfilled.
            for (long i = lastFrameTime + 1; i < frameIndex; i++) {
                BodyLandmarks middle = BodyLandmarks.blend(mStartFrame, mEndFrame,
                        (i - lastFrameTime) / (float) (frameIndex - lastFrameTime));
                if (middle == null) {
                    continue;
                }
                middle.enabled = false;
                middle.locked = false;
                landmarkCache.put(i, middle);
            }
        }
        // Updated after the fill, so the next gap starts from this key frame, including after a
        // backward jump.
        lastFrameTime = frameIndex;
    }

    public void release() {
        if (stopped) {
            return;
        }
        // Set before the decoder and renderer are released, so onTextureFrame calls that start
        // afterwards return before touching them; repeat calls do nothing.
        stopped = true;
        decoder.releaseAll();
        renderer.release();
    }
}
