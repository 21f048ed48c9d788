/*
 * Reshapes the belly in a portrait frame as a chain of GPU passes. applyFilter reads the current
 * portrait's belly edits from SegmentPool, runs one BodyWarpFilter pass per edit over the detected
 * segment points, then one BrushFilter pass per manual brush with non-zero intensity. Each pass
 * renders into a buffer from the shared BufferPool and hands the previous intermediate back to the
 * pool, but never the caller's input. setEnabled builds the helpers inside runOnGl before raising
 * the flag, so any pass that reaches the warper or brush has them ready.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.model.BellyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.shader.warp.BodyWarpFilter;
import com.calvinia.muscle.editor.gl.shader.body.BrushFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

public class BellyEffect extends PortraitEffect {
    /**
     * Shared through SharedRegistry with other effects, and the effect that creates it is recorded
     * as its owner.
     */
    protected BodyWarpFilter warper;
    private BufferPool renderTarget;
    private BrushFilter bulgeMask;
    private long lastTime;
    protected boolean enabled;
    protected boolean autoDisabled;
    /**
     * Passed to SegmentPool.getBellyEditInfo on each frame and then read as that frame's belly
     * edits, so no new list is allocated per frame.
     */
    protected final List<BellyEditInfo> bellyEdits = new ArrayList<>(5);

    public BellyEffect(FilterContext context) {
        super(context);
    }

    /**
     * Reuses a warper already held by SharedRegistry and only creates and registers one, as owned
     * by this effect, when none exists; the brush is created once and the buffer pool is fetched
     * again on every call.
     */
    private void initHelpers() {
        warper = SharedRegistry.get(BodyWarpFilter.class);
        if (warper == null) {
            warper = new BodyWarpFilter(faceCount);
            SharedRegistry.put(warper, this);
        }
        if (bulgeMask == null) {
            bulgeMask = new BrushFilter();
        }
        renderTarget = SharedRegistry.getBufferPool();
    }

    public void setAutoDisabled(boolean autoDisabled) {
        runOnGl(() -> this.autoDisabled = autoDisabled);
    }

    public void setEnabled(boolean enabled) {
        runOnGl(() -> {
            initHelpers();
            this.enabled = enabled;
        });
    }

    /**
     * True only when the pool's belly segment list exists and holds at least one segment.
     */
    public boolean hasBellyEdits() {
        List<EditSegment<BellyEditInfo>> list = SegmentPool.getInstance().getBellySegmentList();
        if (list == null || list.size() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inputBuffer, int width, int height) {
        // On bypass the input is retained before being returned, so the caller gets its own
        // reference to release, just as it would with a newly rendered buffer.
        if (autoDisabled || !enabled) {
            inputBuffer.retain();
            return inputBuffer;
        }
        SegmentPool segmentPool = SegmentPool.getInstance();
        segmentPool.getBellyEditInfo(bellyEdits, portraitId);
        if (bellyEdits.isEmpty()) {
            inputBuffer.retain();
            return inputBuffer;
        }

        float[] mInfoArray = getSegmentPoints(portraitId);
        FrameBuffer currentBuffer = inputBuffer;
        // Element 0 of the segment array is a header; warping only runs when it is positive, and
        // the remaining values are copied out as the coordinates.
        if (mInfoArray != null && mInfoArray[0] > 0) {
            lastTime = portraitId == portraitIndex ? lastTime : portraitId;
            // skip the leading header value
            float[] coord = new float[mInfoArray.length - 1];
            System.arraycopy(mInfoArray, 1, coord, 0, coord.length);
            for (BellyEditInfo bellyEdit : bellyEdits) {
                warper.reset();
                warper.setSize(width, height);
                warper.setBellyWarp(bellyEdit.targetIndex, bellyEdit.intensity);
                warper.setCoords(coord, bellyEdit.targetIndex);

                // While frameBuffer is bound, the warper is given the previous pass's texture, so
                // the edits stack on top of one another.
                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    warper.setInputTexture(currentBuffer.getTexture());
                }
                renderTarget.endRender();
                // Intermediates are recycled as soon as the next pass has read them, but the
                // caller's input is left alone; with two edits, the first edit's output is
                // recycled after the second edit has read it.
                if (!currentBuffer.equals(inputBuffer)) {
                    renderTarget.recycle(currentBuffer);
                }
                currentBuffer = frameBuffer;
            }
        }

        for (BellyEditInfo bellyEdit : bellyEdits) {
            if (!bellyEdit.useManual()) continue;
            for (BellyEditInfo.ManualBellyInfo manualBellyInfo : bellyEdit.manualBellyInfos) {
                // Brushes with intensity within 0.000001 of zero would change nothing, so no pass
                // is spent on them.
                if (Math.abs(manualBellyInfo.intensity - 0.0f) < 0.000001f)
                    continue;

                bulgeMask.setIntensity(manualBellyInfo.intensity);
                // The vertical centre is flipped and the feather is tied to the radius, for
                // example centerY 0.3 becomes 0.7, and radius 0.1 gives 0.0196.
                bulgeMask.setBrush(manualBellyInfo.centerX, 1f - manualBellyInfo.centerY, manualBellyInfo.radius, 0.196f * manualBellyInfo.radius);
                bulgeMask.setSize(width, height);

                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    bulgeMask.drawWithTexture(currentBuffer.getTexture(), null, null);
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer)) {
                    renderTarget.recycle(currentBuffer);
                }
                currentBuffer = frameBuffer;
            }
        }
        return currentBuffer;
    }

    @Override public void release() {
        super.release();

        // Only the registering owner destroys the shared warper, so other effects that fetched the
        // same instance from the registry keep a live filter.
        if(warper != null && SharedRegistry.owner(warper) == this) {
            SharedRegistry.remove(warper);
            warper.destroy();
            warper = null;
        }
        if(bulgeMask != null) {
            bulgeMask.release();
            bulgeMask = null;
        }
    }
}
