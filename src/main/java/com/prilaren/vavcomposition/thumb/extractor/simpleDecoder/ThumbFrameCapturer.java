/*
 * Allocates a bitmap from the decoder's reported width, height and color config and decodes the
 * current frame into it; when Debug.enabled is set, logs how long the decode took.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;
import android.util.Log;

import lib.core.media.debug.Debug;

public final class ThumbFrameCapturer {
    public static Bitmap captureCurFrame(ThumbDecoder decoder) {
        long start = System.currentTimeMillis();
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is not
        // positive, so the decoder should report its real decode size, normally after a successful
        // init.
        Bitmap bitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), decoder.getColorConfig());
        decoder.decodeCurFrame(bitmap);
        if (Debug.enabled) {
            Log.e("" + decoder.getClass().getSimpleName(), "decodeCurFrame: cost: " + (System.currentTimeMillis() - start));
            if (bitmap == null) {
                Log.e("" + decoder.getClass().getSimpleName(), "decodeCurFrame: decode null??? curPos->" + decoder.getCurPosition());
            }
        }
        return bitmap;
    }
}
