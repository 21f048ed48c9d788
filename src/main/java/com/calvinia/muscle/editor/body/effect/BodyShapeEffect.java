/*
 * Applies per-person body reshaping (head size, hips, neck and shoulders, slimming, height) as a
 * fixed series of offscreen GPU passes. applyFilter looks up the current round's person settings
 * in RoundPool and its body and face data in FaceDataManager, then hands them to draw, which can
 * also be called directly with other data. draw runs the stages in the order head, hip,
 * neck/shoulder, slim, height. Each stage retains its input, draws one pass for each person that
 * needs it into a pool buffer and returns the last buffer. draw releases each stage's input once
 * the next stage has taken it. The filters and the buffer pool are created lazily and shared by
 * all stages.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.bitmap.head.HeadSizeCalculator;
import com.calvinia.muscle.editor.bitmap.head.HeadSizeResult;
import com.calvinia.muscle.editor.helper.WarpUtils;
import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;
import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.HeadWarpFilter;
import com.calvinia.muscle.editor.render.shader.warp.BodyWarpFilter;
import com.calvinia.muscle.editor.gl.filter.body.LegsWarpFilter;
import com.calvinia.muscle.editor.gl.filter.body.ShapeMeshFilter;

import java.util.List;

public class BodyShapeEffect extends WarpEffectBase {

    protected BodyWarpFilter warper;
    protected LegsWarpFilter slimmer;
    protected ShapeMeshFilter sizer;
    protected HeadWarpFilter headWarper;
    /**
     * Index of the one person the height stage may change; applyHeight clamps it to the number of
     * detected people before comparing.
     */
    protected int targetLimit = 0;

    private int roundId = -1;
    private BufferPool bufferPool;

    /**
     * Grid size for the warper and slimmer, used in place of the base class gridSize.
     */
    protected int gridSize2 = 3;

    public BodyShapeEffect(FilterContext context) {
        super(context);
    }

    /**
     * Fetched once and kept until release.
     */
    private void initBufferPool() {
        if (bufferPool == null) {
            bufferPool = FrameBufferFactory.getPool();
        }
    }

    /**
     * draw calls this on every frame, so each filter is built only once and later calls cost just
     * the null checks.
     */
    private void initEffects() {
        if (warper == null) {
            warper = new BodyWarpFilter(gridSize2);
        }
        if (slimmer == null) {
            slimmer = new LegsWarpFilter(gridSize2);
        }
        if (sizer == null) {
            sizer = new ShapeMeshFilter();
        }
        if (headWarper == null) {
            headWarper = new HeadWarpFilter();
        }
        initBufferPool();
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inFrame, int width, int height) {
        return runPipeline(inFrame, width, height);
    }

    private FrameBuffer applyHipWarp(FrameBuffer inFrame, int width, int height,
                                     float[] allPointArray, int targetSize,
                                     List<? extends BeautyBodyEditInfo> personInfos) {
        FrameBuffer outFrame = inFrame;
        // When no pass runs the stage returns its input with this extra reference, so draw can
        // release its own reference either way.
        outFrame.retain();
        if (allPointArray != null && targetSize > 0) {
            for (BeautyBodyEditInfo personInfo : personInfos) {
                if (personInfo.targetIndex >= targetSize) continue;
                // Intensities within 0.00001 of zero count as unset, so a hip value of 0.000005
                // draws no pass.
                if (Math.abs(personInfo.getIntensityInfo().hipIntensity - 0) > 0.00001f) {
                    warper.setSize(width, height);
                    warper.reset();

                    warper.setHipIntensity(personInfo.targetIndex, personInfo.getIntensityInfo().hipIntensity);
                    warper.setBodyPoints(allPointArray, personInfo.targetIndex);

                    outFrame = bufferPool.obtain(width, height);
                    bufferPool.bind(outFrame);
                    warper.draw(inFrame.getTextureId());
                    bufferPool.unbind();
                    // The frame just read goes back to the pool: the stage's input on the first
                    // pass, then the previous pass's output.
                    bufferPool.recycle(inFrame);

                    inFrame = outFrame;
                }
            }
        }
        return outFrame;
    }

    private FrameBuffer applyNeckShoulder(FrameBuffer inFrame, int width, int height,
                                          float[] allPointArray, int targetSize,
                                          List<? extends BeautyBodyEditInfo> personInfos) {
        FrameBuffer outFrame = inFrame;
        outFrame.retain();
        if (allPointArray != null && targetSize > 0) {
            for (BeautyBodyEditInfo personInfo : personInfos) {
                if (personInfo.targetIndex >= targetSize) continue;
                // One pass handles both neck and shoulder. It runs when either value is non-zero,
                // and the other value is then applied as it stands, possibly zero.
                if (Math.abs(personInfo.getIntensityInfo().swanNeckIntensity - 0) > 0.00001f ||
                        Math.abs(personInfo.getIntensityInfo().shoulderIntensity - 0) > 0.00001f) {
                    warper.reset();
                    warper.setSize(width, height);
                    warper.setNeckIntensity(personInfo.targetIndex, personInfo.getIntensityInfo().swanNeckIntensity);
                    warper.setShoulderIntensity(personInfo.targetIndex, personInfo.getIntensityInfo().shoulderIntensity);
                    warper.setAuxIntensity(personInfo.targetIndex, 0);
                    warper.setBodyPoints(allPointArray, personInfo.targetIndex);

                    outFrame = bufferPool.obtain(width, height);
                    bufferPool.bind(outFrame);
                    warper.draw(inFrame.getTextureId());
                    bufferPool.unbind();
                    bufferPool.recycle(inFrame);

                    inFrame = outFrame;
                }
            }
        }
        return outFrame;
    }
    
    private FrameBuffer applySlim(FrameBuffer inFrame, int width, int height,
                                  float[] allPointArray, int targetSize,
                                  List<? extends BeautyBodyEditInfo> personInfos) {
        FrameBuffer outFrame = inFrame;
        outFrame.retain();
        for (BeautyBodyEditInfo personInfo : personInfos) {
            if (personInfo.targetIndex >= targetSize) continue;
            BeautyBodyIntensityInfo info = personInfo.getIntensityInfo();
            if (allPointArray == null || !(Math.abs(info.slimIntensity - 0) > 0.00001)) {
                continue;
            }

            slimmer.reset();
            slimmer.setSize(width, height);
            // Slim mode comes from each person's own settings, so people in one frame can be
            // slimmed in different modes.
            slimmer.setSlimMode(personInfo.getIntensityInfo().slimMode);
            slimmer.setSlimIntensity(personInfo.targetIndex, info.slimIntensity);
            slimmer.setBodyPoints(allPointArray, personInfo.targetIndex, 0);

            outFrame = bufferPool.obtain(width, height);
            bufferPool.bind(outFrame);
            slimmer.draw(inFrame.getTextureId());
            bufferPool.unbind();
            bufferPool.recycle(inFrame);

            inFrame = outFrame;
        }
        return outFrame;
    }

    private FrameBuffer applyHeight(FrameBuffer inFrame, int width, int height,
                                    float[] allPointArray, int targetSize,
                                    List<? extends BeautyBodyEditInfo> personInfos) {
        FrameBuffer outFrame = inFrame;
        outFrame.retain();
        for (BeautyBodyEditInfo personInfo : personInfos) {
            if (personInfo.targetIndex >= targetSize) continue;

            BeautyBodyIntensityInfo intensityInfo = personInfo.getIntensityInfo();
            if (allPointArray == null || targetSize <= 0 || !(Math.abs(intensityInfo.tallerIntensity - 0) > 0.00001f)) {
                continue;
            }
            // Only one person gets a height pass: the one whose index equals min(targetLimit,
            // targetSize). With targetLimit 0 and 3 people that is person 0. With targetLimit 5
            // and 3 people it is 3, which no person reaches because indices of 3 or more were
            // skipped above, so no height change is drawn.
            int realTargetLimit = Math.min(targetLimit, targetSize);
            if (realTargetLimit != personInfo.targetIndex) {
                continue;
            }

            // Shrinking is applied more weakly than stretching
            float limit = 1.0f;
            // With this factor a tallerIntensity of -0.5 is sent as -0.2, while 0.5 stays 0.5.
            if (intensityInfo.tallerIntensity < 0) {
                limit = 0.4f;
            }

            slimmer.setSize(width, height);
            slimmer.reset();
            slimmer.setTallerIntensity(intensityInfo.tallerIntensity * limit);
            slimmer.setBodyPoints(allPointArray, personInfo.targetIndex, realTargetLimit);

            outFrame = bufferPool.obtain(width, height);
            bufferPool.bind(outFrame);
            slimmer.draw(inFrame.getTextureId());
            bufferPool.unbind();
            bufferPool.recycle(inFrame);

            inFrame = outFrame;

            // Shrinking adds a second pass. sizer uses the slimmer's stretch range from the pass
            // just drawn and reads that pass's output, so it must come after it.
            if (intensityInfo.tallerIntensity < 0) {
                outFrame = bufferPool.obtain(width, height);
                bufferPool.bind(outFrame);
                sizer.prepare(allPointArray, realTargetLimit, width, height, slimmer.getStretchRange());
                sizer.draw(inFrame.getTextureId());
                bufferPool.unbind();
                bufferPool.recycle(inFrame);

                inFrame = outFrame;
            }
        }
        return outFrame;
    }

    private FrameBuffer applyHeadSize(FrameBuffer inFrame, int width, int height,
                                      float[] allPointArray, int targetSize, float[] referenceSquare,
                                      List<? extends BeautyBodyEditInfo> personInfos) {
        FrameBuffer outFrame = inFrame;
        // A missing referenceSquare or one whose first element is below 1 leaves no head pass to
        // run; the input goes back with the same extra reference every stage returns.
        if (referenceSquare == null || referenceSquare[0] < 1) {
            outFrame.retain();
            return outFrame;
        }

        outFrame.retain();
        // Scratch buffers reused for every person and handed to copyFaceRegion for each matched
        // face.
        float[] detectFacePoint = new float[212];
        float[] rect = new float[4];
        if (allPointArray != null && targetSize > 0) {
            for (BeautyBodyEditInfo personInfo : personInfos) {
                int targetIndex = personInfo.targetIndex;
                if (targetIndex >= targetSize) continue;

                // Maps this person's body points to a face in referenceSquare; a negative index
                // means no face matched and the person is skipped.
                int realTargetFaceIndex = WarpUtils.findFaceIndex(
                        referenceSquare,
                        allPointArray,
                        targetIndex,
                        width, height);
                if (realTargetFaceIndex < 0) continue;

                boolean hasSquare = copyFaceRegion(referenceSquare, realTargetFaceIndex, detectFacePoint, rect);
                if (!hasSquare) continue;

                // There is no zero-intensity check here, so every matched person gets a pass.
                // HeadSizeCalculator turns the face points and the two intensities into the warp's
                // center, radius and strength.
                HeadSizeResult result = HeadSizeCalculator.calculate(detectFacePoint, width, height,
                        personInfo.getIntensityInfo().headSizeIntensity,
                        personInfo.getIntensityInfo().headSizeOffsetIntensity);

                headWarper.setWarpCenter(result.getWarpCenter());
                headWarper.setWarpRadius(result.getWarpRadius());
                headWarper.setWarpStrength(result.getWarpStrength());

                outFrame = bufferPool.obtain(width, height);
                bufferPool.bind(outFrame);
                headWarper.draw(inFrame.getTextureId(), width, height);
                bufferPool.unbind();
                bufferPool.recycle(inFrame);

                inFrame = outFrame;
            }
        }
        return outFrame;
    }

    private FrameBuffer runPipeline(FrameBuffer inFrame, int width, int height) {
        // Settings and detection data are read on every frame; with no settings personInfos is
        // null and draw returns the input.
        RoundBeautyBodyInfo beautyInfo = RoundPool.getInstance().getRoundBeautyBodyInfo(roundId);
        return draw(inFrame, width, height, FaceDataManager.getInstance().getBodyData(roundId),
                FaceDataManager.getInstance().getFaceData(roundId), beautyInfo != null ? beautyInfo.getPersonInfos() : null);
    }

    /**
     * The caller keeps its own reference to inFrame and gets back a frame holding one reference it
     * must release. Every pass reads the same body points (faceInfo: the body count, then their
     * points), taken before any warp; the head pass matches them to the faces of referenceSquare.
     */
    public FrameBuffer draw(FrameBuffer inFrame, int width, int height, float[] faceInfo, float[] referenceSquare,
                            List<? extends BeautyBodyEditInfo> personInfos) {
        inFrame.retain();
        float[] allPointArray = null;

        // The first element holds the number of targets, the rest are their points
        int targetSize = 0;
        if (faceInfo != null && faceInfo[0] > 0) {
            targetSize = (int) faceInfo[0];
            allPointArray = new float[faceInfo.length - 1];
            System.arraycopy(faceInfo, 1, allPointArray, 0, allPointArray.length);
        }
        // With no detected people, or no settings below, the input is returned holding the retain
        // above, and the caller releases it like any result.
        if (targetSize <= 0) return inFrame;

        if (personInfos == null || personInfos.isEmpty()) {
            return inFrame;
        }
        // Filters are created here as well as in setRoundId, since draw can be called directly
        // without a round.
        initEffects();

        FrameBuffer headBuf = applyHeadSize(inFrame, width, height, allPointArray, targetSize, referenceSquare, personInfos);
        // The stage retained inFrame itself, so this drops only draw's own retain from the top;
        // the same holds for each release below.
        inFrame.release();
        FrameBuffer hipBuf = applyHipWarp(headBuf, width, height, allPointArray, targetSize, personInfos);
        headBuf.release();
        FrameBuffer neckBuf = applyNeckShoulder(hipBuf, width, height, allPointArray, targetSize, personInfos);
        hipBuf.release();
        FrameBuffer slimBuf = applySlim(neckBuf, width, height, allPointArray, targetSize, personInfos);
        neckBuf.release();
        FrameBuffer resultBuf = applyHeight(slimBuf, width, height, allPointArray, targetSize, personInfos);
        slimBuf.release();
        return resultBuf;
    }

    public void setRoundId(int roundId) {
        // The filters are created in the same GL task that sets the id, so the next applyFilter
        // finds both ready.
        runOnGl(() -> {
            initEffects();
            this.roundId = roundId;
        });
    }

    public void setTargetLimit(int targetLimit) {
        // Queued through runOnGl like the round id, rather than written from the caller's thread.
        runOnGl(() -> this.targetLimit = targetLimit);
    }

    @Override
    public void release() {
        // roundId is left as it is here; the next draw rebuilds the filters through initEffects.
        super.release();
        if (warper != null) {
            warper.release();
            warper = null;
        }
        if (slimmer != null) {
            slimmer.release();
            slimmer = null;
        }
        if (sizer != null) {
            sizer.release();
            sizer = null;
        }
        if (headWarper != null) {
            headWarper.release();
            headWarper = null;
        }
        if (bufferPool != null) {
            bufferPool.release();
            bufferPool = null;
        }
    }
}
