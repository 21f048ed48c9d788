/*
 * Builds a fixed chain of render stages for the edit preview and hands each stage to the edit
 * panels through a getter. initFilters adds the stages in the order the class comment gives, so
 * the crop comes before every edit and the watermark and screen stage come last. Panel settings
 * reach the stages through runOnGl. The EditState flags and the gesture flag are volatile because
 * they are read outside the GL thread. setTimestamp passes each frame's time to every
 * PortraitEffect stage. The screen stage reads the pan and zoom held by TransformHelper and
 * rebuilds its quad only when that data or the recording flag has changed.
 */
package com.calvinia.muscle.editor.video.player;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.effect.tone.BeautyFilter;
import com.calvinia.muscle.editor.effect.tone.BellyEffect;
import com.calvinia.muscle.editor.effect.tone.BodyEditor;
import com.calvinia.muscle.editor.effect.tone.BodyShapeEffect;
import com.calvinia.muscle.editor.effect.tone.FaceSlimRenderer;
import com.calvinia.muscle.editor.effect.tone.FrameCacheRenderer;
import com.calvinia.muscle.editor.effect.tone.MaskEffect;
import com.calvinia.muscle.editor.effect.tone.PortraitEffect;
import com.calvinia.muscle.editor.effect.tone.PreviewRenderer;
import com.calvinia.muscle.editor.effect.tone.SkinRenderer;
import com.calvinia.muscle.editor.effect.tone.SlimEffectRenderer;
import com.calvinia.muscle.editor.effect.tone.StereoFilter;
import com.calvinia.muscle.editor.effect.tone.ToneEffect;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.camera.stage.CameraTextureInput;
import com.calvinia.muscle.editor.gl.camera.stage.SourceTextureStage;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.model.ToneEditInfo;
import com.calvinia.muscle.editor.render.blend.BlendFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.lut.LutFilter;
import com.prilaren.utils.EncryptShaderUtil;

/**
 * The video edit pipeline: decoded frame, crop, detection read-back, the face and body edits (face
 * reshape, beautify and touch-up, slim/legs/stretch, breast and butt, belly, body beautify, free
 * stretch), skin colour, tone, colour filter, watermark, then the screen (through the user's pan
 * and zoom). Its helpers are the handles the edit screen and its panels work through.
 */
public class EditPreview extends EditorPage {

    /** Whether one kind of edit wants frame data read back. */
    public static class EditState {
        /**
         * volatile so that a value written on one thread is seen by a reader on another without a
         * lock; it starts false, so no read-back is wanted until an edit switches it on.
         */
        private volatile boolean active;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * One flag for each kind of edit; in this class only faceState is read, by needsDraw, and the
     * others are only handed out through their getters.
     */
    private final EditState cacheState = new EditState();
    private final EditState slimState = new EditState();
    private final EditState stretchState = new EditState();
    private final EditState legsState = new EditState();
    private final EditState faceState = new EditState();

    /**
     * Every stage reference stays null until initFilters runs on the GL thread, which is why the
     * overrides below check input, filterRender and toneFilter before they use them.
     */
    private CameraTextureInput input;
    private SourceTextureStage source;
    private CropStage cropFilter;
    private FaceSlimRenderer faceFilter;
    private SlimEffectRenderer slimFilter;
    private BodyShapeEffect bodyFilter;
    private BellyEffect bellyFilter;
    private FreeStretchStage freeStretchFilter;
    private BeautyFilter beautyFilter;
    private StereoFilter stereoFilter;
    private BodyEditor bodyEditor;
    private SkinRenderer skinRenderer;
    private FilterStage filterRender;
    private ToneFilter toneFilter;
    private WatermarkRenderer watermarkRenderer;
    private OutputStage output;
    /**
     * Built together with the page rather than in initFilters, so touch code can hold it before
     * init; it is an inner class because it reads output and renderContext.
     */
    private final TransformHelper transformHelper = new TransformHelper();
    /**
     * Written by setGestureActive and read by needsDraw, possibly on different threads.
     */
    private volatile boolean gestureActive;

    @Override
    protected void initFilters() {
        // Each assignment inside addFilter keeps a handle for the getters; the order of these
        // calls is the order the class comment lists.
        addFilter(input = new CameraTextureInput(renderContext));
        addFilter(source = new SourceTextureStage(renderContext));
        addFilter(cropFilter = new CropStage(renderContext));
        // Sits right after the crop and before the first face edit, and is handed this page
        // itself.
        addFilter(new FrameCacheRenderer(renderContext, this));
        addFilter(faceFilter = new FaceSlimRenderer(renderContext));
        addFilter(beautyFilter = new BeautyFilter(renderContext));
        addFilter(stereoFilter = new StereoFilter(renderContext));
        addFilter(slimFilter = new SlimEffectRenderer(renderContext));
        addFilter(bodyFilter = new BodyShapeEffect(renderContext));
        addFilter(bellyFilter = new BellyEffect(renderContext));
        addFilter(bodyEditor = new BodyEditor(renderContext));
        addFilter(freeStretchFilter = new FreeStretchStage(renderContext));
        addFilter(skinRenderer = new SkinRenderer(renderContext));
        // ToneEffect and MaskEffect go into the chain as they are; ToneFilter and
        // WatermarkRenderer only wrap them, so the panels get a narrow handle instead of the
        // stage.
        ToneEffect tone = new ToneEffect(renderContext);
        addFilter(tone);
        toneFilter = new ToneFilter(tone);
        addFilter(filterRender = new FilterStage(renderContext));
        MaskEffect watermark = new MaskEffect(renderContext);
        addFilter(watermark);
        watermarkRenderer = new WatermarkRenderer(watermark);
        addFilter(output = new OutputStage(renderContext));
    }

    @Override
    public int getTextureId() {
        // -1 means there is no texture yet, because init has not created the input stage.
        return input != null ? input.getTextureId() : -1;
    }

    @Override
    public CameraTextureInput getCameraTexture() {
        return input;
    }

    @Override
    public SourceTextureStage getPreviewFilter() {
        return source;
    }

    @Override
    public void updateTexture(SurfaceTexture surfaceTexture) {
        // Ignored until initFilters has created the input stage.
        if (input != null) {
            input.setSurfaceTexture(surfaceTexture);
        }
    }

    /** The edits read their segments at the frame's time. */
    @Override
    public void setTimestamp(long timestampUs) {
        super.setTimestamp(timestampUs);
        // All stages are scanned instead of a fixed list, so every PortraitEffect in the chain
        // receives the frame time in microseconds as its portrait id; FreeStretchStage later
        // passes that id to getSegmentMask.
        for (AbstractFilter filter : filters) {
            if (filter instanceof PortraitEffect) {
                ((PortraitEffect) filter).setPortraitId(timestampUs);
            }
        }
    }

    /** Shows the frame without tone and colour filter while true. */
    @Override
    public void setShowOriginal(boolean showOriginal) {
        // Only the colour filter and tone are bypassed here; the face and body stages keep drawing
        // their edits.
        super.setShowOriginal(showOriginal);
        if (filterRender != null) {
            filterRender.setShowOriginal(showOriginal);
        }
        if (toneFilter != null) {
            toneFilter.setShowOriginal(showOriginal);
        }
    }

    /** While true the user pans or zooms, and detection reads are put off. */
    public void setGestureActive(boolean active) {
        gestureActive = active;
    }

    /** Frames are read back for face detection while face edits are on and no gesture runs. */
    public boolean needsDraw() {
        return faceState.isActive() && !gestureActive;
    }

    public EditState getCacheState() {
        return cacheState;
    }

    public EditState getSlimState() {
        return slimState;
    }

    public EditState getStretchState() {
        return stretchState;
    }

    public EditState getLegsState() {
        return legsState;
    }

    public EditState getFaceState() {
        return faceState;
    }

    public CropStage getCropFilter() {
        return cropFilter;
    }

    public FilterStage getFilterRender() {
        return filterRender;
    }

    public ToneFilter getToneFilter() {
        return toneFilter;
    }

    public WatermarkRenderer getWatermarkRenderer() {
        return watermarkRenderer;
    }

    public TransformHelper getTransformHelper() {
        return transformHelper;
    }

    public FaceSlimRenderer getFaceFilter() {
        return faceFilter;
    }

    /** Slim, legs slim and stretch. */
    public SlimEffectRenderer getSlimFilter() {
        return slimFilter;
    }

    /** Breast and butt. */
    public BodyShapeEffect getBodyFilter() {
        return bodyFilter;
    }

    /**
     * Returns the same stage as getBodyFilter.
     */
    public BodyShapeEffect getBoobFilter() {
        return bodyFilter;
    }

    public BellyEffect getBellyFilter() {
        return bellyFilter;
    }

    public FreeStretchStage getFreeStretchFilter() {
        return freeStretchFilter;
    }

    /** The screen stage: its viewport and output size, and captures of the shown frame. */
    public PreviewRenderer getRenderer() {
        // The private OutputStage is handed out as its PreviewRenderer base type.
        return output;
    }

    public BeautyFilter getBeautyFilter() {
        return beautyFilter;
    }

    public BodyEditor getBodyEditor() {
        return bodyEditor;
    }

    public StereoFilter getStereoFilter() {
        return stereoFilter;
    }

    public SkinRenderer getSkinRenderer() {
        return skinRenderer;
    }

    /** Shows the frame area (fractions of the video, top-down) in the whole frame. */
    public static class CropStage extends AbstractFilter {
        /**
         * The texture-coordinate transform, starting as identity; setCropRect rebuilds it on the
         * GL thread, and applyFilter reads it there.
         */
        private final float[] texMatrix = GlUtil.createIdentityMatrix();
        private boolean cropped;
        private DrawFilter drawer;

        public CropStage(FilterContext context) {
            super(context);
            drawer = new DrawFilter();
        }

        public void setCropRect(RectF rect) {
            // Posted to the GL thread so that cropped and texMatrix never change while a frame is
            // being drawn.
            runOnGl(() -> {
                // A null rect, or one whose width and height are both 1, turns cropping off, and
                // applyFilter then passes the frame through.
                cropped = rect != null && (rect.width() < 1f || rect.height() < 1f);
                // Reset first, so that a new rect replaces the previous one instead of adding to
                // it.
                android.opengl.Matrix.setIdentityM(texMatrix, 0);
                if (cropped) {
                    // The y offset is 1 - bottom because the rect counts down from the top and
                    // texture coordinates count up. Example: left 0.1, top 0.2, right 0.6, bottom
                    // 0.7 gives a translate of (0.1, 0.3) and a scale of (0.5, 0.5), so u from 0
                    // to 1 samples 0.1 to 0.6, and v samples 0.3 to 0.8.
                    android.opengl.Matrix.translateM(texMatrix, 0, rect.left, 1f - rect.bottom, 0);
                    android.opengl.Matrix.scaleM(texMatrix, 0, rect.width(), rect.height(), 1);
                }
            });
        }

        @Override
        public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
            // Uncropped frames pass through the base stage.
            if (!cropped) {
                return super.applyFilter(src, width, height);
            }
            BufferPool pool = context.getFramePool();
            // The output keeps the full frame size, so the sampled area fills the whole frame.
            FrameBuffer out = pool.obtain(width, height);
            pool.bind(out);
            drawer.draw(src.getTextureId(), null, texMatrix);
            pool.unbind();
            return out;
        }

        @Override
        public void release() {
            super.release();
            // Nulled after release, so a second release does nothing.
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
        }
    }

    /** The colour filter: a lookup table and an optional blended image, each at a strength. */
    public static class FilterStage extends AbstractFilter {
        private LutFilter lutFilter;
        private BlendFilter blendFilter;
        /**
         * -1 means no texture is loaded; applyFilter skips a pass whose texture is -1.
         */
        private int lutTexture = -1;
        private int blendTexture = -1;
        private float lutIntensity;
        private float blendIntensity;
        private boolean showOriginal;

        public FilterStage(FilterContext context) {
            super(context);
        }

        private static int loadImage(String path) {
            // With a null path the bitmap is null. The bitmap is recycled as soon as createTexture
            // returns, so this method never keeps it.
            Bitmap bitmap = path == null ? null : EncryptShaderUtil.instance.getImageFromFullPath(path);
            int texture = GlUtil.createTexture(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return texture;
        }

        /** A null path removes the table. */
        public void setLut(String path, float intensity) {
            runOnGl(() -> {
                // The old texture is deleted before the new one is loaded, so repeated calls do
                // not pile up textures. LutFilter is made only once a table has loaded, and it is
                // kept after that.
                GlUtil.deleteTexture(lutTexture);
                lutTexture = loadImage(path);
                lutIntensity = intensity;
                if (lutFilter == null && lutTexture != -1) {
                    lutFilter = new LutFilter();
                }
            });
        }

        public void setLutIntensity(float intensity) {
            // Changes only the strength; the table is not loaded again.
            runOnGl(() -> lutIntensity = intensity);
        }

        /** A null path removes the image. */
        public void setBlendImage(String path, int blendMode, float intensity) {
            runOnGl(() -> {
                GlUtil.deleteTexture(blendTexture);
                blendTexture = loadImage(path);
                blendIntensity = intensity;
                // A new BlendFilter is built only when there is none or the mode differs, because
                // the mode is given to its constructor; the old filter is released first.
                if (blendFilter == null || blendFilter.blendMode != blendMode) {
                    if (blendFilter != null) {
                        blendFilter.release();
                    }
                    blendFilter = new BlendFilter(blendMode);
                }
            });
        }

        public void setBlendIntensity(float intensity) {
            runOnGl(() -> blendIntensity = intensity);
        }

        public void setShowOriginal(boolean showOriginal) {
            runOnGl(() -> this.showOriginal = showOriginal);
        }

        @Override
        public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
            // Passes the frame through when the original is shown or when neither texture is
            // loaded.
            if (showOriginal || (lutTexture == -1 && blendTexture == -1)) {
                return super.applyFilter(src, width, height);
            }
            BufferPool pool = context.getFramePool();
            FrameBuffer current = src;
            // src gets an extra retain here. Each pass releases the buffer it read only after
            // drawing into a new one. With both passes, src goes to LUT output A and src is
            // released, then A goes to blend output B and A is released, and B is returned.
            current.retain();
            if (lutTexture != -1 && lutFilter != null) {
                FrameBuffer out = pool.obtain(width, height);
                pool.bind(out);
                lutFilter.draw(current.getTextureId(), lutTexture, lutIntensity, 0f);
                pool.unbind();
                current.release();
                current = out;
            }
            if (blendTexture != -1 && blendFilter != null) {
                FrameBuffer out = pool.obtain(width, height);
                pool.bind(out);
                blendFilter.draw(current.getTextureId(), blendTexture, blendIntensity);
                pool.unbind();
                current.release();
                current = out;
            }
            return current;
        }

        @Override
        public void release() {
            super.release();
            // Resetting both textures to -1 makes applyFilter pass frames through after release.
            GlUtil.deleteTexture(lutTexture);
            GlUtil.deleteTexture(blendTexture);
            lutTexture = blendTexture = -1;
            if (lutFilter != null) {
                lutFilter.release();
                lutFilter = null;
            }
            if (blendFilter != null) {
                blendFilter.release();
                blendFilter = null;
            }
        }
    }

    /** The tone adjustments of the edit. */
    public static class ToneFilter {
        private final ToneEffect effect;

        /**
         * Package-private, so only initFilters makes one, around the tone stage it adds.
         */
        ToneFilter(ToneEffect effect) {
            this.effect = effect;
        }

        public void setToneEditInfo(ToneEditInfo info) {
            effect.setToneInfo(info);
        }

        public void setShowOriginal(boolean showOriginal) {
            // Showing the original is the same as bypassing the tone stage.
            effect.setToneBypassed(showOriginal);
        }
    }

    /** The watermark laid over exported frames. */
    public static class WatermarkRenderer {
        private final MaskEffect effect;

        /**
         * Package-private, so only initFilters makes one, around the mask stage it adds.
         */
        WatermarkRenderer(MaskEffect effect) {
            this.effect = effect;
        }

        public void setShowWatermark(boolean show) {
            // Showing the watermark is the same as enabling its mask stage.
            effect.setEnabled(show);
        }
    }

    /** The user's pan and zoom of the preview: a view Matrix over the frame fitted in the view. */
    public class TransformHelper {
        /**
         * The nine values of an android.graphics.Matrix in row-major order, starting as identity;
         * setPreviewMatrix writes them and getQuad reads them.
         */
        private final float[] values = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        /**
         * Set when a new matrix arrives; OutputStage clears it before it rebuilds its quad.
         */
        private volatile boolean changed;

        /** View width and height, then the fitted frame's width and height (the touch helper's layout). */
        public int[] getCropBounds() {
            // Before init, output is null and four zeros are returned.
            return output != null ? output.getViewport() : new int[4];
        }

        public void setPreviewMatrix(Matrix matrix) {
            // The values are copied on the calling thread, so the caller may change or reuse its
            // Matrix as soon as this returns.
            float[] v = new float[9];
            matrix.getValues(v);
            renderContext.runOnGl(() -> {
                System.arraycopy(v, 0, values, 0, 9);
                changed = true;
            });
        }

        public void applyMatrix(Matrix matrix) {
            setPreviewMatrix(matrix);
        }

        /**
         * The corners of the fitted frame after the matrix (none while recording), in pixels of the
         * view counted up from its bottom, bottom row first as the screen stage reads them.
         */
        float[] getQuad(int viewW, int viewH, int frameW, int frameH, boolean plain) {
            // Only scale and translation are read, so any rotation or skew in the matrix has no
            // effect. With plain set, the pan and zoom are left out.
            float sx = plain ? 1f : values[Matrix.MSCALE_X];
            float sy = plain ? 1f : values[Matrix.MSCALE_Y];
            // The centring offset is scaled as well, the same way the Matrix maps a point about
            // the view's top-left corner. Example: view 1080x1920, frame 1080x1350, no pan or
            // zoom: left 0, top 285, right 1080, bottom 1635, so the y values come out as 1635 and
            // 285.
            float left = sx * (viewW - frameW) / 2f + (plain ? 0f : values[Matrix.MTRANS_X]);
            float top = sy * (viewH - frameH) / 2f + (plain ? 0f : values[Matrix.MTRANS_Y]);
            float right = left + sx * frameW;
            float bottom = top + sy * frameH;
            // Each y is turned into viewH - y because the view counts down from its top while the
            // screen stage counts up from the bottom.
            return new float[]{left, viewH - top, right, viewH - top, left, viewH - bottom, right, viewH - bottom};
        }
    }

    /**
     * The screen stage: the frame drawn over the light grey background where the pan and zoom put
     * it, into the current EGL surface (the screen, or the encoder while recording).
     */
    private class OutputStage extends PreviewRenderer {
        /**
         * The recording flag the current quad was built with; a mismatch with recording forces a
         * rebuild when recording starts or stops.
         */
        private boolean quadRecording;

        OutputStage(FilterContext context) {
            super(context);
        }

        @Override
        protected void updateFullQuad() {
            // Skipped until the output has a size, so no quad is built from zero dimensions.
            if (dstWidth <= 0 || dstHeight <= 0) {
                return;
            }
            quadRecording = recording;
            updateBackgroundQuad(transformHelper.getQuad(dstWidth, dstHeight, outputWidth, outputHeight, recording));
        }

        @Override
        public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
            // The quad is rebuilt at draw time rather than in setPreviewMatrix, so several matrix
            // updates between two frames cost a single rebuild.
            if (transformHelper.changed || quadRecording != recording) {
                transformHelper.changed = false;
                updateFullQuad();
            }
            // Binds framebuffer 0, the current EGL surface, so the frame goes to the screen or the
            // encoder whatever framebuffer was bound before.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return super.applyFilter(src, width, height);
        }
    }
}
