package com.calvinia.muscle.editor.helper;

import android.app.Activity;

/**
 * Stand-in for the banner ad of the album and save screens, following the screen's lifecycle.
 * No ad is loaded; it only keeps the state. Once disabled (the user is VIP) it stays off.
 */
public class LifecycleHelper {
    private boolean enabled = true;
    private boolean resumed;
    private boolean released;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void resume(Activity activity) {
        resumed = enabled && !released && activity != null && !activity.isFinishing();
    }

    public void pause() {
        resumed = false;
    }

    public void release() {
        resumed = false;
        released = true;
    }

    /** Whether the banner would be showing now. */
    public boolean isShowing() {
        return resumed;
    }
}
