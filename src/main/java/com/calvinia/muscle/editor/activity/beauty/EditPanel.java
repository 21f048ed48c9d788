/*
 * Base for the edit activity's panels. A panel inflates its layout the first time it is made
 * visible, then switches the view between VISIBLE and GONE around a fixed order of hook calls.
 * setActive opens and closes the panel and changes visibility only when the active flag flips; the
 * state queries derive from that flag and the view's visibility. Subclasses supply the layout id
 * and initView, and may override the empty callbacks for playback, steps, gestures and purchase
 * events. release marks the panel released and calls onDestroy.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.video.player.VideoPlayer;

public abstract class EditPanel {
    /**
     * The default height of 125 dp is converted to pixels when the panel is constructed.
     */
    protected int panelHeight = ScreenUtils.dpToPx(125.0f);
    protected View view;
    protected EditActivity activity;
    protected VideoPlayer player;
    protected EditPreview preview;

    public EditPanel(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * preview is only replaced when the player's preview is an EditPreview; otherwise it keeps its
     * earlier value, which is null at first.
     */
    public void setPlayer(VideoPlayer player) {
        this.player = player;
        if (player != null && player.getPreview() instanceof EditPreview) {
            this.preview = (EditPreview) player.getPreview();
        }
    }

    protected abstract void initView();

    protected abstract int getLayoutId();

    protected void onInflated() {
    }

    protected void onShowing() {
    }

    protected void onShown() {
    }

    protected void onHiding() {
    }

    protected void onHidden() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    private void createView() {
        // With a layout id of 0 no view is ever inflated, so setVisible then does nothing.
        if (view == null && getLayoutId() != 0) {
            // Inflated with no parent; BaseEditPanel adds the view to the panel container in
            // onInflated.
            view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
            // initView runs right after inflation and before onInflated.
            initView();
            // Being clickable, the panel consumes taps on its own background.
            view.setClickable(true);
            onInflated();
        }
    }

    public boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public View getView() {
        return view;
    }

    public boolean hasView() {
        return view != null;
    }

    public boolean isVisible() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * True when the activity is finishing or destroyed, or when the view is not VISIBLE, including
     * before inflation; the delayed tasks check it before touching views.
     */
    public boolean isUnavailable() {
        return isActivityGone() || !isVisible();
    }

    public boolean canLeave() {
        return true;
    }

    public boolean handleBack() {
        return false;
    }

    public void onBackPressed() {
    }

    public void onBack() {
        activity.onSubPageBack();
    }

    public void onClose() {
        setVisible(false);
    }

    public void close() {
        setVisible(false);
    }

    public void onReset() {
    }

    public void onDone() {
    }

    public void onPlayTime(long timeUs) {
    }

    public void onPlayTimeChanged(long timeUs, int count) {
    }

    public void onPlaybackProgress(long frameUs, long startUs, long positionUs, long endUs, long durationUs) {
    }

    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
    }

    public void onTouch(MotionEvent event) {
    }

    public void onStepChanged(EditStep step) {
    }

    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
    }

    public void onMessage(String msg) {
    }

    public void onOptionSelected(int index) {
    }

    public void onSeekTime(long timeUs) {
    }

    public String getString(int resId) {
        // Returns an empty string when there is no activity.
        if (activity != null) {
            return activity.getResources().getString(resId);
        }
        return "";
    }

    public boolean isBusy() {
        return false;
    }

    public void onMenuChanged(int index) {
    }

    public void onDestroy() {
    }

    public void setVisible(boolean visible) {
        // Showing inflates the view on first use; hiding never inflates.
        if (visible) {
            createView();
        }
        if (view != null) {
            // Order matters: the view is made VISIBLE before onShowing and onShown. When hiding,
            // onHiding runs while the view is still visible, before it becomes GONE and onHidden
            // runs.
            if (visible) {
                view.setVisibility(View.VISIBLE);
                onShowing();
                onShown();
            } else {
                onHiding();
                view.setVisibility(View.GONE);
                onHidden();
            }
        }
    }

    public void onPreviewStart() {
    }

    public void onPreviewStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    // Members used by EditActivity and the video panels.
    protected boolean active;
    protected boolean released;

    public View getPanelView() {
        return view;
    }

    /** Opens (inflating on first use) or closes this panel as the current sub panel. */
    public void setActive(boolean active) {
        // Panels whose onShow marks themselves active again (Height, Slim, Legs) must not reopen.
        boolean changed = this.active != active;
        // For example, calling setActive(true) twice opens the panel once; the second call only
        // stores the same value.
        this.active = active;
        if (changed) {
            setVisible(active);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isOpened() {
        return active;
    }

    /**
     * True only when the panel is open and its view is VISIBLE; a GONE or uninflated view reads as
     * not showing.
     */
    public boolean isShowing() {
        return active && isVisible();
    }

    public boolean isHidden() {
        return !isShowing();
    }

    public boolean isInitialized() {
        return view != null;
    }

    public boolean isAttached() {
        // A panel's view stays in the container once added, so attached means open and shown.
        return isShowing();
    }

    public boolean isDetached() {
        return !isAttached();
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isDestroyed() {
        return released || isActivityGone();
    }

    public void release() {
        // The flag is set before onDestroy, so overrides already see isReleased() as true.
        released = true;
        onDestroy();
    }

    public void onCancel() {
        // Cancel is handled the same way as a back press.
        onBackPressed();
    }

    public void onSave() {
    }

    public void onTimeChanged(long timeUs) {
    }

    public boolean canTransform() {
        return true;
    }

    public void onGestureStart() {
    }

    public void onMatrixBegin() {
    }

    public void onMatrixChanged() {
    }

    public void onMatrixEnd() {
    }

    public void onMatrixModeChanged(int pointerCount) {
    }

    public void onEditApplied() {
    }

    public void onVipChanged() {
    }

    public void onUnlocked(String from) {
    }

    public void onBillingOpen() {
    }

    public boolean hasProEffect() {
        return false;
    }

    /** The pro tip shows while this panel is open with a pro effect in use. */
    public boolean isProTipShown() {
        return active && hasProEffect();
    }

    public void requestRender() {
        // Does nothing until setPlayer has supplied a player.
        if (player != null) {
            player.requestRender();
        }
    }
}
