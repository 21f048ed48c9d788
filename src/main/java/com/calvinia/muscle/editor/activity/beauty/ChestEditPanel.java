/*
 * Runs the chest edit panel, which keeps one BoobsEditInfo per selected body inside a SegmentPool
 * segment that spans the whole video. Menu id 800 writes a single automatic intensity. Menu id 801
 * writes manual entries whose centre and radius come from a draggable CircleEditView. Each
 * finished seek-bar drag or body switch pushes a snapshot of every segment onto a local
 * StepStacker, and the activity's undo/redo callbacks replay those snapshots through
 * applySegments. A multi-body toggle and the overlay's rectangle picker change
 * EditStatus.selectedBody. Done hands the newest local step to the activity, while cancel rebuilds
 * the pool from the activity's top step of type 12.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.CircleEditView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 修胸
public class ChestEditPanel extends BaseEditPanel {
    /**
     * Panel-local undo history: the activity's step at entry sits at the bottom, followed by one
     * snapshot per committed change; it is cleared on done and on cancel.
     */
    private StepStacker<SegmentStep<BoobsEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Points at the editInfo object held by the pool segment for the selected body, so writes
     * through it change the pool directly; applySegments re-points it whenever it swaps a
     * segment's editInfo.
     */
    private BoobsEditInfo currentInfo;
    private MenuAdapter menuAdapter;
    /**
     * Recomputed by updateMenuUsage; set when any body uses a pro menu and the user is not VIP,
     * and returned by hasProEffect.
     */
    private boolean needsPurchase;
    private CircleEditView circleView;
    private MenuBean selectedMenu;
    private boolean firstNoBodyTip = true;

    /**
     * Sequence tokens for the delayed runnables: a posted task acts only if its captured number
     * still equals the field, so a newer schedule or a toggle click voids older pending tasks.
     */
    private int clickSeq;
    private int deselectSeq;
    SmartRecyclerView menuRecycler;
    AdjustSeekBar seekBar;
    ImageView toggleView;
    FrameLayout frameContainer;
    ImageView cancelView;
    ImageView doneView;

    public ChestEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_chest;
    }

    /**
     * Drives manual edits from circle drags: onStart opens a new manual entry if needed, onChange
     * updates position and rendering while dragging, and onFinish stores the final position.
     */
    private CircleEditView.CircleListener circleListener = new CircleEditView.CircleListener() {
        @Override
        public void onReady() {}

        @Override
        public void onStart() {
            // If the last manual entry already has a nonzero effect, a fresh entry is appended so
            // this drag places a new region instead of moving the applied one; an entry with
            // intensity 0 is reused.
            if (currentInfo != null && currentInfo.getLastManualBoobsInfo().intensity != 0) {
                BoobsEditInfo.ManualBreastInfo newInfo = new BoobsEditInfo.ManualBreastInfo();
                currentInfo.manualBreastInfos.add(newInfo);
                updateManualBreastPos();
                updateSeekBar();
            }
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onChange() {
            // Frames where FrameTimer.toggleFirst() returns true are skipped, so position updates
            // and renders happen only on the other callbacks.
            if (FrameTimer.toggleFirst()) {
                return;
            }
            updateManualBreastPos();
            requestRender();
        }

        @Override
        public void onFinish() {
            activity.setSeekBarTouching(false);
            if (currentInfo == null) {
                return;
            }
            updateManualBreastPos();
        }
    };

    /**
     * Stores the circle's position in view pixels and as fractions of the view size. Example:
     * centre (540, 960) and radius 108 on a 1080x1920 view give centerX 0.5, centerY 0.5 and
     * radius 0.1; the radius is always divided by the width.
     */
    private void updateManualBreastPos() {
        if (currentInfo == null) {
            return;
        }
        BoobsEditInfo.ManualBreastInfo info = currentInfo.getLastManualBoobsInfo();
        BoobsEditInfo.BreastPos pos = currentBreastPos();
        info.breastPos = pos;
        info.centerX = pos.getCenterX() / circleView.getSizeWidth();
        info.centerY = pos.getCenterY() / circleView.getSizeHeight();
        info.radius = pos.getRadius() / circleView.getSizeWidth();
    }

    /**
     * Goes through callOnClick rather than setSelected so the toggle listener's deselect branch
     * also clears the overlay rectangles and updates the circle.
     */
    private void deselectToggle() {
        if (toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    /**
     * Reuses the pool segment for the selected body when it has edit info; otherwise a new segment
     * is added, so currentInfo is non-null afterwards.
     */
    private void loadCurrentInfo() {
        EditSegment<BoobsEditInfo> segment = SegmentPool.getInstance().findBoobSegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            currentInfo = segment.editInfo;
        } else {
            createSegment();
        }
    }

    /**
     * Closes the body chooser 500 ms after a rectangle pick. Example: two picks 200 ms apart leave
     * clickSeq at 2, so the first task sees 1 != 2 and does nothing, and only the second clicks.
     */
    private void scheduleToggleClick() {
        final int seq = ++clickSeq;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isAttached() && !isBusy() && seq == clickSeq) {
                toggleView.callOnClick();
            }
        }, 500);
    }

    /**
     * Clears the toggle's selection and overlay rectangles 500 ms after switchPerson showed them,
     * unless another reset was scheduled in the meantime or the panel is detached or busy.
     */
    private void scheduleToggleReset() {
        final int seq = ++deselectSeq;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isAttached() && !isBusy() && seq == deselectSeq) {
                toggleView.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateCircleVisibility();
            }
        }, (long) 500);
    }

    /**
     * Sends the exit event, then one auto-usage event at most, which the usedMenus check guards,
     * and a summary edit event when any menu was recorded.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_muscle_back", "1.0");
        int[] usedBodies = new int[DetectSettings.maxBody];
        List<Integer> usedMenus = new ArrayList<>(1);
        for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
            if (segment.editInfo.targetIndex > usedBodies.length) {
                continue;
            }
            usedBodies[segment.editInfo.targetIndex]++;
            if (!usedMenus.contains(800) && GeometryUtil.notEqual(segment.editInfo.autoBoobIntensity, 0)) {
                EventReporter.reportPlainEvent("manlook_gp", "v_body_muscle_donewith_auto", "1.0");
                usedMenus.add(800);
            }
            if (segment.editInfo.useManual()) {
                EventReporter.reportPlainEvent("manlook_gp", "v_body_muscle_donewith_manual", "1.0");
                usedMenus.add(801);
            }
        }
        boolean used = usedMenus.size() > 0;
        if (used) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_body_muscle_donewithedit", "1.0");
        }

    }

    /**
     * Wraps the circle view's current centre and radius, in view pixels, as a BreastPos.
     */
    private BoobsEditInfo.BreastPos currentBreastPos() {
        CircleEditView.CircleInfo circleInfo = circleView.getCurrentPos();
        return new BoobsEditInfo.BreastPos(circleInfo.centerX, circleInfo.centerY, circleInfo.radius);
    }

    /**
     * Builds an empty edit for the selected body and registers it as a segment from 0 to the
     * player's duration, so the effect applies to the whole video; the player must already be set.
     */
    private void createSegment() {
        BoobsEditInfo editInfo = new BoobsEditInfo();
        editInfo.targetIndex = EditStatus.selectedBody;
        currentInfo = editInfo;

        EditSegment<BoobsEditInfo> boobSegment = new EditSegment<>();
        boobSegment.startTime = 0;
        boobSegment.endTime = player.getDuration();
        boobSegment.editInfo = currentInfo;
        SegmentPool.getInstance().addBoobSegment(boobSegment);
    }

    /**
     * Runs once; later calls return because the view already exists. The circle view is sized to
     * the preview, centred in the frame container and starts hidden, and it shares the activity's
     * touch helper, whose layout is set from the renderer viewport.
     */
    private void initCircleView() {
        if (circleView != null) {
            return;
        }

        Size videoSize = activity.getPreviewSize();
        circleView = new CircleEditView(activity);
        int[] region = preview.getRenderer().getViewport();
        activity.getTouchHelper().setLayoutSize(region[0], region[1], region[2], region[3]);

        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
                videoSize.getWidth(), videoSize.getHeight());
        frameLp.gravity = Gravity.CENTER;
        circleView.setVisibility(View.GONE);
        frameContainer.addView(circleView, frameLp);
        circleView.setTransformHelper(activity.getTouchHelper());
        circleView.setSize(videoSize.getWidth(), videoSize.getHeight());
        circleView.setControlListener(circleListener);
    }

    /**
     * Requires ListUtils to add at least one menu, because get(0) throws on an empty list.
     */
    private void initMenus() {
        List<MenuBean> menuBeans = new ArrayList<>(2);
        ListUtils.addChestMenus(menuBeans);
        menuAdapter.setData(menuBeans);
        // 仅用于选中第一个
        MenuBean bean = menuBeans.get(0);
        menuAdapter.selectItem(bean);
    }

    private void initMenuRecycler() {
        menuAdapter = new MenuAdapter();
        menuAdapter.setShowProBadge(true);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);

    }

    private void initViews() {
        menuRecycler = (SmartRecyclerView) getPanelView().findViewById(R.id.rv_chest_menus);
        seekBar = activity.getSingleSeekBar();
        toggleView = activity.getMultiBodyButton();
        frameContainer = activity.getFrameContainer();
        cancelView = (ImageView) getPanelView().findViewById(R.id.iv_chest_cancel);
        doneView = (ImageView) getPanelView().findViewById(R.id.iv_chest_done);
        cancelView.setOnClickListener(v -> activity.onSubPageBack());
        doneView.setOnClickListener(v -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_chest_tutorial).setOnClickListener(v -> {
            activity.openTutorial(getTutorial(), "Enhancer");
        });
    }

    /**
     * Each click also bumps clickSeq, so a pending delayed click from scheduleToggleClick can no
     * longer fire after a manual toggle.
     */
    private void initToggle() {
        toggleView.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody_click", "1.0");
            clickSeq++;
            // Turning the chooser on stops playback and saves pending edits, then shows the body
            // rectangles through onPersonDetected; turning it off clears the rectangles.
            if (!toggleView.isSelected()) {
                toggleView.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                onPersonDetected(player.getCurrentTime());
                onChoiceShown();
                updateCircleVisibility();
            } else {
                toggleView.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateCircleVisibility();
            }
        });
    }

    private void onChoiceShown() {
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRectSelect() {
        // Every pick, even one of the current body, schedules closing the chooser. Only a
        // non-negative index different from the current body switches the edit target, refreshes
        // the UI and records the switch as an undo step.
        activity.getOverlayView().setRectSelectListener(selectedBody -> {
            scheduleToggleClick();
            if (selectedBody >= 0 && EditStatus.selectedBody != selectedBody) {
                activity.stopVideo();
                EditStatus.selectedBody = selectedBody;
                activity.getOverlayView().setSelectRect(selectedBody);
                loadCurrentInfo();
                refreshAll();
                pushStep();
            }
        });
    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener
            = new SelectableListAdapter.OnItemSelectListener<MenuBean>() {
        @Override
        public boolean onItemSelect(int position, MenuBean item, boolean byUser) {
            selectedMenu = item;
            updateSeekBar();
            if (selectedMenu.id == 801) {
                activity.getTouchHelper().setTouchEnabled(false);
                activity.saveEditsAndPause();
                deselectToggle();
                if (activity.isPlaying()) {
                    activity.stopVideo();
                } else {
                    restoreManualPos();
                }
                updateCircleVisibility();
            } else {
                activity.getTouchHelper().setTouchEnabled(true);
            }
            updateManualCircleVisibility();
            if (!highlightShowing) {
                float[] bodyCoords = FaceDataUtils.getBodyCoords(player.getCurrentTime());
                updateNoBodyTip(bodyCoords);
            }
            return true;
        }
    };

    /**
     * Hands the newest local snapshot to the activity on done. Nothing is pushed if there is none
     * or if it is the very step the activity already has on top, which is the case when nothing
     * changed since pushInitialStep.
     */
    private void restoreLastStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step == null || step == activity.peekStep(12)) {
            return;
        }
        activity.pushStep(step);
    }

    /**
     * Snapshots every body's segment, storing what instanceCopy(true) returns for each. The
     * selected menu id goes with it so undo and redo can reselect the menu, and 12 is used when
     * nothing is selected.
     */
    private void pushStep() {
        List<EditSegment<BoobsEditInfo>> boobSegmentList = SegmentPool.getInstance().getBoobSegmentList();
        List<EditSegment<BoobsEditInfo>> boobSegmentListCopy = new ArrayList<>(boobSegmentList.size());
        for (EditSegment<BoobsEditInfo> segment : boobSegmentList) {
            boobSegmentListCopy.add(segment.instanceCopy(true));
        }
        int menuId = 12;
        if (menuAdapter != null && menuAdapter.getSelectedItem() != null) {
            menuId = menuAdapter.getSelectedItem().id;
        }
        SegmentStep<BoobsEditInfo> step = new SegmentStep<>(12, menuId, boobSegmentListCopy,
                EditStatus.selectedBody);
        stepStacker.push(step);
        updateStepButtons();
    }


    /**
     * The first loop sets each menu's used badge from the current body only. The second loop folds
     * in every body's segment so the return value and needsPurchase cover all bodies. Returns
     * false without touching needsPurchase when the adapter has no items yet.
     */
    private boolean updateMenuUsage() {
        if (menuAdapter.getItems() == null) {
            return false;
        }
        boolean used = false;
        needsPurchase = false;
        for (MenuBean bean : menuAdapter.getItems()) {
            bean.used = false;
            if (bean.id == 800) {
                bean.used = GeometryUtil.notEqual(this.currentInfo.autoBoobIntensity, 0);
            } else if (bean.id == 801 && this.currentInfo.useManual()) {
                bean.used = true;
            }
            if (bean.used && bean.pro && !BillingManager.getInstance().isVip()) {
                needsPurchase = true;
                String innerName = bean.innerName;
            }
            if (bean.used && bean.pro && !BillingManager.getInstance().isVip()) {
                needsPurchase = true;
                String innerName = bean.innerName;
            }
            used = used || bean.used;
        }
        for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean bean : menuAdapter.getItems()) {
                boolean menuUsed = false;
                if (bean.id == 800) {
                    menuUsed = GeometryUtil.notEqual(segment.editInfo.autoBoobIntensity, 0);
                } else if (bean.id == 801 && segment.editInfo.useManual()) {
                    menuUsed = true;
                }
                used = used || menuUsed;
                if (!needsPurchase && menuUsed && bean.pro && !BillingManager.getInstance().isVip()) {
                    needsPurchase = true;
                    String innerName = bean.innerName;
                }
            }
        }
        return used;
    }

    /**
     * Moves the circle to the last manual entry's saved position. An entry without one takes the
     * circle's current position, which is also stored, so later restores stay put.
     */
    private void restoreManualPos() {
        if (this.currentInfo == null) {
            updateManualCircleVisibility();
            return;
        }
        BoobsEditInfo.BreastPos pos = this.currentInfo.getLastManualBoobsInfo().breastPos;
        if (pos == null) {
            pos = currentBreastPos();
            this.currentInfo.getLastManualBoobsInfo().breastPos = pos;
        }
        CircleEditView.CircleInfo circleInfo = new CircleEditView.CircleInfo(
                pos.getCenterX(), pos.getCenterY(), pos.getRadius());
        circleView.setPos(circleInfo);
        updateManualCircleVisibility();
    }

    /**
     * Seeds the local history with the activity's current type-12 step so hasPrev reports whether
     * anything was changed in this panel.
     */
    private void pushInitialStep() {
        SegmentStep<BoobsEditInfo> step = (SegmentStep<BoobsEditInfo>) activity.
                peekStep(12);
        stepStacker.push(step);
    }

    /**
     * The circle is shown only while paused with the chooser closed, no seek-bar drag, a non-auto
     * menu selected and the compare button released; the first failing condition hides it.
     */
    private void updateCircleVisibility() {
        if (circleView == null) {
            return;
        }
        boolean show = true;
        if (toggleView.isSelected()) {
            show = false;
        } else if (activity.isPlaying()) {
            show = false;
        } else if (seekBar.isTouching()) {
            show = false;
        } else if (isAutoOrNull(selectedMenu)) {
            show = false;
        } else if (activity.isContrastPressed()) {
            show = false;
        }
        circleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the circle only while attached with menu 801 selected. Callers that run this after
     * updateCircleVisibility let this rule decide.
     */
    private void updateManualCircleVisibility() {
        if (circleView == null) {
            return;
        }
        boolean show = false;
        if (isAttached() && selectedMenu != null) {
            if (selectedMenu.id == 801) {
                show = true;
            }
        }
        circleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshEdit() {
        applyEditState(false);
    }

    /**
     * Maps intensity to progress as intensity * absoluteMax / 2; for example 0.5 with an absolute
     * max of 100 gives 25. The listener divides progress by getMax, so a value returns unchanged
     * only when getMax equals half the absolute max.
     */
    private void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (currentInfo == null) {
            seekBar.setProgress(0);
            return;
        }
        if (selectedMenu.id == 800) {
            float intensity = currentInfo.autoBoobIntensity;
            seekBar.setProgress((int) (intensity * seekBar.getAbsoluteMax() / 2.0f));
        } else if (selectedMenu.id == 801) {
            float intensity = currentInfo.getLastManualBoobsInfo().intensity;
            seekBar.setProgress((int) (intensity * seekBar.getAbsoluteMax() / 2.0f));
        }
    }

    private void refreshAll() {
        updateSeekBar();
        applyEditState(false);
        restoreManualPos();
    }

    private void updateStepButtons() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }


    /**
     * Closes an open body chooser through its listener so the overlay rectangles are cleared.
     */
    @Override
    public void onDestroy() {
        if (toggleView != null && toggleView.isSelected()) {
            toggleView.callOnClick();
        }
    }

    @Override
    protected void addPanelView() {
        // -1 is MATCH_PARENT, and bottomToBottom 0 is the parent id, so the panel spans the width
        // and sits on the container's bottom.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                -1,
                panelHeight);
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    protected void onInit() {
        initViews();
        createSegment();
        initCircleView();
        initMenuRecycler();
        initMenus();

    }

    @Override
    protected void onHide() {
        super.onHide();
        // setSelected is used rather than a click, so the toggle listener's pause and detection
        // steps do not run while hiding. updateEditFlags(false) then turns the filter on only if
        // some body still has an effect.
        bindSeekBar(false);
        setCircleShown(false);
        toggleView.setSelected(false);
        toggleView.setVisibility(View.INVISIBLE);
        activity.getTouchHelper().setTouchEnabled(true);
        updateManualCircleVisibility();
        updateEditFlags(false);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Rebuilds every pool segment from the activity's last committed type-12 step, dropping
        // changes made since the panel opened, and then discards local history. Passing true keeps
        // the purchase prompt from being raised.
        SegmentStep<BoobsEditInfo> step = (SegmentStep<BoobsEditInfo>)
                activity.peekStep(12);
        applySegments(step);
        stepStacker.clear();
        applyEditState(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_body_muscle_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        restoreLastStep();
        reportDoneEvents();
    }

    @Override
    public void onBack() {
        if (isShowing()) {
            refreshEdit();
        }
    }

    @Override
    public void onSave() {
        if (!isShowing()) {
            return;
        }
        // Each body with a segment is counted, and the summary save event fires when any count is
        // nonzero. The auto event is sent at most once per save, guarded by usedMenus.
        int[] usedBodies = new int[DetectSettings.maxBody];
        List<Integer> usedMenus = new ArrayList<>(1);
        for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
            if (segment.editInfo.targetIndex > usedBodies.length) {
                continue;
            }
            usedBodies[segment.editInfo.targetIndex]++;
            if (!usedMenus.contains(800) && GeometryUtil.notEqual(segment.editInfo.autoBoobIntensity, 0)) {
                EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_muscle_auto", "1.0");
                usedMenus.add(800);
            }
            if (segment.editInfo.useManual()) {
                EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_muscle_manual", "1.0");
                usedMenus.add(801);
            }
        }
        boolean used = false;
        for (int count : usedBodies) {
            used = used || count != 0;
        }
        if (used) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_muscle", "1.0");
        }
    }

    @Override
    protected void onShow() {
        // Wires listeners and overlays, reselects the first menu unless the auto menu is already
        // selected, seeds local history with the activity's step and then reloads currentInfo for
        // the selected body.
        super.onShow();
        bindSeekBar(true);
        initToggle();
        initRectSelect();
        setCircleShown(true);
        updateManualCircleVisibility();
        onPersonDetected(player.getCurrentTime());
        if (selectedMenu == null || selectedMenu.id != 800) {
            menuAdapter.callSelectPosition(0);
        }
        refreshAll();
        pushInitialStep();
        updateStepButtons();
        applyEditState(false);
        loadCurrentInfo();
        updateEditFlags(true);
        setInteractive(true);
    }

    /**
     * needsPurchase is masked only in what is passed to the activity and stays stored; 13 is the
     * id this panel passes to onMenuSelected.
     */
    private void applyEditState(boolean suppressEvent) {
        boolean used = this.updateMenuUsage();
        activity.onMenuSelected(13, used,
                needsPurchase && !suppressEvent);
        if (menuAdapter != null && isAttached()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasProEffect() {
        return needsPurchase;
    }

    /**
     * Unbinding hides the shared seek bar and removes this panel's listener so it stops reacting
     * after the panel is hidden.
     */
    private void bindSeekBar(boolean bind) {
        if (bind) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    /**
     * A null step targets body 0. While detached only EditStatus changes. Otherwise the chooser is
     * opened on the new body with a toast showing the 1-based index (body 0 shows 1), and
     * scheduleToggleReset closes it 500 ms later.
     */
    private void switchPerson(SegmentStep<BoobsEditInfo> segment) {
        int target = segment != null ? segment.person : 0;
        if (target == EditStatus.selectedBody) {
            return;
        }
        if (!isAttached()) {
            EditStatus.selectedBody = target;
            return;
        }
        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedBody = target;
        toggleView.setSelected(true);
        onPersonDetected(player.getCurrentTime());
        String message = String.format(getString(R.string.switch_body), target + 1);
        activity.showToast(true, message);
        scheduleToggleReset();
    }

    /**
     * With reset true the filter is enabled unconditionally and false is returned. Otherwise it is
     * enabled only if some segment has a nonzero auto intensity or manual use, and true is
     * returned.
     */
    private boolean updateEditFlags(boolean reset) {
        boolean used = false;
        if (reset) {
            preview.getBoobFilter().setBreastEnabled(true);
            return false;
        }
        for (EditSegment<BoobsEditInfo> bean : SegmentPool.getInstance().getBoobSegmentList()) {
            if (bean != null && bean.editInfo != null) {
                used = used || GeometryUtil.notEqual(bean.editInfo.autoBoobIntensity, 0) || bean.editInfo.useManual();
            }
        }
        preview.getBoobFilter().setBreastEnabled(used);
        return true;
    }

    /**
     * Treats no selection like the auto menu, so no circle is shown until menu 801 is chosen.
     */
    private boolean isAutoOrNull(MenuBean bean) {
        return bean == null || bean.id == 800;
    }

    private void setCircleShown(boolean show) {
        activity.getOverlayView().setVisibility(show ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(false);
        if (!show) {
            activity.getOverlayView().setRects(null);
        }
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Converts progress to a 0..1 fraction, so 30 on a max of 60 gives 0.5, and
                // applies it live while the user drags; commits wait for onStopTouch.
                float outputValue = (float) progress * 1.0f / seekBar.getMax();
                applyIntensity(outputValue);
            }
        }

        @Override
        public void onStartTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            updateCircleVisibility();
            if (currentInfo != null) {
                activity.stopVideo();
            } else if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            updateCircleVisibility();
            if (currentInfo == null) {
                updateSeekBar();
                return;
            }
            float outputValue = (float) seekBar.getProgress() * 1.0f / seekBar.getMax();
            applyIntensity(outputValue);
            pushStep();
            refreshEdit();
        }
    };


    /**
     * Menu 800 writes the shared auto intensity; any other menu writes the last manual entry and
     * refreshes its position from the circle. Nothing happens without a selected menu, an edit
     * target or a player.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu != null && currentInfo != null && player != null) {
            if (selectedMenu.id == 800) {
                currentInfo.autoBoobIntensity = intensity;
            } else {
                currentInfo.getLastManualBoobsInfo().intensity = intensity;
                updateManualBreastPos();
            }
            updateCircleVisibility();
            requestRender();
        }
    }

    /**
     * Replaces each pool segment's editInfo with a copy of the snapshot entry for the same body;
     * if several entries match, the last one wins. Bodies missing from the snapshot, or all bodies
     * when the step is null, get a blank edit that keeps their index. currentInfo must be non-null
     * here.
     */
    private void applySegments(SegmentStep<BoobsEditInfo> stepBean) {
        for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
            boolean found = false;
            if (stepBean != null && stepBean.segments != null) {
                for (EditSegment<BoobsEditInfo> snapshot : stepBean.segments) {
                    if (snapshot.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        segment.editInfo = snapshot.editInfo.instanceCopy();
                        found = true;
                    }
                }
            }
            if (!found) {
                int targetIndex = segment.editInfo.targetIndex;
                segment.editInfo = new BoobsEditInfo();
                segment.editInfo.targetIndex = targetIndex;
            }
            // Keeps currentInfo pointing at the pool's new object for the edited body, so later
            // seek-bar writes are not lost on a replaced instance.
            if (currentInfo.targetIndex == segment.editInfo.targetIndex) {
                currentInfo = segment.editInfo;
            }
        }
        switchPerson(stepBean);
        loadCurrentInfo();
        // While attached the filter is simply enabled; while detached it is enabled only if some
        // body still has an effect after the replay.
        updateEditFlags(isAttached());
        requestRender();
    }

    private void onPersonDetected(long time) {
        if (highlightShowing) {
            return;
        }
        float[] bodyCoords = FaceDataUtils.getBodyCoords(time);
        // the first value is the number of detected bodies
        boolean valid = bodyCoords != null && bodyCoords[0] > 1f;
        updateNoBodyTip(bodyCoords);
        updateCircleVisibility();
        if (!valid) {
            hideView(toggleView);
            activity.getOverlayView().setRects(null);
            return;
        }
        reportDetectCount(true);
        toggleView.setVisibility(View.VISIBLE);
        if (toggleView.isSelected()) {
            activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
            activity.getOverlayView().setRects(PoseUtils.getFaceRects(bodyCoords));
        }
        showSelectBodyTip(bodyCoords);
    }

    /**
     * Runs once per EditStatus flag: the first time several bodies are seen, playback pauses and
     * the chooser opens with a hint.
     */
    private void showSelectBodyTip(float[] coords) {
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(PoseUtils.getFaceRects(coords));
        toggleView.setSelected(true);
        showTip(1, getString(R.string.choose_body_tip));
        onChoiceShown();
    }

    private void updateNoBodyTip(float[] coords) {
        // The no-body toast shows only when zero bodies are reported, playback is paused and the
        // auto menu is selected; in every other case showToast is called with false.
        boolean show = coords != null && coords[0] == 0f;
        if (activity.isPlaying()) {
            show = false;
        } else if (selectedMenu == null || selectedMenu.id != 800) {
            show = false;
        }
        activity.showToast(show, getString(R.string.no_body_tip));
        if (show && firstNoBodyTip) {
            firstNoBodyTip = false;
        }
    }

    public Tutorials getTutorial() {
        return Tutorials.MUSCLE_ENHANCER;
    }

    @Override
    public void onPreviewStart() {
        if (!isBusy() && isAttached()) {
            ThreadUtils.runOnUiThread(() -> updateCircleVisibility());
        }
    }

    @Override
    public void onTimeChanged(long time) {
        if (isAttached() && !isBusy()) {
            refreshAll();
        }
    }

    @Override
    public void onPlayTime(final long time) {
        if (isBusy() || !isAttached()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (activity.isSeeking()) {
                return;
            }
            onPersonDetected(time);
            updateManualCircleVisibility();
            updateCircleVisibility();
            refreshAll();
        });
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Runs only when FrameTimer.toggleSecond() returns false. The state is checked again on
        // the UI thread because the panel may have been detached or become busy before the posted
        // task runs.
        if (!FrameTimer.toggleSecond() && isAttached()
                && !isBusy()) {
            ThreadUtils.runOnUiThread(() -> {
                if (isBusy() || !isAttached()) {
                    return;
                }
                onPersonDetected(positionUs);
            });
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (player == null) {
            return;
        }
        // The filter's automatic effect is disabled while a finger is down and enabled again on
        // release, and the circle visibility is re-evaluated on both edges.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getBoobFilter().setBreastAutoDisabled(true);
            updateCircleVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getBoobFilter().setBreastAutoDisabled(false);
            updateCircleVisibility();
        }
    }

    @Override
    public void onPlayTimeChanged(long time, int duration) {
        if (!activity.isSeeking() && player != null && !player.isPlaying()) {
            onPersonDetected(player.getCurrentTime());
        }
    }

    @Override
    public void onStepReplaced(EditStep lastStep, EditStep nextStep) {
        if (!isAttached()) {
            boolean used = false;
            if (lastStep != null) {
                used = lastStep.editType == 12;
            }
            if (nextStep != null) {
                used &= nextStep.editType == 12;
            }
            if (used) {
                applySegments((SegmentStep<BoobsEditInfo>) nextStep);
                refreshEdit();
            }
            return;
        }
        SegmentStep<BoobsEditInfo> segment = stepStacker.prev();
        applySegments(segment);
        updateStepButtons();
        refreshEdit();
        refreshAll();
        if (segment != null && stepStacker.hasPrev()) {
            menuAdapter.selectById(segment.menuId, false);
        }
    }

    @Override
    public void onStepChanged(EditStep nextStep) {
        if (nextStep != null) {
            if (nextStep.editType != 12) {
                return;
            }
        }
        if (!isAttached()) {
            applySegments((SegmentStep<BoobsEditInfo>) nextStep);
            refreshEdit();
            return;
        }
        SegmentStep<BoobsEditInfo> segment = stepStacker.next();
        applySegments(segment);
        updateStepButtons();
        refreshEdit();
        refreshAll();
        if (segment != null) {
            menuAdapter.trySelectById(segment.menuId);
        }
    }


    @Override
    public boolean canLeave() {
        return !toggleView.isShown() || !toggleView.isSelected();
    }

    @Override
    public void onUnlocked(String pageFrom) {
        super.onUnlocked(pageFrom);
        // Collecting into a set means each unlock event is sent once, however many bodies use the
        // same menu.
        Set<String> logSet = new HashSet<>();
        if (isAttached()) {
            for (EditSegment<BoobsEditInfo> segment : SegmentPool.getInstance().getBoobSegmentList()) {
                if (segment == null) {
                    continue;
                }
                if (segment.editInfo == null) {
                    continue;
                }
                if (GeometryUtil.notEqual(segment.editInfo.autoBoobIntensity, 0)) {
                    String key = "v_paypage_body_muscle_auto_unlock_" + pageFrom;
                    logSet.add("v_paypage_body_muscle_auto_unlock");
                    logSet.add(key);
                }
                if (segment.editInfo.useManual()) {
                    String key = "v_paypage_body_muscle_manual_unlock_" + pageFrom;
                    logSet.add("v_paypage_body_muscle_manual_unlock");
                    logSet.add(key);
                }
            }
        }


        for (String log : logSet) {
            EventReporter.reportPlainEvent("manlook_gp", log, "1.1");
        }
    }
}
