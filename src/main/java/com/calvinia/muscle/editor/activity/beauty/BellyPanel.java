/*
 * Provides the belly editing panel for the selected body in the video editor. It offers two menus:
 * id 600 sets one intensity for the whole body, and id 601 drives a draggable circle whose
 * position, radius and intensity go into the last manual entry of the body's edit info. Edits live
 * in belly segments in SegmentPool, one per target body index, and bellyInfo points at the
 * selected body's segment. A local StepStacker holds type-23 SegmentStep snapshots for undo and
 * redo. It is seeded from the activity's step when shown, handed back on done, and the pool is
 * restored from the activity's step on hiding. Player callbacks keep body rects, the multi-body
 * button and circle visibility in step with the current frame, and edits call requestRender.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.graphics.PointF;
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
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.model.BellyEditInfo;
import com.calvinia.muscle.editor.model.BoobsEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.LandmarkUtils;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.CircleEditView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BellyPanel extends BaseEditPanel {

    /**
     * View references filled by bindViews: the seek bar, frame container and multi-body button are
     * shared views taken from the activity, while the menu list and the two buttons come from this
     * panel's own layout.
     */
    SmartRecyclerView recycler;
    AdjustSeekBar seekBar;
    ImageView multiBodyButton;
    FrameLayout circleContainer;
    ImageView cancelButton;
    ImageView doneButton;

    /**
     * Created once by initCircleView, sized to the preview and hidden until a visibility rule
     * shows it.
     */
    private CircleEditView circleView;
    private MenuAdapter menuAdapter;
    private List<MenuBean> menuBeans;
    /**
     * Set only by the menu listener; while null, isBodyMenu treats it as the body menu and
     * refreshSeekBar hides the bar.
     */
    private MenuBean selectedMenu;
    /**
     * Recomputed by updateMenuUsage: true when a used menu is marked pro and the user is not VIP.
     */
    private boolean proLocked;
    /**
     * Same object as the editInfo of the selected body's segment in SegmentPool, so writes through
     * it change the pool directly.
     */
    private BellyEditInfo bellyInfo;

    /**
     * Local undo/redo history for this panel; restoreStep pushes the activity's current type-23
     * step as its first entry.
     */
    private StepStacker<SegmentStep<BellyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Stays true until updateBreastPos manages to center the circle on the body landmarks once.
     */
    private boolean needsCenter = true;

    /**
     * Request counters used as tokens by the delayed tasks: raising a counter makes any task
     * already scheduled with the old value do nothing.
     */
    private int bodyRequestId;
    private int faceRequestId;

    private final CircleEditView.CircleListener circleListener = new CircleEditView.CircleListener() {
        @Override
        public void onStart() {
            // A new drag on a circle that already holds a nonzero intensity appends a fresh manual
            // entry, so the earlier adjustment is kept and the seek bar then shows the new entry's
            // intensity.
            if (bellyInfo != null && bellyInfo.getLastManualBellyInfo().intensity != 0f) {
                BellyEditInfo.ManualBellyInfo manualInfo = new BellyEditInfo.ManualBellyInfo();
                bellyInfo.manualBellyInfos.add(manualInfo);
                saveBreastPos();
                refreshSeekBar();
            }
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onChange() {
            // When FrameTimer.toggleFirst() returns true the move is skipped, so only some move
            // events save the position and render.
            if (FrameTimer.toggleFirst()) {
                return;
            }
            saveBreastPos();
            requestRender();
        }

        @Override
        public void onFinish() {
            activity.setSeekBarTouching(false);
            if (bellyInfo == null) {
                return;
            }
            // save edit info
            saveBreastPos();
        }

        @Override
        public void onReady() {

        }
    };

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (position, item, byUser) -> {
        this.selectedMenu = item;
        refreshSeekBar();
        // Manual menu: pending edits are saved, multi-body selection is left, and playback is
        // stopped or the circle is placed directly. The touch helper is off while this menu is
        // selected and on for any other.
        if (selectedMenu.id == 601) {
            activity.saveEditsOnTouchUp();
            resetMultiBody();
            if (activity.isPlayerReady()) {
                activity.stopVideo();
            } else {
                updateBreastPos();
            }
            updateCircleVisibility();
            activity.getTouchHelper().setTouchEnabled(false);
        } else {
            activity.getTouchHelper().setTouchEnabled(true);
        }
        updateVisibility();
        // The no-body tip is not refreshed while a highlight is showing.
        if (!highlightShowing) {
            updateTip(FaceDataUtils.getBodyCoords(player.getCurrentTime()));
        }
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves are applied; progress is normalized by the bar's max, e.g. progress
            // 50 with max 100 gives intensity 0.5.
            if (fromUser) {
                applyIntensity(progress * 1f / seekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            updateCircleVisibility();
            // Playback is stopped while dragging, provided there is an edit info or a player.
            if (bellyInfo != null) {
                activity.stopVideo();
            } else {
                if (player != null) {
                    activity.stopVideo();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            updateCircleVisibility();
            // Without edit info the bar goes back to 0 and no step is recorded.
            if (bellyInfo == null) {
                seekBar.setProgress(0, false);
                return;
            }
            // The final value is applied again before the snapshot, so one drag produces one undo
            // step.
            applyIntensity(seekBar.getProgress() * 1f / seekBar.getMax());
            pushStep();
            refreshToolbar();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_belly;
    }

    public BellyPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected void onInit() {
        // Views must be bound first because initCircleView uses the frame container and initMenu
        // uses the recycler; createBellyInfo adds a segment for the selected body.
        bindViews();
        createBellyInfo();
        initCircleView();
        initMenu();
    }

    @Override
    protected void addPanelView() {
        // The panel fills the width, uses panelHeight and is pinned to the bottom of the
        // activity's panel container.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                panelHeight
        );
        lp.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), lp);
    }

    @Override
    protected void onShowing() {
        // Puts the panel in a neutral state before it is fully shown: seek bar unbound and hidden,
        // overlay hidden, multi-body button deselected and invisible, and the belly filter enabled
        // only if some segment holds an edit.
        super.onShowing();
        setSeekBarActive(false);
        setOverlayActive(false);
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        updateVisibility();
        activity.getTouchHelper().setTouchEnabled(true);
        updateEffectState(false);
    }

    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarActive(true);
        bindMultiBodyButton();
        bindRectSelect();
        setOverlayActive(true);
        updateVisibility();
        // Rects are placed before refreshAll. restoreStep must run before updateUndoRedo, which
        // reads the stack it seeds, and loadBellyInfo picks the selected body's segment before the
        // default menu is chosen.
        updateRects(player.getCurrentTime());
        refreshAll();
        restoreStep();
        updateUndoRedo();
        updateMenuState(false);
        updateEffectState(true);
        loadBellyInfo();
        selectDefaultMenu();
        setInteractive(true);
    }

    @Override
    public void onHiding() {
        super.onHiding();
        // Restores the pool from the activity's latest type-23 step, which drops local steps
        // unless onDone already handed them over, then clears the local stack.
        SegmentStep step0 = (SegmentStep) activity.peekStep(23);
        restoreSegments(step0);
        stepStacker.clear();
        updateMenuState(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_body_belly_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // Hands the latest local step to the activity before reporting (before onHiding restores
        // the activity's step).
        resetSteps();
        reportDone();
    }

    @Override
    public void onBackPressed() {
        // Leaves multi-body selection through the button's own click handler, so the same cleanup
        // runs.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    @Override
    public void onCancel() {
        // Before initialization there are no menus to refresh.
        if (isInitialized()) {
            refreshToolbar();
        }
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        // Counts segments per body index, reports one event for each edit type found, and reports
        // a total event when any counted index has at least one segment.
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        int[] counts = new int[DetectSettings.maxBody];
        for (EditSegment<BellyEditInfo> segment : segments) {
            int index = segment.editInfo.targetIndex;
            if (index > counts.length) {
                continue;
            }
            counts[index]++;
        }
        Set<String> editTypes = collectEditTypes();
        for (String editType : editTypes) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_belly_" + editType, "1.0");
        }
        // total
        boolean changed = false;
        for (int count : counts) {
            if (count != 0) {
                changed = true;
            }
        }
        if (changed) {
            EventReporter.reportPlainEvent("manlook_gp","v_savewith_body_belly","1.0");
        }

    }

    @Override
    public void onUnlocked(String pageId) {
        super.onUnlocked(pageId);
        // Event ids go into a set, so each is reported once however many segments match. Nothing
        // is reported unless the panel is active and some segment uses manual edits.
        Set<String> eventIds = new HashSet<>();
        if (isActive()) {
            List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
            for (EditSegment<BellyEditInfo> segment : segments) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                if (segments.isEmpty()) {
                    continue;
                }
                for (EditSegment<BellyEditInfo> segmentt : segments) {
                    if (segmentt.editInfo.useManual() ) {
                        String event = "v_paypage_body_belly_manual_unlock_" + pageId;
                        eventIds.add("v_paypage_body_belly_manual_unlock");
                        eventIds.add(event);
                    }
                }
            }
        }
        for (String eventId : eventIds) {
            EventReporter.reportPlainEvent("manlook_gp", eventId, "1.1");
        }
    }

    @Override
    public boolean canLeave() {
        // Leaving is refused only while the multi-body button is both shown and selected.
        return !multiBodyButton.isShown() || !multiBodyButton.isSelected();
    }

    @Override
    public boolean hasProEffect() {
        // Reflects the last run of updateMenuUsage.
        return proLocked;
    }

    public Tutorials getTutorial() {
        return Tutorials.BELLY;
    }

    @Override
    public void onPreviewStart() {
        if (!isActive() || isBusy()) {
            return;
        }
        // Player callbacks may come off the main thread, so view updates are posted to it.
        ThreadUtils.runOnMain(this::updateCircleVisibility);
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isBusy() || !isActive()) {
            return;
        }
        // updateCircleVisibility runs after updateVisibility here, so its result decides the
        // circle's final visibility.
        ThreadUtils.runOnMain(() -> {
            updateRects(timeUs);
            updateVisibility();
            updateCircleVisibility();
        });
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // FrameTimer.toggleSecond() skips some progress ticks; the state is checked again inside
        // the runnable because it may change before the post runs.
        if (FrameTimer.toggleSecond() || !isActive() || isBusy()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            if (!isBusy() && isActive()) {
                updateRects(positionUs);
            }
        });
    }

    @Override
    public void onPlayTime(long currTimeUs) {
        if (isActive() && isBusy()) {
        }
    }

    @Override
    public void onPlayTimeChanged(long currTimeUs, int state) {
        // Rects are updated here only when a player exists and is not ready.
        if (!isActive() || player == null || player.isReady()) {
            return;
        }
        updateRects(player.getCurrentTime());
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isActive()) {
            // While inactive, a replaced belly step just restores the pool from the new step.
            if ((oldStep != null && oldStep.editType == 23)
                    & (newStep == null || newStep.editType == 23)) {
                restoreSegments((SegmentStep<BellyEditInfo>) newStep);
                refreshToolbar();
            }
            return;
        }
        // While active, a replacement acts as undo: the local stack moves back one step and that
        // snapshot is restored, along with its menu.
        SegmentStep<BellyEditInfo> step = stepStacker.prev();

        restoreSegments(step);
        updateUndoRedo();
        refreshToolbar();
        refreshAll();
        if (step != null) {
            menuAdapter.selectById(step.menuId, false);
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of other edit types are ignored; a null step is still handled.
        if (step != null && step.editType != 23) {
            return;
        }
        if (!isActive()) {
            restoreSegments((SegmentStep<BellyEditInfo>) step);
            refreshToolbar();
            return;
        }
        // While active this acts as redo: the local stack moves forward and its snapshot is
        // restored.
        SegmentStep<BellyEditInfo> step1 = stepStacker.next();
        restoreSegments(step1);
        updateUndoRedo();
        refreshToolbar();
        refreshAll();
        if (step1 != null) {
            menuAdapter.trySelectById(step1.menuId);
        }
    }

    private void initCircleView() {
        if (circleView != null) {
            return;
        }
        // The circle view takes the preview size and is centered in the frame container; the touch
        // helper receives the renderer viewport's four values.
        Size size = activity.getPreviewSize();
        circleView = new CircleEditView(activity);
        int[] rect = preview.getRenderer().getViewport();
        activity.getTouchHelper().setLayoutSize(rect[0], rect[1], rect[2], rect[3]);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        flp.gravity = Gravity.CENTER;
        circleView.setVisibility(View.GONE);
        circleContainer.addView(circleView, flp);
        circleView.setTransformHelper(activity.getTouchHelper());
        circleView.setSize(size.getWidth(), size.getHeight());
        circleView.setControlListener(circleListener);
    }

    private void bindViews() {
        seekBar = activity.getBidirectionalSeekBar();
        circleContainer = activity.getFrameContainer();
        multiBodyButton = activity.getMultiBodyButton();
        //
        recycler = getPanelView().findViewById(R.id.rv_belly_menus);
        cancelButton = getPanelView().findViewById(R.id.iv_belly_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_belly_done);
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        View tutorial = getPanelView().findViewById(R.id.iv_belly_tutorial);
        tutorial.setOnClickListener(v -> activity.openTutorial(getTutorial(), "Belly"));
    }

    private void initMenu() {
        // The menu list is created with capacity 2 and handed to the adapter, which keeps it as
        // its data.
        menuBeans = new ArrayList<>(2);
        ListUtils.ensureList(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setItemMargin(0);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menuAdapter.setShowProBadge(true);
        recycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        recycler.setHasFixedSize(true);
        recycler.setSpeed(0.5f);
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        recycler.setAdapter(menuAdapter);
    }

    private void loadBellyInfo() {
        SegmentPool pool = SegmentPool.getInstance();
        // Reuses the selected body's segment when it exists; otherwise a new segment covering the
        // whole video is added.
        EditSegment<BellyEditInfo> segment = pool.findBellySegment(EditStatus.selectedBody);
        if (segment != null && segment.editInfo != null) {
            bellyInfo = segment.editInfo;
        } else {
            createBellyInfo();
        }
    }

    private void selectDefaultMenu() {
        // Selects position 0 unless menu 600 is already selected.
        if (selectedMenu == null || selectedMenu.id != 600) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void bindMultiBodyButton() {
        multiBodyButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody_click", "1.0");
            // Each click raises bodyRequestId, which cancels a body tap still pending from
            // scheduleBodyTap.
            bodyRequestId ++;
            // Entering selection pauses playback and shows the body rects; leaving it clears the
            // rects.
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                updateRects(player.getCurrentTime());
                updateCircleVisibility();
                return;
            }
            multiBodyButton.setSelected(false);
            activity.getOverlayView().setRects(null);
            updateCircleVisibility();
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelect() {
        activity.getOverlayView().setRectSelectListener(index -> {
            scheduleBodyTap();
            // A tap always schedules the delayed button click, but only a valid, different index
            // switches body, loads its edit info and records a step.
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                EditStatus.selectedBody = index;
                activity.getOverlayView().setSelectRect(index);
                loadBellyInfo();
                refreshAll();
                pushStep();
            }
        });
    }

    private void resetSteps() {
        // The local current step is pushed to the activity unless it is the same object already on
        // top there; the stack is then cleared.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(23)) {
            activity.pushStep(step);
        }
    }

    private void pushStep() {
        // The snapshot holds instanceCopy(true) of each pool segment, so later edits to the live
        // pool are kept apart from the recorded step.
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        List<EditSegment<BellyEditInfo>> list = new ArrayList<>(segments.size());
        for (EditSegment<BellyEditInfo> item : segments) {
            list.add(item.instanceCopy(true));
        }
        // Falls back to 23 as the menu id when no menu is selected.
        int menuId = 23;
        if (menuAdapter != null && menuAdapter.getSelectedItem() != null) {
            menuId = menuAdapter.getSelectedItem().id;
        }
        // The step also stores the selected body, which applyPerson uses when the step is
        // restored.
        SegmentStep<BellyEditInfo> step = new SegmentStep<>(23, menuId, list, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }

    private boolean updateMenuUsage() {
        if (menuBeans == null) {
            return false;
        }
        // Cleared first so a pro flag from an earlier pass is not kept.
        proLocked = false;
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            // Menu 600 counts as used when the auto intensity is not near zero; any other menu
            // counts as used when the info uses manual edits.
            if (menuBean.id == 600) {
                menuBean.used = !GeometryUtil.isNearlyEqual(bellyInfo.intensity, 0f);
            } else {
                menuBean.used = bellyInfo.useManual();
            }
            if (menuBean.used && menuBean.pro && !BillingManager.getInstance().isVip()) {
                proLocked = true;
                String key = menuBean.innerName;
            }
            if (used || menuBean.used) {
                used = true;
            }
        }
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                boolean updated = false;
                if (menuBean.id == 600) {
                    updated = !GeometryUtil.isNearlyEqual(bellyInfo.intensity, 0f);
                } else {
                    updated = bellyInfo.useManual();
                }

                if (!proLocked && updated && menuBean.pro && !BillingManager.getInstance().isVip()) {
                    proLocked = true;
                    String key = menuBean.innerName;
                }
                if (used || updated) {
                    used = true;
                }
            }
        }
        return used;
    }

    private void updateBreastPos() {
        if (bellyInfo == null) {
            updateVisibility();
            return;
        }
        BoobsEditInfo.BreastPos pos = bellyInfo.getLastManualBellyInfo().breastPos;
        // get pos
        if (needsCenter) {
            float[] landmarks = FaceDataUtils.getBodyCoords(player.getCurrentTime());
            PointF center = LandmarkUtils.getLandmarkCenter(landmarks, circleView.getSizeWidth(), circleView.getSizeHeight());
            if (center != null && pos != null && center.x > circleView.getSizeWidth() * 0.1 && center.x < circleView.getSizeWidth() * 0.9 && center.y > circleView.getSizeHeight() * 0.1 && center.y < circleView.getSizeHeight() * 0.9) {
                pos.setCenterX(center.x);
                pos.setCenterY(center.y);
                needsCenter = false;
            }
        }
        // Without a saved position the circle's current one is taken and stored on the manual
        // entry.
        if (pos == null) {
            pos = currentBreastPos();
            bellyInfo.getLastManualBellyInfo().breastPos = pos;
        }
        CircleEditView.CircleInfo info = new CircleEditView.CircleInfo(pos.getCenterX(), pos.getCenterY(), pos.getRadius());
        circleView.setPos(info);
        updateVisibility();
    }

    private void saveBreastPos() {
        if (bellyInfo == null) {
            return;
        }
        // Stores the pixel position and also normalized values; the radius is divided by the
        // width. E.g. view 1000x2000 with center (500, 600) and radius 100 gives 0.5, 0.3 and 0.1.
        BellyEditInfo.ManualBellyInfo manualInfo = bellyInfo.getLastManualBellyInfo();
        BoobsEditInfo.BreastPos pos = currentBreastPos();
        manualInfo.breastPos = pos;
        manualInfo.centerX = pos.getCenterX() / circleView.getSizeWidth();
        manualInfo.centerY = pos.getCenterY() / circleView.getSizeHeight();
        manualInfo.radius = pos.getRadius() / circleView.getSizeWidth();
    }

    private void restoreStep() {
        // Seeds the local stack with the activity's current belly step, which may be null.
        SegmentStep<BellyEditInfo> step = (SegmentStep<BellyEditInfo>) activity.peekStep(23);
        stepStacker.push(step);
    }

    private void createBellyInfo() {
        // The new segment runs from 0 to the player's duration, so a player must exist by the time
        // onInit runs.
        bellyInfo = new BellyEditInfo();
        bellyInfo.targetIndex = EditStatus.selectedBody;
        EditSegment<BellyEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = player.getDuration();
        segment.editInfo = bellyInfo;
        SegmentPool.getInstance().addBellySegment(segment);
    }

    private void updateCircleVisibility() {
        if (circleView == null || multiBodyButton == null) {
            return;
        }
        // The circle shows only when multi-body selection is off, the player is not ready, the
        // seek bar is not being dragged, the manual menu is selected and contrast is not pressed.
        boolean show = !multiBodyButton.isSelected()
                && !activity.isPlayerReady()
                && !seekBar.isDragging()
                && !isBodyMenu()
                && !activity.isContrastPressed();
        circleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isBodyMenu() {
        // A null selection counts as the body menu.
        return selectedMenu == null || selectedMenu.id == 600;
    }

    private void updateVisibility() {
        if (circleView == null) {
            return;
        }
        // Shows the circle only while the panel is active and the manual menu is selected.
        boolean show = isActive()
                && selectedMenu != null && selectedMenu.id == 601;
        circleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshToolbar() {
        updateMenuState(false);
    }

    private void refreshSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (bellyInfo == null) {
            seekBar.setProgress(0);
            return;
        }
        if (selectedMenu.id == 600) {
            // Intensity maps onto half the absolute max, e.g. absolute max 200 and intensity 0.5
            // give progress 50.
            seekBar.setProgress((int) (bellyInfo.intensity * seekBar.getAbsoluteMax() / 2f));
        } else if (selectedMenu.id == 601) {
            float intensity = bellyInfo.getLastManualBellyInfo().intensity;
            seekBar.setProgress((int) (intensity * seekBar.getAbsoluteMax() / 2f));
        }
    }

    private void refreshAll() {
        // The seek bar and menu state come first, then the circle is moved to the stored position.
        refreshSeekBar();
        updateMenuState(false);
        updateBreastPos();
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void updateMenuState(boolean isSelected) {
        boolean has = updateMenuUsage();
        // Passing true for isSelected, as onHiding does, withholds the pro flag from the activity.
        activity.onMenuSelected(16, has, proLocked && !isSelected);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void setSeekBarActive(boolean active) {
        // The listener is detached while hidden so progress changes are not applied to the edit.
        if (active) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    private void updateTip(float[] data) {
        // The no-body tip shows only when the first value of the body data is 0, playback is not
        // ready and menu 600 is selected.
        boolean show = data != null && data[0] == 0 && !activity.isPlayerReady()
                && selectedMenu != null && selectedMenu.id == 600;
        activity.showToast(show, getString(R.string.no_body_tip));
    }

    private void updateEffectState(boolean pressed) {
        // When pressed is true the filter is forced on; otherwise it is on only if some segment
        // has a non-near-zero intensity or uses manual edits.
        if (pressed) {
            preview.getBellyFilter().setEnabled(true);
            return;
        }
        boolean hasEdit = false;
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment != null && segment.editInfo != null
                    && (!GeometryUtil.isNearlyEqual(segment.editInfo.intensity, 0f) || segment.editInfo.useManual())) {
                hasEdit = true;
            }
        }
        preview.getBellyFilter().setEnabled(hasEdit);
    }

    private void setOverlayActive(boolean active) {
        activity.getOverlayView().setVisibility(active ? View.VISIBLE : View.GONE);
        // The overlay is used for body rects, with face mode off.
        activity.getOverlayView().setFace(false);
        if (!active) {
            activity.getOverlayView().setRects(null);
        }
    }

    // Restores the belly segments from a step and applies its selected body
    private void restoreSegments(SegmentStep<BellyEditInfo> step) {
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        // Each pool segment takes a copy of the step's info with the same target index. Segments
        // missing from the step are reset to a fresh info with their index kept, so restoring a
        // null step clears every body.
        for (EditSegment<BellyEditInfo> segment : segments) {
            boolean found = false;
            if (step != null && step.segments != null) {
                for (EditSegment<BellyEditInfo> s : step.segments) {
                    if (s.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        segment.editInfo = s.editInfo.instanceCopy();
                        found = true;
                    }
                }
            }
            if (!found) {
                int index = segment.editInfo.targetIndex;
                segment.editInfo = new BellyEditInfo();
                segment.editInfo.targetIndex = index;
            }
            // bellyInfo is moved onto the restored object so the panel keeps editing the pool's
            // live info.
            if (bellyInfo.targetIndex == segment.editInfo.targetIndex) {
                bellyInfo = segment.editInfo;
            }
        }
        applyPerson(step);
        loadBellyInfo();
        updateEffectState(isActive());
        requestRender();
    }

    // Set the selected body from the step
    private void applyPerson(SegmentStep<BellyEditInfo> step) {
        // A null step selects body 0.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }
        // While inactive, the body is switched silently.
        if (!isActive()) {
            EditStatus.selectedBody = person;
            return;
        }
        // While active, playback pauses, rects are shown and a toast names the body in one-based
        // form, e.g. person 1 shows 2; the rects clear after 500 ms.
        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedBody = person;
        multiBodyButton.setSelected(true);
        updateRects(player.getCurrentTime());
        String tip = String.format(getString(R.string.switch_body), person + 1);
        activity.showToast(true, tip);
        scheduleClearRects();
    }

    private void updateRects(final long currTimeUs) {
        // Nothing changes while a highlight is showing.
        if (highlightShowing) {
            return;
        }
        float[] data = FaceDataUtils.getBodyCoords(currTimeUs);
        // target exist
        boolean hasTarget = data != null && data[0] > 1;
        updateTip(data);
        updateCircleVisibility();
        if (!hasTarget) {
            hideView(multiBodyButton);
            activity.getOverlayView().setRects(null);
            return;
        }
        // target exist
        activity.getOverlayView();
        multiBodyButton.setVisibility(View.VISIBLE);
        // Rects are drawn only while the multi-body button is selected.
        if (multiBodyButton.isSelected()) {
            activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
            activity.getOverlayView().setRects(PoseUtils.getFaceRects(data));
        }
        showMultiBodyTip(data);
    }

    private void showMultiBodyTip(float[] data) {
        // Runs once, guarded by the EditStatus flag: playback pauses and body selection opens with
        // a tip.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(PoseUtils.getFaceRects(data));
        showTip(1, getString(R.string.choose_body_tip));
        multiBodyButton.setSelected(true);
    }

    private void applyIntensity(float intensity) {
        // Has no effect until a menu is selected and edit info exists.
        if (selectedMenu == null || bellyInfo == null) {
            return;
        }
        // Menu 600 writes the auto intensity; any other menu writes the last manual entry's
        // intensity and saves the circle position again.
        if (selectedMenu.id == 600) {
            bellyInfo.intensity = intensity;
        } else {
            bellyInfo.getLastManualBellyInfo().intensity = intensity;
            saveBreastPos();
        }
        updateCircleVisibility();
        requestRender();
    }

    private void resetMultiBody() {
        // Goes through the button's click handler so deselection does the same cleanup as a user
        // tap.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    private void reportDone() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_belly_done", "1.0");
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        int[] counts = new int[DetectSettings.maxBody];
        for (EditSegment<BellyEditInfo> segment : segments) {
            int index = segment.editInfo.targetIndex;
            if (index > counts.length) {
                continue;
            }
            counts[index]++;
        }
        Set<String> editTypes = collectEditTypes();
        for (String editType : editTypes) {
            EventReporter.reportPlainEvent("manlook_gp", "v_body_belly_donewith_" + editType, "1.0");
        }
        // The edit events are sent only when at least one edit type was found.
        boolean edited = !editTypes.isEmpty();
        if (edited) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_body_belly_donewithedit", "1.4.0");
        }
    }

    private BoobsEditInfo.BreastPos currentBreastPos() {
        // Turns the circle's current pixel center and radius into a BreastPos.
        CircleEditView.CircleInfo info = circleView.getCurrentPos();
        return new BoobsEditInfo.BreastPos(info.centerX, info.centerY, info.radius);
    }

    private Set<String> collectEditTypes() {
        Set<String> editTypes = new HashSet<>();
        List<EditSegment<BellyEditInfo>> segments = SegmentPool.getInstance().getBellySegmentList();
        if (segments.isEmpty()) {
            return editTypes;
        }
        // "auto" is added for an exact nonzero intensity and "manual" for manual use; the set
        // holds each at most once.
        for (EditSegment<BellyEditInfo> segment : segments) {
            if (segment.editInfo.intensity != 0) {
                editTypes.add("auto");
            }
            if (segment.editInfo.useManual()) {
                editTypes.add("manual");
            }
        }
        return editTypes;
    }


    private void scheduleClearRects() {
        // A newer call or a released panel cancels the task; otherwise after 500 ms it deselects
        // multi-body and clears the rects.
        int rid = ++faceRequestId;
        ThreadUtils.runDelayed(() -> {
            if (isReleased() || rid != faceRequestId) {
                return;
            }
            multiBodyButton.setSelected(false);
            activity.getOverlayView().setRects(null);
            updateCircleVisibility();
        }, 500L);
    }


    private void scheduleBodyTap() {
        // After 500 ms the multi-body button is clicked, unless the panel was released or a newer
        // tap or button click raised bodyRequestId in the meantime.
        int rid = ++bodyRequestId;
        ThreadUtils.runDelayed(() -> {
            if (isReleased() || rid != bodyRequestId) {
                return;
            }
            multiBodyButton.callOnClick();
        }, 500L);
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) {
            return;
        }
        // The auto part of the belly filter is disabled while a finger is down and enabled again
        // on release, and circle visibility is rechecked on both.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getBellyFilter().setAutoDisabled(true);
            updateCircleVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getBellyFilter().setAutoDisabled(false);
            updateCircleVisibility();
        }
    }
}
