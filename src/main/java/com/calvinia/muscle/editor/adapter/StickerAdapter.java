/*
 * Shows stickers from several groups as one flat scrolling list. Each row shows its cover,
 * download state, pro badge and selection highlight, and group boundaries get extra left margin.
 * setData flattens the groups into items, and getGroupAt and isGroupStart map a flat position back
 * onto groups by subtracting group sizes in order. Selection is tracked by sticker name in
 * selectedSticker: setSelectedSticker updates it and redraws the old and new rows, while taps and
 * long presses are only forwarded to OnStickerActionListener. A null entry in items is drawn as a
 * full-screen-width empty row.
 */
package com.calvinia.muscle.editor.adapter;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ImageLoader;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ordinals serve as view types and as indexes into layoutIds, so this order must match that
     * list.
     */
    private enum ItemType {
        STICKER,
        NONE
    }

    public List<StickerGroup> groups = new ArrayList<>();
    public StickerGroup selectedGroup;
    public StickerBean selectedSticker;
    /**
     * getGroupAt and isGroupStart agree with this list only while it is the concatenation of
     * groups built by setData.
     */
    public List<StickerBean> items = new ArrayList<>();

    public OnStickerActionListener listener;

    /**
     * When collapsed or filtered is set, isGroupStart treats only position 0 as a group start.
     */
    public boolean collapsed;

    public boolean filtered;
    /**
     * Names whose cover spinner has already been shown. Each name gets the spinner only on its
     * first bind in this adapter's lifetime.
     */
    public Set<String> animatedNames = new HashSet<>();

    public void setListener(OnStickerActionListener listener) {
        this.listener = listener;
    }

    /**
     * Position 0 is always a start. Otherwise group sizes are subtracted in turn, and a start is a
     * position that reaches 0 before the last group is subtracted. For example, sizes 3 and 4 give
     * starts at 0 and 3, while 7 returns false. Groups with null stickers count as size 0.
     */
    public boolean isGroupStart (int position) {
        if (position == 0) {
            return true;
        }
        if (collapsed || filtered) {
            return false;
        }
        for (StickerGroup group : groups) {
            if (position == 0) {
                return true;
            }
            if (position < 0) {
                return false;
            }
            if (group.stickers != null) {
                position -= group.stickers.size();
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot selects the empty row type.
        if (items.get(position) == null) {
            return ItemType.NONE.ordinal();
        }
        return ItemType.STICKER.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Empty rows have nothing to bind.
        if (holder instanceof StickerViewHolder) {
            ((StickerViewHolder) holder).bind(position, items.get(position));
        }
    }

    private List<Integer> layoutIds = Arrays.asList(
            R.layout.item_sticker,
            R.layout.item_collection
    );

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutIds.get(viewType), parent, false);
        // Empty rows are stretched to the full screen width.
        if (viewType == ItemType.NONE.ordinal()) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = ScreenUtils.getScreenWidth();
            view.setLayoutParams(lp);
            return new EmptyViewHolder(view);
        }
        return new StickerViewHolder(view, this);
    }

    protected class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Resets collapsed and filtered and keeps a reference to the caller's list rather than a copy.
     */
    public void setData(List<StickerGroup> groups) {
        collapsed = false;
        filtered = false;

        this.groups = groups;

        items.clear();
        for (StickerGroup group : groups) {
            if (group.stickers != null) {
                items.addAll(group.stickers);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Skips groups with null stickers. For example, sizes 3 and 4 map position 4 to the second
     * group (4 - 3 = 1). Negative positions and positions past the total return null.
     */
    public StickerGroup getGroupAt(int position) {
        for (StickerGroup group : groups) {
            if (group.stickers == null) {
                continue;
            }
            if (position < group.stickers.size() && position >= 0) {
                return group;
            }
            if (position < 0) {
                return null;
            }
            position -= group.stickers.size();
        }
        return null;
    }

    /**
     * Matches by name, not identity, skipping null entries and empty names. Returns -1 when
     * nothing is selected or the name is absent.
     */
    public int indexOfSelected() {
        if (selectedSticker == null || items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null || TextUtils.isEmpty(items.get(i).name)) {
                continue;
            }
            if (selectedSticker != null && items.get(i).name.equals(selectedSticker.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One pass finds, by name, both the row of the previous selection and the row of the new one.
     * The field is updated before the rows are marked changed so their rebind reads the new
     * selection. Passing null clears the highlight.
     */
    public void setSelectedSticker(StickerBean sticker) {
        int oldSelectedIndex = -1;
        int newSelectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null || TextUtils.isEmpty(items.get(i).name)) {
                continue;
            }
            if (selectedSticker != null && items.get(i).name.equals(selectedSticker.name)) {
                oldSelectedIndex = i;
            }
            if (sticker != null && items.get(i).name.equals(sticker.name)) {
                newSelectedIndex = i;
            }
        }
        selectedSticker = sticker;
        if (oldSelectedIndex > -1 && oldSelectedIndex < getItemCount()) {
            notifyItemChanged(oldSelectedIndex);
        }
        if (newSelectedIndex > -1 && newSelectedIndex < getItemCount()) {
            notifyItemChanged(newSelectedIndex);
        }
    }

    public interface OnStickerActionListener {

        void onStickerSelected(StickerBean StickerBean);

        void onSelectedStickerClicked();

        void onAdjustClicked(int position, StickerBean StickerBean);

    }

    class StickerViewHolder extends ItemViewHolder<StickerBean> {
        private final StickerAdapter adapter;
        private final TextView nameText;
        private final ImageView coverImage;
        private final ImageView downloadIcon;
        private final ImageView downloadingIcon;
        private final ImageView coverLoadingIcon;
        private final ImageView proBadge;
        private final View maskView;
        private final ImageView adjustIcon;
        private final View colorBar;

        private final ConstraintLayout container;

        public StickerViewHolder(View itemView, StickerAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);
            downloadingIcon = (ImageView) itemView.findViewById(R.id.iv_downloading);
            coverLoadingIcon = (ImageView) itemView.findViewById(R.id.iv_cover_loading);
            proBadge = (ImageView) itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustIcon = (ImageView) itemView.findViewById(R.id.iv_adjust);
            colorBar = itemView.findViewById(R.id.tv_bot_color);
            container = (ConstraintLayout) itemView.findViewById(R.id.cl_container);
        }

        /**
         * Group starts get a left margin of five times the pixel size of 1.5dp, and other rows get
         * 0, so a recycled view never keeps an earlier row's margin.
         */
        public void updateGroupMargin(int position) {
            int groupMargin = 0;
            if (isGroupStart(position)) {
                groupMargin = ScreenUtils.dpToPx(1.5f) * 5;
            }
            RecyclerView.LayoutParams flp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            flp.leftMargin = groupMargin;
            itemView.requestLayout();
        }

        @Override
        protected void onItemLongClick(int position, StickerBean item) {
            if (adapter.listener != null) {
                adapter.listener.onAdjustClicked(position, item);
            }
        }

        @Override
        public void bind(int position, StickerBean item) {
            super.bind(position, item);

            // Used only to gate the color tinting below; it is null when the position falls
            // outside the groups.
            StickerGroup group = getGroupAt(position);
            StickerConfigs.downloadStateOf(item);

            String coverPath = StickerConfigs.coverPath(item);

            // Later binds of the same name skip the spinner.
            boolean animationViewed = adapter.animatedNames.contains(item.name);
            if (!animationViewed) {
                adapter.animatedNames.add(item.name);
                coverLoadingIcon.setVisibility(View.VISIBLE);
                startLoadingAnimation(coverLoadingIcon);
            }
            ImageLoader coverLoader = ImageLoader.from(coverPath);
            // Both callbacks return false so Glide carries on with its default handling and still
            // places the drawable. The spinner is cleared only on success.
            coverLoader.addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (coverLoadingIcon != null) {
                                coverLoadingIcon.clearAnimation();
                                coverLoadingIcon.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    });
            coverLoader.into(coverImage);

            // A downloaded sticker hides both icons, one downloading spins the progress icon, and
            // any other state shows the download icon.
            if (item.downloadState == DownloadState.SUCCESS) {
                downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            } else if (item.downloadState == DownloadState.ING) {
                startLoadingAnimation(downloadingIcon);
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
                downloadIcon.setVisibility(View.VISIBLE);
            }

            // colorStr must be a string Color.parseColor accepts, such as "#RRGGBB". The same
            // color fills the bottom bar and the selection mask.
            if (group != null && !TextUtils.isEmpty(item.colorStr)) {
                int color = Color.parseColor(item.colorStr);
                colorBar.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
            }

            nameText.setText(item.getDisplayNameByLanguage());

            // Pro stickers show the badge only to users without VIP.
            proBadge.setVisibility(item.proBean() && !BillingManager.getInstance().isVip() ?
                    View.VISIBLE : View.GONE);

            // Selection is compared by name, and the selected row shows the adjust icon and the
            // mask.
            boolean isSelected = selectedSticker != null &&
                    item.name.equals(selectedSticker.name);
            adjustIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            maskView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // offset group
            updateGroupMargin(position);
        }

        /**
         * A tap on the sticker whose name matches the selection reports onSelectedStickerClicked,
         * and any other tap reports onStickerSelected. selectedSticker itself is not changed here.
         */
        @Override
        protected void onItemClick(int position, StickerBean item) {
            if (adapter.listener == null) {
                return;
            }

            if (item != null && selectedSticker != null &&
                    item.name.equals(selectedSticker.name)) {
                adapter.listener.onSelectedStickerClicked();
            } else {
                adapter.listener.onStickerSelected(item);
            }
        }

        /**
         * Clears any running animation first, so a rebind restarts it rather than stacking. The
         * view turns once per second about its center, repeated 1000 times.
         */
        private void startLoadingAnimation(View v) {
            v.clearAnimation();
            RotateAnimation animation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setRepeatCount(1000);
            v.startAnimation(animation);
        }
    }

}
