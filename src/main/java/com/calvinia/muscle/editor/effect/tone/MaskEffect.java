/*
 * Draws each frame through MaskRenderer with a mask texture into a buffer from the shared pool, or
 * passes the frame through while disabled. The mask texture is made on the first enabled frame,
 * from a watermark bitmap sized to the source, unless setMaskBitmap has supplied one before;
 * release frees the renderer and the texture.
 */
package com.calvinia.muscle.editor.effect.tone;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.render.shader.MaskRenderer;
import com.calvinia.muscle.editor.util.ImageUtils;

public class MaskEffect extends AbstractFilter {

    private MaskRenderer maskRenderer;
    private BufferPool renderTargets;
    /**
     * -1 means no mask texture has been uploaded; ensureMaskTexture and release both test for it.
     */
    private int maskTexture = -1;
    private boolean enabled;

    public MaskEffect(FilterContext context) {
        super(context);
        maskRenderer = new MaskRenderer();
        renderTargets = SharedRegistry.getBufferPool();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs on every enabled frame but builds the watermark only while maskTexture is still -1, so
     * it happens once until release.
     */
    private void ensureMaskTexture() {
        if (enabled && maskTexture == -1) {
            // 没有蒙版时，自动设置水印蒙版
            Bitmap mask = ImageUtils.createWatermarkBitmap(srcWidth, srcHeight);
            setMaskBitmap(mask);
        }
    }

    /**
     * Uploads the bitmap as a texture and then recycles it, so the caller must not use the bitmap
     * afterwards; a null or already recycled bitmap leaves the current texture as it is.
     */
    public void setMaskBitmap(Bitmap mask) {
        if (mask != null && !mask.isRecycled()) {
            maskTexture = GlUtils.createTexture(mask);
            if (!mask.isRecycled()) {
                mask.recycle();
            }
        }
    }

    @Override
    public void setSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        super.setSize(srcWidth, srcHeight, dstWidth, dstHeight);
    }

    @Override
    public void release() {
        super.release();
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        if (maskTexture != -1) {
            GlUtils.deleteTexture(maskTexture);
            maskTexture = -1;
        }
    }

    private FrameBuffer applyMask(FrameBuffer input, int width, int height) {
        // While disabled, the caller's buffer itself is returned after retain(), the same step
        // ToneEffect.applyFilter takes when it changes nothing.
        if (!isEnabled()) {
            input.retain();
            return input;
        }

        ensureMaskTexture();

        // The output comes from the shared pool; the input is not recycled here and stays with the
        // caller.
        FrameBuffer dst = renderTargets.obtain(width, height);
        renderTargets.bind(dst);
        maskRenderer.render(input.getTextureId(), maskTexture);
        renderTargets.unbind();
        return dst;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer input, int width, int height) {
        return applyMask(input, width, height);
    }
}
