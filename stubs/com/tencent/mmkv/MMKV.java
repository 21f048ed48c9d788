// Stand-in for the MMKV key-value store (its native library loads only on devices): each store id
// is kept for real in its own SharedPreferences file.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static final Map<String, MMKV> stores = new HashMap<>();
    private static Context context;

    private final String id;
    private final SharedPreferences prefs;

    private MMKV(String id, SharedPreferences prefs) {
        this.id = id;
        this.prefs = prefs;
    }

    /** Must run before any store is opened; returns the folder the stores live in. */
    public static synchronized String initialize(Context context) {
        MMKV.context = context.getApplicationContext();
        // Real MMKV returns and uses its own folder, files/mmkv under the app's data directory,
        // while this stub returns the shared_prefs folder its SharedPreferences files go to.
        return MMKV.context.getFilesDir().getParent() + "/shared_prefs";
    }

    public static synchronized MMKV mmkvWithID(String id) {
        if (context == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV store = stores.get(id);
        if (store == null) {
            store = new MMKV(id, context.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE));
            stores.put(id, store);
        }
        return store;
    }

    /** The default store. */
    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    /** Whether the key holds a value. */
    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public String mmapID() {
        return id;
    }

    public boolean encode(String key, String value) {
        prefs.edit().putString(key, value).apply();
        // This is always true here because apply() reports nothing, whereas real MMKV returns
        // whether the write succeeded.
        return true;
    }

    public boolean encode(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    public boolean encode(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean encode(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
        return true;
    }

    public boolean encode(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return true;
    }

    /** Doubles are kept as their bit pattern, since SharedPreferences has no double type. */
    public boolean encode(String key, double value) {
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
        return true;
    }

    public boolean encode(String key, byte[] value) {
        prefs.edit().putString(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        return true;
    }

    public String decodeString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return decodeBool(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return decodeInt(key, defaultValue);
    }

    public MMKV putInt(String key, int value) {
        encode(key, value);
        return this;
    }

    public MMKV putBoolean(String key, boolean value) {
        encode(key, value);
        return this;
    }
}
