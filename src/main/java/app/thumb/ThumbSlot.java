/*
 * A mutable grid cell. start and gap place it on the timeline, and fill attaches a pooled thumb
 * together with the frame time it shows and a ratio. A slot counts as filled exactly while thumb
 * is non-null.
 */
package app.thumb;

import android.graphics.Bitmap;

import app.thumb.pool.ThumbPool;

/**
 * One place on the thumb grid: it covers [start, start + gap) and, once filled, holds a pooled
 * thumb of the frame at frameTime with the extractor's ratio.
 */
public class ThumbSlot {
    long start;
    long gap;
    long frameTime;
    float ratio;
    ThumbPool.PooledThumb thumb;

    ThumbSlot() {
        // A slot made this way starts with start and gap both Long.MIN_VALUE and no thumb.
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }

    ThumbSlot(long start, long gap) {
        this.start = start;
        this.gap = gap;
    }

    /**
     * Stores the thumb as given and takes no reference on it; acquiring and releasing references
     * is up to the caller.
     */
    void fill(ThumbPool.PooledThumb thumb, long frameTime, float ratio) {
        this.thumb = thumb;
        this.frameTime = frameTime;
        this.ratio = ratio;
    }

    boolean isFilled() {
        return thumb != null;
    }

    void setGap(long gap) {
        this.gap = gap;
    }

    /**
     * The thumb's bitmap; null before the slot is filled. It stays valid while the listener holds
     * the slot's reference.
     */
    public Bitmap getBitmap() {
        return thumb != null ? thumb.getBitmap() : null;
    }

    /**
     * Rotation for showing the bitmap: frames are stored upright, so it is always 0.
     */
    public float getRotation() {
        return 0f;
    }

    @Override
    public String toString() {
        return "ThumbSlot{start=" + start + ", gap=" + gap + ", frameTime=" + frameTime + ", filled=" + isFilled() + '}';
    }
}
