/*
 * Adding, removing or reordering constants shifts the later ordinals, so menu ids and per-item
 * intensities stored by index shift with them.
 */
package com.calvinia.muscle.editor.bitmap.reshape;

/**
 * Face reshape items. The ordinal is the menu id and the index into the per-item intensity
 * arrays, which are sized by values().length: the face shape tab, then its presets.
 */
public enum FaceReshapeType {
    RESHAPE_TYPE_SHAPE,
    RESHAPE_TYPE_SHAPE_NATURAL,
    RESHAPE_TYPE_SHAPE_OVAL,
    RESHAPE_TYPE_SHAPE_RECTANGLE,
    RESHAPE_TYPE_SHAPE_ROUND,
    RESHAPE_TYPE_SHAPE_JAWLINE,
}
