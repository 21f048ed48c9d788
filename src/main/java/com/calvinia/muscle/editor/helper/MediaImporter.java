/*
 * Imports a picked image or video into the editor. It shows a loading dialog, reads and prepares
 * the media on a background thread, then hops back to the UI thread to show an error tip or open
 * the next editing screen. Images are measured and, when they need downscaling, resampled into a
 * cached copy. Images with no given intent are also scored for people to choose a feature intent.
 * Videos only have their metadata copied before the crop screen opens. Every background result
 * first checks that the activity is still alive, and outcomes reach the caller through the
 * optional listener.
 */
package com.calvinia.muscle.editor.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.CropActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.bitmap.BitmapUtils;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.config.SizeCalculator;
import com.calvinia.muscle.editor.dialog.LoadingDialog;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.view.TipToast;

import java.io.File;

public class MediaImporter {

    private Activity activity;
    private MediaImportListener listener;

    /**
     * Created lazily on the first show and cleared after a dismiss, so each show after a dismiss
     * builds a new dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created and styled once on the first tip, then reused for later tips.
     */
    private TipToast tipView;

    public MediaImporter(Activity activity) {
        this.activity = activity;
    }

    public void setListener(MediaImportListener listener) {
        this.listener = listener;
    }

    public void showLoading(boolean isShow) {
        showLoading(isShow, 0);
    }

    /**
     * Hiding with no dialog is a no-op. The dismiss runs through ThreadUtils.runDelayed after
     * delay, and the field is set back to null inside that runnable, not right away.
     */
    public void showLoading(boolean isShow, long delay) {
        if (isShow && loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        if (isShow) {
            loadingDialog.showDialog();
        } else {
            if (loadingDialog != null) {
                ThreadUtils.runDelayed(() -> {
                    loadingDialog.dismissDialog();
                    loadingDialog = null;
                }, delay);
            }
        }
    }

    /**
     * Must be called on the UI thread, because it shows the dialog before the background work
     * starts. A null intent means the intent is picked from the people-coverage score.
     */
    public void processImage(ImageEditMedia editMedia, FeatureIntent intent) {
        showLoading(true);
        ThreadUtils.runInBackground(() -> {
            boolean prepareOk = prepareImage(editMedia);
            if (!prepareOk) {
                if (isActivityInvalid()) {
                    return;
                }
                runOnUiThread(() -> {
                    showLoading(false);
                    showTip(getString(R.string.image_read_err_tip));
                });
                return;
            }

            FeatureIntent newIntent;

            if (intent == null) {
                Bitmap bitmap;
                // prepareImage may already have pointed originalUri at a downscaled cache copy and
                // reset originalDegree to 0, so the coverage is computed on that copy when one was
                // made.
                if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
                    bitmap = ImageUtils.loadUriBitmap(activity, editMedia.buildOriginalUri());
                } else {
                    bitmap = ImageUtils.decodeFile(editMedia.originalUri);
                }

                float coverage = BitmapUtils.computeCoverage(bitmap, editMedia.originalDegree);
                // Coverage picks the branch: for example 0.25 is treated as a face and gets a
                // detect intent, 0.05 counts as a body only, and 0 as no people. The last two open
                // the editor with no intent.
                if (coverage > 0.1F) {
                    //有人脸
                    EventReporter.reportEvent("album_phototarget_face", "1.0");
                    newIntent = FeatureIntent.detectIntent("", 2, false);
                } else if (coverage > 0) {
                    //有身体
                    EventReporter.reportEvent("album_phototarget_body", "1.0");
                    newIntent = null;
                } else {
                    //无人
                    EventReporter.reportEvent("album_phototarget_nopeople", "1.0");
                    newIntent = null;
                }
            } else {
                newIntent = intent;
            }

            // The activity may have finished while decoding, so posting to it is skipped.
            if (isActivityInvalid()) {
                return;
            }
            runOnUiThread(() -> {
                showLoading(false);
                startImageEdit(editMedia, newIntent);
            });
        });
    }

    @SuppressLint("NewApi")
    private boolean prepareImage(ImageEditMedia editMedia) {
        Size originalSize;
        if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
            originalSize = ImageUtils.readUriSize(activity, editMedia.buildOriginalUri());
        } else if (new File(editMedia.originalUri).exists()) {
            originalSize = ImageUtils.readImageSize(editMedia.originalUri);
        } else {
            originalSize = null;
        }
        if (originalSize == null) {
            return false;
        }

        int originalDegree;
        if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
            originalDegree = ImageUtils.readExifDegrees(activity, editMedia.buildOriginalUri());
        } else {
            originalDegree = ImageUtils.readExifRotationDegrees(editMedia.originalUri);
        }

        Size scaledSize = SizeCalculator.scaledSize(originalSize.getWidth(), originalSize.getHeight());
        // Only the widths are compared. An unchanged width is taken to mean no downscaling is
        // needed, so the source is used as is with its EXIF rotation kept.
        if (scaledSize.getWidth() == originalSize.getWidth()) {
            editMedia.originalWidth = originalSize.getWidth();
            editMedia.originalHeight = originalSize.getHeight();
            editMedia.editWidth = originalSize.getWidth();
            editMedia.editHeight = originalSize.getHeight();
            editMedia.originalDegree = originalDegree;
            editMedia.editDegree = originalDegree;
            return true;
        }

        int outputWidth = scaledSize.getWidth();
        int outputHeight = scaledSize.getHeight();
        // For 90 or 270 degrees the target box is swapped. For example, a scaled size of 1080x1920
        // with degree 90 gives an output of 1920x1080.
        if (originalDegree % 180 != 0) {
            outputWidth = scaledSize.getHeight();
            outputHeight = scaledSize.getWidth();
        }

        Bitmap bitmap ;
        try {
            if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
                bitmap = ImageUtils.loadSampledUriBitmap(activity, editMedia.buildOriginalUri(), outputWidth, outputHeight, true);
            } else {
                bitmap = ImageUtils.loadSampledBitmap(editMedia.originalUri, outputWidth, outputHeight, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
                bitmap = ImageUtils.loadSampledUriBitmap(activity, editMedia.buildOriginalUri(), outputWidth, outputHeight, false);
            } else {
                bitmap = ImageUtils.loadSampledBitmap(editMedia.originalUri, outputWidth, outputHeight, false);
            }
        }

        if (bitmap == null) {
            return false;
        }

        String cachePath = MediaFiles.newCachePhotoPath();
        ImageUtils.saveBitmap(bitmap, cachePath);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // After resampling, the cached file replaces the source, and its rotation is recorded as 0
        // with the output size as both the original and edit size.
        editMedia.originalUri = cachePath;
        editMedia.editUri = cachePath;
        editMedia.originalWidth = outputWidth;
        editMedia.originalHeight = outputHeight;
        editMedia.editWidth = outputWidth;
        editMedia.editHeight = outputHeight;
        editMedia.originalDegree = 0;
        editMedia.editDegree = 0;

        return true;
    }

    /**
     * Any exception in reading the source or metadata goes to the error tip. This includes
     * Integer.parseInt failing when extractMetadata gives no value for a key.
     */
    public void processVideo(VideoEditMedia editMedia, FeatureIntent intent) {
        showLoading(true);
        ThreadUtils.runInBackground(() -> {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                if (UriUtils.isContentOrFileUri(editMedia.originalUri)) {
                    Uri uri = Uri.parse(editMedia.originalUri);
                    retriever.setDataSource(activity, uri);
                } else {
                    retriever.setDataSource(editMedia.originalUri);
                }

                int originalWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int originalHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int originalDegree = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                editMedia.originalWidth = originalWidth;
                editMedia.originalHeight = originalHeight;
                editMedia.editWidth = originalWidth;
                editMedia.editHeight = originalHeight;
                editMedia.originalDegree = originalDegree;
                editMedia.editDegree = originalDegree;

                if (isDurationExceeded(duration)) {
                    if (isActivityInvalid()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        showLoading(false);
                        showDurationExceededTip();
                        if (listener != null) {
                            listener.onDurationExceeded();
                        }
                    });
                    return;
                }

                if (isActivityInvalid()) {
                    return;
                }
                runOnUiThread(() -> {
                    showLoading(false, 0);
                    startVideoCrop(editMedia, intent);
                });
            } catch (Exception e) {
                e.printStackTrace();
                if (isActivityInvalid()) {
                    return;
                }
                runOnUiThread(() -> {
                    showLoading(false);
                    // MP4 files get the read-error text, and other containers get the
                    // unsupported-format text.
                    showTip(getString(editMedia.isMp4() ? R.string.video_read_err_tip : R.string.video_format_unsupported));
                    if (listener != null) {
                        listener.onReadError();
                    }
                });
            }finally {
                if (retriever != null) {
                    // release is declared to throw IOException, so it is caught here so that
                    // cleanup cannot replace the outcome.
                    try { retriever.release(); } catch (java.io.IOException ignored) { }
                }
            }
        });
    }

    private void startVideoCrop(VideoEditMedia editMedia, FeatureIntent intent) {
        CropActivity.launch(activity, editMedia, intent);
    }

    /**
     * Runs from a posted UI runnable, so the activity is checked again. The listener hears
     * onMediaReady before the edit screen starts.
     */
    private void startImageEdit(ImageEditMedia editMedia, FeatureIntent intent) {
        if (isActivityInvalid()) {
            return;
        }
        if (listener != null) {
            listener.onMediaReady();
        }
        ImageEditActivity.start(activity, editMedia, intent);
    }

    public void showTip(String tip) {
        if (tipView == null) {
            tipView = new TipToast(activity);
            tipView.setTextColor("#FF6B6B6B");
            tipView.setTextSize(16);
            tipView.setPadding(30, 15);
            // The toast sits 45% of the screen height down from its anchor. For example, a 2000 px
            // screen gives an offset of 900.
            tipView.setOffsetY((int) (ScreenUtils.getScreenHeight() * 0.45f));
        }
        tipView.show(tip,1000);
    }

    /**
     * Formats the limit from getDurationLimit into the duration_beyond_format string.
     */
    public void showDurationExceededTip() {
        String tip = String.format(getString(R.string.duration_beyond_format), getDurationLimit());
        showTip(tip);
    }

    private boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    private String getString(int resId) {
        return activity.getString(resId);
    }

    private String getDurationLimit() {
        return "5";
    }

    public boolean isDurationExceeded(long duration) {
        return false;
    }

    public interface MediaImportListener {

        void onReadError();

        void onDurationExceeded();

        void onMediaReady();
    }

}
