/*
 * Starts and owns the video detection for the media being edited. init sets up the shared
 * VideoDetectManager with the crop rect, time range, video and a frame callback. It then starts a
 * ChangeDetectController over the same range and crop rect, whose retry hook restarts detection on
 * the manager. Frame callbacks move the activity's time and refresh the seek bar's detection
 * progress, and release cancels the controller.
 */
package com.calvinia.muscle.editor.activity.beauty;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.bitmap.detect.ChangeDetectController;
import com.calvinia.muscle.editor.facedata.VideoDetectManager;

public class DetectPanel extends BaseController {

    private ChangeDetectController detectController;

    public DetectPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Returns false before init, after release, or when the controller declines the task.
     */
    public boolean addTask(Runnable task) {
        return detectController != null && detectController.addPendingTask(task);
    }

    @Override
    public void init() {
        super.init();
        VideoEditMedia media = activity.getMedia();
        VideoDetectManager.getInstance().setCropRect(media.cropRect);
        VideoDetectManager.getInstance().setRange(media.startTimeUs, media.endTimeUs);
        VideoDetectManager.getInstance().initVideo(media.editUri, media.useModel);
        VideoDetectManager.getInstance().setCallback(detectCallback);

        // Each retry calls startDetect on the manager that was configured just above.
        detectController = new ChangeDetectController(activity, retryDetect);
        detectController.setRange(media.startTimeUs, media.endTimeUs);
        detectController.setCropRect(media.cropRect);
        detectController.start(media.editUri);
    }

    @Override
    public void release() {
        super.release();
        if (detectController != null) {
            detectController.cancel();
            // Nulling the controller makes addTask and applyDefault do nothing after release.
            detectController = null;
        }
    }

    public void seekDetect(long timeUs) {
        VideoDetectManager.getInstance().seekTo(timeUs);
    }

    public void applyDefault() {
        // The default mode is applied only while change detection is still running.
        if (detectController != null && !detectController.isFinished()) {
            detectController.applyDefaultMode();
        }
    }

    private final Runnable retryDetect = () -> {
        if (isActivityGone()) {
            return;
        }
        VideoDetectManager.getInstance().startDetect();
    };

    private final VideoDetectManager.DetectCallback detectCallback = new VideoDetectManager.DetectCallback() {
        @Override
        public void onFrame(long timeUs) {
            if (isActivityGone()) {
                return;
            }
            activity.onTimeChanged(timeUs);
            if (activity.getSeekBarController() != null) {
                activity.getSeekBarController().updateProgress();
            }
        }

        @Override
        public void onReady() {
            // Readiness resets the activity to time 0 and redraws the progress.
            activity.onTimeChanged(0L);
            activity.getSeekBarController().updateProgress();
        }
    };
}
