/*
 * Undo step carrying one filter edit, which starts as an empty edit ready to fill.
 */
package com.calvinia.muscle.editor.model;

/**
 * A step of the filter panel, holding a copy of the filter edit.
 */
public class FilterEditStep extends EditStep {
    private FilterEditInfo segments = new FilterEditInfo();

    public FilterEditStep(int editType) {
        super(editType);
    }

    public FilterEditInfo getSegments() {
        return segments;
    }

    public void setSegments(FilterEditInfo segments) {
        // Null is replaced with an empty edit, so getSegments never returns null.
        this.segments = segments != null ? segments : new FilterEditInfo();
    }
}
