/*
 * Drives a horizontal list of skin-color swatches. The first three entries are fixed action tiles
 * (none, color picker, palette), followed by the caller's colors, plus a custom color tile at
 * index 3 once it is added. selectAt and taps ask onItemSelectListener before calling
 * updateSelection from SelectableListAdapter, while selectByColor and selectItemAt select
 * directly. The view holder reads the picker-active flag and the custom color's value on every
 * bind, so changing either is followed by notifyItemChanged for its fixed row.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.CircleView;

import java.util.ArrayList;
import java.util.List;

public class SkinColorAdapter extends SelectableListAdapter<SkinColorBean> {

    /**
     * Backing list handed to super.setData. It is rebuilt from scratch on every setData, so a
     * custom tile added earlier is dropped until addCustomColor runs again.
     */
    private List<SkinColorBean> allColors = new ArrayList<>();
    // None
    private SkinColorBean noneBean = new SkinColorBean(1, "");
    /**
     * Index of colorPickerBean, because setData always appends it second; setPickerActive redraws
     * only this row.
     */
    private int pickerPosition = 1;
    // Color Picker
    private SkinColorBean colorPickerBean = new SkinColorBean(2, "");
    // Color Palette
    private SkinColorBean colorPaletteBean = new SkinColorBean(3, "");
    // Color Viewer
    private SkinColorBean customColorBean = new SkinColorBean(4, "#ffffff");
    /**
     * Index where addCustomColor inserts the custom tile, right after the three fixed tiles and
     * before the caller's colors. setCustomColor redraws this row.
     */
    private int customColorPosition = 3;

    /**
     * When true, the picker tile shows the dark background and its icon in the selected state even
     * though it is not the selected item.
     */
    private boolean pickerActive;

    /**
     * Changes the custom tile's color in place and redraws only row 3, so the new value shows once
     * the custom tile sits there.
     */
    public void setCustomColor(String color) {
        customColorBean.color = color;
        notifyItemChanged(customColorPosition);
    }

    /**
     * Prepends the three fixed tiles. For example, two caller colors give five entries: none,
     * picker, palette, color 1, color 2.
     */
    @Override
    public void setData(List<SkinColorBean> items) {
        allColors.clear();
        allColors.add(noneBean);
        allColors.add(colorPickerBean);
        allColors.add(colorPaletteBean);
        allColors.addAll(items);
        super.setData(allColors);
    }

    @Override
    public ItemViewHolder<SkinColorBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_skin_color, parent, false);
        return new SkinColorViewHolder(itemView);
    }

    /**
     * Programmatic selection that does nothing when the item is already selected.
     */
    public void selectPosition(int position) {
        selectAt(position, false);
    }

    /**
     * force makes the listener run even when the custom tile is already selected.
     */
    public void selectCustomColor() {
        selectAt(indexOf(customColorBean), true);
    }

    /**
     * Out-of-range positions and a null list are ignored. An already selected item is skipped
     * unless force is true. Otherwise the listener, called with false as its third argument, may
     * veto the change; with no listener the item is selected.
     */
    public void selectAt(int position, boolean force) {
        if (position < 0 || items == null || position >= items.size()) {
            return;
        }
        SkinColorBean item = items.get(position);
        boolean selected = isSelected(item);
        if (selected && !force) {
            return;
        }
        if (onItemSelectListener != null) {
            boolean allow = onItemSelectListener.onItemSelect(position, item, false);
            if (allow) {
                updateSelection(item);
            }
        } else {
            updateSelection(item);
        }
    }

    /**
     * A null list or null color falls back to index 0, the none tile after setData, and returns
     * null. Otherwise the first item whose color string is exactly equal wins, so "#FFFFFF" does
     * not match "#ffffff". With no match nothing changes and null is returned.
     */
    public SkinColorBean selectByColor(String color) {
        if (items == null || color == null) {
            selectItemAt(0);
            return null;
        }
        for (SkinColorBean item : items) {
            boolean selected = item.color.equals(color);
            if (selected) {
                updateSelection(item);
                return item;
            }
        }
        return null;
    }

    /**
     * Selects without consulting the listener or the current selection, and returns null for an
     * out-of-range position.
     */
    public SkinColorBean selectItemAt(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        SkinColorBean item = items.get(position);
        updateSelection(item);
        return item;
    }

    /**
     * Inserts the custom tile only if it is absent, then selects it on every call and returns the
     * same bean that setCustomColor later edits.
     */
    public SkinColorBean addCustomColor() {
        if (!allColors.contains(customColorBean)) {
            allColors.add(customColorPosition, customColorBean);
            notifyDataSetChanged();
        }
        selectItem(customColorBean);
        return customColorBean;
    }

    public void setPickerActive(boolean active) {
        pickerActive = active;
        notifyItemChanged(pickerPosition);
    }

    public String getCustomColor() {
        return customColorBean.color;
    }

    public boolean hasCustomColor() {
        return allColors.contains(customColorBean);
    }

    public boolean isEmpty() {
        return items == null || items.size() <= 0;
    }

    public boolean isPickerActive() {
        return pickerActive;
    }

    class SkinColorViewHolder extends ItemViewHolder<SkinColorBean> {
        private CircleView colorCircle;
        private ImageView selectedIcon;
        private ImageView typeIcon;
        private CircleView selectBgView;

        public SkinColorViewHolder(View itemView) {
            super(itemView);
            colorCircle = (CircleView) findView(R.id.view_circle);
            selectedIcon = (ImageView) findView(R.id.iv_selected);
            typeIcon = (ImageView) findView(R.id.iv_icon);
            selectBgView = (CircleView) findView(R.id.view_select_bg);
        }

        @Override
        public void bind(int position, SkinColorBean item) {
            super.bind(position, item);

            // The dark translucent overlay marks the selected tile and the picker tile while the
            // picker is active. The check mark is never shown on the none tile.
            selectBgView.setColor("#60000000");
            selectedIcon.setVisibility(isSelected(item) && !item.isNone() ? View.VISIBLE : View.GONE);
            selectBgView.setVisibility(isSelected(item) || isPickerShown(item) ? View.VISIBLE : View.GONE);

            // Fixed tiles draw a light grey circle with their type icon. The custom tile and
            // ordinary colors draw item.color, and only isViewerColor items get a ring.
            if (item.isNone() || item.isColorPicker() || item.isColorPalette()) {
                colorCircle.setColor("#ECECEC");
                typeIcon.setImageResource(getTypeIconRes(item));
                typeIcon.setVisibility(View.VISIBLE);
            } else if (item.isViewerColor()) {
                colorCircle.setColor(item.color);
                typeIcon.setVisibility(View.GONE);
            } else {
                colorCircle.setColor(item.color);
                typeIcon.setVisibility(View.GONE);
            }

            typeIcon.setSelected(isPickerShown(item));
            colorCircle.setShowRing(item.isViewerColor());

            // Sets 20dp outer margins on the first and last entries and 7dp between neighbors, on
            // every bind, so recycled views never keep a previous position's margins.
            RecyclerView.LayoutParams flp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            flp.setMarginStart(ScreenUtils.dpToPx(position == 0 ? 20 : 7));
            flp.setMarginEnd(ScreenUtils.dpToPx(position == items.size() - 1 ? 20 : 7));
            itemView.setLayoutParams(flp);
        }

        private boolean isPickerShown(SkinColorBean item) {
            return item.isColorPicker() && pickerActive;
        }

        /**
         * Taps on the selected tile are ignored. Otherwise the listener is called with true as its
         * third argument and may veto; with no listener the tap selects.
         */
        @Override
        protected void onItemClick(int position, SkinColorBean item) {
            if (isSelected(item)) {
                return;
            }
            if (onItemSelectListener == null || onItemSelectListener.onItemSelect(position, item, true)) {
                updateSelection(item);
            }
        }

        /**
         * Any other tile kind falls back to the none icon.
         */
        private int getTypeIconRes(SkinColorBean item) {
            if (item.isNone()) {
                return R.drawable.skin_icon_none;
            }
            if (item.isColorPicker()) {
                return R.drawable.skin_icon_straw;
            }
            if (item.isColorPalette()) {
                return R.drawable.skin_icon_palette;
            }
            return R.drawable.skin_icon_none;
        }
    }
}
