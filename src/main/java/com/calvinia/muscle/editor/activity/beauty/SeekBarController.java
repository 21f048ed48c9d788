/*
 * Drives the edit activity's video seek bar and play-time label. init finds the views and sets the
 * bar up for the clip's range, frame rate, crop rect and video. It then shows a loading dialog
 * until the bar reports that its thumbnails are loaded, and a failed load finishes the activity.
 * The bar's callbacks turn clip-relative times into absolute ones and seek the activity's player,
 * while playback progress scrolls the bar and rewrites the time text. Detection progress on the
 * bar is refreshed through updateProgress and shown or hidden by detect type.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.widget.TextView;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.TimeFormatUtils;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;

public class SeekBarController extends BaseController {

    private TimeoutLoadingDialog loadingDialog;
    /**
     * Alternates between 1 and 0 so the four-argument onPlaybackProgress skips every other call.
     */
    private int frameToggle = 0;
    private long lastUpdateTime = 0L;
    private VideoSeekBar seekBar;
    private TextView timeText;
    /**
     * The smallest time change that triggers a seek while scrolling; init replaces it with the
     * player's frame interval.
     */
    private long frameIntervalUs = 41_666L;

    private final VideoSeekBar.SeekBarCallback seekCallback = new VideoSeekBar.SeekBarCallback() {
        // The last time seen, used to throttle onTimeUpdate.
        private long lastTimeUs;

        @Override
        public void onThumbnailsLoaded(boolean loadSuccess) {
            onLoadingDone(loadSuccess);
        }

        @Override
        public void onScrollEnd() {
            activity.stopVideo();
        }

        @Override
        public void onTimeUpdate(long timeUs) {
            // Moves smaller than one frame interval are ignored, so not every scroll event causes
            // a seek.
            if (Math.abs(timeUs - lastTimeUs) < frameIntervalUs) {
                return;
            }
            // Bar times count from the clip start: with startTimeUs 2,000,000 and timeUs 500,000,
            // the player seeks to 2,500,000.
            long totalUs = activity.getMedia().startTimeUs + timeUs;
            activity.seekPlayer(totalUs, false);
            activity.onPlayTime(totalUs);
            lastTimeUs = timeUs;
        }

        @Override
        public void onTimeChanged(long timeUs, boolean byUser) {
            long totalUs = timeUs + activity.getMedia().startTimeUs;
            activity.seekPlayer(totalUs, true);
            lastTimeUs = totalUs;
        }

        @Override
        public void onTimeSeek(long timeUs) {
        }
    };

    public SeekBarController(EditActivity activity) {
        super(activity);
    }

    private void scheduleLoadingTimeout() {
        // If the dialog is still up after 5 seconds it is told to time out; a dialog that
        // onLoadingDone already dismissed is left alone.
        ThreadUtils.postDelayed(() -> {
            if (isActivityGone()) {
                return;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.onTimeout();
            }
        }, 5000L);
    }

    private void showLoading() {
        loadingDialog = new TimeoutLoadingDialog(activity);
        // Cancelling the loading dialog is treated as a back press on the activity.
        loadingDialog.setOnCancelListener(dialog -> activity.handleBack());
        loadingDialog.show();
        scheduleLoadingTimeout();
    }

    @Override
    public void init() {
        // This guard makes init run only once until release clears seekBar. The player must be set
        // before init, because its frame interval, frame rate and position are read here.
        if (seekBar != null) {
            return;
        }
        seekBar = findView(R.id.seekBarVideo);
        timeText = findView(R.id.tvPlayTime);
        frameIntervalUs = player.getFrameIntervalUs();

        VideoEditMedia media = activity.getMedia();
        long startUs = media.startTimeUs;
        long endUs = media.endTimeUs;
        // The bar gets the clip length plus its start: a start of 2,000,000 and an end of
        // 12,000,000 give a range of 10,000,000 offset by 2,000,000.
        long durationUs = endUs - startUs;
        seekBar.setTimeRange(durationUs, startUs);
        seekBar.setSpeedFactor(0.6f);
        seekBar.setFrameRate(player.getFrameRate());
        seekBar.setCallback(seekCallback);
        seekBar.setThumbCropRect(media.cropRect);
        seekBar.setVideoPath(activity.getMedia().editUri);
        updateTimeText(media.startTimeUs, player.getPositionUs(), media.startTimeUs, media.endTimeUs);
        // Passing null starts with the detection progress hidden.
        onDetectTypeChanged(null);

        // The dialog stays up until onThumbnailsLoaded calls onLoadingDone or the timeout fires.
        showLoading();
    }

    @Override
    public void release() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (seekBar != null) {
            // Nulling the bar lets a later init set it up again and makes updateProgress and
            // updateDetectType skip their work.
            seekBar.releaseResources();
            seekBar = null;
        }
    }

    public void updateProgress() {
        long now = System.currentTimeMillis();
        if (isActivityGone()) {
            return;
        }
        // Refreshes closer together than 10 ms are dropped: a call at 1,000 ms followed by one at
        // 1,006 ms refreshes only once.
        if (Math.abs((lastUpdateTime - now)) < 10L) {
            return;
        }
        lastUpdateTime = now;
        if (seekBar != null) {
            seekBar.refreshDetectProgress();
        }
    }

    public void onLoadingDone(boolean loadSuccess) {
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(null);
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // A failed thumbnail load closes the activity.
        if (!loadSuccess) {
            activity.finish();
        }
    }

    public void onPlaybackProgress(long frameUs, long startUs, long positionUs, long endUs, long durationUs) {
        updateTimeText(frameUs, positionUs, endUs, durationUs);
    }

    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // only every second progress update is applied
        frameToggle = ++frameToggle % 2;
        // With the counter starting at 0, the first, third and later odd-numbered calls go
        // through.
        if (frameToggle == 0) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        if (seekBar != null) {
            // The bar scrolls to the position measured from the clip start.
            seekBar.scrollToTime(positionUs - startUs);
        }
        updateTimeText(positionUs, durationUs, startUs, endUs);
    }

    public void onDetectTypeChanged(VideoSeekBar.DetectType detectType) {
        updateDetectType(detectType, false);
    }

    public void updateDetectType(VideoSeekBar.DetectType detectType, boolean showEmptyProgress) {
        if (seekBar == null) {
            return;
        }
        if (detectType == null) {
            seekBar.setDetectProgressViewVisibility(false);
        } else {
            seekBar.setDetectProgressViewVisibility(true);
            seekBar.setDetectType(detectType, showEmptyProgress);
        }
    }

    private void updateTimeText(long currentTimeUs, long totalTimeUs, long startTimeUs, long endTimeUs) {
        // Both times are measured from the start and converted from microseconds to milliseconds:
        // current 3,500,000, start 1,000,000 and end 11,000,000 give 2,500 ms and 10,000 ms before
        // formatting.
        long playedMs = (currentTimeUs - startTimeUs) / 1000L;
        long totalMs = (endTimeUs - startTimeUs) / 1000L;
        String text = TimeFormatUtils.format(playedMs, true) + "/" + TimeFormatUtils.format(totalMs, true);
        // The label is only written once init has found it.
        if (timeText != null) {
            timeText.setText(text);
        }
    }
}
