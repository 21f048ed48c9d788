/*
 * Maps tone menu ids to slider values. The copy gets its own map, and because Float values cannot
 * change, editing the copy never touches this edit.
 */
package com.calvinia.muscle.editor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The tone edit: the value of each tone adjustment, by its menu id.
 */
public class ToneEditInfo extends BaseEditInfo {
    public Map<Integer, Float> toneProgress = new HashMap<>();

    @Override
    public ToneEditInfo instanceCopy() {
        ToneEditInfo copy = new ToneEditInfo();
        copy.targetIndex = targetIndex;
        copy.toneProgress = new HashMap<>(toneProgress);
        return copy;
    }
}
