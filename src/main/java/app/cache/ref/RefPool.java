package app.cache.ref;

import android.util.Log;
import android.util.LruCache;

import app.util.Checks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * lru loading res, can check key if in use. Like a pool.
 * <p>
 * support key-value reuse, type safety lru cache, and can do trimming manually.
 */
public abstract class RefPool<K, T> {
    protected final String tag = getClass().getSimpleName();

    private int limitSize;
    /**
     * Sum of valueSize over acquired entries. It grows on acquire and shrinks only when the LRU
     * evicts, so it counts in-use and idle holders.
     */
    private int curSize;
    private int refHolderCount;
    private volatile boolean ready;
    /**
     * Holds only idle holders. Its own size counts just those, unlike curSize.
     */
    private LruCache<K, RefHolder> lruCache;

    //hold key --> refHolder which is "in use". because a key may be released when in-use.
    private final Map<K, RefHolder> inUse = new HashMap<K, RefHolder>();

    /**
     * Must be reentrant: acquire, reuse and decRef hold it while RefHolder.addRef and trimToSize
     * take it again.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * move released keys which are in {@link #inUse} to {@link LruCache}
     */
    private void moveIdleToLru() {
        // Caller must hold the lock. iterator.remove is required here; removing through the map
        // would throw ConcurrentModificationException.
        Iterator<Map.Entry<K, RefHolder>> iterator = inUse.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, RefHolder> entry = iterator.next();
            RefHolder refHolder = entry.getValue();
            if (refHolder.getRefCount() == 0) {
                iterator.remove();
                lruCache.put(entry.getKey(), refHolder);
            }
        }
    }

    private void trimIfNeeded() {
        // Example: with a limit of 1000, curSize reaching 1000 trims the idle entries in the LRU
        // to at most 500.
        if (curSize >= limitSize) {
            trimToSize((int) (limitSize / 2.0f)); //discard half
        }
    }

    public final int getRefHolderCount() {
        return refHolderCount;
    }

    /**
     * must only be called when you started an atomic operation by {@link #lock()}
     *
     * @see #inUse
     * @see #acquire(Object, Object, int)
     * @see #reuse(Object)
     */
    protected abstract RefHolder constructRefHolder(K key, T value);

    /**
     * @param key   identify res
     * @param value actual value of res
     * @return mem size in byte of res.
     * must only be called when you started an atomic operation by {@link #lock()}
     *
     * @see #limitSize
     * @see #acquire(Object, Object, int)
     * @see #reuse(Object)
     */
    public abstract int valueSize(K key, T value);

    public final void unlock() {
        lock.unlock();
    }

    @Override
    public String toString() {
        return "LruRefResPoolBase{" +
                "TAG='" + tag + '\'' +
                ", initialized=" + ready +
                ", limitSize=" + limitSize +
                ", curSize=" + curSize +
                ", curRefHolderCnt=" + refHolderCount +
                ", inUse=" + inUse +
                ", availableLruTrimHelper=" + lruCache +
                ", reentrantLock=" + lock +
                '}';
    }

    public final void trimToSize(int size) {
        try {
            lock();

            // Holders that dropped to zero but are still in inUse become evictable only after this
            // move.
            moveIdleToLru();

            lruCache.trimToSize(size);
        } finally {
            unlock();
        }
    }

    public final void lock() {
        lock.lock();
    }

    public final boolean init(final int memSizeInByte) {
        try {
            lock();

            // One init per release cycle; release() clears ready, so init may run again
            // afterwards.
            if (ready) {
                throw new IllegalStateException("has initialized before.");
            }

            if (memSizeInByte <= 0) {
                throw new IllegalArgumentException("memSizeInByte->" + memSizeInByte);
            }

            limitSize = memSizeInByte;
            // The cache maximum equals the byte limit, so the LRU also evicts on its own once idle
            // entries alone exceed it.
            lruCache = new LruCache<K, RefHolder>(limitSize) {
                @Override
                protected int sizeOf(K key, RefHolder holder) {
                    return valueSize(key, holder.getValue());
                }

                @Override
                protected void entryRemoved(boolean evicted, K key, RefHolder oldValue, RefHolder newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // Only evictions recycle and uncount. remove() in reuse returns the holder
                    // without recycling it.
                    if (evicted) {
                        curSize -= valueSize(key, oldValue.getValue());

                        oldValue.recycle();
                        --refHolderCount;
                    }
                }
            };
            ready = true;
        } finally {
            unlock();
        }

        return true;
    }

    public void release(boolean forceRecycle) {
        try {
            lock();

            if (forceRecycle) {
                //can only recycle those in-use refHolder, avoiding from using those recycled!
                for (RefHolder refHolder : inUse.values()) {
                    refHolder.recycle();
                }
            } else {
                // Without force, any holder still referenced makes this throw before anything is
                // cleared, leaving the pool as it was.
                if (!inUse.isEmpty()) {
                    Log.e(tag, "release: " + inUse);
                    throw new IllegalStateException("mem leak: " + inUse.size());
                }
            }

            inUse.clear();

            lruCache.evictAll(); //will recycle all.
            lruCache = null;

            limitSize = 0;
            curSize = 0;
            refHolderCount = 0;
            ready = false;
        } finally {
            unlock();
        }
    }

    private void onRefReleased(RefHolder refHolder) {
        // Throws RuntimeException when the pool was released or never initialized.
        Checks.checkTrue(() -> ready + "", () -> ready);

        // Only the drop to zero moves the holder; any higher count keeps it in inUse.
        if (refHolder.getRefCount() == 0) {
            RefHolder remove = inUse.remove(refHolder.getKey());
            Checks.checkTrue(() -> refHolder + " " + refHolder.getKey(), () -> remove != null);

            lruCache.put(refHolder.getKey(), refHolder);

            trimIfNeeded();
        }
    }

    /**
     * generate a new ref holder. must make sure key-value pair not exist.
     * the generated ref holder's ref count should be {initRefCount}
     *
     * @see #reuse(Object)
     */
    public RefHolder acquire(K key, T value, int initRefCount) {
        // Only when initialized: lruCache is null otherwise. initRefCount must be at least 1.
        try {
            lock();

            if (inUse.containsKey(key)) {
                throw new IllegalStateException("key: " + key + " already existed!");
            }

            // containsKey runs first and accepts a null key on a HashMap; null is rejected right
            // after.
            if (key == null || initRefCount <= 0) {
                throw new IllegalArgumentException("key->" + key + " initRefCount->" + initRefCount);
            }

            // An idle holder still cached for the key is returned instead of constructing a new
            // one.
            RefHolder ret = lruCache.remove(key);
            if (ret == null) {
                ret = constructRefHolder(key, value);
                if (ret == null) {
                    throw new IllegalStateException("constructRefHolder return null!");
                }

                curSize += valueSize(key, value);
                ++refHolderCount;
            }

            // Raising the count from zero registers the holder in inUse.
            ret.addRef(initRefCount);

            // May evict idle holders down to half the limit.
            trimIfNeeded();

            return ret;
        } finally {
            unlock();
        }
    }

    /**
     * @see #acquire(Object, Object, int)
     */
    public RefHolder reuse(K k) {
        try {
            lock();

            // An in-use holder is preferred. Otherwise an idle one is removed from the LRU before
            // retain puts it into inUse. Returns null if the key is in neither.
            RefHolder refHolder = inUse.get(k);
            if (refHolder == null) {
                refHolder = lruCache.remove(k);
            }
            if (refHolder != null) {
                refHolder.retain();
            }
            return refHolder;
        } finally {
            unlock();
        }
    }

    ////////////////////// inner classes

    public abstract class RefHolder {
        /**
         * refCount above zero means the holder sits in inUse; zero means idle and evictable.
         */
        private int refCount = 0;
        protected K key;
        protected T value;

        protected RefHolder(K key, T value) {
            this.key = key;
            this.value = value;
        }

        public void addRef(int cnt) {
            // Takes the pool lock so the count and inUse change together. A cnt of 0 is accepted
            // and still registers a holder whose count is 0.
            try {
                RefPool.this.lock();

                if (cnt < 0) {
                    throw new IllegalArgumentException("ref cnt -> " + cnt);
                } else {
                    int old = refCount;
                    refCount += cnt;
                    if (old == 0) { //initial increase from 0.
                        inUse.put(getKey(), this);
                    }
                }
            } finally {
                RefPool.this.unlock();
            }
        }

        public T getValue() {
            return value;
        }

        public K getKey() {
            return key;
        }

        public void retain() {
            addRef(1);
        }

        public int getRefCount() {
            return refCount;
        }

        public void release() {
            decRef(true);
        }

        @Override
        public String toString() {
            return "AbsRefHolder{" +
                    "refCount=" + refCount +
                    '}';
        }

        /**
         * if {@code forceIgnoreIfNotInited} is true, the call is ignored while the pool is not initialized.
         */
        public void decRef(boolean forceIgnoreIfNotInited) {
            // With false, the count is decremented even when not ready, and the readiness check in
            // onRefReleased then throws.
            try {
                RefPool.this.lock();

                if (forceIgnoreIfNotInited) {
                    if (!ready) {
                        return;
                    }
                }

                --refCount;
                onRefReleased(this);
            } finally {
                RefPool.this.unlock();
            }
        }

        /**
         * Called by the pool under its lock, on eviction or on forced release.
         */
        protected abstract void recycle();
    }
}
