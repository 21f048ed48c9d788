/*
 * Holds an edit panel's activity, plus a preview controller and its renderer once bound.
 * isActivityGone lets async callbacks quit once the activity is null, finishing or destroyed.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import com.calvinia.muscle.editor.preview.ImagePreviewController;
import com.calvinia.muscle.editor.preview.MultiRenderer;

public class EditPanelHolder {
    protected ImagePreviewController processor;
    protected MultiRenderer controller;

    protected ImageEditActivity activity;

    public EditPanelHolder(ImageEditActivity activity) {
        this.activity = activity;
    }

    public void bindProcessor(ImagePreviewController processor) {
        this.processor = processor;
        // The cast assumes the bound renderer is a MultiRenderer; any other type throws
        // ClassCastException here.
        this.controller = (MultiRenderer) processor.getRenderer();
    }

    public void onDetach() {
    }

    public void onRelease() {
    }

    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
