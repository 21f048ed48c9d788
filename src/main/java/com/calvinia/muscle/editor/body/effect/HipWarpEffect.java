/*
 * Reshapes hips in two stages: an automatic pass driven by pose points, then one pass per manual
 * region. setRoundId queues creation of both filters and the pool ahead of the id. applyFilter
 * reads the round's settings from RoundPool and the pose data from FaceDataManager. The automatic
 * pass runs only when pose data exists and its leading value is positive. The manual passes chain
 * on its output, each drawing into a new pooled buffer and releasing the previous one. A missing
 * or empty round returns the source unchanged.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.body.AutoWarpFilter;
import com.calvinia.muscle.editor.render.shader.body.ManualWarpFilter;

public class HipWarpEffect extends WarpEffectBase {

    private int roundId = -1;
    private AutoWarpFilter autoWarpFilter;
    private ManualWarpFilter manualWarpFilter;
    private BufferPool texturePool;

    public HipWarpEffect(FilterContext context) {
        super(context);
    }

    private void initFilters() {
        if (autoWarpFilter == null) {
            autoWarpFilter = new AutoWarpFilter();
        }
        if (manualWarpFilter == null) {
            manualWarpFilter = new ManualWarpFilter();
        }
        if (texturePool == null) {
            texturePool = FrameBufferFactory.getPool();
        }
    }

    @Override
    public FrameBuffer applyFilter(final FrameBuffer src, final int w, final int h) {
        // This retained reference is what the pass-through returns give back. It is also what the
        // first release in the chain gives back, either src.release() or the first
        // frameBuffer.release().
        src.retain();

        if (roundId < 0) {
            return src;
        }
        RoundHipInfo roundHipInfo = RoundPool.getInstance().getRoundHipInfo(roundId);
        if (roundHipInfo == null) {
            return src;
        }
        if (roundHipInfo.isEmpty()) {
            return src;
        }
        // The leading value, cast to int, goes to setPosePoints next to the values after it. For
        // example, an array of length 1 + n yields a points array of n.
        float[] hipData = FaceDataManager.getInstance().getPosePoints(roundId);
        FrameBuffer frameBuffer = src;
        if (hipData != null && hipData[0] > 0) {
            // 调整自动臀部
            float[] points = new float[hipData.length - 1];
            System.arraycopy(hipData, 1, points, 0, points.length);
            // Each auto entry only configures autoWarpFilter. The single draw comes after the
            // loop, so every entry is set before rendering.
            for (RoundHipInfo.AutoInfo info : roundHipInfo.getAutoInfos()) {
                autoWarpFilter.prepare();
                autoWarpFilter.setSize(w, h);
                autoWarpFilter.setPosePoints(points, (int) hipData[0]);
                autoWarpFilter.setIntensity(info.leftIntensity, info.rightIntensity, info.targetIndex);
            }
            // 渲染调整效果
            frameBuffer = texturePool.obtain(w, h);
            texturePool.bind(frameBuffer);
            autoWarpFilter.draw(src.getTextureId());
            texturePool.unbind();
            src.release();
        }
        // 调整手动臀部
        for (RoundHipInfo.ManualInfo info : roundHipInfo.getManualInfos()) {
            manualWarpFilter.centerX = info.centerX;
            manualWarpFilter.centerY = info.centerY;
            // Width and height are scaled by 1.41 before they reach the filter, so a stored 100 x
            // 50 region is drawn as 141 x 70.5.
            manualWarpFilter.width = info.width * 1.41f;
            manualWarpFilter.height = info.height * 1.41f;
            manualWarpFilter.radian = info.radian;
            manualWarpFilter.leftIntensity = info.leftIntensity;
            manualWarpFilter.rightIntensity = info.rightIntensity;
            // 渲染调整效果
            FrameBuffer manualTexture = texturePool.obtain(w, h);
            texturePool.bind(manualTexture);
            manualWarpFilter.draw(frameBuffer.getTextureId(), w, h);
            texturePool.unbind();
            // The previous buffer is released only after the draw has read it. On the first manual
            // pass that buffer may be src.
            frameBuffer.release();
            frameBuffer = manualTexture;
        }

        return frameBuffer;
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
        if (autoWarpFilter != null) {
            autoWarpFilter.release();
            autoWarpFilter = null;
        }
        if (manualWarpFilter != null) {
            manualWarpFilter.release();
            manualWarpFilter = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
    }

}
