/*
 * Applies belly reshaping to a frame for the edit round chosen by setRoundId, as a chain of
 * offscreen GPU passes. applyFilter reads the round's belly settings from RoundPool and the
 * detected body points from FaceDataManager. It draws one warp pass for each detected person with
 * an auto setting, then one brush pass for each adjusted manual setting, and each pass draws the
 * previous result into a new pool buffer. setRoundId creates the filters and pool on the GL thread
 * before the id takes effect. release tears them down and sets the round back to -1, so later
 * frames pass through.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.warp.BodyWarpFilter;
import com.calvinia.muscle.editor.gl.shader.body.BrushFilter;

import java.util.List;

public class BellyEffect extends WarpEffectBase {

    private BodyWarpFilter bellyWarper;
    private BrushFilter bellyBrush;

    private int roundId = -1;

    private BufferPool bufferPool;

    public BellyEffect(FilterContext context) {
        super(context);
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inFrame, int width, int height) {
        FrameBuffer outFrame = inFrame;
        // On the pass-through paths the caller gets the input back with this extra reference; the
        // first pass below drops it again when it releases inFrame.
        outFrame.retain();

        if (roundId < 0) return outFrame;

        RoundBellyInfo roundBellyInfo = RoundPool.getInstance().getRoundBellyInfo(roundId);
        if (roundBellyInfo == null || roundBellyInfo.isEmpty()) {
            return outFrame;
        }

        List<RoundBellyInfo.AutoInfo> autoInfos = roundBellyInfo.getAutoInfos();
        List<RoundBellyInfo.ManualInfo> manualInfos = roundBellyInfo.getManualInfos();

        // Body data layout: element 0 is the number of detected people and the rest are their
        // points; e.g. {2, p...} gives targetSize 2 and a copy of the points without the count.
        float[] faceInfo = FaceDataManager.getInstance().getBodyData(roundId);

        int targetSize = 0;
        float[] allPointArray = null;
        if (faceInfo != null && faceInfo[0] > 0) {
            targetSize = (int) faceInfo[0];
            allPointArray = new float[faceInfo.length - 1];
            System.arraycopy(faceInfo, 1, allPointArray, 0, allPointArray.length);
        }

        if (allPointArray != null) {
            for (RoundBellyInfo.AutoInfo autoInfo : autoInfos) {
                // Settings for a person the detector does not report are skipped, e.g. targetIndex
                // 2 when only 2 people (indices 0 and 1) were found.
                if (autoInfo.targetIndex >= targetSize) {
                    continue;
                }

                bellyWarper.reset();
                bellyWarper.setSize(width, height);
                bellyWarper.setBellyIntensity(autoInfo.targetIndex, autoInfo.intensity);
                bellyWarper.setBodyPoints(allPointArray, autoInfo.targetIndex);

                outFrame = bufferPool.obtain(width, height);
                bufferPool.bind(outFrame);
                bellyWarper.draw(inFrame.getTextureId());
                bufferPool.unbind();
                // Releases the frame just read: the caller's input on the first pass, then each
                // earlier intermediate.
                inFrame.release();

                inFrame = outFrame;
            }
        }

        // Manual brushes do not depend on body detection, so they run even when no people were
        // found.
        for (RoundBellyInfo.ManualInfo manualInfo : manualInfos) {
            if (!manualInfo.adjusted()) {
                continue;
            }

            bellyBrush.setIntensity(manualInfo.intensity);
            // The brush takes a flipped vertical center, e.g. centerY 0.3 is sent as 0.7, and its
            // last argument scales with the radius (radius 0.1 gives 0.0196).
            bellyBrush.setBrush(manualInfo.centerX,
                    1 - manualInfo.centerY,
                    manualInfo.radius,
                    manualInfo.radius * 0.196f);
            bellyBrush.setSize(width, height);

            outFrame = bufferPool.obtain(width, height);
            bufferPool.bind(outFrame);
            bellyBrush.draw(inFrame.getTextureId(), null, null);
            bufferPool.unbind();
            inFrame.release();

            inFrame = outFrame;
        }

        return outFrame;
    }

    public void setRoundId(int roundId) {
        // initEffects and the new id run in the same GL task, so by the time applyFilter sees a
        // valid round id the filters and pool exist.
        runOnGl(() -> {
            initEffects();
            this.roundId = roundId;
        });
    }

    protected void initEffects() {
        if (bellyWarper == null) {
            bellyWarper = new BodyWarpFilter(gridSize);
        }

        if (bellyBrush == null) {
            bellyBrush = new BrushFilter();
        }

        bufferPool = FrameBufferFactory.getPool();
    }

    @Override
    public void release() {
        super.release();
        // With roundId back at -1, applyFilter returns its input untouched until setRoundId runs
        // again.
        roundId = -1;

        if (bellyWarper != null) {
            bellyWarper.release();
            bellyWarper = null;
        }
        if (bellyBrush != null) {
            bellyBrush.release();
            bellyBrush = null;
        }
        if (bufferPool != null) {
            bufferPool.release();
            bufferPool = null;
        }
    }
}
