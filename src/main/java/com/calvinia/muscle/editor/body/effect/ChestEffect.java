/*
 * Applies chest reshaping for the round chosen by setRoundId, as a chain of offscreen GPU passes.
 * applyFilter reads the round's chest settings from RoundPool and the body points from
 * FaceDataManager. It draws one warp pass for each detected person whose auto intensity is
 * non-zero, then one BreastMask brush pass for each non-zero manual setting, and each pass reads
 * the previous result. setRoundId creates the filters and pool on the GL thread before applying
 * the id. release frees them and resets the round, so frames pass through.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.model.image.RoundChestInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.warp.BodyWarpFilter;
import com.calvinia.muscle.editor.gl.shader.body.BreastMask;

import java.util.List;

public class ChestEffect extends WarpEffectBase {

    protected BodyWarpFilter chestWarper;
    private BreastMask chestBrush;

    private BufferPool bufferPool;
    private int roundId = -1;

    public ChestEffect(FilterContext context) {
        super(context);
    }

    private void initEffects() {
        if (chestWarper == null) {
            chestWarper = new BodyWarpFilter(gridSize);
        }
        if (chestBrush == null) {
            chestBrush = new BreastMask();
        }
        if (bufferPool == null) {
            bufferPool = FrameBufferFactory.getPool();
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer inFrame, int width, int height) {
        FrameBuffer outFrame = inFrame;
        // Pass-through paths hand back the input with this extra reference; the first pass drops
        // it again when it releases inFrame.
        outFrame.retain();
        if (roundId < 0) return outFrame;

        RoundChestInfo roundChestInfo = RoundPool.getInstance().getRoundChestInfo(roundId);
        if (roundChestInfo == null) {
            return outFrame;
        }

        float[] faceInfo = FaceDataManager.getInstance().getBodyData(roundId);

        int targetSize = 0;
        float[] allPointArray = null;
        // Element 0 is the number of detected people and the rest are their points. A count of 0
        // or no data leaves allPointArray null and skips every auto pass, while manual passes
        // still run.
        if (faceInfo != null && faceInfo[0] > 0) {
            targetSize = (int) faceInfo[0];
            allPointArray = new float[faceInfo.length - 1];
            System.arraycopy(faceInfo, 1, allPointArray, 0, allPointArray.length);
        }

        if (allPointArray != null) {
            List<RoundChestInfo.AutoInfo> autoInfos = roundChestInfo.getAutoInfos();
            for (int i = 0; i < autoInfos.size(); i++) {
                RoundChestInfo.AutoInfo autoInfo = autoInfos.get(i);
                // Settings for people the detector does not report are ignored, e.g. targetIndex 1
                // when only one person was found.
                if (autoInfo.targetIndex >= targetSize) {
                    continue;
                }
                // Intensities within 0.00001 of zero are treated as unset and draw no pass.
                if (Math.abs(autoInfo.intensity - 0) < 0.00001f) {
                    continue;
                }

                chestWarper.reset();
                chestWarper.setSize(width, height);
                chestWarper.setChestIntensity(autoInfo.targetIndex, autoInfo.intensity);
                chestWarper.setBodyPoints(allPointArray, autoInfo.targetIndex);

                outFrame = bufferPool.obtain(width, height);
                bufferPool.bind(outFrame);
                chestWarper.draw(inFrame.getTextureId());
                bufferPool.unbind();
                // Frees the frame just read: the caller's input on the first pass, then each
                // earlier intermediate.
                inFrame.release();

                inFrame = outFrame;
            }
        }
        // Manual brushes do not depend on body detection, so they run even when no people were
        // found.
        for (RoundChestInfo.ManualInfo manualInfo : roundChestInfo.manualInfos) {
            if (Math.abs(manualInfo.intensity - 0) < 0.00001f) {
                continue;
            }

            chestBrush.setIntensity(manualInfo.intensity);
            // The brush's vertical center is flipped, e.g. centerY 0.25 is sent as 0.75.
            chestBrush.setBrush(manualInfo.centerX,
                    1 - manualInfo.centerY,
                    manualInfo.radius);
            chestBrush.setSize(width, height);

            outFrame = bufferPool.obtain(width, height);
            bufferPool.bind(outFrame);
            chestBrush.draw(inFrame.getTextureId(), null, null);
            bufferPool.unbind();
            inFrame.release();

            inFrame = outFrame;
        }

        return outFrame;
    }

    public void setRoundId(int roundId) {
        runOnGl(() -> {
            // The id is set after initEffects in one GL task, so by the time applyFilter sees it
            // the filters exist.
            initEffects();
            this.roundId = roundId;
        });
    }

    @Override
    public void release() {
        super.release();
        // With the round at -1, applyFilter returns its input unchanged until setRoundId runs
        // again.
        roundId = -1;

        if (chestWarper != null) {
            chestWarper.release();
            chestWarper = null;
        }
        if (chestBrush != null) {
            chestBrush.release();
            chestBrush = null;
        }
        if (bufferPool != null) {
            bufferPool.release();
            bufferPool = null;
        }
    }
}
