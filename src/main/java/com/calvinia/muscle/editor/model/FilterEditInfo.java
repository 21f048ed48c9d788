/*
 * Holds the filter choice and its seek-bar strength; instanceCopy copies the strength and the
 * target index and shares the same FilterBean reference.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.bean.FilterBean;

/**
 * The filter edit: the chosen filter (null for none) and its strength on the seek bar.
 */
public class FilterEditInfo extends BaseEditInfo {
    private FilterBean filterBean;
    private int progress;

    public FilterBean getFilterBean() {
        return filterBean;
    }

    public void setFilterBean(FilterBean filterBean) {
        this.filterBean = filterBean;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public FilterEditInfo instanceCopy() {
        FilterEditInfo copy = new FilterEditInfo();
        copy.targetIndex = targetIndex;
        // The bean is the same object in both copies, so changing its fields shows in each.
        copy.filterBean = filterBean;
        copy.progress = progress;
        return copy;
    }
}
