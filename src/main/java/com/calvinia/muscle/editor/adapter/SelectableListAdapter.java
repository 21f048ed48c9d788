/*
 * Base adapter for ItemViewHolder rows that keeps two separate selection records: a selected
 * position and a selected item. Items are matched by reference, not equals, so an equal but
 * different object counts as unselected. updateSelection redraws only the old and new rows.
 * setData replaces the list, clears only the selected position and redraws everything.
 */
package com.calvinia.muscle.editor.adapter;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SelectableListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder<T>> {

    protected int selectedPosition = RecyclerView.NO_POSITION;
    protected T selectedItem;
    protected OnItemSelectListener<T> onItemSelectListener;
    protected List<T> items;

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder<T> holder, int position) {
        holder.bind(position, items.get(position));
    }


    public List<T> getItems() {
        return items;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    /**
     * Redraws both the old and the new position. Passing the current position does nothing.
     */
    public void changeSelectPosition(int newPosition) {
        int oldPosition = selectedPosition;
        if (newPosition == oldPosition) return;
        selectedPosition = newPosition;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    public void selectItem(@Nullable T item) {
        // Compares by reference, so selecting the same object again does nothing.
        if (selectedItem == item) return;
        updateSelection(item);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<T> items) {
        this.items = items;
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public void setOnItemSelectListener(OnItemSelectListener<T> onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    // 通过地址查找下标
    public int indexOf(T item) {
        if (items == null || item == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < items.size(); i++) {
            T t = items.get(i);
            if (t == item) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public boolean isSelected(T item) {
        return this.selectedItem == item;
    }

    /**
     * Finds the old and new rows before replacing selectedItem, so the old row can still be
     * located. Items not in the list give NO_POSITION and are not redrawn.
     */
    protected void updateSelection(@Nullable T selectedItem) {
        int lastSelectedPosition = indexOf(this.selectedItem);
        int currentSelectedPosition = (this.selectedItem != selectedItem) ? indexOf(selectedItem) : RecyclerView.NO_POSITION;
        this.selectedItem = selectedItem;
        if (lastSelectedPosition != RecyclerView.NO_POSITION)
            notifyItemChanged(lastSelectedPosition);
        if (currentSelectedPosition != RecyclerView.NO_POSITION)
            notifyItemChanged(currentSelectedPosition);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public boolean isPositionSelected(int position) {
        return selectedPosition == position;
    }

    /**
     * ToggleMenuAdapter uses the boolean result to accept or refuse a selection.
     */
    public interface OnItemSelectListener<T> {
        boolean onItemSelect(int position, T item, boolean select);
    }
}
