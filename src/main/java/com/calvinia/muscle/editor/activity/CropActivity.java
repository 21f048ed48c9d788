/*
 * Lets the user trim a picked video in time and crop its frame, then hands the result to
 * EditActivity. onCreate reads the media, builds the player with a PreviewRenderer, and either
 * loads the video or first exports a smaller copy into the cache and loads that. Player and
 * exporter callbacks are posted to the main thread and dropped once isGone() reports the screen
 * gone. Users who are not VIP are held to FREE_DURATION of footage through the end pole, the
 * import clamp, a banner and a one-time dialog. playToken ties each play request to its delayed
 * retries, so a later play or pause cancels earlier ones.
 */
package com.calvinia.muscle.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.binding.ActivityCropBinding;
import com.calvinia.muscle.editor.bitmap.BitmapUtils;
import com.calvinia.muscle.editor.camera.player.CompressLogger;
import com.calvinia.muscle.editor.video.player.RenderTarget;
import com.calvinia.muscle.editor.camera.player.SimpleVideoPlayerListener;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.recording.ExportListener;
import com.calvinia.muscle.editor.recording.VideoExporter;
import com.calvinia.muscle.editor.camera.render.PreviewRenderer;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.config.SizeCalculator;
import com.calvinia.muscle.editor.dialog.CompressDialog;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.dialog.ProDialog;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.helper.ActivityHistory;
import com.calvinia.muscle.editor.storage.MmkvStore;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.TimeFormatUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.view.VideoCropFrameView;
import com.calvinia.muscle.editor.view.VideoCropTimeView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CropActivity extends BaseLaunchActivity {
    private ActivityCropBinding viewBinding;
    private VideoEditMedia editMedia;
    private FeatureIntent featureIntent;
    private VideoPlayer videoPlayer;
    private ProDialog proDialog;
    /**
     * Set by the first release() call, so the later call from onDestroy after onPause(finishing)
     * does nothing.
     */
    private boolean released;
    /**
     * Both startVideo and stopVideo increment this; awaitPlayerReady stops retrying once it no
     * longer equals the token it was started with.
     */
    private int playToken;
    private CompressDialog compressDialog;
    private TimeoutLoadingDialog loadingDialog;

    /**
     * Sends the crop frame's offset to the renderer's output filter so the preview shows the
     * chosen region. The cast holds because initPlayer always installs a PreviewRenderer.
     */
    private final VideoCropFrameView.CropRectChangedListener cropRectListener =
            ((left, top) -> {
                if (isGone()) {
                    return;
                }
                if (videoPlayer != null) {
                    PreviewRenderer renderer = (PreviewRenderer) videoPlayer.getRenderer();
                    renderer.getOutputFilter().setOffset(left, top);
                }
            });

    /**
     * lastSeekTime limits how often dragging the start or end pole seeks the player; the play pole
     * is not limited.
     */
    private final VideoCropTimeView.CropChangedListener cropTimeListener = new VideoCropTimeView.CropChangedListener() {
        private long lastSeekTime;
        @Override
        public void onCropTouchDown() {
            // A value far below any position makes the first pole change after touch down always
            // seek, since the gap exceeds 500.
            lastSeekTime = -1_000_000L;
            stopVideo();
        }

        @Override
        public void onCropChanged(int type, float play, float start, float end, boolean touching) {
            if (videoPlayer == null) {
                return;
            }
            // type 3 moves the play pole, 1 the start pole and 2 the end pole
            if (type == 3) {
                // Poles are fractions of the duration, e.g. play 0.25 with a duration of 8,000,000
                // seeks to 2,000,000.
                long playTime = (long) (play * videoPlayer.getDuration());
                videoPlayer.seekTo(playTime, touching);
            } else {
                long startTime = (long) (start * videoPlayer.getDuration());
                long endTime = (long) (end * videoPlayer.getDuration());
                long seekTime;
                if (type == 1) {
                    seekTime = startTime;
                } else if (type == 2) {
                    seekTime = endTime;
                } else {
                    return;
                }
                // Skips the seek when the pole moved 500 or less since the last seek, e.g.
                // 1,000,000 then 1,000,300. The play range, text and banner below still update on
                // every call.
                if (Math.abs(lastSeekTime - seekTime) > 500L) {
                    lastSeekTime = seekTime;
                    videoPlayer.seekTo(seekTime, touching);
                }
                videoPlayer.setPlayRange(startTime, endTime);
                updateDurationText(startTime, endTime);
                updateCropButtonVisibility(startTime, endTime);
            }
        }
    };

    private final RenderTarget playerListener = new SimpleVideoPlayerListener() {

        @Override
        public void onProgress(long positionUs, long durationUs, long startUs, long endUs) {
            // Runs on the main thread because view access follows; the isGone() check keeps a late
            // callback from touching released views.
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                // Sets the play pole to a fraction of durationUs. The float division gives NaN or
                // infinity instead of throwing when durationUs is 0.
                viewBinding.cropTimeView.setPlayPole((float) positionUs / durationUs);
            });
        }

        @Override
        public void onPlaybackStopped() {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                resetPlayButton();
            });
        }

        @Override
        public void onReady() {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                // Rewinds to the start, then onPlaybackCompleted hides the loading dialog, applies
                // the first ratio and starts playback through the play button.
                videoPlayer.seekTo(0, true);
                onPlaybackCompleted();
            });
        }

        @Override
        public void onError() {
            // A player error leaves this screen with a toast, through the same exit path as back.
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                ToastUtils.show(getString(R.string.decoder_err_tip));
                exitToAlbum();
            });
        }

        @Override
        public void onDecoderReady(boolean success) {
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                // A failed decoder setup exits like onError; on success the trim poles and play
                // range are set up.
                if (!success) {
                    ToastUtils.show(getString(R.string.decoder_err_tip));
                    exitToAlbum();
                    return;
                }
                CropActivity.this.onDecoderReady();
            });
        }

    };

    /**
     * The extras use KEY_MEDIA and KEY_INTENT, which readIntentExtras reads back; the launch is
     * also recorded in ActivityHistory.
     */
    public static void launch(Activity activity, VideoEditMedia editMedia, FeatureIntent featureIntent) {
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra(KEY_MEDIA, editMedia);
        intent.putExtra(KEY_INTENT, featureIntent);
        activity.startActivity(intent);
        ActivityHistory.record(CropActivity.class);
        activity.overridePendingTransition(R.anim.x_in, R.anim.none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        viewBinding = ActivityCropBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());
        readIntentExtras();
        initView();
        initPlayer();
        prepareEditMedia();
        EventBus.getDefault().register(this);
        reportEnterStats();
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy(); release() may already have run from
        // onPause, and it runs only once.
        releaseResources();
        super.onDestroy();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the player and EventBus registration are freed here rather than waiting
        // for onDestroy.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopVideo();
    }

    @Override
    public void onBackPressed() {
        // Like every click handler here, this ignores the action while
        // ActionThrottle.checkWithin(200) returns true.
        if (ActionThrottle.checkWithin(200)) {
            return;
        }
        exitToAlbum();
    }

    private void readIntentExtras() {
        editMedia = getIntent().getParcelableExtra(KEY_MEDIA);
        featureIntent = getIntent().getParcelableExtra(KEY_INTENT);
    }

    private void initView() {
        initRatioButtons();
        viewBinding.backButton.setOnClickListener(v -> onBackPressed());
        viewBinding.playButton.setOnClickListener(v -> onPlayPauseClick());
        viewBinding.frameCropView.setCropRectChangedListener(cropRectListener);
        viewBinding.cropTimeView.setCropChangedListener(cropTimeListener);
        viewBinding.proBanner.setOnClickListener(v -> onVipClick());
        viewBinding.importText.setOnClickListener(v -> onImportClick());
    }

    /**
     * Tags 0 to 3 are the indexes that getRatioValue and reportImportStats switch on; index 0
     * keeps the video's own aspect.
     */
    private void initRatioButtons() {
        addRatioButton(0, R.drawable.selector_crop_ratio_original);
        addRatioButton(1, R.drawable.selector_crop_ratio_916);
        addRatioButton(2, R.drawable.selector_crop_ratio_169);
        addRatioButton(3, R.drawable.selector_crop_ratio_11);
    }

    private void initPlayer() {
        // The loading dialog stays up until onPlaybackCompleted hides it, or until compressVideo
        // shows its own dialog.
        showLoading(true);
        PreviewRenderer renderer = new PreviewRenderer();
        videoPlayer = new VideoPlayer();
        videoPlayer.setRenderView(viewBinding.renderView);
        videoPlayer.setRenderer(renderer, true);
        videoPlayer.setListener(playerListener);
    }

    private void prepareEditMedia() {
        // Videos that need downscaling load only after the export finishes, inside compressVideo.
        if (!needsDownscale(editMedia)) {
            loadPlayerSource();
            return;
        }
        compressVideo(editMedia);
    }

    private void loadPlayerSource() {
        // Content and file URIs go through buildEditUri with this context; any other value is
        // passed to the player as a plain string.
        if (UriUtils.isContentOrFileUri(editMedia.editUri)) {
            videoPlayer.load(this, editMedia.buildEditUri());
        } else {
            videoPlayer.load(editMedia.editUri);
        }
    }

    private void onDecoderReady() {
        initPlayback();
        maybeShowProDialog();
    }

    private void initPlayback() {
        long duration = videoPlayer.getDuration();
        viewBinding.cropTimeView.loadVideo(editMedia.editUri, duration);
        // For example, a 25,000,000 video for a user who is not VIP gets freeDuration 10,000,000
        // and an end pole at 0.4; a VIP keeps the full length and an end pole at 1.
        long freeDuration = !BillingManager.getInstance().isVip() ?
                Math.min(FREE_DURATION, duration) : duration;
        float freeEndFraction = (float) freeDuration / duration;
        viewBinding.cropTimeView.setStartPole(0);
        viewBinding.cropTimeView.setEndPole(freeEndFraction);
        updateDurationText(0, freeDuration);
        updateCropButtonVisibility(0, freeDuration);
        videoPlayer.setPlayRange(0, freeDuration);
    }

    /**
     * Shown at most once per install: the flag is stored before the dialog opens, and only for
     * users who are not VIP with a video longer than FREE_DURATION.
     */
    private void maybeShowProDialog() {
        if (BillingManager.getInstance().isVip()) {
            return;
        }
        if (videoPlayer.getDuration() <= FREE_DURATION) {
            return;
        }
        if (MmkvStore.getBoolean(KEY_CROP_FIRST_TRIGGER_LIMIT, false)) {
            return;
        }
        MmkvStore.putBoolean(KEY_CROP_FIRST_TRIGGER_LIMIT, true);
        showProDialog();
    }

    private void onPlayPauseClick() {
        if (ActionThrottle.checkWithin(200)) {
            return;
        }
        // The selected state of the play button stands for "playing", as set by startVideo and
        // cleared by resetPlayButton.
        if (viewBinding.playButton.isSelected()) {
            stopVideo();
        } else {
            startVideo();
        }
    }

    private void startVideo() {
        if (videoPlayer == null || !videoPlayer.isPrepared()) {
            return;
        }
        // A new token cancels retries still pending from an earlier request.
        int token = ++playToken;
        awaitPlayerReady(token, v -> {
            videoPlayer.play();

            viewBinding.playButton.setImageResource(R.drawable.selector_icon_video_play);
            viewBinding.playButton.setEnabled(true);
            viewBinding.playButton.setSelected(true);
        });
    }

    private void stopVideo() {
        if (videoPlayer != null && videoPlayer.isPrepared()) {
            // Bumping the token stops any pending awaitPlayerReady retry from starting playback
            // after this pause.
            ++playToken;

            videoPlayer.pause();

            resetPlayButton();
        }
    }

    private void onPlaybackCompleted() {
        showLoading(false);
        selectFirstRatio();
        // The ratio click just made and the play click below both pass through checkWithin(200);
        // resetting the timer between them lets the play click through.
        ActionThrottle.resetCheckTimer();
        viewBinding.playButton.callOnClick();
    }

    private void onVipClick() {
        if (ActionThrottle.checkWithin(200)) {
            return;
        }
        BillingActivity.start(this);
        reportPaywallStats();
    }

    /**
     * Delivered on the main thread. With 0,0 the banner ends up hidden either way: GONE for a VIP,
     * otherwise INVISIBLE because 0 does not exceed FREE_DURATION.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUnlocked(BuySuccessEvent event) {
        if (event == null) {
            return;
        }
        if (event.isSuccess()) {
            reportUnlock(event.getKey());
            updateCropButtonVisibility(0, 0);
        }
    }

    private void onImportClick() {
        if (ActionThrottle.checkWithin(200)) {
            return;
        }
        // Import needs a prepared player, because detectPeople reads a frame from its renderer and
        // navigateToEdit reads its duration.
        if (videoPlayer != null && videoPlayer.isPrepared()) {
            detectPeople(v -> navigateToEdit());
            EventReporter.reportEvent(EVENT_IMPORT, VERSION);
        }
    }

    /**
     * A FeatureIntent passed in skips detection. Otherwise the current frame is grabbed and its
     * coverage measured; above PEOPLE_COVERAGE_LIMIT (0.1) an intent from detectIntent is attached
     * before navigating.
     */
    private void detectPeople(Consumer<Object> whenComplete) {
        if (featureIntent != null) {
            whenComplete.accept(null);
            return;
        }

        PreviewRenderer renderer = (PreviewRenderer) videoPlayer.getRenderer();
        renderer.getOutputFilter().requestBitmap(bitmap -> {
            float coverage = BitmapUtils.computeCoverage(bitmap, 0);
            if (coverage > PEOPLE_COVERAGE_LIMIT) {
                featureIntent = FeatureIntent.detectIntent("", 2, false);
            }
            reportFaceDetection(coverage);
            // The bitmap callback's thread is not tied to the main thread, so navigation is posted
            // there and dropped if the screen is gone.
            ThreadUtils.runOnMain(() -> {
                if (isGone()) {
                    return;
                }
                whenComplete.accept(null);
            });
        });
    }

    private void navigateToEdit() {
        reportImportStats();
        // For example, poles 0.2 and 0.9 on a 20,000,000 video give 4,000,000 and 18,000,000. The
        // 14,000,000 span exceeds FREE_DURATION, so a user who is not VIP gets an end of
        // 14,000,000.
        long startTimeUs = (long) (viewBinding.cropTimeView.getStartPole() * videoPlayer.getDuration());
        long endTimeUs = (long) (viewBinding.cropTimeView.getEndPole() * videoPlayer.getDuration());
        if (!BillingManager.getInstance().isVip() &&
                (endTimeUs - startTimeUs) > FREE_DURATION) {
            endTimeUs = Math.min(startTimeUs + FREE_DURATION, videoPlayer.getDuration());
        }
        editMedia.startTimeUs = startTimeUs;
        editMedia.endTimeUs = endTimeUs;
        editMedia.cropRect = viewBinding.frameCropView.getRelativeCropRect();
        // finish() follows so that back from the editor skips this screen.
        EditActivity.openEditor(this, editMedia, featureIntent);
        finish();
    }

    private void applyRatio(int ratio) {
        float ratioValue = getRatioValue(ratio);
        float aspectRatio = getEditAspectRatio();
        // Gives the frame view both the video's displayed aspect and the wanted crop box aspect
        // (width over height).
        viewBinding.frameCropView.setCropAspectRatio(aspectRatio, ratioValue);
    }

    private float getRatioValue(int ratio) {  // 0-原图，1-9：16，2-16：9，3-1：1
        switch (ratio) {
            case 1:
                return 9f / 16;  // 裁剪box w/h
            case 2:
                return 16f / 9;
            case 3:
                return 1;
            default:
                return getEditAspectRatio();
        }
    }

    private float getEditAspectRatio() {
        // A 90 or 270 degree rotation swaps the sides, e.g. 1920x1080 at 90 degrees gives 1080 /
        // 1920 = 0.5625.
        if (editMedia.editDegree % 180 != 0) {
            return (float) editMedia.editHeight / editMedia.editWidth;
        } else {
            return (float) editMedia.editWidth / editMedia.editHeight;
        }
    }

    /**
     * Returns the tag of the selected ratio button, or 0 when none is selected.
     */
    private int getSelectedRatioIndex() {
        for (int i = 0; i < viewBinding.ratioLayout.getChildCount(); i++) {
            if (viewBinding.ratioLayout.getChildAt(i).isSelected()) {
                return (int) viewBinding.ratioLayout.getChildAt(i).getTag();
            }
        }
        return 0;
    }

    private boolean needsDownscale(VideoEditMedia editMedia) {
        // Videos whose sides are both 1920 or less are never compressed.
        if (editMedia.originalWidth <= 1920 && editMedia.originalHeight <= 1920) {
            return false;
        }
        // For example, 3840x2160 at 0 degrees targets 1920x1080, 2,073,600 pixels against
        // 8,294,400, so it needs downscaling.
        Size size = computeTargetSize(editMedia.originalWidth, editMedia.originalHeight, editMedia.originalDegree);
        long originSize = editMedia.originalWidth * editMedia.originalHeight;
        long targetSize = size.getWidth() * size.getHeight();
        return targetSize < originSize;
    }

    /**
     * Sets the shorter displayed side to 1080 and scales the other by the aspect. With 90 or 270
     * degrees the sides are swapped first, so 1920x1080 at 90 degrees gives 1080x1920. A square
     * source takes the else branch and gives 1080x1080.
     */
    private Size computeTargetSize(int originalWidth, int originalHeight, int originalDegree) {
        if (originalDegree % 180 != 0) {
            int temp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = temp;
        }
        float aspect = (float) originalWidth / originalHeight;
        if (aspect > 1) {
            int width = Math.round(1080 * aspect);
            return new Size(width, 1080);
        } else {
            int height = Math.round(1080 / aspect);
            return new Size(1080, height);
        }
    }

    /**
     * For example "/a/b/clip.mov" gives "clip". A separator or dot at index 0 is kept because both
     * checks need an index above 0.
     */
    private String getBaseFileName(String path) {
        int separatorIdx = path.lastIndexOf(File.separator);
        if (separatorIdx > 0) {
            path = path.substring(separatorIdx + 1);
        }
        int suffixIdx = path.lastIndexOf(".");
        if (suffixIdx > 0) {
            path = path.substring(0, suffixIdx);
        }
        return path;
    }

    private void compressVideo(VideoEditMedia editMedia) {
        File tempFile, outFile;
        // The export writes to "<name>_compress.temp" and is renamed to "<name>_compress.mp4" only
        // on success, so a finished mp4 in the cache can be reused.
        String fileName = getBaseFileName(editMedia.originalUri);
        String tempName = fileName + "_" + COMPRESS_NAME + "." + TEMP_SUFFIX;
        String outName = fileName + "_" + COMPRESS_NAME + "." + MP4_SUFFIX;
        tempFile = new File(MediaFiles.cacheVideoPath(tempName));
        outFile = new File(MediaFiles.cacheVideoPath(outName));
        if (tempFile.exists()) {
            tempFile.delete();
        }
        if (outFile.exists()) {
            // A leftover output under MIN_COMPRESS_SIZE (1024 bytes) is deleted and exported
            // again; a larger one is reused below.
            if (outFile.length() < MIN_COMPRESS_SIZE) {
                outFile.delete();
            }
        }

        Size targetSize = SizeCalculator.editSize(editMedia.originalWidth, editMedia.originalHeight);
        Size compressSize = computeTargetSize(editMedia.originalWidth, editMedia.originalHeight, editMedia.originalDegree);
        // Whether SizeCalculator's edit size has more pixels than the 1080-based copy. When it
        // does not, the original fields are also pointed at the copy, so later steps see it as the
        // source.
        boolean needDownscale = targetSize.getWidth() * targetSize.getHeight() >
                compressSize.getWidth() * compressSize.getHeight();
        // The edit size is the display-oriented size from computeTargetSize, so the rotation is
        // reset to 0 with it.
        editMedia.editWidth = compressSize.getWidth();
        editMedia.editHeight = compressSize.getHeight();
        editMedia.editDegree = 0;
        // Reuses an earlier export of the same file and loads it without showing the compress
        // dialog.
        if (outFile.exists() && outFile.length() > 0) {
            if (!needDownscale) {
                editMedia.originalWidth = compressSize.getWidth();
                editMedia.originalHeight = compressSize.getHeight();
                editMedia.originalUri = outFile.getPath();
                editMedia.originalDegree = 0;
            }
            editMedia.editUri = outFile.getPath();
            loadPlayerSource();
            return;
        }

        VideoExporter exporter = new VideoExporter();
        exporter.setRenderer(new CompressLogger(), true);
        showCompressDialog(exporter);
        exporter.startExport(editMedia.editUri, tempFile.getPath(), compressSize.getWidth(), compressSize.getHeight());
        exporter.setListener(new ExportListener() {
            @Override
            public void onStalled() {

            }

            @Override
            public void onStarted() {
                // Once the export reports it started, the decoder is drained unless the screen is
                // already gone.
                if (isGone()) {
                    return;
                }
                exporter.drainDecoder();
            }

            @Override
            public void onProgress(long duration, long total, long position, long percent) {
                ThreadUtils.runOnMain(() -> {
                    if (isGone()) {
                        return;
                    }
                    // For example, 3,000 of 12,000 gives 25 percent.
                    updateCompressProgress((int) ((float) duration / total * 100));
                });
            }

            @Override
            public void onCompleted(boolean success) {
                boolean fileRenamed = false;
                if (success) {
                    // The rename runs on the callback's thread before posting; a failed rename
                    // counts as a failed export.
                    fileRenamed = tempFile.renameTo(outFile);
                }

                boolean finalFileRenamed = fileRenamed;
                ThreadUtils.runOnMain(() -> {
                    if (isGone()) {
                        return;
                    }

                    dismissCompressDialog();
                    if (!success || !finalFileRenamed) {
                        showCompressFail();
                        exitToAlbum();
                        return;
                    }
                    // Same field updates as the reuse branch above, applied to the newly written
                    // file.
                    if (!needDownscale) {
                        editMedia.originalWidth = compressSize.getWidth();
                        editMedia.originalHeight = compressSize.getHeight();
                        editMedia.originalUri = outFile.getPath();
                        editMedia.originalDegree = 0;
                    }
                    editMedia.editUri = outFile.getPath();
                    loadPlayerSource();
                });
            }

            @Override
            public void onFailed() {
                ThreadUtils.runOnMain(() -> {
                    if (isGone()) {
                        return;
                    }

                    dismissCompressDialog();
                    showCompressFail();
                    exitToAlbum();
                });
            }

            @Override
            public void onStopped() {
                // A stop, which includes one caused by the dialog's cancel, is handled like a
                // failure.
                ThreadUtils.runOnMain(() -> {
                    if (isGone()) {
                        return;
                    }
                    dismissCompressDialog();
                    showCompressFail();
                    exitToAlbum();
                });
            }

        });
    }

    /**
     * Calls whenReady at once when isReady() is false. Otherwise it disables the play button,
     * shows the loading animation and checks again every 40 ms until isReady() is false, the token
     * changes or the screen is gone.
     */
    private void awaitPlayerReady(int token, Consumer<Object> whenReady) {
        if (!videoPlayer.isReady()) {
            whenReady.accept(null);
            return;
        }

        // Only the first pass changes the button; later retries find it disabled and leave it as
        // is.
        if (viewBinding.playButton.isEnabled()) {
            viewBinding.playButton.setEnabled(false);
            viewBinding.playButton.setImageResource(R.drawable.anim_play_loading);
        }
        ThreadUtils.runOnMainDelayed(() -> {
            if (isGone()) {
                return; //这里销毁了，下面的不会执行
            }
            if (playToken != token) {  // 不是最新token， 中断执行
                return;
            }
            awaitPlayerReady(token, whenReady);
        }, 40);
    }

    private void resetPlayButton() {
        viewBinding.playButton.setImageResource(R.drawable.selector_icon_video_play);
        viewBinding.playButton.setEnabled(true);
        viewBinding.playButton.setSelected(false);
    }

    private void selectFirstRatio() {
        if (viewBinding.ratioLayout.getChildCount() > 0) {
            // callOnClick runs the button's own listener, so selection and applyRatio happen as
            // for a tap.
            viewBinding.ratioLayout.getChildAt(0).callOnClick();
        }
    }

    private void addRatioButton(int index, int drawableResId) {
        final LinearLayout container = viewBinding.ratioLayout;
        ImageView iv = new ImageView(this);
        iv.setImageResource(drawableResId);
        iv.setTag(index);
        container.addView(iv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Exactly one child ends up selected, which getSelectedRatioIndex relies on.
        iv.setOnClickListener(v -> {
            if (ActionThrottle.checkWithin(200)) {
                return;
            }
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                child.setSelected(child == v);
            }
            applyRatio((Integer) v.getTag());
        });
    }

    private void exitToAlbum() {
        // With another activity below, finishing is enough. As the task root, the album is opened
        // first so the task is not left empty.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        AlbumActivity.openAlbumWithDefaultType(this, null);
        finish();
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    private void updateDurationText(long startTimeUs, long endTimeUs) {
        // Converts microseconds to milliseconds for formatting, e.g. 0 to 10,000,000 gives 10,000.
        long durationMs = (endTimeUs - startTimeUs) / 1000;
        String timeStr = TimeFormatUtils.formatDuration(durationMs);
        String des = String.format(getString(R.string.album_video_cutpage_selectedlens), timeStr);
        viewBinding.durationText.setText(des);
    }

    private void updateCropButtonVisibility(long startTimeUs, long endTimeUs) {
        if (BillingManager.getInstance().isVip()) {
            viewBinding.proBanner.setVisibility(View.GONE);
            return;
        }
        // The banner shows only when the span exceeds FREE_DURATION; INVISIBLE keeps its layout
        // space.
        long durationUs = endTimeUs - startTimeUs;
        boolean visible = durationUs > FREE_DURATION;
        viewBinding.proBanner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showCompressDialog(VideoExporter exporter) {
        // The dialog and its cancel handler are built once; the handler keeps the exporter it was
        // created with.
        if (compressDialog == null) {
            compressDialog = new CompressDialog(this);
            compressDialog.setOnCancel(() -> {
                if (exporter != null) {
                    exporter.stopDecoder();
                }
                exitToAlbum();
                EventReporter.reportEvent(EVENT_IMPORT_CANCEL, VERSION);
            });
        }
        compressDialog.show();
    }

    private void updateCompressProgress(int progress) {
        // Progress arriving after the dialog was dismissed is dropped.
        if (compressDialog != null && compressDialog.isShowing()) {
            compressDialog.setProgress(progress);
        }
    }

    private void showCompressFail() {
        EventReporter.reportEvent(EVENT_IMPORT_VIDEO_FAIL, VERSION);
        ToastUtils.show(getString(R.string.compress_fail_tip));
    }

    private void showProDialog() {
        proDialog = new ProDialog(this);
        proDialog.setLayout(R.layout.dialog_crop_pro);
        proDialog.show();
        // Close uses the default throttle window; confirm uses 200 and opens billing with enter
        // type 13.
        proDialog.findViewById(R.id.iv_close).setOnClickListener(v -> {
            if (ActionThrottle.checkWithinDefault()) {
                return;
            }
            proDialog.dismiss();
        });
        proDialog.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            if (ActionThrottle.checkWithin(200)) {
                return;
            }
            proDialog.dismiss();
            BillingActivity.startWithEnterType(CropActivity.this, 13);
        });
    }

    private void dismissCompressDialog() {
        if (compressDialog != null) {
            // The cancel callback is cleared before dismissing, and the reference dropped so a
            // later show builds a new dialog.
            compressDialog.setOnCancel(null);
            compressDialog.dismiss();
            compressDialog = null;
        }
    }

    private void showLoading(boolean show) {
        // The dialog is created only when showing; hiding dismisses it and drops the reference.
        if (loadingDialog == null && show) {
            loadingDialog = new TimeoutLoadingDialog(this);
        }
        if (show) {
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Called from onDestroy so no dialog outlives the activity.
     */
    private void releaseResources() {
        showLoading(false);
        dismissProDialog();
        dismissCompressDialog();
    }

    private void dismissProDialog() {
        if (proDialog != null) {
            proDialog.dismiss();
            proDialog = null;
        }
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        // Matches the register call in onCreate. Setting videoPlayer to null below makes the null
        // checks in the listeners, startVideo and stopVideo skip further work.
        EventBus.getDefault().unregister(this);
        viewBinding.cropTimeView.release();

        if (videoPlayer != null) {
            videoPlayer.pause();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    private void reportImportStats() {
        EventReporter.reportEvent(EVENT_IMPORT_SUCCESS, VERSION);

        // Indexes 0 to 3 match the tags set in initRatioButtons.
        int index = getSelectedRatioIndex();
        if (index == 0) {
            EventReporter.reportEvent(EVENT_SIZE_ORIGINAL, VERSION);
        } else if (index == 1) {
            EventReporter.reportEvent(EVENT_SIZE_916, VERSION);
        } else if (index == 2) {
            EventReporter.reportEvent(EVENT_SIZE_169, VERSION);
        } else if (index == 3) {
            EventReporter.reportEvent(EVENT_SIZE_11, VERSION);
        }
    }

    private void reportPaywallStats() {
        EventReporter.reportEvent(EVENT_PAY_ALBUM_LIMIT, VERSION);
        EventReporter.reportEvent(EVENT_BANNER_ENTER, VERSION);
    }

    private void reportEnterStats() {
        EventReporter.reportEvent(EVENT_ENTER, VERSION);
        // Uses the duration stored in the media rather than the player's, since the player may not
        // have loaded yet.
        if (editMedia.durationUs > FREE_DURATION) {
            EventReporter.reportEvent(EVENT_LIMITED_LENGTH, VERSION);
        }
    }

    private void reportFaceDetection(float coverage) {
        // Coverage above 0.1 reports a face, any positive coverage a body, and 0 or less no
        // people.
        if (coverage > PEOPLE_COVERAGE_LIMIT) {
            EventReporter.reportEvent(EVENT_FACE, TARGET_VERSION);
        } else if (coverage > 0) {
            EventReporter.reportEvent(EVENT_BODY, TARGET_VERSION);
        } else {
            EventReporter.reportEvent(EVENT_NO_PEOPLE, TARGET_VERSION);
        }
    }

    private void reportUnlock(String key) {
        EventReporter.reportEvent(EVENT_PAY_UNLOCK, VERSION);
        // Each event is sent once plain and once with the purchase key appended.
        EventReporter.reportEvent(EVENT_PAY_UNLOCK + "_" + key, VERSION);
        EventReporter.reportEvent(EVENT_BANNER_ENTER, VERSION);
        EventReporter.reportEvent(EVENT_BANNER_ENTER + "_" + key, VERSION);
    }

    private static final String KEY_MEDIA = "editMedia";
    private static final String KEY_INTENT = "featureIntent";
    private static final String KEY_CROP_FIRST_TRIGGER_LIMIT = "cropFirstTriggerLimit";
    /**
     * In microseconds, the unit of the player positions compared against it: 10 seconds.
     */
    private static final long FREE_DURATION = 10_000_000L;
    /**
     * Bytes; a cached compressed file smaller than this is deleted and exported again.
     */
    private static final long MIN_COMPRESS_SIZE = 1024;
    private static final String COMPRESS_NAME = "compress";
    private static final String TEMP_SUFFIX = "temp";
    private static final String MP4_SUFFIX = "mp4";
    private static final float PEOPLE_COVERAGE_LIMIT = 0.1f;
    private static final String VERSION = "1.1.0";
    private static final String TARGET_VERSION = "1.0";
    private static final String EVENT_ENTER = "album_subpage_enter";
    private static final String EVENT_LIMITED_LENGTH = "album_limitedlength";
    private static final String EVENT_IMPORT = "album_subpage_import";
    private static final String EVENT_IMPORT_SUCCESS = "album_import_success";
    private static final String EVENT_IMPORT_CANCEL = "album_import_cancel";
    private static final String EVENT_IMPORT_VIDEO_FAIL = "album_import_video_fail";
    private static final String EVENT_SIZE_ORIGINAL = "album_importsize_original";
    private static final String EVENT_SIZE_916 = "album_importsize_916";
    private static final String EVENT_SIZE_169 = "album_importsize_169";
    private static final String EVENT_SIZE_11 = "album_importsize_11";
    private static final String EVENT_PAY_ALBUM_LIMIT = "paypage_albumlimit";
    private static final String EVENT_PAY_UNLOCK = "paypage_albumlimit_unlock";
    private static final String EVENT_BANNER_ENTER = "album_subpage_paymentbanner";
    private static final String EVENT_NO_PEOPLE = "album_videotarget_nopeople";
    private static final String EVENT_FACE = "album_videotarget_face";
    private static final String EVENT_BODY = "album_videotarget_body";

}
