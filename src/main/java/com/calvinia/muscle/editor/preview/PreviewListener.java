/*
 * Callbacks the preview controller fires for image load, viewport readiness and preview updates.
 */
package com.calvinia.muscle.editor.preview;

public interface PreviewListener {
    void onViewportReady();
    void onPreviewUpdated();
    void onImageLoaded(boolean success);
}
