/*
 * Base for one pass of the filter pipeline. setSize stores the source and container sizes and
 * derives the output size, and applyFilter takes an input FrameBuffer and returns the output one.
 * The default pass returns its input with the retain count raised by one, which is what the
 * pipeline's render loop expects when a filter outputs the buffer it received. GL-thread work goes
 * through the shared FilterContext.
 */
package com.calvinia.muscle.editor.filter;

import android.graphics.RectF;
import android.util.Size;

import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

public abstract class AbstractFilter {

    protected FilterContext context;

    protected int srcWidth;
    protected int srcHeight;
    protected int outputWidth;
    protected int outputHeight;
    protected int dstWidth;
    protected int dstHeight;

    public AbstractFilter(FilterContext context) {
        this.context = context;
    }

    /**
     * calculate the image fit size, keep aspect ratio
     */
    public Size computeFitSize(int width, int height, int srcWidth, int srcHeight) {
        // The float ratio carries the source aspect, and the cast truncates the fitted rectangle's
        // size to whole pixels.
        float ratio = (float) srcWidth / srcHeight;
        RectF frameRect = FloatUtils.fitRect(width, height, ratio, 0.0001f);
        return new Size((int) frameRect.width(), (int) frameRect.height());
    }

    protected void onReset() {
    }

    public void setSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        //max size, as the container
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;

        Size outputSize = computeFitSize(dstWidth, dstHeight, srcWidth, srcHeight);
        outputWidth = outputSize.getWidth();
        outputHeight = outputSize.getHeight();
    }


    public void release() {

    }

    public void releaseOnGl() {
        // Schedules release through runOnGlFirst so that it runs on the GL thread.
        context.runOnGlFirst(this::release);
    }

    public void runOnGl(Runnable runnable) {
        context.runOnGl(runnable);
    }

    public void runOnGlFirst(Runnable runnable) {
        context.runOnGlFirst(runnable);
    }

    public void runOnGlLast(Runnable runnable) {
        context.runOnGlLast(runnable);
    }

    public FrameBuffer applyFilter(final FrameBuffer src, final int srcWidth, final int srcHeight) {
        src.retain();
        return src;
    }

}
