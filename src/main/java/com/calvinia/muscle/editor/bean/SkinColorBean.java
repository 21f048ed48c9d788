/*
 * Describes one item of the skin colour list. The is-methods read only type, so a type 0 preset
 * item has no constant and answers false to all four.
 */
package com.calvinia.muscle.editor.bean;

/**
 * An item of the skin colour list. Type 0 is a preset colour, 1 the "none" item, 2 the colour
 * picker, 3 the palette and 4 the custom colour taken from the picture.
 */
public class SkinColorBean {
    public static final int TYPE_NONE = 1;
    public static final int TYPE_PICKER = 2;
    public static final int TYPE_PALETTE = 3;
    public static final int TYPE_VIEWER = 4;

    public int type;
    public String color;

    /**
     * Type is not checked: any int is stored, and a value outside 1..4 answers false to every
     * is-method, like a preset.
     */
    public SkinColorBean(int type, String color) {
        this.type = type;
        this.color = color;
    }

    public boolean isNone() {
        return type == TYPE_NONE;
    }

    public boolean isColorPicker() {
        return type == TYPE_PICKER;
    }

    public boolean isColorPalette() {
        return type == TYPE_PALETTE;
    }

    public boolean isViewerColor() {
        return type == TYPE_VIEWER;
    }
}
