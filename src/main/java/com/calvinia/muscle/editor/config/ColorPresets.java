/*
 * Holds a fixed list of ten skin tones and hands out both the list and a default colour taken from
 * it.
 */
package com.calvinia.muscle.editor.config;

import java.util.Arrays;
import java.util.List;

/**
 * Preset skin tones for the skin colour panels, as "#rrggbb", from light to dark.
 */
public class ColorPresets {
    private static final String[] SKIN_COLORS = {
            "#f5d7c4", "#eec2a4", "#e2a987", "#d39a76", "#c68863", "#b07552",
            "#9a6244", "#855236", "#6e432b", "#57341f"
    };

    public static List<String> getSkinColors() {
        // The list is fixed in size and backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(SKIN_COLORS);
    }

    /**
     * The colour the picker starts from when no custom colour was taken yet.
     */
    public static String getDefaultColor() {
        // Index 2 is #e2a987, the third lightest tone; the palette default below returns the same
        // value.
        return SKIN_COLORS[2];
    }

    /**
     * The colour the palette starts from when no custom colour was taken yet.
     */
    public static String getDefaultPaletteColor() {
        return SKIN_COLORS[2];
    }
}
