/*
 * Base adapter for a row of text tabs drawn with ResTabView. Non-null items show the label from
 * getLabel with an underline mark, and null items show only an icon. Selection is read by position
 * through isPositionSelected, and taps are only reported to onItemSelectListener, which must
 * change the selection itself. Row width comes from the measured title, or from an equal share of
 * the screen when fitWidth is on. setFirstIsCollection chooses a different icon for a null first
 * item.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.ResTabView;

import java.util.List;

public abstract class TextOptionAdapter<T> extends SelectableListAdapter<T> {

    protected int itemMargin;
    /**
     * Non-positive means unset: the default -1 or setScale(0) both draw text at scale 1.
     */
    protected float scale;
    /**
     * Only ever false in this class, so titles are always set with false.
     */
    private boolean highlighted;
    private boolean firstIsCollection;
    private boolean fitWidth;

    public TextOptionAdapter() {
        itemMargin = ScreenUtils.dpToPx(2.5f);
        Color.parseColor("#595959");
        scale = -1f;
        highlighted = false;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public void setSelectedPosition(int position) {
        // Intentionally does nothing in this adapter.
    }

    /**
     * Subclasses add rows through getExtraItemCount, which is 0 here; a null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size() + getExtraItemCount();
    }

    @Override
    public void setData(List<T> items) {
        super.setData(items);
    }

    /**
     * Turning the flag on from off moves a valid selection one slot right when that slot exists.
     * For example, selectedPosition 2 with 5 rows becomes 3, while 4 stays 4. Turning it off never
     * moves the selection back. Every row is rebound afterwards.
     */
    public void setFirstIsCollection(boolean firstIsCollection) {
        if (!this.firstIsCollection && firstIsCollection) {
            if (selectedPosition != -1 && selectedPosition + 1 < getItemCount()) {
                selectedPosition++;
            }
        }
        this.firstIsCollection = firstIsCollection;
        notifyDataSetChanged();
    }

    @Override
    public TextOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ResTabView optionView = new ResTabView(parent.getContext());
        return new TextOptionViewHolder(optionView);
    }

    /**
     * Binds straight from items, so every bound position must index into it.
     */
    @Override
    public void onBindViewHolder(ItemViewHolder<T> holder, int position) {
        holder.bind(position, items.get(position));
    }

    /** With fitWidth the items share the screen width equally instead of fitting their titles. */
    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    class TextOptionViewHolder extends ItemViewHolder<T> {
        ResTabView optionView;

        public TextOptionViewHolder(ResTabView itemView) {
            super(itemView);
            optionView = itemView;
        }

        @Override
        public void bind(int position, T item) {
            super.bind(position, item);

            if (scale > 0) {
                optionView.setTextScale(scale);
            } else {
                optionView.setTextScale(1f);
            }

            optionView.newBadge.setVisibility(View.GONE);
            // A null item is icon-only: the last-edit icon at position 0 when firstIsCollection is
            // set, and the collection icon otherwise.
            if (item == null) {
                optionView.setTitle("", highlighted);
                int iconRes = position == 0 && firstIsCollection ? getLastEditIcon() : getCollectionIcon();
                optionView.setIcon(iconRes);
            } else {
                String title = getLabel(item);
                optionView.setTitle(title, highlighted);
                optionView.setIcon(-1);
            }

            optionView.setSelected(isPositionSelected(position));

            // The 46dp default applies to icon-only rows. A titled row is as wide as its measured
            // title plus 30dp, so a 100px title gives 100px plus the pixel value of 30dp, and the
            // underline is 4dp narrower than the row.
            int itemWidth = ScreenUtils.dpToPx(46);
            optionView.selectedMark.setVisibility(View.GONE);
            if (item != null) {
                optionView.selectedMark.setVisibility(
                        isPositionSelected(position) ? View.VISIBLE : View.GONE);
                // line width
                String title = getLabel(item);
                Paint titlePaint = optionView.titleText.getPaint();
                itemWidth = title == null ? itemWidth : (int) (titlePaint.measureText(title)
                        + ScreenUtils.dpToPx(30));
                // adjust line
                ViewGroup.LayoutParams lp = optionView.selectedMark.getLayoutParams();
                lp.width = itemWidth - ScreenUtils.dpToPx(4);
                optionView.selectedMark.setLayoutParams(lp);
                // measure badge
                if (optionView.newBadge.getVisibility() == View.VISIBLE) {
                    itemWidth += ScreenUtils.dpToPx(12);
                }
            }

            // fitWidth replaces the measured width with an equal share. For example, a 1080px
            // screen and 4 rows give 270px each, with margins added on top.
            if (fitWidth && getItemCount() > 0) {
                itemWidth = ScreenUtils.getScreenWidth() / getItemCount();
            }
            setItemWidth(optionView, itemWidth);
        }

        /**
         * Taps on an already selected tab still reach the listener, and the selection is never
         * changed here.
         */
        @Override
        protected void onItemClick(int position, T item) {
            if (onItemSelectListener != null) {
                onItemSelectListener.onItemSelect(position, item, true);
            }
        }

        /**
         * New params default to full height. Width and equal start and end margins are overwritten
         * on every bind.
         */
        public void setItemWidth(View v, int itemWidth) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.MATCH_PARENT);
            }
            lp.width = itemWidth;
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            v.setLayoutParams(lp);
        }
    }

    /**
     * Override to count rows beyond items.
     */
    public int getExtraItemCount() {
        return 0;
    }

    private int getCollectionIcon() {
        return R.drawable.selector_collection_transparent;
    }

    private int getLastEditIcon() {
        return R.drawable.selector_last_edit_transparent;
    }

    protected abstract String getLabel(T item);

}
