/*
 * Keeps up to maxPoolSize idle objects for reuse. obtain hands back the oldest recycled object, or
 * builds a new one through the factory when none is idle. recycle returns an object to the pool,
 * or logs and drops it when it is null or the pool is full. Every operation synchronizes on the
 * one private lock, so the factory also runs while that lock is held.
 */
package app.cache.pool;

import android.util.Log;

import androidx.core.util.Supplier;

import java.util.LinkedList;

public final class ObjPool<T> {
    private final int[] lock = new int[0];

    private final LinkedList<T> pool = new LinkedList<>();

    private final int maxPoolSize;

    private final Supplier<T> factory;

    public ObjPool(int maxPoolSize, Supplier<T> factory) {
        this.maxPoolSize = maxPoolSize;
        this.factory = factory;
    }

    public void recycle(final T obj) {
        synchronized (lock) {
            //safety & sanity check
            if (obj == null) {
                Log.e("SimpleObjPool", "onRecycle: null");
                return;
            }

            // With maxPoolSize 0 or less nothing is ever kept, so every obtain calls the factory.
            if (pool.size() < maxPoolSize) {
                pool.addLast(obj);
            } else {
                Log.e("SimpleObjPool", "doRecycle: reach maxPoolSize limit! " + maxPoolSize);
            }
        }
    }

    public T obtain() {
        synchronized (lock) {
            if (!pool.isEmpty()) {
                return pool.removeFirst();
            } else {
                return factory.get();
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            pool.clear();
        }
    }
}
