/*
 * A frame sink that marks the frames that contain a face. onFrameData asks the FaceSource given to
 * setDetector; if it returns landmarks, it stores an empty FrameResult under the frame index from
 * DetectDataStore. Until setDetector is called, every frame is skipped. hasTimestamps records
 * completion for isComplete, and release(long) passes the timestamp to FrameDispatch.
 */
package com.calvinia.muscle.editor.facetrack;

import com.calvinia.muscle.editor.detect.render.FrameDispatch;
import com.calvinia.muscle.editor.detect.render.FrameSink;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.FrameResult;

import java.util.Set;

/**
 * Gesture stage: for every frame with a face (from FaceSource) it caches a FrameResult by frame
 * index. No gesture model is available here, so each result recognises nothing (no bodies, no
 * faces); frames without a face are not cached.
 */
public class MotionDetector implements FrameSink {

    public interface FaceSource {
        FaceLandmarks detectFace(byte[] rgba, int width, int height, long timestamp);
    }

    private final ObservableCache<Long, FrameResult> gestureCache;
    private FaceSource faceSource;
    private boolean allFound = false;
    /**
     * Volatile because release() is not synchronized and may run while a frame is being processed;
     * frames that start after it are skipped.
     */
    private volatile boolean released = false;

    public MotionDetector(ObservableCache<Long, FrameResult> gestureCache) {
        this.gestureCache = gestureCache;
    }

    public void setDetector(FaceSource source) {
        faceSource = source;
    }

    public void release() {
        released = true;
    }

    public boolean isComplete() {
        return allFound;
    }

    @Override
    public synchronized void onFrameData(byte[] data, int width, int height, long timestamp) {
        if (released || faceSource == null || hasTimestamp(timestamp)) {
            return;
        }
        try {
            FaceLandmarks face = faceSource.detectFace(data, width, height, timestamp);
            if (face == null) {
                // No face: nothing is cached, so hasTimestamp stays false and a later call for the
                // same timestamp tries again.
                return;
            }
            gestureCache.put(DetectDataStore.toFrameIndex(timestamp), new FrameResult());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasTimestamp(long timestamp) {
        return gestureCache.containsKey(DetectDataStore.toFrameIndex(timestamp));
    }

    @Override
    public boolean hasTimestamps(Set<Long> timestamps) {
        // Compares counts only, and the flag keeps this value until the next call.
        allFound = gestureCache.size() >= timestamps.size();
        return allFound;
    }

    @Override
    public void release(long timestamp) {
        FrameDispatch.dispatch(this, timestamp);
    }
}
