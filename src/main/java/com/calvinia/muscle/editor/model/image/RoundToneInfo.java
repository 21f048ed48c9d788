/*
 * Holds the tone edit of a photo round as a concurrent map from tone menu id to value. updateInfo
 * replaces this map's contents with another info's, and instanceCopy uses it to build a copy.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The tone edit of a photo round: the value of each tone adjustment, by its menu id. The map is
 * read by the renderer while the panel writes it.
 */
public class RoundToneInfo extends RoundBaseInfo {
    public ConcurrentHashMap<Integer, Float> toneProgress = new ConcurrentHashMap<>();

    public RoundToneInfo(int roundId) {
        super(roundId);
    }

    public ConcurrentHashMap<Integer, Float> getToneProgress() {
        return toneProgress;
    }

    public void updateInfo(RoundToneInfo info) {
        // A null info leaves the map empty. Passing this info itself would clear the map before
        // copying from it.
        toneProgress.clear();
        if (info != null) toneProgress.putAll(info.toneProgress);
    }

    @Override
    public RoundToneInfo instanceCopy() {
        RoundToneInfo copy = new RoundToneInfo(roundId);
        copy.updateInfo(this);
        return copy;
    }
}
