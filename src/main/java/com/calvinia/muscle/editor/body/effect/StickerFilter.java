/*
 * A GL filter that draws a round's stickers over the input frame, one after another. Each sticker
 * is first prepared in its own size through the pooled mask targets. It is then placed on a w by h
 * mask with the item's matrix and used to blend a retouched copy of the running result. Sticker
 * textures and their transparent work layers live in stickerCache, keyed by item id. indexMap
 * supplies the painting texture for each id. fetchStickerBitmap bakes that painting into the work
 * layer and reads it back, and updateStickerBitmap overwrites or clears the layer. Public setters
 * hand their changes to runOnGl or runOnGlFirst.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerInfoBean;
import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.config.TextureRenderer;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.gl.buffer.GlFrameBuffer;
import com.calvinia.muscle.editor.gl.buffer.MaskPool;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.shader.EdgeDetectFilter;
import com.calvinia.muscle.editor.p.n.adjust.StickerColorFilter;
import com.calvinia.muscle.editor.p.n.blend.AlphaBrightnessBlendProgram;
import com.calvinia.muscle.editor.p.n.blend.BlendProgram;
import com.calvinia.muscle.editor.p.n.blend.OffsetBlendProgram;
import com.calvinia.muscle.editor.gl.shader.blur.BlurFilter;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.ImageUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type given at construction picks which RoundPool lookup in applyFilter supplies the sticker
 * items.
 */
public class StickerFilter extends AbstractFilter {
    private StickerColorFilter colorFilter;
    private OffsetBlendProgram translateFilter;
    private BlendProgram blendFilter;
    private AlphaBrightnessBlendProgram adjustFilter;
    /**
     * Target for the capture branch of applyFilter; its texture id becomes cachedTextureId.
     */
    private GlFrameBuffer maskBuffer;
    private EdgeDetectFilter edgeFilter;
    private BlurFilter blurFilter;
    /**
     * Source of the temporary sticker-sized and frame-sized targets; each unbind returns the
     * texture just drawn.
     */
    private MaskPool maskPool;
    private DrawFilter drawFilter;

    private StickerConfigs.StickerType type;
    private BufferPool offscreenPool;
    private boolean captureRequested;
    private int selectedIndex = -1;
    /**
     * Read by id in applyFilter and fetchStickerBitmap; applyFilter gives up unless it holds at
     * least as many entries as there are sticker items.
     */
    public Map<Integer, Integer> indexMap = new HashMap<>();//贴图及其对应纹理id
    /**
     * Keyed by sticker item id; each entry holds the decoded sticker texture, its size and a work
     * layer created fully transparent.
     */
    private Map<Integer, StickerInfoBean> stickerCache = new HashMap<>();//贴图缓存
    private int cachedTextureId = -1;
    /**
     * Edge texture of the first frame processed, reused as the blur's edge input until release
     * sets it back to -1.
     */
    private int edgeTextureId = -1;
    private boolean hasCachedResult;//是否有已渲染过的缓存
    /**
     * Reassigned per sticker from indexMap, and replaced by the realigned copy when invertMask is
     * on.
     */
    private int workTextureId = -1;//作画纹理
    private boolean invertMask;
    private boolean clearOnNextUpdate;
    private boolean enabled;

    public StickerFilter(FilterContext context, StickerConfigs.StickerType type) {
        super(context);
        this.type = type;
    }

    /**
     * Creates only the helpers that are still null, so repeated calls from setEnabled keep
     * existing GL objects.
     */
    private void initFilters() {
        if (blendFilter == null) {
            blendFilter = new BlendProgram();
        }
        if (adjustFilter == null) {
            adjustFilter = new AlphaBrightnessBlendProgram();
        }
        if (maskBuffer == null) {
            maskBuffer = new GlFrameBuffer();
        }
        if (drawFilter == null) {
            drawFilter = new DrawFilter();
        }
        if (edgeFilter == null) {
            edgeFilter = new EdgeDetectFilter();
        }
        if (blurFilter == null) {
            blurFilter = new BlurFilter();
        }
        if (maskPool == null) {
            maskPool = new MaskPool(4);
        }
        if (translateFilter == null) {
            translateFilter = new OffsetBlendProgram();
        }
        if (colorFilter == null) {
            colorFilter = new StickerColorFilter();
        }
        if (offscreenPool == null) {
            offscreenPool = FrameBufferFactory.getPool();
        }
    }

    /**
     * Deletes every cached sticker texture and its work layer, then empties the cache so the next
     * update decodes every sticker again.
     */
    private void releaseStickerCache() {
        for (StickerInfoBean stickerInfoBean : stickerCache.values()) {
            if (stickerInfoBean.getTextureId() != -1) {
                GlUtil.deleteTexture(stickerInfoBean.getTextureId());
                stickerInfoBean.getGlFrameBuffer().release();
            }
        }
        stickerCache.clear();
    }

    /**
     * The new value is handed to runOnGlFirst instead of being written straight away, so it
     * changes on the GL side like the rest of the filter state.
     */
    public void setInvertMask(boolean inverse) {
        runOnGlFirst(() -> invertMask = inverse);
    }

    /**
     * Helpers are built in the same GL task that enables the filter, so applyFilter finds them
     * once enabled is true.
     */
    public void setEnabled(boolean enabled) {
        runOnGl(() -> {
            this.enabled = enabled;
            initFilters();
        });
    }

    /**
     * Only sets a flag; the cache is emptied at the start of the next updateStickerCache call that
     * has stickers.
     */
    public void requestClear() {
        clearOnNextUpdate = true;
    }

    /**
     * Frees one cached sticker; the entry is removed only when its texture id is not -1.
     */
    private void releaseSticker(int id) {
        if (stickerCache.containsKey(id)) {
            StickerInfoBean stickerInfoBean = stickerCache.get(id);
            if (stickerInfoBean != null && stickerInfoBean.getTextureId() != -1) {
                GlUtil.deleteTexture(stickerInfoBean.getTextureId());
                stickerInfoBean.getGlFrameBuffer().release();
                stickerCache.remove(id);
            }
        }
    }

    public void recycle() {
        runOnGlFirst(TextureRenderer::release);
    }

    /**
     * Stores the given map itself, not a copy, so later edits by the caller are seen by the next
     * frame.
     */
    public void setIndexMap(Map<Integer, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    public void setSelectedIndex(int selectedIndex) {
        runOnGlFirst(() -> this.selectedIndex = selectedIndex);
    }

    /**
     * Returns fb unchanged when disabled, when no items or mappings are found, or on capture.
     * Otherwise each sticker replaces the running buffer with a new offscreen buffer, and the last
     * one is returned.
     */
    @Override
    public FrameBuffer applyFilter(FrameBuffer fb, int w, int h) {
        // This retain is what the first release of sourceFrameBuffer inside the loop pairs with.
        fb.retain();
        if (!enabled) {
            return fb;
        }

        // A stored capture short-circuits all drawing and wraps the captured texture at the
        // current size.
        if (hasCachedResult && cachedTextureId != -1) {
            FrameBuffer frameBuffer = FrameBuffer.fromTexture(cachedTextureId, w, h);
            frameBuffer.retain();
            return frameBuffer;
        }

        if (edgeTextureId == -1) {
            //提前在这里计算一次，不用每次都计算
            edgeTextureId = edgeFilter.detect(fb.getTextureId(), w, h, 2f);
        }

        // A capture copies the unchanged input into maskBuffer and keeps that texture as
        // cachedTextureId, then returns the input as it is.
        if (captureRequested) {
            captureRequested = false;
            maskBuffer.bind(w, h);
            drawFilter.draw(fb.getTextureId(), null, null);
            maskBuffer.unbind();
            cachedTextureId = maskBuffer.getTextureId();
            return fb;
        }

        // Abs is the default lookup. Pectorals replaces it, while tattoo and beard look up an edit
        // round and take its editInfo, which is null when no round is found.
        RoundStickerInfo roundStickerInfo = RoundPool.getInstance().getAbsStickerInfo(selectedIndex);
        if (type == StickerConfigs.StickerType.PECTORALS) {
            roundStickerInfo = RoundPool.getInstance().getPectoralsStickerInfo(selectedIndex);
        } else if (type == StickerConfigs.StickerType.TATTOO || type == StickerConfigs.StickerType.BEARD) {
            EditRound<RoundStickerInfo> round = type == StickerConfigs.StickerType.TATTOO
                    ? RoundPool.getInstance().findTattooRound(selectedIndex) : RoundPool.getInstance().findBeardRound(selectedIndex);
            roundStickerInfo = round != null ? round.editInfo : null;
        }
        if (roundStickerInfo == null) {
            return fb;
        }
        // For example, three items with only two indexMap entries return fb untouched.
        List<RoundStickerInfo.StickerItemInfo> stickerItemInfos = roundStickerInfo.getStickerItemInfos();
        //一些前提条件
        if (roundStickerInfo.stickerItemInfos.isEmpty() || indexMap.size() < roundStickerInfo.stickerItemInfos.size()) {
            return fb;
        }

        //缓存贴图
        updateStickerCache(stickerItemInfos);
        //循环绘制每张贴图
        FrameBuffer sourceFrameBuffer = fb; //源(用来画贴图)
        FrameBuffer outputFrameBuffer; //目标(用来输出效果)
        // Each pass reads sourceFrameBuffer, the result of the previous sticker, and writes a new
        // outputFrameBuffer, so stickers stack in list order.
        for (int i = 0; i < stickerItemInfos.size(); i++) {
            RoundStickerInfo.StickerItemInfo stickerItemInfo = stickerItemInfos.get(i);
            // An item without a painting texture stops the loop; stickers already drawn are kept
            // and later ones are skipped.
            if (!indexMap.containsKey(stickerItemInfo.id)) {
                return sourceFrameBuffer;
            }
            workTextureId = indexMap.get(stickerItemInfo.id);

            //获取已经加载的贴图
            StickerInfoBean stickerInfoBean = null;
            if (stickerItemInfo.stickerBean != null && stickerCache.containsKey(stickerItemInfo.id)) {
                stickerInfoBean = stickerCache.get(stickerItemInfo.id);
            }
            //每张贴图判断是否有画面,没有就不画
            if (stickerInfoBean == null || stickerInfoBean.getTextureId() == -1) {
                // A sticker whose bitmap failed to decode has no cache entry, which also ends the
                // loop here.
                return sourceFrameBuffer;
            }
            int s_textureId = stickerInfoBean.getTextureId();//贴图纹理id
            // The identity matrix is cloned so the flips below never change the shared constant.
            float[] torsoMatrix = GlUtil.IDENTITY_MATRIX.clone();//贴图矩阵

            //垂直翻转
            if (stickerItemInfo.verticalFlip) {
                // Scaling y by -1 mirrors top to bottom; when both flags are set, the two scales
                // together turn the image by 180 degrees.
                Matrix.scaleM(torsoMatrix, 0, 1, -1, 1);
            }
            //镜像
            if (stickerItemInfo.horizontalFlip) {
                Matrix.scaleM(torsoMatrix, 0, -1, 1, 1);
            }

            /** ① 按翻转矩阵绘制原画 */
            //设置画布
            maskPool.bind(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //视窗
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //原画翻转
            drawFilter.draw(stickerInfoBean.getGlFrameBuffer().getTextureId(), torsoMatrix, null);
            // Holds the sticker's work layer, flipped like the sticker and sized to it.
            int originInverseClipTextureId = maskPool.unbind();

            //获取变换矩阵
            float[] mirrorTorsoMatrix = stickerItemInfo.matrixValues.clone();

            // The painting texture is drawn in frame space. Drawing it through the inverse of the
            // item's matrix brings it into sticker space before it is merged into the layer.
            if (invertMask) {
                //设置画布
                maskPool.bind(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                //视窗
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                // invertM writes into this array; if the matrix is not invertible it returns false
                // and the array stays all zeros.
                float[] inverseMatrix = new float[16];
                //逆矩阵
                Matrix.invertM(inverseMatrix, 0, mirrorTorsoMatrix, 0);
                //逆变换
                drawFilter.draw(workTextureId, inverseMatrix, null);
                //作画纹理对齐原画
                workTextureId = maskPool.unbind();

                //设置画布
                maskPool.bind(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                //视窗
                GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
                //橡皮擦模式
                if (stickerItemInfo.eraser) {
                    //先画原画层
                    drawFilter.draw(originInverseClipTextureId, null, null);

                    //橡皮擦
                    drawFilter.drawErase(workTextureId, null, null, false, true);
                } else {
                    //混合原画与作画纹理
                    blendFilter.renderPlain(originInverseClipTextureId, workTextureId);
                }
                //获取结果
                originInverseClipTextureId = maskPool.unbind();
            }

            /** ② 贴图控制 */
            float[] controls = stickerItemInfo.controls;
            // Maps the 0..1 control to -1..1, so 0.5 means no offset and 0.75 gives 0.5.
            float x = (controls[0] - 0.5f) * 2;
            float y = (controls[1] - 0.5f) * 2;

            //设置画布
            maskPool.bind(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //视窗
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //偏移混合
            translateFilter.render(s_textureId, x, y);
            //贴图偏移
            int offsetTextureId = maskPool.unbind();

            //设置画布
            maskPool.bind(stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //视窗
            GLES20.glViewport(0, 0, stickerInfoBean.getWidth(), stickerInfoBean.getHeight());
            //设置矩阵
            drawFilter.draw(offsetTextureId, torsoMatrix, null);
            //贴图矩阵
            int offsetMatrixTextureId = maskPool.unbind();

            //设置画布
            maskPool.bind(w, h);
            //视窗
            GLES20.glViewport(0, 0, w, h);
            //混合保存
            blendFilter.renderWithMatrix(offsetMatrixTextureId, originInverseClipTextureId, mirrorTorsoMatrix);
            //贴图位置
            int positionTextureId = maskPool.unbind();

            // Hue and temperature use 0.5 as neutral; only values away from it trigger the colour
            // pass.
            boolean hasTemperature = differs(stickerItemInfo.colorTemperature, 0.5f);
            boolean hasHue = differs(stickerItemInfo.hue, 0.5f);

            //设置色温色相
            if (hasTemperature) {
                // Parameter slot 1 takes the temperature and slot 0 the hue, so a pass with only
                // one change sets just that slot.
                colorFilter.setParam(1, stickerItemInfo.colorTemperature);
            }
            if (hasHue) {
                colorFilter.setParam(0, stickerItemInfo.hue);
            }

            //是否需要调节
            FrameBuffer dstFadeBuffer = null;

            //颜色过滤
            if (hasTemperature || hasHue) {
                // The colour pass writes to a pooled frame-sized buffer, and its texture becomes
                // the mask used by the blur and blend below.
                dstFadeBuffer = offscreenPool.obtain(w, h);
                offscreenPool.bind(dstFadeBuffer);
                colorFilter.render(positionTextureId);
                offscreenPool.unbind();
                positionTextureId = dstFadeBuffer.getTextureId();
            }

            //是否虚化
            if (stickerItemInfo.blur) {
                // Blur reads the running result, the edge texture and the sticker mask, and the
                // blurred buffer becomes the new source for the final blend.
                outputFrameBuffer = offscreenPool.obtain(w, h);
                offscreenPool.bind(outputFrameBuffer);
                //视窗
                GLES20.glViewport(0, 0, w, h);
                //虚化滤镜
                blurFilter.render(sourceFrameBuffer.getTextureId(), edgeTextureId, positionTextureId, 1, false);
                // The previous source is released as soon as its replacement exists; on the first
                // sticker this is the input fb.
                sourceFrameBuffer.release();
                sourceFrameBuffer = outputFrameBuffer;
            }

            outputFrameBuffer = offscreenPool.obtain(w, h);
            offscreenPool.bind(outputFrameBuffer);
            GLES20.glViewport(0, 0, w, h);
            // brighten is scaled by a tenth, so a value of 1 gives 0.1.
            float brightness = stickerItemInfo.brighten * 0.1f;
            float contrast = stickerItemInfo.contrast;
            // Maps blend 0..1 to alpha 0.1..0.6; for example, 0.5 gives 0.35.
            float alpha = stickerItemInfo.blend * 0.5f + 0.1f;
            // 亮度与透明度混合
            adjustFilter.render(sourceFrameBuffer.getTextureId(), positionTextureId, 0, alpha, brightness, 0f);

            offscreenPool.unbind();
            // The source is not needed after the blend, so it is released before outputFrameBuffer
            // takes its place.
            sourceFrameBuffer.release();

            // The colour buffer lives only for this sticker, since positionTextureId pointed into
            // it.
            if (dstFadeBuffer != null) {
                dstFadeBuffer.release();
            }
            sourceFrameBuffer = outputFrameBuffer;
        }
        // The last sticker's output, or fb itself if the loop never ran.
        return sourceFrameBuffer;
    }

    /**
     * Each helper is released and nulled. Texture ids tied to those helpers go back to -1, so
     * applyFilter later recomputes the edge texture.
     */
    @Override
    public void release() {
        super.release();

        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }

        if (adjustFilter != null) {
            adjustFilter.release();
            adjustFilter = null;
        }

        if (maskBuffer != null) {
            maskBuffer.release();
            maskBuffer = null;
            cachedTextureId = -1;
        }

        if (drawFilter != null) {
            drawFilter.release();
            drawFilter = null;
        }

        if (edgeFilter != null) {
            edgeFilter.release();
            edgeFilter = null;
        }
        edgeTextureId = -1;

        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }

        if (maskPool != null) {
            maskPool.release();
            workTextureId = -1;
            maskPool = null;
        }

        if (translateFilter != null) {
            translateFilter.release();
            translateFilter = null;
        }

        if (colorFilter != null) {
            colorFilter.release();
            colorFilter = null;
        }


        // Cached sticker textures and work layers are GL objects too, so they are freed along with
        // the helpers.
        releaseStickerCache();
    }

    /**
     * Overwrites or clears an existing work layer; onUpdated runs even when the id has no cache
     * entry.
     */
    public void updateStickerBitmap(RoundStickerInfo.StickerItemInfo stickerItemInfo, Bitmap bitmap, Runnable onUpdated) {
        runOnGlFirst(() -> {
            StickerInfoBean oldStickerInfoBean = stickerCache.get(stickerItemInfo.id);
            if (oldStickerInfoBean != null) {
                // An unusable bitmap clears the layer to fully transparent instead of uploading
                // pixels.
                if (!ImageUtils.isBitmapUsable(bitmap)) {
                    oldStickerInfoBean.getGlFrameBuffer().bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                    GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    oldStickerInfoBean.getGlFrameBuffer().unbind();
                } else {
                    GlUtil.updateTexture(bitmap, oldStickerInfoBean.getGlFrameBuffer().getTextureId(), true);
                }
            }
            if (onUpdated != null) {
                onUpdated.run();
            }
        });
    }

    /**
     * Bakes the painting texture into the sticker's work layer and reads the layer back. Null
     * arguments end without calling back, and a missing cache entry or mapping calls back with
     * null.
     */
    public void fetchStickerBitmap(RoundStickerInfo.StickerItemInfo stickerItemInfo, BitmapCallback callback) {
        runOnGlFirst(() -> {
            if (stickerItemInfo == null || callback == null || stickerItemInfo.stickerBean == null || stickerItemInfo.matrixValues == null) {
                return;
            }
            StickerInfoBean oldStickerInfoBean = stickerCache.get(stickerItemInfo.id);
            if (oldStickerInfoBean == null || !indexMap.containsKey(stickerItemInfo.id)) {
                callback.onBitmap(null);
                return;
            }

            // The painting texture for this id is read here; the check just above guarantees it
            // exists.
            int inputTex = indexMap.get(stickerItemInfo.id);
            float[] modelViewMat = stickerItemInfo.matrixValues.clone();

            //设置画布
            maskPool.bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
            //视窗
            GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());

            // As in applyFilter, the painting is brought from frame space into sticker space
            // through the inverse of the item's matrix.
            float[] inverseMatrix = new float[16];
            //逆矩阵
            Matrix.invertM(inverseMatrix, 0, modelViewMat, 0);
            //逆变换
            drawFilter.draw(inputTex, inverseMatrix, null);

            int originTextureId = maskPool.unbind();

            // The same flips as in applyFilter are applied, so the baked layer matches the
            // orientation the sticker is drawn in.
            float[] torsoMatrix = GlUtil.IDENTITY_MATRIX.clone();
            //垂直翻转
            if (stickerItemInfo.verticalFlip) {
                Matrix.scaleM(torsoMatrix, 0, 1, -1, 1);
            }
            //镜像
            if (stickerItemInfo.horizontalFlip) {
                Matrix.scaleM(torsoMatrix, 0, -1, 1, 1);
            }

            //设置画布
            maskPool.bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
            //视窗
            GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
            //设置矩阵
            drawFilter.draw(originTextureId, torsoMatrix, null);
            //贴图矩阵
            int offsetMatrixTextureId = maskPool.unbind();

            //橡皮擦模式
            if (stickerItemInfo.eraser) {
                // In eraser mode the work layer is bound directly and erased by the aligned
                // painting.
                oldStickerInfoBean.getGlFrameBuffer().bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                drawFilter.drawErase(offsetMatrixTextureId, null, null, false, true);
            } else {
                //混合
                maskPool.bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                // The old layer and the aligned painting are blended into a temporary texture
                // first, since the layer's own texture is an input here.
                blendFilter.renderDefault(oldStickerInfoBean.getGlFrameBuffer().getTextureId(), offsetMatrixTextureId, true, true);
                int interTextureId = maskPool.unbind();

                // The blended result is copied back into the work layer, which is still bound when
                // the shared unbind below runs.
                oldStickerInfoBean.getGlFrameBuffer().bind(oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                GLES20.glViewport(0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());
                drawFilter.draw(interTextureId, null, null);
            }

            oldStickerInfoBean.getGlFrameBuffer().unbind();
            // Pixels are read from the layer's texture after unbinding, at the sticker's own width
            // and height.
            Bitmap bitmap = GlUtil.readBitmap(oldStickerInfoBean.getGlFrameBuffer().getTextureId(), 0, 0, oldStickerInfoBean.getWidth(), oldStickerInfoBean.getHeight());

            callback.onBitmap(bitmap);
        });
    }

    /**
     * Keeps the cache matched to the current list: ids that are new are loaded, and ids no longer
     * listed are released.
     */
    private void updateStickerCache(List<RoundStickerInfo.StickerItemInfo> stickers) {
        if (stickers.isEmpty()) {
            //全释放
            releaseStickerCache();
            return;
        }

        // A pending requestClear drops every entry, so all stickers in this list load again from
        // their files.
        if (clearOnNextUpdate) {
            releaseStickerCache();
            clearOnNextUpdate = false;
        }

        // Starts as every cached id; ids still in use are removed, and whatever is left is
        // released after the loop.
        Set<Integer> preStickerIds = new HashSet<>(stickerCache.keySet());
        //处理数据
        for (RoundStickerInfo.StickerItemInfo stickerItemInfo : stickers) {
            //贴图
            StickerBean stickerBean = stickerItemInfo.stickerBean;
            if (!stickerCache.containsKey(stickerItemInfo.id)) {
                String stickerPath = StickerConfigs.materialFile(stickerBean).getPath();
                Bitmap stickerBitmap = BitmapFactory.decodeFile(stickerPath);
                // A file that fails to decode is skipped and gets no entry, so applyFilter stops
                // at that sticker.
                if (stickerBitmap == null) {
                    continue;
                }
                int texture = GlUtil.createTexture(stickerBitmap);
                // The work layer is cleared to transparent at the bitmap's size, so painting
                // starts from an empty layer.
                GlFrameBuffer frameBuffer = new GlFrameBuffer();
                frameBuffer.bind(stickerBitmap.getWidth(), stickerBitmap.getHeight());
                GLES20.glViewport(0, 0, stickerBitmap.getWidth(), stickerBitmap.getHeight());
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                frameBuffer.unbind();
                StickerInfoBean stickerInfoBean = new StickerInfoBean(stickerBitmap.getWidth(), stickerBitmap.getHeight(), texture, frameBuffer);
                stickerCache.put(stickerItemInfo.id, stickerInfoBean);
                // The bitmap can be recycled once its pixels are in the texture; the entry keeps
                // only the size and GL ids.
                ImageUtils.recycleBitmap(stickerBitmap);
            }
            // Ids already cached are also removed here, so only ids that are gone reach
            // releaseSticker.
            preStickerIds.remove(stickerItemInfo.id);
        }
        for (Integer id : preStickerIds) {
            releaseSticker(id);
        }
    }

    /**
     * Compares with a tolerance of 0.00001: 0.50002 counts as changed from 0.5, while 0.500005
     * does not.
     */
    private boolean differs(float value, float baseline) {
        return Math.abs(value - baseline) > 0.00001f;
    }

    /**
     * Gets the baked layer from fetchStickerBitmap, or null when the sticker has no cache entry or
     * painting texture.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
