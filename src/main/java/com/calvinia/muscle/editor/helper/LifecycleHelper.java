/*
 * Offers enable, resume, pause and release hooks whose bodies are empty, so calling them in any
 * order, or not at all, has no effect.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Activity;

/**
 * Stand-in for the banner ad of the album and save screens, following the screen's lifecycle.
 * No ad is loaded, so it does nothing.
 */
public class LifecycleHelper {

    public void setEnabled(boolean enabled) {
    }

    public void resume(Activity activity) {
    }

    public void pause() {
    }

    public void release() {
    }
}
