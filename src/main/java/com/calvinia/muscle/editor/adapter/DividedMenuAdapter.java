/*
 * Menu adapter whose list mixes DivideMenuBean separators with menu rows. A divider's view type is
 * its layout resource id, and onCreateViewHolder inflates that id directly. Every other bean gets
 * type 0 and a MenuItemView row built with the shared withIcon flag. Menu rows always use
 * itemWidth and itemMargin, never the base class's equal-width mode, and they set their own click
 * listener on every bind.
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

/**
 * 含有分割线的菜单适配器
 */
public class DividedMenuAdapter extends MenuAdapter {
    /**
     * Read on every divider bind; it has no setter here, so subclasses change it.
     */
    protected boolean dividerVisible = true;

    @Override
    public int getItemViewType(int position) {
        MenuBean menuBean = items.get(position);
        if (menuBean instanceof DivideMenuBean) {
            return R.layout.item_divider;
        } else {
            return 0;
        }
    }

    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_divider) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new DividerViewHolder(itemView);
        } else {
            MenuItemView menuView = new MenuItemView(parent.getContext(), withIcon);
            return new DividedMenuViewHolder(menuView);
        }
    }

    private class DividerViewHolder extends ItemViewHolder<MenuBean> {
        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean menu) {
            // INVISIBLE rather than GONE, so a hidden divider still takes up its space.
            itemView.setVisibility(dividerVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected class DividedMenuViewHolder extends MenuAdapter.MenuViewHolder {
        public DividedMenuViewHolder(@NonNull MenuItemView itemView) {
            super(itemView);
        }

        @Override
        protected void onItemClick(int position, MenuBean menu) {
            // Unlike the base holder, a tap on the already selected item still reaches the
            // listener; only the selection update is skipped. A null listener allows the
            // selection.
            if (!selectable) {
                return;
            }
            boolean canSelect = true;
            if (onItemSelectListener != null) {
                canSelect = onItemSelectListener.onItemSelect(position, menu, true);
            }
            if (canSelect) {
                if (!isSelected(menu)) updateSelection(menu);
            }
        }

        @Override
        public void bind(int position, MenuBean menu) {
            // This bind does not call super.bind and does not notify itemBindListener. It resets
            // text and view alpha to 1 each time, then wires the tap to onItemClick.
            menuView.setText(menu.name);
            menuView.setDrawable(menu.iconId);
            menuView.setTextAlpha(1);
            menuView.setSelected(isSelected(menu));
            menuView.setAlpha(1f);
            // The used dot depends only on showUsed, with no VIP check.
            menuView.setProDotVisible(menu.used && showUsed);
            menuView.setProVisible(menu.pro && showProBadge && !BillingManager.getInstance().isVip());
            itemView.setOnClickListener(v -> {
                onItemClick(position, menu);
            });
            applyLayoutParams(position, menu);
        }

        @Override
        protected void applyLayoutParams(int position, MenuBean menu) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                // A new params object starts at itemWidth, and width and margins are then set
                // anyway, so both paths end with the same values.
                lp = new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }
    }
}
