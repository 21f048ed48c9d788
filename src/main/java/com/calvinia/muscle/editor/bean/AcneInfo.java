/*
 * Holds a face's acne mask path and face rect in final fields; the RectF object itself can still
 * be changed.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;

/**
 * The acne mask of one face: the PNG path (empty when detection failed) and the face rect in
 * normalised coordinates.
 */
public class AcneInfo {
    public final String maskPath;
    public final RectF rect;

    public AcneInfo(String maskPath, RectF rect) {
        this.maskPath = maskPath;
        this.rect = rect;
    }
}
