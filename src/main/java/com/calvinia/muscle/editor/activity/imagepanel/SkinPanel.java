/*
 * Runs the skin-colour edit panel: a horizontal list of preset swatches, an on-image colour picker
 * that samples the rendered photo, a slide-up palette and an intensity seek bar. They all write
 * into the current round's RoundSkinInfo, which is kept in RoundPool. Each change calls
 * notifyParent so the preview re-renders, and committed changes become FuncSteps on editSteps for
 * undo and redo. updateHasSkin recomputes hasSkinEdits after edits, undo, redo and hiding. That
 * flag drives isBlocking and the activity's pro popup.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.SkinColorAdapter;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.binding.PanelEditSkinBinding;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.ColorPresets;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.filter.AbstractFilterPipeline;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundSkinInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.AnimationUtils;
import com.calvinia.muscle.editor.util.ColorUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ColorPickerView;
import com.calvinia.muscle.editor.view.shape.ColorPopupView;
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Specialises the face-detect panel for RoundSkinInfo rounds; views such as the picker, popup and
 * seek bar are created lazily and torn down in onHidden.
 */
public class SkinPanel extends FaceDetectPanel<RoundSkinInfo> {
    private SmartRecyclerView recyclerView;
    private ColorPickerView colorPickerView;
    private ColorPopupView colorPopupView;
    private SkinColorAdapter colorAdapter;
    /**
     * Snapshot of the edit info taken when the palette opens, so restorePaletteColor can roll back
     * colour previews.
     */
    private RoundSkinInfo paletteInfo;
    private AdjustSeekBar seekBar;
    /**
     * Cached result of computeHasSkin, read by isBlocking; stale until updateHasSkin runs again.
     */
    private boolean hasSkinEdits = false;

    public SkinPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // 28 is the type code this panel gives its own steps; onStepChanged, onStepsChanged and
        // pushSkinStep all compare against or use the same value.
        return 28;
    }

    @Override
    public void onStepChanged(RoundStep step) {
        // Steps of other edit types belong to other panels and are ignored here.
        if (step.editType != 28) return;

        redoStep(step);
        updateHasSkin();
    }

    @Override
    public void onStepsChanged(RoundStep step, RoundStep lastStep) {
        if (step.editType != 28) return;
        redoStep(step, lastStep);
        updateHasSkin();
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditSkinBinding.inflate(inflater, container, false);
    }

    /**
     * Despite its name, this only casts the generic binding to the skin panel binding, which every
     * view lookup in this class goes through.
     */
    protected PanelEditSkinBinding clearMultiClickListener() {
        return (PanelEditSkinBinding) binding;
    }

    @Override
    protected View getCancelView() {
        return clearMultiClickListener().btnCancel;
    }

    @Override
    protected View getConfirmView() {
        return clearMultiClickListener().btnDone;
    }

    @Override
    protected View getExtraView() {
        return clearMultiClickListener().btnTutorial;
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(Tutorials.SKIN);
    }

    @Override
    protected void onBeforeCancel() {
        // The analytics event is sent after the base cancel handling has run.
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_skin_back", "1.1");
    }

    @Override
    protected void onAfterConfirm() {
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        logDoneEvent();
    }

    @Override
    protected void onViewCreated() {
        // recyclerView must be assigned before initColorList, which sets its layout manager and
        // adapter.
        super.onViewCreated();
        recyclerView = clearMultiClickListener().skinColorsRecycler;

        initColorList();
        bindPaletteListener();
    }

    @Override
    protected EditRound<RoundSkinInfo> createRound(int id) {
        // The edit info shares the round's id, and the round is registered in RoundPool at once so
        // the renderer and has-skin checks can find it.
        EditRound<RoundSkinInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSkinInfo(round.id);
        RoundPool.getInstance().addSkinRound(round);
        return round;
    }

    @Override
    protected void onDetectComplete(boolean complete) {
        // After detection finishes, a portrait that has no segment path yet triggers another
        // detection run.
        super.onDetectComplete(complete);
        checkPortraitSegment();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        bindMultiToggleClick();
        setColorPickerShown(false);
        showColorPalette(false);
        refreshPortraitMask();
        updateHasSkin();
        previewController.runOnRenderer(() -> multiRenderer.getSkinColorRenderer().clearTarget());
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        syncIntensitySeekBar();
    }

    @Override
    protected void onShown() {
        super.onShown();
        bindCancelClick();
        refreshPortraitMask();
        runDetect(2);
        updateUndoRedo();
        bindConfirmClick();
        showTutorialOnce(Tutorials.SKIN);
    }

    @Override
    protected void prepareForId(int id) {
        // Drops any existing skin round for this id so the panel starts from an empty one.
        RoundPool.getInstance().deleteSkinRound(id);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Touches arriving before the renderer exists are ignored.
        if (multiRenderer == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On finger down the skin renderer's target is set to -1; on finger up
            // refreshPortraitMask restores it to the current id.
            multiRenderer.getSkinColorRenderer().setTargetId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            refreshPortraitMask();
        }
    }

    @Override
    public void onTextChanged(String text) {
        super.onTextChanged(text);
        Set<String> logs = new HashSet<>();
        if (isViewCreated()) {
            for (EditRound<RoundSkinInfo> skinRound : RoundPool.getInstance().getSkinRoundList()) {
                if (skinRound == null) continue;
                if (skinRound.editInfo != null && !skinRound.editInfo.isEmpty()) {
                    String t = "p_paypage_body_skin_unlock_" + text;
                    logs.add("p_paypage_body_skin_unlock");
                    logs.add(t);
                    break;
                }
            }
        }
        for (String log : logs) {
            EventReporter.reportPlainEvent("manlook_gp_photo", log, "1.1");
        }
    }

    @Override
    public void onUndo() {
        FuncStep step = editSteps.next();
        restoreFromStep(step);
        updateUndoRedo();
        updateHasSkin();
        refreshSkinUi();
    }

    @Override
    public void onRedo() {
        FuncStep step = editSteps.prev();
        restoreFromStep(step);
        updateUndoRedo();
        updateHasSkin();
        refreshSkinUi();
    }

    @Override
    public boolean isBlocking() {
        return hasSkinEdits;
    }

    @Override
    public void onSaveState() {
        if (isVisible()) {
            updateHasSkin();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (isVisible()) {
            logSaveWithSkin();
        }
    }

    private ColorPopupView.TipSelectListener popupListener = new ColorPopupView.TipSelectListener() {
        // Any non-negative tip index closes the picker; the method returns false in every case.
        @Override
        public boolean onSelect(int index) {
            if (index >= 0) {
                setColorPickerShown(false);
            }
            return false;
        }
    };
    /**
     * The picker and palette entries only toggle their tools and return false. A normal swatch
     * writes its colour into the edit info, syncs the seek bar, re-renders and returns true. A
     * step is pushed only when the same swatch is picked again.
     */
    private final SelectableListAdapter.OnItemSelectListener<SkinColorBean> colorSelectListener = (index, info, isSameItem) -> {
        if (info.isColorPicker()) {
            if (colorAdapter.isPickerActive()) {
                setColorPickerShown(false);
            } else {
                resetColorPicker();
                setColorPickerShown(true);
            }
            return false;
        } else if (info.isColorPalette()) {
            setColorPickerShown(false);
            // The copy is taken before any palette preview changes the live info, so
            // restorePaletteColor can bring it back.
            paletteInfo = bindExtraClick().instanceCopy();
            clearMultiClickListener().skinColorPalette.setColor(
                    Color.parseColor(colorAdapter.hasCustomColor() ? colorAdapter.getCustomColor() : ColorPresets.getDefaultColor()));
            showColorPalette(true);
            return false;
        }
        recyclerView.smoothScrollToMiddle(index);
        String color = info.color;
        setColor(color, info.isViewerColor());
        syncIntensitySeekBar();
        updateHasSkin();
        notifyParent();
        if (isSameItem) {
            pushSkinStep();
            setColorPickerShown(false);
        }
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress to a 0..1 fraction; for example, progress 40 on a max of 100 stores
            // intensity 0.4.
            float intensity = (float) progress / seekBar.getMax();
            setIntensity(intensity);
        }

        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {
            // Called only for its lookup of the current edit info; the returned value is
            // discarded.
            bindExtraClick();
        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // One step is pushed per drag, when tracking stops, not for every progress change.
            pushSkinStep();
        }
    };

    /**
     * Sampling is asynchronous, so the swatch and picker colour update later on the main thread.
     * The renderer's size lock is set on press and cleared on drag.
     */
    private final ColorPickerView.ColorPickerListener colorPickerListener = new ColorPickerView.ColorPickerListener() {
        @Override
        public void onDrag(float x, float y) {
            pickColorAt(x, y);
            setColorPickerShown(false);
            AbstractFilterPipeline current = multiRenderer;
            if (current != null) current.setSizeLocked(false);
            // The last sampled colour is added to the adapter as a custom colour once the picker
            // closes.
            colorAdapter.addCustomColor();
        }

        @Override
        public void onPress(float x, float y) {
            AbstractFilterPipeline current = multiRenderer;
            // Size is locked while the user is sampling, and the picker's own colour display is
            // hidden until a sample arrives.
            if (current != null) current.setSizeLocked(true);
            colorPickerView.setShowColor(false);
            colorAdapter.selectCustomColor();
            pickColorAt(x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            pickColorAt(x, y);
        }

        @Override
        public void onTap() {
            setColorPickerShown(false);
        }
    };

    private void initColorList() {
        colorAdapter = new SkinColorAdapter();
        colorAdapter.setOnItemSelectListener(colorSelectListener);
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(colorAdapter);

        // The preset list is built off the main thread. The adapter is updated on the UI thread
        // only if the activity still exists.
        ThreadUtils.runAsync(() -> {
            List<String> colors = ColorPresets.getSkinColors();
            List<SkinColorBean> list = new ArrayList<>();
            for (String color : colors) {
                list.add(new SkinColorBean(0, color));
            }
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> colorAdapter.setData(list));
        });
    }

    /**
     * A viewer-picked colour goes into the custom slot and is selected there; any other colour is
     * matched against the presets. Null info passes an empty string to selectByColor.
     */
    private void syncColorPicker() {
        if (colorAdapter == null) return;
        RoundSkinInfo info = bindExtraClick();
        if (info != null) {
            if (info.viewerColor && !TextUtils.isEmpty(info.colorString)) {
                colorAdapter.setCustomColor(info.colorString);
                colorAdapter.selectCustomColor();
            } else {
                colorAdapter.selectByColor(info.colorString);
            }
        } else {
            colorAdapter.selectByColor("");
        }
    }

    /**
     * Converts a view touch into render-surface pixels and samples the colour there. The touch is
     * mapped through the inverse display matrix, shifted by the content offset and clamped to the
     * content bounds. It is then scaled by the ratio of output width to the third viewport entry.
     */
    private void pickColorAt(float x, float y) {
        if (multiRenderer == null) return;
        float[] mapped = new float[]{x, y};
        Matrix matrix = activity.getTouchHandler().getInverseDisplayMatrix();
        matrix.mapPoints(mapped);
        mapped[0] -= activity.getTouchHandler().getOffsetX();
        mapped[1] -= activity.getTouchHandler().getOffsetY();

        // For example, with a content width of 1080, an x of -5 becomes 0 and an x of 1200 becomes
        // 1079.
        mapped[0] = Math.min(Math.max(0, mapped[0]), activity.getTouchHandler().getContentWidth() - 1);
        mapped[1] = Math.min(Math.max(0, mapped[1]), activity.getTouchHandler().getContentHeight() - 1);

        // scale view coordinates to the render surface
        float scaleFromView = multiRenderer.getOutputSize().getWidth() * 1.0f / multiRenderer.createSourceFilter().getViewport()[2];
        // The same factor is applied to both axes; for example, an output width of 2000 over a
        // viewport value of 1000 gives 2, so x 150 samples pixel 300.
        float mx = mapped[0] * scaleFromView;
        float my = mapped[1] * scaleFromView;
        multiRenderer.createSourceFilter().captureColor(new Point((int) mx, (int) my),
                new MaskCaptureRenderer.FrameCallback() {
                    @Override
                    protected void onColorSampled(int color) {
                        super.onColorSampled(color);
                        // The sample callback may arrive off the main thread, so adapter and view
                        // updates are posted to the main thread.
                        ThreadUtils.runOnMain(() -> {
                            colorAdapter.setCustomColor(ColorUtils.toHexColor(color));
                            colorPickerView.setColor(color);
                        });
                    }
                });
    }

    private void resetColorPicker() {
        if (colorPickerView != null) {
            colorPickerView.bindTransformView();
            colorPickerView.setShowColor(false);
        }
    }

    /**
     * Creates the picker once, full-size (-1 is MATCH_PARENT) over the activity frame, and wires
     * it to the touch handler and picker listener.
     */
    private void ensureColorPicker() {
        if (colorPickerView == null) {
            colorPickerView = new ColorPickerView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            colorPickerView.setVisibility(View.VISIBLE);
            colorPickerView.setTransformHelper(activity.getTouchHandler());
            colorPickerView.setColorPickerListener(colorPickerListener);
            activity.getFrame().addView(colorPickerView, params);
        }
    }

    private void showColorPicker(boolean show) {
        ensureColorPicker();
        colorPickerView.setVisibility(show ? View.VISIBLE : View.GONE);
        showColorPopup(show);
    }

    /**
     * Creates the popup only when showing and none exists; in every other case an existing popup
     * is dismissed and nulled, including show=true while one is already open.
     */
    private void showColorPopup(boolean show) {
        if (show && colorPopupView == null) {
            // The popup is anchored at the colour list's on-screen y position.
            int[] location = new int[2];
            recyclerView.getLocationOnScreen(location);
            int offsetY = location[1];
            List<ColorPopupView.TipItem> itemList = Arrays.asList();

            colorPopupView = new ColorPopupView(activity, popupListener);
            colorPopupView.setAnchorY(offsetY);
            colorPopupView.setItems(itemList);
            colorPopupView.show();
        } else if (colorPopupView != null) {
            colorPopupView.dismiss();
            colorPopupView = null;
        }
    }

    private void setColorPickerShown(boolean shown) {
        // A picker that was never created counts as hidden; returning early avoids rebuilding the
        // popup or re-flagging the adapter when nothing changes.
        boolean visible = colorPickerView != null && (colorPickerView.getVisibility() == View.VISIBLE);
        if (shown == visible) return;

        colorAdapter.setPickerActive(shown);
        showColorPicker(shown);
    }

    private void setIntensity(float progress) {
        // Does nothing when the round has no edit info; otherwise it stores the value and
        // re-renders.
        RoundSkinInfo info = bindExtraClick();
        if (info != null) {
            info.intensity = progress;
            notifyParent();
        }
    }

    private void logSaveWithSkin() {
        boolean log = false;
        // The save event is reported if any pool round has a colour string, not only the current
        // one.
        List<EditRound<RoundSkinInfo>> roundList = RoundPool.getInstance().getSkinRoundList();
        for (EditRound<RoundSkinInfo> round : roundList) {
            if (round == null) continue;
            if (round.editInfo != null && !TextUtils.isEmpty(round.editInfo.colorString)) {
                log = true;
                break;
            }
        }
        if (log) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_skin", "1.1");
        }
    }

    private void logDoneEvent() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_skin_done", "1.1");
        // The edit-info event is reported only when the current round holds a non-empty colour
        // string.
        RoundSkinInfo info = getEditRound().editInfo;
        boolean log = info != null && !TextUtils.isEmpty(info.colorString);
        if (log) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_skin_donewithedit", "1.1");
        }
    }

    /**
     * With a recorded image in the last step, that image is reloaded; without one, slideDown runs.
     * Either way the current step's round is removed from the pool.
     */
    private void redoStep(RoundStep currStep, RoundStep lastStep) {
        if (lastStep != null && lastStep.roundImage != null) {
            RoundStep.RoundImage roundImage = lastStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }

        if (currStep.round != null) {
            RoundPool.getInstance().deleteSkinRound(currStep.round.id);
        }
    }

    private void redoStep(RoundStep step) {
        if (step == null) return;
        if (step.round != null) {
            // A copy is added so later edits in the pool do not change the round stored in the
            // step.
            RoundPool.getInstance().addSkinRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Creates the intensity seek bar only if none exists, starting invisible until
     * syncIntensitySeekBar finds non-empty info.
     */
    private void bindCancelClick() {
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, false, true);
            addSeekBarToLayout(seekBar);
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(seekBarListener);
            syncIntensitySeekBar();
        }
    }

    private void bindConfirmClick() {
        if (colorAdapter != null) {
            // Scrolls to the start and selects the first swatch after layout, through post, so the
            // selection listener runs on the bound item.
            recyclerView.scrollToPosition(0);
            recyclerView.post(() -> colorAdapter.selectPosition(0));
        }
    }

    private void bindMultiToggleClick() {
        // The bar is nulled so the next show creates a new one.
        removeSeekBar(seekBar);
        seekBar = null;
    }

    private void syncIntensitySeekBar() {
        if (seekBar == null) return;
        // The bar is hidden when there is nothing to adjust. Otherwise intensity is scaled back by
        // getAbsoluteMax; for example, 0.4 on 100 gives progress 40.
        RoundSkinInfo info = bindExtraClick();
        if (info == null || info.isEmpty()) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        int progress = (int) (info.intensity * seekBar.getAbsoluteMax());
        seekBar.setProgress(progress);
    }

    private RoundSkinInfo bindExtraClick() {
        return getEditRound().editInfo;
    }

    private void bindPaletteListener() {
        clearMultiClickListener().skinColorPalette.setColorPaletteListener(new SkinColorPaletteView.PaletteListener() {
            // Starts at 0, so a first selected colour whose int value is 0 is not applied.
            private int lastColor;

            @Override
            public void onColorPreview(int color) {
                applyPaletteColor(color);
            }

            @Override
            public void onColorSelected(int color) {
                // Repeated callbacks with the same colour are ignored, so the renderer is not
                // asked to re-render for every identical value.
                if (color != lastColor) {
                    setColor(ColorUtils.toHexColor(color), true);
                    notifyParent();
                    lastColor = color;
                }
            }

            @Override
            public void onColorReleased(int color) {
                restorePaletteColor();
            }
        });
    }

    private void applyPaletteColor(int color) {
        SkinColorPaletteView paletteView = clearMultiClickListener().skinColorPalette;
        boolean visible = paletteView.getVisibility() == View.VISIBLE;
        // Callbacks arriving after the palette is hidden are ignored, so at most one commit
        // happens per open.
        if (!visible) return;

        colorAdapter.setCustomColor(ColorUtils.toHexColor(color));
        colorAdapter.selectCustomColor();
        colorAdapter.addCustomColor();
        showColorPalette(false);
        pushSkinStep();
    }

    private void restorePaletteColor() {
        applyInfoColor(paletteInfo);
        showColorPalette(false);
    }

    private void showColorPalette(boolean show) {
        if (show) {
            clearMultiClickListener().skinColorPalette.setVisibility(View.VISIBLE);
            AnimationUtils.translateY(clearMultiClickListener().skinColorPalette, clearMultiClickListener().skinColorPalette.getHeight(), 0);
        } else {
            // The view is made invisible 300 ms later, after the slide-down animation.
            AnimationUtils.translateY(clearMultiClickListener().skinColorPalette, 0, clearMultiClickListener().skinColorPalette.getHeight());
            ThreadUtils.runDelayed(() -> clearMultiClickListener().skinColorPalette.setVisibility(View.INVISIBLE), 300);
        }
    }

    private void setColor(String color, boolean isViewerColor) {
        // Assumes the current round has edit info; a null editInfo would throw here.
        getEditRound().editInfo.colorString = color;
        getEditRound().editInfo.viewerColor = isViewerColor;
    }

    private void restoreFromStep(FuncStep step) {
        // A missing step or a step without a round resets the current round instead of copying
        // into it.
        if (step == null || step.round == null) {
            resetEditRound();
        } else {
            updateSkinRound(step.castEditRound());
        }
        notifyParent();
    }

    private void updateSkinRound(EditRound<RoundSkinInfo> round) {
        // The pool must already hold a round with this id, since its info is updated in place.
        EditRound<RoundSkinInfo> saveRound = RoundPool.getInstance().findSkinRound(round.id);
        RoundSkinInfo info = saveRound.editInfo;
        info.updateInfo(round.editInfo);
    }

    private void applyInfoColor(RoundSkinInfo info) {
        if (info == null) return;
        setColor(info.colorString, info.viewerColor);
        notifyParent();
    }

    private void pushSkinStep() {
        // The round is copied so later edits do not change the pushed step; a null round is stored
        // as is. The -1 argument is passed unchanged to FuncStep.
        EditRound<RoundSkinInfo> round = RoundPool.getInstance().findSkinRound(getCurrentId());
        if (round != null) round = round.instanceCopy();
        FuncStep step = new FuncStep(28, round, -1);
        editSteps.push(step);
        updateUndoRedo();
    }

    private void refreshSkinUi() {
        syncColorPicker();
        syncIntensitySeekBar();
    }

    private void checkPortraitSegment() {
        // The argument 2 matches the one passed to runDetect in onShown.
        Portrait portrait = FaceDataManager.getInstance().getPortrait(getCurrentId());
        // A stored segment path means detection is not needed again, and no portrait means it
        // failed and would fail again. The argument matches the one passed to runDetect in onShown.
        if (portrait == null || !TextUtils.isEmpty(portrait.segmentPath)) return;
        runDetect(2);
    }

    private void refreshPortraitMask() {
        // Points the skin renderer at the current round's id; onTouchEvent and onHidden change
        // this target.
        multiRenderer.getSkinColorRenderer().setTargetId(getCurrentId());
    }

    private void updateHasSkin() {
        hasSkinEdits = computeHasSkin();
        // The activity's pro popup is refreshed after every recompute so it reflects the new flag.
        activity.updateProPopup();
    }

    private boolean computeHasSkin() {
        // VIP users and the no-round id -1 never block; otherwise any non-empty round in the pool
        // does.
        if (BillingManager.getInstance().isVip()) return false;
        if (getCurrentId() == -1) return false;
        for (EditRound<RoundSkinInfo> round : RoundPool.getInstance().getSkinRoundList()) {
            if (round.editInfo != null && !round.editInfo.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
