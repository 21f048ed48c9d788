/*
 * Shows an endlessly pageable strip of drawable images in a ViewPager2 that moves itself forward
 * one page every 2.8 seconds. The adapter reports Integer.MAX_VALUE pages and maps each position
 * back onto the image list by modulo. scrollToPage moves the pager with an animated fake drag. A
 * single main-thread handler carries every delayed task, and each post first clears its queue, so
 * at most one task is pending. Touches, drags and hiding pause auto-scroll, while lifting a
 * finger, reaching idle or becoming visible schedules it again; page selections and clicks go out
 * through PagerListener.
 */
package com.calvinia.muscle.editor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvinia.muscle.editor.helper.ImageResources;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BillingDisplayView extends FrameLayout {

    private ViewPager2 pager;
    private ImageAdapter adapter;
    private PagerListener listener;
    private Handler handler;
    /**
     * Filled once by initImages and shared by reference with the adapter and the holders, so its
     * size drives the paging modulo, which item views stay visible and the click lookup.
     */
    private final List<Integer> images = new ArrayList<>(5);
    private int currentIndex;
    private float margin;
    float padding;
    /**
     * Gate read by autoScroll; cleared by touches, dragging, hiding and animation start, and set
     * again by animation end and by the delayed restart tasks.
     */
    private boolean canAutoScroll = true;
    /**
     * Blocks autoScrollIfReady while set; a drag or an animation start sets it, and touch events,
     * idle or drag state changes and hiding clear it.
     */
    private boolean userScrolling = false;
    /**
     * Read by scrollToPage's animator so that frames arriving after detach do not fake-drag the
     * pager.
     */
    private boolean attached = true;

    /**
     * Reduces the pager's current item to a list index and passes the element there, the image
     * resource value itself, to onItemClick.
     */
    private final OnClickListener itemClickListener = v -> {
        if (listener != null) {
            if (images.size() > 0) {
                int n = pager.getCurrentItem() % images.size();
                listener.onItemClick(images.get(n));
            }
        }
    };

    public BillingDisplayView(Context context) {
        this(context, null);
    }

    public BillingDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RectF();
        setWillNotDraw(false);
        // Must come first: it creates the handler, adapter and pager that initImages uses straight
        // away.
        initView();
        initImages();
    }

    /**
     * Animates one page forward over 800 ms and re-posts itself every 2800 ms, a loop that stops
     * once canAutoScroll is false when the posted task fires.
     */
    private void autoScroll() {
        if (canAutoScroll) {
            scrollToPage(pager.getCurrentItem() + 1, 800L);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                autoScroll();
            }, 2800L);
        }
    }

    /**
     * Starts the loop only when no scroll is marked in progress; setting userScrolling before the
     * call keeps a second call from starting a parallel loop.
     */
    private void autoScrollIfReady() {
        if (canAutoScroll && !userScrolling) {
            userScrolling = true;
            autoScroll();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    private void initImages() {
        for (int image : ImageResources.IMAGES) {
            images.add(image);
        }
        adapter.setImages(images);
        // start in the middle of the endless list so it can be paged both ways
        scrollToPage(adapter.getItemCount() / images.size() / 2 * images.size(), 0L);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            autoScroll();
        }, 2800L);
    }

    private void initView() {
        // Page height is screen width times 28/25; a 1080 px wide screen gives 1209 px after
        // truncation.
        int pageHeight = (int) (ScreenUtils.getScreenWidth() / getImageRatio());
        setMinimumHeight(pageHeight);
        // Tied to the main looper so every posted task runs on the UI thread, where the pager is
        // touched.
        handler = new Handler(Looper.getMainLooper());
        ScreenUtils.dpToPx(1.0F);
        margin = ScreenUtils.dpToPx(15.0F);
        padding = ScreenUtils.dpToPx(8.0F);
        initPager();
    }

    /**
     * Every event pauses auto-scroll, and only ACTION_UP schedules the restart 2800 ms later; the
     * event still goes to super so the pager receives the whole gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        canAutoScroll = false;
        userScrolling = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    canAutoScroll = true;
                    autoScrollIfReady();
                }, 2800L);
                break;
            default:
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Width over height of the images, about 0.893.
     */
    private float getImageRatio() {
        return 25.0f / 28.0f;
    }

    private void initPager() {
        adapter = new ImageAdapter();
        pager = new ViewPager2(getContext());
        addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the modulo below from running on an empty list.
                if (position < 0 || images.size() <= 0) {
                    return;
                }
                currentIndex = position % images.size();
                onScrollOffset(positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (listener == null || images.isEmpty() || position < 0) {
                } else {
                    // Sends the raw adapter position, which in this endless list can be above a
                    // billion; reduce it modulo the list size to get an index.
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging stops the loop and then shares the idle path that schedules a restart
                // after 2800 ms; settling returns without touching the schedule.
                switch (state) {
                    case ViewPager2.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager2.SCROLL_STATE_DRAGGING:
                        canAutoScroll = false;
                        userScrolling = true;
                        handler.removeCallbacksAndMessages(null);
                        break;
                    default:
                        return;
                }
                userScrolling = false;
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    canAutoScroll = true;
                    // Calls autoScroll directly, so this restart does not wait on userScrolling.
                    autoScroll();
                }, 2800L);
            }
        });
    }

    /**
     * Converts the page difference into pixels and animates a fake drag across them: a 1080 px
     * wide pager moving one page ahead animates 0 to 1080, and a frame at 300 after one at 120
     * drags by 180. A negative difference drags backward.
     */
    public void scrollToPage(int page, long duration) {
        int currentPage = pager.getCurrentItem();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, pager.getWidth() * (page - currentPage));
        // One-element array so the listener lambda can keep the previous animated value between
        // frames.
        float[] lastValue = new float[1];
        valueAnimator.addUpdateListener(animation -> {
            if (!attached) {
                return;
            }
            int currentValue = (int) animation.getAnimatedValue();
            float delta = currentValue - lastValue[0];
            // Negated because ViewPager2 moves towards the next page for negative fake-drag
            // offsets.
            pager.fakeDragBy(-delta);
            lastValue[0] = currentValue;
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending the fake drag lets the pager settle; removing the listeners leaves the
                // animator holding no callbacks into this view.
                pager.endFakeDrag();
                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();
                canAutoScroll = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // beginFakeDrag has to run before any fakeDragBy call from the update listener.
                canAutoScroll = false;
                userScrolling = true;
                pager.beginFakeDrag();
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    private void onScrollOffset(float positionOffset) {
        // Requests a redraw on every scroll callback.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView,
                                       int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hidden: stop the loop and drop any pending task. Visible: restart after 1000 ms through
        // autoScrollIfReady.
        if (visibility != View.VISIBLE) {
            canAutoScroll = false;
            userScrolling = false;
            handler.removeCallbacksAndMessages(null);
        } else if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                canAutoScroll = true;
                autoScrollIfReady();
            }, 1000);
        }
    }

    public void setPagerListener(PagerListener listener) {
        this.listener = listener;
    }

    /**
     * Receives page changes and taps on the current page.
     */
    public interface PagerListener {
        void onPageSelected(int position);

        /**
         * Receives the list element at the current page, an image resource value rather than a
         * position.
         */
        void onItemClick(int position);
    }

    /**
     * Wraps the ImageViews that createItemLayout adds, in child order.
     */
    class ImageHolder extends RecyclerView.ViewHolder {

        public ImageView[] imageViews;

        public ImageHolder(RelativeLayout itemView) {
            super(itemView);
            imageViews = new ImageView[itemView.getChildCount()];
            for (int i = 0; i < itemView.getChildCount(); i++) {
                imageViews[i] = (ImageView) itemView.getChildAt(i);
            }
        }

        /**
         * Loads the same image into every view whose index is below the list size and hides the
         * rest; pos is not read. Glide skips its memory and disk caches, so each bind decodes the
         * resource again.
         */
        public void bindImages(int pos, int image) {
            for (int i = 0; i < imageViews.length; i++) {
                ImageView imageView = imageViews[i];
                if (i >= images.size()) {
                    imageView
                            .setVisibility(View.INVISIBLE);
                } else {
                    imageView.clearAnimation();
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                    imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.setLayoutParams(imageParams);
                    Glide.with(itemView.getContext()).load(image)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView);
                }
            }
            // All pages share one listener that reads the pager's current item, not this holder's
            // position.
            itemView.setOnClickListener(itemClickListener);
        }
    }

    class ImageAdapter extends RecyclerView.Adapter {

        private List<Integer> images;

        public ImageAdapter() {
        }

        /**
         * Keeps the caller's list by reference and rebinds all pages.
         */
        public void setImages(List<Integer> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        // endless paging over the images
        @Override
        public int getItemCount() {
            return images != null && images.size() > 0 ? Integer.MAX_VALUE : 0;
        }

        /**
         * Maps the position onto the list by modulo; with five images, position 1073741823 binds
         * index 3.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ImageHolder) holder).bindImages(position, images.get(position % images.size()));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageHolder(createItemLayout(parent.getContext()));
        }

        /**
         * Stacks three horizontally centred ImageViews, full width and wrap height, at the top of
         * a RelativeLayout.
         */
        public RelativeLayout createItemLayout(Context context) {
            RelativeLayout relativeLayout = new RelativeLayout(context);
            ImageView[] imageViews = new ImageView[3];
            for (int i = 0; i < 3; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setAdjustViewBounds(true);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeLayout.addView(imageViews[i], lp);
            }
            // ViewPager2 requires each page to fill it, hence MATCH_PARENT in both directions.
            relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return relativeLayout;
        }
    }
}
