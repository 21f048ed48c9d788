/*
 * Runs a panel that adjusts the body filter's butt effect for one detected body at a time. It
 * offers an intensity slider for the auto menu and a draggable ButtEditView shape for the manual
 * menu. Each body's settings are a ButtsEditInfo held in a SegmentPool segment and chosen by
 * EditStatus.selectedBody. The field buttInfo always points at the segment currently being edited.
 * Slider releases and body switches push deep-copied snapshots onto a panel-local StepStacker,
 * which drives undo and redo. onDone hands the newest snapshot to the activity, and onBack
 * restores the activity's last step of type 13. Player callbacks re-run body detection and refresh
 * the multi-body rectangles, the tips and the overlay visibility.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.data.MenuData;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.model.ButtsEditInfo;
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
import com.calvinia.muscle.editor.view.shape.ButtEditView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The panel reuses several views that the activity owns: the seek bar, the frame container, the
 * multi-body button and the rectangle overlay. onShow and onHidden must therefore attach and
 * detach its listeners and visibility every time.
 */
public class HipEditPanel extends BaseEditPanel {

    FrameLayout container;
    AdjustSeekBar intensitySeekBar;
    SmartRecyclerView menuList;
    ImageView cancelButton;
    ImageView doneButton;
    ImageView multiBodyButton;

    private MenuAdapter menuAdapter;
    private MenuBean selectedMenu;

    private ButtEditView bodyOverlay;
    private ButtsEditInfo buttInfo;

    /**
     * Recomputed by updateMenuUsage: true when a pro menu is in use on any segment and the user is
     * not VIP. It is read by hasProEffect and passed to activity.onMenuSelected.
     */
    private boolean proRequired;
    /**
     * Holds the panel-local undo history. Its first entry is the activity's type-13 step, taken
     * when the panel is shown. onDone moves the current entry into the activity, and onBack
     * discards the whole history.
     */
    private StepStacker<SegmentStep<ButtsEditInfo>> stepStack = new StepStacker<>();

    /**
     * Token shared by the multi-body click listener and scheduleMultiBodyToggle. Any increment
     * makes an earlier delayed toggle do nothing.
     */
    private int tapCount;
    /**
     * Token for scheduleRectClear. Only the latest scheduled clear can match it when its delay
     * ends.
     */
    private int clearToken;

    public HipEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_butt;
    }

    /**
     * The panel is added full width and panelHeight tall, pinned to the bottom of the activity's
     * panel container.
     */
    @Override
    protected void addPanelView() {
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, panelHeight);
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(getPanelView(), lp);
    }

    public Tutorials getTutorial() {
        return Tutorials.HIP;
    }

    /**
     * The overlay update is posted to the UI thread because it changes view visibility.
     */
    @Override
    public void onEditApplied() {
        if (!isHidden() && isActive()) {
            ThreadUtils.runOnUiThread(this::updateOverlayVisibility);
        }
    }

    /**
     * Undoes what onShow set up. The seek bar is detached and hidden, the rectangles are hidden,
     * multi-body mode is turned off and its button hidden, and activity touch is restored.
     * updateHasEdits(false) then leaves the filter's butt effect on only if some segment actually
     * holds an edit.
     */
    @Override
    protected void onHidden() {
        super.onHidden();
        setSeekListenerEnabled(false);
        setRectVisible(false);
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        bodyOverlay.bindTransformView();
        activity.getTouchHelper().setTouchEnabled(true);
        updateOverlayForMenu();
        updateHasEdits(false);
    }

    /**
     * The order matters. bindViews must run first, because initOverlay adds to the container it
     * fetches. setupMenuList must run before initMenus, which fills the adapter it creates.
     * createDefaultButtSegment needs the player, so buttInfo is never null after init.
     */
    @Override
    protected void onInit() {
        bindViews();
        createDefaultButtSegment();
        initOverlay();
        setupMenuList();
        initMenus();
    }

    /**
     * Rolls every segment back to the activity's last type-13 step, which is the state before the
     * panel opened. The local history is then dropped. applyEditState(true) keeps the pro flag
     * from being reported for edits that were just discarded.
     */
    @Override
    public void onBack() {
        super.onBack();
        restoreFromStep((SegmentStep) activity.peekStep(13));
        stepStack.clear();
        applyEditState(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_body_hip_back", "1.4.0");
    }

    /**
     * restoreStep must run before reporting, because it clears the stack. It publishes only an
     * entry the activity does not already hold.
     */
    @Override
    public void onDone() {
        super.onDone();
        restoreStep();
        reportHipDone();
    }

    @Override
    public void onCancel() {
        if (isActive()) {
            refreshEditState();
        }
    }

    @Override
    public void onPause() {
        if (!isActive()) {
        }
    }

    /**
     * Seeds the local history with the activity's current step before any edit, so the first undo
     * has a target. updateHasEdits(true) keeps the butt effect on for the whole time the panel is
     * shown. loadButtInfo re-reads the segment for the selected body, because the body may have
     * changed while the panel was hidden.
     */
    @Override
    protected void onShow() {
        super.onShow();
        setSeekListenerEnabled(true);
        setupMultiBodyToggle();
        setupRectSelect();
        setRectVisible(true);
        updateOverlayForMenu();
        refreshBodyAtTime(player.getCurrentTime());
        if (selectedMenu == null || selectedMenu.id != MenuData.BUTT_AUTO) {
            menuAdapter.callSelectPosition(0);
        }
        refreshAfterSelect();
        pushInitialStep();
        updateUndoRedo();
        applyEditState(false);
        updateHasEdits(true);
        loadButtInfo();
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
        setInteractive(true);
    }

    /**
     * Uses callOnClick rather than setSelected so that the click listener also clears the
     * rectangles.
     */
    @Override
    public void onHide() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    /**
     * resetFuturePro set to true forces the pro argument to false. Rebinding the adapter redraws
     * the used and pro badges that updateMenuUsage just changed.
     */
    private void applyEditState(boolean resetFuturePro) {
        boolean hasEdit = updateMenuUsage();
        activity.onMenuSelected(11, hasEdit, proRequired && !resetFuturePro);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enabling only attaches the listener. Whether the bar is visible is decided by
     * syncSeekBarProgress.
     */
    private void setSeekListenerEnabled(boolean enabled) {
        if (enabled) {
            intensitySeekBar.setSeekBarListener(seekListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * The auto menu writes the segment-wide intensity. Any other menu writes the newest manual
     * entry and also re-stores the overlay shape into it, so intensity and position stay in step.
     */
    private void applyIntensity(int progress) {
        if (selectedMenu == null || buttInfo == null || player == null) {
            return;
        }

        float intensity = progressToIntensity(progress);
        if (selectedMenu.id == MenuData.BUTT_AUTO) {
            buttInfo.intensity = intensity;
        } else {
            buttInfo.getLastManualButtInfo().intensity = intensity;
            saveManualPos();
        }
        updateOverlayVisibility();
        requestRender();
    }

    /**
     * This is the inverse of the mapping in syncSeekBarProgress. If getAbsoluteMax returns 200,
     * progress -100, 0 and 100 give 0.0, 0.5 and 1.0. Progress 0 then equals MIDDLE_INTENSITY.
     */
    private float progressToIntensity(int progress) {
        return (progress + 100)
                * 1f / intensitySeekBar.getAbsoluteMax();
    }

    @Override
    public boolean hasProEffect() {
        return proRequired;
    }

    /**
     * A null selection counts as auto, so the manual overlay stays hidden until a menu is picked.
     */
    private boolean isAutoMenu() {
        return selectedMenu == null || selectedMenu.id == MenuData.BUTT_AUTO;
    }

    private void setupMenuList() {
        menuAdapter = new MenuAdapter();
        menuAdapter.setShowProBadge(true);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuList.setLayoutManager(llm);
        menuList.setAdapter(menuAdapter);
    }

    /**
     * The list is filled by MenuData, and its first entry starts out selected.
     */
    private void initMenus() {
        List<MenuBean> menus = new ArrayList<>(1);
        MenuData.addButtMenus(menus);
        menuAdapter.setData(menus);
        menuAdapter.selectItem(menus.get(0));
    }

    /**
     * The seek bar, container and multi-body button come from the activity and are shared with
     * other panels. Only the menu list and the three buttons belong to this panel's layout.
     */
    private void bindViews() {
        intensitySeekBar = activity.getBidirectionalSeekBar();
        container = activity.getFrameContainer();
        multiBodyButton = activity.getMultiBodyButton();
        menuList = getPanelView().findViewById(R.id.rv_butt_menus);
        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(view -> activity.onSubPageBack());
        doneButton.setOnClickListener(view -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_btn_tutorial).setOnClickListener(view -> activity.openTutorial(getTutorial(), "Hip"));
    }

    /**
     * Turning the mode on pauses playback and saves edits. It then calls refreshBodyAtTime, which
     * draws the body rectangles while the button is selected. Turning it off clears the
     * rectangles. Each click bumps tapCount, which cancels any pending delayed toggle.
     */
    private void setupMultiBodyToggle() {
        multiBodyButton.setOnClickListener(view -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody_click", "1.0");
            tapCount++;
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                refreshBodyAtTime(player.getCurrentTime());
                updateOverlayVisibility();
                return;
            }
            multiBodyButton.setSelected(false);
            activity.getOverlayView().setRects(null);
            updateOverlayVisibility();
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelect() {
        // Every tap on a rectangle schedules a toggle after 500 ms, which closes multi-body mode
        // unless another tap comes first. Picking a different body stops the video and loads that
        // body's segment. It also refreshes the slider and overlay and records an undo step.
        activity.getOverlayView().setRectSelectListener(selected -> {
            scheduleMultiBodyToggle();
            if (selected >= 0 && EditStatus.selectedBody != selected) {
                activity.stopVideo();
                EditStatus.selectedBody = selected;
                activity.getOverlayView().setSelectRect(selected);
                loadButtInfo();
                refreshAfterSelect();
                pushStepSnapshot();
            }
        });
    }

    private ButtEditView.ButtListener overlayListener = new ButtEditView.ButtListener() {
        @Override
        public void onStart() {
            // Start a new manual adjustment once the current one has been changed
            if (buttInfo != null && buttInfo.getLastManualButtInfo().intensity != MIDDLE_INTENSITY) {
                // The new entry is appended, so getLastManualButtInfo now returns it. The earlier
                // entry keeps its shape and intensity.
                ButtsEditInfo.ManualButtInfo manualInfo = new ButtsEditInfo.ManualButtInfo();
                buttInfo.manualButtInfos.add(manualInfo);
                // The fresh entry takes the overlay's current shape straight away. The slider is
                // resynced to show the new entry's intensity instead of the old one.
                saveManualPos();
                syncSeekBarProgress();
            }
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onChange() {
            // Whenever FrameTimer.toggleFirst returns true, the move is dropped. Otherwise the
            // shape is stored and a frame is rendered.
            if (FrameTimer.toggleFirst()) {
                return;
            }
            saveManualPos();
            requestRender();
        }

        @Override
        public void onFinish() {
            activity.setSeekBarTouching(false);
            if (buttInfo == null) {
                return;
            }
            // Stores the final shape, because the last onChange may have been dropped by the
            // FrameTimer check.
            saveManualPos();
        }

        @Override
        public void onReady() {

        }
    };

    private AdjustSeekBar.SeekBarListener seekListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Only changes flagged fromUser are applied. Progress set from code, such as in
            // syncSeekBarProgress, leaves the edit data unchanged.
            if (fromUser) {
                applyIntensity(progress);
            }
        }

        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {
            // The touching flag is set before updateOverlayVisibility. While the bar is being
            // dragged, the overlay is hidden through its isDragging check.
            activity.setSeekBarTouching(true);
            updateOverlayVisibility();
            if (buttInfo != null) {
                activity.stopVideo();
                return;
            }
            if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // The release progress is applied again, so the stored value matches the final thumb
            // position. Then a snapshot is pushed and the menu badges are recomputed. Without
            // buttInfo, the bar snaps back to 0.
            applyIntensity(seekBar.getProgress());
            activity.setSeekBarTouching(false);
            updateOverlayVisibility();
            if (buttInfo == null) {
                syncSeekBarProgress();
            }
            pushStepSnapshot();
            refreshEditState();
        }
    };

    /**
     * Stores the overlay shape in the newest manual entry twice. breastPos keeps the object
     * returned by getCurrentPos. The other fields are normalized to the overlay size: x, width and
     * radius by its width, y and height by its height. For example, with a 1000x500 overlay, a
     * center at (250, 100) is stored as 0.25 and 0.2.
     */
    private void saveManualPos() {
        if (buttInfo == null) {
            return;
        }
        ButtsEditInfo.ManualButtInfo manualButtInfo = buttInfo.getLastManualButtInfo();
        ButtsEditInfo.ButtPos buttPos = bodyOverlay.getCurrentPos();
        manualButtInfo.breastPos = buttPos;
        manualButtInfo.centerX = buttPos.getCenterX() / bodyOverlay.getSizeWidth();
        manualButtInfo.centerY = buttPos.getCenterY() / bodyOverlay.getSizeHeight();
        manualButtInfo.radius = buttPos.getRadius() / bodyOverlay.getSizeWidth();
        manualButtInfo.radian = buttPos.getRadian();
        manualButtInfo.width = buttPos.getWidth() / bodyOverlay.getSizeWidth();
        manualButtInfo.height = buttPos.getHeight() / bodyOverlay.getSizeHeight();
    }

    /**
     * If the newest entry has no shape yet, it is given a copy of the overlay's current shape
     * before setPos. The entry then owns a position, and the overlay does not jump.
     * updateOverlayForMenu runs on both paths so visibility follows the menu.
     */
    private void restoreManualPos() {
        if (buttInfo == null) {
            updateOverlayForMenu();
            return;
        }

        ButtsEditInfo.ButtPos buttPos = buttInfo.getLastManualButtInfo().breastPos;
        if (buttPos == null && bodyOverlay.getCurrentPos() != null) {
            buttPos = bodyOverlay.getCurrentPos().instanceCopy();
            buttInfo.getLastManualButtInfo().breastPos = buttPos;
        }
        bodyOverlay.setPos(buttPos);
        updateOverlayForMenu();
    }

    private SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener = new SelectableListAdapter.OnItemSelectListener<MenuBean>() {
        @Override
        public boolean onItemSelect(int position, MenuBean menu, boolean isClick) {
            selectedMenu = menu;
            syncSeekBarProgress();
            if (selectedMenu.id == MenuData.BUTT_MANUAL) {
                activity.getTouchHelper().setTouchEnabled(false);
                activity.saveEditsAndPause();
                releaseBodyToggle();
                if (activity.isPlaying()) {
                    activity.stopVideo();
                } else {
                    restoreManualPos();
                }
                updateOverlayVisibility();
            } else {
                activity.getTouchHelper().setTouchEnabled(true);
            }
            updateOverlayForMenu();
            if (!released) {
                updateNoBodyTip(FaceDataUtils.getBodyCoords(player.getCurrentTime()));
            }
            return true;
        }
    };

    /**
     * The activity's own step object is pushed. restoreStep later compares by identity to tell
     * whether anything changed.
     */
    private void pushInitialStep() {
        SegmentStep initialStep = (SegmentStep) activity.peekStep(13);
        stepStack.push(initialStep);
    }

    /**
     * Each segment is deep-copied with instanceCopy(true), so later edits to the live pool cannot
     * change the recorded step. The step stores the selected menu id, falling back to 13, together
     * with the selected body. onStepChanged and switchToStep can then restore both.
     */
    private void pushStepSnapshot() {
        List<EditSegment<ButtsEditInfo>> segments = SegmentPool.getInstance().getButtsSegmentList();
        List<EditSegment<ButtsEditInfo>> snapshot = new ArrayList<>(segments.size());
        for (EditSegment segment : segments) {
            snapshot.add((EditSegment<ButtsEditInfo>) segment.instanceCopy(true));
        }
        int menuId = menuAdapter != null && menuAdapter.getSelectedItem() != null
                ? menuAdapter.getSelectedItem().id : 13;
        SegmentStep step = new SegmentStep<>(13, menuId, snapshot, EditStatus.selectedBody);
        stepStack.push(step);
        updateUndoRedo();
    }

    /**
     * The step is handed to the activity only if it is a different object from the activity's
     * latest type-13 step. Opening and closing with no recorded change therefore adds no duplicate
     * step.
     */
    private void restoreStep() {
        EditStep pending = stepStack.peekCurrent();
        stepStack.clear();
        if (pending != null && pending != activity.peekStep(13)) {
            activity.pushStep(pending);
        }
    }

    /**
     * Each pool segment is matched to a step segment by targetIndex and gets a copy of that
     * segment's info. Segments with no match are reset to a fresh ButtsEditInfo that keeps their
     * targetIndex. A null step resets all of them. For example, if the pool has bodies 0 and 1 and
     * the step only has body 0, body 1 is cleared. buttInfo is repointed because the object it
     * referenced has just been replaced.
     */
    private void restoreFromStep(SegmentStep<ButtsEditInfo> step) {
        for (EditSegment<ButtsEditInfo> buttSegment : SegmentPool.getInstance().getButtsSegmentList()) {
            boolean restored = false;
            if (step != null && step.segments != null) {
                for (EditSegment<ButtsEditInfo> stepSegment : step.segments) {
                    if (stepSegment.editInfo.targetIndex == buttSegment.editInfo.targetIndex) {
                        restored = true;
                        buttSegment.editInfo = stepSegment.editInfo.instanceCopy();
                    }
                }
            }
            if (!restored) {
                int targetIndex = buttSegment.editInfo.targetIndex;
                buttSegment.editInfo = new ButtsEditInfo();
                buttSegment.editInfo.targetIndex = targetIndex;
            }
            if (buttInfo.targetIndex == buttSegment.editInfo.targetIndex) {
                buttInfo = buttSegment.editInfo;
            }
        }
        // Switching the body first lets loadButtInfo pick the segment of the restored body.
        switchToStep(step);
        loadButtInfo();
        updateHasEdits(isActive());
        requestRender();
    }

    // Marks the menus in use and checks whether any segment needs pro.
    private boolean updateMenuUsage() {
        // An empty adapter returns false and leaves proRequired as it was.
        if (menuAdapter.getItems() == null) {
            return false;
        }
        proRequired = false;
        boolean hasEdit = false;
        for (MenuBean menu : menuAdapter.getItems()) {
            menu.used = false;
            // Menu id 2010 counts as used when the intensity differs from MIDDLE_INTENSITY. Every
            // other id counts as used when useManual is true. The first loop looks only at the
            // current buttInfo and also sets each menu's used badge.
            if (menu.id == 2010) {
                menu.used = !GeometryUtils.isEqual(buttInfo.intensity, MIDDLE_INTENSITY);
            } else {
                menu.used = buttInfo.useManual();
            }
            if (menu.pro && menu.used && !BillingManager.getInstance().isVip()) {
                proRequired = true;
                String innerName = menu.innerName;
            }
            // The if/else amounts to hasEdit = hasEdit || used, so one used menu keeps it true.
            if (hasEdit || menu.used) {
                hasEdit = true;
            } else {
                hasEdit = false;
            }
        }
        // The second pass covers every body's segment without touching the badges. For example, if
        // the current body is untouched but body 1 has intensity 0.7, hasEdit still becomes true,
        // and proRequired does too if the matching menu is pro.
        for (EditSegment<ButtsEditInfo> segment : SegmentPool.getInstance().getButtsSegmentList()) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menu : menuAdapter.getItems()) {
                boolean menuUsed = menu.id == 2010
                        ? !GeometryUtils.isEqual(segment.editInfo.intensity, MIDDLE_INTENSITY)
                        : segment.editInfo.useManual();
                if (hasEdit || menuUsed) {
                    hasEdit = true;
                } else {
                    hasEdit = false;
                }
                if (!proRequired && menuUsed && menu.pro && !BillingManager.getInstance().isVip()) {
                    proRequired = true;
                    String innerName = menu.innerName;
                }
            }
        }
        return hasEdit;
    }

    /**
     * This is the inverse of progressToIntensity, with truncation. If getAbsoluteMax returns 200,
     * intensity 0.5 gives 100 - 100 = 0, and 0.73 gives 146 - 100 = 46. With no selection the bar
     * is hidden. Menu ids other than auto and manual leave the progress unchanged.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        if (buttInfo == null) {
            intensitySeekBar.setProgress(0);
            return;
        }
        if (selectedMenu.id == MenuData.BUTT_AUTO) {
            float intensity = buttInfo.intensity;
            intensitySeekBar.setProgress((int) (intensity * intensitySeekBar.getAbsoluteMax()) - 100);
        } else if (selectedMenu.id == MenuData.BUTT_MANUAL) {
            float intensity = buttInfo.getLastManualButtInfo().intensity;
            intensitySeekBar.setProgress((int) (intensity * intensitySeekBar.getAbsoluteMax()) - 100);
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * When the flag is true, the butt effect is enabled unconditionally and the method returns
     * false. Otherwise the effect is enabled only if some segment's intensity differs from the
     * middle value or the segment uses manual edits, and the method returns true.
     */
    private boolean updateHasEdits(boolean skipPassthrough) {
        if (skipPassthrough) {
            preview.getBodyFilter().setButtEnabled(true);
            return false;
        }
        boolean hasEdit = false;
        for (EditSegment<ButtsEditInfo> segment : SegmentPool.getInstance().getButtsSegmentList()) {
            if (segment == null || segment.editInfo == null
                    || (GeometryUtils.isEqual(segment.editInfo.intensity, MIDDLE_INTENSITY)
                    && !segment.editInfo.useManual())) {
                continue;
            }
            hasEdit = true;
        }
        preview.getBodyFilter().setButtEnabled(hasEdit);
        return true;
    }

    /**
     * The slider is refreshed first, then the badges and the pro state, and finally the overlay
     * shape for the current buttInfo.
     */
    private void refreshAfterSelect() {
        syncSeekBarProgress();
        applyEditState(false);
        restoreManualPos();
    }

    private void refreshEditState() {
        applyEditState(false);
    }

    /**
     * Runs once. The renderer viewport's first two values size the overlay. All four values are
     * passed to the touch helper so the overlay maps touches the same way the preview does. The
     * overlay starts GONE, centered in the container.
     */
    private void initOverlay() {
        if (bodyOverlay == null) {
            int[] screenSize = preview.getRenderer().getViewport();
            activity.getTouchHelper().setLayoutSize(screenSize[0], screenSize[1],
                    screenSize[2], screenSize[3]);
            bodyOverlay = new ButtEditView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenSize[0], screenSize[1]);
            lp.gravity = Gravity.CENTER;
            bodyOverlay.setVisibility(View.GONE);
            container.addView(bodyOverlay, lp);
            bodyOverlay.setTransformHelper(activity.getTouchHelper());
            bodyOverlay.setLimitCenter(true);
            bodyOverlay.bindTransformView();
            bodyOverlay.setControlListener(overlayListener);
        }
    }

    /**
     * Looser than updateOverlayVisibility: it looks only at whether the panel is active and the
     * manual menu is selected. Whichever of the two runs last decides visibility.
     */
    private void updateOverlayForMenu() {
        if (bodyOverlay == null) {
            return;
        }
        boolean visible = isActive() && selectedMenu != null
                && selectedMenu.id == MenuData.BUTT_MANUAL;
        bodyOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The manual overlay is shown only when multi-body mode is off, the video is paused, the
     * slider is not being dragged, the menu is not auto, and the contrast button is not held.
     */
    private void updateOverlayVisibility() {
        if (bodyOverlay == null || multiBodyButton == null) {
            return;
        }
        boolean visible = !multiBodyButton.isSelected()
                && !activity.isPlaying()
                && !intensitySeekBar.isDragging()
                && !isAutoMenu()
                && !activity.isContrastPressed();
        bodyOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * callOnClick goes through the click listener, which clears the rectangles and bumps tapCount.
     */
    private void releaseBodyToggle() {
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    /**
     * Hiding also clears the rectangles, so stale boxes do not reappear on the next show.
     */
    private void setRectVisible(boolean visible) {
        activity.getOverlayView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(false);
        if (!visible) {
            activity.getOverlayView().setRects(null);
        }
    }

    /**
     * If the selected body has no segment yet, one is created on demand. Callers can therefore
     * rely on buttInfo afterwards.
     */
    private void loadButtInfo() {
        EditSegment<ButtsEditInfo> segment = SegmentPool.getInstance()
                .findButtsSegment(EditStatus.selectedBody);
        if (segment == null || segment.editInfo == null) {
            createDefaultButtSegment();
        } else {
            buttInfo = segment.editInfo;
        }
    }

    /**
     * The new segment covers the whole video, from 0 to the player's duration, and is tied to the
     * currently selected body.
     */
    private void createDefaultButtSegment() {
        buttInfo = new ButtsEditInfo();
        buttInfo.targetIndex = EditStatus.selectedBody;
        EditSegment<ButtsEditInfo> segment = new EditSegment<>();
        segment.startTime = 0L;
        segment.endTime = player.getDuration();
        segment.editInfo = buttInfo;
        SegmentPool.getInstance().addButtsSegment(segment);
    }

    private void reportHipDone() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_hip_done", "1.0");
        List<EditSegment<ButtsEditInfo>> segments = SegmentPool.getInstance().getButtsSegmentList();
        int maxCount = DetectSettings.maxBody;
        int[] personCounts = new int[maxCount];
        // One event is sent for each edit kind found, so "auto" and "manual" are reported at most
        // once each.
        Set<String> editTypes = collectEditTypes();
        for (String type : editTypes) {
            EventReporter.reportPlainEvent("manlook_gp", "v_body_hip_donewith_" + type, "1.0");
        }
        for (EditSegment<ButtsEditInfo> segment : segments) {
            // Per-body counts are bounded by DetectSettings.maxBody. Higher target indices are
            // skipped so the array index stays in range.
            if (segment.editInfo.targetIndex >= maxCount) {
                continue;
            }
            personCounts[segment.editInfo.targetIndex]++;
        }
        boolean edited = editTypes.size() > 0;
        if (edited) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_body_hip_donewithedit", "1.0");
        }
    }

    @Override
    public void onTimeChanged(long now) {
        if (isActive() && isHidden()) {
        }
    }

    /**
     * While a finger is down, the filter's automatic butt effect is switched off, and it is
     * switched back on when the finger lifts. Other actions, such as moves, change nothing.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (player == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getBodyFilter().setButtAutoDisabled(true);
            updateOverlayVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getBodyFilter().setButtAutoDisabled(false);
            updateOverlayVisibility();
        }
    }

    /**
     * Leaving is blocked only while the multi-body button is both shown and selected.
     */
    @Override
    public boolean canLeave() {
        return !multiBodyButton.isShown() || !multiBodyButton.isSelected();
    }

    /**
     * Does nothing once the panel is released. A body counts as present only when the coordinates
     * exist and their first value exceeds 1f. Otherwise the multi-body button is hidden and the
     * rectangles are cleared. When a body is present, rectangles are drawn only in multi-body
     * mode, and the one-time tip may open.
     */
    private void refreshBodyAtTime(long now) {
        if (released) {
            return;
        }

        float[] bodyCoords = FaceDataUtils.getBodyCoords(now);
        boolean hasBody = bodyCoords != null && bodyCoords[0] > 1f;
        updateNoBodyTip(bodyCoords);
        updateOverlayVisibility();
        if (!hasBody) {
            hideView(multiBodyButton);
            activity.getOverlayView().setRects(null);
            return;
        }

        reportDetectCount(true);
        multiBodyButton.setVisibility(View.VISIBLE);
        if (multiBodyButton.isSelected()) {
            activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
            activity.getOverlayView().setRects(PoseUtils.getFaceRects(bodyCoords));
        }
        showMultiBodyTip(bodyCoords);
    }

    @Override
    public void onPlayTime(long currentPosition) {
        // Posted to the UI thread. updateOverlayVisibility runs last, so its stricter rule
        // overrides the menu-only rule.
        if (!isHidden() && isActive()) {
            ThreadUtils.runOnUiThread(() -> {
                refreshBodyAtTime(currentPosition);
                updateOverlayForMenu();
                updateOverlayVisibility();
            });
        }
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Updates are skipped whenever FrameTimer.toggleSecond returns true. The panel state is
        // checked again inside the posted task, because the panel may be hidden before it runs.
        if (!FrameTimer.toggleSecond() && isActive() && !isHidden()) {
            ThreadUtils.runOnUiThread(() -> {
                if (!isHidden() && isActive()) {
                    refreshBodyAtTime(positionUs);
                }
            });
        }
    }

    @Override
    public void onPlayTimeChanged(long position, int reason) {
        // Re-detects only while paused. During playback, the progress callbacks keep the
        // rectangles current.
        if (isActive() && player != null && !player.isPlaying()) {
            refreshBodyAtTime(player.getCurrentTime());
        }
    }

    /**
     * Steps of other edit types are ignored, but null is let through. When the panel is inactive,
     * the activity's step is applied directly. When active, redo moves forward in the local stack,
     * and the menu is reselected with false so no click handling runs.
     */
    @Override
    public void onStepChanged(EditStep step) {
        if (step != null && step.editType != 13) {
            return;
        }
        if (!isActive()) {
            restoreFromStep((SegmentStep<ButtsEditInfo>) step);
            refreshEditState();
            return;
        }
        SegmentStep nextStep = stepStack.next();
        restoreFromStep(nextStep);
        updateUndoRedo();
        refreshEditState();
        refreshAfterSelect();
        if (nextStep != null) {
            menuAdapter.selectById(nextStep.menuId, false);
        }
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        // When inactive, newStep is applied only when the replaced step was type 13 and the new
        // one is null or type 13. When active, this acts as undo on the local stack. The menu is
        // reselected only if an earlier step still exists.
        if (!isActive()) {
            boolean oldIsButt = oldStep != null && oldStep.editType == 13;
            boolean newIsButt = newStep == null || newStep.editType == 13;
            if (oldIsButt & newIsButt) {
                restoreFromStep((SegmentStep<ButtsEditInfo>) newStep);
                refreshEditState();
            }
            return;
        }
        SegmentStep prevStep = stepStack.prev();
        restoreFromStep(prevStep);
        updateUndoRedo();
        refreshEditState();
        refreshAfterSelect();
        if (prevStep != null && stepStack.hasPrev()) {
            menuAdapter.selectById(prevStep.menuId, false);
        }
    }

    @Override
    public void onUnlocked(String pagePath) {
        super.onUnlocked(pagePath);
        Set<String> fpSources = new HashSet<>();
        if (isActive()) {
            for (EditSegment<ButtsEditInfo> segment : SegmentPool.getInstance().getButtsSegmentList()) {
                if (segment != null && segment.editInfo != null) {
                    GeometryUtils.isEqual(segment.editInfo.intensity, MIDDLE_INTENSITY);
                    segment.editInfo.useManual();
                }
            }
        }
        for (String source : fpSources) {
            EventReporter.reportPlainEvent("manlook_gp", source, "1.1");
        }
    }

    /**
     * A set is used, so many segments with the same kind of edit still produce one entry. An empty
     * pool returns an empty set.
     */
    private Set<String> collectEditTypes() {
        Set<String> types = new HashSet<>();
        List<EditSegment<ButtsEditInfo>> segments = SegmentPool.getInstance().getButtsSegmentList();
        if (segments.isEmpty()) {
            return types;
        }
        for (EditSegment<ButtsEditInfo> segment : segments) {
            if (!GeometryUtils.isEqual(segment.editInfo.intensity, MIDDLE_INTENSITY)) {
                types.add("auto");
            }
            if (segment.editInfo.useManual()) {
                types.add("manual");
            }
        }
        return types;
    }

    // Only the most recently scheduled callback takes effect.
    private void scheduleMultiBodyToggle() {
        // The toggle button's own listener also increments tapCount, so a click within the 500 ms
        // cancels this run. For example, with taps at 0 ms and 300 ms, the first task sees a stale
        // token, and only the second toggles, at 800 ms.
        final int snapshot = ++tapCount;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isActive() && !isHidden() && snapshot == tapCount) {
                multiBodyButton.callOnClick();
            }
        }, 500L);
    }

    /**
     * Uses its own token. After 500 ms it leaves multi-body mode directly instead of through a
     * click, so tapCount is not changed.
     */
    private void scheduleRectClear() {
        final int snapshot = ++clearToken;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (isActive() && !isHidden() && snapshot == clearToken) {
                multiBodyButton.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateOverlayVisibility();
            }
        }, 500L);
    }

    private void switchToStep(SegmentStep<ButtsEditInfo> step) {
        // A null step falls back to body 0. If the body is unchanged, nothing happens.
        int newSelectedBody = step != null ? step.person : 0;
        if (newSelectedBody == EditStatus.selectedBody) {
            return;
        }

        // An inactive panel switches silently. The active path pauses playback, briefly shows the
        // rectangles with a toast naming the body as 1-based, then clears them after 500 ms.
        if (!isActive()) {
            EditStatus.selectedBody = newSelectedBody;
            return;
        }

        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedBody = newSelectedBody;
        multiBodyButton.setSelected(true);
        refreshBodyAtTime(player.getCurrentTime());
        String tip = String.format(getString(R.string.switch_body), newSelectedBody + 1);
        activity.showToast(true, tip);
        scheduleRectClear();
    }

    private void updateNoBodyTip(float[] bodyCoords) {
        // The tip shows only when the coordinates exist, their first value is exactly 0, playback
        // is paused, and the auto menu is selected. In every other case showToast(false) hides it.
        boolean show = bodyCoords != null
                && bodyCoords[0] == 0.0f
                && !activity.isPlaying()
                && selectedMenu != null
                && selectedMenu.id == MenuData.BUTT_AUTO;
        activity.showToast(show, getString(R.string.no_body_tip));
    }

    private void showMultiBodyTip(float[] bodyCoords) {
        // Shown once, guarded by the EditStatus flag, which is set before anything else. The tip
        // pauses the video, draws the rectangles with the current body selected, and switches
        // multi-body mode on.
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(PoseUtils.getFaceRects(bodyCoords));
        multiBodyButton.setSelected(true);
        showHighlight(1, getString(R.string.choose_body_tip));
    }

    /**
     * The neutral intensity. A segment whose intensity equals it has no auto edit. A new manual
     * entry is started only after the newest one has moved away from it.
     */
    private static final float MIDDLE_INTENSITY = 0.5f;
}
