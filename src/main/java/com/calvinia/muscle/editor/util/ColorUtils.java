/*
 * Formats an int color as an uppercase hex string prefixed with #.
 */
package com.calvinia.muscle.editor.util;

public class ColorUtils {
    public static String toHexColor(int color) {
        // Negative values such as opaque 0xFF336699 also land here, so alpha is dropped: #336699.
        if (color <= 0xffffff) {
            return String.format("#%06X", (0xffffff & color));
        } else {
            return String.format("#%08X", color);
        }
    }
}
