/*
 * Runs a video export from the edit screen. exportVideo records the activity, size and player,
 * then checks the estimated size against free storage and may ask the user first. startExport
 * shows a progress dialog, and on a worker thread waits for face detection to catch up, using the
 * first part of the bar. It then records the player through SurfaceRecorder into a cache file,
 * copies that file to the final video path, and reports through ExportCallback. cancelled,
 * progressBase, progressScale and exporter are shared between the worker, the recorder listener
 * and the UI thread.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import com.prilaren.utils.FileUtil;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.config.EditSession;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.config.ScreenWake;
import com.calvinia.muscle.editor.config.SizeCalculator;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.dialog.SaveFailDialog;
import com.calvinia.muscle.editor.dialog.SaveProgressDialog;
import com.calvinia.muscle.editor.dialog.StorageWarnDialog;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.video.player.EditorPage;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.recording.RecorderListener;
import com.calvinia.muscle.editor.recording.SurfaceRecorder;

import java.io.File;

public class ExportHelper {
    /**
     * Player taken from EditSession; the recorder reads frames from it, and both watermark toggles
     * go through its current page.
     */
    private VideoPlayer pageManager;
    private Activity activity;
    /**
     * Set by the dialog's cancel listener and checked by the detection loop, the worker, and the
     * recorder callbacks.
     */
    private boolean cancelled;
    private File outputFile;
    private int width, height; //视频尺寸大小
    private int frameRate; //视频帧率
    private long duration;  //视频时长
    private SaveProgressDialog saveDialog;
    private SurfaceRecorder exporter;//编码器
    /**
     * Share of the bar, 0 to 40, that was set aside for waiting on detection; encoding fills the
     * rest.
     */
    private int progressBase;   //保存进度基数
    private float progressScale; //保存进度缩放
    private ExportCallback callback;
    private TimeoutLoadingDialog loadingDialog;
    private boolean hasWatermark;

    /**
     * True when there is no activity yet or it is closing; every UI update guards on this.
     */
    public boolean isActivityGone() {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }

    /**
     * Must run before startExport, since it fills the activity, the size, the player and the
     * callback that later steps read.
     */
    public void exportVideo(Activity activity, boolean hasWatermark, ExportCallback listener) {
        this.activity = activity;
        callback = listener;
        duration = EditSession.getInstance().getPlayerDuration();
        frameRate = EditSession.getInstance().getPlayerStatus();
        this.hasWatermark = hasWatermark;

        // Output size comes from SizeCalculator.editSize applied to the session's width and
        // height.
        Size size = SizeCalculator.editSize(EditSession.getInstance().getWidth(), EditSession.getInstance().getHeight());
        width = size.getWidth();
        height = size.getHeight();

        pageManager = EditSession.getInstance().getPlayer();
        // 检查存储空间
        long estimateSize = FileUtil.estimateVideoSize(activity, EditSession.getInstance().getPath());
        Log.e("ExportHelper", "exportVideo: " + estimateSize + "  " + DeviceInfo.getFreeStorageBytes() + " " + Environment.getExternalStorageDirectory().getFreeSpace() * 1.0f / 1024.0f / 1024.0f);

        // Example: an estimate of 55,050,240 bytes is 52.5 MB, and Math.round(525.0) / 10 gives
        // 52.5 for the dialog. Choosing export in the dialog proceeds anyway.
        if (estimateSize > DeviceInfo.getFreeStorageBytes()) {
            // 占用大小(M)
            float mSize = estimateSize / 1024.0f / 1024.0f;
            // 留一位小数
            double size2 = Math.round(mSize * 10.0f) / 10.0f;
            showStorageWarning(size2, new StorageWarnDialog.StorageWarnListener() {
                @Override
                public void onClose() {
                    EventReporter.reportPlainEvent("manlook_gp", "v_editpage_storage_close", "1.0");
                }

                @Override
                public void onExport() {
                    EventReporter.reportPlainEvent("manlook_gp", "v_editpage_storage_export", "1.0");
                    startExport();
                }
            });
        }
        else {
            startExport();
        }
    }

    /**
     * Clearing cancelled and exporter lets a retry from the fail dialog start from the same state
     * as a first export.
     */
    private void startExport() {
        // 标记 保存取消
        cancelled = false;
        exporter = null;
        showSaveDialog(activity.getString(R.string.export_tip));
        ScreenWake.setKeepScreenOn(activity, true);

        ThreadUtils.runBackground(() -> {
            // Blocks this worker until detection finishes, stalls or is cancelled, so recording
            // never starts before that.
            pollExportProgress();
            // A cancel arriving during polling finds exporter still null, so the cancel listener
            // leaves the dialog open and it is closed here instead.
            if (cancelled) {
                ThreadUtils.runOnUiThread(this::dismissSaveDialog);
                return;
            }

            //创建缓存输出文件
            outputFile = new File(MediaFiles.newCacheVideoPath());
            //删除已存在的缓存文件
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }

            //传入保存参数 输出文件地址 视频宽高帧率
            runExporter(outputFile.getAbsolutePath(), width, height, frameRate);
        });
    }

    /**
     * 轮询面部检测进度，检测进度连续约1秒无变化时停止等待
     */
    private void pollExportProgress() {
        //播放器时长
        long playerDuration = EditSession.getInstance().getPlayerDuration();
        //面部检测器已检测到的时间
        long lastTime = DetectDataStore.getInstance().lastTimeUs;
        // Waits only when face or body detection is not ready; once faceReady turns true the loop
        // below stops even if body detection is still pending.
        if (!DetectDataStore.getInstance().faceReady || !DetectDataStore.getInstance().bodyReady) {
            double detectRange = playerDuration - lastTime;
            // 0-40%
            progressBase = (int) (0.4 * detectRange / duration * 100.0);
            long lastTimeUs = DetectDataStore.getInstance().lastTimeUs;
            int count = 0;
            // Polls every 100 ms. Leaves on cancel, on faceReady, when detection reaches the
            // player length, or after more than 10 polls in a row without change.
            while (lastTimeUs < playerDuration) {
                //导出取消
                if (cancelled) {
                    return;
                }
                if (DetectDataStore.getInstance().faceReady) {
                    //已准备好面部检测器时长进度
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                long lastTimeUs2 = DetectDataStore.getInstance().lastTimeUs;
                if (lastTimeUs != lastTimeUs2) {
                    //获取已检测出面部时长对比播放器总时长的进度
                    float scale = (float) ((lastTimeUs2 - lastTime) * 1.0 / detectRange);
                    ThreadUtils.runOnUiThread(() -> {
                        if (isActivityGone()) {
                            return;
                        }
                        progressScale = scale;
                        //更新过程进度
                        updateProgress((int) (progressBase * scale));
                    });
                    count = 0;
                } else if (++count > 10) {
                    break;
                }
                lastTimeUs = lastTimeUs2;
            }
            // Whatever way the loop ended, the reserved share is shown as complete before encoding
            // begins.
            progressScale = 1.0f;
            ThreadUtils.runOnUiThread(() -> {
                if (isActivityGone()) {
                    return;
                }
                updateProgress((int) (progressBase * progressScale));
            });
        }
    }

    /**
     * Removing the cancel listener first keeps a later close from triggering cancel handling.
     */
    private void dismissSaveDialog() {
        if (saveDialog != null) {
            saveDialog.setCancelListener(null);
            saveDialog.close();
            saveDialog = null;
        }
    }

    /**
     * Clears the reference only if the dialog is showing; a hidden one is kept for reuse by
     * showLoading.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.hide();
            loadingDialog = null;
        }
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new TimeoutLoadingDialog(activity);
        }
        loadingDialog.show();
    }

    /**
     * Ignores updates when the dialog is gone or hidden, for example after a cancel.
     */
    private void updateProgress(int progress) {
        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.setProgress(progress);
        }
    }

    private void showStorageWarning(double size, StorageWarnDialog.StorageWarnListener listener) {
        StorageWarnDialog dialog = new StorageWarnDialog(activity);
        dialog.setSize(size);
        dialog.setListener(listener);
        dialog.show();
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_storage_popup", "1.0");
    }

    /**
     * Reuses an existing dialog, so the cancel listener is attached only when a new one is
     * created.
     */
    private void showSaveDialog(String str) {
        if (saveDialog == null) {
            saveDialog = new SaveProgressDialog(activity, str);
            saveDialog.setCancelListener(() -> {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_cancel", "1.0");
                cancelled = true;
                // Once the recorder exists, cancel stops decoding and swaps the progress dialog
                // for a loading indicator until the recorder reports completion.
                if (exporter != null) {
                    exporter.stopDecoder();
                    dismissSaveDialog();
                    if (activity instanceof EditActivity) {
                        ((EditActivity) activity).initLoading();
                    } else {
                        showLoading();
                    }
                }
            });
        }
        saveDialog.show();
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_popup", "1.0");
    }

    /**
     * The last argument, the frameRate from startExport, is passed as received to both
     * startRecording and seekTo.
     */
    private void runExporter(String outputPath, int width, int height, int durationMS) {
        // The watermark is switched on for the rendered frames before recording starts;
        // showEditorUi switches it off again.
        EditorPage currentPage = pageManager.getCurrentPage();
        if (currentPage instanceof EditPreview) {
            ((EditPreview) currentPage).getWatermarkRenderer().setShowWatermark(hasWatermark);
        }
        // 新建编码器输出
        exporter = new SurfaceRecorder(pageManager);
        // 进度变化或者结果监听
        exporter.setListener(new RecorderListener() {
            // Shared by onStopped and onStalled: logs the failure, restores the editor, then shows
            // the fail dialog and reports 2 to the callback.
            private void onExportInitError() {
                Log.d("ExportHelper", "onExportInitError: ");
                EventReporter.reportEvent("v_editpage_save_fail", "1.0");
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_fail", "1.0");
                if (isActivityGone()) {
                    return;
                }

                // 显示 编辑界面
                showEditorUi();

                ThreadUtils.runOnUiThread(() -> {
                    dismissSaveDialog();
                    showSaveFailDialog();
                    if (callback != null) {
                        callback.onProgress(2);
                    }
                });
            }

            @Override
            public void onStopped() {
                onExportInitError();
            }

            @Override
            public void onStalled() {
                onExportInitError();
            }

            @Override
            public void onFailed() {
                Log.d("ExportHelper", "onExportStart: ");
            }

            @Override
            public void onStarted() {
                Log.d("ExportHelper", "onExportPrepared: ");
                // A cancel that landed while the recorder was starting skips playback and just
                // restores the editor.
                if (cancelled) {
                    showEditorUi();
                    return;
                }
                if (isActivityGone()) {
                    return;
                }
                // 播放 向编码器“输出”画面、声音
                exporter.seekTo(durationMS);
            }

            @Override
            public void onProgress(long timeVal, long duration, long startTime, long endTime) {
                if (isActivityGone()) {
                    return;
                }
                //进度
                int progress = (int) ((((float) (timeVal - startTime)) /
                        ((float) (endTime - startTime))) * (100 - progressBase)) + progressBase;
                updateProgress(progress);
            }

            @Override
            public void onCompleted(boolean result) {
                if (isActivityGone()) {
                    return;
                }
                // 显示 编辑界面
                showEditorUi();
                File file = new File(MediaFiles.newVideoPath());
                boolean success = false;
                // After a cancel no copy is made; success stays false, but the cancelled check
                // below keeps the fail dialog from showing.
                if (!cancelled) {
                    success = FileUtil.copyFile(outputFile, file);
                }
                boolean finalSuccess = success;
                ThreadUtils.runOnUiThread(() -> {
                    dismissLoading();
                    dismissSaveDialog();
                    if (!finalSuccess && !cancelled) {
                        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_fail", "1.0");
                        showSaveFailDialog();
                        if (callback != null) {
                            callback.onProgress(3);
                        }
                    } else {
                        if (callback != null && !cancelled) {
                            //保存完成
                            callback.onFinished(file.getAbsolutePath());
                        }
                    }
                });
            }
        });
        // The GL thread may report the start at once, so recording starts once the listener is set.
        // 开始编码
        exporter.startRecording(outputPath, width, height, durationMS);
    }

    /**
     * Hides the watermark on the current page and, for EditActivity, dismisses its loading view on
     * the UI thread.
     */
    private void showEditorUi() {
        EditorPage page = pageManager.getCurrentPage();
        if (page instanceof EditPreview) {
            ((EditPreview) page).getWatermarkRenderer().setShowWatermark(false);
        }

        ThreadUtils.runOnUiThread(() -> {
            if (isActivityGone()) {
                return;
            }
            if (activity instanceof EditActivity) {
                ((EditActivity) activity).dismissLoading();
            }
        });
    }

    /**
     * Retry runs startExport again with the same activity, size and callback.
     */
    private void showSaveFailDialog() {
        SaveFailDialog dialog = new SaveFailDialog(activity);
        dialog.setListener(new SaveFailDialog.SaveFailListener() {
            @Override
            public void onRetry() {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_fail_try", "1.0");
                startExport();
            }
        });
        dialog.show();
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_fail_popup", "1.0");
    }

    /**
     * onProgress receives the status codes the listener sends: 2 when the recorder stops or
     * stalls, and 3 when the copy fails.
     */
    public interface ExportCallback {
        void onProgress(int progress);

        void onFinished(String path);
    }
}
