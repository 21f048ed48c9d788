/*
 * Releases human segmentation resources on the first release call; any exception from
 * SegmentationManager reaches the caller.
 */
package com.calvinia.muscle.editor.teardown.modules;

import com.calvinia.muscle.editor.util.SegmentationManager;

public class StaticReleaser {
    private volatile boolean released = false;

    public void release() {
        if (released) {
            return;
        }
        released = true;

        SegmentationManager.releaseHuman();
    }
}
