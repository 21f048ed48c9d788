/*
 * Runs a dedicated HandlerThread that owns an EGL context with a 2x2 offscreen surface, and
 * exposes a Surface backed by an OES texture so producers can feed frames into it. Callers read
 * frames back as RGBA by drawing the texture into a w×h framebuffer and calling glReadPixels. The
 * crop rectangle is baked into the vertex coordinates when init runs, so setCropRect must come
 * before init. All GL work, including both read methods, belongs on the render thread, which is
 * why every lifecycle step goes through post. The caller fills transformMatrix before each read.
 */
package com.calvinia.muscle.editor.detect.render;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.egl.EglCore;
import com.calvinia.muscle.editor.gl.filter.GlRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DetectRenderer {

    private Surface surface;                // 接收画面的 Surface
    private SurfaceTexture surfaceTexture;  // 用于创建 Surface
    private int textureId;                  // 用于创建 SurfaceTexture
    private EglCore eglCore;                // 管理 EGL 环境
    private EGLSurface eglSurface;          // 2x2 的离屏 EGLSurface

    /**
     * Created lazily by readPixelBuffer on its first call; readPixelBytes uses bodyRenderer
     * instead.
     */
    private FrameBuffer cropFrameBuffer;    // 用于读取 ByteBuffer 的帧缓冲
    private GlRenderer faceRenderer;        // 将纹理渲染到帧缓冲
    /**
     * Passed as the texture matrix on every draw; this class never writes it, so the caller must
     * fill it before reading pixels.
     */
    public float[] transformMatrix = new float[16]; // 纹理变换矩阵
    /**
     * Created in init and used only by readPixelBytes.
     */
    private FrameBuffer bodyRenderer;       // 用于读取 byte[] 的帧缓冲

    // 裁切区域，Y 轴已翻转为 OpenGL 坐标，在 init 时作为顶点坐标使用
    private final RectF cropRect = new RectF(0, 0, 1, 1);

    private HandlerThread renderThread;
    private Handler renderHandler;

    /**
     * Reused by readPixelBuffer and reallocated only when w*h*4 changes.
     */
    private ByteBuffer readBuffer;

    /**
     * Direct staging buffer for glReadPixels in readPixelBytes, copied into pixelBytes afterwards.
     */
    private ByteBuffer pixelBuffer;
    private byte[] pixelBytes;

    public DetectRenderer() {
        // The thread starts at construction, so post works straight away; release is what quits
        // it.
        renderThread = new HandlerThread("DetectRenderer_Thread");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
    }

    /**
     * 在渲染线程中初始化 EGL 环境、纹理、Surface 和渲染器，完成后执行 then
     */
    public void init(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener,
                     Runnable then) {
        post(() -> {
            // Every step runs on the render thread, so the EGL context becomes current on the same
            // thread that later issues GL calls.
            try {
                // EGL 环境初始化
                eglCore = new EglCore(null, 1);

                // 纹理配置
                textureId = GlUtil.createOesTexture();

                // Surface 创建
                surfaceTexture = new SurfaceTexture(textureId);
                // getSurface returns null until this line has run on the render thread.
                surface = new Surface(surfaceTexture);

                eglSurface = eglCore.createOffscreenSurface(2, 2);
                // The context is made current before the renderer and framebuffer are created, so
                // any GL objects they create belong to this context.
                eglCore.makeCurrent(eglSurface);

                // 设置渲染器
                faceRenderer = new GlRenderer();
                // 使用裁切区域作为顶点坐标
                float[] aPos = new float[]{
                        cropRect.left,cropRect.top,
                        cropRect.left,cropRect.bottom,
                        cropRect.right,cropRect.bottom,
                        cropRect.right,cropRect.top
                };
                // Vertex order is left-top, left-bottom, right-bottom, right-top. For example,
                // after setCropRect(0.25, 0.2, 0.75, 0.8) the corners are (0.25,0.8), (0.25,0.2),
                // (0.75,0.2), (0.75,0.8).
                faceRenderer.setVertexCoords(aPos);

                bodyRenderer = new FrameBuffer();

                // 设置帧可用回调
                surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);

            } catch (Exception e) {
                // A failure leaves the later fields null, yet the finally block still calls then,
                // so the callback does not signal success.
                e.printStackTrace();

            } finally {
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    public void release() {
        // Teardown is posted so it runs on the render thread after any work already queued there.
        post(() -> {
            // GL objects are deleted while the context is still current; the context is released
            // only after them.
            GlUtil.deleteTexture(textureId);

            if (faceRenderer != null) {
                faceRenderer.release();
                faceRenderer = null;
            }

            if (bodyRenderer != null) {
                bodyRenderer.release();
            }

            if (cropFrameBuffer != null) {
                cropFrameBuffer.release();
                cropFrameBuffer = null;
            }

            if (eglCore != null) {
                eglCore.makeNothingCurrent();
                eglCore.releaseSurface(eglSurface);
                eglCore.release();
                eglCore = null;
            }

            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }

            // quitSafely lets queued messages drain, but the renderHandler check inside post skips
            // them once the next line has run.
            if (renderThread != null) {
                renderThread.quitSafely();
                renderThread = null;
            }
            renderHandler = null;
        });
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * 将 crop 参数转成 OpenGL 中使用的参数，只在渲染器创建之前生效
     * @param rect 正常参数
     */
    public void setCropRect(RectF rect) {
        // The Y values are flipped into OpenGL orientation: top 0.2 and bottom 0.8 become t 0.8
        // and b 0.2.
        float l = rect.left;
        float r = rect.right;
        float t = 1 - rect.top;
        float b = 1 - rect.bottom;
        // Once init has created faceRenderer, the vertex coordinates are already fixed, so a later
        // crop is logged and ignored.
        if (faceRenderer != null) {
            Log.e(DetectRenderer.class.getSimpleName(), "cropRenderFrame: called before init");
            return;
        }

        cropRect.set(l, t, r, b);
    }

    /**
     * 将纹理渲染到帧缓冲，并以 RGBA 格式读取像素
     * 返回的是复用的 ByteBuffer，尺寸变化时才重新分配
     */
    public ByteBuffer readPixelBuffer(int w, int h) {
        {
            // RGBA needs 4 bytes per pixel; for example, 256×256 gives 262144 bytes.
            int newCapacity = w * h * 4;
            if (readBuffer == null || readBuffer.capacity() != newCapacity) {
                readBuffer = ByteBuffer.allocateDirect(newCapacity)
                        .order(ByteOrder.nativeOrder());
            }
        }

        if (cropFrameBuffer == null) {
            cropFrameBuffer = new FrameBuffer();
        }

        faceRenderer.setTransform(false, 0, 0);

        // Binding at w×h together with the matching viewport makes the draw fill exactly the
        // region that glReadPixels reads.
        cropFrameBuffer.bind(w, h);

        GLES20.glViewport(0, 0, w, h);
        faceRenderer.draw(textureId, GlUtil.IDENTITY_MATRIX, transformMatrix);

        // The buffer is rewound so glReadPixels writes from the start of the reused buffer.
        readBuffer.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);

        cropFrameBuffer.unbind();

        // The same buffer comes back on every call of the same size, so its contents are
        // overwritten by the next read.
        return readBuffer;
    }

    /**
     * Works like readPixelBuffer but renders through bodyRenderer and copies the pixels into a
     * reused byte[] the caller can index directly.
     */
    public byte[] readPixelBytes(int w, int h) {
        int newCapacity = w * h * 4;
        if (pixelBytes == null || pixelBytes.length != newCapacity) {
            // 分配失败时最多重试 10 次
            int times = 0;
            while (times < 10) {
                try {
                    pixelBuffer = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.nativeOrder());
                    pixelBytes = new byte[newCapacity];
                    // Setting times to 11 ends the retry loop after a successful allocation.
                    times = 11;
                } catch (Exception e) {
                    times++;
                }
            }
        }

        faceRenderer.setTransform(false, 0, 0);

        bodyRenderer.bind(w, h);

        GLES20.glViewport(0, 0, w, h);
        faceRenderer.draw(textureId, GlUtil.IDENTITY_MATRIX, transformMatrix);

        pixelBuffer.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        bodyRenderer.unbind();

        // Copies w*h*4 bytes out of pixelBuffer, starting at position 0, into the reused array.
        pixelBuffer.get(pixelBytes);

        return pixelBytes;
    }

    /**
     * Posts r to the render thread. The outer check drops calls made after release; the inner
     * check skips runnables that were queued before release ran.
     */
    public void post(Runnable r) {
        if (renderHandler != null) {
            renderHandler.post(() -> {
                if (renderHandler != null) {
                    r.run();
                }
            });
        }
    }
}
