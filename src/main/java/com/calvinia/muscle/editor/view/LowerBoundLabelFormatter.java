/*
 * Supplies BubbleSeekBar section labels. It ignores the count argument, clears the passed array
 * and fills it by index with ExportSettingsView.resolutionLabels, so label k names section k.
 */
package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

public final class LowerBoundLabelFormatter implements BubbleSeekBar.CustomSectionTextArray {
    /**
     * Stateless, so one shared instance serves every seek bar.
     */
    public static final LowerBoundLabelFormatter INSTANCE = new LowerBoundLabelFormatter();

    private LowerBoundLabelFormatter() {
    }

    @Override
    public final SparseArray<String> onCustomize(int i, SparseArray<String> sparseArray) {
        sparseArray.clear();
        for (int k = 0; k < ExportSettingsView.resolutionLabels.size(); k++) {
            sparseArray.put(k, ExportSettingsView.resolutionLabels.get(k));
        }
        return sparseArray;
    }
}
