/*
 * Keeps a most-recent-first list of used pack names for each pack type, stored as a JSON array in
 * the new_pack key-value store.
 */
package com.calvinia.muscle.editor.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calvinia.muscle.editor.util.KeyValueStore;

import java.util.ArrayList;
import java.util.List;

public class RecentPackStore {

    public static void pushRecentPack(PackType packType, String name) {
        pushRecent(packType.name().toLowerCase(), name);
    }

    /**
     * Moves name to the front: with stored [a, b], pushing b gives [b, a]. The list has no size
     * limit here. The read uses the lowercased key.
     */
    public static void pushRecent(String key, String name) {
        String str = KeyValueStore.getInstance("new_pack").getString(key.toLowerCase());
        List<String> recentNameList;
        if (TextUtils.isEmpty(str)) {
            recentNameList = new ArrayList<>();
        } else {
            recentNameList = JSON.parseArray(str, String.class);
        }

        recentNameList.remove(name);
        recentNameList.add(0, name);

        String recentNameString = JSON.toJSONString(recentNameList);
        KeyValueStore.getInstance("new_pack").put(key, recentNameString);
    }

    public enum PackType {
        FILTER, EFFECT, ABS, CLAVICLE, CLEAVAGE, TATTOO, BACKGROUND, MAIN
    }

}
