/*
 * Runs a skin-color editing panel for a video: the user picks a preset color, samples one from the
 * preview with an on-screen picker, or dials one on a palette, and the choice is written into a
 * SkinEditInfo shared through SegmentPool and redrawn with requestRender. Each committed color or
 * intensity change is copied into a single whole-video SegmentStep on a panel-local StepStacker,
 * which drives undo/redo while the panel is showing. onDone hands the newest step to the
 * activity's history, and onBackPressed restores from the activity's last edit type 28 step. After
 * every restore, reloadSelection and refreshUnlockUi bring the adapter selection, intensity bar
 * and unlock flag back in line with editInfo. Later methods use the views and editInfo that onInit
 * creates.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.collection.ArraySet;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.SkinColorAdapter;
import com.calvinia.muscle.editor.bean.SkinColorBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.ColorPresets;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.facedata.VideoDetectManager;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.effect.tone.PreviewRenderer;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.SkinEditInfo;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.AnimationUtils;
import com.calvinia.muscle.editor.util.ColorUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;
import com.calvinia.muscle.editor.view.shape.ColorPickerView;
import com.calvinia.muscle.editor.view.shape.ColorPopupView;
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SkinPanel extends BaseEditPanel {
    // 步骤
    private final StepStacker<SegmentStep<SkinEditInfo>> stepStacker = new StepStacker<>();
    // 编辑对象信息
    private SkinEditInfo editInfo;
    // 会员解锁
    private boolean needsUnlock;
    // 打开调色盘前的编辑信息
    private SkinEditInfo savedEditInfo;

    // View
    FrameLayout pickerContainer;
    AdjustSeekBar intensitySeekBar;
    SmartRecyclerView colorList;
    private SkinColorAdapter colorAdapter;
    SkinColorPaletteView paletteView;
    ImageView cancelButton, doneButton;
    private ColorPopupView tipPopup;
    private ColorPickerView colorPicker;
    /**
     * Adapter item now selected; null or an empty color hides the intensity bar.
     */
    private SkinColorBean selectedColor;

    /**
     * 220dp in pixels, used as the panel's layout height.
     */
    protected int panelHeight = ScreenUtils.dpToPx(220.0F);

    public SkinPanel(EditActivity a) {
        super(a);
    }

    public Tutorials getTutorial() {
        return Tutorials.SKIN;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_skin;
    }

    @Override
    public boolean hasProEffect() {
        return needsUnlock;
    }

    @Override
    protected void addPanelView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, panelHeight);
        // 0 is ConstraintLayout's parent id, so the panel's bottom is pinned to the container's
        // bottom.
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (!isShowing()) {
            return;
        }
        if (isDestroyed()) {

        }
    }

    @Override
    public void onPlayTime(long progressUs) {
        if (!isDestroyed()) {
            if (isShowing()) {

            }
            return;
        }

    }

    @Override
    public void onPreviewStop() {
        if (!isShowing()) {
            return;
        }
        if (isDestroyed()) {

        }
    }

    /**
     * 拖拽了时间轴 跳转视频时间
     */
    @Override
    public void onPlayTimeChanged(long positionUs, int type) {
        if (!isShowing()) {
            return;
        }

        // Uses the player's current time, not positionUs, then refreshes the timeline progress.
        onDurationChanged(player.getCurrentTime());
        activity.getSeekBarController().updateProgress();
    }

    private void onDurationChanged(long durationUs) {

    }

    @Override
    protected void onInit() {
        super.onInit();
        // Order matters: initViews creates the adapter and palette view, resetEditInfo registers a
        // fresh editInfo, and setupColorPalette needs paletteView.
        initViews();
        resetEditInfo();
        setupColorPalette();

        // The renderer's four viewport values are handed to the touch helper, which pickColorAt
        // later uses to map touches onto content pixels.
        int[] size = preview.getRenderer().getViewport();
        activity.getTouchHelper().setLayoutSize(size[0], size[1], size[2], size[3]);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Attach the seek bar, sync the selection from editInfo, record the entry state as a step,
        // refresh undo/redo, switch the timeline to segment mode, then force the skin effect on.
        setSeekBarListened(true);
        reloadSelection();
        pushHistory();
        updateUndoRedo();
        switchToSegmentMode();
        setPreviewLocked(true);
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Detaching the listener also hides the bar. The picker and palette close, and
        // setPreviewLocked(false) keeps the effect on only if a color is set.
        setSeekBarListened(false);
        setColorPickerVisible(false);
        showPalette(false);
        intensitySeekBar.setVisibility(View.GONE);
        setPreviewLocked(false);
    }

    @Override
    public void onDone() {
        // A palette still open at Done is committed as the custom color before the base handling.
        // The panel's newest step is then handed to the activity and the done events are logged.
        applyPaletteColor(paletteView.getColor());
        super.onDone();
        restorePendingStep();
        logDoneAnalytics();
    }

    @Override
    public void onCancel() {
        // Only the unlock state is recomputed; editInfo is not reverted here.
        if (isInitialized()) {
            refreshUnlockUi();
        }
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        Set<String> skinList = new ArraySet<>();
        // 美体
        SkinEditInfo skinEditInfo = SegmentPool.getInstance().getSkinEditInfo();
        if (skinEditInfo != null) {
            // The event fires only when a non-empty color is being saved.
            if (!TextUtils.isEmpty(skinEditInfo.colorString)) {
                skinList.add(skinEditInfo.colorString.replace("#", ""));
                EventReporter.reportPlainEvent("manlook_gp",
                        "v_savewith_body_skin", "1.0");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverts to the activity's last type 28 step, or resets when there is none. It then drops
        // the panel history and re-syncs the selection. With prev = true, the third onMenuSelected
        // argument is always false.
        restoreSegmentStep((SegmentStep<SkinEditInfo>) activity.peekStep(28));
        stepStacker.clear();
        loadSelectedColor();
        notifyUnlockState(true);
        EventReporter.reportPlainEvent("manlook_gp",
                "v_body_skin_back", "1.0");
    }

    @Override
    public void onStepReplaced(EditStep oldEdit, EditStep newEdit) {
        if (!isShowing()) {
            // While hidden, only the activity's replacements that touch type 28 are applied; a
            // null new step counts and resets editInfo through restoreSegmentStep.
            boolean oldStep = oldEdit != null && oldEdit.editType == 28;
            boolean newStep = newEdit == null || newEdit.editType == 28;
            if (oldStep & newStep) {
                restoreSegmentStep((SegmentStep<SkinEditInfo>) newEdit);
                refreshUnlockUi();
            }
            return;
        }
        // While showing, undo walks the panel's own stacker back one step, and both arguments are
        // ignored. The adapter is then re-selected by the restored colorString.
        restoreSegmentStep(stepStacker.prev());
        updateUndoRedo();
        reloadSelection();
        refreshUnlockUi();
        colorAdapter.selectByColor(SegmentPool.getInstance().getSkinEditInfo().colorString);
    }

    @Override
    public void onStepChanged(EditStep newEdit) {
        // A null step also qualifies. While hidden it resets editInfo; while showing, redo
        // advances the panel stacker, and a null result there also resets.
        if (newEdit == null || newEdit.editType == 28) {
            if (!isShowing()) {
                restoreSegmentStep((SegmentStep<SkinEditInfo>) newEdit);
                refreshUnlockUi();
                return;
            }
            restoreSegmentStep(stepStacker.next());
            updateUndoRedo();
            reloadSelection();
            refreshUnlockUi();
            colorAdapter.selectByColor(SegmentPool.getInstance().getSkinEditInfo().colorString);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) {
            return;
        }
        // Pressing turns the skin effect off. Lifting turns it back on only while the panel is
        // showing, so a lift while hidden leaves it off whatever color is set.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getSkinRenderer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getSkinRenderer().setEnabled(isShowing());
        }
    }

    @Override
    public void onUnlocked(String action) {
        super.onUnlocked(action);
        // The set keeps the two events unique; both are added only while showing with a color set,
        // the second with the action appended.
        Set<String> logList = new HashSet<>();
        if (isShowing()) {
            SkinEditInfo editInfo = SegmentPool.getInstance().getSkinEditInfo();
            if (editInfo != null && !TextUtils.isEmpty(editInfo.colorString)) {
                String event = "v_paypage_body_skin_unlock_" + action;
                logList.add("v_paypage_body_skin_unlock");
                logList.add(event);
            }
        }
        for (String event : logList) {
            EventReporter.reportPlainEvent("manlook_gp", event, "1.1");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupColorPalette() {
        paletteView.setColorPaletteListener(new SkinColorPaletteView.PaletteListener() {
            // Starts at 0, so a first onColorChanged with color 0 is skipped.
            private int lastColor;
            // 拖动实时更改颜色时都使用这个对象
            private SkinColorBean customBean = new SkinColorBean(4, "#ffffff");

            @Override public void onCancel() {
                // Palette cancel: put back savedEditInfo's color and close.
                restorePaletteColor();
            }

            @Override public void onColorChanged(int color) {
                if (color != lastColor) {
                    customBean.color = ColorUtils.toHexColor(color);
                    applyColorBean(customBean);
                    lastColor = color;
                }
            }

            @Override public void onDone(int color) {
                applyPaletteColor(color);
            }
        });
        paletteView.setHsvSeekBarMarginBottom(ScreenUtils.dpToPx(12.0F));
    }

    private void restorePaletteColor() {
        // 调色盘 取消
        // 恢复选中调色盘之前的效果
        applyEditInfo(savedEditInfo);
        showPalette(false);
    }

    private void applyPaletteColor(int color) {
        // 调色盘 确定
        // 调色盘选中后使用调色盘颜色
        if (paletteView.getVisibility() == View.VISIBLE) {
            colorAdapter.addCustomColor();
            colorAdapter.setCustomColor(ColorUtils.toHexColor(color));
            colorAdapter.selectCustomColor();
            showPalette(false);
        }
    }

    private void restorePendingStep() {
        // The stacker is cleared either way. Its newest step goes to the activity only if it is
        // not the very object already on top for type 28.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(28)) {
            activity.pushStep(step);
        }
    }

    private void initViews() {
        // The root stops taking clicks, while the cl_skin_panel listener below takes taps on the
        // panel body.
        getPanelView().setClickable(false);
        intensitySeekBar = activity.getSingleSeekBar();
        pickerContainer = activity.getFrameContainer();

        // 颜色包
        colorList = getPanelView().findViewById(R.id.rv_skin_colors);
        // 取色板
        paletteView = getPanelView().findViewById(R.id.view_skin_color_palette);

        // Panel
        getPanelView().findViewById(R.id.cl_skin_panel).setOnClickListener(v -> {});

        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_btn_tutorial)
                .setOnClickListener(v -> activity.openTutorial(getTutorial(), "Skin"));

        colorAdapter = new SkinColorAdapter();
        colorAdapter.setOnItemSelectListener(colorItemListener);
        // Horizontal list; the item animator's change animations are turned off before the adapter
        // is set.
        colorList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) colorList.getItemAnimator()).setSupportsChangeAnimations(false);
        colorList.setAdapter(colorAdapter);

        // Presets are built off the UI thread, each as a type 0 bean. A destroyed panel skips
        // posting, and the default pick happens only if the panel is showing when the data lands.
        ThreadUtils.runBackground(() -> {
            List<String> colors = ColorPresets.getSkinColors();
            List<SkinColorBean> data = new ArrayList<>();
            for (String color : colors) {
                data.add(new SkinColorBean(0, color));
            }
            if (isDestroyed()) return;
            activity.runOnUiThread(() -> {
                colorAdapter.setData(data);
                if (isShowing()) {
                    selectDefaultColor();
                }
            });
        });
    }

    private void selectDefaultColor() {
        // Picks the first item only when nothing is selected and data has loaded, so a selection
        // restored from editInfo is kept.
        if (colorAdapter != null && selectedColor == null && !colorAdapter.isEmpty()) {
            selectedColor = colorAdapter.selectItemAt(0);
            updateIntensityBar();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ColorPopupView.TipSelectListener tipListener = index -> {
        // Any non-negative tip index closes the picker; the listener always returns false.
        if (index >= 0) {
            setColorPickerVisible(false);
        }
        return false;
    };

    private ColorPickerView.ColorPickerListener pickerListener = new ColorPickerView.ColorPickerListener() {
        @Override
        public void onTap() {
            setColorPickerVisible(false);
        }

        // ColorPickerView calls onDrag when the finger lifts and onRelease for each move.
        @Override
        public void onDrag(float x, float y) {
            // Samples the final point, closes the picker, pauses playback and selects the custom
            // color item.
            pickColorAt(x, y);
            setColorPickerVisible(false);

            // A local copy, so the null check and pause use the same reference.
            VideoPlayer player = SkinPanel.this.player;
            if (player != null) {
                player.pause();
            }

            colorAdapter.selectCustomColor();
        }

        @Override
        public void onPress(float x, float y) {
            VideoPlayer player = SkinPanel.this.player;
            if (player != null) {
                player.pause();
            }

            // Hides the swatch until a capture arrives. A custom item is added, then the touch
            // point is sampled.
            colorPicker.setShowColor(false);
            colorAdapter.addCustomColor();
            pickColorAt(x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            // Resamples at each reported point; the capture result updates only the custom color
            // and swatch.
            pickColorAt(x, y);
        }
    };

    private final SelectableListAdapter.OnItemSelectListener<SkinColorBean> colorItemListener = (index, colorBean, user) -> {
        // Runs for every tap, including the picker and palette entries.
        activity.setPlaying(true);
        // The picker entry toggles: an active picker closes; otherwise the picker transform is
        // reset, its swatch hidden and it is shown. It returns false, as the palette entry does.
        if (colorBean.isColorPicker()) {
            // 点取色器
            if (colorAdapter.isPickerActive()) {
                // 已经在取色状态，就关闭取色器
                setColorPickerVisible(false);
            } else {
                hidePicker();
                setColorPickerVisible(true);
            }
            return false;
        } else if (colorBean.isColorPalette()) {
            // 点取色板
            setColorPickerVisible(false);
            // Snapshot before the palette opens. The palette starts from the custom color if one
            // exists, otherwise from the preset default.
            savedEditInfo = editInfo.instanceCopy();
            paletteView.setColor(Color.parseColor(colorAdapter.hasCustomColor() ?
                    colorAdapter.getCustomColor() : ColorPresets.getDefaultPaletteColor()));
            showPalette(true);
            return false;
        }
        // An ordinary color is scrolled to, applied, synced to the intensity bar, recorded as a
        // step and checked for unlock. Only user taps close the picker.
        colorList.smoothScrollToMiddle(index);
        selectedColor = colorBean;
        applyColorBean(colorBean);
        updateIntensityBar();
        pushCurrentStep();
        refreshUnlockUi();
        if (user) {
            setColorPickerVisible(false);
        }
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean dragToUser) {
            // Progress is scaled to 0..1, e.g. 50 of max 100 gives 0.5. It renders live, but the
            // step is pushed only in onStopTouch.
            setIntensity(progress / (float) seekBar.getMax());
        }

        @Override
        public void onStartTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            // Video stops only when there is an edit to preview.
            if (editInfo != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            // With no editInfo the bar snaps back to 0 and no step is pushed.
            if (editInfo == null) {
                seekBar.setProgress(0, false);
                return;
            }
            setIntensity(seekBar.getProgress() / (float) seekBar.getMax());
            pushCurrentStep();
        }
    };

    private void hidePicker() {
        if (colorPicker != null) {
            colorPicker.bindTransformView();
            colorPicker.setShowColor(false);
        }
    }

    private void setColorPickerVisible(boolean visible) {
        // Does nothing when the requested state already matches; a picker not yet created counts
        // as hidden.
        if (visible == (colorPicker != null && colorPicker.getVisibility() == View.VISIBLE)) {
            return;
        }
        colorAdapter.setPickerActive(visible);
        showColorPicker(visible);
    }

    private void ensurePicker() {
        // Created once, lazily, as a full-size child of the activity's frame container, using the
        // activity's touch helper for its transform.
        if (colorPicker == null) {
            colorPicker = new ColorPickerView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            colorPicker.setVisibility(View.VISIBLE);
            colorPicker.setTransformHelper(activity.getTouchHelper());
            colorPicker.setColorPickerListener(pickerListener);
            pickerContainer.addView(colorPicker, params);
        }
    }

    private void setIntensity(float intensity) {
        if (editInfo == null) {
            return;
        }
        editInfo.intensity = intensity;
        requestRender();
    }

    private void updateIntensityBar() {
        // The bar shows only with editInfo and a non-empty selected color. Progress = intensity ×
        // max, truncated: 0.337 × 100 gives 33.
        String color = editInfo != null && selectedColor != null ? selectedColor.color : null;
        if (editInfo == null || TextUtils.isEmpty(color)) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
            int progress = (int) (editInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress);
        }
    }

    private void resetEditInfo() {
        // Target 0. The same new object goes into the field and SegmentPool, so panel and renderer
        // share it.
        SkinEditInfo info = new SkinEditInfo();
        info.targetIndex = 0;
        editInfo = info;
        SegmentPool.getInstance().setSkinEditInfo(editInfo);
    }

    private void applyEditInfo(SkinEditInfo skinEditInfo) {
        // Only colorString and viewerColor are copied; intensity keeps its current value.
        if (editInfo == null || skinEditInfo == null) {
            return;
        }
        editInfo.colorString = skinEditInfo.colorString;
        editInfo.viewerColor = skinEditInfo.viewerColor;
        requestRender();
    }

    private void applyColorBean(SkinColorBean colorBean) {
        if (editInfo == null || colorBean == null) {
            return;
        }
        editInfo.colorString = colorBean.color;
        editInfo.viewerColor = colorBean.isViewerColor();
        requestRender();
    }

    private void setPreviewLocked(boolean lock) {
        // A lock forces the effect on. Unlocking leaves it on only if colorString is non-empty,
        // and editInfo must be non-null here.
        if (lock) {
            preview.getSkinRenderer().setEnabled(true);
        } else {
            preview.getSkinRenderer().setEnabled(!TextUtils.isEmpty(editInfo.colorString));
        }
    }

    private void reloadSelection() {
        loadSelectedColor();
        updateIntensityBar();
    }

    private void loadSelectedColor() {
        // A viewerColor with a non-empty string goes into the custom slot and that item is
        // selected. Otherwise the item is matched by string, and a null color is passed as it
        // stands.
        String color = null;
        if (editInfo != null) {
            color = editInfo.colorString;
            if (editInfo.viewerColor && !TextUtils.isEmpty(color)) {
                // 颜色包无法匹配到的 使用自定义颜色
                colorAdapter.setCustomColor(color);
                selectedColor = colorAdapter.addCustomColor();
                return;
            }
        }
        selectedColor = colorAdapter.selectByColor(color);
    }

    private void showColorPicker(boolean visible) {
        // The picker is created even when hiding, and the tip popup follows its visibility.
        ensurePicker();
        colorPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleTipPopup(visible);
    }

    /**
     * 可视取色
     */
    private void pickColorAt(float x, float y) {
        if (player == null) {
            return;
        }
        float[] points = new float[]{x, y};
        // Screen point to content pixel: apply the inverse image matrix, subtract the content
        // offset, then clamp to [0, size − 1]. With width 1080, a mapped x of 1200 becomes 1079
        // and −5 becomes 0.
        activity.getTouchHelper().getInverseImageMatrix().mapPoints(points);
        points[0] -= activity.getTouchHelper().getOffsetX();
        points[1] -= activity.getTouchHelper().getOffsetY();
        points[0] = Math.min(Math.max(0.0F, points[0]), activity.getTouchHelper().getContentWidth() - 1);
        points[1] = Math.min(Math.max(0.0F, points[1]), activity.getTouchHelper().getContentHeight() - 1);
        preview.getRenderer().capturePixel(new Point((int) points[0], (int) points[1]),
                new PreviewRenderer.CaptureCallback() {
                    @Override
                    protected void onColorCaptured(int color) {
                        super.onColorCaptured(color);
                        ThreadUtils.runOnUiThread(() -> {
                            // The result arrives through a callback and is posted to the UI
                            // thread. It is dropped if the panel was released meanwhile; otherwise
                            // only the custom color text and swatch change.
                            if (isReleased()) {
                                return;
                            }
                            colorAdapter.setCustomColor(ColorUtils.toHexColor(color));
                            colorPicker.setColor(color);
                        });
                    }
                });
    }

    private void showPalette(boolean show) {
        if (show) {
            paletteView.setVisibility(View.VISIBLE);
            // Slides in from its own height to 0. Hiding slides it down, then marks it INVISIBLE
            // after 300 ms; INVISIBLE keeps its measured height for the next slide.
            AnimationUtils.slideVertical(paletteView, paletteView.getHeight(), 0.0F);
        } else {
            AnimationUtils.slideVertical(paletteView, 0.0F, paletteView.getHeight());
            ThreadUtils.runOnUiThread(() -> paletteView.setVisibility(View.INVISIBLE), 300L);
        }
    }

    private void toggleTipPopup(boolean show) {
        // A popup is built only when showing and none exists, anchored at the list's top on
        // screen. In every other case an existing popup is dismissed and dropped.
        if (show && tipPopup == null) {
            int[] location = new int[2];
            colorList.getLocationOnScreen(location);
            int parentTop = location[1];
            List<ColorPopupView.TipItem> tips = new ArrayList<>();
            tipPopup = new ColorPopupView(activity, tipListener);
            tipPopup.setAnchorY(parentTop);
            tipPopup.setItems(tips);
            tipPopup.show();
        } else if (tipPopup != null) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    private void notifyUnlockState(boolean prev) {
        // pro is set when a color is set, and unlock when the user is also not VIP. E.g. a color,
        // no VIP and prev false give (34, true, true); prev true gives (34, true, false).
        boolean pro = false;
        boolean unlock = false;
        needsUnlock = false;
        if (!TextUtils.isEmpty(editInfo.colorString)) {
            pro = true;
            unlock = !BillingManager.getInstance().isVip();
            needsUnlock = unlock;
        }
        activity.onMenuSelected(34, pro, unlock && !prev);
    }

    private void updateUndoRedo() {
        // Undo/redo buttons follow the stacker's hasPrev and hasNext.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void pushCurrentStep() {
        // The step holds zero or one segment spanning 0 to the video duration. It stores a copy,
        // so later live edits leave it unchanged. player must be non-null here.
        List<EditSegment<SkinEditInfo>> segments = new ArrayList<>();
        if (editInfo != null) {
            EditSegment<SkinEditInfo> segment = new EditSegment<>();
            segment.startTime = 0L;
            segment.endTime = player.getDuration();
            segment.editInfo = editInfo.instanceCopy();
            segments.add(segment);
        }
        SegmentStep<SkinEditInfo> step = new SegmentStep<>(28, 28, segments, 0);
        stepStacker.push(step);
        updateUndoRedo();
    }

    private void pushHistory() {
        pushCurrentStep();
    }

    private void switchToSegmentMode() {
        // Any running detection is cancelled; the timeline switches to segment mode only while
        // showing.
        VideoDetectManager.getInstance().cancelDetect();
        if (isShowing()) {
            activity.getSeekBarController().onDetectTypeChanged(VideoSeekBar.DetectType.SEGMENT);
        }
    }

    private void restoreSegmentStep(SegmentStep<SkinEditInfo> step) {
        // A non-empty step restores a copy of its first segment. An empty segment list leaves
        // editInfo as is, and null resets it. The effect then follows visibility.
        if (step != null && step.segments != null && step.segments.size() > 0) {
            editInfo = step.segments.get(0).editInfo.instanceCopy();
            SegmentPool.getInstance().setSkinEditInfo(editInfo);
        } else if (step == null) {
            resetEditInfo();
        }
        setPreviewLocked(isShowing());
        requestRender();
    }


    private void refreshUnlockUi() {
        notifyUnlockState(false);
    }

    private void logDoneAnalytics() {
        // done
        EventReporter.reportPlainEvent("manlook_gp",
                "v_body_skin_done", "1.0");

        // Both "donewithedit" events fire only when the final color is non-empty.
        Set<String> skinList = new ArraySet<>();
        // 美体
        SkinEditInfo skinEditInfo = SegmentPool.getInstance().getSkinEditInfo();
        if (skinEditInfo != null) {
            if (!TextUtils.isEmpty(skinEditInfo.colorString)) {
                skinList.add(skinEditInfo.colorString.replace("#", ""));
            }
        }
        if (!skinList.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp",
                    "v_body_skin_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp",
                    "v_subpage_donewithedit", "1.0");
        }
    }

    private void setSeekBarListened(boolean shown) {
        // 监听seekbar
        if (shown) {
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

}
