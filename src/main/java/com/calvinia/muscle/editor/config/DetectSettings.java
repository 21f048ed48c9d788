/*
 * Holds face and body detection settings in static fields, loaded from and written to the
 * "custom_data" MMKV store. init fills the fields from the store; before that they keep the
 * defaults declared here.
 */
package com.calvinia.muscle.editor.config;

import com.tencent.mmkv.MMKV;

public class DetectSettings {

    private static MMKV mmkv;
    public static int maxFace = 3;
    public static int maxBody = 3;
    public static int detectMode = 0;
    /**
     * Not stored or loaded; it keeps this default unless assigned directly.
     */
    public static int detectThreads = 2;

    public static void init() {
        initMmkv();
        loadMaxFace();
        loadMaxBody();
        loadDetectMode();
    }

    private static synchronized void initMmkv() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("custom_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public static void loadDetectMode() {
        if (mmkv == null) {
            initMmkv();
        }
        detectMode = mmkv.getInt("detectMode", 0);
    }

    public static void loadMaxBody() {
        if (mmkv == null) {
            initMmkv();
        }
        maxBody = mmkv.getInt("maxBody", 3);
    }

    public static void loadMaxFace() {
        if (mmkv == null) {
            initMmkv();
        }
        maxFace = mmkv.getInt("maxFace", 3);
    }

    public static void setDetectMode(int detectMode) {
        if (mmkv == null) {
            initMmkv();
        }
        mmkv.putInt("detectMode", detectMode);
        // Reloading after the write keeps the static field equal to what the store now holds.
        loadDetectMode();
    }
}
