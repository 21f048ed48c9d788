// Stand-in for the album library's RecyclerView with helpers that bring an item into view:
// centred, at the start, or just far enough that its neighbour shows too. Needs a
// LinearLayoutManager.
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmartRecyclerView extends RecyclerView {
    /** Smooth scrolls run at this multiple of the default speed. */
    private float speed = 1f;

    public SmartRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeed(float speed) {
        this.speed = speed > 0 ? speed : 1f;
    }

    public boolean isSmoothScrolling() {
        LayoutManager lm = getLayoutManager();
        return lm != null && lm.isSmoothScrolling();
    }

    /** Smoothly scrolls so the item and the neighbour past it on the near edge are visible. */
    public void smartShow(int position) {
        int target = neighbourTarget(position);
        if (target >= 0) smoothScrollTo(target, false);
    }

    public void smartShowQuickly(int position) {
        int target = neighbourTarget(position);
        if (target >= 0) scrollToPosition(target);
    }

    public void smoothScrollToMiddle(int position) {
        if (validPosition(position)) smoothScrollTo(position, true);
    }

    public void scrollToMiddleQuickly(int position) {
        LinearLayoutManager lm = linear();
        if (lm == null || !validPosition(position)) return;
        View child = lm.findViewByPosition(position);
        int size = child == null ? 0 : (lm.getOrientation() == HORIZONTAL ? child.getWidth() : child.getHeight());
        int extent = lm.getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        lm.scrollToPositionWithOffset(position, (extent - size) / 2);
    }

    /** Puts the item at the start edge. */
    public void scrollToLeft(int position) {
        LinearLayoutManager lm = linear();
        if (lm != null && validPosition(position)) lm.scrollToPositionWithOffset(position, 0);
    }

    private int neighbourTarget(int position) {
        LinearLayoutManager lm = linear();
        if (lm == null || !validPosition(position)) return -1;
        int last = getAdapter().getItemCount() - 1;
        if (position >= lm.findLastCompletelyVisibleItemPosition()) return Math.min(position + 1, last);
        if (position <= lm.findFirstCompletelyVisibleItemPosition()) return Math.max(position - 1, 0);
        return position;
    }

    private void smoothScrollTo(int position, boolean centre) {
        LayoutManager lm = getLayoutManager();
        if (lm == null) return;
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics) / speed;
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                if (!centre) return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        lm.startSmoothScroll(scroller);
    }

    private LinearLayoutManager linear() {
        LayoutManager lm = getLayoutManager();
        return lm instanceof LinearLayoutManager ? (LinearLayoutManager) lm : null;
    }

    private boolean validPosition(int position) {
        return getAdapter() != null && position >= 0 && position < getAdapter().getItemCount();
    }
}
