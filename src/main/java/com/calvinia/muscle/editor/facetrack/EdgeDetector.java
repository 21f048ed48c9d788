/*
 * Works as a frame sink. onFrameData skips frames already cached and sizes a reused mask bitmap to
 * the frame's aspect ratio. It fills the mask through SegmentationManager, traces its outline into
 * a fixed-length point array, and stores both under the frame index from DetectDataStore.
 * hasTimestamps sets the flag that isComplete reports, and release(long) passes the timestamp to
 * FrameDispatch. After release() no more frames are processed and the mask is freed.
 */
package com.calvinia.muscle.editor.facetrack;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.detect.render.FrameDispatch;
import com.calvinia.muscle.editor.detect.render.FrameSink;
import com.calvinia.muscle.editor.detect.render.ObservableCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.util.SegmentationManager;

import java.util.Set;

/**
 * Human segmentation stage: each RGBA frame is segmented into a mask whose long side is
 * MASK_SIZE, the mask's outline is traced, and the result (mask size and contour points) is
 * cached by frame index.
 */
public class EdgeDetector implements FrameSink {
    private static final int MASK_SIZE = 256;
    /**
     * Fixes the contour array length: CONTOUR_POINTS x/y pairs, 200 floats.
     */
    private static final int CONTOUR_POINTS = 100;

    private final ObservableCache<Long, ModelInfo> segmentCache;
    private boolean allFound = false;
    private volatile boolean released = false;
    private Bitmap mask;

    public EdgeDetector(ObservableCache<Long, ModelInfo> segmentCache) {
        this.segmentCache = segmentCache;
    }

    /**
     * Synchronized with onFrameData, so the mask is never recycled during a frame's segmentation.
     */
    public synchronized void release() {
        released = true;
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
    }

    public boolean isComplete() {
        return allFound;
    }

    @Override
    public synchronized void onFrameData(byte[] data, int width, int height, long timestamp) {
        if (released || data == null || width <= 0 || height <= 0 || hasTimestamp(timestamp)) {
            return;
        }
        try {
            // For 1920x1080 the scale is 256/1920 = 0.1333, giving a 256x144 mask.
            float scale = (float) MASK_SIZE / Math.max(width, height);
            int maskWidth = Math.max(1, Math.round(width * scale));
            int maskHeight = Math.max(1, Math.round(height * scale));
            // The bitmap is reused while the mask size stays the same, and replaced when it
            // changes.
            if (mask == null || mask.getWidth() != maskWidth || mask.getHeight() != maskHeight) {
                if (mask != null) {
                    mask.recycle();
                }
                mask = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            }
            SegmentationManager.processHuman(data, width, height, mask, null, false);
            float[] contours = new float[CONTOUR_POINTS * 2];
            SegmentationManager.getContours(mask, 128, 2, contours);
            ModelInfo info = new ModelInfo();
            info.width = maskWidth;
            info.height = maskHeight;
            info.points = contours;
            segmentCache.put(DetectDataStore.toFrameIndex(timestamp), info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasTimestamp(long timestamp) {
        return segmentCache.containsKey(DetectDataStore.toFrameIndex(timestamp));
    }

    @Override
    public boolean hasTimestamps(Set<Long> timestamps) {
        allFound = segmentCache.size() >= timestamps.size();
        return allFound;
    }

    @Override
    public void release(long timestamp) {
        FrameDispatch.dispatch(this, timestamp);
    }
}
