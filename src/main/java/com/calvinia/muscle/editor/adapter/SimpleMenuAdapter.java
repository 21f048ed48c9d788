/*
 * Menu adapter that shows MenuBean rows plus divider rows. Every item is drawn as selected, and
 * taps are only passed on to the select listener. Row sizing happens in onItemLongClick, which
 * bind calls every time. With fitWidth and at most five items, the screen width is shared equally
 * with no margins. Otherwise each row uses itemWidth and itemMargin.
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
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.MenuItemView;

public class SimpleMenuAdapter extends MenuAdapter {

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a divider and type 2 a menu item. onCreateViewHolder checks only for 1.
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        } else {
            return 2;
        }
    }

    @NonNull
    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(view);
        }

        MenuItemView menuItemView = new MenuItemView(parent.getContext(),true);
        return new MenuItemViewHolder(menuItemView);
    }

    protected class MenuItemViewHolder extends ItemViewHolder<MenuBean> {

        protected MenuItemView menuView;

        public MenuItemViewHolder(MenuItemView itemView) {
            super(itemView);

            this.menuView = itemView;
        }

        @Override
        protected void onItemClick(int position, MenuBean menuBean) {
            // Taps are ignored unless selectable is set. The listener's return value is not used,
            // and the selection is not changed here.
            if (!selectable) return;
            if (onItemSelectListener != null) {
                onItemSelectListener.onItemSelect(position, menuBean, true);
            }
        }

        @Override
        protected void onItemLongClick(int position, MenuBean menuBean) {
            // This is also reached from bind, so a real long press only reapplies the same layout.
            if (fitWidth && getItemCount() <= 5) {
                setSingleRowMargins(position, menuBean);
                return;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }

        /**
         * 一排完全沾满，间距为0
         */
        protected void setSingleRowMargins(int position, MenuBean menuBean) {
            //如果要一排铺满，则计算每个item的宽度
            RecyclerView.LayoutParams lp;
            int totalWidth = ScreenUtils.getScreenWidth();
            // The cast drops any fraction. For example, 1000 px across 3 items gives 333 px each.
            int itemTotalWidth = (int) (totalWidth * 1f / getItemCount());
            lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = itemTotalWidth;
            menuView.setLayoutParams(lp);
        }

        @Override
        public void bind(int position, MenuBean data) {
            super.bind(position, data);
            menuView.setText(data.name);
            menuView.setDrawable(data.iconId);
            // Always drawn as selected, whatever the selection fields hold.
            menuView.setSelected(true);
            // The dot needs both the item's used flag and showUsed. The pro badge needs pro,
            // showProBadge and a user who is not a VIP.
            menuView.setProDotVisible(data.used && showUsed);
            menuView.setProVisible(data.pro && showProBadge && !BillingManager.getInstance().isVip());
            onItemLongClick(position, data);
        }
    }

    /**
     * Dividers keep the base bind, whose click hooks do nothing.
     */
    private static class DividerViewHolder extends ItemViewHolder<MenuBean> {
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
