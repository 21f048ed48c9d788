/*
 * Receives frame byte data with body and face counts keyed by timestamp, and answers or releases
 * entries by timestamp.
 */
package com.calvinia.muscle.editor.detect.render;

import java.util.Set;

public interface FrameSink {
    void onFrameData(byte[] data, int bodies, int faces, long timestamp);
    boolean hasTimestamp(long timestamp);
    boolean hasTimestamps(Set<Long> timestampsNs);
    void release(long timestamp);
}
