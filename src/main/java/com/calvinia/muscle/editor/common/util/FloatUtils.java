/*
 * Static helpers with no state: comparisons with the EPSILON tolerance, clamping, reading the
 * first number out of a text, and fitting or scaling rects. fitRect is the base of computeFitRect.
 */
package com.calvinia.muscle.editor.common.util;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Float comparisons with a small tolerance, and rect fitting helpers.
 */
public class FloatUtils {
    /**
     * An absolute tolerance, not a relative one: 1.000005 counts as equal to 1, and 1.00002 does
     * not.
     */
    public static final float EPSILON = 1e-5f;

    /**
     * Matches digits with at most one dot or comma followed by more digits; a sign is never part
     * of the match.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean notEqual(float a, float b) {
        return !isEqual(a, b);
    }

    public static boolean notEquals(float a, float b) {
        return !isEqual(a, b);
    }

    public static boolean isApproxEqual(float a, float b) {
        return isEqual(a, b);
    }

    /**
     * True when a is larger than b by more than the tolerance.
     */
    public static boolean isGreater(float a, float b) {
        // The difference must be strictly beyond the tolerance, so isGreater(1.000005f, 1f) is
        // false.
        return a - b > EPSILON;
    }

    public static float clamp(float value, float min, float max) {
        // When min is larger than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The first number in a price text, for example 19.99 from "$19.99" or from "19,99 €";
     * 0 when there is none.
     */
    public static float extractFloat(String text) {
        // Null text, text without digits, and a match that Float.parseFloat rejects all give 0.
        if (text == null) return 0f;
        Matcher m = NUMBER.matcher(text);
        if (!m.find()) return 0f;
        try {
            // A comma decimal mark becomes a dot, so 19,99 reads as 19.99.
            return Float.parseFloat(m.group().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * The largest rect of the given aspect ratio (width / height) centred in width x height. Ratios
     * within eps of the box's own ratio fill the box.
     */
    public static RectF fitRect(int width, int height, float ratio, float eps) {
        // Example: a 1920 x 1080 box with ratio 1 has boxRatio 1.78. The width shrinks to 1080,
        // giving the rect 420, 0, 1500, 1080.
        float boxRatio = (float) width / height;
        float w = width, h = height;
        if (Math.abs(ratio - boxRatio) > eps) {
            // A wider ratio keeps the full width and shortens the height; a narrower ratio keeps
            // the full height.
            if (ratio > boxRatio) {
                h = width / ratio;
            } else {
                w = height * ratio;
            }
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * fitRect rounded to whole pixels.
     */
    public static Rect computeFitRect(int width, int height, float ratio) {
        RectF r = fitRect(width, height, ratio, EPSILON);
        // Each edge is rounded on its own, so the pixel width can differ by one from the rounded
        // float width; for example, left 0.5 and right 10.4 give width 9, not 10.
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * A copy of rect scaled by scale about its centre.
     */
    public static RectF scaleRect(RectF rect, float scale) {
        float cx = rect.centerX(), cy = rect.centerY();
        float hw = rect.width() * scale / 2f, hh = rect.height() * scale / 2f;
        return new RectF(cx - hw, cy - hh, cx + hw, cy + hh);
    }
}
