/*
 * Applies body slimming, leg slimming and stretching to the current portrait as three chained
 * passes in that order, each reading its edit entries for portraitId from SegmentPool. Every
 * automatic or manual edit draws into a fresh pooled buffer that becomes the input to the next,
 * and an intermediate that is neither the original input nor a pass result is recycled. The leg
 * warp filter is shared through SharedRegistry, so it is released only by the instance recorded as
 * its owner. Enable and bypass flags change only inside runOnGl, after the filters they need
 * exist.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.LegsSlimEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SlimEditInfo;
import com.calvinia.muscle.editor.model.StretchEditInfo;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.body.LegsManualFilter;
import com.calvinia.muscle.editor.gl.filter.body.LegsWarpFilter;
import com.calvinia.muscle.editor.gl.filter.body.ManualSlimFilter;
import com.calvinia.muscle.editor.gl.filter.body.ManualStretchFilter;
import com.calvinia.muscle.editor.gl.filter.body.ShapeMeshFilter;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;

public class SlimEffectRenderer extends PortraitEffect {
    /**
     * Combined through Math.min with the landmark start index to give the last argument for auto
     * stretch; while it stays at 0 that argument is 0.
     */
    protected int stretchStartIndex = 0;

    protected ShapeMeshFilter stretchFilter;
    protected ManualStretchFilter manualStretchFilter;
    protected ManualSlimFilter slimFilter;
    protected LegsManualFilter manualSlimFilter;
    protected LegsWarpFilter warpFilter;
    private boolean slimEnabled;
    protected boolean slimBypass;
    protected boolean stretchEnabled;
    protected boolean stretchBypass;
    protected boolean legsSlimEnabled;
    protected boolean legsSlimBypass;
    private BufferPool texturePool;

    /**
     * Mesh divisions handed to a new LegsWarpFilter when no shared one is registered.
     */
    private int meshDivisions = 3;

    protected List<SlimEditInfo> slimEdits = new ArrayList<>(5);
    protected List<StretchEditInfo> stretchEdits = new ArrayList<>(5);
    protected List<LegsSlimEditInfo> legsSlimEdits = new ArrayList<>(5);

    public SlimEffectRenderer(FilterContext context) {
        super(context);
    }

    private void ensureSlimFilter() {
        ensureWarpFilter();
        if (slimFilter == null) {
            slimFilter = new ManualSlimFilter();
        }
        initTexturePool();
    }

    /**
     * Bypass flags are not checked here; a pass that is enabled but bypassed returns its input
     * unchanged.
     */
    private boolean hasEnabledEdits() {
        return slimEnabled || legsSlimEnabled || stretchEnabled;
    }

    public void setLegsSlimBypass(boolean bypass) {
        runOnGl(()->{
            legsSlimBypass = bypass;
        });
    }

    public void setSlimBypass(boolean bypass) {
        runOnGl(()->{
            slimBypass = bypass;
        });
    }

    public void setLegsSlimEnabled(boolean enabled) {
        // The comparison runs on the calling thread against the current flag, so a matching call
        // posts nothing; the filter is created on the GL thread before the flag flips.
        if (legsSlimEnabled == enabled) return;
        runOnGl(() -> {
            ensureManualSlimFilter();
            legsSlimEnabled = enabled;
        });
    }

    /**
     * ensureSlimFilter also sets up the shared warp filter and the texture pool, which the auto
     * slim path needs.
     */
    public void setSlimEnabled(boolean enabled) {
        if (slimEnabled == enabled) return;
        runOnGl(() -> {
            ensureSlimFilter();
            slimEnabled = enabled;
        });
    }

    private FrameBuffer applyAllEdits(FrameBuffer src, int w, int h) {
        if (!hasEnabledEdits()) {
            src.retain();
            return src;
        }
        // The first entry is the start landmark index and the rest are the landmarks: [3, a, b, c]
        // gives startLandmarkIndex 3 and mask [a, b, c]. A null array or a first entry of 0 or
        // below leaves mask null, which skips every auto warp while manual edits still run.
        float[] leftPoints = getSegmentPoints(portraitId);
        float[] mask = null;
        int startLandmarkIndex = 0;
        if (leftPoints != null && leftPoints[0] > 0) {
            startLandmarkIndex = (int) leftPoints[0];
            mask = new float[leftPoints.length - 1];
            System.arraycopy(leftPoints, 1, mask, 0, mask.length);
        }
        FrameBuffer resultTexture = applySlim(src, w, h, mask);
        if (!src.equals(src) && !src.equals(resultTexture)) {
            texturePool.recycle(src);
        }
        FrameBuffer legsResult = applyLegsSlim(resultTexture, w, h, mask, startLandmarkIndex);
        // An intermediate is recycled only when it is neither the original input nor the output of
        // the next pass.
        if (!resultTexture.equals(src) && !resultTexture.equals(legsResult)) {
            texturePool.recycle(resultTexture);
        }
        FrameBuffer stretchResult = applyStretch(legsResult, w, h, mask, startLandmarkIndex);
        if (!legsResult.equals(src) && !legsResult.equals(stretchResult)) {
            texturePool.recycle(legsResult);
        }
        // If no pass produced a new buffer, the input is retained once more, as on the
        // early-return path.
        if (stretchResult == src) stretchResult.retain();
        return stretchResult;
    }

    private void initTexturePool() {
        if (texturePool == null) {
            texturePool = SharedRegistry.getBufferPool();
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        return applyAllEdits(src, width, height);
    }

    public boolean hasAnyEdits() {
        // Returns true at the first segment with a manual edit or a nonzero auto intensity across
        // the slim, stretch and legs lists; empty lists give false.
        for (EditSegment<SlimEditInfo> info : SegmentPool.getInstance().getSlimSegmentList()) {
            if (info.editInfo.usedManualSlim()) return true;
            for (int i = 0; i < info.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEqual(info.editInfo.autoIntensity[i], 0)) return true;
            }
        }
        for (EditSegment<StretchEditInfo> info : SegmentPool.getInstance().getStretchSegmentList()) {
            if (info.editInfo.usedManualStretch()) return true;
            // Values within 1e-5 of zero count as no edit.
            if (Math.abs(info.editInfo.autoStretchIntensity - 0) > 1e-5f) return true;
        }
        for (EditSegment<LegsSlimEditInfo> info : SegmentPool.getInstance().getLegsSlimSegmentList()) {
            if (info.editInfo.usedManualSlim()) return true;
            if (Math.abs(info.editInfo.autoSlimIntensity - 0) > 1e-5f) return true;
        }
        return false;
    }

    private FrameBuffer applyLegsSlim(FrameBuffer src, int w, int h, float[] mask, int startIndex) {
        if (legsSlimBypass || !legsSlimEnabled) return src;
        FrameBuffer resultTexture = src;
        SegmentPool.getInstance().getLegsSlimEditInfo(legsSlimEdits, portraitId);
        for (LegsSlimEditInfo editInfo : legsSlimEdits) {
            // An auto leg warp needs landmarks, a positive start index and a nonzero intensity.
            if (mask != null && startIndex > 0 && Math.abs(editInfo.autoSlimIntensity - 0) > 1e-5f) {
                // The warp filter is fully reconfigured for every edit, since the slim and stretch
                // passes reconfigure the same instance.
                warpFilter.setSize(w, h);
                warpFilter.reset();
                warpFilter.setLegIntensity(editInfo.targetIndex, editInfo.autoSlimIntensity);
                warpFilter.setLandmarks(mask, editInfo.targetIndex, 0);
                FrameBuffer targetTexture = texturePool.obtain(w, h);
                texturePool.bind(targetTexture);
                warpFilter.setInputTexture(resultTexture.getTextureId());
                texturePool.unbind();
                // The previous result is recycled only if it was created in this pass, never the
                // caller's input.
                if (!resultTexture.equals(src)) {
                    texturePool.recycle(resultTexture);
                }
                resultTexture = targetTexture;
            }
            for (LegsSlimEditInfo.ManualSlimInfo manualSlimInfo : editInfo.manualInfos) {
                // Manual leg edits run only when adjusted() is true, each chained onto the current
                // result.
                if (manualSlimInfo.adjusted()) {
                    manualSlimFilter.apply(w, h, manualSlimInfo.rect, manualSlimInfo.radian,
                            manualSlimInfo.intensity);
                    FrameBuffer targetTexture = texturePool.obtain(w, h);
                    texturePool.bind(targetTexture);
                    manualSlimFilter.setInputTexture(resultTexture.getTextureId());
                    texturePool.unbind();
                    if (!resultTexture.equals(src)) {
                        texturePool.recycle(resultTexture);
                    }
                    resultTexture = targetTexture;
                }
            }
        }
        return resultTexture;
    }

    private void ensureWarpFilter() {
        if (warpFilter == null) {
            // Reuses a LegsWarpFilter already in the registry; otherwise creates one and registers
            // this instance as its owner.
            warpFilter = SharedRegistry.get(LegsWarpFilter.class);
            if (warpFilter == null) {
                warpFilter = new LegsWarpFilter(meshDivisions);
                SharedRegistry.put(warpFilter, this);
            }
        }
    }

    private void ensureManualSlimFilter() {
        ensureWarpFilter();
        if (manualSlimFilter == null) {
            manualSlimFilter = new LegsManualFilter();
        }
        initTexturePool();
    }

    @Override
    public void release() {
        super.release();
        // A filter found in the registry but owned by another renderer is left for its owner to
        // release.
        if (warpFilter != null && SharedRegistry.owner(warpFilter) == this) {
            SharedRegistry.remove(warpFilter);
            warpFilter.release();
            warpFilter = null;
        }
        // The slim, manual stretch and manual leg filters are created by this class and released
        // unconditionally.
        if (slimFilter != null) {
            slimFilter.release();
            slimFilter = null;
        }
        if (manualStretchFilter != null) {
            manualStretchFilter.release();
            manualStretchFilter = null;
        }
        if (manualSlimFilter != null) {
            manualSlimFilter.release();
            manualSlimFilter = null;
        }
        if (stretchFilter != null && SharedRegistry.owner(stretchFilter) == this) {
            SharedRegistry.remove(stretchFilter);
            stretchFilter.release();
            stretchFilter = null;
        }
    }

    private FrameBuffer applyStretch(FrameBuffer src, int w, int h, float[] mask, int startIndex) {
        if (stretchBypass || !stretchEnabled) return src;
        FrameBuffer resultTexture = src;
        SegmentPool.getInstance().getStretchEditInfo(stretchEdits, portraitId);
        // Each stretch entry may run one auto warp, an optional second pass and any number of
        // manual stretches, in that order.
        for (StretchEditInfo editInfo : stretchEdits) {
            if (mask != null && startIndex > 0 && Math.abs(editInfo.autoStretchIntensity - 0) > 1e-5f) {
                // With stretchStartIndex 0 and startIndex 3 this is 0; the value is passed as the
                // last argument to setLandmarks and to the second-pass apply.
                int intensity = Math.min(stretchStartIndex, startIndex);
                float targetIntensity = editInfo.autoStretchIntensity;
                // Negative auto stretch is damped, so -1 becomes -0.4, while positive values pass
                // unchanged.
                if (targetIntensity < 0) targetIntensity *= 0.4f;
                warpFilter.setSize(w, h);
                warpFilter.reset();
                warpFilter.setTallerIntensity(targetIntensity);
                warpFilter.setLandmarks(mask, editInfo.targetIndex, intensity);
                FrameBuffer targetTexture = texturePool.obtain(w, h);
                texturePool.bind(targetTexture);
                warpFilter.setInputTexture(resultTexture.getTextureId());
                texturePool.unbind();
                if (!resultTexture.equals(src)) {
                    texturePool.recycle(resultTexture);
                }
                // A negative intensity needs a second pass that reads the warp's stretch range, so
                // it must follow the warp draw. The warp's intermediate is then freed.
                if (editInfo.autoStretchIntensity < 0) {
                    FrameBuffer secondTexture = texturePool.obtain(w, h);
                    texturePool.bind(secondTexture);
                    stretchFilter.apply(mask, intensity, w, h, warpFilter.getStretchRange());
                    stretchFilter.setInputTexture(targetTexture.getTextureId());
                    texturePool.unbind();
                    if (!targetTexture.equals(src)) {
                        texturePool.recycle(targetTexture);
                    }
                    resultTexture = secondTexture;
                } else {
                    resultTexture = targetTexture;
                }
            }
            for (StretchEditInfo.ManualStretchInfo manualStretchInfo : editInfo.manualInfos) {
                if (Math.abs(manualStretchInfo.manualIntensity - 0) < 1e-5f) continue;
                // Positive manual values scale by 0.5 and negative ones by 0.1 around 1: 0.6 gives
                // 1.3 and -0.5 gives 0.95.
                float adjustIntensity = 1 + manualStretchInfo.manualIntensity * ((manualStretchInfo.manualIntensity>0) ? 0.5f:0.1f);
                // Created on first use here rather than in a setter.
                if (manualStretchFilter == null) manualStretchFilter = new ManualStretchFilter();
                FrameBuffer targetTexture = texturePool.obtain(w, h);
                texturePool.bind(targetTexture);
                // This filter takes the texture id directly while the target buffer is bound.
                manualStretchFilter.apply(resultTexture.getTextureId(), manualStretchInfo.adjustTop, manualStretchInfo.adjustBottom, adjustIntensity);
                texturePool.unbind();
                if (!resultTexture.equals(src)) {
                    texturePool.recycle(resultTexture);
                }
                resultTexture = targetTexture;
            }
        }
        return resultTexture;
    }

    private FrameBuffer applySlim(FrameBuffer src, int w, int h, float[] mask) {
        FrameBuffer resultTexture = src;
        // Disabled or bypassed slimming returns the input without reading any edit entries.
        if (!slimEnabled || slimBypass) return src;
        SegmentPool.getInstance().getSlimEditInfo(slimEdits, portraitId);
        for (SlimEditInfo editInfo : slimEdits) {
            // autoMode picks which autoIntensity entry drives the warp, so it must be a valid
            // index into that array.
            if (mask != null && Math.abs(editInfo.autoIntensity[editInfo.autoMode] - 0) > 1e-5) {
                warpFilter.reset();
                warpFilter.setSize(w, h);
                warpFilter.setMode(editInfo.autoMode);
                warpFilter.setSlimIntensity(editInfo.targetIndex, editInfo.autoIntensity[editInfo.autoMode]);
                warpFilter.setLandmarks(mask, editInfo.targetIndex, 0);
                FrameBuffer targetTexture = texturePool.obtain(w, h);
                texturePool.bind(targetTexture);
                warpFilter.setInputTexture(resultTexture.getTextureId());
                texturePool.unbind();
                if (!resultTexture.equals(src)) {
                    texturePool.recycle(resultTexture);
                }
                resultTexture = targetTexture;
            }
            for (SlimEditInfo.ManualSlimInfo manualSlimInfo : editInfo.manualInfos) {
                // Manual slim edits within 1e-5 of zero are skipped without drawing.
                if (Math.abs(manualSlimInfo.intensity - 0) < 1e-5) continue;
                slimFilter.apply(w, h, manualSlimInfo.slimRect, manualSlimInfo.radian,
                        manualSlimInfo.intensity);
                FrameBuffer targetTexture = texturePool.obtain(w, h);
                texturePool.bind(targetTexture);
                slimFilter.setInputTexture(resultTexture.getTextureId());
                texturePool.unbind();
                if (!resultTexture.equals(src)) {
                    texturePool.recycle(resultTexture);
                }
                resultTexture = targetTexture;
            }
        }
        return resultTexture;
    }
}
