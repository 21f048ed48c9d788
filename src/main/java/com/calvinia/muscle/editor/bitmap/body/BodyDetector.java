/*
 * Serves as the single detection entry for the editor. The image size set by setImageSize gates
 * face and body detection until clear resets it, and the synchronized methods share the instance
 * lock, so a size change never lands midway through a detection call. Mole detection and bitmap
 * landmark extraction run outside that lock.
 */
package com.calvinia.muscle.editor.bitmap.body;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.bitmap.BitmapUtils;
import com.gzy.moledetect.DetectedObj;
import com.gzy.moledetect.YOLOXDetector;

/**
 * Detection on the edited image. Face and body results are [count, records...]; with no native
 * face, body or segmentation model here each of them finds nothing: the counts are 0, there is
 * no portrait, no acne mask and no refined face points. Moles go to the mole detector.
 */
public class BodyDetector {
    private static final BodyDetector INSTANCE = new BodyDetector();

    private int imageWidth;
    private int imageHeight;

    public static BodyDetector getInstance() {
        return INSTANCE;
    }

    public synchronized void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Faces in the frame (a texture id) within mediaRect; null when no image size is known.
     */
    public synchronized float[] detectFace(int frame, Rect mediaRect) {
        // After setImageSize(1080, 1920) a null or non-empty rect gives {0}, a face count of zero;
        // after clear, or with an empty rect, the result is null.
        return hasImage(mediaRect) ? new float[]{0} : null;
    }

    public synchronized float[] detectBody(int frame, Rect mediaRect) {
        return hasImage(mediaRect) ? new float[]{0} : null;
    }

    /**
     * The portrait mask of the frame, null when no person was segmented.
     */
    public synchronized Portrait segmentPortrait(int frame) {
        return null;
    }

    /**
     * Writes the acne mask of the face area to path; false when no mask was made.
     */
    public synchronized boolean detectAcne(int maskMode, RectF faceRect, String path) {
        return false;
    }

    /**
     * Refined face points ([0] the face data, [1] the extra points), or null to keep the old ones.
     */
    public synchronized float[][] detectFacePoints(int maskMode, Size frameSize, float[] faceData) {
        return null;
    }

    public DetectedObj[] detectMoles(Bitmap face) {
        return YOLOXDetector.detect(face);
    }

    /**
     * Face result of a captured bitmap through the landmark detector. The bitmap stays the
     * caller's: a copy is handed on, because the extraction recycles what it reads.
     */
    public float[] detect(Bitmap bitmap) {
        // A null or recycled bitmap gives null before any copy is made.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // The copy is ARGB_8888 and immutable, whatever the source config.
        return BitmapUtils.extractFeatures(bitmap.copy(Bitmap.Config.ARGB_8888, false), 0);
    }

    public synchronized void clear() {
        imageWidth = 0;
        imageHeight = 0;
    }

    private boolean hasImage(Rect mediaRect) {
        // Both sides must be positive; a null mediaRect counts as the whole image.
        return imageWidth > 0 && imageHeight > 0 && (mediaRect == null || !mediaRect.isEmpty());
    }
}
