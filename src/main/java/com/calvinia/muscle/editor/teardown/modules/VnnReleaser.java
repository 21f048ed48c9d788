/*
 * Destroys the held VNN instance once; release sets the flag before destroying, so repeated calls
 * do nothing.
 */
package com.calvinia.muscle.editor.teardown.modules;

import com.calvinia.muscle.editor.detect.vnn.VNNHelper;

public class VnnReleaser {
    private VNNHelper vnn;
    private volatile boolean destroyed = false;

    // 释放VNN模型
    private synchronized void destroyVnn() {
        try {
            // Skipped when no instance is held, and clearing the field afterwards prevents a
            // second destroy. Only Exception is caught, so an Error still propagates.
            if (vnn != null) {
                vnn.destroyVNN(10001);
                vnn = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (destroyed) {
            return;
        }
        destroyed = true;

        destroyVnn();
    }
}
