/*
 * Shows one image, or an edited preview of it, through a filter pipeline on a GL texture thread.
 * The constructor starts a TextureRenderer, and SurfaceHolder callbacks attach it to a
 * SurfaceView's surface. Public calls queue work on that thread, where bitmaps are decoded and
 * sizes computed and handed to the PreviewRenderer. The sizes are originalSize (decoded bitmap),
 * imageSize (current source, original or preview), outputSize (clamped render size) and
 * previewSize (viewport). Call setRenderer and bindSurfaceView before loading; ready flips once,
 * when updateViewport first has both outputSize and previewSize, and is cleared only by release.
 */
package com.calvinia.muscle.editor.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.filter.FilterHost;
import com.calvinia.muscle.editor.render.gl.TextureRenderer;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.util.ImageUtils;

public class ImagePreviewController {
    private static final String TAG = "q";

    /**
     * Fallback longest edge, used while GlUtils reports 0 or less; each load refreshes it.
     */
    private int maxTextureSize = 4096;
    private Size imageSize;
    private Size originalSize;
    private Size outputSize;

    /**
     * When true, the first surfaceChanged adopts the surface dimensions as previewSize.
     */
    private boolean autoFit = true;
    /**
     * -1 disables the extra cap; only values above 0 are applied in computeFitSize.
     */
    private int maxSizeLimit = -1;

    /**
     * Gates loadWithCallback and reapplyPreview, which do nothing until an original bitmap has
     * been applied.
     */
    private boolean imageLoaded;
    private boolean ready;
    private PreviewRenderer renderer;
    /**
     * release only releases the renderer when this is true; otherwise the caller keeps ownership.
     */
    private boolean ownsRenderer;

    private PreviewListener listener;
    /**
     * Last size reported by surfaceChanged; unlike previewSize it is updated on every change.
     */
    private Size surfaceSize;
    private Size previewSize;
    private TextureRenderer textureRenderer;

    /**
     * The texture thread starts here, so tasks can be queued before any surface exists.
     */
    public ImagePreviewController() {
        initTexture();
    }

    public PreviewRenderer getRenderer() {
        return renderer;
    }

    public Size getOriginalSize() {
        return originalSize;
    }

    public Size getOutputSize() {
        return outputSize != null ? outputSize : new Size(0, 0);
    }

    /**
     * Handed to the renderer in attachRenderer. The three queue variants differ only in what
     * follows the task: runOnGl refreshes, runOnGlFirst adds nothing, runOnGlLast renders at once
     * through textureCallback. Null tasks, or any task after release, are dropped.
     */
    private final FilterHost renderHost = new FilterHost() {
        @Override
        public void runOnGl(Runnable task) {
            if (textureRenderer != null && task != null) {
                textureRenderer.queue(() -> {
                    task.run();
                    refresh();
                });
            }
        }

        @Override
        public void runOnGlFirst(Runnable task) {
            if (textureRenderer != null && task != null) {
                textureRenderer.queue(task);
            }
        }

        @Override
        public void runOnGlLast(Runnable task) {
            if (textureRenderer != null && task != null) {
                textureRenderer.queue(() -> {
                    task.run();
                    textureCallback.onTextureAvailable(null);
                });
            }
        }

        // Reports the surface size, not the controller's outputSize; (0,0) until the first
        // surfaceChanged.
        @Override
        public Size getOutputSize() {
            if (surfaceSize == null) return new Size(0, 0);
            return new Size(surfaceSize.getWidth(), surfaceSize.getHeight());
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Set on destroy so that the next surfaceChanged, after the surface returns, clears the
        // stale surface texture.
        private boolean surfaceLost;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated: ");
            if (textureRenderer != null)
                textureRenderer.attachSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged: ");
            surfaceSize = new Size(width, height);
            // previewSize is taken only once; later surface changes leave it alone unless a setter
            // replaces it.
            if (autoFit && previewSize == null) {
                previewSize = new Size(width, height);
                runOnRenderer(ImagePreviewController.this::updateViewport);
            }

            if (surfaceLost) {
                surfaceLost = false;
                detachSurface();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed: ");
            surfaceLost = true;
            if (textureRenderer != null)
                textureRenderer.release();
        }
    };

    private final TextureRenderer.TextureListener textureCallback = new TextureRenderer.TextureListener() {
        @Override
        public void onTextureAvailable(SurfaceTexture target) {
            // Each available frame draws the whole pipeline; the other callbacks are deliberately
            // empty.
            if (renderer != null) renderer.render();
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onError() {
        }
    };

    public void bindSurfaceView(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Runs on the texture thread in a fixed order: the max texture size is refreshed before it is
     * used to fit, and the renderer is initialised before it receives the bitmap. The listener
     * hears false if decoding fails.
     */
    public void loadFromUri(Context context, Uri uri) {
        runOnRenderer(() -> {
            applyMaxSize();
            attachRenderer();
            imageLoaded = applyOriginalBitmap(loadBitmap(context, uri));
            if (listener != null) {
                listener.onImageLoaded(imageLoaded);
            }
        });
    }

    public void loadFromPath(String path) {
        runOnRenderer(() -> {
            applyMaxSize();
            attachRenderer();
            imageLoaded = applyOriginalBitmap(loadBitmap(null, path));
            if (listener != null) {
                listener.onImageLoaded(imageLoaded);
            }
        });
    }

    /**
     * Runs on every load, so init and setHost repeat for each new image.
     */
    private void attachRenderer() {
        if (renderer != null) {
            renderer.init();
            renderer.setHost(renderHost);
        }
    }

    private void applyMaxSize() {
        int max = GlUtils.getMaxTextureSize();
        maxTextureSize = max > 0 ? max : maxTextureSize;
    }

    /**
     * Resets imageSize to the original, dropping any preview bitmap's size.
     */
    private boolean applyOriginalBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "setOriginalImage: bitmap invalid");
            return false;
        }
        originalSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 6000x4000 bitmap with maxTextureSize 4096 and no limit gives 4096x2731.
        outputSize = computeFitSize(originalSize);
        imageSize = originalSize;
        if (renderer != null)
            renderer.setOriginalBitmap(bitmap);
        updateViewport();
        return true;
    }

    /**
     * Sizes follow the preview bitmap, not the original; the listener hears onPreviewUpdated only
     * after the viewport has been updated.
     */
    private boolean applyPreviewBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "setPreviewImage: bitmap invalid");
            return false;
        }
        imageSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        outputSize = computeFitSize(imageSize);
        if (renderer != null)
            renderer.setPreviewBitmap(bitmap);
        updateViewport();
        if (listener != null) {
            listener.onPreviewUpdated();
        }
        return true;
    }

    private void initTexture() {
        textureRenderer = new TextureRenderer();
        textureRenderer.setListener(textureCallback);
        textureRenderer.start();
    }

    /**
     * Queued with a refresh afterwards. It resends sizes to the renderer only when the fitted size
     * actually changes; the flag drives both mirroring and the original view.
     */
    public void showOriginal(boolean useOriginal, float[] params) {
        runOnTexture(() -> {
            // Before the first viewport update, or before any load, the call is logged and
            // ignored.
            if (!ready || imageSize == null || originalSize == null) {
                Log.e(TAG, "showOriginalImage: illegal state");
                return;
            }
            Size size = (useOriginal ? computeFitSize(originalSize) : computeFitSize(imageSize));
            if (!size.equals(outputSize)) {
                outputSize = size;
                renderer.onSizeChanged(previewSize, outputSize);
            }
            renderer.setParams(params);
            renderer.setMirrored(useOriginal);
            renderer.setShowOriginal(useOriginal);
        });
    }

    public boolean isReady() {
        return ready;
    }

    // 重新计算预览大小
    public void fitByOriginalSize() {
        runOnRenderer(() -> {
            if (imageSize == null || previewSize == null
                    || imageSize.getWidth() <= 0 || previewSize.getWidth() <= 0) {
                Log.e(TAG, "fitRenderViewportByOriginalSize: invalid size");
                return;
            }
            // Uses imageSize, which may be a preview bitmap's size, and needs previewSize for
            // computeViewport.
            outputSize = computeViewport(imageSize.getWidth(), imageSize.getHeight());
            updateViewport();
        });
    }

    // 清除预览图并恢复为原图尺寸
    public void reapplyPreview() {
        runOnTexture(() -> {
            if (!imageLoaded) {
                return;
            }
            // A null preview bitmap tells the renderer to drop the preview, and the sizes fall
            // back to the original's.
            renderer.setPreviewBitmap(null);
            imageSize = originalSize;
            outputSize = computeFitSize(imageSize);
            updateViewport();
        });
    }

    /**
     * A no-op until both sizes exist; every successful call resends both sizes, and the first one
     * also marks the controller ready.
     */
    private void updateViewport() {
        if (outputSize == null || previewSize == null) return;
        if (renderer != null)
            renderer.onSizeChanged(previewSize, outputSize);
        notifyReady();
    }

    private void notifyReady() {
        // One-shot, so onViewportReady fires at most once between releases.
        if (ready) return;
        ready = true;
        if (listener != null) {
            listener.onViewportReady();
        }
    }

    public void loadWithCallback(Object obj, Consumer<Boolean> callback) {
        // Any type other than String or Bitmap returns at once, and the callback is never called;
        // it is also skipped when no image has been loaded.
        if (!(obj instanceof String) && !(obj instanceof Bitmap)) {
            return;
        }
        runOnRenderer(() -> {
            if (!imageLoaded) {
                return;
            }
            boolean res = false;
            if (obj instanceof String) {
                res = applyPreviewBitmap(loadBitmap(null, obj));
            } else if (obj instanceof Bitmap) {
                res = applyPreviewBitmap((Bitmap) obj);
            }
            if (callback != null) {
                callback.accept(res);
            }
        });
    }

    public void setPreviewSize(Size fitSize) {
        runOnRenderer(() -> {
            previewSize = new Size(fitSize.getWidth(), fitSize.getHeight());
            updateViewport();
        });
    }

    /**
     * Only a String path or a Uri is accepted; anything else throws on the texture thread.
     */
    private Bitmap loadBitmap(Context context, Object res) {
        if (res instanceof String) {
            return ImageUtils.loadSampledBitmap((String) res, 0, 0, false, true);
        } else if (res instanceof Uri) {
            return ImageUtils.loadSampledUriBitmap(context, (Uri) res, 0, 0, false, true);
        } else throw new IllegalArgumentException("?");
    }

    /**
     * Example: 6000x4000 with maxSizeLimit 2048 gives 2048x1365 (2048/1.5 rounded), which then
     * passes the 4096 texture cap unchanged.
     */
    private Size computeFitSize(Size size) {
        Size result = size;
        // 限制最大边长
        if (maxSizeLimit > 0)
            result = fitSize(result, maxSizeLimit);
        return fitSize(result, maxTextureSize);
    }

    /**
     * Clamps the longer edge to max and keeps the aspect ratio. Square images take the ratio <= 1
     * branch, and images already within max come back at the same size.
     */
    private Size fitSize(Size origin, int max) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        float ratio = width / (float) height;
        if (ratio > 1 && width > max) {
            width = max;
            height = Math.round(max / ratio);
        } else if (ratio <= 1 && height > max) {
            height = max;
            width = Math.round(max * ratio);
        }
        return new Size(width, height);
    }

    /**
     * If the image is wider than the rectangle GlUtils.fitRect gives for the preview, that
     * rectangle is scaled up by at most 2x, then capped so its longer side stays within
     * maxTextureSize. Example: a 1000x750 rectangle and a 4000-wide image gives a ratio of 4,
     * capped to 2, so 2000x1500; with maxTextureSize 1800 the ratio becomes 1.8, giving 1800x1350.
     * Otherwise the image size is returned.
     */
    private Size computeViewport(int width, int height) {
        float contentRatio = width / (float) height;
        float edgeSpace = 0.01f;
        RectF rectF = GlUtils.fitRect(previewSize.getWidth(), previewSize.getHeight(), contentRatio, edgeSpace);
        float realWidth = rectF.width();
        float realHeight = rectF.height();
        if (width > realWidth) {
            float ratio = width / realWidth;
            ratio = Math.min(ratio, 2f);
            float maxTexture = Math.max(realHeight, realWidth);
            if ((int) (maxTexture * ratio) > maxTextureSize && maxTextureSize > 0) {
                ratio = maxTextureSize / maxTexture;
            }
            realWidth *= ratio;
            realHeight *= ratio;
            return new Size((int) realWidth, (int) realHeight);
        }
        return new Size(width, height);
    }

    public int getPreviewHeight() {
        return previewSize != null ? previewSize.getHeight() : 0;
    }

    public Size getPreviewSize() {
        return previewSize != null ? previewSize : new Size(0, 0);
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * runOnTexture and the host's runOnGl call this after every task.
     */
    public void refresh() {
        if (textureRenderer != null) {
            textureRenderer.resetSurface(null);
        }
    }

    /**
     * Must come before loadFromUri or loadFromPath, because attachRenderer reads this field inside
     * the queued load.
     */
    public void setRenderer(PreviewRenderer renderer, boolean ownsRenderer) {
        this.renderer = renderer;
        this.ownsRenderer = ownsRenderer;
    }

    /**
     * Set directly, not queued; it applies at the next computeFitSize.
     */
    public void setMaxSize(int maxSize) {
        maxSizeLimit = maxSize;
    }

    public void detachSurface() {
        if (textureRenderer != null) {
            textureRenderer.setSurfaceTexture(null);
        }
    }

    public void setViewport(Size viewSize) {
        runOnRenderer(() -> {
            previewSize = viewSize;
            outputSize = viewSize;
            updateViewport();
        });
    }

    public void setViewportSizes(Size previewSize, Size outputSize) {
        runOnRenderer(() -> {
            this.previewSize = previewSize;
            this.outputSize = outputSize;
            updateViewport();
        });
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    /**
     * Like runOnRenderer, but the surface is refreshed after the task.
     */
    public void runOnTexture(Runnable task) {
        if (textureRenderer != null && task != null) textureRenderer.queue(() -> {
            task.run();
            refresh();
        });
    }

    public void pauseTexture() {
        if (textureRenderer != null) {
            textureRenderer.pause();
        }
    }

    /**
     * No refresh follows; once release has run, tasks are silently dropped.
     */
    public void runOnRenderer(Runnable task) {
        if (textureRenderer != null) {
            textureRenderer.queue(task);
        }
    }

    /**
     * Applies only maxTextureSize, not maxSizeLimit. Example: 3000x5000 with 4096 gives ratio 0.6
     * and 2458x4096. It returns (0,0) until outputSize is set.
     */
    public Size computeScaledSize() {
        if (outputSize == null || imageSize == null) return new Size(0, 0);
        Size result = new Size(imageSize.getWidth(), imageSize.getHeight());
        float ratio = imageSize.getWidth() / (float) imageSize.getHeight();
        if (ratio > 1 && imageSize.getWidth() > maxTextureSize) {
            return new Size(maxTextureSize, Math.round(maxTextureSize / ratio));
        }
        if (imageSize.getHeight() > maxTextureSize) {
            result = new Size(Math.round(maxTextureSize * ratio), maxTextureSize);
        }
        return result;
    }

    public void release() {
        // Queued behind pending tasks. Nulling textureRenderer turns every later queue call into a
        // no-op.
        runOnRenderer(() -> {
            imageLoaded = false;
            ready = false;
            if (renderer != null && ownsRenderer) {
                renderer.release();
                renderer = null;
            }
            if (textureRenderer != null) {
                textureRenderer.destroy();
                textureRenderer = null;
            }
            listener = null;
        });
    }
}
