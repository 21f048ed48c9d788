/*
 * Backs a RecyclerView of filter thumbnails by flattening a list of filter groups into one item
 * list, or by showing search results or collected filters instead. In grouped mode it walks the
 * group sizes to tell which positions start or end a group and which group a position belongs to,
 * and row margins use that. An empty search or collection list is shown as a single null item,
 * which becomes a full-screen-width placeholder row. Each filter row loads its cover through
 * ImageLoader with a spinner and shows download, pro, collected and selected state. Taps on
 * filters that are not already selected go to the listener.
 */
package com.calvinia.muscle.editor.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.FilterFiles;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ImageLoader;
import com.calvinia.muscle.editor.util.NetworkUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.RoundConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Source of the grouped layout. setData flattens it into items in the same order, and the
     * position helpers below rely on that order.
     */
    public List<FilterGroup> groups = new ArrayList<>();
    /**
     * Rows actually displayed. In search or collection mode it may hold a single null entry that
     * stands for the empty placeholder row.
     */
    public List<FilterBean> items = new ArrayList<>();
    /**
     * Filter names whose cover spinner has already been started once. A name is added on its first
     * bind and never removed, so later binds of that filter skip the spinner.
     */
    public Set<String> collectedNames = new HashSet<>();
    /**
     * Compared by name, not identity, both when drawing the selected mask and when deciding
     * whether a tap is reported.
     */
    public FilterBean selectedFilter;
    public FilterGroup selectedGroup;
    public OnFilterSelectedListener listener;
    /**
     * Makes the no-network toast appear at most once per adapter instance.
     */
    private boolean netErrorShown;
    /**
     * searchMode and collectionMode switch off the group-based header and last-item checks, since
     * items then no longer follow groups.
     */
    private boolean searchMode;
    private boolean collectionMode;
    private boolean noneSelected = false; // 不选中任何

    /**
     * Indexed by ItemType ordinal: FILTER (0) inflates the first layout and NONE (1) the second.
     */
    private List<Integer> viewTypes =
            Arrays.asList(
                    R.layout.item_filter,
                    R.layout.item_collection
            );


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the empty-list placeholder added by setSearchResults or
        // setCollectionFilters.
        if (items.get(position) == null)
            return ItemType.NONE.ordinal();
        return ItemType.FILTER.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Filter rows get a full bind. The placeholder row only uses the inverse of noneSelected
        // as the selected state of its label.
        if (holder instanceof FilterViewHolder) {
            ((FilterViewHolder) holder).bind(position, items.get(position));
        } else if (holder instanceof CollectViewHolder) {
            ((CollectViewHolder) holder).tvCollect.setSelected(!noneSelected);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewTypes.get(viewType), parent, false);
        // The placeholder is stretched to the full screen width so it fills the row instead of
        // sizing like a thumbnail.
        if (viewType == ItemType.NONE.ordinal()) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            lp.width = ScreenUtils.getScreenWidth();
            itemView.setLayoutParams(lp);
            return new CollectViewHolder(itemView);
        }
        return new FilterViewHolder(itemView, this);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<FilterGroup> groups) {
        // A null list is ignored and leaves the current rows and mode unchanged.
        if (groups == null) {
            return;
        }
        this.searchMode = false;
        this.collectionMode = false;
        this.groups = groups;
        items.clear();
        for (FilterGroup group : this.groups) {
            // Groups with null filters add no rows, and the position helpers do not subtract
            // anything for them, so positions stay aligned.
            if (group.filters == null) continue;
            items.addAll(group.filters);
        }
        notifyDataSetChanged();
    }

    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the first row whose filter has the same name, skipping the null placeholder. Returns
     * -1 for a null argument or when nothing matches.
     */
    public int indexOfFilter(FilterBean filter) {
        if (filter == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            FilterBean filterBean = items.get(i);
            if (filterBean == null) continue;
            if (filterBean.name.equals(filter.name)) return i;
        }
        return -1;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSearchResults(List<FilterBean> filters) {
        this.searchMode = true;
        this.collectionMode = false;
        items.clear();
        items.addAll(filters);
        // An empty result becomes one null row, which getItemViewType turns into the placeholder
        // layout.
        if (filters.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCollectionFilters(List<FilterBean> filters) {
        this.searchMode = false;
        this.collectionMode = true;
        items.clear();
        items.addAll(filters);
        if (filters.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps the filter-row layout. onCreateViewHolder reads viewTypes each time it runs, so only
     * holders inflated after this call use the new layout. The index order still matches ItemType.
     */
    public void resetViewTypes() {
        this.viewTypes = Arrays.asList(
                R.layout.item_image_filter,
                R.layout.item_collection
        );
    }

    /**
     * Position 0 is a header in every mode. Otherwise each group's size is subtracted until the
     * remainder is 0 exactly at a group boundary. With group sizes 3 and 4, position 3 becomes 0
     * after the first group, so it is a header. Position 2 becomes -1 and returns false.
     */
    public boolean isGroupHeader(int position) {
        if (position == 0) {
            return true;
        }
        if (searchMode || collectionMode) {
            return false;
        }
        for (FilterGroup group : groups) {
            if (position == 0) {
                return true;
            }
            if (position < 0) {
                return false;
            }
            if (group.filters != null) {
                position -= group.filters.size();
            }
        }
        return false;
    }

    /**
     * Subtracts each non-null group's size and checks whether the remainder equals that group's
     * last index. With sizes 3 and 4, position 2 matches 3 - 1 at once. Position 6 becomes 3 and
     * matches 4 - 1. Position 4 becomes 1, then -3, and returns false.
     */
    public boolean isGroupLast(int position) {
        if (searchMode || collectionMode) {
            return false;
        }
        for (FilterGroup group : groups) {
            if (group.filters == null) {
                continue;
            }
            if (position == group.filters.size() - 1) {
                return true;
            }
            if (position < 0) {
                return false;
            }
            position -= group.filters.size();
        }
        return false;
    }

    /**
     * Uses the same running subtraction to return the group whose slice of items contains the
     * position. With sizes 3 and 4, position 5 becomes 2 and lands in the second group. Negative
     * or too-large positions give null.
     */
    public FilterGroup getGroupAt(int position) {
        for (FilterGroup group : groups) {
            if (group.filters == null) {
                continue;
            }
            if (position < group.filters.size() && position >= 0) {
                return group;
            }
            if (position < 0) {
                return null;
            }
            position -= group.filters.size();
        }
        return null;
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(FilterBean filter);
    }

    /**
     * Holder for the placeholder row. Only its collect label is touched when binding.
     */
    protected class CollectViewHolder extends RecyclerView.ViewHolder {

        TextView tvCollect;

        public CollectViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCollect = itemView.findViewById(R.id.tv_collect);
        }
    }

    class FilterViewHolder extends ItemViewHolder<FilterBean> {

        private FilterAdapter adapter;
        private TextView nameView;
        private ImageView coverView;
        private ImageView downloadView;
        private ImageView downloadingView;
        private ImageView coverLoadingView; // 为了记录还有东西没加载出来，给用户的提醒
        private ImageView proView;
        private View maskView;
        private ImageView adjustView;
        private View colorView;
        private ImageView collectedView;
        private RoundConstraintLayout containerView;

        public FilterViewHolder(@NonNull View itemView, FilterAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            nameView = itemView.findViewById(R.id.tv_name);
            coverView = itemView.findViewById(R.id.iv_cover);
            downloadView = itemView.findViewById(R.id.iv_download);
            downloadingView = itemView.findViewById(R.id.iv_downloading);
            coverLoadingView = itemView.findViewById(R.id.iv_cover_loading);
            proView = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustView = itemView.findViewById(R.id.iv_adjust);
            colorView = itemView.findViewById(R.id.tv_bot_color);
            collectedView = itemView.findViewById(R.id.iv_collected);
            containerView = itemView.findViewById(R.id.cl_container);
        }

        /**
         * A header row gets a start margin of five times dpToPx(1.5f). Adapter position 0 gets
         * 20dp instead, and all other rows get none. Both corners get a 4dp radius.
         */
        public void updateMargins(int position) {
            boolean isHead = isGroupHeader(position);
            isGroupLast(position);
            int startMargin = isHead ? 5 * ScreenUtils.dpToPx(1.5f) : 0;
            if (getAdapterPosition() == 0) {
                startMargin = ScreenUtils.dpToPx(20f);
            }
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).leftMargin = startMargin;
            itemView.requestLayout();
            int cornersRadius = ScreenUtils.dpToPx(4);
            containerView.setLR(cornersRadius);
            containerView.setRR(cornersRadius);
            containerView.invalidate();
        }

        @Override
        public void bind(int position, FilterBean data) {
            super.bind(position, data);
            // Called before data.downloadState is read further down in this method.
            FilterFiles.downloadState(data);
            String coverPath = FilterFiles.coverPath(data);
            // 加载封面
            boolean contains = adapter.collectedNames.contains(data.name);
            // The spinner appears only on the first bind of each name during this adapter's
            // lifetime.
            if (!contains) {
                adapter.collectedNames.add(data.name);
                coverLoadingView.setVisibility(View.VISIBLE);
                startRotateAnimation(coverLoadingView);
            }
            // Checked on every bind but shown only once, through netErrorShown.
            if (!netErrorShown && !NetworkUtils.isNetworkAvailable(App.appContext)) {
                ToastUtils.show(itemView.getContext().getString(R.string.net_error));
                netErrorShown = true;
            }
            ImageLoader loader = ImageLoader.load(coverPath);
            loader.listener(new RequestListener<Drawable>() {
                // Returning false lets Glide handle the failure its usual way. The spinner is left
                // as it is.
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (coverLoadingView != null) {
                        coverLoadingView.clearAnimation();
                        coverLoadingView.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            loader.into(coverView);
            // 下载状态
            if (data.downloadState == DownloadState.SUCCESS) {
                // SUCCESS hides both download icons. ING shows a rotating progress icon. Any other
                // state shows the download button.
                downloadingView.setVisibility(View.GONE);
                downloadView.setVisibility(View.GONE);
                downloadingView.clearAnimation();
            } else if (data.downloadState == DownloadState.ING) {
                startRotateAnimation(downloadingView);
                downloadingView.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.GONE);
            } else {
                downloadingView.setVisibility(View.GONE);
                downloadingView.clearAnimation();
                downloadView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(data.colorStr)) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                // When colorStr is empty, the bar and mask keep the background they already had.
                int color = Color.parseColor(data.colorStr);
                colorView.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
            }
            nameView.setText(data.getDisplayNameByLanguage());
            collectedView.setVisibility(data.collected ? View.VISIBLE : View.GONE);
            // The pro badge shows only for pro filters while the user is not a VIP.
            proView.setVisibility(data.proBean() && !BillingManager.getInstance().isVip() ? View.VISIBLE : View.GONE);
            // 已选状态
            boolean isSelected = adapter.selectedFilter != null && data.name.equals(adapter.selectedFilter.name);
            adjustView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            maskView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            updateMargins(position);
            // Removing first keeps exactly one registration of this holder's listener, however
            // often the holder is rebound.
            itemView.removeOnAttachStateChangeListener(attachListener);
            itemView.addOnAttachStateChangeListener(attachListener);
        }

        /**
         * On attach, waits 200 ms and restarts the cover spinner if it is still shown. On detach,
         * stops it. This way rows scrolled back into view keep spinning while their cover loads.
         */
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ThreadUtils.runDelayed(() -> {
                    View coverLoading = v.findViewById(R.id.iv_cover_loading);
                    if (coverLoading != null && coverLoading.isShown()) {
                        startRotateAnimation(coverLoading);
                    }
                }, 200L);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                View coverLoading = v.findViewById(R.id.iv_cover_loading);
                if (coverLoading != null) {
                    coverLoading.clearAnimation();
                }
            }
        };

        @Override
        protected void onItemClick(int position, FilterBean filter) {
            if (adapter.listener != null) {
                // A tap on the filter that is already selected (same name) is ignored. This method
                // does not change selectedFilter itself.
                boolean isSelected = adapter.selectedFilter != null && filter.name.equals(adapter.selectedFilter.name);
                if (!isSelected) { // 如果选中的不是当前的，才能设置
                    adapter.listener.onFilterSelected(filter);
                }
            }
        }

        @Override
        protected void onItemLongClick(int position, FilterBean filter) {
        }

        /**
         * Clears any running animation, then rotates the view around its center from 0 to 360
         * degrees in 1000 ms. With 1000 repeats, one start runs 1001 turns, about 16.7 minutes,
         * unless cleared earlier.
         */
        private void startRotateAnimation(View v) {
            v.clearAnimation();
            RotateAnimation anim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);
            anim.setRepeatCount(1000);
            v.startAnimation(anim);
        }
    }

    /**
     * Ordinals index viewTypes, so the enum order must match the order of the layout list.
     */
    private enum ItemType {
        FILTER,
        NONE,
    }
}
