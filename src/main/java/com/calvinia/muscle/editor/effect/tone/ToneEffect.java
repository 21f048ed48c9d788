/*
 * Applies colour adjustments and an optional image overlay to a frame, drawing into buffers taken
 * from the shared BufferPool. applyFilter runs applyTone, which walks a fixed chain of adjustment
 * stages, each driven by one toneProgress key and skipped while its value sits at its neutral
 * point, and then applyTexture, which overlays a loaded image and, when a mask is loaded, blends
 * the mask over that result. Setters post their changes with runOnGl or runOnGlFirst instead of
 * writing fields directly, and the filters, textures and pool reference are created lazily inside
 * those tasks. Intermediate buffers are recycled as the chain advances, while the caller's input
 * buffer is not recycled by the code here.
 */
package com.calvinia.muscle.editor.effect.tone;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prilaren.utils.EncryptShaderUtil;
import com.calvinia.muscle.editor.model.ToneEditInfo;
import com.calvinia.muscle.editor.render.blend.BlendFilter;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.IntensityExposureFilter;
import com.calvinia.muscle.editor.gl.TexelOffsetFilter;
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

/**
 * 调色效果
 */
public class ToneEffect extends AbstractFilter {

    /**
     * Both flags are written on the GL thread through their setters; when set, the matching stage
     * hands its input straight through.
     */
    private boolean toneBypassed;
    private boolean textureBypassed;
    private ToneEditInfo toneInfo;//调色数据
    private BufferPool renderTargets;

    private ExposureFilter highlightEffect;//高光
    private SaturationFilter shadowEffect;//阴影
    private ContrastFilter hueEffect;//色相
    private GrainFilter saturationEffect;//饱和度
    private AmbianceFilter contrastEffect;//对比度
    private ColorBalanceEffect colorBalanceEffect;//色彩平衡 0和1
    private HueFilter vignetteEffect;//暗角 0和1
    private BlurEffect blurEffect;//鲜明度
    private GrainEffect grainEffect;//细粒
    private BrightnessFilter sharpenEffect;//圆满
    private ColorFilter glowEffect;//光晕
    private TexelOffsetFilter blurPassEffect;
    private CurvesEffect curvesEffect;  //曲线

    private IntensityExposureFilter overlayEffect;//纹理叠加
    private BlendFilter maskEffect;
    private int textureId = -1;//纹理图
    private float textureStrength;//纹理强度
    /**
     * -1 means no mask image is loaded; applyTexture only blends a mask when this holds a texture.
     */
    private int maskTextureId = -1;
    private float maskStrength;//蒙版强度

    public ToneEffect(FilterContext context) {
        super(context);
    }

    /**
     * Creates only the filters that are still null, so repeated calls are cheap, and refreshes the
     * pool reference; setToneInfo runs it just before storing toneInfo, which is what lets
     * applyTone use these filters once toneInfo is set.
     */
    private void initEffects() {
        if (highlightEffect == null) highlightEffect = new ExposureFilter();
        if (shadowEffect == null) shadowEffect = new SaturationFilter();
        if (hueEffect == null) hueEffect = new ContrastFilter();
        if (saturationEffect == null) saturationEffect = new GrainFilter();
        if (contrastEffect == null) contrastEffect = new AmbianceFilter();
        if (colorBalanceEffect == null) colorBalanceEffect = new ColorBalanceEffect();
        if (vignetteEffect == null) vignetteEffect = new HueFilter();
        if (blurEffect == null) blurEffect = new BlurEffect();
        if (sharpenEffect == null) sharpenEffect = new BrightnessFilter();
        if (glowEffect == null) glowEffect = new ColorFilter();
        if (blurPassEffect == null) blurPassEffect = new TexelOffsetFilter();
        if (grainEffect == null) grainEffect = new GrainEffect();
        if (curvesEffect == null) curvesEffect = new CurvesEffect();
        renderTargets = SharedRegistry.getBufferPool();
    }

    private void initOverlay() {
        if (overlayEffect == null) overlayEffect = new IntensityExposureFilter();
        renderTargets = SharedRegistry.getBufferPool();
    }

    /**
     * BlendFilter takes its mode in the constructor, so a different style is met by releasing the
     * old filter, along with any mask texture, and building a new one; a filter with the same mode
     * is reused.
     */
    private void prepareMask(int style) {
        if (maskEffect == null || maskEffect.blendMode != style) {
            releaseMask(true);
            maskEffect = new BlendFilter(style);
        }
        renderTargets = SharedRegistry.getBufferPool();
    }

    private void releaseEffects() {
        if (highlightEffect != null) {
            highlightEffect.release();
            highlightEffect = null;
        }
        if (shadowEffect != null) {
            shadowEffect.release();
            shadowEffect = null;
        }
        if (hueEffect != null) {
            hueEffect.release();
            hueEffect = null;
        }
        if (saturationEffect != null) {
            saturationEffect.release();
            saturationEffect = null;
        }
        if (contrastEffect != null) {
            contrastEffect.release();
            contrastEffect = null;
        }
        if (colorBalanceEffect != null) {
            colorBalanceEffect.release();
            colorBalanceEffect = null;
        }
        if (vignetteEffect != null) {
            vignetteEffect.release();
            vignetteEffect = null;
        }
        if (blurEffect != null) {
            blurEffect.release();
            blurEffect = null;
        }
        if (sharpenEffect != null) {
            sharpenEffect.release();
            sharpenEffect = null;
        }
        if (glowEffect != null) {
            glowEffect.release();
            glowEffect = null;
        }
        if (blurPassEffect != null) {
            blurPassEffect.release();
            blurPassEffect = null;
        }
        if (grainEffect != null) {
            grainEffect.release();
            grainEffect = null;
        }
        if (curvesEffect != null) {
            curvesEffect.release();
            curvesEffect = null;
        }
    }

    /**
     * With releaseFilter false only the image texture is deleted and the overlay filter is kept
     * for the next image, as loadTexture does; release() passes true to drop both.
     */
    private void releaseTexture(boolean releaseFilter) {
        if (textureId != -1) {
            GlUtils.deleteTexture(textureId);
            textureId = -1;
        }
        if (releaseFilter && overlayEffect != null) {
            overlayEffect.release();
            overlayEffect = null;
        }
    }

    /**
     * Same split as releaseTexture: loadMaskTexture passes false to swap images, while prepareMask
     * and release pass true to drop the BlendFilter as well.
     */
    public void releaseMask(boolean releaseFilter) {
        if (maskTextureId != -1) {
            GlUtils.deleteTexture(maskTextureId);
            maskTextureId = -1;
        }
        if (releaseFilter && maskEffect != null) {
            maskEffect.release();
            maskEffect = null;
        }
    }

    public void setToneBypassed(boolean toneBypassed) {
        runOnGl(() -> this.toneBypassed = toneBypassed);
    }

    public void setTextureBypassed(boolean textureBypassed) {
        runOnGl(() -> this.textureBypassed = textureBypassed);
    }

    public void setToneInfo(ToneEditInfo toneInfo) {
        runOnGl(() -> {
            initEffects();
            this.toneInfo = toneInfo;
        });
    }

    /**
     * Returns the input itself when bypassed or without tone data; otherwise it returns the last
     * active stage's output, or still the input when every value is at its neutral point.
     */
    private FrameBuffer applyTone(FrameBuffer input, int width, int height) {
        if (toneBypassed || toneInfo == null) {
            return input;
        }
        FrameBuffer dst;
        FrameBuffer src = input;
        // Each stage below follows one pattern: draw src into a freshly obtained buffer, recycle
        // src only if it is an intermediate rather than the caller's input, then make the new
        // buffer src. The order of the stages is the order in which the effects stack.
        Float highlight = toneInfo.toneProgress.get(1701);
        if (highlight != null && isDifferent(highlight, 0.5f)) {
            highlightEffect.setExposure(highlight);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            highlightEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float shadow = toneInfo.toneProgress.get(1602);
        if (shadow != null && isDifferent(shadow, 0.5f)) {
            shadowEffect.setSaturation(shadow);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            shadowEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float hue = toneInfo.toneProgress.get(1601);
        if (hue != null && isDifferent(hue, 0.5f)) {
            hueEffect.setContrast(hue);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            hueEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float saturation = toneInfo.toneProgress.get(1700);
        // This stage's neutral value is 0 rather than 0.5, and the filter is also given the frame
        // size.
        if (saturation != null && isDifferent(saturation, 0f)) {
            saturationEffect.setGrain(saturation);
            saturationEffect.setImageSize(width, height);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            saturationEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float contrast = toneInfo.toneProgress.get(1605);
        if (contrast != null && isDifferent(contrast, 0.5f)) {
            contrastEffect.setAmbiance(contrast);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            contrastEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float clearness0 = toneInfo.toneProgress.get(1606);
        if (clearness0 != null && isDifferent(clearness0, 0.5f)) {
            // colorBalanceEffect serves keys 1606 and 1607 with balance index 0 and 1, and each
            // active key costs its own draw.
            colorBalanceEffect.setBalance(0, clearness0);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            colorBalanceEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float clearness1 = toneInfo.toneProgress.get(1607);
        if (clearness1 != null && isDifferent(clearness1, 0.5f)) {
            colorBalanceEffect.setBalance(1, clearness1);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            colorBalanceEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float vignetteBrightness = toneInfo.toneProgress.get(1609);
        Float vignetteRange = toneInfo.toneProgress.get(1702);
        // Both values feed a single draw. A value at its default is set back to neutral.
        boolean sBrightness = vignetteBrightness != null && isDifferent(vignetteBrightness, 0.5f);
        boolean sRange = vignetteRange != null && isDifferent(vignetteRange, 0.5f);
        // Writing the neutral value every frame matters because the filter keeps its last values:
        // without it, a value set on an earlier frame would still apply after its key returned to
        // 0.5 while the other key stays active.
        if (sBrightness) {
            vignetteEffect.setHueValue(1, vignetteBrightness);
        } else {
            vignetteEffect.setHueValue(1, 0.5f);
        }
        if (sRange) {
            vignetteEffect.setHueValue(0, vignetteRange);
        } else {
            vignetteEffect.setHueValue(0, 0.5f);
        }
        if (sBrightness || sRange) {
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            vignetteEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float vividness = toneInfo.toneProgress.get(1604);
        if (vividness != null && isDifferent(vividness, 0.5f)) {
            // Values above 0.5 use BlurEffect with the raw value as radius; values below use
            // GrainEffect with strength (0.5 - v) * 1.6, so 0.25 gives 0.4 and 0 gives 0.8.
            if (vividness > 0.5f) {
                blurEffect.setBlurRadius(vividness);
                blurEffect.setImageSize(width, height);

                dst = renderTargets.obtain(width, height);
                renderTargets.bind(dst);
                blurEffect.drawWithDefaultBuffers(src.getTextureId());
                renderTargets.unbind();
                if (!src.equals(input))
                    renderTargets.recycle(src);
                src = dst;
            } else {
                grainEffect.setImageSize(width, height);
                grainEffect.setGrainStrength((0.5f - vividness) * 1.6f);
                // getGrainCount is truncated to an int and the loop draws passCount+1 times with
                // pass indices 0 to passCount, e.g. a count of 2.7 gives three draws for passes 0,
                // 1 and 2, each feeding the next.
                int passCount = (int) grainEffect.getGrainCount();
                for (int i = 0; i < passCount + 1; i++) {
                    grainEffect.setGrainPass(Math.min(i, passCount));

                    dst = renderTargets.obtain(width, height);
                    renderTargets.bind(dst);
                    grainEffect.drawWithDefaultBuffers(src.getTextureId());
                    renderTargets.unbind();
                    if (!src.equals(input))
                        renderTargets.recycle(src);
                    src = dst;
                }
            }
        }

        Float sharpen = toneInfo.toneProgress.get(1600);
        if (sharpen != null && isDifferent(sharpen, 0.5f)) {
            sharpenEffect.setBrightness(sharpen);

            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            sharpenEffect.drawWithDefaultBuffers(src.getTextureId());
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }

        Float fullness = toneInfo.toneProgress.get(1603);
        if (fullness != null && isDifferent(fullness, 0.5f)) {
            // The blurred copy is made at 60% size, e.g. 1000x800 becomes 600x480, and glowEffect
            // combines it with the full-size src; it is recycled right after that draw.
            FrameBuffer blurred = applyBlur(src, (int) (width * 0.6f), (int) (height * 0.6f), 1f);
            FrameBuffer o = blurred;
            glowEffect.setAmount(fullness);
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            glowEffect.drawWithTexture(src.getTextureId(), o.getTextureId(),
                    GlUtils.maxWidth, GlUtils.maxHeight);
            renderTargets.unbind();
            if (!src.equals(input))
                renderTargets.recycle(src);
            renderTargets.recycle(o);
            src = dst;
        }
        // apply curves
        Float curves = toneInfo.toneProgress.get(1705);
        // Neutral is 0 here as well; curvesEffect.apply is handed the pool and returns the buffer
        // it drew into, so this method does no obtain or bind for this stage.
        if (curves != null && isDifferent(curves, 0f)) {
            curvesEffect.setStrength(curves);
            curvesEffect.setImageSize(width, height);
            dst = curvesEffect.apply(renderTargets, src.getTextureId(), GlUtils.maxWidth, GlUtils.maxHeight);
            if (!src.equals(input))
                renderTargets.recycle(src);
            src = dst;
        }
        return src;
    }

    /**
     * Blurs in two passes: the vertical pass steps radius/height in texture coordinates and the
     * horizontal pass radius/width, e.g. height 480 and radius 1 give a step of 1/480. Both
     * targets come from the pool; the first is recycled here and the second is returned, leaving
     * its recycling to the caller.
     */
    private FrameBuffer applyBlur(FrameBuffer input, int width, int height, float radius) {
        FrameBuffer iB = renderTargets.obtain(width, height);
        FrameBuffer iB2 = renderTargets.obtain(width,  height);
        // vertical pass
        renderTargets.bind(iB);
        blurPassEffect.drawWithTexelOffsets(input.getTextureId(), 0f, radius / (float) height);
        // horizontal pass
        renderTargets.unbind();
        renderTargets.bind(iB2);
        blurPassEffect.drawWithTexelOffsets(iB.getTextureId(), radius / (float) width , 0f);
        renderTargets.unbind();
        renderTargets.recycle(iB);
        return iB2;
    }

    /**
     * Replaces the overlay image: the old texture is deleted first, an empty path leaves no
     * texture so applyTexture passes frames through, and the strength is stored only when a bitmap
     * was loaded. The bitmap is recycled once uploaded.
     */
    public void loadTexture(final String imagePath, final float textureStrength) {
        runOnGl(() -> {
            releaseTexture(false);
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }
            initOverlay();
            Bitmap bitmapOverlay = EncryptShaderUtil.instance.getImageFromFullPath(imagePath);
            if (bitmapOverlay != null && !bitmapOverlay.isRecycled()) {
                textureId = GlUtils.createTexture(bitmapOverlay);
                if (bitmapOverlay != null && !bitmapOverlay.isRecycled()) {
                    bitmapOverlay.recycle();
                }
                this.textureStrength = textureStrength;
            }
        });
    }

    public void setTextureStrength(float textureStrength) {
        runOnGl(() -> {
            initOverlay();
            this.textureStrength = textureStrength;
        });
    }

    /**
     * Works like loadTexture for the mask, but is posted with runOnGlFirst and rebuilds the
     * BlendFilter when blendMode differs from the current one. The mask only shows while an
     * overlay texture is active, since applyTexture returns early without one.
     */
    public void loadMaskTexture(final String maskPath, final int blendMode, final float maskStrength) {
        runOnGlFirst(() -> {
            releaseMask(false);
            if (TextUtils.isEmpty(maskPath)) {
                return;
            }
            prepareMask(blendMode);
            Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(maskPath);
            if (bitmap != null && !bitmap.isRecycled()) {
                maskTextureId = GlUtils.createTexture(bitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                this.maskStrength = maskStrength;
            }
        });
    }

    /**
     * Only stores the strength used by the next mask blend; it does not create the BlendFilter.
     */
    public void setMaskStrength(float maskStrength) {
        runOnGl(() -> {
            initOverlay();
            this.maskStrength = maskStrength;
        });
    }

    private FrameBuffer applyTexture(FrameBuffer input, int width, int height) {
        // Skipped when bypassed, with no image loaded (textureId is -1), or at zero strength; in
        // each case the input itself is returned.
        if (textureBypassed || textureId < 0 || textureStrength == 0f) {
            return input;
        }
        int inTextureId = input.getTextureId();
        FrameBuffer src = input;
        FrameBuffer dst = renderTargets.obtain(width, height);
        renderTargets.bind(dst);
        overlayEffect.drawWithIntensity(inTextureId, textureId, textureStrength, -0.05f);
        renderTargets.unbind();
        if (!src.equals(input))
            renderTargets.recycle(src);

        // maskTextureId is set only after prepareMask has built maskEffect in the same task, so
        // the blend filter exists whenever a mask texture does; the overlay result becomes the
        // blend source and is recycled afterwards.
        if (maskTextureId != -1) {
            src = dst;
            dst = renderTargets.obtain(width, height);
            renderTargets.bind(dst);
            maskEffect.drawBlend(src.getTextureId(), maskTextureId, maskStrength);
            renderTargets.unbind();
            if (!src.equals(input)) {
                renderTargets.recycle(src);
            }
        }
        return dst;
    }

    /**
     * Compares with a tolerance of 0.00001, so 0.500001 counts as equal to 0.5 and its stage is
     * skipped, while 0.5001 counts as different.
     */
    private boolean isDifferent(float progress, float reset) {
        return Math.abs(progress - reset) > 0.00001f;
    }

    @Override
    public void release() {
        // The base class is released first, then the overlay and mask filters with their textures,
        // then every adjustment filter.
        super.release();
        releaseTexture(true);
        releaseMask(true);
        releaseEffects();
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer input, int width, int height) {
        // applyTone may return the input itself, so tempBuffer is checked against input before
        // anything is recycled.
        FrameBuffer tempBuffer = applyTone(input, width, height);
        if (!input.equals(input) && !input.equals(tempBuffer)) {
            renderTargets.recycle(input);
        }
        FrameBuffer outBuffer = applyTexture(tempBuffer, width, height);
        // The tone result is recycled only when it is an intermediate that applyTexture did not
        // pass through as its own output.
        if (!tempBuffer.equals(input) && !tempBuffer.equals(outBuffer)) {
            renderTargets.recycle(tempBuffer);
        }
        // When tone and texture are both bypassed or missing, outBuffer is the input itself, and
        // it is retained before being returned, as MaskEffect does when disabled.
        if ((toneBypassed || toneInfo == null) && (textureBypassed || textureId < 0)) {
            input.retain();
        }
        return outBuffer;
    }
}
