package com.calvinia.muscle.editor.util;

import android.graphics.RectF;

public class GeometryUtils {
    /**
     * calculate the distance between two coordinate points
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Not strict complements: a difference of exactly 0.00001 makes both this and approxEqual
     * false.
     */
    public static boolean notApproxEqual(float a, float b) {
        return Math.abs(a - b) > 0.00001f;
    }

    public static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) < 0.00001f;
    }

    /**
     * fit a rectangle into the target aspect ratio.
     * 原矩形是（0, 0, w, h)
     */
    public static RectF fitRectToAspect(float w, float h, float targetAspect, float tolerance) {
        // h must be nonzero. Aspect is w/h.
        float aspect = 1f * w / h;
        if (Math.abs(aspect - targetAspect) <= tolerance) {
            return new RectF(0f, 0f, w, h);
        } else if (aspect < targetAspect) {
            //窄 - 高，长 - 胖
            float resultH = w / targetAspect;
            // Example: w 100, h 200, target 1 gives resultH 100, inset 50, and rect
            // (0,50,100,150).
            float inset = (h - resultH) / 2f;
            return new RectF(0f, inset, w, resultH + inset);
        } else if (aspect > targetAspect) {
            //宽 - 矮，高 - 瘦
            float resultW = h * targetAspect;
            float inset = (w - resultW) / 2f;
            return new RectF(inset, 0f, resultW + inset, h);
        }
        // Reached only when every comparison fails, as with a NaN aspect.
        return new RectF(0f, 0f, w, h);
    }

    public static RectF fitRectToAspectExact(float w, float h, float targetAspect) {
        return fitRectToAspect(w, h, targetAspect, 0f);
    }

    /**
     * 计算两个子矩形的相对位置
     * 可用于两个不同的参照系之间的相对位置转换
     */
    public static RectF combineRects(RectF r1, RectF r2) {
        // Places r1, given in r2's unit frame, into r2's frame. Example: r1 (0.5,0.5,1,1) in r2
        // (10,10,110,110) gives (60,60,110,110).
        float w = r1.width() * r2.width();
        float h = r1.height() * r2.height();
        float l = r1.left * r2.width() + r2.left;
        float t = r1.top * r2.height() + r2.top;
        return new RectF(l, t, l + w, t + h);
    }
}
