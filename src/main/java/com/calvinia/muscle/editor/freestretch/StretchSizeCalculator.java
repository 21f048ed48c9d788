/*
 * Computes the image size after stretching the band between left/right or top/bottom. setParams
 * must come before setStrength and updateStretchedSize, because both read isVertical.
 * setSourceSize must also precede updateStretchedSize.
 */
package com.calvinia.muscle.editor.freestretch;

import org.opencv.core.Size;

/**
 * 边缘拉伸计算宽高
 */
public class StretchSizeCalculator {

    private Size sourceSize;    // 原始图像宽高
    private Size stretchedSize; // 拉伸后的图像宽高
    private StretchParams params;
    private float strength;

    public void setParams(StretchParams params) {
        this.params = params;
    }

    public void updateStretchedSize() {
        if (params.isVertical) {
            computeHeightStretch();
        } else {
            computeWidthStretch();
        }
    }

    public android.util.Size getStretchedSize() {
        Size s = stretchedSize;
        return new android.util.Size((int) s.width, (int) s.height);
    }

    public void setStrength(float strength) {
        if (params.isVertical) {
            // Vertical edits grow the band, horizontal ones shrink it. A scale of 2 gives 1.2 or
            // 0.8.
            this.strength = 1f + 0.1f * strength;
        } else {
            this.strength = 1f - 0.1f * strength;
        }
    }

    public void setSourceSize(int w, int h) {
        sourceSize = new Size(w,h);
    }

    private void computeWidthStretch() {
        float left = params.left;   // 左侧不变化的部分
        float right = params.right; // 右侧不变化的部分
        float w = (float) sourceSize.width;
        float h = (float) sourceSize.height;
        // For w = 1000, band 0.2–0.6 and strength 0.8: 1000 − 1000 × 0.4 × 0.2 = 920.
        float sw = w - w * (right - left) * (1f - strength);    // 拉伸后的宽度
        stretchedSize = new Size(sw, h);
    }

    private void computeHeightStretch() {
        float top = params.top;     // 上侧不变化的部分
        float bottom = params.bottom; // 下侧不变化的部分
        float w = (float) sourceSize.width;
        float h = (float) sourceSize.height;
        // With strength above 1, (1 − strength) is negative, so the height grows. For h = 1000,
        // band 0.2–0.6 and strength 1.2: 1000 + 80 = 1080.
        float sh = h - h * (bottom - top) * (1f - strength);
        stretchedSize = new Size(w, sh);
    }
}
