/*
 * Detects eye landmarks per frame through the native IrisHelper and caches them by frame index. A
 * FaceSource must be set with setDetector before frames arrive. onFrameData asks it for face
 * landmarks, passes them, scaled to the frame size, with the RGBA data to the native call, divides
 * the returned coordinates by the frame size and stores an EyeLandmarks. hasTimestamps records
 * whether each requested timestamp is cached, and isComplete returns that last answer. release
 * disposes the native helper once, and later frames are ignored.
 */
package com.calvinia.muscle.editor.facetrack;

import android.util.Log;

import com.prilaren.jni.facelib.IrisHelper;
import com.calvinia.muscle.editor.detect.render.FrameDispatch;
import com.calvinia.muscle.editor.detect.render.FrameSink;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.landmark.model.EyeLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;

import core.media.format.PixelFormat;

import java.util.Set;

public class IrisDetector implements FrameSink {

    /**
     * Returning null means no face for the frame; that frame is then left uncached and can be
     * tried again.
     */
    public interface FaceSource {
        FaceLandmarks detectFace(byte[] rgba, int width, int height, long timestamp);
    }

    private FaceSource faceSource;
    private final ObservableCache<Long, EyeLandmarks> irisCache;
    /**
     * Holds the result of the last hasTimestamps call; false until the first one.
     */
    private boolean allFound = false;
    private volatile boolean released = false;

    public IrisDetector(ObservableCache<Long, EyeLandmarks> irisCache) {
        this.irisCache = irisCache;
    }

    public void setDetector(FaceSource source) {
        faceSource = source;
    }

    private int cacheSize() {
        return irisCache.size();
    }

    /**
     * Synchronized on the same instance as onFrameData, so disposal cannot run during native
     * processing; Throwable is caught so Errors from native code are logged, not thrown.
     */
    private synchronized void disposeIris() {
        try{
            IrisHelper.dispose();
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void release() {
        if (released) {
            return;
        }
        // Set before disposal; onFrameData reads it under the same lock and returns before
        // reaching IrisHelper.
        released = true;
        disposeIris();
    }

    private void cacheIris(long timestamp, EyeLandmarks points) {
        long frameIndex = DetectDataStore.toFrameIndex(timestamp);
        irisCache.put(frameIndex, points);
    }

    @Override
    public boolean hasTimestamp(long timestamp) {
        return irisCache.containsKey(DetectDataStore.toFrameIndex(timestamp));
    }

    @Override
    public boolean hasTimestamps(Set<Long> timestamps) {
        // Checks each requested timestamp against the cache.
        boolean found = true;
        // Stops at the first miss; an empty set leaves found true.
        for (Long t : timestamps) {
            if (!hasTimestamp(t)) {
                found = false;
                break;
            }
        }
        allFound = found;
        return allFound;
    }

    public boolean isComplete() {
        return allFound;
    }

    @Override
    public synchronized void onFrameData(byte[] data, int width, int height, long timestamp) {
        try {
            if (released) {
                return;
            }
            if (hasTimestamp(timestamp)) {
                return;
            }
            // Face data comes from the supplied source, so setDetector must have been called or
            // this throws and the frame is skipped.
            FaceLandmarks rect = faceSource.detectFace(data, width, height, timestamp);
            if (rect == null) {
                Log.d("EyepupilDetector", "detect: 未缓存人脸数据");
                return;
            }
            IrisHelper.init();
            // The face landmarks are scaled by the frame size and passed with the full RGBA
            // buffer, its length and the RGBA pixel format code.
            float[] irisData = IrisHelper.nativeProcessIris(rect.scale(width, height),
                    data, data.length, width, height, PixelFormat.PIXEL_RGBA.getValue(), 0);
            if (irisData != null && irisData.length > 0) {
                normalizeLandmarks(irisData, width, height);
            } else {
                // An empty or null result becomes {0} so the frame is still cached and not
                // processed again.
                irisData = new float[]{0};
            }
            EyeLandmarks result = new EyeLandmarks(irisData);
            cacheIris(timestamp, result);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pairs start at index 1 and element 0 is left unscaled: {n, 320, 240} in a 640x480 frame
     * becomes {n, 0.5, 0.5}.
     */
    private void normalizeLandmarks(float[] data, int width, int height) {
        for (int i = 1; i < data.length; i += 2) {
            data[i] = data[i] / width;
            data[i+1] = data[i+1] / height;
        }
    }

    @Override
    public void release(long timestamp) {
        // Hands this sink and the timestamp to FrameDispatch, which decides what follows.
        FrameDispatch.dispatch(this, timestamp);
    }
}
