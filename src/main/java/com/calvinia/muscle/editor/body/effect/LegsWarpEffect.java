/*
 * Slims legs for each person from pose points and then inside manual regions, chaining pooled
 * buffers so each pass reads the previous result. setRoundId queues creation of both filters and
 * the pool before the id. applyFilter reads the round's settings from RoundPool and the pose data
 * from FaceDataManager. Automatic entries run only when the pose data's leading person count is
 * positive. Entries for persons past that count, or with near-zero intensity, are skipped. Manual
 * entries run whatever the pose data holds. A missing or empty round returns the source unchanged.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.body.LegsManualFilter;
import com.calvinia.muscle.editor.gl.filter.body.LegsWarpFilter;

import java.util.List;

public class LegsWarpEffect extends WarpEffectBase {

    private int roundId = -1;
    private LegsWarpFilter legsWarpFilter;
    private LegsManualFilter legsManualFilter;
    private BufferPool texturePool;

    public LegsWarpEffect(FilterContext context) {
        super(context);
    }

    private void initFilters() {
        if (legsWarpFilter == null) {
            // gridSize is read only when this filter is first built, so a setGridSize call after
            // the first setRoundId does not change the existing filter.
            legsWarpFilter = new LegsWarpFilter(gridSize);
        }
        if (legsManualFilter == null) {
            legsManualFilter = new LegsManualFilter();
        }
        if (texturePool == null) {
            texturePool = FrameBufferFactory.getPool();
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // The extra reference covers the pass-through returns. It also covers the first
        // textureId.release() in either loop, where textureId is still src.
        src.retain();

        if (roundId < 0) {
            return src;
        }

        RoundLegsInfo roundLegsInfo = RoundPool.getInstance()
                .getRoundLegsInfo(roundId);
        if (roundLegsInfo == null
                || roundLegsInfo.isEmpty()) {
            return src;
        }

        List<RoundLegsInfo.AutoInfo> personInfos = roundLegsInfo.getAutoInfos();
        List<RoundLegsInfo.ManualInfo> manualInfos = roundLegsInfo.getManualInfos();

        //识别脸部和姿态
        FrameBuffer textureId = src;
        float[] poseData = FaceDataManager.getInstance().getPosePoints(roundId);
        boolean hasPose = poseData != null && poseData[0] > 0;
        if (hasPose) {
            // For example, poseData {2, p0, p1, ...} gives personCount 2, and pointDate holds
            // everything after the first value.
            int personCount = (int) poseData[0];

            float[] pointDate = new float[poseData.length - 1];
            System.arraycopy(
                    poseData, 1,
                    pointDate, 0,
                    pointDate.length);
            int targetIndex = 0;

            for (int i = 0; i < personInfos.size(); i++) {
                RoundLegsInfo.AutoInfo personInfo = personInfos.get(i);
                targetIndex = personInfo.targetIndex;
                // With personCount 2, a targetIndex of 2 or more has no points and is skipped.
                if (targetIndex >= personCount) {//防止数据溢出
                    continue;
                }
                //腿瘦身力度
                if (Math.abs(personInfo.intensity - 0) < 0.00001f) {
                    continue;
                }
                legsWarpFilter.prepare();
                legsWarpFilter.setSize(w, h);
                legsWarpFilter.setIntensity(personInfo.targetIndex, personInfo.intensity);
                // setPosePoints receives the whole point array plus targetIndex rather than a
                // per-person slice.
                legsWarpFilter.setPosePoints(pointDate, targetIndex, 0);

                // Each person gets its own pooled buffer, drawn from the previous one, and the
                // previous one is released afterwards.
                FrameBuffer temp = texturePool.obtain(w, h);
                texturePool.bind(temp);
                legsWarpFilter.draw(textureId.getTextureId());
                texturePool.unbind();
                textureId.release();
                textureId = temp;

            }
        }

        //处理手动套索逻辑
        for (RoundLegsInfo.ManualInfo manualInfo : manualInfos) {
            //腿瘦身力度
            if (!(Math.abs(manualInfo.intensity - 0) > 0.00001f)) {
                // The test is written as not-greater-than, so an intensity magnitude of 0.00001 or
                // less skips the region.
                continue;
            }

            // Each region passes its own rect, angle and intensity, so the filter is reconfigured
            // before every draw.
            legsManualFilter.setParams(w, h, manualInfo.rect, manualInfo.radian, manualInfo.intensity);

            FrameBuffer temp = texturePool.obtain(w, h);
            texturePool.bind(temp);
            legsManualFilter.draw(textureId.getTextureId());
            texturePool.unbind();
            textureId.release();
            textureId = temp;
        }

        return textureId;
    }

    public void setRoundId(int roundId) {
        runOnGl(() -> {
            initFilters();
            this.roundId = roundId;
        });

    }

    @Override
    public void release() {
        super.release();
        // Resetting the id makes applyFilter pass frames through after release, until setRoundId
        // runs again.
        roundId = -1;
        if (legsWarpFilter != null) {
            legsWarpFilter.release();
            legsWarpFilter = null;
        }
        if (legsManualFilter != null) {
            legsManualFilter.destroy();
            legsManualFilter = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
    }

}
