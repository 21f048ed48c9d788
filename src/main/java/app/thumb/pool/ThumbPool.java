/*
 * Extends RefPool to pool thumbnail bitmaps under a key of path, area and frame time. find reuses
 * an existing entry and create adds a new one with a starting reference count, while PooledThumb's
 * recycle hook recycles the bitmap. init, createClient, recycle and the no-argument release wrap a
 * ThumbManager built on this pool, so one object can act as both pool and manager. That manager in
 * turn calls the inherited init(int) and release(true) of this pool.
 */
package app.thumb.pool;

import android.graphics.Bitmap;

import app.cache.ref.RefPool;
import app.thumb.ThumbClient;
import app.thumb.ThumbManager;
import app.thumb.ThumbSlot;
import app.util.bitmap.BitmapUtil;

import java.util.List;
import java.util.Objects;

/**
 * Reference-counted thumbnails keyed by media path, thumb area and frame time. Memory is counted
 * as 4 bytes per pixel of the thumb area; idle thumbs are evicted least recently used first and
 * their bitmaps recycled. Each thumb can carry one extra value (the extractor's ratio).
 * <p>
 * It can also be used on its own as a thumb manager: {@link #init(int, int)} starts one whose
 * clients keep their thumbs in this pool.
 */
public class ThumbPool extends RefPool<ThumbPool.Key, Object> {

    /**
     * Null until init, so createClient and recycle need init to have run first.
     */
    private ThumbManager manager;

    /**
     * @see ThumbManager#init(int, int)
     */
    public void init(int threads, int thumbArea) {
        // The manager receives this pool, and its init calls the single-argument init inherited
        // from RefPool with the byte budget, not this method again.
        manager = new ThumbManager(this);
        manager.init(threads, thumbArea);
    }

    public ThumbClient createClient(Object media) {
        return manager.createClient(media);
    }

    public void recycle(List<ThumbSlot> slots) {
        manager.recycle(slots);
    }

    /**
     * Stops the manager started by {@link #init(int, int)}; its clients' thumbs are recycled.
     */
    public void release() {
        if (manager != null) {
            // shutdown ends with release(true) on this pool, which recycles every pooled thumb.
            // manager is then cleared, so a second call does nothing.
            manager.shutdown();
            manager = null;
        }
    }

    /**
     * The path is compared with equals, so equal path strings share entries. The area is part of
     * the key, so the same frame at two sizes is pooled twice.
     */
    static final class Key {
        final Object path;
        final int area;
        final long time;

        Key(Object path, int area, long time) {
            this.path = path;
            this.area = area;
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key key = (Key) o;
            return area == key.area && time == key.time && Objects.equals(path, key.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, area, time);
        }

        @Override
        public String toString() {
            return path + "@" + time + "/" + area;
        }
    }

    /**
     * Its value field carries the extra per thumb, set with setValue; acquire takes one more
     * reference through retain.
     */
    public class PooledThumb extends RefHolder {
        private final Bitmap bitmap;

        PooledThumb(Key key, Bitmap bitmap) {
            // The extra value starts null; the bitmap is kept in its own field, not as the value.
            super(key, null);
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void acquire() {
            retain();
        }

        @Override
        protected void recycle() {
            BitmapUtil.recycle(bitmap);
        }
    }

    @Override
    protected RefHolder constructRefHolder(Key key, Object value) {
        // The value that create hands to acquire is the bitmap, hence the cast.
        return new PooledThumb(key, (Bitmap) value);
    }

    @Override
    public int valueSize(Key key, Object value) {
        // Counts 4 bytes per pixel of the key's area whatever the bitmap's real format: area 10000
        // counts 40000, and an area of 0 or less counts 4.
        return Math.max(1, key.area) * 4;
    }

    /**
     * The pooled thumb of that frame with one more reference taken, or null.
     */
    public PooledThumb find(Object path, int area, long time) {
        // A fresh Key is built for each lookup; keys match by value, not identity.
        return (PooledThumb) reuse(new Key(path, area, time));
    }

    /**
     * Pools the bitmap as the thumb of that frame, holding refCount references. The frame must not
     * be pooled yet (check with find under lock()).
     */
    public PooledThumb create(Object path, int area, long time, Bitmap bitmap, int refCount) {
        return (PooledThumb) acquire(new Key(path, area, time), bitmap, refCount);
    }

    public int size() {
        return getRefHolderCount();
    }
}
