package com.calvinia.muscle.editor.view;

import android.util.SparseArray;

import com.xw.repo.BubbleSeekBar;

/**
 * Stateless singleton. ExportSettingsView.access$6700 is handed the array, and that same array is
 * returned, not a copy.
 */
public final class UpperBoundLabelFormatter implements BubbleSeekBar.CustomSectionTextArray {
    public static final UpperBoundLabelFormatter INSTANCE = new UpperBoundLabelFormatter();

    private UpperBoundLabelFormatter() {
    }

    @Override
    public final SparseArray<String> onCustomize(int i, SparseArray<String> sparseArray) {
        ExportSettingsView.access$6700(i, sparseArray);
        return sparseArray;
    }
}
