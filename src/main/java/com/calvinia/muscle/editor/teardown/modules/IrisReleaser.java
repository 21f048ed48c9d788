/*
 * Disposes the native Iris helper on the first release call; later calls return early.
 */
package com.calvinia.muscle.editor.teardown.modules;

import com.prilaren.jni.facelib.IrisHelper;

public class IrisReleaser {
    private volatile boolean disposed = false;

    // 释放Iris库
    private synchronized void disposeIris() {
        // Errors are printed rather than thrown, so ReleaseManager still runs the releasers after
        // this one.
        try {
            IrisHelper.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (disposed) {
            return;
        }
        disposed = true;

        disposeIris();
    }
}
