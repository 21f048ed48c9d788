/*
 * Decides for each frame whether to blend the skin colour. getDrawnEdit returns the single
 * SkinEditInfo only when the flag, written through runOnGl, is on and a colour string is set.
 * applyFilter then passes the colour, intensity and the portrait's segment path to the drawer, or
 * falls back to the parent's pass.
 */
package com.calvinia.muscle.editor.effect.tone;

import android.text.TextUtils;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.body.effect.RoundSkinFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SkinEditInfo;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * Skin colour: the video's colour, cut to the portrait segment of the frame's time, blended as
 * the photo editor blends it. The panel turns it off while the user holds the preview.
 */
public class SkinRenderer extends PortraitEffect {
    private final RoundSkinFilter drawer;
    private volatile boolean enabled;

    public SkinRenderer(FilterContext context) {
        super(context);
        drawer = new RoundSkinFilter(context);
    }

    public void setEnabled(boolean enabled) {
        runOnGl(() -> this.enabled = enabled);
    }

    /** The colour edit drawn; null while off or without a colour. */
    public SkinEditInfo getDrawnEdit() {
        // One edit for the whole video. Unlike the other tone effects, it is not looked up by
        // portraitId.
        SkinEditInfo info = SegmentPool.getInstance().getSkinEditInfo();
        return enabled && !TextUtils.isEmpty(info.colorString) ? info : null;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        SkinEditInfo info = getDrawnEdit();
        if (info == null) {
            return super.applyFilter(src, width, height);
        }
        Portrait portrait = getPortrait(portraitId);
        // With no portrait for portraitId, the drawer gets a null path.
        return drawer.draw(src, width, height, info.colorString, info.intensity,
                portrait != null ? portrait.segmentPath : null);
    }

    @Override
    public void release() {
        super.release();
        drawer.release();
    }
}
