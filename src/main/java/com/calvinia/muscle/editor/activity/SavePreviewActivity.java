/*
 * Shows an edited photo or video after saving, with sharing, return-home, next-edit, playback and
 * watermark-removal controls. onCreate reads the result from the intent, finishes when no path was
 * given, and then posts a layout pass that fits an ImageView or a TextureView-backed MediaPlayer
 * to the media's aspect ratio. Non-VIP users start with watermarkPending set. Once VIP status
 * appears, through the event bus or onResume after billing, refreshWatermarkState re-exports the
 * video or copies the original image and enables the save button. saveEnabled is raised by
 * showSavedState and cleared by showSavedDoneState when an export or copy completes.
 */
package com.calvinia.muscle.editor.activity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.prilaren.utils.FileUtils;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.UserStats;
import com.calvinia.muscle.editor.binding.SavePreviewBinding;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.ConfigManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.dialog.RateDialog;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.helper.ExportHelper;
import com.calvinia.muscle.editor.helper.LifecycleHelper;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.io.File;

import common.support.rate.AppRater;
import common.support.share.ShareHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SavePreviewActivity extends AppCompatActivity {

    /**
     * Media description read once from the intent by readIntentExtras; path can later be replaced
     * by a saved copy or export.
     */
    private boolean isVideo;
    private String path;
    private String oriPath;
    private int width;
    private int height;

    private SavePreviewBinding binding;
    private ImageView imageView;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;

    /**
     * True while a non-VIP result waits for the watermark to be removed; reset by
     * refreshWatermarkState once VIP status is seen.
     */
    private boolean watermarkPending;
    private boolean saveEnabled;
    /**
     * Set only from an OnPreparedListener; the play button ignores taps until it is true.
     */
    private boolean videoPrepared;
    private LifecycleHelper lifecycleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SavePreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        readIntentExtras();
        // Without a path nothing can be previewed, so the screen closes before any view, player or
        // subscription exists; onDestroy null-checks lifecycleHelper for this case.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }

        initView();

        // The counter is incremented before the check. The rate prompt appears on exactly the
        // second and fifth save, and only if the config allows it and the user has not rated.
        // Example: the third save gives 3 and shows nothing.
        int saveCount = UserStats.incrementSaveWorkTime();
        if (ConfigManager.isShowRateUs() && (saveCount == 2 || saveCount == 5) && !UserStats.isRateUsDone()) {
            showRatePrompt();
        }

        lifecycleHelper = new LifecycleHelper();
        EventBus.getDefault().register(this);

        EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_enter" : "p_endpage_enter", "1.0");
        if (watermarkPending) {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_watermark_with" : "p_endpage_watermark_with", "1.0");
        }
    }

    private void readIntentExtras() {
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        path = getIntent().getStringExtra("path");
        oriPath = getIntent().getStringExtra("oriPath");
        // Missing sizes default to 1080 x 1080, which gives layoutPreview an aspect ratio of 1.
        width = getIntent().getIntExtra("width", 1080);
        height = getIntent().getIntExtra("height", 1080);

        // watermarkPending is only raised here, never cleared, so a VIP user starts with it false.
        if (!BillingManager.getInstance().isVip()) {
            watermarkPending = true;
        }
    }

    private void initView() {
        binding.ivBtnBack.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_back" : "p_endpage_back", "1.0");
            onBackPressed();
        });

        binding.ivBtnHome.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_home" : "p_endpage_home", "1.0");
            MainActivity.launchWithOption(this, -1);
        });

        binding.rlBtnNext.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_next" : "p_endpage_next", "1.0");
            MainActivity.launchWithOption(this, 1);
        });

        binding.rlBtnShare.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_osshare" : "p_endpage_osshare", "1.0");
            // Content or file URIs are shared as parsed Uri objects, and any other value is passed
            // to ShareHelper as a plain path string.
            if (UriUtils.isContentOrFileUri(path)) {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(Uri.parse(path));
                } else
                    new ShareHelper(this).shareImage(Uri.parse(path));
            } else {
                if (isVideo) {
                    new ShareHelper(this).shareVideo(path);
                } else
                    new ShareHelper(this).shareImage(path);
            }
        });

        binding.rlBtnIns.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_ins" : "p_endpage_ins", "1.0");
            if (!new ShareHelper(this).shareToApp(path, ShareHelper.INSTAGRAM)) {
                ToastUtils.show("Unable to find application to perform this action");
            }
        });

        binding.rlBtnWhatsapp.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_whatsapp" : "p_endpage_whatsapp", "1.0");
            if (!new ShareHelper(this).shareToApp(path, ShareHelper.WHATSAPP)) {
                ToastUtils.show("Unable to find application to perform this action");
            }
        });

        // Toggles playback only after the player exists and has prepared. The play icon is shown
        // while paused and hidden while playing.
        binding.flBtnPlay.setOnClickListener(v -> {
            if (mediaPlayer == null) return;
            if (videoPrepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    binding.ivPlayIcon.setVisibility(View.VISIBLE);
                    EventReporter.reportPlainEvent("manlook_gp", "v_endpage_stopplay", "1.0");
                } else {
                    mediaPlayer.start();
                    binding.ivPlayIcon.setVisibility(View.INVISIBLE);
                    EventReporter.reportPlainEvent("manlook_gp", "v_endpage_play", "1.0");
                }
            }
        });


        binding.tvBtnRemoveWaterMask.setOnClickListener(v -> {
            EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_watermark_click" : "p_endpage_watermark_click", "1.0");
            // Playback is paused before billing opens so it does not keep running behind the
            // purchase screen.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            BillingActivity.startWithEnterType(this, isVideo ? 1 : 10);
        });

        binding.ivBtnSave.setOnClickListener(v -> {
            if (!ActionThrottle.tryAcquire(500)) return;
            // Clicks count only while saveEnabled is true, that is, after showSavedState and
            // before showSavedDoneState; at other times the button does nothing.
            if (saveEnabled) {
                if (isVideo)
                    exportVideo();
                else
                    saveImageCopy();
            }
        });

        layoutPreview();
    }

    private void saveImageCopy() {
        // The copy runs off the main thread, and its outcome is applied back on the UI thread.
        ThreadUtils.runBackground(() -> {
            String srcFile = oriPath;
            final String copyFile = MediaFiles.newPhotoPath();
            boolean result = FileUtils.copyFile(new File(srcFile), new File(copyFile));
            ThreadUtils.runOnUi(() -> {
                if (result) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + copyFile)));
                    Glide.with(imageView).load(copyFile).into(imageView);
                    showSavedDoneState();
                    // Later shares use the new copy, because every share handler reads path.
                    path = copyFile;
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_endpage_watermark_savesuccess", "1.0");
                } else {
                    // On failure saveEnabled is left unchanged, so the user can tap save again.
                    ToastUtils.show("export error");
                }
            });
        });
    }

    /**
     * Runs from both onVipUpdate and onResume. Clearing watermarkPending at the end stops the
     * second call from starting a second export or copy. Example: a user buys VIP in
     * BillingActivity and returns. The first call reports removal, starts the export or copy and
     * sets saveEnabled; the second call only hides the button.
     */
    private void refreshWatermarkState() {
        if (!BillingManager.getInstance().isVip()) {
            binding.tvBtnRemoveWaterMask.setVisibility(View.VISIBLE);
            watermarkPending = true;
        } else {
            if (lifecycleHelper != null && BillingManager.getInstance().isVip()) {
                lifecycleHelper.setEnabled(false);
            }
            binding.tvBtnRemoveWaterMask.setVisibility(View.INVISIBLE);

            if (watermarkPending) {
                EventReporter.reportPlainEvent(isVideo ? "manlook_gp" : "manlook_gp_photo", isVideo ? "v_endpage_watermark_removesuccess" : "p_endpage_watermark_removesuccess", "1.0");
                if (isVideo)
                    exportVideo();
                else
                    saveImageCopy();
                // Export and copy are asynchronous, so the save button is enabled now and switched
                // to the done state later by their completion callbacks.
                showSavedState();
            }
            watermarkPending = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        refreshWatermarkState();
    }

    @Override
    protected void onResume() {
        // The helper is resumed before super.onResume, and onResume then re-reads VIP status,
        // since a purchase may have happened in BillingActivity.
        lifecycleHelper.resume(this);
        super.onResume();
        refreshWatermarkState();
    }

    @Override
    protected void onPause() {
        lifecycleHelper.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }

        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void layoutPreview() {
        // Posted so rlShowCenter has been measured before its size is read, and skipped when the
        // activity is already closing.
        binding.rlContain.post(() -> {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            float wh = width * 1.0f / height;
            int rlShowCenterWidth = binding.rlShowCenter.getWidth();
            // leave 155dp of the center area free below the preview
            int rlShowCenterHeight = binding.rlShowCenter.getHeight() - ScreenUtils.dpToPx(155.0F);
            int realSpaceWidth;
            int realSpaceHeight;
            // Compares the area's aspect ratio with the media's. Example: a 1080 x 1920 video
            // (0.5625) in a 1000 x 1200 area (0.833) is height-bound, giving 675 x 1200. A 1920 x
            // 1080 video (1.778) in that area is width-bound, giving 1000 x 562.
            if (rlShowCenterWidth * 1.0f / rlShowCenterHeight < wh) {
                realSpaceWidth = rlShowCenterWidth;
                realSpaceHeight = (int) (realSpaceWidth / wh);
            } else {
                realSpaceHeight = rlShowCenterHeight;
                realSpaceWidth = (int) (realSpaceHeight * wh);
            }

            if (isVideo)
                showVideoPreview(realSpaceWidth, realSpaceHeight);
            else
                showImagePreview(realSpaceWidth, realSpaceHeight);
        });
    }

    /**
     * Enables saving while keeping the "save" label; used once a VIP re-export or copy has been
     * started.
     */
    private void showSavedState() {
        binding.tvBtnSave.setText(R.string.save);
        binding.ivBtnSave.setImageResource(R.drawable.save_btn_saved);
        saveEnabled = true;
    }

    /**
     * Marks the result as saved and blocks further saves until showSavedState runs again.
     */
    private void showSavedDoneState() {
        binding.tvBtnSave.setText(R.string.saved);
        binding.ivBtnSave.setImageResource(R.drawable.save_btn_saved_done);
        saveEnabled = false;
    }

    private void showImagePreview(int width, int height) {
        imageView = new ImageView(this);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(width, height);
        // Index 0 places the preview beneath the container's other children.
        binding.rlContain.addView(imageView, 0, lps);

        Glide.with(imageView).load(path).into(imageView);

        // The container shrinks to the fitted size and is centred horizontally, so the preview
        // occupies exactly the computed box.
        RelativeLayout.LayoutParams contentLps = (RelativeLayout.LayoutParams) binding.rlContain.getLayoutParams();
        contentLps.width = width;
        contentLps.height = height;
        contentLps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        binding.rlContain.setLayoutParams(contentLps);

        binding.flBtnPlay.setVisibility(View.GONE);
        binding.tvNext.setText(R.string.next_image);
    }

    private void showVideoPreview(int width, int height) {
        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int i, int i1) {
                surface = new Surface(surfaceTexture);
                // The player is created only when the TextureView's surface is ready, so a video
                // result has no player until then and the play button stays inert.
                mediaPlayer = new MediaPlayer();
                if (surface != null) {
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setLooping(true);
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepareAsync();
                        // Starting and then pausing leaves the player prepared and paused;
                        // videoPrepared then lets the play button toggle it.
                        mediaPlayer.setOnPreparedListener(mp -> {
                            mediaPlayer.start();
                            mediaPlayer.pause();
                            videoPrepared = true;
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                surfaceTexture.release();
                // Returning false tells TextureView that this code releases the SurfaceTexture
                // itself, which the line above does.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {

            }
        });
        RelativeLayout.LayoutParams textureviewLps = new RelativeLayout.LayoutParams(width, height);
        binding.rlContain.addView(textureView, 0, textureviewLps);

        RelativeLayout.LayoutParams contentLps = (RelativeLayout.LayoutParams) binding.rlContain.getLayoutParams();
        contentLps.width = width;
        contentLps.height = height;
        contentLps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        binding.rlContain.setLayoutParams(contentLps);

        // The play button is sized to the preview so the whole video area toggles playback.
        ViewGroup.LayoutParams btnPlayLps = binding.flBtnPlay.getLayoutParams();
        btnPlayLps.width = width;
        btnPlayLps.height = height;
        binding.flBtnPlay.setLayoutParams(btnPlayLps);
    }

    private void exportVideo() {
        new ExportHelper().exportVideo(this, false, new ExportHelper.ExportCallback() {
            @Override
            public void onProgress(int code) {
                ToastUtils.show("export error");
            }

            @Override
            public void onFinished(String videoPath) {
                // UI work goes through runOnUi, while the success event is reported on the
                // callback's own thread.
                ThreadUtils.runOnUi(() -> {
                    playVideo(videoPath);
                    showSavedDoneState();
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                });
                EventReporter.reportPlainEvent("manlook_gp", "v_endpage_watermark_savesuccess", "1.0");
            }
        });
    }

    /**
     * Swaps in a new player on the existing surface for the exported file, leaving it prepared and
     * paused like the first one. If the source cannot be set, the player is released and nulled,
     * so play taps are ignored.
     */
    private void playVideo(String videoPath) {
        try {
            videoPrepared = false;
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(player -> {
                videoPrepared = true;
                mediaPlayer.start();
                mediaPlayer.pause();
            });
            try {
                mediaPlayer.setSurface(surface);
            } catch (Exception ignored) {
            }
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                try {
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rate opens the store page and records that the user rated, while later only logs the choice.
     */
    private void showRatePrompt() {
        RateDialog dialog = new RateDialog(this);
        dialog.setRateListener(new RateDialog.RateListener() {
            @Override
            public void onRate() {
                AppRater.openStorePage(SavePreviewActivity.this, getPackageName());
                UserStats.markUserRated();
                EventReporter.reportGpTotal("rate_pop_rate");
            }

            @Override
            public void onLater() {
                EventReporter.reportGpTotal("rate_pop_later");
            }
        });
        dialog.show();
        EventReporter.reportGpTotal("rate_pop");
    }
}
