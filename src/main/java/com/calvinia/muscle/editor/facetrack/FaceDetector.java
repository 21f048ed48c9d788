/*
 * Runs face landmark detection on RGBA frames that arrive through the FrameSink callbacks and
 * stores one FaceLandmarks per frame index in a cache supplied by the caller. onFrameData hands
 * each frame to detectAndCache. That method skips frames after release and frames already cached,
 * converts the pixels to packed RGB and runs the detector. When more than ten values come back, it
 * normalizes and sorts them, then stores the result marked enabled. hasTimestamp and hasTimestamps
 * let the dispatcher ask whether work is still needed.
 */
package com.calvinia.muscle.editor.facetrack;

import android.util.Log;

import com.calvinia.muscle.editor.detect.render.FrameDispatch;
import com.calvinia.muscle.editor.detect.render.FrameSink;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.bitmap.landmark.FaceLandmarkDetector;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.PoseArrayUtils;

import java.util.Set;

public class FaceDetector implements FrameSink {

    /**
     * Keys come from DetectDataStore.toFrameIndex, so lookups and writes here use frame indices,
     * not raw timestamps.
     */
    private final ObservableCache<Long, FaceLandmarks> faceCache;
    /**
     * Volatile so a release from another thread is seen by detectAndCache; once set it is never
     * cleared.
     */
    private volatile boolean released = false;
    /**
     * When true, hasTimestamps reports true whatever the cache holds.
     */
    private boolean forceDetect;

    public FaceDetector(ObservableCache<Long, FaceLandmarks> faceCache) {
        this.faceCache = faceCache;
    }

    public void setForceDetect(boolean force) {
        forceDetect = force;
    }

    /**
     * Only flips the flag, and repeat calls do nothing; a detection already inside detectAndCache
     * runs to its end because the flag is checked only on entry.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
    }

    @Override
    public boolean hasTimestamp(long timestamp) {
        return faceCache.containsKey(DetectDataStore.toFrameIndex(timestamp));
    }

    @Override
    public boolean hasTimestamps(Set<Long> timestamps) {
        // Compares counts rather than keys: 5 cached entries against 5 requested timestamps gives
        // true whichever frames they are.
        return forceDetect || faceCache.size() >= timestamps.size();
    }

    @Override
    public void onFrameData(byte[] data, int width, int height, long timestamp) {
        detectAndCache(data, width, height, timestamp, 0);
    }

    /**
     * Synchronized so the cached check and the final put happen under one lock, and two deliveries
     * of the same timestamp produce one detection.
     */
    public synchronized void detectAndCache(byte[] rgba, int width, int height, long timestamp, int face) {
        if (released) {
            return;
        }
        if (hasTimestamp(timestamp)) {
            // 已缓存则跳过
            return;
        }
        try {
            FaceLandmarkDetector.getInstance();
            float[] res = FaceLandmarkDetector.detect(rgbaToRgb(rgba, width, height), width, height, 1);
            if (res == null) {
                Log.d("FaceDetector", "detect: 未检测到人脸数据 " + timestamp);
                // A null result becomes a one-element array so the frame is still cached and not
                // detected again.
                res = new float[]{0};
            }
            // Only arrays longer than ten values are normalized to the frame size and sorted;
            // shorter ones, including the {0} placeholder, are stored as they are.
            if (res.length > 10) {
                Log.d("FaceDetector", "detect: 检测到人脸数据  " + timestamp);
                PoseArrayUtils.normalizeCoords(res, width, height);
                PoseArrayUtils.sortPersons(res);
            } else {
                Log.d("FaceDetector", "detect: 未检测到人脸数据 " + timestamp);
            }
            FaceLandmarks landmarks = new FaceLandmarks(res);
            landmarks.enabled = true;
            long frameIndex = DetectDataStore.toFrameIndex(timestamp);
            faceCache.put(frameIndex, landmarks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first three bytes of each 4-byte pixel and drops the fourth. Pixels past
     * cropWidth*cropHeight are ignored: a 2x1 crop from a 12-byte input yields 6 bytes.
     */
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

    public void reset() {

    }

    @Override
    public void release(long timestamp) {
        // Hands this sink and the timestamp to FrameDispatch, which decides what follows.
        FrameDispatch.dispatch(this, timestamp);
    }
}
