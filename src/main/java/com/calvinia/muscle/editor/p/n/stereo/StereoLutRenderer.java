/*
 * Runs the LUT pass for one mask region. The constructor creates the program and a framebuffer and
 * uploads two LUT textures. loadMask picks and caches the region's mask texture, render draws that
 * mask through a FrameRenderer into a media-sized framebuffer, and applyStereo runs
 * StereoLutProgram on the output texture with that result. Calls must go loadMask, then render,
 * then applyStereo; until render runs, maskResultTexture is -1. Every method makes GL calls, so
 * each needs a thread with a current GL context.
 */
package com.calvinia.muscle.editor.p.n.stereo;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.filter.render.FrameRenderer;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.util.AssetLoader;

/**
 * LUT 滤镜渲染器
 * 专门处理 LUT 滤镜逻辑、材质管理
 */
public class StereoLutRenderer {

    private StereoLutProgram stereoProgram;

    private FrameBuffer frameBuffer;

    private int lutTexture1 = -1;
    private int lutTexture2 = -1;

    private int maskTexture = -1;
    private int maskResultTexture = -1;

    /**
     * Cache of mask texture ids for groups 0..5; -1 means not loaded yet or the load failed.
     */
    private final int[] maskTextures = {-1, -1, -1, -1, -1, -1};

    public StereoLutRenderer() {
        loadTextures();
    }

    private void loadTextures() {
        stereoProgram = new StereoLutProgram();
        frameBuffer = new FrameBuffer();

        Bitmap lutBmp1 = AssetLoader.instance.loadBitmap("shader/texture/stereo_lut1.png");
        if (lutBmp1 != null) {
            lutTexture1 = GlUtils.loadTexture(lutBmp1);
        }
        // The bitmap is recycled once uploaded; a missing asset leaves the handle at -1.
        if (lutBmp1 != null && !lutBmp1.isRecycled()) lutBmp1.recycle();

        Bitmap lutBmp2 = AssetLoader.instance.loadBitmap("shader/texture/stereo_lut2.png");
        if (lutBmp2 != null) {
            lutTexture2 = GlUtils.loadTexture(lutBmp2);
        }
        if (lutBmp2 != null && !lutBmp2.isRecycled()) lutBmp2.recycle();
    }

    public void loadMask(int group) {
        // group must be 0..5; any other value throws at this array read before createMaskTexture
        // is reached. A failed load stores -1, so the next call tries again.
        maskTexture = maskTextures[group];
        if (maskTexture == -1) {
            maskTexture = createMaskTexture(group);
            maskTextures[group] = maskTexture;
        }
    }

    public void render(FrameRenderer renderer, int mediaWidth, int mediaHeight) {
        frameBuffer.setSize(mediaWidth, mediaHeight);
        GLES20.glViewport(0, 0, mediaWidth, mediaHeight);

        // Draws the cached mask with an identity matrix into frameBuffer at media size, giving a
        // mask texture with the output's dimensions.
        renderer.render(maskTexture, GlUtils.IDENTITY_MATRIX);

        frameBuffer.unbind();
        // This texture belongs to frameBuffer and is not deleted separately in release.
        maskResultTexture = frameBuffer.getTexture();
    }

    public void applyStereo(int outputTexture, float stereoLevel) {
        stereoProgram.render(outputTexture, maskResultTexture, lutTexture1, lutTexture2, stereoLevel);
    }

    public void release() {
        if (stereoProgram != null) {
            stereoProgram.release();
            stereoProgram = null;
        }

        // Only live handles are deleted and each is reset to -1, so a second release deletes
        // nothing twice.
        if (lutTexture1 != -1) {
            GlUtils.deleteTexture(lutTexture1);
            lutTexture1 = -1;
        }
        if (lutTexture2 != -1) {
            GlUtils.deleteTexture(lutTexture2);
            lutTexture2 = -1;
        }

        for (int i = 0; i < maskTextures.length; i++) {
            if (maskTextures[i] != -1) {
                GlUtils.deleteTexture(maskTextures[i]);
                maskTextures[i] = -1;
            }
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    private int createMaskTexture(int group) {
        String maskName;
        switch (group){
            case 0 :
                //眉毛
                maskName = "stereo_mask_brow.png";
                break;
            case 1 :
                //脸颊
                maskName = "stereo_mask_cheek.png";
                break;
            case 2 :
                //前额
                maskName = "stereo_mask_forehead.png";
                break;
            case 3 :
                //下巴
                maskName = "stereo_mask_jaw.png";
                break;
            case 4 :
                //嘴唇
                maskName = "stereo_mask_mouth.png";
                break;
            case 5 :
                //鼻子
                maskName = "stereo_mask_nose.png";
                break;
            default:
                return -1;
        }
        // Returns -1 when the asset is missing; the bitmap is recycled after upload.
        Bitmap maskBitmap = AssetLoader.instance.loadBitmap("shader/texture/" + maskName);
        if (maskBitmap == null) return -1;
        int maskTexture = GlUtils.loadTexture(maskBitmap);
        if (!maskBitmap.isRecycled()) maskBitmap.recycle();
        return maskTexture;
    }


}
