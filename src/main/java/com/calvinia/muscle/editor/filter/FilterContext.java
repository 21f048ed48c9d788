package com.calvinia.muscle.editor.filter;

import android.util.Size;

import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;

/**
 * View of a pipeline handed to its filters. getFramePool is null before init and after release.
 * findKeyByClass matches exact classes only.
 */
public interface FilterContext {
    void runOnGl(Runnable runnable);

    void runOnGlFirst(Runnable runnable);

    void runOnGlLast(Runnable runnable);

    Size getOutputSize();

    BufferPool getFramePool();

    <T> T findKeyByClass(Class<T> cls);
    /**
     * 删除滤镜
     *
     * @param key 标记
     */
    void removeFilter(Object key);
    /**
     * 获取滤镜
     *
     * @param key 标记
     * @return AbstractFilter
     */
    AbstractFilter getFilter(Object key);

    /**
     * 保存滤镜，已有同类标记时不保存
     *
     * @param key            标记
     * @param abstractFilter 滤镜
     */
    void putFilter(Object key, AbstractFilter abstractFilter);

}
