/*
 * Supplies BubbleSeekBar section labels. It ignores the count argument, clears the passed array
 * and fills it by index with ExportSettingsView.fpsOptions turned into strings, so label k names
 * section k.
 */
package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class UpperBoundLabelFormatter implements BubbleSeekBar.CustomSectionTextArray {
    /**
     * Stateless, so one shared instance serves every seek bar.
     */
    public static final UpperBoundLabelFormatter INSTANCE = new UpperBoundLabelFormatter();

    private UpperBoundLabelFormatter() {
    }

    @Override
    public final SparseArray<String> onCustomize(int i, SparseArray<String> sparseArray) {
        sparseArray.clear();
        for (int k = 0; k < ExportSettingsView.fpsOptions.size(); k++) {
            sparseArray.put(k, String.valueOf(ExportSettingsView.fpsOptions.get(k)));
        }
        return sparseArray;
    }
}
