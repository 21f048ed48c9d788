/*
 * Turns one user rect into a single directed warp area in pixel space, replacing any earlier area
 * on each setParams.
 */
package com.calvinia.muscle.editor.gl.filter.body;

import android.graphics.RectF;

import com.calvinia.muscle.editor.gl.filter.LocalWarpFilter;

/**
 * Slims the area the user marked: a rect (normalised 0..1, or pixels when larger) turned by
 * radian, squeezed across its width by intensity (negative widens).
 */
public class ManualSlimFilter extends LocalWarpFilter {

    public void setParams(int width, int height, RectF rect, float radian, float intensity) {
        setSize(width, height);
        reset();
        if (rect == null) {
            return;
        }
        // Values up to 1.5 count as normalised. Example: rect 0.4,0.2,0.6,0.6 on 1000×2000 gives
        // centre 500,1200 and radius max(200,800)/2 = 400.
        boolean normalised = Math.abs(rect.right) <= 1.5f && Math.abs(rect.bottom) <= 1.5f;
        float sx = normalised ? width : 1;
        float sy = normalised ? height : 1;
        float cx = rect.centerX() * sx;
        float cy = height - rect.centerY() * sy;
        float radius = Math.max(Math.abs(rect.width() * sx), Math.abs(rect.height() * sy)) / 2;
        // The sine is negated for the bottom-up rows.
        addWarp(cx, cy, radius, intensity * 0.5f, (float) Math.cos(radian), -(float) Math.sin(radian));
    }

    public void apply(int width, int height, RectF rect, float radian, float intensity) {
        setParams(width, height, rect, radian, intensity);
    }
}
