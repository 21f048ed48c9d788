/*
 * A panel of the video editor that drives body slimming for each detected body. It keeps one
 * whole-video slim segment per body in the shared SegmentPool and edits the selected body's
 * SlimEditInfo through two paths: the preset menus, which write autoIntensity at an auto-mode
 * index, and the manual menu, which writes rectangles from a draggable ManualAdjustView. Menu
 * taps, seek-bar drags and control gestures write into editInfo and then request a render. Undo
 * and redo run on a local StepStacker of deep-copied segment snapshots, which onDone hands back to
 * the activity. Overlay body rectangles and the multi-body button let the user switch bodies,
 * which reloads editInfo from the pool.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.adapter.DividedMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.SlimEditInfo;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ControlPoint;
import com.calvinia.muscle.editor.view.shape.ControlPosMatrix;
import com.calvinia.muscle.editor.view.shape.ManualAdjustView;
import com.calvinia.muscle.editor.view.shape.SurfaceControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WaistPanel extends BaseEditPanel {

    ConstraintLayout rootLayout;
    ImageView cancelButton;
    ImageView doneButton;
    /**
     * Obtained from the activity in findViews rather than from this panel's layout; the panel only
     * attaches its listener while shown.
     */
    AdjustSeekBar intensitySeekBar;
    SmartRecyclerView menuRecycler;

    // Holds the manual adjust control view.
    FrameLayout container;
    /**
     * Also an activity view; its selected state decides whether body rectangles are drawn and
     * whether guidelines and transforms are allowed.
     */
    ImageView multiBodyButton;

    private List<MenuBean> menuBeans;
    private MenuBean currentMenu;

    /**
     * Created once in initControlView and added to the activity's frame container; its tag links
     * it to the edit info it may write into.
     */
    private ManualAdjustView controlView;
    private DividedMenuAdapter menuAdapter;
    /**
     * Recomputed by checkAutoUsed on every done-state update and reported through hasProEffect.
     */
    private boolean needsUnlock;
    /**
     * Incremented by rect taps and by clicks on the multi-body button; a delayed auto-select runs
     * only if the counter has not moved, so any tap within 500 ms cancels the pending one.
     */
    private int tapCounter;
    /**
     * Same debounce scheme as tapCounter, but for the delayed deselect after an undo or redo
     * switches bodies.
     */
    private int rectTapCounter;

    // Undo/redo steps of this panel.
    private StepStacker<SegmentStep<SlimEditInfo>> stepStacker = new StepStacker<>();
    /**
     * The selected body's info object; it is the same instance held by that body's pool segment,
     * so writes here change what is rendered and saved.
     */
    private SlimEditInfo editInfo;

    /**
     * Handles menu selection; the control view, auto mode, render, done state and seek bar are all
     * updated from the newly selected menu in this order.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, bean, fromUser) -> {
        currentMenu = bean;

        showSelectTip();

        // 1204 is the manual slim menu.
        if (currentMenu.id == 1204) {
            // Leaving the multi-body selection open would hide the control view and block its
            // gestures.
            deselectMultiBody();
            activity.saveEditsAndPause();
            if (activity.isPlaying()) {
                activity.stopVideo();
            } else {
                // Only when paused; when playing, stopVideo is called instead and no control-view
                // update happens here.
                updateControlView();
            }
        } else {
            if (activity.isPlaying()) {
                activity.stopVideo();
            }
            updateControlVisibility();
        }

        // Redraws overlay rects and the no-body tip for the current frame under the new menu.
        applyFrame(player.getCurrentTime());

        // Update thin body auto flag.
        if (updateAutoMode()) {
            requestRender();
        }

        refreshDoneState();
        // Update adjust view's display.
        updateSeekBar();
        if (!highlightShowing) {
            updateNoBodyTip(FaceDataUtils.getBodyCoords(player.getCurrentTime()));
        }
        return true;
    };

    /**
     * Writes control-view gestures into the last manual slim info. The rect is saved while
     * dragging, and both rect and position are saved when a touch or gesture ends.
     */
    private final SurfaceControlView.ControlListener controlListener = new SurfaceControlView.ControlListener() {
        // Does nothing until an edit info exists; each of the save calls also checks the control
        // tag.
        private void saveControlState() {
            if (editInfo == null) {
                return;
            }
            saveControlRect();
            saveControlPos();
            requestRender();
        }

        @Override
        public void onScaleStart() {
            activity.setSeekBarTouching(false);
        }

        @Override
        public void onGestureEnd() {
            saveControlState();
        }

        @Override
        public void onDragChanged() {
            // When FrameTimer.toggleFirst() reports true, the drag event is dropped without saving
            // or rendering.
            if (FrameTimer.toggleFirst()) return;
            saveControlRect();
            requestRender();
        }

        @Override
        public void onTouchStart() {
            activity.setSeekBarTouching(true);

            // Starting a new touch closes the previous manual region: if it was adjusted, it is
            // pushed as an undo step and a fresh manual slim info is begun.
            commitManualSlim();
        }

        @Override
        public void onTouchEnd() {
            saveControlState();
        }

        @Override
        public void onTransformChanged() {
        }
    };
    /**
     * Maps seek-bar progress to an intensity in the range 0 to 1 for the selected menu; live
     * changes only render, and the undo step is pushed on release.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progess, boolean fromUser) {
            // For example, progress 35 on a max of 100 gives 0.35.
            float intensity = progess * 1f / seekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onStartTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            updateGuidelines();

            if (editInfo != null) {
                activity.stopVideo();
            } else {
                if (player != null) activity.stopVideo();
            }
        }

        @Override
        public void onStopTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            updateGuidelines();

            // Without an edit info there is nothing to change, so the bar snaps back to 0.
            if (editInfo == null) {
                seekBar.updateProgress(0, false);
                return;
            }
            float intensity = seekBar.getProgress() * 1f / seekBar.getMax();
            applyIntensity(intensity);
            // One undo step is recorded for each completed drag, not for each progress change.
            pushStep();
            refreshDoneState();
        }
    };

    public WaistPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Writes the control rectangle, normalized to the rendered output, and its rotation into the
     * last manual slim info.
     */
    private void saveControlRect() {
        if (controlView == null) return;
        if (editInfo == null) return;
        if (controlView.getControlTag() == null) return;
        // The tag must match this editInfo's string form, so a view still showing another body's
        // info cannot overwrite the current one.
        if (!controlView.getControlTag().equals(editInfo.toString())) return;
        Size size = preview.getRenderer().getOutputSize();
        // The output is centered in the container; for a 1080x1920 container and a 1080x1350
        // output, top is 285 and left is 0.
        float top = (container.getHeight() - size.getHeight()) / 2f;
        float left = (container.getWidth() - size.getWidth()) / 2f;
        PointF lt = controlView.getTopLeftNormalized(null, left, top);
        PointF rb = controlView.getBottomRightNormalized(null, left, top);
        float radian = controlView.getRadian();
        SlimEditInfo.ManualSlimInfo info = editInfo.getLastManualSlimInfo();
        // The rectangle is stored as normalized left, top, right and bottom.
        info.slimRect.set(lt.x, lt.y, rb.x, rb.y);
        info.radian = radian;
    }

    private void saveControlPos() {
        if (controlView == null) return;
        if (editInfo == null) return;
        if (controlView.getControlTag() == null) return;
        if (!controlView.getControlTag().equals(editInfo.toString())) return;
        SlimEditInfo.ManualSlimInfo info = editInfo.getLastManualSlimInfo();
        info.controlPos = controlView.getCurrentPos();
    }

    /**
     * Sets editInfo.autoMode from the selected preset menu and returns true when it changed the
     * mode field, meaning a render is needed.
     */
    private boolean updateAutoMode() {
        if (editInfo == null) {
            return false;
        }
        // If not slim menu, no need to update auto mode.
        if (currentMenu != null && !isSlimMenu(currentMenu.id)) {
            return false;
        }
        // With no menu selected, the mode of menu 1203 (index 1) is used.
        if (currentMenu == null) {
            editInfo.autoMode = autoModeOf(1203);
        } else {
            editInfo.autoMode = autoModeOf(currentMenu.id);
        }
        return true;
    }

    private void deselectMultiBody() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    /**
     * A manual region that was never adjusted is reused instead of being stacked.
     */
    private void commitManualSlim() {
        if (!editInfo.lastManualSlimAdjusted()) return;
        pushStep();
        // Later rect, position and intensity writes go to this new region, because they all target
        // the last manual slim info.
        editInfo.createNewManualSlimInfo();
        updateSeekBar();
    }

    private void loadEditInfo() {
        // Each body has its own slim segment, looked up by the selected body index.
        EditSegment segment = SegmentPool.getInstance().findSlimSegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            // Current segment should be used.
            editInfo = (SlimEditInfo) segment.editInfo;
        } else {
            // Generates a new segment.
            createSlimSegment();
        }
    }

    private void updateGuidelines() {
        if (isReleased()) return;
        if (controlView == null) return;
        // Do not show Guide lines when seekbar change or multi selection or playing video.
        boolean showGuidelines = !intensitySeekBar.isDragging()
                && !multiBodyButton.isSelected() && !activity.isPlaying() && !activity.isSeeking();
        controlView.setShowGuidelines(showGuidelines);
    }

    /**
     * Shown at most once, tracked in EditStatus, and not for menu 1203.
     */
    private void showSelectTip() {
        // Show select tip to guide user to pick a area.
        if (!EditStatus.showedBodySlimSelectTip
                && currentMenu != null && isSlimMenu(currentMenu.id)
                && currentMenu.id != 1203) {
            EditStatus.setShowedBodySlimSelectTip();
            activity.showToast(true, getString(R.string.face_shape_select_tip));
        }
    }

    private void applyIntensity(float intensity) {
        if (currentMenu == null) return;
        if (editInfo == null) return;
        if (player == null) return;
        // Manual intensity belongs to the current manual region; saving the rect keeps its
        // geometry in step with the new strength.
        if (currentMenu.id == 1204) {
            editInfo.getLastManualSlimInfo().intensity = intensity;
            saveControlRect();
        } else {
            // Preset intensity is stored at the index of the info's current auto mode, not at the
            // menu's own index.
            editInfo.autoIntensity[editInfo.autoMode] = intensity;
        }
        requestRender();
    }

    /**
     * Binds the control view to the current manual region, or unbinds it when the panel is hidden
     * or has no edit info.
     */
    private void updateControlView() {
        if (editInfo != null && isShowing()) {
            SlimEditInfo.ManualSlimInfo info = editInfo.getLastManualSlimInfo();
            ControlPoint controlPos = info.controlPos;
            // Keep the view's current position when this info has none yet.
            if (controlPos == null && controlView.getCurrentPos() != null) {
                controlPos = controlView.getCurrentPos().copy();
                info.controlPos = controlPos;
            }
            // Setting the tag enables saveControlRect and saveControlPos for this info.
            controlView.setControlTag(editInfo.toString());
            // A copy is passed so that moving the view does not mutate the stored position until
            // it is saved.
            controlView.setPos(controlPos != null ? controlPos.copy() : null);
            updateControlVisibility();
            return;
        }
        // A null tag makes the save methods return early.
        controlView.setControlTag(null);
        updateControlVisibility();
    }

    private void updateControlVisibility() {
        if (controlView == null) {
            return;
        }
        // Only the manual menu (1204) shows the control, and only while the panel is shown and no
        // highlight is up.
        boolean visibility = isShowing() && currentMenu != null
                && currentMenu.id == 1204 && !highlightShowing;
        controlView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Reselects the preset menu that matches the info's auto mode, for example mode 3 selects menu
     * 1202; manual and non-slim menus are left alone.
     */
    private void syncMenuFromMode() {
        if (editInfo == null) return;
        if (currentMenu == null || !isSlimMenu(currentMenu.id)) return;
        int menuId = menuIdOf(editInfo.autoMode);
        currentMenu = menuAdapter.findAndSelectById(menuId);
    }

    private void refreshDoneState() {
        updateDoneState(false);
    }

    /**
     * Shows the bar whenever a menu is selected and sets its position from the stored intensity
     * without notifying the listener.
     */
    private void updateSeekBar() {
        if (currentMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
        }
        if (editInfo == null) {
            intensitySeekBar.setProgress(0);
            return;
        }

        if (currentMenu.id == 1204) {
            SlimEditInfo.ManualSlimInfo info = editInfo.getLastManualSlimInfo();
            // The product is truncated, so an intensity of 0.377 on a max of 100 gives progress
            // 37.
            int progress = (int) (info.intensity * intensitySeekBar.getMax());
            intensitySeekBar.updateProgress(progress, false);
        } else {
            SlimEditInfo info = editInfo;
            // Reads the index mapped from the selected menu; any id not in autoModeOf's table
            // reads index 0.
            int progress = (int) (info.autoIntensity[autoModeOf(currentMenu.id)] * intensitySeekBar.getMax());
            intensitySeekBar.updateProgress(progress, false);
        }
    }

    /**
     * Menu selection is synced first because the seek bar and control view both read currentMenu.
     */
    private void refreshAll() {
        syncMenuFromMode();
        updateSeekBar();
        updateDoneState(false);
        updateControlView();
    }

    /**
     * Button state follows the local stack, not the activity's global history.
     */
    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Selecting position 0 is skipped when a menu is already active, for example when the panel is
     * shown again.
     */
    private void selectFirstMenu() {
        if (currentMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelect() {
        // Tapping a body rectangle selects that body, unless it is already selected or the index
        // is negative.
        activity.getOverlayView().setRectSelectListener(idx -> {
            // Every tap restarts the 500 ms countdown that closes the selection.
            scheduleAutoSelect();
            updateControlVisibility();
            // On a switch, the new body's info is loaded or created and recorded as an undo step.
            if (idx >= 0 && EditStatus.selectedBody != idx) {
                activity.stopVideo();
                EditStatus.selectedBody = idx;
                activity.getOverlayView().setSelectRect(idx);
                loadEditInfo();
                refreshAll();
                pushStep();
            }
        });
    }

    private void setupMultiBodyButton() {
        // Replaces any earlier click listener, since this runs on every onShow.
        multiBodyButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody_click", "1.0");
            // Bumping the counter cancels a pending scheduleAutoSelect.
            tapCounter++;
            // Select a body to edit.
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                applyFrame(player.getCurrentTime());
                updateGuidelines();
            } else {
                // Closing the selection clears the overlay rects right away.
                multiBodyButton.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateGuidelines();
            }
        });
    }

    /**
     * After 500 ms with no further taps, the multi-body button is clicked, which toggles the body
     * selection.
     */
    private void scheduleAutoSelect() {
        int cnt = ++tapCounter;
        ThreadUtils.postDelayed(() -> {
            // The captured count must still equal tapCounter; any newer tap or button click makes
            // this callback a no-op.
            if (isShowing() && !isReleased() && cnt == tapCounter) {
                multiBodyButton.callOnClick();
            }
        }, 500L);
    }

    /**
     * Closes the body selection 500 ms after a body switch made by undo or redo, unless another
     * switch restarts the wait.
     */
    private void scheduleDeselect() {
        int cnt = ++rectTapCounter;
        ThreadUtils.postDelayed(() -> {
            if (isDetached()) return;
            // A newer schedule supersedes this one.
            if (cnt != rectTapCounter) return;
            multiBodyButton.setSelected(false);
            activity.getOverlayView().setRects(null);
            updateGuidelines();
        }, 500L);
    }

    /**
     * Runs once; later calls keep the existing view.
     */
    private void initControlView() {
        if (controlView != null) return;
        controlView = new ManualAdjustView(activity, new ControlPosMatrix());
        // -1 is MATCH_PARENT, so the view fills the container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        controlView.setVisibility(View.INVISIBLE);
        controlView.setViewSize(container.getWidth(), container.getHeight());
        container.addView(controlView, lp);
        controlView.setControlListener(controlListener);

        // The initial transform rect is the preview centered in the container; a 1080x1350 preview
        // in a 1080x1920 container gives 0, 285, 1080, 1635.
        Size size = activity.getPreviewSize();
        float top = (container.getHeight() - size.getHeight()) / 2f;
        float bottom = top + size.getHeight();
        float left = (container.getWidth() - size.getWidth()) / 2f;
        float right = left + size.getWidth();
        RectF initRect = new RectF(left, top, right, bottom);
        controlView.setTransformRect(initRect);
    }

    private void initMenu() {
        menuBeans = new ArrayList<>(6);
        ListUtils.addSlimMenus(menuBeans);
        menuAdapter = new DividedMenuAdapter();
        // Items are sized so that one item fewer than the list length fills the screen width; with
        // 6 items on a 1080-pixel screen each is 216 wide.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / (menuBeans.size() - 1));
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowProBadge(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are turned off on the line above, so used-flag refreshes redraw
        // without cross-fading.
        menuRecycler.setAdapter(menuAdapter);
    }

    /**
     * Cancel and done are delegated to the activity, which calls back into onCancel and onDone.
     */
    private void findViews() {
        rootLayout = (ConstraintLayout) getPanelView();
        intensitySeekBar = activity.getSingleSeekBar();
        container = activity.getFrameContainer();
        multiBodyButton = activity.getMultiBodyButton();
        menuRecycler = (SmartRecyclerView) rootLayout.findViewById(R.id.rv_slim_menus);
        cancelButton = (ImageView) getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = (ImageView) getPanelView().findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorial(), "Waist"));
    }

    /**
     * Creates an edit info for the selected body and registers it in the pool as a segment
     * spanning the whole video.
     */
    private void createSlimSegment() {
        SlimEditInfo editInfo = new SlimEditInfo();
        editInfo.targetIndex = EditStatus.selectedBody;
        if (currentMenu != null && isSlimMenu(currentMenu.id)) {
            editInfo.autoMode = autoModeOf(currentMenu.id);
        } else {
            editInfo.autoMode = autoModeOf(1203);
        }
        this.editInfo = editInfo;
        EditSegment<SlimEditInfo> segment = new EditSegment<>();
        // One segment covers time 0 up to the full duration, so the edit applies to every frame.
        segment.startTime = 0;
        segment.endTime = player.getDuration();
        segment.editInfo = this.editInfo;
        SegmentPool.getInstance().addSlimSegment(segment);
    }

    // Maps a slim menu id to its auto mode index.
    private int autoModeOf(int menuId) {
        // The mapping is 1201 to 0, 1203 to 1, 1200 to 2 and 1202 to 3; ids outside this table,
        // including 1201 and 1204, fall to 0.
        switch (menuId) {
            case 1203:
                return 1;
            case 1202:
                return 3;
            case 1200:
                return 2;
        }
        return 0;
    }

    // Maps an auto mode index to its slim menu id.
    private int menuIdOf(int autoMode) {
        // This is the inverse of autoModeOf; any other index maps to 1203.
        switch (autoMode) {
            case 0:
                return 1201;
            case 2:
                return 1200;
            case 3:
                return 1202;
        }
        return 1203;
    }

    // Return true if id is slim menu's id.
    private boolean isSlimMenu(int id) {
        // The manual menu 1204 is not counted as a slim menu.
        return id == 1203
                || id == 1200
                || id == 1201
                || id == 1202;
    }

    /**
     * Records the current slim segments as an undo step.
     */
    private void pushStep() {
        List<EditSegment<SlimEditInfo>> segments = SegmentPool.getInstance().getSlimSegmentList();
        // Make a deep copy for segments.
        List<EditSegment<SlimEditInfo>> segmentCopies = new ArrayList<>(segments.size());
        for (EditSegment<SlimEditInfo> segment : segments) {
            segmentCopies.add(segment.instanceCopy(true));
        }
        // When no menu is selected, 3 is stored as the menu id.
        int menuId = menuAdapter != null && menuAdapter.getSelectedItem() != null
                ? menuAdapter.getSelectedItem().id
                : 3;
        SegmentStep<SlimEditInfo> step = new SegmentStep<>
                (3, menuId, segmentCopies, EditStatus.selectedBody);
        stepStacker.push(step);
        // Update available undo and redo.
        updateUndoRedo();
    }

    /**
     * The activity's latest step of edit type 3 becomes the base of the local stack, so undo can
     * return to the state before this panel was opened.
     */
    private void pushInitialStep() {
        SegmentStep<SlimEditInfo> step = (SegmentStep<SlimEditInfo>) activity.peekStep(3);
        stepStacker.push(step);
    }

    @Override
    public void onTimeChanged(long time) {
        super.onTimeChanged(time);
    }

    @Override
    public void onPlayTime(long time) {
        if (isShowing()) {
            if (isReleased()) return;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_waist;
    }

    @Override
    public void onGestureStart() {
        // A pan or zoom on the preview closes the body selection.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }


    @Override
    protected void onInit() {
        // The views must be found first, because initControlView reads the container size and
        // createSlimSegment reads the player.
        findViews();
        initControlView();
        initMenu();
        createSlimSegment();
    }

    @Override
    protected void addPanelView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, panelHeight);
        // 0 is the parent id, so the panel is pinned to the bottom of the container at
        // panelHeight.
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    public Tutorials getTutorial() {
        return Tutorials.SLIM;
    }

    @Override
    public boolean hasProEffect() {
        return needsUnlock;
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Detaching the listener and hiding the bar stop shared activity views from driving this
        // panel after it hides.
        setSeekBarEnabled(false);
        setBodyRectsVisible(false);
        updateControlVisibility();
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        updateUsedFlags(false);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Reverts the pool to the activity's last committed step and discards local history.
        SegmentStep<SlimEditInfo> step = (SegmentStep<SlimEditInfo>) activity.peekStep(3);
        applySegments(step);
        stepStacker.clear();
        // true keeps the unlock flag out of the activity's menu state on cancel.
        updateDoneState(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // Hands the local current step to the activity before the events are reported.
        restoreStep();
        // Report all done events.
        reportDoneEvents();
    }


    @Override
    public void onVipChanged() {
        if (isInitialized()) {
            refreshDoneState();
        }
    }

    @Override
    public void onSave() {
        if (!isInitialized()) return;
        // v_savewith_body_slim
        // v_savewith_body_slim_slim1
        // v_savewith_body_slim_slim2
        // v_savewith_body_slim_manual
        List<EditSegment<SlimEditInfo>> segments = SegmentPool.getInstance().getSlimSegmentList();
        // targets counts segments for each body index below DetectSettings.maxBody.
        int[] targets = new int[DetectSettings.maxBody];
        List<Integer> toReportEventsRef = new ArrayList<>(3);
        boolean toReportEventsOverall = false;
        for (EditSegment<SlimEditInfo> segment : segments) {
            // Indexes at or above maxBody are skipped so that they fit in targets.
            if (segment.editInfo.targetIndex >= DetectSettings.maxBody) continue;
            targets[segment.editInfo.targetIndex]++;
            // Index 1 and index 3 each report once per save, however many bodies use them.
            for (int i = 0; i < segment.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEquals(segment.editInfo.autoIntensity[i], 0f)) {
                    if (i == 1 && !toReportEventsRef.contains(1203)) {
                        toReportEventsRef.add(1203);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_slim_slim1", "1.0");
                    } else if (i == 3 && !toReportEventsRef.contains(1202)) {
                        toReportEventsRef.add(1202);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_slim_slim2", "1.0");
                    }
                }
            }
            if (!toReportEventsRef.contains(1204)
                    && segment.editInfo.usedManualSlim()) {
                toReportEventsRef.add(1204);
                EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_slim_manual", "1.0");
            }
        }
        // The overall event fires when any segment has an in-range target.
        for (int target : targets) {
            if (target != 0) toReportEventsOverall = true;
        }
        if (toReportEventsOverall) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_slim", "1.0");
        }
    }

    @Override
    public boolean isBusy() {
        return super.isBusy();
    }

    @Override
    public void onStepReplaced(EditStep step1, EditStep step2) {
        // True when step1 has edit type 3 and step2 is null or also has type 3; the & evaluates
        // both sides.
        boolean isBaseType = (step1 != null && step1.editType == 3)
                & (step2 == null || step2.editType == 3);

        if (!isShowing()) {
            if (isBaseType) {
                applySegments((SegmentStep<SlimEditInfo>) step2);
                refreshDoneState();
            }
        } else {
            // While shown, the local stack moves back one step and that snapshot is applied,
            // ignoring the passed steps.
            SegmentStep<SlimEditInfo> step = stepStacker.prev();
            applySegments(step);
            updateUndoRedo();
            refreshDoneState();
            refreshAll();
            if (step != null) {
                // Restores the menu that was active when the step was pushed.
                menuAdapter.selectById(step.menuId, false);
            }
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of other edit types are ignored; a null step passes through.
        if (step != null && step.editType != 3) {
            return;
        }

        if (!isShowing()) {
            applySegments((SegmentStep<SlimEditInfo>) step);
            refreshDoneState();
        } else {
            // While shown, the local stack moves forward one step.
            SegmentStep<SlimEditInfo> step2 = stepStacker.next();
            applySegments(step2);
            updateUndoRedo();
            refreshDoneState();
            refreshAll();
            if (step2 != null) {
                menuAdapter.selectById(step2.menuId, false);
            }
        }
    }

    /**
     * Overwrites each pool segment's info with a copy of the step segment for the same body, or
     * with a fresh empty info if the step has none for that body. It then restores the step's
     * selected body.
     */
    private void applySegments(SegmentStep<SlimEditInfo> step) {
        List<EditSegment<SlimEditInfo>> allSegments = SegmentPool.getInstance().getSlimSegmentList();
        for (EditSegment<SlimEditInfo> segment2 : allSegments) {
            boolean applied = false;
            if (step != null && step.segments != null) {
                for (EditSegment<SlimEditInfo> segment : step.segments) {
                    // If several step segments share a target, the last one wins.
                    if (segment.editInfo.targetIndex == segment2.editInfo.targetIndex) {
                        applied = true;
                        // A copy is taken so that later edits do not change the stored step.
                        segment2.editInfo = segment.editInfo.instanceCopy();
                    }
                }
            }
            // A body missing from the step gets a reset info that keeps its target index and uses
            // the mode of the current slim menu, or 1203's.
            if (!applied) {
                int idx = segment2.editInfo.targetIndex;
                SlimEditInfo newInfo = new SlimEditInfo();
                segment2.editInfo = newInfo;
                newInfo.targetIndex = idx;
                if (currentMenu != null && isSlimMenu(currentMenu.id)) {
                    newInfo.autoMode = autoModeOf(currentMenu.id);
                } else {
                    newInfo.autoMode = autoModeOf(1203);
                }
            }
            // Repoints editInfo when its body's segment was replaced, so the panel never keeps
            // writing into a detached object.
            if (this.editInfo.targetIndex == segment2.editInfo.targetIndex) {
                this.editInfo = segment2.editInfo;
            }
        }
        // May change the selected body, so loadEditInfo runs after it to pick that body's info.
        restoreSegmentStep(step);
        loadEditInfo();
        updateUsedFlags(isShowing());
        requestRender();
    }

    private void restoreStep() {
        // The current step is read before clear() empties the stack.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        // Identity check: if nothing was pushed since pushInitialStep, the current step is the
        // activity's own and is not pushed again.
        if (step != null && step != activity.peekStep(3)) {
            activity.pushStep(step);
        }
    }

    private void restoreSegmentStep(SegmentStep<SlimEditInfo> step) {
        // A null step restores body 0.
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedBody) return;
        // While hidden, only the index changes; no UI is shown.
        if (!isShowing()) {
            EditStatus.selectedBody = targetIndex;
        } else {
            activity.stopVideo();
            activity.saveEditsAndPause();
            EditStatus.selectedBody = targetIndex;

            // The selection is opened and the frame reapplied so the new body's rect appears
            // highlighted.
            multiBodyButton.setSelected(true);
            applyFrame(player.getCurrentTime());

            // Indexes are shown 1-based, so targetIndex 1 appears as 2.
            String tip = String.format(getString(R.string.switch_body), targetIndex + 1);
            activity.showToast(true, tip);
            // The selection is closed again after 500 ms unless another switch follows.
            scheduleDeselect();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) return;
        // The slim filter is bypassed while a finger is down and re-enabled on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getSlimFilter().setSlimBypass(true);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getSlimFilter().setSlimBypass(false);
            updateGuidelines();
        }
    }


    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarEnabled(true);
        updateGuidelines();
        setupMultiBodyButton();
        setupRectSelect();

        setBodyRectsVisible(true);
        applyFrame(player.getCurrentTime());

        // Runs before the initial step is pushed, so the UI reflects the pool's current state.
        refreshAll();

        // Start the undo stack from the current step.
        pushInitialStep();
        // Update available undo and redo.
        updateUndoRedo();

        // Update done button state, and check whether needs unlock.
        updateDoneState(false);
        updateUsedFlags(true);

        // On first show nothing is selected, so the first menu is picked.
        selectFirstMenu();

        // Loaded last so that editInfo matches the body selected after the earlier steps.
        loadEditInfo();

        setActive(true);
    }

    /**
     * With init true, it enables the slim filter and returns false. Otherwise it enables the
     * filter only when some segment has a nonzero auto intensity or a used manual region, and
     * returns true.
     */
    private boolean updateUsedFlags(boolean init) {
        if (init) {
            preview.getSlimFilter().setSlimEnabled(true);
            return false;
        }

        // The break exits the index loop only; the manual check still runs for each segment.
        boolean present = false;

        List<EditSegment<SlimEditInfo>> segments = SegmentPool.getInstance().getSlimSegmentList();
        for (EditSegment segment : segments) {
            if (segment == null || segment.editInfo == null) continue;
            for (int i = 0; i < ((SlimEditInfo) segment.editInfo).autoIntensity.length; i++) {
                if (FloatUtils.notEquals(((SlimEditInfo) segment.editInfo).autoIntensity[i], 0f)) {
                    present = true;
                    break;
                }
            }
            if (((SlimEditInfo) segment.editInfo).usedManualSlim()) {
                present = true;
            }
        }

        // Disabling the filter when nothing is used skips slim work in rendering.
        preview.getSlimFilter().setSlimEnabled(present);
        return true;
    }

    private void updateNoBodyTip(float[] faceData) {
        // The tip is asked for when the first element of the data equals 0, the video is paused
        // and a preset menu is selected; the call runs with false otherwise.
        boolean showTip = faceData != null
                && faceData[0] == 0f
                && !activity.isPlaying()
                && currentMenu != null
                && isSlimMenu(currentMenu.id);

        // Prompt that a slim menu is selected, but there is no body.
        activity.showToast(showTip, getString(R.string.no_body_tip));
    }

    @Override
    public void onSeekTime(long time) {
        if (isDetached()) return;
        // The work is posted to the UI thread, and the release check is repeated there because the
        // panel may be released in between.
        ThreadUtils.runOnUiThread(() -> {
            if (isReleased()) return;
            applyFrame(time);
            updateControlVisibility();
            updateGuidelines();
        });
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Frames where FrameTimer.toggleSecond() reports true are skipped, which reduces overlay
        // updates during playback.
        if (!FrameTimer.toggleSecond() && !isDetached()) {
            ThreadUtils.runOnUiThread(() -> {
                if (isDetached()) return;
                applyFrame(positionUs);
            });
        }
    }

    @Override
    public void onPlayTimeChanged(long time, int type) {
        VideoPlayer videoPlayer = player;
        // Applies only while paused; during playback, onPlaybackProgress drives the overlay.
        if (videoPlayer != null && !videoPlayer.isPlaying() && !isDetached()) {
            applyFrame(player.getCurrentTime());
        }
    }

    /**
     * Face mode is turned off in both cases; hiding also drops any drawn rects.
     */
    private void setBodyRectsVisible(boolean attach) {
        activity.getOverlayView().setVisibility(attach ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(false);
        if (!attach) activity.getOverlayView().setRects(null);
    }

    /**
     * Enabling only attaches the listener; visibility is left to updateSeekBar.
     */
    private void setSeekBarEnabled(boolean enable) {
        if (enable) {
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Updates the multi-body button, the overlay rects and the tips from body data at the given
     * time; it does nothing while a highlight is showing.
     */
    private void applyFrame(long time) {
        if (highlightShowing) return;

        float[] bodyData = FaceDataUtils.getBodyCoords(time);
        // The button and rects need the first element of the body data to be greater than 1.
        boolean hasBody = bodyData != null && bodyData[0] > 1f;

        updateNoBodyTip(bodyData);

        if (!hasBody) {
            hideView(multiBodyButton);
            activity.getOverlayView().setRects(null);
            return;
        }

        // Reached only when the frame has that body data.
        reportDetectCount(true);

        // Show rects if body count more than 1.
        multiBodyButton.setVisibility(View.VISIBLE);
        // Rects are drawn only while the selection is open, with the selected body highlighted.
        if (multiBodyButton.isSelected()) {
            activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
            activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(bodyData));
        }

        // Try show multi body tip.
        showMultiBodyTip(bodyData);
    }

    /**
     * Runs once, guarded by an EditStatus flag. It pauses, opens the body selection and hides the
     * manual control so the user can choose a body.
     */
    private void showMultiBodyTip(float[] faceData) {
        if (EditStatus.showedMultiBodySelect) return;
        EditStatus.setShowedMultiBodySelect();

        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(faceData));

        multiBodyButton.setSelected(true);

        // Done directly because updateControlVisibility does not check the multi-body state.
        if (controlView != null) controlView.setVisibility(View.GONE);

        showTip(1, getString(R.string.choose_body_tip));
    }

    /**
     * Uses the same per-feature counting as onSave, but the summary events fire only if at least
     * one feature event was reported.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_done", "1.0");
        List<EditSegment<SlimEditInfo>> segments = SegmentPool.getInstance().getSlimSegmentList();
        int[] targets = new int[DetectSettings.maxBody];
        List<Integer> toReportEventsRef = new ArrayList<>(3);
        for (EditSegment<SlimEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= DetectSettings.maxBody) continue;
            targets[segment.editInfo.targetIndex]++;
            for (int i = 0; i < segment.editInfo.autoIntensity.length; i++) {
                if (FloatUtils.notEquals(segment.editInfo.autoIntensity[i], 0f)) {
                    if (i == 1 && !toReportEventsRef.contains(1203)) {
                        toReportEventsRef.add(1203);
                        EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_donewith_slim1", "1.0");
                    } else if (i == 3 && !toReportEventsRef.contains(1202)) {
                        toReportEventsRef.add(1202);
                        EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_donewith_slim2", "1.0");
                    }
                }
            }
            if (!toReportEventsRef.contains(1204)
                    && segment.editInfo.usedManualSlim()) {
                toReportEventsRef.add(1204);
                EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_donewith_manual", "1.0");
            }
        }
        // The list holds one entry per reported feature, so a non-empty list means something was
        // edited.
        if (toReportEventsRef.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp", "v_body_slim_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
        }
    }

    @Override
    public void onPreviewStart() {
        // The check on the calling thread avoids posting work for a detached panel.
        if (isDetached()) return;
        ThreadUtils.runOnUiThread(() -> {
            if (isReleased()) return;
            updateGuidelines();
        });
    }

    @Override
    public boolean canTransform() {
        // Preview transforms are blocked on the manual menu and while the body selection is open
        // and visible.
        return (currentMenu == null || currentMenu.id != 1204)
                && !(multiBodyButton.isShown() && multiBodyButton.isSelected());
    }

    @Override
    public void onUnlocked(String source) {
        super.onUnlocked(source);
        // A set removes duplicates, so each event is reported once even when several bodies use
        // the same preset.
        Set<String> reportsSet = new HashSet<>();
        if (isShowing()) {
            // v_paypage_body_slim_slim1_unlock
            // v_paypage_body_slim_slim2_unlock
            List<EditSegment<SlimEditInfo>> segments = SegmentPool.getInstance().getSlimSegmentList();
            for (EditSegment segment : segments) {
                if (segment == null || segment.editInfo == null) continue;
                for (int i = 0; i < ((SlimEditInfo) segment.editInfo).autoIntensity.length; i++) {
                    if (FloatUtils.notEquals(((SlimEditInfo) segment.editInfo).autoIntensity[i], 0f)) {
                        if (i == 1) {
                            // Index 1 yields both the plain slim1 unlock event and the same name
                            // with an underscore and the source appended.
                            String event = "v_paypage_body_slim_slim1_unlock_" + source;
                            reportsSet.add("v_paypage_body_slim_slim1_unlock");
                            reportsSet.add(event);
                        } else if (i == 3) {
                            String event = "v_paypage_body_slim_slim2_unlock_" + source;
                            reportsSet.add("v_paypage_body_slim_slim2_unlock");
                            reportsSet.add(event);
                        }
                    }
                }
            }
        }

        // Events are collected only while the panel is shown; otherwise the set stays empty and
        // nothing is reported.
        for (String event : reportsSet) {
            EventReporter.reportPlainEvent("manlook_gp", event, "1.1");
        }
    }

    /**
     * Tells the activity whether this panel's edits are in use and whether an unlock is needed,
     * then redraws the menu so its used flags are current.
     */
    private void updateDoneState(boolean ignoreAd) {
        boolean used = checkAutoUsed();
        // With ignoreAd true, the unlock flag sent is false, whatever needsUnlock holds.
        activity.onMenuSelected(8, used, needsUnlock && !ignoreAd);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns whether any slim edit is in use and sets needsUnlock when a pro menu is in use
     * without VIP. Menu used flags come from the selected body only.
     */
    private boolean checkAutoUsed() {
        if (menuBeans == null) return false;

        needsUnlock = false;
        boolean used = false;
        for (MenuBean bean : menuBeans) {
            bean.used = false;

            // Only the intensity at the info's current auto mode counts; other autoIntensity
            // entries do not mark their menus here.
            int autoMode = editInfo.autoMode;
            int menuId = menuIdOf(autoMode);
            float intensity = editInfo.autoIntensity[autoMode];

            if (menuId == bean.id && FloatUtils.notEquals(intensity, 0f)) {
                bean.used = true;
            } else if (bean.id == 1204 && editInfo.usedManualSlim()) {
                bean.used = true;
            }

            // Any used pro menu marks the panel as needing unlock for non-VIP users.
            if (bean.pro && bean.used && !BillingManager.getInstance().isVip()) {
                needsUnlock = true;
                String materialId = bean.innerName;
            }

            used |= bean.used;
        }

        // Every body's segment is scanned so that edits on other bodies still count toward used
        // and needsUnlock, without changing the menu flags.
        for (EditSegment segment : SegmentPool.getInstance().getSlimSegmentList()) {
            if (segment == null || segment.editInfo == null) continue;
            for (MenuBean bean : menuBeans) {
                int autoMode = ((SlimEditInfo) segment.editInfo).autoMode;
                int menuId = menuIdOf(autoMode);
                float intensity = ((SlimEditInfo) segment.editInfo).autoIntensity[autoMode];
                boolean currentUse = (menuId == bean.id && FloatUtils.notEquals(intensity, 0f))
                        || (bean.id == 1204 && ((SlimEditInfo) segment.editInfo).usedManualSlim());
                // Once needsUnlock is set, later beans are only ORed into used.
                used |= currentUse;
                if (!needsUnlock && currentUse) {
                    if (bean.pro && !BillingManager.getInstance().isVip()) {
                        needsUnlock = true;
                        String materialId = bean.innerName;
                    }
                }
            }
        }
        return used;
    }

}
