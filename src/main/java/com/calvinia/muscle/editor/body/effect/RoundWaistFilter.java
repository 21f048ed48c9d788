/*
 * Slims the waist for one round of editing, using the RoundPool entry chosen by roundIndex. For
 * each automatic entry whose target exists and whose intensity for its selected mode is non-zero,
 * it runs a LegsWarpFilter pass. It then runs a manual slim pass for each manual entry with
 * non-zero intensity. Passes chain through buffers from framePool, and each pass releases its
 * input once drawn. setRoundIndex creates the tools on the GL thread before the index takes
 * effect, and release resets the index and frees everything.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundWaistInfo;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.filter.body.LegsWarpFilter;
import com.calvinia.muscle.editor.gl.filter.body.ManualSlimFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.List;

public class RoundWaistFilter extends WarpEffectBase {

    /**
     * Built with gridSize, which this class inherits.
     */
    protected LegsWarpFilter waistSlimmer;

    //手动美型滤镜
    protected ManualSlimFilter manualSlimFilter;
    protected DrawFilter skinFilter;

    private BufferPool framePool;

    //RoundPool 中腰部信息的索引
    private int roundIndex = -1;


    public RoundWaistFilter(FilterContext filterContext) {
        super(filterContext);
    }

    /**
     * The null checks make repeated setRoundIndex calls reuse the existing tools.
     */
    private void initTools() {
        if (waistSlimmer == null) {
            waistSlimmer = new LegsWarpFilter(gridSize);
        }
        if (skinFilter == null) {
            skinFilter = new DrawFilter();
        }
        if (manualSlimFilter == null) {
            manualSlimFilter = new ManualSlimFilter();
        }
        if (framePool == null) {
            framePool = FrameBufferFactory.getPool();
        }
    }

    /**
     * @param input  传入的FrameBuffer
     * @param width  宽
     * @param height 高
     * @return 返回的FrameBuffer
     */
    @Override
    public FrameBuffer applyFilter(final FrameBuffer input, final int width, final int height) {

        // The input is retained on both paths, so the caller always receives one reference it must
        // release.
        if (roundIndex < 0) {
            input.retain();
            return input;
        }
        FrameBuffer currentTexture = input;
        currentTexture.retain();
        RoundWaistInfo waistInfo = RoundPool.getInstance().getRoundWaistInfo(roundIndex);
        if (waistInfo == null || waistInfo.isInfosEmpty()) {
            return currentTexture;
        }

        List<RoundWaistInfo.AutoSlim> autoInfos = waistInfo.getAutoInfos();
        List<RoundWaistInfo.ManualSlim> manualInfos = waistInfo.getManualInfos();
        // The face data is looked up by the entry's roundId, not by roundIndex.
        float[] infos = FaceDataManager.getInstance().getData(waistInfo.roundId);
        //自动美型
        if (infos != null && infos[0] > 0) {
            // This is the target count, e.g. a value of 2 allows targets 0 and 1 and skips any
            // entry with targetIndex 2 or more.
            int length = (int) infos[0];
            // Every value after the count is copied, and setPoints is then given the whole array
            // along with the target index.
            float[] points = new float[infos.length - 1];
            System.arraycopy(infos, 1, points, 0, points.length);
            for (int i = 0; i < autoInfos.size(); i++) {
                RoundWaistInfo.AutoSlim autoSlimInfo = autoInfos.get(i);
                if (autoSlimInfo.targetIndex >= length) {
                    continue;
                }

                // The intensity array is indexed by the entry's mode, so only the value for the
                // current mode decides whether the pass runs.
                if (Math.abs(autoSlimInfo.getAutoIntensity()[autoSlimInfo.getAutoMode()]) < 0.000001F) {
                    continue;
                }
                waistSlimmer.reset();
                waistSlimmer.setSize(width, height);
                waistSlimmer.setMode(autoSlimInfo.getAutoMode());
                waistSlimmer.setTargetIntensity(autoSlimInfo.targetIndex, autoSlimInfo.getAutoIntensity()[autoSlimInfo.getAutoMode()]);
                waistSlimmer.setPoints(points, autoSlimInfo.targetIndex, 0);

                // Rendering into a fresh pooled buffer comes before releasing currentTexture,
                // because the draw reads from it.
                FrameBuffer frameBuffer = framePool.obtain(width, height);
                framePool.bind(frameBuffer);
                waistSlimmer.draw(currentTexture.getTextureId());
                framePool.unbind();
                currentTexture.release();
                currentTexture = frameBuffer;
            }
        }

        //手动美型
        for (int manualIndex = 0; manualIndex < manualInfos.size(); manualIndex++) {
            RoundWaistInfo.ManualSlim manualSlimFilterInfo = manualInfos.get(manualIndex);
            // Only intensities more than 1e-5 away from zero cost a pass.
            if (Math.abs(manualSlimFilterInfo.intensity - 0f) > 0.00001f) {
                manualSlimFilter.setParams(width, height, manualSlimFilterInfo.slimRect, manualSlimFilterInfo.radian, manualSlimFilterInfo.intensity);
                FrameBuffer frameBuffer = framePool.obtain(width, height);
                framePool.bind(frameBuffer);
                manualSlimFilter.draw(currentTexture.getTextureId());
                framePool.unbind();
                currentTexture.release();
                currentTexture = frameBuffer;
            }
        }


        // This is the retained input if no pass ran, or otherwise the last pass's output.
        return currentTexture;
    }

    /**
     * Creating the tools and setting the index happen together in the queued GL task.
     */
    public void setRoundIndex(final int index) {
        runOnGl(() -> {
            initTools();
            roundIndex = index;

        });

    }

    @Override
    public void release() {
        super.release();
        // Resetting the index makes applyFilter pass its input straight through after release.
        roundIndex = -1;
        if (waistSlimmer != null) {
            waistSlimmer.release();
            waistSlimmer = null;
        }
        if (manualSlimFilter != null) {
            manualSlimFilter.release();
            manualSlimFilter = null;
        }
        if (skinFilter != null) {
            skinFilter.release();
            skinFilter = null;
        }
        if (framePool != null) {
            framePool.release();
            framePool = null;
        }
    }


}
