/*
 * A LinearLayoutManager whose smoothScrollToPosition builds a new LinearSmoothScroller for each
 * call, changing both how far the scroll goes and how fast it runs. onLayoutChildren wraps the
 * normal layout pass and catches an IndexOutOfBoundsException thrown from it, so the exception
 * does not propagate.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls bring the target item to the middle of the list, at a
 * calm speed, and which survives a layout pass on data that changed under it.
 */
public class SmartLinearLayoutManager extends LinearLayoutManager {

    public SmartLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Returns the distance from the view's centre to the box's centre and ignores
                // snapPreference. Example: box 0..1000 and view 1200..1400 give 500 − 1300 = −800.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. At 480 dpi this is 0.125, so 1000 px take 125 ms; it is
                // more than twice the library's default of 25 / densityDpi, so scrolls run slower.
                return 60f / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The adapter changed without notifying; the next notified change lays out again.
            e.printStackTrace();
        }
    }
}
