/*
 * Shows a paged row of banner pictures with position dots and turns the page on a timer. start()
 * asks BannerManager for the list and posts setBanners to the view's thread. setBanners refills
 * the shared banners list, notifies the ViewPager2 adapter, rebuilds the dots and reports the
 * current page. The pager's page callback keeps the dots and onItemShow in step whether a page
 * changes by swipe or by timer. The autoScroll runnable reposts itself every 3.5 seconds, runs
 * only after start() while the view is attached, and is removed on detach.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.calvinia.muscle.editor.bean.BannerConfig;
import com.calvinia.muscle.editor.config.BannerManager;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen banner pager: one picture per banner, a row of dots under it, and a page change
 * every few seconds while attached. Taps and shown pages go to the BannerListener.
 */
public class MainDisplayView extends FrameLayout {

    private static final long AUTO_SCROLL_MS = 3500L;

    private final ViewPager2 pager;
    private final LinearLayout dots;
    /**
     * Shared by the adapter, the page callback and the timer, and changed only in setBanners on
     * the view's thread.
     */
    private final List<BannerConfig.BannerBean> banners = new ArrayList<>();
    private BannerListener listener;
    /**
     * Set by start(); until then, attaching the view does not start the timer.
     */
    private boolean started;

    public interface BannerListener {
        void onItemClick(BannerConfig.BannerBean bannerBean);

        void onItemShow(int position, BannerConfig.BannerBean bannerBean);
    }

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // With 0 or 1 banners the page stays put, but the runnable still reposts itself to
            // check again later.
            if (banners.size() > 1) {
                // The page wraps around: with 3 banners, page 2 goes to 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % banners.size(), true);
            }
            postDelayed(this, AUTO_SCROLL_MS);
        }
    };

    public MainDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager2(context);
        pager.setAdapter(new BannerAdapter());
        // The pager fills the frame; the dots are added after it, so they draw on top.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.bottomMargin = ScreenUtils.dpToPx(10f);
        addView(dots, dotsParams);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                // The bounds check guards against a position the list no longer holds.
                if (listener != null && position < banners.size()) {
                    listener.onItemShow(position, banners.get(position));
                }
            }
        });
    }

    public void setPagerListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the banner list (BannerManager may answer on a background thread) and starts the
     * automatic paging.
     */
    public void start() {
        started = true;
        // post moves setBanners onto the view's thread, whatever thread the callback arrives on.
        BannerManager.loadBanners(false, list -> post(() -> setBanners(list)));
        // Restarted rather than just posted, so calling start() again still leaves only one
        // pending runnable.
        restartAutoScroll();
    }

    private void setBanners(List<BannerConfig.BannerBean> list) {
        banners.clear();
        if (list != null) {
            banners.addAll(list);
        }
        // notifyDataSetChanged rebinds every page, since the whole list may have changed.
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        dots.removeAllViews();
        int size = ScreenUtils.dpToPx(6f);
        // The size test in the loop condition means a single banner gets no dots at all.
        for (int i = 0; banners.size() > 1 && i < banners.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            dots.addView(dot, lp);
        }
        // The dots are new views, so they get their colours here rather than waiting for a page
        // change.
        updateDots(pager.getCurrentItem());
        if (!banners.isEmpty() && listener != null) {
            // Clamped because the current page may lie past the end of a shorter new list.
            int position = Math.min(pager.getCurrentItem(), banners.size() - 1);
            listener.onItemShow(position, banners.get(position));
        }
    }

    /**
     * Each dot gets a fresh oval drawable: white for the selected index, the dimmer colour for the
     * rest.
     */
    private void updateDots(int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? Color.WHITE : Color.parseColor("#80FFFFFF"));
            dots.getChildAt(i).setBackground(shape);
        }
    }

    private void restartAutoScroll() {
        removeCallbacks(autoScroll);
        // Posts only after start() and while attached; onAttachedToWindow comes back here after a
        // re-attach.
        if (started && isAttachedToWindow()) {
            postDelayed(autoScroll, AUTO_SCROLL_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback on detach stops the runnable from paging a view that is no longer
        // on screen.
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }

    private static String firstImage(BannerConfig.BannerBean bean) {
        // Returns the first name the collection yields, or null when it is empty.
        for (String name : bean.getImagesName()) {
            return name;
        }
        return null;
    }

    private class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BannerConfig.BannerBean bean = banners.get(position);
            ImageView imageView = (ImageView) holder.itemView;
            String image = firstImage(bean);
            if (image != null) {
                // Glide loads the file path from BannerManager. When a banner has no image, the
                // view is cleared so a recycled holder shows no old picture.
                Glide.with(imageView).load(BannerManager.getBannerPath(image)).into(imageView);
            } else {
                imageView.setImageDrawable(null);
            }
            // The listener is read at tap time, so a listener set later still gets the click; bean
            // is captured separately for each bind.
            imageView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(bean);
                }
            });
        }

        @Override
        public int getItemCount() {
            return banners.size();
        }
    }
}
