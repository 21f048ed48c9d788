/*
 * Menu adapter with single selection: tapping a row selects it unless the select listener refuses.
 * Rows can be marked disabled by id. Disabled rows stay clickable but are drawn at half opacity
 * and without the used dot. Divider rows use their layout resource id as the view type, so
 * onCreateViewHolder can inflate that id directly.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.view.MenuItemView;

import java.util.HashMap;

public class ToggleMenuAdapter extends MenuAdapter {

    /**
     * Ids with no entry count as enabled.
     */
    private final HashMap<Integer, Boolean> enabledStates = new HashMap<>();

    /**
     * Only records the state. Visible rows change on their next bind.
     */
    public void setItemEnabled(int id, boolean enabled) {
        enabledStates.put(id, enabled);
    }

    public void clearEnabledStates() {
        enabledStates.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            int style = ((DivideMenuBean) items.get(position)).style;
            // Style 1 picks the circle divider layout and any other style picks the plain one.
            // Item rows use 0, which is never a resource id, so the types cannot clash.
            return style == 1 ? R.layout.item_divider_circle : R.layout.item_divider;
        } else {
            return 0;
        }
    }

    public boolean isItemEnabled(int id) {
        Boolean enabled = enabledStates.get(id);
        return enabled == null || enabled;
    }

    @NonNull
    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_divider || viewType == R.layout.item_divider_circle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DividerViewHolder(view);
        } else {
            MenuItemView menuView = new MenuItemView(parent.getContext(), withIcon);
            return new MenuItemViewHolder(menuView);
        }
    }

    protected class MenuItemViewHolder extends MenuViewHolder {
        public MenuItemViewHolder(MenuItemView itemView) {
            super(itemView);
        }

        @Override
        protected void onItemLongClick(int position, MenuBean menuBean) {
            // Called from bind to size the row: width itemWidth with itemMargin on both sides. A
            // new LayoutParams is made only when none is set.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            layoutParams.width = itemWidth;
            menuView.setLayoutParams(layoutParams);
        }

        @Override
        protected void onItemClick(int position, MenuBean menuBean) {
            if (!selectable) return;
            // A selected row ignores further taps. With no listener, the tap selects directly.
            // Otherwise a true result from the listener allows the selection and false keeps the
            // old one.
            if (isSelected(menuBean)) return;
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, menuBean, true)) {
                updateSelection(menuBean);
            }
        }

        @Override
        public void bind(int position, MenuBean menuBean) {
            // Does not call super.bind. The click listener is set below, and no long-click
            // listener is added here.
            menuView.setText(menuBean.name);
            menuView.setDrawable(menuBean.iconId);
            menuView.setSelected(isSelected(menuBean));
            menuView.setProDotVisible(menuBean.used && isItemEnabled(menuBean.id));
            menuView.setProVisible(menuBean.pro && showProBadge && !BillingManager.getInstance().isVip());
            menuView.setAlpha(isItemEnabled(menuBean.id) ? 1.0f : 0.5f);
            itemView.setOnClickListener(v -> onItemClick(position, menuBean));
            onItemLongClick(position, menuBean);
        }
    }

    private static class DividerViewHolder extends ItemViewHolder<MenuBean> {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Forces the divider visible on every bind.
         */
        @Override
        public void bind(int position, MenuBean data) {
            itemView.setVisibility(View.VISIBLE);
        }
    }

}
