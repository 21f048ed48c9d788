/*
 * Keeps per-group OpenGL textures and framebuffers in static state for an image editor view. A
 * bitmap is uploaded as a group's texture and optionally adjusted by AdjustFilter. It is then
 * drawn as a quad into that group's FrameBuffer, sized and offset from the ImageMatrixController,
 * and the framebuffer's texture is returned. init must run before any upload; release frees every
 * GL object and clears the state, so init is needed again afterwards. All calls issue GL commands
 * and belong on the thread that owns the GL context.
 */
package com.calvinia.muscle.editor.config;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.gl.filter.AdjustFilter;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.util.ImageMatrixController;
import com.calvinia.muscle.editor.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 纹理渲染工具类
 */
public class TextureRenderer {

    /**
     * A value of -1 marks a group that was queried but holds no texture; release skips those.
     */
    public static Map<Integer, Integer> textureIds; // group number -> texture id
    private static Map<Integer, FrameBuffer> renderers;
    private static DrawFilter quadDrawer; // drawer to draw a quad
    private static AdjustFilter adjustProcessor; // processor to adjust texture
    /**
     * Size and centre offsets taken at the latest upload. render reads them, so they are shared by
     * all groups and reflect only the last upload.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static float offsetX;
    private static float offsetY;
    /**
     * Held weakly; isReady turns false once the editor is collected.
     */
    private static WeakReference<ImageMatrixController> editorRef;

    /**
     * A null editor leaves everything unchanged. Existing maps and filters are kept, so a repeat
     * call only swaps the editor.
     */
    public static void init(ImageMatrixController editor) {
        if (editor == null) {
            return;
        }
        editorRef = new WeakReference<>(editor);
        if (renderers == null) {
            renderers = new HashMap<>();
        }
        if (textureIds == null) {
            textureIds = new HashMap<>();
        }
        if (quadDrawer == null) {
            quadDrawer = new DrawFilter();
        }
        if (adjustProcessor == null) {
            adjustProcessor = new AdjustFilter();
        }
    }

    /**
     * 获取指定分组的纹理id，没有时记为-1
     */
    public static int getTexture(int group) {
        // Needs init first, because textureIds is null before it and after release.
        if (!textureIds.containsKey(group)) {
            textureIds.put(group, -1);
        }
        return textureIds.get(group);
    }

    /**
     * 释放纹理渲染工具相关的资源
     */
    public static void release() {
        if (renderers != null) {
            for (FrameBuffer renderer : renderers.values()) {
                renderer.release();
            }
            renderers = null;
        }
        if (quadDrawer != null) {
            quadDrawer.release();
            quadDrawer = null;
        }
        if (adjustProcessor != null) {
            adjustProcessor.release();
            adjustProcessor = null;
        }
        if (textureIds != null) {
            for (int id : textureIds.values()) {
                if (id != -1) {
                    GlUtil.deleteTexture(id);
                }
            }
            textureIds = null;
        }
        editorRef = null;
    }

    /**
     * 获取纹理在当前画布上的四个角点坐标
     *
     * @return 角点坐标
     */
    private static float[] vertices() {
        // Pixel offsets are converted to clip-space units of half the view size and added outside
        // the unit square. Example: width 1000 and offsetX 100 give x from -1.2 to 1.2.
        float rightX = offsetX / (viewWidth / 2f) + 1;
        float leftX = -offsetX / (viewWidth / 2f) - 1;
        float topY = offsetY / (viewHeight / 2f) + 1;
        float bottomY = -offsetY / (viewHeight / 2f) - 1;
        return new float[]{
                leftX, bottomY, // 左下
                rightX, bottomY, // 右下
                leftX, topY, // 左上
                rightX, topY // 右上
        };
    }

    public static FrameBuffer getRenderer(int group) {
        if (!renderers.containsKey(group)) {
            renderers.put(group, new FrameBuffer());
        }
        return renderers.get(group);
    }

    /**
     * 调整原始纹理，并渲染到该分组的FrameBuffer上
     *
     * @param group 纹理分组
     * @return 纹理id
     */
    private static int render(int group, float intensity) {
        if (adjustProcessor == null || quadDrawer == null) {
            return -1;
        }

        int in = getTexture(group);
        // An intensity of exactly 1 skips the adjust pass and draws the uploaded texture directly.
        int out = intensity == 1.0f ? in
                : adjustProcessor.process(in, viewWidth, viewHeight, intensity);

        FrameBuffer renderer = getRenderer(group);
        renderer.bindFrameBuffer(viewWidth, viewHeight);
        // The viewport matches the framebuffer size so the quad is mapped onto the whole target.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        float[] vertices = vertices();

        quadDrawer.setVertexCoords(vertices);
        quadDrawer.draw(out, GlUtil.IDENTITY_MATRIX, GlUtil.TEXTURE_MATRIX);

        renderer.unbindFrameBuffer();
        // Returns the framebuffer's texture, not the uploaded one.
        return renderer.getAttachedTexture();
    }

    public static int uploadBitmap(Bitmap bitmap, int group) {
        return uploadBitmapFull(bitmap, group, 1.0f, null);
    }

    public static int uploadBitmapScaled(Bitmap bitmap, float intensity) {
        return uploadBitmapFull(bitmap, 0, intensity, null);
    }

    public static int uploadBitmapFull(Bitmap bitmap, int group, float intensity, Size originSize) {
        if (!isReady() || !ImageUtils.isBitmapUsable(bitmap)) {
            return -1;
        }

        // Replacing a group's texture deletes the old one first, so repeated uploads do not pile
        // up textures.
        if (textureIds.containsKey(group)) {
            GlUtil.deleteTexture(textureIds.get(group));
        }

        int id = GlUtil.createTexture(bitmap);
        textureIds.put(group, id);

        ImageMatrixController editor = editorRef.get();
        viewWidth = editor.getScaledContentWidth();
        viewHeight = editor.getScaledHeight();
        offsetX = editor.getCenterOffsetX();
        offsetY = editor.getCenterOffsetY();

        // With an original size, the draw area becomes the rectangle of that aspect ratio fitted
        // into the editor view. It is centred by splitting the spare space evenly and replaces the
        // editor's scaled size and offsets.
        if (originSize != null) {
            float originRatio = (float) originSize.getWidth() / originSize.getHeight();
            Rect r = GlUtils.getFitRect(editor.viewWidth, editor.viewHeight, originRatio);
            viewWidth = r.width();
            viewHeight = r.height();
            offsetX = (editor.viewWidth - viewWidth) / 2f;
            offsetY = (editor.viewHeight - viewHeight) / 2f;
        }

        return render(group, intensity);
    }

    public static boolean isReady() {
        return textureIds != null && renderers != null
                && editorRef != null && editorRef.get() != null;
    }

}
