/*
 * Renders the edited image from the GL renderer and writes it to disk, either for the in-app save
 * flow or for a caller-supplied SaveCallback. save() drives the user-facing path: it blocks input,
 * shows a loading dialog, then has exportBitmap capture a frame on the renderer thread.
 * exportBitmap hands a copy of the frame to onBitmap, then writes the original to a cache file and
 * reports onSaved or onFail. For non-VIP users, onBitmap writes a watermarked cache file into
 * savedPath, and onSaved later copies that file to the public photo path instead of the raw one.
 * On success the file is sent to the media scanner and the preview screen opens.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.prilaren.utils.FileUtil;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.ad.AdPopup;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.config.PerformanceLevel;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.dialog.LoadingDialog;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.DeviceInfo;

import java.io.File;

public class ImageSaver extends EditPanelHolder {

    private static final String TAG = "x6";
    /**
     * Path of the watermarked cache file that onBitmap writes during save(). It is null before a
     * save starts and an empty string when writing failed; onSaved reads it to choose the file to
     * publish.
     */
    private String savedPath;

    /**
     * onFail receives these codes here: 1 when there is not enough storage, 2 when the captured
     * frame is missing or recycled, 3 when writing the cache file failed.
     */
    public interface SaveCallback {
        void onFail(int errorCode);

        void onBitmap(Bitmap bitmap, int width, int height);

        void onSaved(String path, int width, int height);
    }

    public ImageSaver(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Is there sufficient storage space available
     */
    private boolean hasEnoughStorage() {
        // True only when the size of the current edit source is strictly below the free storage
        // reported by DeviceInfo. Only saveWithCallback checks this; save() does not.
        return FileUtil.getFileSize(activity, activity.getEditMedia().editUri) < DeviceInfo.getFreeStorageBytes();
    }

    public void save() {
        if (activity == null || controller == null) {
            return;
        }
        // Touch is stopped and input intercepted until a result arrives. The onFail and onSaved
        // branches release it with setIntercept(false) on the UI thread while the activity is
        // alive.
        activity.getTouchHandler().stopAndReset();
        activity.setIntercept(true);
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.showLoading();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_save_popup", "1.1");
        // Cleared so a retry never reuses the watermarked file from an earlier save. For VIP users
        // it stays null, because onBitmap returns early.
        savedPath = null;
        // doSync is true, so exportBitmap writes the raw file on the renderer thread after
        // onBitmap returns. onBitmap has therefore finished setting savedPath before onSaved reads
        // it.
        processor.runOnRenderer(() -> exportBitmap(true, new SaveCallback() {
            @Override
            public void onFail(int errorCode) {
                if (isActivityGone()) {
                    return;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_save_fail", "1.1");
                activity.runOnUiThread(() -> {
                    loadingDialog.dismissLoading();
                    activity.setIntercept(false);
                    showSaveFailDialog();
                });
            }

            @Override
            public void onBitmap(Bitmap bitmap, int width, int height) {
                // Add watermark
                if (bitmap == null || bitmap.isRecycled() || BillingManager.getInstance().isVip()) {
                    return;
                }
                try {
                    Bitmap copy = ImageUtils.addWatermark(bitmap);
                    if (copy != null && !copy.isRecycled()) {
                        // The watermarked file uses the WebP cache path when
                        // PerformanceLevel.isPbam00() holds; otherwise it uses the regular photo
                        // cache path.
                        if (PerformanceLevel.isPbam00()) {
                            savedPath = MediaFiles.newCacheWebpPath();
                        } else {
                            savedPath = MediaFiles.newCachePhotoPath();
                        }
                        if (!TextUtils.isEmpty(savedPath)) {
                            boolean saveSuccess = ImageUtils.saveBitmap(copy, savedPath);
                            if (!copy.isRecycled()) {
                                copy.recycle();
                            }
                            // An empty string marks failure, so onSaved's isEmpty check treats it
                            // the same as no file.
                            if (!saveSuccess) {
                                savedPath = "";
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onSaved(String path, int width, int height) {
                if (isActivityGone()) return;
                String newPath = MediaFiles.newPhotoPath();
                boolean success;
                // Non-VIP users get the watermarked copy and fail if it was never written; VIP
                // users get the raw export at path. In both cases the file is copied into a fresh
                // path from MediaFiles.newPhotoPath().
                if (!BillingManager.getInstance().isVip()) {
                    success = !TextUtils.isEmpty(savedPath) && FileUtil.copyFile(new File(savedPath), new File(newPath));
                } else {
                    success = FileUtil.copyFile(new File(path), new File(newPath));
                }
                activity.runOnUiThread(() -> {
                    if (isActivityGone()) return;
                    loadingDialog.dismissLoading();
                    activity.setIntercept(false);
                    if (success) {
                        activity.sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newPath)));
                        activity.onSaveSuccess();
                        // The preview receives both the published file and the raw cache file at
                        // path, along with the captured size.
                        openPreview(newPath, path, width, height);
                        // Ad popup for non-VIP users when the save count is even
                        int savedTime = com.calvinia.muscle.editor.UserStats.incrementUserSaveTime();
                        // The popup shows only for non-VIP users and only when the returned count
                        // is even, for example 2 or 4; odd counts show nothing.
                        if (savedTime % 2 == 0 && !BillingManager.getInstance().isVip()) {
                            AdPopup.show(activity);
                            EventReporter.reportPlainEvent("manlook_gp", "saveads_popup", "1.0");
                        }
                    } else {
                        showSaveFailDialog();
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_save_fail", "1.1");
                    }
                });
            }
        }));
    }

    /**
     * Offers a retry. Confirm starts a whole new save() before dismissing, while cancel only
     * dismisses. Both skip the dismiss when the activity is finishing or destroyed.
     */
    private void showSaveFailDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContent(activity.getString(R.string.fail_to_save_tip));
        dialog.setConfirmText(activity.getString(R.string.try_again));
        dialog.setCancelText(activity.getString(R.string.cancel));
        dialog.setCancelVisible(true);
        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                dialog.dismissDialog();
            }

            @Override
            public void onConfirm() {
                save();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                dialog.dismissDialog();
            }
        });
        dialog.show();
    }

    /**
     * Entry point for callers that want the result themselves. It checks storage first and reports
     * onFail(1) directly on the calling thread. It then exports with doSync false, so the file is
     * written through ThreadUtils.runBackground.
     */
    public void saveWithCallback(SaveCallback callback) {
        if (controller == null) {
            return;
        }
        if (!hasEnoughStorage()) {
            Log.e(TAG, "cache: not enough storage");
            callback.onFail(1);
            return;
        }
        processor.runOnRenderer(() -> exportBitmap(false, callback));
    }

    @SuppressLint("NewApi")
    private void exportBitmap(boolean doSync, SaveCallback callback) {
        // For the capture, the viewports are switched to the preview size and the output size.
        // Once a usable frame arrives, they are set back to surfaceSize and imageSize.
        Size previewSize = processor.getPreviewSize();
        Size surfaceSize = processor.getPreviewSize();
        Size imageSize = processor.getOutputSize();
        processor.setViewportSizes(previewSize, imageSize);
        controller.createSourceFilter().captureFrame(new MaskCaptureRenderer.FrameCallback() {
            @Override
            protected void onBitmapReady(Bitmap bitmap) {
                if (bitmap == null || bitmap.isRecycled()) {
                    callback.onFail(2);
                    Log.e(TAG, "exportInternal: bitmap read failed!");
                    return;
                }
                processor.setViewportSizes(surfaceSize, imageSize);
                Bitmap copy = null;
                try {
                    // The copy gives onBitmap its own bitmap, because the runnable below saves and
                    // recycles the original. Under OutOfMemoryError, both share the same bitmap.
                    copy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, false);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // use raw bitmap if out of memory
                    copy = bitmap;
                }
                callback.onBitmap(copy, copy.getWidth(), copy.getHeight());
                Runnable r = () -> {
                    String path;
                    // Width and height are read before the bitmap is recycled, so onSaved reports
                    // the size of the saved image.
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    // WebP is chosen only on the asynchronous path on PerformanceLevel.isPbam00()
                    // devices. save() passes doSync true, so it always writes the regular photo
                    // cache path.
                    if (PerformanceLevel.isPbam00() && !doSync) {
                        path = MediaFiles.newCacheWebpPath();
                    } else {
                        path = MediaFiles.newCachePhotoPath();
                    }
                    boolean success = ImageUtils.saveBitmap(bitmap, path);
                    if (ImageUtils.isBitmapUsable(bitmap)) {
                        bitmap.recycle();
                    }
                    if (success) {
                        callback.onSaved(path, width, height);
                    } else {
                        callback.onFail(3);
                    }
                };
                // With doSync the write runs on the current, renderer, thread; otherwise
                // ThreadUtils runs it in the background.
                if (doSync) {
                    r.run();
                } else {
                    ThreadUtils.runBackground(r);
                }
            }
        });
    }

    /**
     * The parameter savedPath shadows the field; here it is the published file from onSaved. The
     * preview reads the extras "path", "oriPath", "width" and "height".
     */
    private void openPreview(String savedPath, String oriPath, int width, int height) {
        Intent intent = new Intent(activity, SavePreviewActivity.class);
        intent.putExtra("path", savedPath);
        intent.putExtra("oriPath", oriPath);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        activity.startActivity(intent);
    }
}
