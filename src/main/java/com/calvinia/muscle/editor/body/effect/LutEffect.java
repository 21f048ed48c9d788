/*
 * Applies a downloaded color-lookup filter to a frame and, when the filter names an overlay image,
 * blends that image over the result. setRoundId queues the pool and the id. applyFilter reads the
 * round's filter and its progress from RoundPool. It loads the lookup bitmap and the overlay
 * bitmap into GL textures only when their names change. It then draws the lookup pass into a
 * pooled buffer and, optionally, a blend pass into another. lutName and imageName record which
 * files the current textures came from. They are reset to null when a load fails, so the next
 * frame tries again.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.prilaren.utils.EncryptShaderUtil;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.config.FilterFiles;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.render.blend.BlendFilter;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.lut.LutFilter;
import com.calvinia.muscle.editor.util.ImageUtils;

public class LutEffect extends AbstractFilter {

    private int roundId = -1;
    private LutFilter lutFilter;
    private BufferPool texturePool;

    /**
     * -1 means there is no lookup texture, and applyFilter returns the source while it stays so.
     */
    private int lutTextureId = -1;
    private String lutName;

    private int imageTextureId = -1;
    private String imageName;
    private BlendFilter blendFilter;

    /**
     * Either flag on its own turns off the whole effect, including the overlay blend.
     */
    private boolean lutBypass;
    private boolean imageBypass;

    public LutEffect(FilterContext context) {
        super(context);
    }

    private void releaseLutTexture() {
        if (lutTextureId != -1) {
            GlUtils.deleteTexture(lutTextureId);
            lutTextureId = -1;
        }
    }

    public void setRoundId(int id) {
        runOnGl(() -> {
            texturePool = FrameBufferFactory.getPool();
            roundId = id;
        });
    }

    public void setLutBypass(boolean lutBypass) {
        runOnGl(() -> this.lutBypass = lutBypass);
    }

    public void setImageBypass(boolean imageBypass) {
        runOnGl(() -> this.imageBypass = imageBypass);
    }

    private void releaseImageTexture() {
        if (imageTextureId != -1) {
            GlUtils.deleteTexture(imageTextureId);
            imageTextureId = -1;
        }
    }

    @Override
    public void release() {
        super.release();
        releaseLutTexture();
        if (lutFilter != null) {
            lutFilter.destroy();
            lutFilter = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
        lutName = null;
        releaseImageTexture();
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        imageName = null;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // The retain balances src.release() after the lookup pass, and the early returns hand back
        // the retained src.
        src.retain();

        if (lutBypass || imageBypass) {
            return src;
        }

        // 设置滤镜数据
        RoundFilterInfo filterInfo = RoundPool.getInstance().getRoundFilterInfo(roundId);
        if (filterInfo == null) {
            return src;
        }
        FilterBean filterBean = filterInfo.getFilterBean();
        if (filterBean == null) {
            return src;
        }
        // Zero progress returns the frame untouched, before any texture is loaded.
        if (filterInfo.progress == 0) {
            return src;
        }
        if (!FilterFiles.isDownloaded(filterBean)) {
            return src;
        }
        // lutName is null on first use and after a failed load, so equals is false and the lookup
        // loads. After a successful load, later frames with the same filter skip this block.
        if (!filterBean.lutName.equals(lutName)) {
            loadLut(FilterFiles.lutFile(filterBean).getPath());
            lutName = lutTextureId == -1
                    ? null
                    : filterInfo.getFilterBean().lutName;
        }
        // The overlay loads only when the filter names one. An empty imageName leaves any earlier
        // image texture in place, and the blend below is skipped by its own empty check.
        if (!TextUtils.isEmpty(filterBean.imageName)
                && !filterBean.imageName.equals(imageName)) {
            loadImage(FilterFiles.imageFile(filterInfo.getFilterBean()).getPath(),
                    filterBean.blendMode);
            imageName = imageTextureId == -1
                    ? null
                    : filterInfo.getFilterBean().imageName;
        }
        if (lutTextureId == -1) {
            return src;
        }
        FrameBuffer texture = src;
        // 基础调色
        FrameBuffer lutTexture = texturePool.obtain(w, h);
        texturePool.bind(lutTexture);
        // The source, the lookup texture and the non-zero progress go into one draw that writes
        // lutTexture.
        lutFilter.draw(
                src.getTextureId(),
                lutTextureId,
                filterInfo.progress,
                -0.05f);
        texturePool.unbind();

        src.release();
        texture = lutTexture;

        // The blend reads the lookup result and writes a second buffer. After that, lutTexture is
        // released and the blended buffer is returned.
        if (imageTextureId != -1 && !TextUtils.isEmpty(filterBean.imageName)) { // 混合
            FrameBuffer imageTexture = texturePool.obtain(w, h);
            texturePool.bind(imageTexture);
            blendFilter.draw(lutTexture.getTextureId(), imageTextureId, filterInfo.progress);
            texturePool.unbind();

            lutTexture.release();
            texture = imageTexture;
        }

        return texture;
    }

    private void loadLut(String path) {
        releaseLutTexture();
        // releaseLutTexture has already run, so an empty path or an unusable bitmap leaves
        // lutTextureId at -1, and applyFilter then passes frames through.
        if (TextUtils.isEmpty(path)) return;
        if (lutFilter == null) {
            lutFilter = new LutFilter();
        }
        Bitmap lut = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!ImageUtils.isBitmapUsable(lut)) {
            lutTextureId = -1;
            return;
        }
        // The bitmap is recycled once it is uploaded. The GL texture is kept until the next load
        // or release().
        lutTextureId = GlUtils.loadTexture(lut);
        ImageUtils.recycleBitmap(lut);
    }

    private void loadImage(String path, int blendMode) {
        releaseImageTexture();
        if (TextUtils.isEmpty(path)) return;
        // An existing BlendFilter is reused when its blend mode matches. Otherwise a new one is
        // built for the requested mode.
        if (blendFilter != null && blendFilter.blendMode == blendMode) {
            // blend filter blendMode 不变不需要重新new
        } else {
            blendFilter = new BlendFilter(blendMode);
        }
        Bitmap image = EncryptShaderUtil.instance.getImageFromFullPath(path);
        // For an unusable bitmap, imageTextureId stays -1 from releaseImageTexture. The blend step
        // is then skipped and imageName resets to null.
        if (!ImageUtils.isBitmapUsable(image)) return;
        imageTextureId = GlUtils.loadTexture(image);
        ImageUtils.recycleBitmap(image);
    }

}
