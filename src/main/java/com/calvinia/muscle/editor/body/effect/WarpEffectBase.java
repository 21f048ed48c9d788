/*
 * Shared base for the warp effects. It holds a grid size for subclasses and a helper that copies
 * one person's block out of a flat face array.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;

public abstract class WarpEffectBase extends AbstractFilter {

    /**
     * LegsWarpEffect passes this to LegsWarpFilter when it first creates that filter.
     */
    protected int gridSize = 3;

    public WarpEffectBase(FilterContext context) {
        super(context);
    }

    // After one leading value, each face block holds 4 rect values followed by 212 point values.
    protected boolean copyFaceRegion(float[] facePointArray, int targetIndex,
                                   float[] copyData, float[] outRectBounds) {
        // Each block is 216 values long. For example, targetIndex 2 starts at 1 + 432 = 433 and
        // needs an array of at least 649 values. A negative index or a shorter array returns false
        // and leaves the outputs untouched.
        int startIndex = 1 + targetIndex * (106 * 2 + 4);
        if (targetIndex < 0
                || startIndex + 106 * 2 + 4 > facePointArray.length) {
            return false;
        }
        // outRectBounds may be null when only the points are needed, and copyData must hold at
        // least 212 values.
        if (outRectBounds != null) {
            System.arraycopy(
                    facePointArray, startIndex,
                    outRectBounds, 0,
                    4);
        }
        System.arraycopy(
                facePointArray, startIndex + 4,
                copyData, 0,
                106 * 2);
        return true;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

}
