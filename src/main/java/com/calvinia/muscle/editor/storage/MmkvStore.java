/*
 * Opens one shared MMKV store with the fixed id "fragmentary_data" on first use and reads and
 * writes boolean values in it.
 */
package com.calvinia.muscle.editor.storage;

import com.tencent.mmkv.MMKV;

public class MmkvStore {

    private static MMKV store;

    /**
     * The method is synchronized and re-checks for null, so concurrent first calls open the store
     * only once.
     */
    private static synchronized void init() {
        if (null == store) {
            try {
                store = MMKV.mmkvWithID("fragmentary_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // The unsynchronized null check skips the lock once the store exists.
        if (null == store) init();
        return store.decodeBool(key, defaultValue);
    }

    public static boolean putBoolean(String key, boolean value) {
        if (null == store) init();
        return store.encode(key, value);
    }


}
