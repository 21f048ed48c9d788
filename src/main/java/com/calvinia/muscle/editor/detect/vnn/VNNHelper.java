/*
 * Keeps model ids in a set guarded by this object's lock; destroyVNN on an id that isn't held does
 * nothing.
 */
package com.calvinia.muscle.editor.detect.vnn;

import java.util.HashSet;
import java.util.Set;

/**
 * Holder of the on-device network models by model id. No native network runs here, so a model
 * is only a registered id, and destroying one drops it.
 */
public class VNNHelper {
    private final Set<Integer> models = new HashSet<>();

    public synchronized void destroyVNN(int modelId) {
        models.remove(modelId);
    }
}
