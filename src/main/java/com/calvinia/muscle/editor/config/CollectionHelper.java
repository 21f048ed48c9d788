/*
 * Reads the ids a user has collected for each item category from the "collection" key-value store,
 * where each category is keyed by its enum name and stored as a JSON array string.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import com.calvinia.muscle.editor.util.KeyValueStore;

import java.util.ArrayList;
import java.util.List;

public class CollectionHelper {

    public enum CollectionType {
        FILTER,
        EFFECT,
        ABS,
        CLAVICLE,
        CLEAVAGE,
        TATTOO,
        BACKGROUND,
        CAM_FILTER,
        CAM_STYLE,
    }

    public static List<String> getItemsByType(CollectionType type) {
        return getItemsByName(type.name());
    }

    public static List<String> getItemsByName(String name) {
        KeyValueStore kvs = KeyValueStore.getInstance("collection");
        String str = kvs.getString(name);
        // A missing or empty entry yields a new empty list, never null.
        if (TextUtils.isEmpty(str)) {
            return new ArrayList<>();
        }
        return com.alibaba.fastjson.JSON.parseArray(str, String.class);
    }
}
