/*
 * Keeps a filter choice and its strength. The two change together through updateFilterInfo, since
 * the filter field is private.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.bean.FilterBean;

/**
 * The filter edit of a photo round: the chosen filter (null for none) and its strength (0 to 1).
 */
public class RoundFilterInfo extends RoundBaseInfo {
    private FilterBean filterBean;
    public float progress;

    public RoundFilterInfo(int roundId) {
        super(roundId);
    }

    public FilterBean getFilterBean() {
        return filterBean;
    }

    public void updateFilterInfo(FilterBean filterBean, float progress) {
        this.filterBean = filterBean;
        this.progress = progress;
    }

    @Override
    public RoundFilterInfo instanceCopy() {
        RoundFilterInfo copy = new RoundFilterInfo(roundId);
        // The filter is copied through its own instanceCopy, and a missing filter stays null.
        copy.filterBean = filterBean != null ? filterBean.instanceCopy() : null;
        copy.progress = progress;
        return copy;
    }
}
