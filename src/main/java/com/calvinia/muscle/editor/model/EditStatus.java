/*
 * Process-wide editor state kept in static fields: the selected body and face indexes, plus flags
 * recording which one-time tips have appeared, mirrored in an MMKV store that is opened lazily.
 * reset clears the selection and loads the flags from the store. Until reset runs, the flags hold
 * false and the count holds 0, whatever was stored. Each setter updates the static field first and
 * then writes the store, so the in-memory value stays set even when the store cannot be opened.
 */
package com.calvinia.muscle.editor.model;

import com.tencent.mmkv.MMKV;

/**
 * The body and face selected in the editor, and the one-time tips and popups already shown
 * (kept across launches).
 */
public class EditStatus {
    private static final String STORE_ID = "edit_status";

    public static int selectedBody;
    public static int selectedFace;

    public static boolean showedMultiBodySelect;
    public static boolean showedMultiFaceSelect;
    public static boolean showedBodySlimSelectTip;
    public static boolean showedBeautyBodySelectTip;
    public static boolean showedFaceShapeSelectTip;
    public static boolean showedBeautySkinTip;
    public static boolean changeDetectModeNeverPop;
    public static int changeDetectModePopCount;

    private static MMKV store;

    /**
     * Opens the store once, under the class lock. If opening throws, the error is printed and null
     * is returned, and the next call tries again; every caller therefore checks for null.
     */
    private static synchronized MMKV store() {
        if (store == null) {
            try {
                store = MMKV.mmkvWithID(STORE_ID);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return store;
    }

    /**
     * Selects the first body and face again and reloads the stored flags.
     */
    public static void reset() {
        selectedBody = 0;
        selectedFace = 0;
        MMKV kv = store();
        // Without a store the flags keep their current in-memory values, while the selection has
        // already been cleared.
        if (kv == null) return;
        showedMultiBodySelect = kv.getBoolean("showedMultiBodySelect", false);
        showedMultiFaceSelect = kv.getBoolean("showedMultiFaceSelect", false);
        showedBodySlimSelectTip = kv.getBoolean("showedBodySlimSelectTip", false);
        showedBeautyBodySelectTip = kv.getBoolean("showedBeautyBodySelectTip", false);
        showedFaceShapeSelectTip = kv.getBoolean("showedFaceShapeSelectTip", false);
        showedBeautySkinTip = kv.getBoolean("showedBeautySkinTip", false);
        changeDetectModeNeverPop = kv.getBoolean("changeDetectModeNeverPop", false);
        changeDetectModePopCount = kv.getInt("changeDetectModePopCount", 0);
    }

    /**
     * Only ever writes true; no method here clears a stored flag.
     */
    private static void putFlag(String key) {
        MMKV kv = store();
        if (kv != null) kv.putBoolean(key, true);
    }

    public static void setShowedMultiBodySelect() {
        showedMultiBodySelect = true;
        putFlag("showedMultiBodySelect");
    }

    public static void setShowedMultiFaceSelect() {
        showedMultiFaceSelect = true;
        putFlag("showedMultiFaceSelect");
    }

    public static void setShowedBodySlimSelectTip() {
        showedBodySlimSelectTip = true;
        putFlag("showedBodySlimSelectTip");
    }

    public static void setShowedBeautyBodySelectTip() {
        showedBeautyBodySelectTip = true;
        putFlag("showedBeautyBodySelectTip");
    }

    public static void setShowedFaceShapeSelectTip() {
        showedFaceShapeSelectTip = true;
        putFlag("showedFaceShapeSelectTip");
    }

    public static void setShowedBeautySkinTip() {
        showedBeautySkinTip = true;
        putFlag("showedBeautySkinTip");
    }

    public static void updateChangeDetectModeNeverPop() {
        changeDetectModeNeverPop = true;
        putFlag("changeDetectModeNeverPop");
    }

    public static void updateChangeDetectModePopCount() {
        // The count rises in memory even when the store is missing, so for this launch it can run
        // ahead of the stored value.
        changeDetectModePopCount++;
        MMKV kv = store();
        if (kv != null) kv.putInt("changeDetectModePopCount", changeDetectModePopCount);
    }
}
