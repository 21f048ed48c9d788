/*
 * Adds four row kinds to the menu adapter, chosen by the bean's runtime class: dividers,
 * two-option attachable menus, not-clickable sticker menus and plain text-and-icon menus.
 * getItemViewType maps each bean to a number, and onCreateViewHolder turns that number into the
 * matching holder, so the two methods must keep the same numbering. The holders read the shared
 * MenuAdapter flags and sizes (selectable, fitWidth, itemMargin, itemWidth, showProBadge,
 * proUsable). They also read screenWidth, which is taken from the screen at construction and can
 * be replaced with setScreenWidth. Equal-width rows split screenWidth by the full item count, and
 * that count includes divider rows.
 */
package com.calvinia.muscle.editor.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.DivideMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.NotClickableMenu;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.OptionalMenuView;
import com.calvinia.muscle.editor.view.MenuItemView;

public class AttachableMenuAdapter extends MenuAdapter {
    /**
     * Width in pixels that equal-width rows divide between them; it is read at bind time, so a new
     * value only shows once rows are bound again.
     */
    private int screenWidth;

    public AttachableMenuAdapter() {
        screenWidth = ScreenUtils.getScreenWidth();
    }

    @Override
    public int getItemViewType(int position) {
        // Order of checks matters: DivideMenuBean is tested first, and AttachableMenu is tested
        // before NotClickableMenu, so a bean matching both of those gets type 0. Type 2 is the
        // fallback for every other MenuBean.
        MenuBean menuBean = items.get(position);
        if (menuBean instanceof DivideMenuBean) {
            return 1;
        } else{
            if (menuBean instanceof AttachableMenu) {
                return 0;
            } else if (menuBean instanceof NotClickableMenu){
                return 3;
            }else {
                return 2;
            }
        }
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These numbers must match getItemViewType: 1 is a divider, 0 is an option menu, 3 is a
        // sticker row, and anything else is a text-icon row. Both MenuItemView rows are built in
        // code with true as the second argument, not inflated from a layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        } else if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_optional_menu, parent, false);
            return new OptionalMenuViewHolder(itemView);
        } else if (viewType == 3){
            MenuItemView menuView = new MenuItemView(parent.getContext(),true);
            return new StickerMenuViewHolder(menuView);
        } else {
            MenuItemView menuView = new MenuItemView(parent.getContext(),true);
            return new TextIconMenuViewHolder(menuView);
        }
    }

    /**
     * Adds nothing to ItemViewHolder, so a divider row shows only what item_divider lays out.
     */
    private static class DividerViewHolder extends ItemViewHolder<MenuBean> {
        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows an AttachableMenu as one item with a left and a right option; menu.state records the
     * active one, 0 for left and 1 for right.
     */
    private class OptionalMenuViewHolder extends ItemViewHolder<MenuBean> {
        private OptionalMenuView optionalMenuView;

        public OptionalMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            optionalMenuView = itemView.findViewById(R.id.view_optional_menu);
        }

        @Override
        public void bind(int position, MenuBean menuBean) {
            // The cast holds because this holder is only created for type 0, which getItemViewType
            // gives only to AttachableMenu beans.
            bindAttachable(position, (AttachableMenu) menuBean);
        }

        public void bindAttachable(int position, AttachableMenu menu) {
            // The label switches to secondName only when the item is selected and state is 1; an
            // unselected item shows name whatever its state.
            optionalMenuView.setText(isSelected(menu) && menu.state == 1 ? menu.secondName : menu.name);
            optionalMenuView.setMenuSelected(isSelected(menu));
            optionalMenuView.setTopLeftDrawable(menu.iconId);
            optionalMenuView.setTopRightDrawable(menu.secondIcon);
            optionalMenuView.setIconVisible(true);
            // Options and their highlights appear only on the selected item, so left and right
            // selection are both false while it is unselected.
            optionalMenuView.setOptionsVisible(isSelected(menu));
            optionalMenuView.setLeftSelected(isSelected(menu) && menu.state == 0);
            optionalMenuView.setRightSelected(isSelected(menu) && menu.state == 1);
            // onItemClick does not handle a tap here, because it is overridden to size the row;
            // bind calls it to apply the equal width.
            onItemClick(position, menu);
            bindClickListeners(position, menu);
        }

        protected void bindClickListeners(int position, AttachableMenu menu) {
            // With selectable false no option listeners are attached.
            if (!selectable) {
                return;
            }
            // state is set before the listener runs, so the listener sees the new option. If the
            // listener refuses, the old state is restored. updateSelection runs only when the item
            // is not yet selected, so switching options on the selected item changes only state.
            optionalMenuView.leftTouchView.setOnClickListener(view -> {
                int lastState = menu.state;
                menu.state = 0;
                // A null listener counts as consent.
                if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, menu, true)) {
                    if (!isSelected(menu)) updateSelection(menu);
                } else {
                    menu.state = lastState;
                }
            });
            optionalMenuView.rightTouchView.setOnClickListener(view -> {
                int lastState = menu.state;
                menu.state = 1;
                if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, menu, true)) {
                    if (!isSelected(menu)) updateSelection(menu);
                } else {
                    menu.state = lastState;
                }
            });
        }

        // 按屏幕宽度等分item宽度
        @Override
        protected void onItemClick(int position, MenuBean menu) {
            float dividerRatio = 1.0f;
            int w;
            // Example: with screenWidth 1080 and 4 items, each row gets (int)(1080 * 1.0 / 4) =
            // 270 px. Margins are zeroed so the widths add up to the screen width.
            w = (int) (screenWidth * dividerRatio / getItemCount());
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // A newly created view may have no layout params yet; the WRAP_CONTENT height stays
            // and the width is overwritten below.
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = w;
            itemView.setLayoutParams(lp);
        }
    }

    /**
     * Plain text-and-icon row, used for type 2 beans.
     */
    protected class TextIconMenuViewHolder extends ItemViewHolder<MenuBean> {
        protected MenuItemView menuView;

        public TextIconMenuViewHolder(@NonNull MenuItemView itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        protected void onItemClick(int position, MenuBean menu) {
            // A tap does nothing when selection is off or the item is already selected. Otherwise
            // the listener can refuse, and a null listener lets the selection through.
            if (!selectable || isSelected(menu)) {
                return;
            }
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, menu, true)) {
                updateSelection(menu);
            }
        }

        @Override
        public void bind(int position, MenuBean menu) {
            super.bind(position, menu);
            menuView.setText(menu.name);
            menuView.setDrawable(menu.iconId);
            menuView.setSelected(isSelected(menu));
            // The used dot shows for non-VIP users, and for VIP users only when proUsable is set.
            // The pro badge needs the pro flag and showProBadge, and it is hidden for VIP users.
            menuView.setProDotVisible(menu.used && (!BillingManager.getInstance().isVip() || proUsable));
            menuView.setProVisible(menu.pro && showProBadge && !BillingManager.getInstance().isVip());
            applyLayoutParams(position, menu);
        }

        protected void applyEqualWidth(int position, MenuBean menu) {
            float dividerRatio = 1.0f;
            int w;
            w = (int) (screenWidth * dividerRatio / getItemCount());
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = w;
            menuView.setLayoutParams(lp);
        }

        protected void applyLayoutParams(int position, MenuBean menu) {
            // Equal width applies only with fitWidth on and at most 5 items; with 6 or more, rows
            // keep itemWidth with itemMargin on both sides.
            if (fitWidth && getItemCount() <= 5) {
                applyEqualWidth(position, menu);
                return;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }
    }
    /**
     * Row for NotClickableMenu beans (type 3). It looks like the text-icon row but colours its
     * text from the sticker colour list and never updates the selection itself.
     */
    protected class StickerMenuViewHolder extends ItemViewHolder<MenuBean> {
        protected MenuItemView menuView;

        public StickerMenuViewHolder(@NonNull MenuItemView itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        protected void onItemClick(int position, MenuBean menu) {
            if (!selectable || isSelected(menu)) {
                return;
            }
            // onItemSelectListener must be set, since it is called directly. Its return value is
            // ignored and the adapter's selection is not changed here, so the selected state
            // changes only if the listener changes it.
            onItemSelectListener.onItemSelect(position, menu, true) ;
        }

        @Override
        public void bind(int position, MenuBean menu) {
            super.bind(position, menu);
            menuView.setText(menu.name);
            // The text colour comes from a ColorStateList, so it can follow view states such as
            // selected.
            ColorStateList colorStateList = AppCompatResources.getColorStateList(itemView.getContext(), R.color.color_sticker_menu);
            menuView.setTextColor(colorStateList);
            menuView.setDrawable(menu.iconId);
            menuView.setSelected(isSelected(menu));
            menuView.setProDotVisible(menu.used && (!BillingManager.getInstance().isVip() || proUsable));
            menuView.setProVisible(menu.pro && showProBadge && !BillingManager.getInstance().isVip());
            applyLayoutParams(position, menu);
        }

        protected void applyEqualWidth(int position, MenuBean menu) {
            float dividerRatio = 1.0f;
            int w;
            w = (int) (screenWidth * dividerRatio / getItemCount());
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = w;
            menuView.setLayoutParams(lp);
        }

        protected void applyLayoutParams(int position, MenuBean menu) {
            // Same rule as the text-icon row: fitWidth with 5 or fewer items splits screenWidth
            // equally.
            if (fitWidth && getItemCount() <= 5) {
                applyEqualWidth(position, menu);
                return;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }
    }
}
