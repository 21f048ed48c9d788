/*
 * Runs an ordered chain of filters over one frame per render call, passing each filter's
 * FrameBuffer output to the next. init creates the BufferPool, lets the subclass add its filters
 * in onInit, and then appends a MaskEffectRenderer. The inner FilterContext gives filters the
 * pool, a key-to-filter registry and GL-thread scheduling forwarded to the FilterHost.
 * onSizeChanged pushes input and output sizes to every filter, and release tears everything down
 * so that init can run again.
 */
package com.calvinia.muscle.editor.filter;

import android.util.Log;
import android.util.Size;

import com.calvinia.muscle.editor.effect.tone.MaskEffectRenderer;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFilterPipeline {
    private static final String TAG = "d";

    protected final FilterContext context;
    /**
     * Render order is insertion order; init adds the mask layer after the subclass's filters.
     */
    protected final List<AbstractFilter> filters = new ArrayList<>(16);
    protected BufferPool framePool;
    private final HashMap<Object, AbstractFilter> filterMap = new HashMap<>();

    protected int width;
    protected int height;
    protected boolean mirrored;
    protected int outputWidth;
    protected int outputHeight;

    protected MaskEffectRenderer layer;
    protected boolean initialized;

    private FilterHost host;
    /**
     * When true, onSizeChanged ignores every size update.
     */
    private boolean sizeLocked = false;

    public AbstractFilterPipeline() {
        // While no host is set, scheduling calls are dropped rather than queued, and getOutputSize
        // reports 0x0.
        context = new FilterContext() {

            @Override
            public void runOnGl(Runnable runnable) {
                if (host != null) {
                    host.runOnGl(runnable);
                }
            }


            @Override
            public BufferPool getFramePool() {
                return framePool;
            }

            @Override
            public void runOnGlLast(Runnable runnable) {
                if (host != null) {
                    host.runOnGlLast(runnable);
                }
            }

            @Override
            public void runOnGlFirst(Runnable runnable) {
                if (host != null) {
                    host.runOnGlFirst(runnable);
                }
            }

            @Override
            public Size getOutputSize() {
                return host != null ? host.getOutputSize() : new Size(0, 0);
            }

            @Override
            public <T> T findKeyByClass(Class<T> cls) {
                for (Map.Entry<Object, AbstractFilter> entry : filterMap.entrySet()) {
                    if(entry.getKey().getClass().equals(cls)) {
                        return cls.cast(entry.getKey());
                    }
                }
                return null;
            }

            @Override
            public void removeFilter(Object key) {
                filterMap.remove(key);
            }

            @Override
            public AbstractFilter getFilter(Object key) {
                return filterMap.get(key);
            }

            @Override
            public void putFilter(Object key, AbstractFilter abstractFilter) {
                // A key whose exact class is already present is ignored, even when it comes with a
                // different filter.
                for(Object v : filterMap.keySet()){
                    if (v.getClass().equals(key.getClass())) {
                        return;
                    }
                }
                filterMap.put(key, abstractFilter);
            }

        };
    }

    protected abstract void onInit();

    public abstract AbstractFilter createSourceFilter();

    public abstract AbstractFilter createOutputFilter();

    public void setSizeLocked(boolean locked) {
        this.sizeLocked = locked;
    }

    public Size getInputSize() {
        return new Size(width, height);
    }

    public int getWidth() {
        return width;
    }

    protected final void addFilter(AbstractFilter filter) {
        filters.add(filter);
    }


    public Size getOutputSize() {
        return new Size(outputWidth, outputHeight);
    }

    /**
     * A second call does nothing until release clears initialized.
     */
    public final void init() {
        if (initialized) {
            return;
        }
        framePool = new BufferPool();
        onInit();
        layer = new MaskEffectRenderer(context);
        addFilter(layer);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The layer is also in filters, so the loop skips it and it is released once below.
     */
    public void release() {
        for (AbstractFilter filter : filters) {
            if (filter != layer) {
                filter.release();
            }
        }
        filters.clear();
        if (layer != null) {
            layer.release();
            layer = null;
        }

        if (framePool != null) {
            framePool.release();
            framePool = null;
        }
        filterMap.clear();
        initialized = false;
    }

    public void setHost(FilterHost host) {
        this.host = host;
    }

    public int getHeight() {
        return height;
    }

    public void setMirroredOnGl(boolean mirrored) {
        // Queues the change to run on the GL thread; nothing happens while no host is set.
        context.runOnGl(() -> this.mirrored = mirrored);
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void onSizeChanged(Size outputSize, Size inputSize) {
        if (sizeLocked) {
            Log.e(TAG, "onSizeChanged: the size are locked");
            return;
        }
        Size lastInputSize = new Size(width, height);
        Size lastOutputSize = new Size(outputWidth, outputHeight);
        // Nothing is pushed to the filters when both sizes are unchanged.
        if (lastInputSize.equals(inputSize) && lastOutputSize.equals(outputSize)) {
            return;
        }

        width = inputSize.getWidth();           //视频源的宽高
        height = inputSize.getHeight();

        outputWidth = outputSize.getWidth();   //显示的宽高
        outputHeight = outputSize.getHeight();

        for (AbstractFilter filter : filters) {
            filter.setSize(width, height, outputWidth, outputHeight);
        }

    }

    public void setLayerVisible(boolean visible) {
        if (layer == null) {
            return;
        }

        context.runOnGlFirst(() -> {
            // Checked again because release may clear layer before the queued task runs.
            if (layer == null) {
                return;
            }
            layer.setMaskEnabled(visible);
        });
    }

    public void render() {
        final int width = this.width;
        final int height = this.height;
        // Nothing renders before init or with a zero input size.
        if (!initialized || width <= 0 || height <= 0) {
            return;
        }
        // Mirrored mode bypasses the chain and the frame pool: the output filter runs on the
        // wrapped frame, then the source filter runs on its result.
        if (mirrored) {
            FrameBuffer fbo = FrameBuffer.wrap(-1, width, height);
            FrameBuffer matrixOutFBO = createOutputFilter().applyFilter(fbo, width, height);
            FrameBuffer srcFBO = createSourceFilter().applyFilter(matrixOutFBO, width, height);
            matrixOutFBO.release();
            srcFBO.release();
            return;
        }
        // With a visible mask, only the source filter runs, on the mask texture.
        if (layer.isMaskEnabled() && layer.hasMask()) {
            FrameBuffer maskFrameBuffer = layer.getMaskTexture();
            FrameBuffer source = createSourceFilter().applyFilter(maskFrameBuffer, width, height);
            source.release();
            return;
        }
        FrameBuffer fbo = FrameBuffer.wrap(-1, width, height);
        framePool.beginFrame();
        for (AbstractFilter filter : filters) {
            // Each pass is checked against the retain-count contract: a filter that returns its
            // input must retain it once more, and one that returns a new buffer must leave the
            // input count unchanged.
            int retain = fbo.getRetainCount();
            FrameBuffer newFBO = filter.applyFilter(fbo, width, height);

            boolean releaseFbo = true;
            if (fbo.equals(newFBO)) {
                // Example: the input count is 1 before the pass; a correct pass-through returns 2,
                // and the release below brings it back to 1. If it returned 1, the release is
                // skipped so the buffer is not freed while the next filter still uses it.
                if (newFBO.getRetainCount() < retain + 1) {
                    Log.e(TAG, "!!! FBOAdapter 输入输出为相同纹理时，需要retain+1，请修改#" + filter.getClass().getName());
                    releaseFbo = !releaseFbo;
                }
            } else {
                if (fbo.getRetainCount() > retain) {
                    Log.e(TAG, "!!! FBOAdapter 输入纹理可能存在内存泄漏，请检查#" + filter.getClass().getName());
                } else if (fbo.getRetainCount() < retain) {
                    Log.e(TAG, "!!! FBOAdapter 输入纹理在pass内被释放了，请检查#" + filter.getClass().getName());
                }
            }

            if (releaseFbo) {
                fbo.release(); //release fbo
            }
            fbo = newFBO;
        }
        // Releases the last filter's output, then closes the pool's frame.
        fbo.release();
        framePool.endFrame();
    }

}
