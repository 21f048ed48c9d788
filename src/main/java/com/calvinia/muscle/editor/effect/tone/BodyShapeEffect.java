/*
 * Applies breast, butt and neck reshaping to a portrait frame in that fixed order, with each stage
 * taking the previous stage's output buffer. Breast and butt stages first run automatic
 * BodyWarpFilter passes over the detected segment points, then draw manual mask passes
 * (BreastMask, ButtMask). The neck stage runs warp passes only. All warp passes share one
 * BodyWarpFilter from SharedRegistry and one BufferPool. Intermediate buffers are recycled once
 * the next pass has consumed them, and applyFilter recycles a stage's output after the following
 * stage has replaced it. The enable setters create the needed helpers inside runOnGl before
 * raising their flag, and release destroys the warper only when this instance registered it.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.NecksEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.shader.warp.BodyWarpFilter;
import com.calvinia.muscle.editor.gl.shader.body.BreastMask;
import com.calvinia.muscle.editor.gl.shader.body.ButtMask;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

public class BodyShapeEffect extends PortraitEffect {
    protected BodyWarpFilter warper;
    private BufferPool renderTarget;
    private long lastTime;

    protected boolean breastEnabled;
    private BreastMask breastMask;
    protected boolean breastAutoDisabled;
    protected final List<BoobsEditInfo> boobEdits = new ArrayList<>(5);

    protected boolean buttEnabled, buttAutoDisabled;
    private ButtMask buttMask;
    protected final List<ButtsEditInfo> buttEdits = new ArrayList<>(5);

    protected boolean neckEnabled, neckAutoDisabled;
    protected final List<NecksEditInfo> neckEdits = new ArrayList<>(5);

    /**
     * Grid size used only when this effect has to create the shared warper itself.
     */
    private int gridSize = 3;

    public BodyShapeEffect(FilterContext context) {
        super(context);
    }

    /**
     * Does nothing once a warper is held, so repeated enable calls do not look the warper up
     * again; a newly created warper is registered with this effect as owner.
     */
    private void initWarper() {
        if (warper != null) return;
        warper = SharedRegistry.get(BodyWarpFilter.class);
        if (warper == null) {
            warper = new BodyWarpFilter(gridSize);
            SharedRegistry.put(warper, this);
        }
        if (renderTarget == null) {
            renderTarget = SharedRegistry.getBufferPool();
        }
    }

    private void initBreastMask() {
        initWarper();
        if (breastMask == null) {
            breastMask = new BreastMask();
        }
    }

    private void initButtMask() {
        initWarper();
        if (buttMask == null) {
            buttMask = new ButtMask();
        }
    }

    /**
     * True as soon as any of the breast, butt or neck segment lists exists and is non-empty,
     * checked in that order.
     */
    public boolean hasEdits() {
        List<EditSegment<BoobsEditInfo>> list = SegmentPool.getInstance().getBoobSegmentList();
        if (list != null && list.size() > 0) return true;

        List<EditSegment<ButtsEditInfo>> list2 = SegmentPool.getInstance().getButtsSegmentList();
        if (list2 != null && list2.size() > 0) return true;

        List<EditSegment<NecksEditInfo>> list3 = SegmentPool.getInstance().getNecksSegmentList();
        return list3 != null && list3.size() > 0;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inputBuffer, int width, int height) {
        // The combined effect is skipped only when all three enable flags are off, and the input
        // is retained so the caller owns a reference either way; per-stage auto-disable flags are
        // checked later inside each stage.
        if(!breastEnabled && !buttEnabled && !neckEnabled) {
            inputBuffer.retain();
            return inputBuffer;
        }

        // When portraitId equals portraitIndex, the last stored key is reused for the segment
        // lookup; otherwise portraitId itself becomes the key and is stored in lastTime below.
        long key = portraitId == portraitIndex ? lastTime : portraitId;
        float[] mCoordArray = getSegmentPoints(key);
        float[] coords = null;
        int pointCount = 0;
        if(mCoordArray != null) {
            // Element 0 holds the point count and the rest are coordinates; for example, [4, x0,
            // y0, …] gives pointCount 4 and a coordinate array one element shorter.
            pointCount = (int) mCoordArray[0];
            coords = new float[mCoordArray.length - 1];
            System.arraycopy(mCoordArray, 1, coords, 0, coords.length);
            lastTime = portraitId == portraitIndex ? lastTime : portraitId;
        }

        // Each stage returns its own input unchanged when it does nothing, so the equality checks
        // below decide whether a stage produced a new buffer that can be recycled.
        FrameBuffer afterBoob = applyBoob(inputBuffer, width, height, coords, pointCount);
        if(!inputBuffer.equals(inputBuffer) && !inputBuffer.equals(afterBoob)) {
            renderTarget.recycle(inputBuffer);
        }

        FrameBuffer afterButt = applyButt(afterBoob, width, height, coords, pointCount);
        // afterBoob is recycled only if applyBoob created it and applyButt replaced it; applyButt
        // never recycles its own input, so this is the only place it is freed.
        if(!afterBoob.equals(inputBuffer) && !afterBoob.equals(afterButt)) {
            renderTarget.recycle(afterBoob);
        }

        FrameBuffer afterNeck = applyNeck(afterButt, width, height, coords, pointCount);
        if(!afterButt.equals(inputBuffer) && !afterButt.equals(afterNeck)) {
            renderTarget.recycle(afterButt);
        }

        return afterNeck;
    }

    private FrameBuffer applyButt(FrameBuffer inputBuffer, int width, int height,
                                  float[] coords, int pointCount) {
        // A disabled stage returns its input untouched, so applyFilter's equality checks treat it
        // as a no-op.
        if(!buttEnabled || buttAutoDisabled) {
            return inputBuffer;
        }
        SegmentPool segmentPool = SegmentPool.getInstance();
        segmentPool.getButtsEditInfo(buttEdits, portraitId);
        FrameBuffer currentBuffer = inputBuffer;
        // Automatic warps need detected points; with no coordinates, or a zero count, only the
        // manual passes below run.
        if(buttEnabled && coords != null && pointCount > 0) {
            for (ButtsEditInfo buttsEditInfo : buttEdits) {
                // An intensity of 0.5 is treated as neutral for butt edits, so those edits are
                // skipped instead of rendered.
                if(GeometryUtils.isEqual(buttsEditInfo.intensity, 0.5f)) continue;

                warper.setSize(width, height);
                warper.reset();
                warper.setButtIntensity(buttsEditInfo.targetIndex, buttsEditInfo.intensity);
                warper.setCoords(coords, buttsEditInfo.targetIndex);
                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    warper.setInputTexture(currentBuffer.getTexture());
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer))
                    renderTarget.recycle(currentBuffer);

                currentBuffer = frameBuffer;
            }
        }
        // Manual butt passes run only for edits whose useManual reports true, each ellipse being
        // drawn over the result of the earlier passes.
        for (ButtsEditInfo buttsEditInfo : buttEdits) {
            if(!buttsEditInfo.useManual())
                continue;

            for (ButtsEditInfo.ManualButtInfo manualButtInfo : buttsEditInfo.manualButtInfos) {
                if(GeometryUtils.isEqual(manualButtInfo.intensity, 0.5f)) {
                    continue;
                }

                buttMask.setSize(width, height);
                // The normalized centre is converted to pixels with y flipped, and the half-axes
                // are scaled; for width 1000 and height 1000, centerY 0.2 gives y 800, and a width
                // of 0.5 gives an axis of 200.
                buttMask.setEllipse(manualButtInfo.centerX * width, (1f - manualButtInfo.centerY) * height,
                        manualButtInfo.radian, manualButtInfo.width * width / 2.5f, manualButtInfo.height * height * 0.8f);
                // This maps the 0.5-neutral scale onto a signed strength, so 0.75 becomes 0.5 and
                // 0.25 becomes -0.5.
                buttMask.setIntensity((manualButtInfo.intensity - 0.5f) * 2f);

                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    buttMask.drawWithTexture(currentBuffer.getTexture(), null, null);
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer))
                    renderTarget.recycle(currentBuffer);

                currentBuffer = frameBuffer;
            }
        }
        return currentBuffer;
    }

    private FrameBuffer applyNeck(FrameBuffer inputBuffer, int width, int height,
                                  float[] coords, int pointCount) {
        // The neck stage has no manual mask, so when it is disabled, or there are no points, it
        // returns its input unchanged.
        if(!neckEnabled || neckAutoDisabled) {
            return inputBuffer;
        }
        SegmentPool segmentPool = SegmentPool.getInstance();
        segmentPool.getNecksEditInfo(neckEdits, portraitId);
        FrameBuffer currentBuffer = inputBuffer;
        if(neckEnabled && coords != null && pointCount > 0) {
            for (NecksEditInfo editInfo : neckEdits) {
                // Edits that report no adjustment are skipped, so untouched neck entries cost no
                // pass.
                if(!editInfo.adjusted()) continue;
                warper.reset();
                warper.setSize(width, height);
                // The three intensity components set separate X, Y and Z neck warps for the same
                // target, and all three must be set before setCoords and the render.
                warper.setNeckX(editInfo.targetIndex, editInfo.intensity[0]);
                warper.setNeckY(editInfo.targetIndex, editInfo.intensity[1]);
                warper.setNeckZ(editInfo.targetIndex, editInfo.intensity[2]);
                warper.setCoords(coords, editInfo.targetIndex);

                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    warper.setInputTexture(currentBuffer.getTexture());
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer))
                    renderTarget.recycle(currentBuffer);
                currentBuffer = frameBuffer;
            }
        }

        return currentBuffer;
    }

    public void setBreastAutoDisabled(boolean autoDisabled) {
        runOnGl(() -> breastAutoDisabled = autoDisabled);
    }

    /**
     * The early return compares the value on the calling side, while the actual write happens
     * later in runOnGl after the mask and warper exist, so applyBoob never sees the flag raised
     * with a null mask.
     */
    public void setBreastEnabled(boolean enabled) {
        if(breastEnabled == enabled)
            return;

        runOnGl(() -> {
            initBreastMask();
            breastEnabled = enabled;
        });
    }

    public void setButtAutoDisabled(boolean autoDisabled) {
        runOnGl(() -> buttAutoDisabled = autoDisabled);
    }

    public void setButtEnabled(boolean enabled) {
        if(buttEnabled == enabled)
            return;

        runOnGl(() -> {
            initButtMask();
            buttEnabled = enabled;
        });
    }

    private FrameBuffer applyBoob(FrameBuffer inputBuffer, int width, int height,
                                  float[] coords, int pointCount) {
        // Both the enable flag and the auto-disable flag gate this stage, so auto-disabling keeps
        // the user's enable choice intact.
        if(!breastEnabled || breastAutoDisabled) {
            return inputBuffer;
        }
        SegmentPool segmentPool = SegmentPool.getInstance();
        segmentPool.getBoobEditInfo(boobEdits, portraitId);

        FrameBuffer currentBuffer = inputBuffer;
        if(breastEnabled && coords != null && pointCount > 0) {
            for (BoobsEditInfo boobsEditInfo : boobEdits) {
                // Automatic breast warps are skipped when autoBoobIntensity is within 0.00001 of
                // zero; unlike butt edits, zero rather than 0.5 is neutral here.
                if(Math.abs(boobsEditInfo.autoBoobIntensity - 0.0f) < 0.00001f) {
                    continue;
                }

                warper.reset();
                warper.setSize(width, height);
                warper.setBoobIntensity(boobsEditInfo.targetIndex, boobsEditInfo.autoBoobIntensity);
                warper.setCoords(coords, boobsEditInfo.targetIndex);
                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    warper.setInputTexture(currentBuffer.getTexture());
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer))
                    renderTarget.recycle(currentBuffer);
                currentBuffer = frameBuffer;
            }
        }
        // Unlike the butt stage, manual breast passes do not check useManual, and they run even
        // when no segment points were found.
        for (BoobsEditInfo boobsEditInfo : boobEdits) {
            for (BoobsEditInfo.ManualBreastInfo manualBreastInfo : boobsEditInfo.manualBreastInfos) {
                if(Math.abs(manualBreastInfo.intensity - 0.0f) < 0.00001f) {
                    continue;
                }

                breastMask.setIntensity(manualBreastInfo.intensity);
                // Centre and radius stay normalized and only y is flipped, for example centerY
                // 0.25 becomes 0.75.
                breastMask.setCenterRadius(manualBreastInfo.centerX, 1f - manualBreastInfo.centerY, manualBreastInfo.radius);
                breastMask.setSize(width, height);

                FrameBuffer frameBuffer = renderTarget.obtain(width, height);
                renderTarget.bind(frameBuffer);
                {
                    breastMask.drawWithTexture(currentBuffer.getTexture(), null, null);
                }
                renderTarget.endRender();
                if (!currentBuffer.equals(inputBuffer))
                    renderTarget.recycle(currentBuffer);
                currentBuffer = frameBuffer;
            }
        }

        return currentBuffer;
    }

    @Override public void release() {
        super.release();

        // The shared warper is destroyed only by its registering owner; both masks belong to this
        // effect alone and are always released when present.
        if(warper != null && SharedRegistry.owner(warper) == this) {
            SharedRegistry.remove(warper);
            warper.destroy();
            warper = null;
        }
        if(breastMask != null) {
            breastMask.release();
            breastMask = null;
        }
        if(buttMask != null) {
            buttMask.release();
            buttMask = null;
        }
    }
}
