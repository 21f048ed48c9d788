/*
 * Shows a scrolling list of tutorial videos in which one item plays at a time. The list is read on
 * a background thread and handed to the adapter on the UI thread; after 200 ms delays it scrolls
 * to the item named by the INTENT_TYPE extra, which then plays. When scrolling stops, the middle
 * visible item, or the first or last at an edge, plays, and other bound items are stopped and show
 * their thumbnails. Delayed tasks and download callbacks check playingIndex and drop out once
 * another item takes over; videos not yet downloaded are fetched first and played on success.
 */
package com.calvinia.muscle.editor.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.TutorialAdapter;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.binding.ActivityTutorialBinding;
import com.calvinia.muscle.editor.config.TutorialConfigs;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ImageLoader;

import java.util.List;

public class TutorialActivity extends AppCompatActivity {
    private ActivityTutorialBinding binding;
    private TutorialAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * -1 means nothing has played yet, so the first playAt never matches it.
     */
    private int playingIndex = -1;
    /**
     * Child count at the last play; a change in the visible children lets playAt replay the same
     * position.
     */
    private int lastChildCount = 0;
    /**
     * Created lazily by scheduleRunnable; it holds at most one pending start task, and its
     * callbacks are removed in onDestroy.
     */
    private Handler handler;
    /**
     * Read from the ENTER_TYPE extra; selects the closing animation in finish.
     */
    private int enterType = 0;
    /**
     * Stays false until the first item has started, so scroll events during the initial
     * positioning do not trigger playback.
     */
    private boolean scrollReady;

    /**
     * Returns null for positions that have no bound view holder.
     */
    private TutorialAdapter.TutorialViewHolder findHolder(int postion) {
        return (TutorialAdapter.TutorialViewHolder) binding.tutorialList.findViewHolderForAdapterPosition(postion);
    }

    /**
     * Stops every bound item except index and restores its still image: the downloaded thumbnail
     * for finished downloads, the placeholder otherwise. Loading spinners are hidden for all of
     * them, and passing -1 resets every bound item.
     */
    private void resetOtherItems(int index) {
        for (int i = 0; i < adapter.tutorials.size(); i++) {
            if (findHolder(i) != null && i != index) {
                TutorialAdapter.TutorialViewHolder holder = findHolder(i);
                holder.video.pauseVideo();
                holder.video.stopVideo();
                holder.thumbnail.setVisibility(View.VISIBLE);
                TutorialBean tutorial = adapter.tutorials.get(i);
                if (tutorial.downloadState == DownloadState.SUCCESS) {
                    holder.setPlaceholderVisible(false);
                    holder.thumbnail.setImageDrawable(null);
                    holder.thumbnail.setVisibility(View.VISIBLE);
                    ImageLoader.load(TutorialConfigs.tutorialPath(tutorial)).into(holder.thumbnail);
                } else {
                    holder.setPlaceholderVisible(true);
                }
                holder.hideLoading(holder.loadingLayout, holder.loadingIcon);
            }
        }
    }

    private void initView() {
        binding.btnCancel.setOnClickListener(v -> onBackPressed());
        setupRecycler();
        int firstShow = Math.max(getIntent().getIntExtra("INTENT_TYPE", 0), 0);
        // Waits 200 ms for layout so the item and list heights are known before scrolling.
        binding.tutorialList.postDelayed(() -> {
            if (isDestroyed() || isFinishing() || binding.tutorialList.getChildCount() <= 0) return;
            View childAt = binding.tutorialList.getChildAt(0);
            if (childAt == null) return;
            int itemHeight = childAt.getHeight();

            // The last item is simply brought into view; any other item is offset by half the
            // spare height to center it, so a 1000 px list with 400 px items gets a 300 px offset.
            if (firstShow == adapter.tutorials.size() - 1) {
                layoutManager.scrollToPosition(firstShow);
            } else {
                layoutManager.scrollToPositionWithOffset(firstShow, (int) ((binding.tutorialList.getHeight() - itemHeight) * 0.5f));
            }
            // Another 200 ms lets the scroll settle so findHolder can find the target; scrollReady
            // is set only after this first play.
            binding.tutorialList.postDelayed(() -> {
                if (isDestroyed() || isFinishing()) return;
                playAt(firstShow, false);
                scrollReady = true;
            }, 200);
        }, 200);
    }

    @Override
    public void finish() {
        super.finish();
        // Enter type 0 leaves to the left and 1 slides down; other values keep the default
        // animation.
        if (enterType == 0) {
            overridePendingTransition(0, R.anim.x_left_out);
        } else if (enterType == 1) {
            overridePendingTransition(0, R.anim.y_bottom_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTutorialBinding.inflate(getLayoutInflater());
        ActivityInitializer.applyDefaultStyle(this);
        setContentView(binding.getRoot());
        enterType = getIntent().getIntExtra("ENTER_TYPE", 0);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            releaseHolders();
        }
        if (handler != null) {
            // Drops any pending start task so it cannot touch the released views.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupRecycler() {
        int firstShow = Math.max(getIntent().getIntExtra("INTENT_TYPE", 0), 0);
        adapter = new TutorialAdapter();
        layoutManager = new LinearLayoutManager(this);
        binding.tutorialList.setLayoutManager(layoutManager);
        binding.tutorialList.setAdapter(adapter);
        binding.tutorialList.setItemViewCacheSize(3);
        binding.tutorialList.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dpToPx(8.0f)));
        binding.tutorialList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (!scrollReady || binding.tutorialList == null) return;
                // A drag stops all bound videos at once; the next item to play is chosen only when
                // scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    resetOtherItems(-1);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Takes the middle of the visible range: with items 2 to 5 visible, (2+5)/2 =
                    // 3.
                    int index = (layoutManager.findFirstVisibleItemPosition() + layoutManager.findLastVisibleItemPosition()) / 2;
                    // At the bottom edge the last item wins and at the top edge item 0 wins; the
                    // top check runs last, so a list that cannot scroll either way plays item 0.
                    if (!binding.tutorialList.canScrollVertically(1)) {
                        index = adapter.tutorials.size() - 1;
                    }
                    if (!binding.tutorialList.canScrollVertically(-1)) {
                        index = 0;
                    }
                    // Math.max guards the -1 that both visible-position queries return for an
                    // empty list, since (-1 + -1)/2 = -1; ignoreCenter forces a replay even of the
                    // current item.
                    playAt(Math.max(index, 0), true);
                }
            }
        });


        // Does the same positioning and first play as the delayed task in initView, but is posted
        // only after the adapter has data.
        Runnable initialPlay = () -> {
            if (isDestroyed()) return;
            if (binding.tutorialList.getChildCount() <= 0) return;
            View childAt = binding.tutorialList.getChildAt(0);
            if (childAt == null) return;
            int itemHeight = childAt.getHeight();

            if (firstShow == adapter.tutorials.size() - 1) {
                layoutManager.scrollToPosition(firstShow);
            } else {
                layoutManager.scrollToPositionWithOffset(firstShow, (int) ((binding.tutorialList.getHeight() - itemHeight) * 0.5f));
            }
            binding.tutorialList.postDelayed(() -> {
                if (isDestroyed()) return;
                playAt(firstShow, false);
                scrollReady = true;
            }, 200);
        };
            // The visible tutorials are read off the UI thread and the adapter is updated back on
            // it; the first play waits another 200 ms for layout.
            ThreadUtils.runBackground(() -> {
                List<TutorialBean> tutorials = TutorialConfigs.visibleTutorials();
                if (isDestroyed()) return;
                ThreadUtils.runOnUi(() -> {
                    adapter.setData(tutorials);
                    binding.tutorialList.postDelayed(initialPlay, 200);
                });
            });
    }

    private void releaseHolders() {
        try {
            for (int i = 0; i < adapter.tutorials.size(); i++) {
                if (binding.tutorialList.findViewHolderForAdapterPosition(i) != null) {
                    TutorialAdapter.TutorialViewHolder holder = (TutorialAdapter.TutorialViewHolder) binding.tutorialList.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.video.stopVideo();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the video at position after resetting the other items. Unless ignoreCenter is true, a
     * call for the item already playing with the same number of visible children is ignored; a
     * position with no bound holder is always ignored.
     */
    public void playAt(int position, boolean ignoreCenter) {
        if (isFinishing() || isDestroyed()) return;
        int count = layoutManager.getChildCount();
        if (position == playingIndex && lastChildCount == count && !ignoreCenter) return;
        if (findHolder(position) == null) return;

        resetOtherItems(position);

        TutorialAdapter.TutorialViewHolder holder = findHolder(position);
        TutorialBean tutorial = adapter.tutorials.get(position);

        // Set before the download check and delayed task so later callbacks can detect that
        // another item took over.
        playingIndex = position;
        lastChildCount = count;

        // 检查视频是否已下载
        if (holder == null || !ensureDownloaded(position, tutorial, ignoreCenter)) return;

        // The start is posted 200 ms later through scheduleRunnable, which cancels any earlier
        // pending start, so a burst of calls starts only the last position.
        scheduleRunnable(() -> {
            if (playingIndex != position) return;
            holder.video.setFocusable(false);
            holder.video.setVideoPath(TutorialConfigs.tutorialPath(tutorial));
            holder.video.setAutoResize(false);
            // Once prepared, the video starts and loops; 200 ms later, if this item is still
            // current, the other items are reset again and the thumbnail and placeholder are
            // hidden.
            holder.video.setOnPreparedListener(mp -> {
                ThreadUtils.runDelayed(() -> {
                    if (playingIndex != position || isDestroyed()) return;
                    resetOtherItems(position);
                    onPlaybackFinished(tutorial);
                    holder.thumbnail.setVisibility(View.INVISIBLE);
                    holder.setPlaceholderVisible(false);
                }, 200);
                holder.video.start();
                mp.setLooping(true);
            });
            holder.video.setOnCompletionListener(mp -> {
                onPlaybackFinished(tutorial);
            });
        });
    }

    /**
     * Keeps a single pending task: each call removes everything queued on the handler before
     * posting the new runnable 200 ms later.
     */
    private void scheduleRunnable(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, 200);
    }

    /**
     * Returns true only when the file is already downloaded; otherwise it shows the loading
     * spinner, starts the download and returns false. Callbacks with states other than SUCCESS or
     * FAIL do nothing.
     */
    private boolean ensureDownloaded(int position, TutorialBean tutorial, boolean ignoreCenter) {
        if (tutorial.downloadState == DownloadState.SUCCESS) return true;
        TutorialAdapter.TutorialViewHolder holder = findHolder(position);
        holder.showLoading(holder.loadingLayout, holder.loadingIcon);
        TutorialConfigs.downloadTutorial(tutorial, (path, cur, total, state) -> {
            ThreadUtils.runOnUi(() -> {
                if (state == DownloadState.SUCCESS && !isDestroyed()) {
                    // On success playAt runs again for the same position if it is still current,
                    // and now passes the download check.
                    if (playingIndex == position) playAt(position, true);
                    holder.hideLoading(holder.loadingLayout, holder.loadingIcon);
                } else if (state == DownloadState.FAIL) {
                    ToastUtils.show(R.string.net_error);
                }
            });
        });
        return false;
    }

    private void onPlaybackFinished(TutorialBean tutorial) {
    }

    /**
     * Adds the given spacing to the left and right of every item, to the top of layout position 0
     * and to the bottom of layout position 2.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;

            if (parent.getChildLayoutPosition(view) == 2) {
                outRect.bottom = spacing;
            }

            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }
}
