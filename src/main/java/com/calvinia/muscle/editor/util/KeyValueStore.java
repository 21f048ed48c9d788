/*
 * Wraps one MMKV store, opened by ID, with a put that accepts several types and a string getter.
 */
package com.calvinia.muscle.editor.util;

import com.tencent.mmkv.MMKV;

/**
 * Key-value storage based on MMKV component.
 */
public class KeyValueStore {
    /**
     * Static and shared: getInstance replaces it when asked for a different ID, so an instance
     * fetched earlier then reads and writes the newly opened store.
     */
    private static MMKV mmkv;
    private static KeyValueStore instance = null;

    private KeyValueStore(String path) {
        mmkv = MMKV.mmkvWithID(path);
    }

    public static KeyValueStore getInstance(String path) {
        synchronized (KeyValueStore.class) {
            // A new object is made on the first call and whenever the requested path differs from
            // the current store's mmapID.
            if (instance == null || !mmkv.mmapID().equals(path)) {
                instance = new KeyValueStore(path);
            }
        }
        return instance;
    }

    public void put(String key, Object value) {
        if (mmkv == null || value == null) {
            return;
        }

        // Picks the MMKV encode overload by runtime type; any other type is stored as its
        // toString() text, and a null value is skipped.
        if (value instanceof String)
            mmkv.encode(key, (String) value);
        else if (value instanceof Integer)
            mmkv.encode(key, ((Integer) value).intValue());
        else if (value instanceof Boolean)
            mmkv.encode(key, ((Boolean) value).booleanValue());
        else if (value instanceof Float)
            mmkv.encode(key, ((Float) value).floatValue());
        else if (value instanceof Long)
            mmkv.encode(key, ((Long) value).longValue());
        else if (value instanceof Double)
            mmkv.encode(key, ((Double) value).doubleValue());
        else if (value instanceof byte[])
            mmkv.encode(key, (byte[]) value);
        else
            mmkv.encode(key, value.toString());
    }

    public String getString(String key) {
        if (mmkv != null) {
            return mmkv.decodeString(key, "");
        }
        return "";
    }
}
