/*
 * Keeps CroppedImageView instances for reuse. obtain hands out a pooled view or builds a new one,
 * so it never blocks. recycle takes back only views without a parent and keeps at most maxSize of
 * them. Every method that touches the queue is synchronized on the pool.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class ThumbViewPool {

    private final Queue<CroppedImageView> pool = new ArrayDeque<>();
    private final int maxSize;
    private Context context;

    public ThumbViewPool(Context context, int initialSize, int maxSize) {
        this.context = context;
        this.maxSize = maxSize;

        prefill(initialSize);
    }

    /** 启动时预创建 View */
    private synchronized void prefill(int count) {
        for (int i = 0; i < count; i++) {
            // Each pass creates a new view, so this adds initialSize fresh
            // views and does not check maxSize.
            CroppedImageView tv = new CroppedImageView(context);
            tv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pool.add(tv);
        }
    }

    /** 获取一个可用的 View */
    public synchronized CroppedImageView obtain() {
        if (!pool.isEmpty()) {
            return pool.poll();
        }
        // 池空 → 新建（不会阻塞）
        CroppedImageView tv = new CroppedImageView(context);
        tv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return tv;
    }

    /** 回收一个 View */
    public synchronized void recycle(CroppedImageView view) {
        // A view still attached is refused and logged. Once the pool is full, extra views are
        // dropped without a message. Bitmap and crop window are not reset, so a reused view keeps
        // its previous content.
        if (view.getParent() != null) {
            Log.e("ThumbViewPool", "recycle: view has parent, can not recycle");
            return;
        }
        if (pool.size() < maxSize) {
            pool.add(view);
        }
    }

    /** 批量回收 */
    public synchronized void recycleAll(List<CroppedImageView> views) {
        // A null or empty list does nothing; each element goes through recycle, so the same rules
        // apply per view.
        if (views == null || views.isEmpty()) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            recycle(views.get(i));
        }
    }

    /** 清空池子 */
    public synchronized void clear() {
        // Only drops the pooled references; views already handed out are unaffected.
        pool.clear();
    }
}
