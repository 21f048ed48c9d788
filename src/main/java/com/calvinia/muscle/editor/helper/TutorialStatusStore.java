/*
 * Remembers which tutorials have been shown by storing a flag per key in the MMKV instance
 * "tutorials_status". Keys seen as shown are also kept in memory so repeat lookups skip storage.
 */
package com.calvinia.muscle.editor.helper;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class TutorialStatusStore {
    private static MMKV store;
    private static List<String> cachedKeys = new ArrayList<>();

    private TutorialStatusStore() {
    }

    /**
     * Synchronized so that concurrent first callers open only one MMKV instance.
     */
    private static synchronized void initStore() {
        if (store == null) {
            store = MMKV.mmkvWithID("tutorials_status");
        }
    }

    /**
     * Empty or null keys are ignored.
     */
    public static void markShown(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (store == null) {
            initStore();
        }
        if (store != null) {
            store.putInt(key, 1);
            synchronized (TutorialStatusStore.class) {
                cachedKeys.add(key);
            }
        }
    }

    public static boolean isShown(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (cachedKeys.contains(key)) {
            return true;
        }
        if (store == null) {
            initStore();
        }
        boolean hasValue = false;
        if (store != null) {
            // Any stored value counts as shown, not only the 1 written by markShown.
            if (store.containsKey(key)) {
                hasValue = true;
            }
        }
        if (hasValue) {
            cachedKeys.add(key);
        }
        return hasValue;
    }

}
