/*
 * Applies the free stretch edit to each frame through a FreeStretchFilter, reading the current
 * edit from the shared SegmentPool and the segment mask for the frame's portrait id. setEnabled
 * builds the filter and its mesh drawer on the GL thread the first time it runs, and
 * setShowOriginal bypasses the stage. While the stage is off or bypassed, or the edit is missing
 * or unadjusted, frames pass through unchanged.
 */
package com.calvinia.muscle.editor.video.player;

import com.calvinia.muscle.editor.effect.tone.PortraitEffect;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.freestretch.FreeStretchFilter;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * The free stretch of the video: stretches the band the edit holds, keeping the detected faces of
 * the frame (when auto protect is on) and the manual circles in shape.
 */
public class FreeStretchStage extends PortraitEffect {
    private FreeStretchFilter stretchFilter;
    private DrawFilter meshDrawer;
    private boolean enabled;
    private boolean showOriginal;

    public FreeStretchStage(FilterContext context) {
        super(context);
    }

    /** The filters are made on the GL thread before the stage first turns on. */
    public void setEnabled(boolean enabled) {
        runOnGl(() -> {
            // The filters are built whatever the flag, so even setEnabled(false) creates them;
            // they then stay until release.
            if (stretchFilter == null) {
                stretchFilter = new FreeStretchFilter();
                meshDrawer = new DrawFilter();
                // The mesh drawer is attached as the stretch filter's listener.
                stretchFilter.setListener(meshDrawer);
            }
            this.enabled = enabled;
        });
    }

    public void setShowOriginal(boolean showOriginal) {
        runOnGl(() -> this.showOriginal = showOriginal);
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        // Read from the singleton pool on every frame, so a changed edit takes effect on the next
        // frame without a call to this stage.
        FreeStretchEditInfo info = SegmentPool.getInstance().getFreeStretchEditInfo();
        if (!enabled || showOriginal || stretchFilter == null || info == null || !info.adjusted()) {
            return super.applyFilter(src, width, height);
        }
        // Size and buffer pool are set on every frame, so a change of frame size reaches the
        // filter.
        stretchFilter.setSize(width, height);
        stretchFilter.setFrameBufferFactory(context.getFramePool());
        return stretchFilter.apply(src, width, height, info, getSegmentMask(portraitId));
    }

    @Override
    public void release() {
        super.release();
        if (stretchFilter != null) {
            stretchFilter.release();
            stretchFilter = null;
        }
        if (meshDrawer != null) {
            meshDrawer.release();
            meshDrawer = null;
        }
        // After release, setEnabled(true) must run again, and rebuild the filters, before the
        // stage edits frames again.
        enabled = false;
    }
}
