/*
 * Computes the watermark rectangle from the image size alone.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.Rect;

/**
 * Where the watermark goes on an image of the given size: the bottom right corner, a sixteenth of
 * the shorter side high in its 4:1 shape, with a margin of half its height.
 */
public class WatermarkPlacement {

    public static Rect calcWatermarkRect(int w, int h) {
        // For example, 1080x1920 gives markH 67, markW 268 and margin 33, so Rect(779, 1820, 1047,
        // 1887).
        int markH = Math.max(1, Math.min(w, h) / 16);
        int markW = markH * 4;
        int margin = markH / 2;
        return new Rect(w - markW - margin, h - markH - margin, w - margin, h - margin);
    }
}
