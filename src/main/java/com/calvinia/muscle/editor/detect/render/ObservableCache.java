/*
 * Wraps a ConcurrentHashMap and notifies an optional listener on single puts. The listener is set
 * only through the constructor; putAll and clear change the map without notifying it. The listener
 * runs on the caller's thread after the map has been updated.
 */
package com.calvinia.muscle.editor.detect.render;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ObservableCache<K, V> {
    public ObservableCache() {
    }

    public ObservableCache(Listener<K, V> listener) {
        this.listener = listener;
    }

    public interface Listener<K, V> {
        void onPut(K k, V v);
    }

    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();
    private Listener<K, V> listener;

    public void putAll(Map<K, V> newThings) {
        map.putAll(newThings);
    }

    public V get(K k) {
        return map.get(k);
    }

    public int size() { return map.size(); }

    public V put(K k, V v) {
        // Returns the previous value, or null if the key was new.
        V result = map.put(k, v);
        if (listener != null) {
            listener.onPut(k, v);
        }
        return result;
    }

    public boolean containsKey(K k) {
        return map.containsKey(k);
    }

    /**
     * Returns the map's live key view, so later changes to the cache show up in it.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }
}
