/*
 * Shows tutorial cards in a RecyclerView. setData replaces the backing list and redraws every row.
 * onCreateViewHolder inflates item_tutorial into a TutorialViewHolder, and onBindViewHolder passes
 * the bean at that position to bind. bind sizes the card from the screen width and fills the title
 * and content text. It then loads the downloaded image at exactly that size, or shows the
 * placeholder while the download has not succeeded. showLoading and hideLoading switch a spinning
 * loading overlay on and off; nothing in the adapter calls them.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.config.TutorialConfigs;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ImageLoader;
import com.calvinia.muscle.editor.view.VideoTextureView;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter {
    /**
     * The list is public and mutable. setData copies elements into it rather than keeping the
     * caller's list, so later changes to the caller's list do not reach the adapter.
     */
    public List<TutorialBean> tutorials = new ArrayList<>();

    /**
     * The list is cleared before copying, so the rows show only the new data and never a merge. A
     * null argument fails in addAll after the old rows have already been cleared.
     */
    public void setData(List<TutorialBean> list) {
        tutorials.clear();
        tutorials.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The null check covers outside code assigning null to the public field; otherwise the
        // list is created at construction.
        return tutorials != null ? tutorials.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // This returns the default single view type, so every row uses item_tutorial and the cast
        // in onBindViewHolder holds.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A non-recyclable holder is not handed back for another position, so each bind writes
        // into views no other row has touched.
        holder.setIsRecyclable(false);
        TutorialViewHolder vh = (TutorialViewHolder) holder;
        vh.bind(tutorials.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tutorial, parent, false);
        return new TutorialViewHolder(view);
    }

    public static class TutorialViewHolder extends RecyclerView.ViewHolder {
        private TextView contentText;
        public VideoTextureView video;
        public ImageView thumbnail;
        public RelativeLayout loadingLayout;
        public ImageView loadingIcon;
        private TextView titleText;
        private RelativeLayout container;
        private ImageView placeholder;
        private View placeholderBg;

        public TutorialViewHolder(View view) {
            super(view);
            contentText = view.findViewById(R.id.tv_content);
            video = view.findViewById(R.id.iv_show);
            thumbnail = view.findViewById(R.id.iv_thumbnail);
            loadingLayout = view.findViewById(R.id.rl_loading);
            loadingIcon = view.findViewById(R.id.iv_loading);
            titleText = view.findViewById(R.id.tv_title);
            container = view.findViewById(R.id.rl_container);
            placeholder = view.findViewById(R.id.iv_placeholder);
            placeholderBg = view.findViewById(R.id.view_placeholder_bg);
        }

        public void bind(TutorialBean tutorialBean) {
            // Card width is the screen width less 33dp, and height keeps the 1.2790698
            // width-to-height ratio. Example: on a 1080px screen where dpToPx gives 99, width is
            // 981 and height is 981 / 1.2790698 ≈ 766.96, truncated to 766.
            int width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(33.0f);
            int height = (int) (width / 1.2790698f);
            // This cast needs the container's parent to be a ConstraintLayout. The params object
            // is changed in place; no setLayoutParams call follows.
            ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            containerLayoutParams.width = width;
            containerLayoutParams.height = height;

            titleText.setText(tutorialBean.getTitleByLanguage());
            contentText.setText(tutorialBean.getContentByLanguage());

            if (tutorialBean.downloadState == DownloadState.SUCCESS) {
                //下载完成，显示图片
                setPlaceholderVisible(false);

                // The old drawable is cleared first, so the thumbnail stays empty until the loader
                // delivers the new image.
                thumbnail.setImageDrawable(null);

                ImageLoader imageLoader = ImageLoader.of(TutorialConfigs.tutorialPath(tutorialBean));
                // override makes the loader size the image to the card's computed pixels rather
                // than the image's own size.
                RequestOptions options = new RequestOptions().override(width, height);
                imageLoader.apply(options);
                imageLoader.into(thumbnail);
            } else {
                setPlaceholderVisible(true);
            }
            // The thumbnail is made visible in both branches; only the placeholder views depend on
            // the download state.
            thumbnail.setVisibility(View.VISIBLE);
        }

        /**
         * Any running animation is cleared first, so repeated calls restart the spin instead of
         * stacking. Each turn pivots on the icon's centre and lasts 1000 ms. With a repeat count
         * of 1000 the turn plays 1001 times, about 1001 seconds in all.
         */
        public void showLoading(View bg, View iv) {
            bg.setVisibility(View.VISIBLE);
            iv.clearAnimation();
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            iv.startAnimation(rotate);
        }

        public void setPlaceholderVisible(boolean visible) {
            // INVISIBLE, not GONE, keeps the placeholder's space in the layout when it is hidden.
            placeholderBg.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            placeholder.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * This undoes showLoading: it hides the overlay and stops the spin on the icon.
         */
        public void hideLoading(View bg, View iv) {
            bg.setVisibility(View.INVISIBLE);
            iv.clearAnimation();
        }

    }
}
