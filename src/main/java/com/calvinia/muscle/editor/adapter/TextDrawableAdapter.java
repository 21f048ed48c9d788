/*
 * Base adapter for tab-style options, each a TabView built in code with a label and an optional
 * icon from the subclass's getLabel and getDrawableRes. The width and margins from setItemWidth
 * and setItemMargin are applied to each row at bind time. Selection is by item through
 * SelectableListAdapter: taps select freely when no listener is set, while requestSelectItem needs
 * a listener that allows it.
 */
package com.calvinia.muscle.editor.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TabView;

import java.util.List;

public abstract class TextDrawableAdapter<T> extends SelectableListAdapter<T> {

    /**
     * Defaults to WRAP_CONTENT.
     */
    protected int itemWidth;
    protected int itemMargin;
    /**
     * Non-positive means unset, and text is then drawn at scale 1.
     */
    protected float scale;
    /**
     * Only ever false in this class, so titles are always set with false.
     */
    private boolean highlighted;

    public TextDrawableAdapter() {
        itemWidth = RecyclerView.LayoutParams.WRAP_CONTENT;
        itemMargin = ScreenUtils.dpToPx(2.5f);
        Color.parseColor("#595959");
        scale = -1f;
        highlighted = false;
    }

    public void setItemMargin(int margin) {
        this.itemMargin = margin;
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    // Selects the item only when a listener is set and allows it.
    public void requestSelectItem(T item) {
        if (items == null) {
            return;
        }
        // An item missing from the list is ignored; the listener's third argument false marks a
        // programmatic request.
        int position = indexOf(item);
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (onItemSelectListener != null) {
            boolean allow = onItemSelectListener.onItemSelect(position, items.get(position), false);
            if (allow) {
                updateSelection(items.get(position));
            }
        }
    }

    @Override
    public void setData(List<T> items) {
        super.setData(items);
    }

    @Override
    public TextDrawableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The TabView has no layout params yet; applyLayoutParams creates them on first bind.
        TabView optionView = new TabView(parent.getContext());
        return new TextDrawableViewHolder(optionView);
    }

    protected abstract String getLabel(T item);
    protected abstract int getDrawableRes(T item);

    class TextDrawableViewHolder extends ItemViewHolder<T> {
        private TabView optionView;

        public TextDrawableViewHolder(TabView itemView) {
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

            optionView.setTitle(getLabel(item), highlighted);

            // -1 from getDrawableRes means no icon, so both the drawable and its 2dp padding are
            // cleared.
            int iconRes = getDrawableRes(item);
            if (iconRes != -1) {
                optionView.setTextDrawable(iconRes);
                optionView.setTextDrawablePadding(ScreenUtils.dpToPx(2));
            } else {
                optionView.setTextDrawable(0);
                optionView.setTextDrawablePadding(0);
            }

            optionView.setSelected(isSelected(item));

            applyLayoutParams(optionView);
        }

        /**
         * Taps on the selected item do nothing; otherwise the listener, when set, may veto.
         */
        @Override
        protected void onItemClick(int position, T item) {
            if (isSelected(item)) {
                return;
            }
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, item, true)) {
                updateSelection(item);
            }
        }

        /**
         * Existing params are reused so only width and margins change. New params get WRAP_CONTENT
         * height.
         */
        public void applyLayoutParams(View v) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            } else {
                lp.width = itemWidth;
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            v.setLayoutParams(lp);
        }
    }

}
