/*
 * Runs body pose detection on frames that arrive through FrameSink and writes key frames and
 * blended in-between frames, all marked enabled, into a shared body cache. onFrameData resizes the
 * RGBA frame to the detection engine's input size and copies it into a direct buffer. processFrame
 * then detects, stores a locked key frame, and interpolates toward the nearest locked frames on
 * either side within 1.5×defaultRate indices. Interpolated frames never replace an existing
 * disabled entry. hasTimestamp counts a frame as covered when it is cached, or when it is within
 * defaultRate of an earlier cached index and not near currentTime, which release(long) sets.
 */
package com.calvinia.muscle.editor.facetrack;

import com.calvinia.muscle.editor.bitmap.detect.DetectEngine;
import com.calvinia.muscle.editor.detect.render.FrameSink;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.util.DebugLog;
import com.calvinia.muscle.editor.util.PoseArrayUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FrameInterpolator implements FrameSink {

    private final ObservableCache<Long, BodyLandmarks> frameCache;
    /**
     * Returned as is by hasTimestamps; false by default.
     */
    private boolean enabled = false;
    /**
     * Only read by hasTimestamp, as the point near which frames are no longer counted as covered.
     */
    private long currentTime;

    public FrameInterpolator(ObservableCache<Long, BodyLandmarks> frameCache) {
        this.frameCache = frameCache;
    }

    /**
     * Scans back up to defaultRate*1.5 indices and stops at the first disabled entry. The loop
     * stops at the first hit, so it returns the nearest locked frame. If none
     * is found it returns currentFrame.
     */
    private long findPrevKeyFrame(long currentFrame) {
        long prevKeyFrame = currentFrame;
        // The bound is compared as a double: with defaultRate 10 the loop checks offsets 1 to 14.
        for (int i = 1; i < DetectDataStore.defaultRate * 1.5; i++) {
            long target = currentFrame - i;
            // Stops at index 0 so negative frame indices are never looked up.
            if (target < 0) {
                break;
            }
            BodyLandmarks cachePose = frameCache.get(target);
            // Missing entries are gaps, not barriers; the scan continues past them.
            if (cachePose == null) {
                continue;
            }
            if (!cachePose.enabled) {
                break;
            }
            if (cachePose.locked) {
                // 找到锁定的关键帧
                prevKeyFrame = target;
                break;
            }
        }
        return prevKeyFrame;
    }

    /**
     * Same window forward, but disabled entries do not stop the scan. It again returns the
     * nearest locked frame, or currentFrame.
     */
    private long findNextKeyFrame(long currentFrame) {
        long nextKeyFrame = currentFrame;
        // Unlike the backward scan, there is no bound check and disabled entries do not end the
        // search, so a disabled locked frame can be returned.
        for (int i = 1; i < DetectDataStore.defaultRate * 1.5; i++) {
            long target = currentFrame + i;
            BodyLandmarks cachePose = frameCache.get(target);
            if (cachePose == null) {
                continue;
            }
            if (cachePose.locked) {
                // 找到锁定的关键帧
                nextKeyFrame = target;
                break;
            }
        }
        return nextKeyFrame;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
    }

    @Override
    public void release(long timestamp) {
        currentTime = timestamp;
    }

    @Override
    public boolean hasTimestamp(long timestamp) {
        long frameIndex = DetectDataStore.toFrameIndex(timestamp);
        if (frameCache.containsKey(frameIndex)) {
            return true;
        }
        long maxTime = -1;
        // Linear scan of every key for the largest index below frameIndex.
        for (Long time : frameCache.keySet()) {
            if (time > maxTime && time < frameIndex) {
                maxTime = time;
            }
        }
        if (maxTime < 0) {
            return false;
        }
        // With the nearest earlier entry at 100 and defaultRate 10, frame 105 is covered if it
        // lies below toFrameIndex(currentTime) minus sampleRate*0.1; frame 112 is not.
        if (frameIndex - maxTime < DetectDataStore.defaultRate) {
            if (frameIndex < DetectDataStore.toFrameIndex(currentTime) - (DetectDataStore.sampleRate * 0.1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasTimestamps(Set<Long> timestamps) {
        return enabled;
    }

    @Override
    public void onFrameData(byte[] data, int width, int height, long timestamp) {
        try {
            // 缩放到检测输入尺寸后转成 ByteBuffer
            final int mInputHeight = DetectEngine.getInputHeight();
            final int mInputWidth = DetectEngine.getInputWidth();
            // Frames already at the engine's input size skip OpenCV and are copied straight into
            // the buffer.
            if (width != mInputHeight || height != mInputWidth) {
                Mat mat = new Mat(height, width, CvType.CV_8UC4);
                mat.put(0, 0, data);
                Imgproc.resize(mat, mat, new Size(mInputHeight, mInputWidth));
                // A new array is sized to the resized 4-channel image so mat.get fills it exactly.
                data = new byte[mInputHeight * mInputWidth * 4];
                mat.get(0, 0, data);
            }
            // Direct buffer in native byte order, 4 bytes per pixel, sized to the engine input.
            ByteBuffer rgbaBuffer = ByteBuffer.allocateDirect(mInputHeight * mInputWidth * 4).order(ByteOrder.nativeOrder());
            rgbaBuffer.put(data);
            processFrame(rgbaBuffer, mInputHeight, mInputWidth, timestamp);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Synchronized so the cached check, detection and both fills for one frame finish before
     * another frame starts.
     */
    public synchronized void processFrame(ByteBuffer buffer, int width, int height, long timestamp) {
        // Only an exact index counts here; the looser nearby-entry rule of hasTimestamp does not
        // apply.
        if (frameCache.containsKey(DetectDataStore.toFrameIndex(timestamp))) {
            // 已缓存则跳过
            return;
        }
        final int mInputHeight = DetectEngine.getInputHeight();
        final int mInputWidth = DetectEngine.getInputWidth();
        DebugLog.logDetail(width == mInputHeight && height == mInputWidth, "宽高有误");
        float[] pose = DetectEngine.detect(buffer, mInputHeight, mInputWidth);
        if (pose == null || pose.length <= 0) {
            pose = new float[]{0.0f};
        }
        PoseArrayUtils.divideCoords(pose, 1, pose.length - 1, mInputHeight, mInputWidth);
        BodyLandmarks mEndFrame = new BodyLandmarks(pose);
        mEndFrame.enabled = true;
        mEndFrame.locked = true;
        // 缓存关键帧数据
        long frameIndex = DetectDataStore.toFrameIndex(timestamp);
        frameCache.put(frameIndex, mEndFrame);
        long prevKeyframe = findPrevKeyFrame(frameIndex);
        // Equal indices mean no locked frame was found behind, so there is nothing to fill.
        if (prevKeyframe != frameIndex) {
            BodyLandmarks mStartFrame = frameCache.get(prevKeyframe);
            // 填充中间的帧
            for (long i = prevKeyframe + 1; i < frameIndex; i++) {
                // With previous key 20 and this key 30, frame 25 gets weight 0.5.
                BodyLandmarks middle = BodyLandmarks.blend(mStartFrame, mEndFrame,
                        (i - prevKeyframe) / (float) (frameIndex - prevKeyframe));
                middle.enabled = true;
                middle.locked = false;
                // 已存在且未启用的帧不覆盖
                if (frameCache.get(i) == null || frameCache.get(i).enabled) {
                    frameCache.put(i, middle);
                }
            }
        }
        long nextKeyFrame = findNextKeyFrame(frameIndex);
        if (nextKeyFrame != frameIndex) {
            // The next locked frame is used as the far end of the blend whether or not it is
            // enabled.
            BodyLandmarks mEndFrame2 = frameCache.get(nextKeyFrame);
            // 填充中间的帧
            for (long i = frameIndex + 1; i < nextKeyFrame; i++) {
                BodyLandmarks nextFrame = BodyLandmarks.blend(mEndFrame, mEndFrame2,
                        (i - frameIndex) / (float) (nextKeyFrame - frameIndex));
                nextFrame.enabled = true;
                nextFrame.locked = false;
                // Disabled entries inside the forward range are kept; missing or enabled ones are
                // replaced with the new blend.
                if (frameCache.get(i) == null || frameCache.get(i).enabled) {
                    frameCache.put(i, nextFrame);
                }
            }
        }
    }
}
