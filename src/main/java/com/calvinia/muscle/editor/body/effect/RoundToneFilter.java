/*
 * Applies one round's tone and color adjustments. The values come from the RoundToneInfo
 * toneProgress map, which is found by roundIndex and keyed by integer ids. applyFilter visits the
 * keys in a fixed order and applies a step only when the key is present and its value differs from
 * that step's neutral value: 0 for keys 1700 and 1705, and 0.5 for the rest. Each step renders
 * into a fresh buffer from framePool and releases the previous one. setRoundIndex creates the
 * filters on the GL thread before the index takes effect, and release frees the filters and the
 * pool.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundToneInfo;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.p.n.adjust.AmbianceFilter;
import com.calvinia.muscle.editor.p.n.adjust.BlurEffect;
import com.calvinia.muscle.editor.p.n.adjust.BrightnessFilter;
import com.calvinia.muscle.editor.p.n.adjust.ColorBalanceEffect;
import com.calvinia.muscle.editor.p.n.adjust.ColorFilter;
import com.calvinia.muscle.editor.p.n.adjust.ContrastFilter;
import com.calvinia.muscle.editor.p.n.adjust.CurvesEffect;
import com.calvinia.muscle.editor.p.n.adjust.ExposureFilter;
import com.calvinia.muscle.editor.p.n.adjust.GrainEffect;
import com.calvinia.muscle.editor.p.n.adjust.GrainFilter;
import com.calvinia.muscle.editor.p.n.adjust.HueFilter;
import com.calvinia.muscle.editor.p.n.adjust.SaturationFilter;
import com.calvinia.muscle.editor.p.n.adjust.VignetteFilter;
import com.calvinia.muscle.editor.gl.program.warp.WarpFilter;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 滤镜
 */
public class RoundToneFilter extends AbstractFilter {
    /**
     * initFilters creates these fields lazily, and each one drives a step in applyFilter. The
     * setter called on a field, such as setExposure on toneCurveFilter, shows which adjustment it
     * makes.
     */
    private DrawFilter skinFilter;
    private ExposureFilter toneCurveFilter;
    private SaturationFilter midtoneFilter;
    private ContrastFilter contrastFilter;
    private GrainFilter shadowFilter;
    private AmbianceFilter exposureFilter;
    private ColorBalanceEffect saturationFilter;
    private HueFilter hueFilter;
    private BlurEffect sharpenFilter;
    private GrainEffect grainFilter;
    private BrightnessFilter levelsFilter;
    private ColorFilter colorFilter;
    private WarpFilter warpFilter;
    private VignetteFilter vignetteFilter;
    private CurvesEffect fadeFilter;

    @SuppressWarnings("unused")
    private FrameBuffer workTextureA;

    @SuppressWarnings("unused")
    private FrameBuffer workTextureB;

    /**
     * Supplies every intermediate buffer in applyFilter; releaseFilters releases it.
     */
    private BufferPool framePool;

    //RoundPool 中调色信息的索引
    private int roundIndex = -1;

    public RoundToneFilter(FilterContext filterContext) {
        super(filterContext);
    }


    /**
     * The filters are only created when null, so repeated calls keep the existing instances.
     */
    private void initFilters() {
        if (skinFilter == null) {
            skinFilter = new DrawFilter();
        }
        if (toneCurveFilter == null) {
            toneCurveFilter = new ExposureFilter();
        }
        if (midtoneFilter == null) {
            midtoneFilter = new SaturationFilter();
        }
        if (contrastFilter == null) {
            contrastFilter = new ContrastFilter();
        }
        if (shadowFilter == null) {
            shadowFilter = new GrainFilter();
        }
        if (exposureFilter == null) {
            exposureFilter = new AmbianceFilter();
        }
        if (saturationFilter == null) {
            saturationFilter = new ColorBalanceEffect();
        }
        if (hueFilter == null) {
            hueFilter = new HueFilter();
        }
        if (sharpenFilter == null) {
            sharpenFilter = new BlurEffect();
        }
        if (levelsFilter == null) {
            levelsFilter = new BrightnessFilter();
        }
        if (colorFilter == null) {
            colorFilter = new ColorFilter();
        }
        if (warpFilter == null) {
            warpFilter = new WarpFilter();
        }
        if (grainFilter == null) {
            grainFilter = new GrainEffect();
        }
        if (vignetteFilter == null) {
            vignetteFilter = new VignetteFilter();
        }
        if (fadeFilter == null) {
            fadeFilter = new CurvesEffect();
        }

        // Unlike the filters, the pool is fetched again on every call, which replaces the
        // reference held before.
        framePool = FrameBufferFactory.getPool();
    }

    /**
     * Each filter is released and then nulled, so a later initFilters builds fresh instances.
     */
    private void releaseFilters() {
        if (toneCurveFilter != null) {
            toneCurveFilter.release();
            toneCurveFilter = null;
        }
        if (midtoneFilter != null) {
            midtoneFilter.release();
            midtoneFilter = null;
        }
        if (contrastFilter != null) {
            contrastFilter.release();
            contrastFilter = null;
        }
        if (shadowFilter != null) {
            shadowFilter.release();
            shadowFilter = null;
        }
        if (exposureFilter != null) {
            exposureFilter.release();
            exposureFilter = null;
        }
        if (saturationFilter != null) {
            saturationFilter.release();
            saturationFilter = null;
        }
        if (hueFilter != null) {
            hueFilter.release();
            hueFilter = null;
        }
        if (sharpenFilter != null) {
            sharpenFilter.release();
            sharpenFilter = null;
        }
        if (levelsFilter != null) {
            levelsFilter.release();
            levelsFilter = null;
        }
        if (colorFilter != null) {
            colorFilter.release();
            colorFilter = null;
        }
        if (warpFilter != null) {
            warpFilter.release();
            warpFilter = null;
        }
        if (grainFilter != null) {
            grainFilter.release();
            grainFilter = null;
        }
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
        }
        if (fadeFilter != null) {
            fadeFilter.release();
            fadeFilter = null;
        }
        if (workTextureA != null) {
            workTextureA.release();
            workTextureA = null;
        }
        if (workTextureB != null) {
            workTextureB.release();
            workTextureB = null;
        }
        if (framePool != null) {
            framePool.release();
            framePool = null;
        }
    }


    /**
     * Creating the filters and setting the index happen in the same GL task, so a non-negative
     * index always comes with created filters.
     */
    public void setRoundIndex(final int index) {
        runOnGl(() -> {
            initFilters();
            roundIndex = index;
        });
    }

    @Override
    public void release() {
        super.release();
        // The base release runs first, and then every filter, work texture and the pool are freed.
        releaseFilters();
    }

    /**
     * @param input  传入的FrameBuffer
     * @param width  宽
     * @param height 高
     * @return 返回的FrameBuffer
     */
    @Override
    public FrameBuffer applyFilter(FrameBuffer input, int width, int height) {
        // Retained before any early return, so the caller always receives a buffer that holds one
        // reference for it. Each step releases the buffer it read from and hands over its output.
        input.retain();
        if (roundIndex < 0) {
            return input;
        }
        RoundToneInfo toneFilterInfo = RoundPool.getInstance().getRoundToneInfo(roundIndex);
        if (toneFilterInfo == null) {
            return input;
        }
        // A key missing from the map gives null from get, and that step is skipped.
        ConcurrentHashMap<Integer, Float> toneProgress = toneFilterInfo.getToneProgress();
        //按固定顺序依次叠加各项调色，数值等于默认值时跳过
        Float f = toneProgress.get(1701);
        // At the neutral 0.5 nothing is drawn, while a value such as 0.7 sets the exposure and
        // renders one pass.
        if (f != null && isDifferent(f, 0.5f)) {
            toneCurveFilter.setExposure(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            toneCurveFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1602);
        if (f != null && isDifferent(f, 0.5f)) {
            midtoneFilter.setSaturation(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            midtoneFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1601);
        if (f != null && isDifferent(f, 0.5f)) {
            contrastFilter.setContrast(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            contrastFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1700);
        // This step's neutral value is 0, so any non-zero grain value triggers a pass, sized to
        // the current image.
        if (f != null && isDifferent(f, 0f)) {
            shadowFilter.setGrain(f);
            shadowFilter.setImageSize(width, height);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            shadowFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        Float vignette = toneProgress.get(1706);
        if (vignette != null && isDifferent(vignette, 0.5F)) {
            vignetteFilter.setIntensity(vignette);
            vignetteFilter.setSize(width, height);
            // render takes buffers from the pool itself, so there is no explicit bind or unbind
            // around this step.
            FrameBuffer frameBuffer = vignetteFilter.render(framePool, input.getTextureId(),
                    GlUtils.vertexCoords, GlUtils.textureCoords);
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1605);
        if (f != null && isDifferent(f, 0.5f)) {
            exposureFilter.setAmbiance(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            exposureFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1606);
        if (f != null && isDifferent(f, 0.5f)) {
            // Keys 1606 and 1607 share saturationFilter, set with index 0 and 1 respectively, and
            // each one that differs from 0.5 costs its own draw.
            saturationFilter.setBalance(0, f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            saturationFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1607);
        if (f != null && isDifferent(f, 0.5f)) {
            saturationFilter.setBalance(1, f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            saturationFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        //两项共用同一个滤镜，只绘制一次
        Float shadow_gradient = toneProgress.get(1609);
        Float tone_edges = toneProgress.get(1702);
        boolean needProcess = false;
        // Range 1 and range 0 are set independently, one at its default back to neutral. A single
        // draw applies both if either one changed.
        if (shadow_gradient != null && isDifferent(shadow_gradient, 0.5f)) {
            hueFilter.setHueValue(1, shadow_gradient);
            needProcess = true;
        } else {
            hueFilter.setHueValue(1, 0.5f);
        }
        if (tone_edges != null && isDifferent(tone_edges, 0.5f)) {
            hueFilter.setHueValue(0, tone_edges);
            needProcess = true;
        } else {
            hueFilter.setHueValue(0, 0.5f);
        }
        // For example, with 1609 at 0.7 and 1702 missing, range 1 gets 0.7, range 0 stays at 0.5,
        // and one draw applies both. With both neutral, no draw happens.
        if (needProcess) {
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            hueFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        Float sharpen = toneProgress.get(1604);
        if (sharpen != null && isDifferent(sharpen, 0.5f)) {
            //大于0.5用sharpenFilter，小于0.5用grainFilter多遍绘制
            if (sharpen > 0.5f) {
                sharpenFilter.setBlurRadius(sharpen);
                sharpenFilter.setImageSize(width, height);
                FrameBuffer frameBuffer = framePool.obtain(width, height);
                framePool.bind(frameBuffer);
                sharpenFilter.draw(input.getTextureId());
                framePool.unbind();
                input.release();
                input = frameBuffer;
            } else {
                grainFilter.setImageSize(width, height);
                // Strength grows as sharpen drops below 0.5, e.g. 0.25 gives 0.4 and 0 gives 0.8.
                grainFilter.setGrainStrength((0.5f - sharpen) * 1.6f);
                // The count, truncated to int, sets the number of passes: the loop draws loopCount
                // + 1 times, e.g. a count of 2 gives passes 0, 1 and 2, each into its own buffer.
                int loopCount = (int) grainFilter.getGrainCount();
                for (int i = 0; i < loopCount + 1; i++) {
                    grainFilter.setGrainPass(Math.min(i, loopCount));
                    FrameBuffer frameBuffer = framePool.obtain(width, height);
                    framePool.bind(frameBuffer);
                    grainFilter.draw(input.getTextureId());
                    framePool.unbind();
                    input.release();
                    input = frameBuffer;
                }
            }
        }

        f = toneProgress.get(1600);
        if (f != null && isDifferent(f, 0.5f)) {
            levelsFilter.setBrightness(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            levelsFilter.draw(input.getTextureId());
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1603);
        if (f != null && isDifferent(f, 0.5f)) {
            // The warp is sized by srcWidth and srcHeight rather than by the width and height
            // passed in.
            warpFilter.setSize(srcWidth, srcHeight);
            // renderTexture returns a texture id, and colorFilter then blends that warped texture
            // with the unwarped input into a new buffer.
            int warpTexture = warpFilter.renderTexture(input.getTextureId(), GlUtils.vertexCoords,
                    GlUtils.textureCoords);
            colorFilter.setAmount(f);
            FrameBuffer frameBuffer = framePool.obtain(width, height);
            framePool.bind(frameBuffer);
            colorFilter.drawBlended(input.getTextureId(), warpTexture, GlUtils.vertexCoords,
                    GlUtils.textureCoords);
            framePool.unbind();
            input.release();
            input = frameBuffer;
        }

        f = toneProgress.get(1705);
        // Like key 1700, this step's neutral value is 0.
        if (f != null && isDifferent(f, 0f)) {
            fadeFilter.setStrength(f);
            fadeFilter.setImageSize(width, height);
            FrameBuffer frameBuffer = fadeFilter.render(framePool, input.getTextureId(),
                    GlUtils.vertexCoords, GlUtils.textureCoords);
            input.release();
            input = frameBuffer;
        }

        return input;
    }

    //存在变化
    private boolean isDifferent(float value, float target) {
        // Values within 1e-5 of the neutral count as unchanged.
        return Math.abs(value - target) > 1.0E-5F;
    }

    public void setActive(boolean active) {
    }
}
