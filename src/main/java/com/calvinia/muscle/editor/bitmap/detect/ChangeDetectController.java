/*
 * Chooses between two detection modes for an editing session by sampling frames from the source
 * media, or uses the saved mode directly when auto-detection is off. start wires a DetectDecoder
 * to a DetectRenderer surface; each decoded frame arrives in onFrameAvailable, is classified by
 * DetectEngine, and its first output value is recorded until six results exist or the decoder
 * ends. checkDetectResult then votes on the recorded values on the UI thread and may ask the user
 * through a popup before applyMode settles the mode. applyMode marks the controller finished and
 * runs every task queued through the constructor or addPendingTask; a 5-second timer falls back to
 * the saved mode if no vote has begun.
 */
package com.calvinia.muscle.editor.bitmap.detect;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.detect.render.DetectDecoder;
import com.calvinia.muscle.editor.detect.render.DetectRenderer;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.dialog.ModePopupDialog;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.UriUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChangeDetectController {
    private final EditActivity activity;
    private TimeoutLoadingDialog progressDialog;
    /**
     * First detector output per frame; 0 is recorded when detection returns null or an empty
     * array.
     */
    private final List<Integer> detectResults = new ArrayList<>();
    /**
     * Work deferred until a mode is chosen; applyMode runs and then clears it, so each task runs
     * at most once.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private DetectDecoder frameDetector;
    private DetectRenderer surfaceRenderer;
    private boolean modeEnabled;
    private int currentMode;
    /**
     * Set when the vote in checkDetectResult begins; it stops the timeout fallback, addPendingTask
     * and any repeat vote from acting.
     */
    private boolean detecting;
    private boolean finished;
    private ModePopupDialog popupDialog;
    private boolean stopped = false;
    // 0-1
    public final RectF cropRect = new RectF(0, 0, 1, 1);
    public long rangeStart = -1;
    public long rangeEnd = -1;

    public ChangeDetectController(EditActivity activity, Runnable runnable) {
        this.activity = activity;
        if (runnable != null) {
            // The constructor's task is queued first, so it runs before any task added later
            // through addPendingTask.
            pendingTasks.add(runnable);
        }
    }

    // 5秒后仍未得出检测结果时，就使用默认模式
    private void scheduleTimeoutCheck() {
        ThreadUtils.runOnUiDelayed(() -> {
            // Checks detecting so that a vote already underway, including a popup awaiting the
            // user, is not overridden by the timer.
            if (!activity.isReleased() && !detecting && !finished) {
                applyMode(DetectSettings.detectMode);
                releaseDetector();
            }
        }, 5000);
    }

    private void checkDetectResult() {
        if (stopped || detecting || finished || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        detecting = true;
        int total = 0;
        int single = 0;
        for (int res : detectResults) {
            if (res > 0) {
                total++;
            }
            if (res == 1) {
                single++;
            }
        }
        // Counts only positive results; for example [1, 1, 2, 0, 1, 2] gives total 5 and single 3,
        // so percent 0.6 selects mode 1, while all zeros fall back to the saved mode.
        if (total == 0) {
            applyMode(DetectSettings.detectMode);
            return;
        }
        int selectedMode;
        float percent = single * 1f / total;
        selectedMode = percent < 0.5f ? 0 : 1;
        if (DetectSettings.detectMode == selectedMode) {
            applyMode(DetectSettings.detectMode);
        } else {
            // The popup appears only when the vote disagrees with the saved mode; the user's
            // answer picks either the voted mode or the saved one.
            showModePopup(selectedMode, confirm -> {
                if (confirm) {
                    applyMode(selectedMode);
                } else {
                    applyMode(DetectSettings.detectMode);
                }
            });
        }
    }

    private void dismissPopup() {
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    private void releaseDetector() {
        if (frameDetector != null) {
            frameDetector.releaseAll();
        }
        if (surfaceRenderer != null) {
            surfaceRenderer.release();
        }
    }

    public void cancel() {
        stopped = true;
        releaseDetector();
    }

    public void start(String srcPath) {
        DetectEngine.setThreads(DetectSettings.detectThreads);
        modeEnabled = !EditStatus.changeDetectModeNeverPop; // 是否开启AI美型自动检测
        if (modeEnabled) {
            // Auto-detection samples with backend 0; applyMode switches the backend only if the
            // chosen mode differs.
            currentMode = 0;
            DetectEngine.setBackend(currentMode);
            setupDetector(srcPath);
            scheduleTimeoutCheck();
        } else {
            // Without auto-detection no frames are decoded and the mode is applied at once,
            // running any queued tasks immediately.
            currentMode = DetectSettings.detectMode;
            DetectEngine.setBackend(currentMode);
            applyMode(currentMode);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * rangeStart and rangeEnd are read here, so setRange must be called before start; the crop
     * rectangle is also handed to the renderer here.
     */
    private void setupDetector(String srcPath) {
        if (UriUtils.isContentOrFileUri(srcPath)) {
            Uri uri = Uri.parse(srcPath);
            frameDetector = new DetectDecoder(uri);
        } else {
            frameDetector = new DetectDecoder(srcPath);
        }
        frameDetector.setRange(rangeStart, rangeEnd);
        surfaceRenderer = new DetectRenderer();
        surfaceRenderer.setCropRect(cropRect);
        // Decoder setup is placed in this callback, which reads the renderer's surface, attaches
        // the frame filter and then restarts decoding.
        surfaceRenderer.init(this::onFrameAvailable, () -> {
            frameDetector.configure(surfaceRenderer.getSurface(), null);
            frameDetector.setFilter(detectCallback);
            frameDetector.restart();
        });
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect.set(cropRect);
    }

    public void setRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }


    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (stopped) {
            return;
        }
        try {
            surfaceTexture.updateTexImage();
            // The texture is updated first so that the transform matrix and the pixels read next
            // belong to this frame.
            surfaceTexture.getTransformMatrix(surfaceRenderer.transformMatrix);
            int inputHeight = DetectEngine.getInputHeight();
            int inputWidth = DetectEngine.getInputWidth();
            // Pixels are read at the active backend's input size, which DetectEngine.detect
            // expects; for backend 0 that is 337x337.
            ByteBuffer pixelBuffer = surfaceRenderer.readPixelBuffer(inputHeight, inputWidth);
            float[] result = DetectEngine.detect(pixelBuffer, inputHeight, inputWidth);
            int singleOrMulti = 0;
            if (result != null && result.length > 0) {
                singleOrMulti = (int) result[0];
            }
            detectResults.add(singleOrMulti);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception so the decoder keeps delivering frames; a failed frame
            // adds no result and does not count toward the six.
            frameDetector.resumeDrain();
            // After the sixth result the decoder is stopped and released here, and the vote is
            // posted to the UI thread.
            if (detectResults.size() >= 6) {
                frameDetector.markInputEnded();
                releaseDetector();
                ThreadUtils.runOnUi(this::checkDetectResult);
            }
        }
    }

    // change detect mode popup
    private void showModePopup(int mode, Consumer<Boolean> callback) {
        EditStatus.updateChangeDetectModePopCount();
        // The never-ask option becomes visible once the stored pop count, just incremented,
        // exceeds 2.
        boolean showNeverMore = EditStatus.changeDetectModePopCount > 2;
        if (mode == 1) { // popup change to single body mode tip
            ModePopupDialog modePopupDialog = new ModePopupDialog(activity);
            modePopupDialog.setTip(activity.getString(R.string.change_to_single_body_mode_tip));
            modePopupDialog.setNeverAskVisible(showNeverMore);
            modePopupDialog.setOnChoiceListener((viewId, neverAskCheck) -> {
                popupDialog = null;
                logModeChoice(true, viewId, neverAskCheck);
                callback.accept(viewId);
                if (neverAskCheck) {
                    EventReporter.reportPlainEvent("manlook_gp", "v_editpage_mode_popup_never", "1.0");
                    EditStatus.updateChangeDetectModeNeverPop();
                }
            });
            popupDialog = modePopupDialog;
            popupDialog.show();
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_singlemode_popup", "1.0");
        } else { // popup change to multi body mode tip
            ModePopupDialog multiModePopup = new ModePopupDialog(activity);
            multiModePopup.setTip(activity.getString(R.string.change_to_multi_body_mode_tip));
            multiModePopup.setNeverAskVisible(showNeverMore);
            multiModePopup.setOnChoiceListener((viewId, neverAskCheck) -> {
                logModeChoice(false, viewId, neverAskCheck);
                popupDialog = null;
                callback.accept(viewId);
                if (neverAskCheck) {
                    EditStatus.updateChangeDetectModeNeverPop();
                }
            });
            popupDialog = multiModePopup;
            popupDialog.show();
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_multimode_popup", "1.0");
        }
    }

    private void logModeChoice(boolean singleMode, boolean choice, boolean neverAsk) {
        if (singleMode) {
            if (choice) {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_singlemode_yes", "1.0");
            } else {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_singlemode_no", "1.0");
            }
        } else {
            if (choice) {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_multimode_yes", "1.0");
            } else {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_multimode_no", "1.0");
            }
        }
        if (neverAsk) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_mode_popup_never", "1.0");
        }
    }

    private void applyMode(int mode) {
        if (finished) {
            return;
        }
        // The backend is switched only when the chosen mode differs from the current one; the mode
        // is then saved in settings.
        if (currentMode != mode) {
            currentMode = mode;
            DetectEngine.setBackend(mode);
        }
        DetectSettings.setDetectMode(mode);
        dismissPopup();
        showProgress(false);
        // finished is set before the tasks run, so a task calling back into the controller sees
        // the mode as settled.
        finished = true;
        for (Runnable runnable : pendingTasks) {
            runnable.run();
        }
        pendingTasks.clear();
    }

    public void applyDefaultMode() {
        // Acts only while auto-detection is still pending; it applies the saved mode and stops the
        // decoder.
        if (modeEnabled && !finished) {
            applyMode(DetectSettings.detectMode);
            releaseDetector();
        }
    }

    public boolean addPendingTask(Runnable runnable) {
        // Queues the task and shows a loading dialog only before the vote has begun; a false
        // return tells the caller the task was not queued.
        if (modeEnabled && !detecting && !finished) {
            pendingTasks.add(runnable);
            showProgress(true);
            return true;
        }
        return false;
    }

    private void showProgress(boolean show) {
        // The dialog is created lazily and discarded on dismiss, so each later show makes a new
        // one.
        if (progressDialog == null && show) {
            progressDialog = new TimeoutLoadingDialog(activity);
        }
        if (show) {
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private final DetectDecoder.FrameFilter detectCallback = new DetectDecoder.FrameFilter() {
        private int skipped = 0;

        @Override
        public boolean needsFrame(long pts) {
            // skip 1/10 frames
            boolean skip = skipped % 10 == 0;
            // The counter counts calls, so calls 0, 10, 20 and so on return false and nine of
            // every ten frames are processed.
            skipped++;
            return !skip;
        }

        @Override
        public void onEnd() {
            // When the decoder reaches its end, the same stop, release and vote sequence runs on
            // whatever results were recorded.
            frameDetector.markInputEnded();
            releaseDetector();
            ThreadUtils.runOnUi(() -> checkDetectResult());
        }
    };
}
