/*
 * Adds shared behaviour for the video edit panels on top of EditPanel's lazy inflate and show/hide
 * steps. The EditPanel steps are routed to simpler hooks: inflation adds the view to the
 * activity's panel container, initView runs onInit, showing runs onShow, and hiding runs onHide
 * and then clears the toast. It also builds a spotlight overlay over the multi-face or multi-body
 * button, the overlay's rects and the toast. It reports how many faces or bodies are detected at
 * the player's time. It can also hide a view after a delay that clearPending can cancel.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.SpotlightOverlayView;

import java.util.List;

public abstract class BaseEditPanel extends EditPanel {
    /**
     * Set when hideView schedules a hide and left set after the hide runs, so later hideView calls
     * do nothing until clearPending resets it.
     */
    private boolean hideStarted;
    /**
     * True from showHighlight until the spotlight overlay is dismissed.
     */
    protected boolean highlightShowing = false;

    public BaseEditPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Resetting the flag also makes a pending hideView task skip its hide when it runs.
     */
    protected void clearPending() {
        hideStarted = false;
    }

    protected void onFrameChanged(long timeUs) {

    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    protected void showHighlight(int type, String text) {
        showHighlight(type, text, true);
    }

    protected void showHighlight(int type, String text, boolean doReport) {
        activity.showToast(true, text);
        highlightShowing = true;
        // Type 0 highlights the multi-face button; any other value highlights the multi-body
        // button.
        ImageView startView = type == 0 ? activity.getMultiFaceButton() : activity.getMultiBodyButton();
        SpotlightOverlayView overlayView = new SpotlightOverlayView(activity);
        SpotlightOverlayView.HighlightBuilder highlightBuilder = new SpotlightOverlayView.HighlightBuilder();
        highlightBuilder.setView(startView, SpotlightOverlayView.ShapeType.Circle);
        highlightBuilder.setScale(0.76f);
        overlayView.addHighlight(highlightBuilder.getHighlight());
        // Touches outside the highlights are passed on to the activity's overlay view.
        overlayView.setOnTouchOutsideListener((x, y) -> activity.getOverlayView().handleOutsideTouch(x, y));
        overlayView.show();
        overlayView.setOnDismissListener(() -> {
            highlightShowing = false;
            activity.showToast(false, null);
            onDismissed();
        });
        // A zero delay runs this second set of highlights on a later pass of the overlay view's
        // message queue, after show() has returned. It is skipped if the panel became unavailable
        // or the overlay was dismissed in the meantime.
        activity.getOverlayView().postDelayed(() -> {
            if (isUnavailable() || !overlayView.isShowing()) {
                return;
            }
            List<RectF> rects = activity.getOverlayView().getFormatRects();
            SpotlightOverlayView.HighlightListBuilder listBuilder = new SpotlightOverlayView.HighlightListBuilder();
            listBuilder.addRects(rects);
            overlayView.addHighlights(listBuilder.getHighlights());

            SpotlightOverlayView.HighlightBuilder builder = new SpotlightOverlayView.HighlightBuilder();
            // The toast gets a rounded rectangle that ignores touches and does not dismiss the
            // overlay when clicked.
            builder.setView(activity.getToastView(), SpotlightOverlayView.ShapeType.Rectangle);
            builder.setRadius(ScreenUtils.dpToPx(10.0f));
            builder.setDismissOnClick(false);
            builder.setIgnoreTouch(true);
            overlayView.addHighlight(builder.getHighlight());
            overlayView.invalidate();
        }, 0);
    }

    // reports whether one or several bodies (or faces) are detected at the current time
    protected void reportDetectCount(boolean body) {
        if (body) {
            // Index 0 of the array is read as the count: 2 reports multiple, 1 reports single, 0
            // reports nothing, and a null array reports single.
            float[] bodyInfo = FaceDataUtils.getBodyCoords(player.getCurrentTimeUs());
            boolean multiple = bodyInfo != null && bodyInfo[0] > 1.0f;
            // nothing is reported when none was detected
            if (bodyInfo == null || bodyInfo[0] != 0.0f) {
                if (multiple) {
                    EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody", "1.0");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp", "v_subpage_singlebody", "1.0");
                }
            }
        } else {
            float[] faceInfo = FaceDataUtils.getFaceCoords(player.getCurrentTimeUs());
            boolean multiple = faceInfo != null && faceInfo[0] > 1.0f;
            if (faceInfo == null || faceInfo[0] != 0.0f) {
                if (multiple) {
                    EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multipleface", "1.0");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp", "v_subpage_singleface", "1.0");
                }
            }
        }
    }

    private void onCloseExtra() {
    }

    @Override
    public boolean handleBack() {
        // Returning true consumes the back press; otherwise EditPanel's default result applies.
        if (isBlocked()) {
            return true;
        }
        return super.handleBack();
    }

    @Override
    public void onClose() {
        super.onClose();
        onCloseExtra();
    }

    @Override
    protected void onHiding() {
        setSubPageState(false);
        super.onHiding();
    }

    @Override
    protected void onHidden() {
        // Runs after the view is already GONE: the subclass hook runs first, then the toast is
        // hidden.
        super.onHidden();
        onHide();
        activity.showToast(false, null);
    }

    private void setSubPageState(boolean isSideOptionPanelVisible) {
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        setSubPageState(true);
    }

    protected void onDismissed() {
    }

    private boolean isBlocked() {
        return false;
    }

    protected void setCropRect(RectF rect) {
    }

    protected void hideView(View view) {
        hideView(view, null);
    }

    protected void hideView(View view, Runnable callback) {
        // Only one hide can be pending at a time; calls made while the flag is set are dropped.
        if (hideStarted) {
            return;
        }
        hideStarted = true;
        // After 300 ms the view becomes INVISIBLE and the callback runs. Nothing happens if the
        // panel is unavailable or clearPending reset the flag. If the view is null, the callback
        // is skipped as well.
        ThreadUtils.postDelayed(() -> {
            if (isUnavailable()) {
                return;
            }
            if (hideStarted) {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        }, 300L);
    }

    // Hooks of the video panels, run from the EditPanel steps.
    @Override
    protected void initView() {
        onInit();
    }

    @Override
    protected void onInflated() {
        addPanelView();
    }

    @Override
    protected void onShown() {
        onShow();
    }

    protected void onInit() {
    }

    /** Adds the inflated view to the activity's panel container. */
    protected void addPanelView() {
        // Runs once per inflation, because createView only inflates while view is null.
        activity.getPanelContainer().addView(view);
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected String getText(int resId) {
        return getString(resId);
    }

    protected void showTip(int type, String text) {
        showHighlight(type, text);
    }

    /** Enables or disables the panel's own controls. */
    protected void setInteractive(boolean enabled) {
        // Only the root view's enabled state changes; child views keep their own enabled state.
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
