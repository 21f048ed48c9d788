/*
 * Base view holder that turns each bind into click and long-click listeners, which forward the
 * row's position and data to overridable hooks. Long clicks are always reported as consumed.
 */
package com.calvinia.muscle.editor.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {
    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void bind(int position, T data) {
        if (itemView == null) return;
        itemView.setOnClickListener(v -> onItemClick(position, data));
        itemView.setOnLongClickListener(v -> {
            onItemLongClick(position, data);
            return true;
        });
    }

    protected void onItemClick(int position, T data) {
    }

    protected void onItemLongClick(int position, T data) {
    }

    /**
     * The method's own type parameter T shadows the class's T, so the result takes whatever view
     * type the caller assigns it to.
     */
    protected final <T extends View> T findView(int id) {
        return itemView.findViewById(id);
    }
}
