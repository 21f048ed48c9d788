/*
 * A filter pipeline that also takes original and preview bitmaps, float params and an
 * original-view toggle, all set by the preview controller.
 */
package com.calvinia.muscle.editor.preview;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.filter.AbstractFilterPipeline;

public abstract class PreviewRenderer extends AbstractFilterPipeline {
    public abstract void setShowOriginal(boolean showOriginal);

    public abstract void setParams(float[] params);

    public abstract void setPreviewBitmap(Bitmap bitmap);

    public abstract void setOriginalBitmap(Bitmap bitmap);
}
