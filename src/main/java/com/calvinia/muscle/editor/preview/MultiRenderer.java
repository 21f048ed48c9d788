/*
 * Builds a fixed set of filters into the inherited pipeline in onInit and exposes each through a
 * getter. createSourceFilter returns the MaskCaptureRenderer added second to last;
 * createOutputFilter returns the MaskEffect added first. The controller's bitmaps go to that
 * MaskEffect as its primary (original) and secondary (preview) bitmaps, its params become the
 * MaskCaptureRenderer's vertices, and the show-original flag becomes MaskEffect's inverted flag.
 * setEffectLevel queues a grid-size change for the filters that are WarpEffectBase.
 */
package com.calvinia.muscle.editor.preview;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.body.effect.BellyEffect;
import com.calvinia.muscle.editor.body.effect.BodyShapeEffect;
import com.calvinia.muscle.editor.body.effect.BrightnessRenderer;
import com.calvinia.muscle.editor.body.effect.CanvasDrawer;
import com.calvinia.muscle.editor.body.effect.ChestEffect;
import com.calvinia.muscle.editor.body.effect.ContrastRenderer;
import com.calvinia.muscle.editor.body.effect.ExposureRenderer;
import com.calvinia.muscle.editor.body.effect.FaceWarpEffect;
import com.calvinia.muscle.editor.body.effect.FreeStretchEffect;
import com.calvinia.muscle.editor.body.effect.HipWarpEffect;
import com.calvinia.muscle.editor.body.effect.LegsWarpEffect;
import com.calvinia.muscle.editor.body.effect.LutEffect;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.body.effect.MaskEffect;
import com.calvinia.muscle.editor.body.effect.RoundArmsFilter;
import com.calvinia.muscle.editor.body.effect.RoundBeautyFilter;
import com.calvinia.muscle.editor.body.effect.RoundReshapeFilter;
import com.calvinia.muscle.editor.body.effect.RoundSkinFilter;
import com.calvinia.muscle.editor.body.effect.RoundStereoFilter;
import com.calvinia.muscle.editor.body.effect.RoundToneFilter;
import com.calvinia.muscle.editor.body.effect.RoundWaistFilter;
import com.calvinia.muscle.editor.body.effect.ShadowRenderer;
import com.calvinia.muscle.editor.body.effect.ShapeRenderer;
import com.calvinia.muscle.editor.body.effect.StickerFilter;
import com.calvinia.muscle.editor.body.effect.VignetteRenderer;
import com.calvinia.muscle.editor.body.effect.WarpEffectBase;

public class MultiRenderer extends PreviewRenderer {
    /**
     * Each field is assigned only in onInit, so it and its getter stay null until then; the
     * declared type, not the field name, identifies the filter held.
     */
    private MaskCaptureRenderer filterRenderer;
    private MaskEffect imageRenderer;
    private FaceWarpEffect colorRenderer;
    private BrightnessRenderer brightnessRenderer;
    private BodyShapeEffect blurRenderer;
    private CanvasDrawer toneRenderer;
    private RoundToneFilter skinRenderer;
    private RoundWaistFilter vibranceRenderer;
    private ContrastRenderer contrastRenderer;
    private RoundArmsFilter saturationRenderer;
    private ExposureRenderer exposureRenderer;
    private ShadowRenderer shadowRenderer;
    private LutEffect highlightRenderer;
    private VignetteRenderer vignetteRenderer;
    private BellyEffect sharpenRenderer;
    private ChestEffect fitRenderer;
    private HipWarpEffect sepiaRenderer;
    private LegsWarpEffect grainRenderer;
    private FreeStretchEffect levelsRenderer;
    private ShapeRenderer shapeRenderer;
    private StickerFilter pectoralsRenderer; //胸
    private StickerFilter absRenderer; //腹肌
    private StickerFilter tattooRenderer;
    private StickerFilter beardRenderer;
    private RoundReshapeFilter reshapeFilter;
    private RoundBeautyFilter faceHandler;
    private RoundStereoFilter canvasController;
    private RoundSkinFilter skinColorRenderer;

    public ShadowRenderer getShadowRenderer() {
        return shadowRenderer;
    }

    public ExposureRenderer getExposureRenderer() {
        return exposureRenderer;
    }

    public ShapeRenderer getShapeRenderer() {
        return shapeRenderer;
    }

    public RoundToneFilter getSkinRenderer() {
        return skinRenderer;
    }

    public RoundWaistFilter getVibranceRenderer() {
        return vibranceRenderer;
    }

    public BodyShapeEffect getBlurRenderer() {
        return blurRenderer;
    }

    public ChestEffect getFitRenderer() {
        return fitRenderer;
    }

    public FaceWarpEffect getColorRenderer() {
        return colorRenderer;
    }

    public BrightnessRenderer getBrightnessRenderer() {
        return brightnessRenderer;
    }

    public ContrastRenderer getContrastRenderer() {
        return contrastRenderer;
    }

    public HipWarpEffect getSepiaRenderer() {
        return sepiaRenderer;
    }

    public LegsWarpEffect getGrainRenderer() {
        return grainRenderer;
    }

    public VignetteRenderer getVignetteRenderer() {
        return vignetteRenderer;
    }

    public BellyEffect getSharpenRenderer() {
        return sharpenRenderer;
    }

    public LutEffect getHighlightRenderer() {
        return highlightRenderer;
    }

    public RoundArmsFilter getSaturationRenderer() {
        return saturationRenderer;
    }

    public CanvasDrawer getToneRenderer() {
        return toneRenderer;
    }

    public FreeStretchEffect getLevelsRenderer() {
        return levelsRenderer;
    }

    public StickerFilter getAbsRenderer() {
        return absRenderer;
    }

    public StickerFilter getPectoralsRenderer() {
        return pectoralsRenderer;
    }

    public StickerFilter getTattooRenderer() {
        return tattooRenderer;
    }

    public StickerFilter getBeardRenderer() {
        return beardRenderer;
    }

    public RoundReshapeFilter getReshapeFilter() {
        return reshapeFilter;
    }

    public RoundBeautyFilter getFaceHandler() {
        return faceHandler;
    }

    public RoundStereoFilter getCanvasController() {
        return canvasController;
    }

    public RoundSkinFilter getSkinColorRenderer() {
        return skinColorRenderer;
    }

    /**
     * Each field is assigned inside its addFilter argument, so an instance is stored at the moment
     * it is added. The source and output filters returned below are among these instances, so
     * onInit must run before either accessor returns non-null.
     */
    @Override
    protected void onInit() {
        addFilter(imageRenderer = new MaskEffect(context));
        addFilter(reshapeFilter = new RoundReshapeFilter(context));
        addFilter(colorRenderer = new FaceWarpEffect(context));
        addFilter(faceHandler = new RoundBeautyFilter(context));
        addFilter(canvasController = new RoundStereoFilter(context));
        addFilter(brightnessRenderer = new BrightnessRenderer(context));
        addFilter(exposureRenderer = new ExposureRenderer(context));
        addFilter(vibranceRenderer = new RoundWaistFilter(context));
        addFilter(shadowRenderer = new ShadowRenderer(context));
        addFilter(skinRenderer = new RoundToneFilter(context));
        addFilter(skinColorRenderer = new RoundSkinFilter(context));
        addFilter(highlightRenderer = new LutEffect(context));
        // These sticker filters differ only in sticker type, and each has its own getter.
        addFilter(absRenderer = new StickerFilter(context, StickerConfigs.StickerType.ABS));
        addFilter(pectoralsRenderer = new StickerFilter(context, StickerConfigs.StickerType.PECTORALS));
        addFilter(tattooRenderer = new StickerFilter(context, StickerConfigs.StickerType.TATTOO));
        addFilter(beardRenderer = new StickerFilter(context, StickerConfigs.StickerType.BEARD));
        addFilter(contrastRenderer = new ContrastRenderer(context));
        addFilter(shapeRenderer = new ShapeRenderer(context));
        addFilter(vignetteRenderer = new VignetteRenderer(context));
        addFilter(levelsRenderer = new FreeStretchEffect(context));
        addFilter(blurRenderer = new BodyShapeEffect(context));
        addFilter(saturationRenderer = new RoundArmsFilter(context));
        addFilter(fitRenderer = new ChestEffect(context));
        addFilter(sharpenRenderer = new BellyEffect(context));
        addFilter(grainRenderer = new LegsWarpEffect(context));
        addFilter(sepiaRenderer = new HipWarpEffect(context));
        // This same instance is returned by createSourceFilter and receives setParams.
        addFilter(filterRenderer = new MaskCaptureRenderer(context));
        addFilter(toneRenderer = new CanvasDrawer(context));
    }

    @Override
    public MaskCaptureRenderer createSourceFilter() {
        return filterRenderer;
    }

    @Override
    public MaskEffect createOutputFilter() {
        return imageRenderer;
    }

    @Override
    public void setParams(float[] params) {
        // Null-guarded, so params sent before onInit are dropped rather than queued.
        if (filterRenderer != null)
            filterRenderer.setVertices(params);
    }

    @Override
    public void setPreviewBitmap(Bitmap bitmap) {
        // ImagePreviewController passes null here in reapplyPreview to clear the preview.
        if (imageRenderer != null)
            imageRenderer.setSecondaryBitmap(bitmap);
    }

    @Override
    public void setOriginalBitmap(Bitmap bitmap) {
        if (imageRenderer != null)
            imageRenderer.setPrimaryBitmap(bitmap);
    }

    @Override
    public void setShowOriginal(boolean showOriginal) {
        // Showing the original is expressed solely as MaskEffect's inverted flag.
        if (imageRenderer != null)
            imageRenderer.setInverted(showOriginal);
    }

    /**
     * Goes through runOnGlFirst, which queues the loop on the GL thread with no refresh
     * afterwards. Every filter in the inherited list that is a WarpEffectBase gets the same level;
     * the others are skipped.
     */
    public void setEffectLevel(int level) {
        context.runOnGlFirst(() -> {
            for (AbstractFilter filter : filters) {
                if (filter instanceof WarpEffectBase) {
                    ((WarpEffectBase) filter).setGridSize(level);
                }
            }
        });
    }
}
