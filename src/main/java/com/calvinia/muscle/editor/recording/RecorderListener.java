/*
 * Callbacks SurfaceRecorder uses to report a recording's start, progress, stop, completion, stall
 * or failure.
 */
package com.calvinia.muscle.editor.recording;

public interface RecorderListener {
    void onStarted();

    void onProgress(long posUs, long ptsUs, long index, long frameCount);

    void onStopped();

    void onCompleted(boolean sync);

    void onStalled();

    void onFailed();
}
