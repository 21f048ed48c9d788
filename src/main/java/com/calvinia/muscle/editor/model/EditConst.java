/*
 * Fixed brush-size ranges; each default lies inside its own range, 40 within 10 to 100 for the
 * reshape brush and 50 within 10 to 120 for stickers.
 */
package com.calvinia.muscle.editor.model;

/**
 * Brush sizes, in pixels, of the reshape mask brush and the sticker paint/eraser brushes.
 */
public class EditConst {
    public static final float RESHAPE_FREEZE_MIN = 10f;
    public static final float RESHAPE_FREEZE_MAX = 100f;
    public static final float RESHAPE_FREEZE_DEFAULT = 40f;

    public static final float STICKER_MIN = 10f;
    public static final float STICKER_MAX = 120f;
    public static final float STICKER_DEFAULT = 50f;
}
