/*
 * Base for panels that detect faces or bodies on the preview frame, let the user pick or draw a
 * region, zoom to it, and save the result as an activity step. onShowComplete starts a session
 * with a fresh id, builds the round and binds the cancel, confirm, extra and multi buttons.
 * runDetect and detectWithRect capture a frame and run detection. A shared detectCounter decides
 * whether a finished run may call onDetectComplete or was superseded. Confirming saves through
 * expandToScreen only when editSteps has entries, while back press rolls state back to the id kept
 * by onCloseRequest. Subclasses supply the views, the round and the per-id state through the
 * abstract methods, and react through the empty hooks.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.collection.ArraySet;
import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.TutorialConfigs;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.helper.TutorialStatusStore;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ImageMatrixController;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.FrameSelectView;
import com.calvinia.muscle.editor.view.SpotlightOverlayView;
import com.calvinia.muscle.editor.view.SpotlightOverlayView.HighlightBuilder;
import com.calvinia.muscle.editor.view.SpotlightOverlayView.ShapeType;
import com.calvinia.muscle.editor.view.TipToast;

import java.util.Set;

public abstract class FaceDetectPanel<E extends RoundBaseInfo> extends BaseImagePanel {
    private static final String TAG = "o6";
    /**
     * Holds each detection type passed to detectWithRect, at most once per type. releaseDetectIds
     * replays each type through applyLevel when the panel hides.
     */
    private final Set<Integer> pendingDetectIds = new ArraySet<>(10);
    private TimeoutLoadingDialog loadingDialog;
    /**
     * Undo stack for this panel session only. canUndo and updateUndoRedo read it, and both
     * cancelEditStep and finishEditStep clear it.
     */
    protected final StepStacker<FuncStep> editSteps = new StepStacker<>();

    /**
     * Set true when createRectSelector shows its view and false in that view's dismiss listener.
     */
    protected boolean rectSelecting;
    private TipToast topTip;
    private SpotlightOverlayView detectingView;  // 识别中遮罩View

    /**
     * -1 means no session. onShowComplete assigns a new id, and onCloseRequest moves it into
     * previousId and resets it to -1.
     */
    private int currentId = -1;
    private int previousId = -1;
    /**
     * Measured by each successful detection. runDetect shows the recognizing overlay only when
     * this exceeds 300 ms, so the 1000 ms default makes the first automatic run animate.
     */
    private long lastDetectDuration = 1000;  // 默认1000ms
    /**
     * Generation token bumped by every detect start and every overlay cancel tap. Callbacks
     * compare their captured copy, so a stale run only calls applyLevel instead of
     * onDetectComplete.
     */
    private int detectCounter;

    public FaceDetectPanel(ImageEditActivity activity) {
        super(activity);
    }

    private void clearMultiClickListener() {
        activity.getImageView().setOnClickListener(null);
    }

    private void releaseDetectIds() {
        // Uses currentId as it stands at hide time, paired with each recorded detection type.
        for (Integer id : pendingDetectIds) {
            activity.getFaceFeature().applyLevel(currentId, id);
        }
    }

    /**
     * The step is completed later: expandToScreen's onSaved attaches the saved image path and size
     * before pushing it to the activity.
     */
    protected RoundStep createStep() {
        return new RoundStep(getEditType(), getEditRound(), null);
    }

    protected void slideDown() {
        if (previewController == null) {
            return;
        }
        // No-op until a preview controller exists.
        previewController.reapplyPreview();
    }

    private EditRound<E> editRound;

    /**
     * Created lazily for the current id and dropped in onHidden, so each session builds its own
     * round. Calling this while currentId is -1 builds a round for -1.
     */
    protected EditRound<E> getEditRound() {
        if (editRound == null) {
            editRound = createRound(getCurrentId());
        }
        return editRound;
    }

    public int getCurrentId() {
        return currentId;
    }

    protected void dismissDetectingView() {
        if (detectingView != null) {
            detectingView.dismiss();
            detectingView = null;
        }
    }

    protected boolean canUndo() {
        // A pointer at 0 or above means at least one step exists. onTouchOutside uses this to
        // close without saving when nothing was edited.
        return editSteps.currentPointer() >= 0;
    }

    // 取消编辑步骤
    protected void cancelEditStep() {
        editSteps.clear();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_back", "1.1");
    }

    // 完成编辑步骤
    protected void finishEditStep() {
        // The donewithedit event is reported only when steps exist, and it must run before the
        // clear below; the plain done event is always reported.
        if (editSteps.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_donewithedit", "1.1");
        }
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_done", "1.1");
        editSteps.clear();
    }

    protected void resetEditRound() {
        // The subclass restores per-id state first, then a fresh round replaces the old one while
        // the id stays the same.
        prepareForId(getCurrentId());
        editRound = createRound(getCurrentId());
    }

    protected void setMultiSelected(boolean selected) {
        activity.getImageView().setSelected(selected);
    }

    protected void endFocusAnim() {
        // Re-enables touch and hides the renderer layer; zoomToRect calls this only when its
        // animation reports finished.
        activity.getTouchHandler().setTouchEnabled(true);
        if (multiRenderer != null) {
            multiRenderer.setLayerVisible(false);
        }
    }

    protected void beginFocusAnim() {
        // Blocks touch and shows the renderer layer for the length of a zoom animation.
        activity.getTouchHandler().setTouchEnabled(false);
        if (multiRenderer != null) {
            multiRenderer.setLayerVisible(true);
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        // Edge clamping goes off, pending detection levels are applied, and the round is dropped
        // so the next show starts clean.
        setEditorTouchable(false);
        releaseDetectIds();
        clearEditRound();
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        // The id must exist before getEditRound, otherwise the round would be built for -1;
        // listeners are bound afterwards.
        generateCurrentId();
        getEditRound();
        setEditorTouchable(true);
        bindCancelClick();
        bindConfirmClick();
        bindExtraClick();
        bindMultiToggleClick();
    }

    /**
     * 保存当前编辑结果，完成后回调是否成功。
     *
     * @param successCallback 成功回调
     */
    private void expandToScreen(Consumer<Boolean> successCallback) {
        // Value taken before saving; onSaved calls incrementCounter(true) only if the edit
        // count still equals it, while onFail always does.
        final int cntIdBeforeSave = activity.incrementCounter(false);
        // Built before the asynchronous save starts; onSaved fills in its image.
        final RoundStep step = createStep();
        // Each callback returns at once if the activity is gone, and then successCallback is not
        // called. Failure reports false and success is signalled through the preview load in
        // onBitmap.
        activity.getBodyFeature().saveWithCallback(new ImageSaver.SaveCallback() {
            @Override
            public void onFail(int code) {
                if (isActivityGone()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Code 1 shows the storage error, 2 the memory error, and any other code the
                    // generic failure text.
                    if (code == 1) {
                        ToastUtils.show(getString(R.string.image_save_storage_error));
                    } else if (code == 2) {
                        ToastUtils.show(getString(R.string.image_save_memory_error));
                    } else {
                        ToastUtils.show(getString(R.string.image_save_image_failed));
                    }
                    activity.incrementCounter(true);
                    successCallback.accept(false);
                });
            }

            @Override
            public void onBitmap(Bitmap bitmap, int cw, int ch) {
                if (isActivityGone()) {
                    return;
                }
                if (previewController != null) {
                    // The caller's callback rides on the preview load, so the confirm flow resumes
                    // once the bitmap is shown. With no preview controller it is not called from
                    // here.
                    previewController.loadWithCallback(bitmap, successCallback);
                }
            }

            @Override
            public void onSaved(String path, int cw, int ch) {
                if (isActivityGone()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Runs on the UI thread so the step push and button refresh touch views
                    // safely.
                    step.roundImage = new RoundStep.RoundImage(path, cw, ch);
                    activity.pushStep(step);
                    activity.updateStepButtons();
                    if (cntIdBeforeSave == activity.getEditCount()) {
                        activity.incrementCounter(true);
                    }
                });
            }
        });
    }

    protected void removeSeekBar(AdjustSeekBar seekBar) {
        // A null seek bar is ignored.
        if (seekBar != null) {
            activity.getContentLayout().removeView(seekBar);
        }
    }

    protected void showRecognizing(int recognizeType) {
        showDetectingDialog(recognizeType, getRecognizingText(recognizeType));
    }

    protected void setButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's layout space.
        int state = visible ? View.VISIBLE : View.INVISIBLE;
        activity.getImageView().setVisibility(state);
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        // Hides and unbinds the image button, then moves currentId into previousId so
        // onBackPressed can roll back to it.
        setButtonVisible(false);
        clearMultiClickListener();
        backupCurrentId();
    }

    /**
     * A null rect means automatic full-frame detection and a non-null rect is a user-drawn region.
     * Animate shows the recognizing overlay. Results reach onDetectComplete only if no newer
     * detect or cancel bumped detectCounter meanwhile.
     */
    protected final void detectWithRect(int recognizeType, Rect rect, boolean animate) {
        if (multiRenderer == null) {
            return;
        }
        pendingDetectIds.add(recognizeType);
        ++detectCounter;
        // Captured copy that the callbacks compare against the live counter to spot superseded
        // runs.
        final int counter = detectCounter;
        // 记录识别开始的时间
        final long firstStartTime = System.currentTimeMillis();
        if (animate) {
            showRecognizing(recognizeType);
        }
        multiRenderer.createSourceFilter().captureFrameBuffer(new MaskCaptureRenderer.FrameCallback() {
            @Override
            protected void onFrameSized(int width, int height, int rotation) {
                // Runs once the captured frame size is known; a return of -1 marks a failed
                // detection.
                int featureId = activity.getFaceFeature().detect(recognizeType, getCurrentId(), width, rect);
                if (featureId != -1) {
                    lastDetectDuration = System.currentTimeMillis() - firstStartTime;
                    // 手动框选识别时至少展示800ms
                    final long delay = rect != null ? 800 - lastDetectDuration : 0;
                    if (isInactive()) {
                        return;
                    }
                    // A newer run or a cancel happened during detection, so only the level for
                    // this type is applied and the overlay is closed, with no completion.
                    if (counter != detectCounter) {
                        activity.getFaceFeature().applyLevel(getCurrentId(), recognizeType);

                        // 关闭全屏识别
                        ThreadUtils.runOnUiThread(() -> {
                            if (isInactive()) {
                                return;
                            }
                            dismissDetectingView();
                        });
                        return;
                    }
                    // 关闭全屏识别
                    ThreadUtils.runDelayed(() -> {
                        // Checked again after the delay, because the panel may close or a cancel
                        // tap may bump the counter while waiting.
                        if (isInactive()) {
                            return;
                        }
                        dismissDetectingView();
                        if (counter != detectCounter) {
                            activity.getFaceFeature().applyLevel(getCurrentId(), recognizeType);
                            return;
                        }
                        onDetectComplete(rect != null);
                    }, delay);
                } else {
                    // A failed detection is logged, the overlay is closed and completion still runs.
                    Log.e(TAG, "detect error, id= " + featureId);
                    ThreadUtils.runOnUiThread(() -> {
                        if (isInactive()) {
                            return;
                        }
                        dismissDetectingView();
                        // Only the latest run reports completion; a stale failed run just closes
                        // the overlay.
                        if (counter == detectCounter) {
                            onDetectComplete(rect != null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancel and confirm views get listeners and highlights directly, so they must be non-null;
     * the extra view may be null.
     */
    protected abstract View getCancelView();

    protected abstract View getConfirmView();

    protected abstract View getExtraView();

    protected void onExtraClick() {

    }

    private void setEditorTouchable(boolean touchable) {
        // Toggles edge clamping on the touch handler: true on show, false on hide.
        activity.getTouchHandler().setClampEdges(touchable);
    }

    protected void showLoadingDialog(boolean show) {
        // The dialog is created lazily, and repeated show calls reuse it. Hiding dismisses and
        // drops it, so the next show builds a new one.
        if (show && loadingDialog == null) {
            loadingDialog = new TimeoutLoadingDialog(activity);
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

    // 关闭且无论是否有改动都不保存
    @Override
    protected final void onBackPressed() {
        // The hook runs first, then the base close, then prepareForId with the id saved by the
        // last onCloseRequest. All steps are discarded without saving.
        onBeforeCancel();
        super.onBackPressed();
        prepareForId(previousId);
        activity.incrementCounter(true);
        activity.updateStepButtons();
        cancelEditStep();
    }

    @Override
    protected final void onTouchOutside() {
        // Three outcomes. If the pro view is showing and the media is not using a model, billing
        // opens and the panel stays. With no steps it closes at once. Otherwise it saves first and
        // closes only on success.
        onBeforeConfirm();
        if (activity.getProView().isShowing() && !activity.getEditMedia().useModel) {
            activity.openVipBilling();
            return;
        }
        // 未进行任何编辑，直接关闭页面
        if (!canUndo()) {
            super.onTouchOutside();
            activity.incrementCounter(true);
            activity.updateStepButtons();
            return;
        }
        // 保存编辑结果后关闭
        showLoadingDialog(true);
        // The activity is checked both before and inside the UI post, since it may finish in
        // between. A failed save hides the dialog and leaves the panel open.
        expandToScreen(success -> {
            if (isActivityGone()) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (isActivityGone()) {
                    return;
                }
                showLoadingDialog(false);
                if (!success) {
                    return;
                }
                onAfterConfirm();
                // The qualified super call reaches the base close; a plain call inside the lambda
                // would re-enter this override.
                FaceDetectPanel.super.onTouchOutside();
                finishEditStep();
            });
        });
    }

    private void generateCurrentId() {
        currentId = IdGenerator.genId();
    }

    private void clearEditRound() {
        editRound = null;
    }

    private void backupCurrentId() {
        // Runs from onCloseRequest; -1 marks that no session is active.
        previousId = currentId;
        currentId = -1;
    }

    // 点击事件
    private void bindConfirmClick() {
        // The confirm button follows the same path as touching outside.
        getConfirmView().setOnClickListener(v -> {
            onTouchOutside();
        });
    }

    private void bindCancelClick() {
        // The cancel button follows the same path as the back press.
        getCancelView().setOnClickListener(v -> {
            onBackPressed();
        });
    }

    private void bindMultiToggleClick() {
        activity.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps inside the 200 ms throttle window are dropped.
                if (ActionThrottle.checkWithin(200)) {
                    return;
                }
                // Read before onMultiToggle, so subclasses receive the state from before the tap.
                boolean selected = activity.getImageView().isSelected();
                onMultiToggle(selected);
                // Reported only when going from unselected. The tag is set by updateMultiIcon,
                // with 0 for the face event and 1 for the body event; a non-Integer tag would fail
                // the cast.
                if (!selected && activity.getImageView().getTag() != null) {
                    if ((int) activity.getImageView().getTag() == 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_multipleface_click", "1.1");
                    } else if ((int) activity.getImageView().getTag() == 1) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_multiplebody_click", "1.1");
                    }
                }
            }
        });
    }

    protected void onMultiToggle(boolean selected) {
    }

    private void bindExtraClick() {
        View extraView = getExtraView();
        if (extraView == null) {
            return;
        }
        extraView.setOnClickListener(v -> {
            if (ActionThrottle.checkWithin(200)) {
                return;
            }
            onExtraClick();
        });
    }

    protected void onBeforeCancel() {

    }

    protected void onBeforeConfirm() {

    }

    protected void onAfterConfirm() {

    }

    protected void onDetectCancelled() {

    }

    protected void onFocusUpdated() {

    }

    /**
     * Called lazily by getEditRound and again by resetEditRound, always with the current id.
     */
    protected abstract EditRound<E> createRound(int currentId);

    /**
     * Receives the current id from resetEditRound and the previous session's id from
     * onBackPressed.
     */
    protected abstract void prepareForId(int targetId);

    protected void onDetectComplete(boolean extraMode) {
    }

    protected void showDetectingDialog(int recognizeType, String tipText) {
        SpotlightOverlayView overlayView = new SpotlightOverlayView(activity, R.layout.view_image_detecting);
        overlayView.show();
        detectingView = overlayView;
        ((TextView) overlayView.findViewById(R.id.tvTip)).setText(tipText);
        // The counter bump makes any in-flight run count as stale. Clicking the cancel view then
        // runs onBackPressed, so cancelling recognition also closes the panel.
        detectingView.findViewById(R.id.tvBtnCancel).setOnClickListener(v -> {
            detectCounter++;
            activity.getFaceFeature().applyLevel(getCurrentId(), recognizeType);
            dismissDetectingView();
            onDetectCancelled();
            getCancelView().callOnClick();
        });
    }

    protected void zoomToFirst(int recognizeType) {
        zoomToFirst(recognizeType, 1.8f);
    }

    protected void highlightView(SpotlightOverlayView overlayView, View view, float scale) {
        // Skips when either view is missing or the overlay or panel is hidden.
        if (view == null || overlayView == null || !overlayView.isShowing() || !isVisible()) {
            return;
        }
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // The circle is centred on the view's middle in screen coordinates and has a 70 dp radius
        // before scaling.
        float x = xy[0] + view.getWidth() * 0.5f;
        float y = xy[1] + view.getHeight() * 0.5f;
        HighlightBuilder builder = new HighlightBuilder();
        builder.setView(view, ShapeType.Circle);
        builder.setCircle(new PointF(x, y), ScreenUtils.dpToPx(70));
        builder.setScale(scale);
        builder.into(overlayView);
        overlayView.invalidate();
    }

    protected FrameSelectView createRectSelector(int detectionId, float[] facePoints, boolean needConfirm) {
        // detectionId 0 takes rects from getBodyRectsDefault and others from getFaceRects.
        // zoomToFirst and zoomToIndex use the same mapping, so indexes agree.
        final boolean detectFace = detectionId == 0;
        RectF[] rects;
        if (detectFace) {
            rects = PoseUtils.getBodyRectsDefault(facePoints);
        } else {
            rects = PoseUtils.getFaceRects(facePoints);
        }
        if (rects == null) {
            return null;
        }
        // -1 preselects nothing when no confirmation is needed. Otherwise the stored face or body
        // choice is preselected.
        final int selectIndex = !needConfirm ? -1 : (detectFace ? EditStatus.selectedFace : EditStatus.selectedBody);
        // 预览区域的位置
        final int[] xy = ScreenUtils.getLocationOnScreen(activity.getSurfaceView());
        Size scaledSize = activity.getTouchHandler().getScaledSize();
        final float ox = activity.getTouchHandler().viewWidth;
        final float oy = activity.getTouchHandler().viewHeight;
        // Centres the scaled image in the view. Example: surface at screen (0, 200), view
        // 1080x1500 and scaled image 1080x1200 give x 0 and y 350, so the frame spans 0,350 to
        // 1080,1550.
        final float x = xy[0] + (ox - scaledSize.getWidth()) * 0.5f;
        final float y = xy[1] + (oy - scaledSize.getHeight()) * 0.5f;
        // 预览区域
        final RectF frameRect = new RectF(x, y, x + scaledSize.getWidth(), y + scaledSize.getHeight());
        // 创建矩形选择View
        final FrameSelectView selectView = new FrameSelectView(activity);
        selectView.setFrameRect(frameRect);
        selectView.setFaceType(detectFace);
        selectView.setSelectRectIndex(selectIndex);
        selectView.setRects(rects);
        // 关闭矩形的触摸监听
        selectView.setEnableTouchListen(false);
        // 关闭按钮
        if (getCancelView().isShown()) {
            HighlightBuilder builder = new HighlightBuilder();
            builder.setView(getCancelView(), ShapeType.Rectangle);
            builder.setScale(0.69f);
            builder.setRadius(ScreenUtils.dpToPx(6));
            selectView.addHighlight(builder.getHighlight());
            selectView.invalidate();
        }
        // Extra按钮
        if (getExtraView() != null && getExtraView().isShown()) {
            HighlightBuilder builder = new HighlightBuilder();
            builder.setView(getExtraView(), ShapeType.Rectangle);
            builder.setScale(0.69f);
            builder.setRadius(ScreenUtils.dpToPx(6));
            // Unlike the other highlights here, this one is explicitly kept from dismissing the
            // selector on click.
            builder.setDismissOnClick(false);
            selectView.addHighlight(builder.getHighlight());
            selectView.invalidate();
        }
        // 关闭MultiView
        if (needConfirm) {
            // The image button stays unclickable until the dismiss listener below restores it.
            activity.getImageView().setClickable(false);
            HighlightBuilder builder = new HighlightBuilder();
            builder.setView(activity.getImageView(), ShapeType.Circle);
            builder.setScale(0.76f);
            selectView.addHighlight(builder.getHighlight());
            // 确认按钮
            if (getConfirmView().isShown()) {
                HighlightBuilder builder2 = new HighlightBuilder();
                builder2.setView(getConfirmView(), ShapeType.Rectangle);
                builder2.setScale(0.69f);
                builder2.setRadius(ScreenUtils.dpToPx(6));
                selectView.addHighlight(builder2.getHighlight());
                selectView.invalidate();
            }
        }
        selectView.show();
        // 提示文本
        final TextView tvTip = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_edit_tip, null);
        tvTip.setText(getString(detectFace ? R.string.choose_face_tip : R.string.choose_body_tip));
        tvTip.setTag("tip");
        final int[] bottom = ScreenUtils.getLocationOnScreen(activity.getBottomLayout());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Uses the bottom layout's screen y minus 50 dp as the tip's top margin inside the
        // selector.
        params.topMargin = bottom[1] - ScreenUtils.dpToPx(50);
        selectView.addView(tvTip, params);
        // 有效的选择范围
        final int[] vxy = ScreenUtils.getLocationOnScreen(activity.getSurfaceView());
        // Width comes from the surface view, but height comes from the preview height.
        selectView.setValidRect(new RectF(vxy[0], vxy[1], vxy[0] + activity.getSurfaceView().getWidth(), vxy[1] + previewController.getPreviewHeight()));
        selectView.setRectSelectListener(index -> {
            setButtonVisible(true);
            onRectSelected(index);
        });
        // Undoes the state set below: clickable image button, rectSelecting and the multi
        // selection.
        selectView.setOnDismissListener(() -> {
            activity.getImageView().setClickable(true);
            rectSelecting = false;
            onRectsCleared();
            setMultiSelected(false);
        });
        setMultiSelected(true);
        // Buttons are shown now only when a confirmation is needed; otherwise they appear once a
        // rect is picked.
        setButtonVisible(needConfirm);
        rectSelecting = true;
        onRectsShown();
        return selectView;
    }

    protected void zoomToFirst(int recognizeType, float scale) {
        float[] data;
        if (recognizeType == 0) {
            data = FaceDataManager.getInstance().getFaceData(currentId);
        } else {
            data = FaceDataManager.getInstance().getBodyData(currentId);
        }
        // Zooms only when data exists and its first value is exactly 1.0. The first rect is scaled
        // by the given factor and the zoom is capped at 3.
        if (data != null && data[0] == 1.0f) {
            RectF[] rects;
            if (recognizeType == 0) {
                rects = PoseUtils.getBodyRectsDefault(data);
            } else {
                rects = PoseUtils.getFaceRects(data);
            }
            if (rects != null) {
                zoomToRect(FloatUtils.scaleRect(rects[0], scale), 3.0f);
            }
        }
    }

    protected void zoomToIndex(int recognizeType, int index) {
        zoomToIndex(recognizeType, index, 1.8f);
    }

    protected void zoomToIndex(int recognizeType, int index, float scale) {
        float[] data;
        if (recognizeType == 0) {
            data = FaceDataManager.getInstance().getFaceData(currentId);
        } else {
            data = FaceDataManager.getInstance().getBodyData(currentId);
        }
        // The index is checked against the raw data length here and against the rect count below.
        // Unlike zoomToFirst, the first value is not checked.
        if (data != null && index < data.length && index >= 0) {
            RectF[] rects;
            if (recognizeType == 0) {
                rects = PoseUtils.getBodyRectsDefault(data);
            } else {
                rects = PoseUtils.getFaceRects(data);
            }
            if (rects != null && index < rects.length) {
                zoomToRect(FloatUtils.scaleRect(rects[index], scale), 3.0f);
            }
        }
    }

    protected final void zoomToRect(RectF rect, float maxScale) {
        ImageMatrixController touchHandler = activity.getTouchHandler();
        // Without an image the touch handler takes its layout from the renderer's viewport, so the
        // animation has a size to work with.
        if (!touchHandler.hasImage()) {
            int[] viewport = multiRenderer.createSourceFilter().getViewport();
            touchHandler.setLayoutSize(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        if (isInactive()) {
            return;
        }
        beginFocusAnim();
        // Each update pushes the handler's mapped points to the renderer as vertices, and touch
        // comes back only when finished is true.
        touchHandler.animateToRect(rect, maxScale, finished -> {
            if (isInactive()) {
                return;
            }
            multiRenderer.createSourceFilter().queueVertices(touchHandler.getMappedPoints());
            onFocusUpdated();
            if (finished) {
                endFocusAnim();
            }
        });
    }

    protected void loadRoundImage(String path, int width, int height) {
        loadRoundImage(path, width, height, true);
    }

    protected void loadRoundImage(String path, int width, int height, boolean flag) {
        if (previewController == null) {
            return;
        }
        showLoadingDialog(true);
        // Refreshes the preview whatever the load result, then hides the dialog on the UI thread.
        previewController.loadWithCallback(path, success -> {
            if (isActivityGone()) {
                return;
            }
            previewController.refresh();
            activity.runOnUiThread(() -> showLoadingDialog(false));
        });
    }

    protected void onRectSelected(int selectIndex) {
    }

    protected void onRectsShown() {
    }

    protected void onRectsCleared() {
    }

    protected String getRecognizingText(int recognizeType) {
        if (recognizeType == 0) {
            return getString(R.string.subpage_facerecognition_ing);
        } else if (recognizeType == 1) {
            return getString(R.string.subpage_bodyrecognition_ing);
        }
        // Types other than 0 and 1 fall back to the body text.
        return getString(R.string.subpage_bodyrecognition_ing);
    }

    protected void deselectMulti() {
        activity.getImageView().setSelected(false);
    }

    protected String getRecognitionFailText(int detectType) {
        return getString(detectType == 0 ? R.string.subpage_photofacerecognition_fail : R.string.subpage_photobodyrecognition_fail);
    }


    protected void updateUndoRedo() {
        // The undo button follows hasCurrent and the redo button follows hasNext.
        activity.setUndoRedoEnabled(editSteps.hasCurrent(), editSteps.hasNext());
    }

    protected void showSwitchTip(int detectionId) {
        // The stored selection is zero-based, so selectedFace 0 shows as 1.
        showToast(true, detectionId == 0 ? String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1)
                : String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1));
    }

    protected void updateMultiIcon(int detectionId) {
        if (detectionId == 0) {
            activity.getImageView().setImageResource(R.drawable.selector_multi_face);
            // This tag is what bindMultiToggleClick reads to pick the analytics event.
            activity.getImageView().setTag(0);
        } else if (detectionId == 1) {
            activity.getImageView().setImageResource(R.drawable.selector_multi_body);
            activity.getImageView().setTag(1);
        }
    }

    protected DetectFrameView createDetectDialog(int recognizeType) {
        if (multiRenderer == null) {
            return null;
        }
        // 矩形框位置存在偏移，imageRect是以编辑区域为原点的位置。
        final int statusBarHeight = activity.getSurfaceScreenY();
        // Mapped coordinates start at the edit area, so the surface's screen y is added. For
        // example, a top of 100 with the surface at y 80 becomes 180.
        RectF imageRect = activity.getTouchHandler().getMappedRect();
        imageRect.top += statusBarHeight;
        imageRect.bottom += statusBarHeight;

        SpotlightOverlayView overlayView = new DetectFrameView(activity, recognizeType == 0);
        // 添加高亮
        HighlightBuilder builder2 = new HighlightBuilder();
        builder2.setView(getCancelView(), ShapeType.Circle);
        overlayView.addHighlight(builder2.getHighlight());
        DetectFrameView overlayView2 = (DetectFrameView) overlayView;
        final boolean bodySelected = recognizeType != 0;
        // Body detection also highlights the confirm button; face detection highlights only
        // cancel.
        if (bodySelected) {
            // 确认按钮
            HighlightBuilder builder = new HighlightBuilder();
            builder.setView(getConfirmView(), ShapeType.Circle);
            overlayView2.addHighlight(builder.getHighlight());
        }
        overlayView2.setImageRect(imageRect);
        overlayView2.setTipText(getRecognitionFailText(recognizeType));
        overlayView2.show();
        overlayView2.findViewById(R.id.tvBtnDetect).setOnClickListener(v -> {
            // Starts a manual detection with the drawn rect and the overlay, then closes this
            // frame view.
            detectWithRect(recognizeType, overlayView2.getDetectRect(), true);
            overlayView2.dismiss();
        });
        return overlayView2;
    }

    protected void runDetect(int recognizeType) {
        // For example, a last run of 250 ms detects without the overlay, while the 1000 ms default
        // shows it.
        detectWithRect(recognizeType, null, lastDetectDuration > 300);
    }

    public void showToast(boolean bottom, String text) {
        showTopTip(bottom, text, 500);
    }

    public TipToast showTopTip(boolean bottom, String text, long duration) {
        // Built once; its vertical offset is the bottom layout's screen y minus 10 dp at creation
        // and is not recomputed on later calls.
        if (topTip == null) {
            topTip = new TipToast(activity);
            final int[] xy = new int[2];
            activity.getBottomLayout().getLocationOnScreen(xy);
            float oy = xy[1] - ScreenUtils.dpToPx(10);
            topTip.setOffsetY((int) oy);
        }
        topTip.show(text, duration);
        return topTip;
    }

    protected void addSeekBarToLayout(AdjustSeekBar seekBar) {
        View endDrawable = activity.getBinding().multiPersonImage;
        View startDrawable = activity.getBinding().btnContrast;
        // Width MATCH_CONSTRAINT fills the gap between multiPersonImage and btnContrast, with the
        // bar centred vertically on btnContrast.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.startToEnd = endDrawable.getId();
        params.endToStart = startDrawable.getId();
        params.topToTop = startDrawable.getId();
        params.bottomToBottom = startDrawable.getId();
        params.setMarginStart(ScreenUtils.dpToPx(10));
        params.setMarginEnd(ScreenUtils.dpToPx(10));
        activity.getContentLayout().addView(seekBar, params);
    }

    protected void showTutorialOnce(Tutorials tutorial) {
        if (tutorial == null) {
            return;
        }
        // A tutorial is marked only when the activity reports it shown, so a show that did not
        // happen is retried next time.
        if (TutorialStatusStore.isShown(tutorial.getTag())) {
            return;
        }
        boolean shown = activity.showTutorialDialog(TutorialConfigs.findTutorial(tutorial));
        if (shown) {
            TutorialStatusStore.markShown(tutorial.getTag());
        }
    }
}
