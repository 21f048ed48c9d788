/*
 * Reports storage as enabled exactly when the device performance level is high.
 */
package com.calvinia.muscle.editor.helper;

import com.calvinia.muscle.editor.config.PerformanceLevel;

public class StorageChecker {

    public static boolean isStorageEnabled() {
        return PerformanceLevel.isHighLevel();
    }

}
