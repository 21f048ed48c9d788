/*
 * Gates the face touch-up on one flag. setEnabled writes it through runOnGl, and getDrawnEdits
 * fills the segment edits for portraitId from SegmentPool while it is on. applyFilter draws them
 * over the segment mask. An empty list, whether the flag is off or the segment has no parts, sends
 * the frame through the parent's applyFilter.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.body.effect.RoundStereoFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Face touch-up: the parts of each face segment at the frame's time, lit through the stereo LUT
 * as the photo editor draws them. The panel turns it off while the user holds the preview.
 */
public class StereoFilter extends PortraitEffect {
    private final RoundStereoFilter drawer;
    private volatile boolean enabled;

    public StereoFilter(FilterContext context) {
        super(context);
        drawer = new RoundStereoFilter(context);
    }

    public void setEnabled(boolean enabled) {
        runOnGl(() -> this.enabled = enabled);
    }

    /** The face edits drawn at the frame's time; none while off. */
    public List<StereoEditInfo> getDrawnEdits() {
        List<StereoEditInfo> edits = new ArrayList<>(5);
        // Only one flag here, unlike the beautify filters, which also need an adjusted state.
        if (enabled) {
            SegmentPool.getInstance().getStereoEditInfo(edits, portraitId);
        }
        return edits;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        List<StereoEditInfo> edits = getDrawnEdits();
        if (edits.isEmpty()) {
            return super.applyFilter(src, width, height);
        }
        return drawer.draw(src, width, height, getSegmentMask(portraitId), edits);
    }

    @Override
    public void release() {
        super.release();
        drawer.release();
    }
}
