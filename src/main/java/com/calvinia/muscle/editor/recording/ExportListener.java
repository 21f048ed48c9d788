/*
 * Callbacks VideoExporter uses to report an export's start, progress, stop, completion, stall or
 * failure.
 */
package com.calvinia.muscle.editor.recording;

public interface ExportListener {
    void onStarted();

    void onProgress(long ptsUs, long durationUs, long outputFrameCount, long totalDecodedFrames);

    void onStopped();

    void onCompleted(boolean sync);

    void onStalled();

    void onFailed();
}
