/*
 * Follows the same gating as the face beautify filter, but for body warps. Flags written through
 * runOnGl gate getDrawnEdits, which fills the edits for portraitId from SegmentPool. applyFilter
 * draws them with the segment's points and mask, or hands the frame to the parent when there are
 * none. selectBody goes straight to the drawer and, unlike the flags, is not routed through
 * runOnGl.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.body.effect.BodyShapeEffect;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Body beautify: the mode of each body segment at the frame's time, drawn as the body shape warps
 * it stands for, as the photo editor draws them (the selected body alone changes height). On while
 * some body has a mode (or the panel shows), and off while the finger is on the preview.
 */
public class BodyEditor extends PortraitEffect {
    private final BodyShapeEffect drawer;
    private volatile boolean adjusted;
    private volatile boolean touching;

    public BodyEditor(FilterContext context) {
        super(context);
        drawer = new BodyShapeEffect(context);
    }

    public void selectBody(int index) {
        // The index goes to the drawer's target limit as given; the drawer decides which body that
        // selects.
        drawer.setTargetLimit(index);
    }

    public void setAdjustedState(boolean adjusted) {
        runOnGl(() -> this.adjusted = adjusted);
    }

    public void setTouching(boolean touching) {
        runOnGl(() -> this.touching = touching);
    }

    /** The body edits drawn at the frame's time; none while off or showing the unedited frame. */
    public List<BeautyBodyEditInfo> getDrawnEdits() {
        List<BeautyBodyEditInfo> edits = new ArrayList<>(5);
        if (adjusted && !touching) {
            SegmentPool.getInstance().getBeautyBodyEditInfo(edits, portraitId);
        }
        return edits;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        List<BeautyBodyEditInfo> edits = getDrawnEdits();
        if (edits.isEmpty()) {
            return super.applyFilter(src, width, height);
        }
        // Besides the mask, the body drawer also takes the segment's points, which the face
        // drawers here do not receive.
        return drawer.draw(src, width, height, getSegmentPoints(portraitId), getSegmentMask(portraitId), edits);
    }

    @Override
    public void release() {
        super.release();
        drawer.release();
    }
}
