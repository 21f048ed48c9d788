/*
 * Base RecyclerView adapter for MenuBean menus; it adds display flags, sizing and several ways to
 * select an item. When a bean is found, selecting by position, id or bean first asks
 * onItemSelectListener. Programmatic calls pass isClick false, taps pass true, and the item is
 * selected only when there is no listener or the listener returns true. Clearing with null skips
 * the listener. An item's width comes from itemWidth and itemMargin, or from an equal split of the
 * screen when fitWidth is on and there are at most 5 items. adjustMarginToWidth can recompute
 * itemMargin, and centerItems adds a decoration that pads items once the first layout is known.
 */
package com.calvinia.muscle.editor.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.MenuItemView;

import java.util.List;

public class MenuAdapter extends SelectableListAdapter<MenuBean> {
    /**
     * WRAP_CONTENT by default; used as the item width unless equal-width mode applies.
     */
    protected int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Pixels on each side of an item. setItemMargin takes dp, while adjustMarginToWidth writes
     * pixels directly.
     */
    protected int itemMargin = ScreenUtils.dpToPx(12);
    protected boolean withIcon = true;
    protected boolean showProBadge = false;
    protected boolean proUsable = false;
    protected boolean showUsed = true;
    protected boolean selectable = true;
    protected boolean fitWidth;
    /**
     * Called at the end of MenuViewHolder.bind; it has no setter here, so only subclasses assign
     * it.
     */
    protected OnItemBindListener itemBindListener;

    public interface OnItemBindListener {
        void onBind(int position, MenuBean menu, MenuItemView view);
    }

    /**
     * @param isUpdate true-数据更新刷新UI, false-不刷新
     */
    public void replaceData(List<MenuBean> items, boolean isUpdate) {
        if (isUpdate) {
            super.setData(items);
        } else {
            // This path writes the parent's items and selectedPosition fields directly; the list
            // is kept by reference.
            this.items = items;
            selectedPosition = -1;
        }
    }

    public void setProUsable(boolean proUsable) {
        this.proUsable = proUsable;
    }

    /** Whether a tap selects the item; when false taps are ignored. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        MenuItemView menuView = new MenuItemView(parent.getContext(), withIcon);
        return new MenuViewHolder(menuView);
    }

    public void callSelectPosition(int position) {
        // A missing list or an out-of-range position clears the selection without asking the
        // listener.
        if (items == null || position < 0 || position >= items.size()) {
            selectItem((MenuBean) null);
            return;
        }
        MenuBean selectedMenu = items.get(position);
        // isClick is false, which marks the choice as programmatic. super.selectItem skips this
        // class's selectItem, which would ask the listener a second time.
        if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, selectedMenu, false)) {
            super.selectItem(selectedMenu);
        }
    }

    public void clearSelection() {
        selectItem((MenuBean) null);
    }

    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Takes the first bean with this id and selects it through selectItem, so the listener can
     * still refuse; the bean is returned even if it was refused.
     */
    public MenuBean findAndSelectById(int id) {
        if (items == null) {
            return null;
        }
        MenuBean selectedMenu = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                selectedMenu = items.get(i);
                break;
            }
        }
        if (selectedMenu == null) {
            return null;
        }
        selectItem(selectedMenu);
        return selectedMenu;
    }

    /**
     * Returns the bean at position even when the listener rejects it. An out-of-range position
     * returns null and leaves the current selection untouched.
     */
    public MenuBean selectByPosition(int position) {
        MenuBean selectedMenu = null;
        if (items != null && position >= 0 && position < items.size()) {
            selectedMenu = items.get(position);
            selectItem(selectedMenu);
        }
        return selectedMenu;
    }

    public void selectItem(MenuBean menu) {
        // null clears the selection directly; a bean whose indexOf is negative is ignored.
        if (menu == null) {
            super.selectItem(null);
            return;
        }
        int index = indexOf(menu);
        if (menu != null && index >= 0) {
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(index, menu, false)) {
                super.selectItem(menu);
            }
        }
    }

    public void setShowProBadge(boolean show) {
        showProBadge = show;
    }

    /**
     * Returns true whenever the id is found, even if the listener rejects the selection, and false
     * only for a missing list or an unknown id. With duplicate ids the first match wins.
     */
    public boolean selectById(int id, boolean isClick) {
        if (items == null) {
            return false;
        }
        MenuBean selectedMenu = null;
        int selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                selectedMenu = items.get(i);
                selectedIndex = i;
                break;
            }
        }
        if (selectedMenu == null) {
            return false;
        }
        if (onItemSelectListener == null || onItemSelectListener.onItemSelect(selectedIndex, selectedMenu, isClick)) {
            super.selectItem(selectedMenu);
        }
        return true;
    }

    public boolean trySelectById(int id) {
        return selectById(id, true);
    }

    /**
     * Returns the index and bean of the first match, or null; it selects nothing.
     */
    public Pair<Integer, MenuBean> findWithIndexById(int id) {
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == id) {
                    return new Pair<>(i, items.get(i));
                }
            }
        }
        return null;
    }

    public void setWithIcon(boolean withIcon) {
        this.withIcon = withIcon;
    }

    /**
     * 调整图标之间的margin来对于屏幕宽度
     * @param width 容器的宽度
     */
    public void adjustMarginToWidth(Context context, int width) {
        if (items == null) {
            return;
        }
        // Measures with the default 12 dp on each side and with the pro badge shown on the test
        // view.
        int margin = ScreenUtils.dpToPx(12) * 2;
        MenuItemView testView = new MenuItemView(context, true);
        testView.setProVisible(true);
        int itemSizeSum = 0;
        int itemSizeWithMarginSum = 0;
        float itemCount = 0;
        for (int i = 0; i < items.size(); i++) {
            testView.setText(items.get(i).name);
            testView.setDrawable(items.get(i).iconId);
            // measure(0, 0) passes UNSPECIFIED specs, so each width is the item's natural size.
            testView.measure(0, 0);
            itemSizeSum += testView.getMeasuredWidth();
            itemSizeWithMarginSum += testView.getMeasuredWidth() + margin;
            //当item加上margin的总宽度达到容器宽度之后剩下的都不管
            if (itemSizeWithMarginSum >= width) {
                // itemCount becomes the index of the item that overflows, which is how many items
                // fit entirely. If all items fit it stays 0.
                itemCount = i;
                break;
            }
        }
        if (itemSizeSum <= 0) {
            return;
        }
        //计算调整完之后item之间的margin
        float divider = itemCount - 0.3f;
        // Example: width 1000 and 150 px items with 24 px margins give running totals 174, 348,
        // 522, 696, 870, 1044. The loop stops at i=5 with itemSizeSum 900 and itemCount 5, so
        // divider 4.7 gives (1000-900)/4.7*0.5, about 10 px per side. When everything fits,
        // divider is -0.3 and the list size is used instead.
        itemMargin = (int) ((width - itemSizeSum) / (divider < 0 ? items.size() : divider) * 0.5f);
        // Rebinds all rows so applyLayoutParams picks up the new itemMargin.
        notifyDataSetChanged();
    }

    public void centerItems(RecyclerView rootView) {
        // Posted so the count is read after layout. visibleCount is the last visible position + 1,
        // which counts from position 0.
        rootView.post(() -> {
            RecyclerView.LayoutManager layoutManager = rootView.getLayoutManager();
            if (!rootView.isAttachedToWindow() || !(layoutManager instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
            int visibleCount = lm.findLastVisibleItemPosition() + 1;
            rootView.addItemDecoration(new CenterItemDecoration(visibleCount));
        });
    }

    /**
     * Works out one padding value from the first full layout and then keeps it; an offset of -1
     * means it is not computed yet.
     */
    private static class CenterItemDecoration extends RecyclerView.ItemDecoration {
        private float offset = -1f;
        private final int visibleCount;

        public CenterItemDecoration(int visibleCount) {
            this.visibleCount = visibleCount;
        }

        /**
         * Posted rather than notifying inside getItemOffsets, which runs during a layout pass; it
         * is skipped once the view is detached.
         */
        private void refreshAfterLayout(RecyclerView parent) {
            //重新layout item
            parent.post(() -> {
                if (!parent.isAttachedToWindow()) {
                    return;
                }
                RecyclerView.Adapter<?> adapter = parent.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
            // Once computed, every item gets the same left and right padding and no further
            // measuring happens.
            if (offset >= 0) {
                outRect.left = Math.round(offset);
                outRect.right = Math.round(offset);
                return;
            }
            // Until enough children are attached, no padding is applied and offset stays unset, so
            // the next layout tries again.
            if (visibleCount <= 0 || parent.getChildCount() < visibleCount) {
                outRect.left = 0;
                outRect.right = 0;
                return;
            }
            int childWidthSum = 0;
            int latestChildWidth = 0;
            for (int i = 0; i < visibleCount; i++) {
                View child = parent.getChildAt(i);
                latestChildWidth = child.getWidth();
                childWidthSum += latestChildWidth;
            }
            // Example: a 1080 px parent with 4 children of 240 leaves 120 px, so offset =
            // 120/4*0.5 = 15 px per side. When the children overflow, half the last child counts
            // as hidden: 5 children of 230 give -70+115 = 45, so 45/4.5*0.5 = 5 px.
            int emptySpace = parent.getWidth() - childWidthSum;
            float divider = visibleCount;
            if (emptySpace < 0) {
                emptySpace = (int) (emptySpace + 0.5f * latestChildWidth);
                divider -= 0.5f;
            }
            // Offsets from this pass stay zero; refreshAfterLayout posts a full rebind so the
            // stored offset is applied on the next layout.
            offset = Math.max(0, emptySpace / divider) * 0.5f;
            //重新layout item
            refreshAfterLayout(parent);
        }
    }

    /**
     * Default row. A tap selects through the parent's selectItem, not MenuAdapter.selectItem, so
     * the listener is asked only once.
     */
    protected class MenuViewHolder extends ItemViewHolder<MenuBean> {
        protected MenuItemView menuView;

        public MenuViewHolder(@NonNull MenuItemView itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        protected void onItemClick(int position, MenuBean menu) {
            if (!selectable || isSelected(menu)) {
                return;
            }
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, menu, true)) {
                MenuAdapter.super.selectItem(menu);
            }
        }

        @Override
        public void bind(int position, MenuBean menu) {
            super.bind(position, menu);
            menuView.setText(menu.name);
            menuView.setDrawable(menu.iconId);
            menuView.setSelected(isSelected(menu));
            menuView.getTopIv().setSelected(isSelected(menu));
            menuView.setProDotVisible(showUsed && menu.used);
            menuView.setProVisible(menu.pro && showProBadge && !BillingManager.getInstance().isVip());
            applyLayoutParams(position, menu);
            if (itemBindListener != null) {
                itemBindListener.onBind(position, menu, menuView);
            }
        }

        protected void applyEqualWidth(int position, MenuBean menu) {
            float divider = 1.0f;
            // Uses the current screen width, not a stored value. For example, 1080 px and 5 items
            // give 216 px each, with margins set to 0.
            int w = (int) (ScreenUtils.getScreenWidth() * divider / getItemCount());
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
            // fitWidth takes effect only for 5 or fewer items; beyond that, the fixed itemWidth
            // and itemMargin apply.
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

    public void setItemMargin(int itemMargin) {
        // Takes dp and stores pixels; rows already bound keep the old margin until they are bound
        // again.
        this.itemMargin = ScreenUtils.dpToPx(itemMargin);
    }
}
