/*
 * Chooses for each frame between drawing the face retouches and passing the frame through. Both
 * flags are written through runOnGl. getDrawnEdits combines them with the segment edits for
 * portraitId, and applyFilter falls back to the parent's pass when that list is empty.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.body.effect.RoundBeautyFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.model.BeautyEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Face beautify: the retouches of each face segment at the frame's time, drawn over its face as
 * the photo editor draws them. On while some face is retouched (or the panel shows), and off
 * while the user holds the preview to see the unedited frame.
 */
public class BeautyFilter extends PortraitEffect {
    private final RoundBeautyFilter drawer;
    private volatile boolean adjusted;
    private volatile boolean showOriginal;

    public BeautyFilter(FilterContext context) {
        super(context);
        drawer = new RoundBeautyFilter(context);
    }

    public void setAdjusted(boolean adjusted) {
        runOnGl(() -> this.adjusted = adjusted);
    }

    public void setShowOriginal(boolean showOriginal) {
        runOnGl(() -> this.showOriginal = showOriginal);
    }

    /** The face edits drawn at the frame's time; none while off or showing the unedited frame. */
    public List<BeautyEditInfo> getDrawnEdits() {
        // A fresh list on every call, filled by SegmentPool; 5 is only the initial capacity.
        List<BeautyEditInfo> edits = new ArrayList<>(5);
        if (adjusted && !showOriginal) {
            SegmentPool.getInstance().getBeautyEditInfo(edits, portraitId);
        }
        return edits;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        List<BeautyEditInfo> edits = getDrawnEdits();
        if (edits.isEmpty()) {
            // No edits: the drawer is skipped and the parent's result is returned.
            return super.applyFilter(src, width, height);
        }
        return drawer.draw(src, width, height, getSegmentMask(portraitId), edits);
    }

    @Override
    public void release() {
        // Frees the parent's resources, then the drawer's.
        super.release();
        drawer.release();
    }
}
