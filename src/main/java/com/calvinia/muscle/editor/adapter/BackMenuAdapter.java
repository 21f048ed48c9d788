/*
 * Divided menu adapter that can reserve its first two positions. setDataWithDividerAndBack marks
 * position 0 as a back item and position 1 as a divider, whatever beans sit there, while setData
 * clears both marks. getItemViewType checks the marks before the parent's bean-based types, and
 * onCreateViewHolder builds only the divider itself and passes every other type to the parent.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.MenuBean;

import java.util.List;

public class BackMenuAdapter extends DividedMenuAdapter {
    /**
     * -1 means no position is forced; both setters assign the marks before handing the list to the
     * parent.
     */
    private int dividerPosition = -1;
    private int backPosition = -1;

    /**
     * The types are the ordinals 0, 1 and 2. BACK has no holder of its own, so it goes to the
     * parent, which builds a normal menu row for any type other than the divider layout id.
     */
    public enum ItemViewType {
        NORMAL,
        DIVIDE,
        BACK,
    }

    public void setDataWithDividerAndBack(List<MenuBean> items) {
        dividerPosition = 1;
        backPosition = 0;
        super.setData(items);
    }

    @Override
    public int getItemViewType(int position) {
        // The two positions come first; other items keep the parent's types, so a DivideMenuBean
        // is still a divider.
        if (position == dividerPosition) {
            return ItemViewType.DIVIDE.ordinal();
        } else if (position == backPosition) {
            return ItemViewType.BACK.ordinal();
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void setData(List<MenuBean> items) {
        dividerPosition = -1;
        backPosition = -1;
        super.setData(items);
    }

    @Override
    public ItemViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the forced divider type is handled here; BACK and NORMAL fall through to the
        // parent, which makes a menu row.
        if (viewType == ItemViewType.DIVIDE.ordinal()) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    private static class DividerViewHolder extends ItemViewHolder<MenuBean> {
        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
