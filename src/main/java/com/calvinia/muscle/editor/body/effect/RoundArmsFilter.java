/*
 * Reshapes the arms for one round of editing, taking its settings from the RoundPool entry chosen
 * by roundIndex. applyFilter first runs an automatic slim pass for each adjusted target, using
 * that target's block of detected points from FaceDataManager. It then runs a manual slim pass for
 * each manual entry whose intensity is not zero. Each pass renders into a pooled frame buffer and
 * releases the one before it. setRoundIndex has to run before applyFilter changes anything, and
 * release sets the filter back to pass-through.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bean.RoundArmsInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.program.slim.ArmSlimFilter;
import com.calvinia.muscle.editor.gl.filter.body.ManualSlimFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.List;

public class RoundArmsFilter extends AbstractFilter {
    /**
     * Drives the automatic per-target pass; created by initTools and freed by release.
     */
    private ArmSlimFilter autoArmFilter;
    //手动美型滤镜
    protected ManualSlimFilter manualArmFilter;
    //RoundPool 中手臂信息的索引
    private int roundIndex = -1;
    /**
     * Pool that supplies every intermediate frame buffer; it is owned here and released in
     * release.
     */
    private BufferPool framePool;

    public RoundArmsFilter(FilterContext filterContext) {
        super(filterContext);
    }

    /**
     * initTools and the index update run together in the task queued by runOnGl, so the index only
     * becomes non-negative once the tools exist.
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
        // With the index back at -1, a later applyFilter returns its input untouched instead of
        // touching the nulled tools.
        roundIndex = -1;
        if (autoArmFilter != null) {
            autoArmFilter.release();
            autoArmFilter = null;
        }
        if (manualArmFilter != null) {
            manualArmFilter.release();
            manualArmFilter = null;
        }

        if (framePool != null) {
            framePool.release();
            framePool = null;
        }
    }

    /**
     * The null checks let repeated setRoundIndex calls reuse existing tools rather than create new
     * ones.
     */
    protected void initTools() {
        if (autoArmFilter == null) {
            autoArmFilter = new ArmSlimFilter();
        }
        if (manualArmFilter == null) {
            manualArmFilter = new ManualSlimFilter();
        }
        if (framePool == null) {
            framePool = FrameBufferFactory.getPool();
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer input, int width, int height) {
        // Retained before any early return, so every path hands the caller a buffer that holds one
        // reference for it. Each pass below releases the previous buffer only after it has
        // rendered from it.
        input.retain();

        if (roundIndex < 0) {
            return input;
        }

        RoundArmsInfo roundArmsInfo = RoundPool.getInstance().getRoundArmsInfo(roundIndex);
        if (roundArmsInfo == null || roundArmsInfo.isEmpty()) {
            return input;
        }

        FrameBuffer tmp = input;

        List<RoundArmsInfo.ManualInfo> manualInfos = roundArmsInfo.getManualInfos();
        List<RoundArmsInfo.AutoInfo> autoInfos = roundArmsInfo.getAutoInfos();

        float[] faceInfos = FaceDataManager.getInstance().getData(roundIndex);
        // The first value counts the detected targets, so a zero count skips every automatic pass.
        if (faceInfos != null && faceInfos[0] > 0) {
            //每个目标占 34 个数值，首位为数量
            float[] points = new float[34];
            for (RoundArmsInfo.AutoInfo autoInfo : autoInfos) {
                if (!autoInfo.isAdjusted()) {
                    continue;
                }
                //取出该目标的点位数据
                System.arraycopy(faceInfos, autoInfo.targetIndex * 34 + 1, points, 0, 34);
                // reset is called for each target, and then all parameters are set again from that
                // target's AutoInfo.
                autoArmFilter.reset();
                autoArmFilter.setSize(width, height);
                autoArmFilter.setLeftArmRadius(autoInfo.targetIndex, autoInfo.leftArmRadius);
                autoArmFilter.setRightArmRadius(autoInfo.targetIndex, autoInfo.rightArmRadius);
                autoArmFilter.setLeftForearmIntensity(autoInfo.leftForearmIntensity);
                autoArmFilter.setLeftUpperarmIntensity(autoInfo.leftUpperarmIntensity);
                autoArmFilter.setRightForearmIntensity(autoInfo.rightForearmIntensity);
                autoArmFilter.setRightUpperarmIntensity(autoInfo.rightUpperarmIntensity);
                autoArmFilter.setPoints(points);
                FrameBuffer frameBuffer = autoArmFilter.render(tmp.getTextureId(), width, height, framePool);
                // The render has already read from tmp, so releasing it here drops the reference
                // this method holds.
                tmp.release();
                tmp = frameBuffer;
            }
        }

        for (int manualIndex = 0; manualIndex < manualInfos.size(); manualIndex++) {
            RoundArmsInfo.ManualInfo armsManualFilterInfo = manualInfos.get(manualIndex);
            // An intensity within 1e-5 of zero gets no pass and no new buffer.
            if (Math.abs(armsManualFilterInfo.intensity - 0f) < 0.00001f) {
                continue;
            }
            manualArmFilter.setParams(width, height, armsManualFilterInfo.slimRect, armsManualFilterInfo.radian
                    , armsManualFilterInfo.intensity);
            // A fresh pooled buffer is bound as the draw target, and the previous buffer is
            // released only after the draw has read it.
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            manualArmFilter.draw(tmp.getTextureId());
            framePool.unbind();
            tmp.release();
            tmp = frameBuffer;
        }

        // This is either the retained input, when no pass ran, or the last pass's output.
        return tmp;
    }


}
