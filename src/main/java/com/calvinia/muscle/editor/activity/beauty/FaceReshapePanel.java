/*
 * Edits face reshaping: a tab list of groups and a sub-list of reshape options drive one shared
 * bidirectional seek bar, which writes left and right intensities into the FaceEditInfo of the
 * selected face held in SegmentPool. Every committed change pushes a snapshot of all face segments
 * onto a panel-local StepStacker, and undo and redo replay those snapshots through
 * restoreSegments. Face coordinates for the current playback time drive the overlay rects and the
 * multi-face button, and tapping a rect changes EditStatus.selectedFace and reloads its edit info.
 * onInit must run before onShow, since onShow relies on the bound views and the default segment;
 * onCancel restores the activity's step and onDone hands the newest local step to the activity.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.TextDrawableAdapter;
import com.calvinia.muscle.editor.bean.FaceMenuBean;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.bitmap.reshape.FaceReshapeType;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FaceEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FaceReshapePanel extends BaseEditPanel {
    /**
     * Maps a tab id to the position last picked in its sub-list, so returning to a non-shape tab
     * reselects that item; a missing key means position 0.
     */
    private final Map<Integer, Integer> selectedSubMenus = new ArrayMap<>(8);
    AdjustSeekBar seekBar;
    ImageView multiFaceButton;
    SmartRecyclerView faceMenuList;
    SmartRecyclerView tabList;
    ImageView cancelButton;
    ImageView doneButton;
    /**
     * Panel-local undo history; it is cleared on cancel and when done hands its top step to the
     * activity.
     */
    private StepStacker<SegmentStep<FaceEditInfo>> stepStacker = new StepStacker<>();
    private TextDrawableAdapter<MenuBean> menuAdapter;
    private MenuAdapter subMenuAdapter;
    private List<MenuBean> menuBeans;
    private FaceMenuBean selectedFaceMenu;//当前选中的具体的脸型子菜单item
    private MenuBean selectedMenu;//当前选中的一级菜单
    /**
     * Recomputed by updateUsedFlags: true while any pro sub item has a non-default value on any
     * face and the user is not VIP.
     */
    private boolean hasProLocked;
    /**
     * Bumped by every button click and every scheduled check, so a delayed check only acts if
     * nothing else bumped it in the meantime.
     */
    private int multiFaceSeq;
    /**
     * -1 means no shape has been recorded yet.
     */
    private int lastShapeId = -1;
    /**
     * Points at the editInfo object held by the selected face's pool segment, so seek bar writes
     * land straight in the pool; restoreSegments re-points it when it swaps that object.
     */
    private FaceEditInfo faceEditInfo;
    private int halfFaceSide = 1;//当前半脸部位，1整脸，2左脸，3右脸

    /**
     * A user tap scrolls smoothly and a programmatic selection jumps. The shape tab takes its sub
     * selection from faceEditInfo.shapeMode rather than from the remembered position, so the
     * highlighted shape always matches the face being edited.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> tabSelectListener = new SelectableListAdapter.OnItemSelectListener<MenuBean>() {
        @Override
        public boolean onItemSelect(int position, MenuBean item, boolean byUser) {
            if (byUser) {
                tabList.smartShow(position);
            } else {
                tabList.scrollToMiddleQuickly(position);
            }
            selectedMenu = item;
            subMenuAdapter.replaceData(selectedMenu.subMenuBeans, false);
            subMenuAdapter.adjustMarginToWidth(activity, ScreenUtils.getScreenWidth());
            if (selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                syncShapeFromEdit();
                updateSeekBar();
                trackReshapeClick();
            } else {
                Integer subSelect = selectedSubMenus.get(selectedMenu.id);
                subMenuAdapter.callSelectPosition(subSelect == null ? 0 : subSelect);
            }
            return true;
        }
    };
    /**
     * Does not scroll while a smooth scroll is already running, so a user scroll is not cut off.
     * The position is stored under selectedMenu.id, so a tab must be selected before any sub item
     * is.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> faceMenuSelectListener = new SelectableListAdapter.OnItemSelectListener<MenuBean>() {
        @Override
        public boolean onItemSelect(int position, MenuBean item, boolean byUser) {
            if (byUser) {
                faceMenuList.smartShow(position);
            } else if (!faceMenuList.isSmoothScrolling()){
                faceMenuList.smartShowQuickly(position);
            }
            selectedFaceMenu = (FaceMenuBean) item;
            selectedSubMenus.put(selectedMenu.id, position);
            setShapeModeFromMenu();
            // Picking a shape changes shapeMode at once and is committed as an undo step; other
            // items are committed only when the seek bar is released.
            if (isShapeType(selectedFaceMenu.id) && byUser) {
                pushStep();
                //记录上一个选中的脸型
                lastShapeId = selectedFaceMenu.id;
            }
            if (byUser) {
                showShapeSelectTip();
            }
            requestRefresh();
            updateSeekBar();
            trackReshapeClick();
            return true;
        }
    };
    /**
     * Changes are written live while dragging, but a step is pushed only on release, so one drag
     * makes one undo entry.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            applySeekValue(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Both branches stop the video; when neither an edit info nor a player exists,
            // playback is left alone.
            activity.setSeekBarTouching(true);
            if (faceEditInfo != null) {
                activity.stopVideo();
            } else if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            if (faceEditInfo == null) {
                // Without an edit info the bar snaps back to 0 instead of keeping a value that has
                // no effect.
                seekBar.updateProgress(0, false);
            } else {
                applySeekValue(seekBar.getProgress(), true);
                pushStep();
                requestRefresh();
            }
        }
    };

    public FaceReshapePanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_face;
    }

    public Tutorials getTutorials() {
        return Tutorials.FACIAL_FEATURES;
    }

    @Override
    protected void onHide() {
        super.onHide();
        setSeekBarVisible(false);
        setRectVisible(false);
        multiFaceButton.setSelected(false);
        multiFaceButton.setVisibility(View.INVISIBLE);
        updateHasEditsFlag(false);
    }

    @Override
    protected void addPanelView() {
        // A height of 0 is ConstraintLayout's match-constraint size; bottomToBottom = 0 pins the
        // panel to the parent's bottom.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    protected void onInit() {
        // createDefaultSegment uses player and EditStatus.selectedFace and adds a segment to the
        // pool, so the panel has an edit info before it is first shown.
        bindViews();
        setupRecyclerViews();
        createDefaultSegment();
    }

    private void bindViews() {
        // The seek bar and the multi-face button belong to the activity and are shared; the seek
        // listener is detached on hide and reattached on show through setSeekBarVisible.
        seekBar = activity.getBidirectionalSeekBar();
        multiFaceButton = activity.getMultiFaceButton();
        seekBar.setSeekBarListener(seekBarListener);
        faceMenuList = getPanelView().findViewById(R.id.rv_face_menus);
        tabList = getPanelView().findViewById(R.id.rv_face_tab);
        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(view -> activity.onSubPageBack());
        doneButton.setOnClickListener(view -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_btn_tutorial).setOnClickListener(view -> activity.openTutorial(getTutorials(), "Face"));
    }

    private void setupRecyclerViews() {
        // The tab adapter gets all groups here; the sub adapter gets its data only when a tab is
        // selected.
        menuBeans = new ArrayList<>(8);
        ListUtils.addFaceMenus(menuBeans);
        menuAdapter = new TextDrawableAdapter<MenuBean>() {
            @Override
            protected int getDrawableRes(MenuBean item) {
                return item.iconId;
            }
            @Override
            protected String getLabel(MenuBean item) {
                return item.name;
            }
        };
        menuAdapter.setItemMargin(ScreenUtils.dpToPx(8.0F));
        menuAdapter.setItemWidth(RecyclerView.LayoutParams.WRAP_CONTENT);
        menuAdapter.setOnItemSelectListener(tabSelectListener);
        tabList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator)tabList.getItemAnimator()).setSupportsChangeAnimations(false);
        tabList.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);

        subMenuAdapter = new MenuAdapter();
        subMenuAdapter.setFitWidth(true);
        subMenuAdapter.setShowProBadge(true);
        subMenuAdapter.setOnItemSelectListener(faceMenuSelectListener);
        faceMenuList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator)faceMenuList.getItemAnimator()).setSupportsChangeAnimations(false);
        faceMenuList.setAdapter(subMenuAdapter);
    }

    /**
     * Entering multi-face mode stops and pauses playback, saves edits, and draws the face rects
     * for the current time; leaving clears the rects. Each click bumps multiFaceSeq, which voids
     * any pending scheduled check.
     */
    private void setupMultiFaceButton() {
        multiFaceButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multipleface_click", "1.0");
            multiFaceSeq++;
            if (!multiFaceButton.isSelected()) {
                multiFaceButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                refreshFaces(player.getCurrentTime());
                enterMultiFaceMode();
            } else {
                multiFaceButton.setSelected(false);
                activity.getOverlayView().setRects(null);
            }
        });
    }

    private void scheduleMultiFaceCheck() {
        // Example: the seq is 4 when a rect is tapped, so checkSeq is 5. A button click within 500
        // ms makes the seq 6 and the check does nothing; otherwise, after 500 ms the check clicks
        // the button and toggles the mode.
        int checkSeq = ++multiFaceSeq;
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (!isShowing()) {
                return;
            }
            if (isBusy()) {
                return;
            }
            if (checkSeq == multiFaceSeq) {
                multiFaceButton.callOnClick();
            }
        }, 500);
    }

    //多人选脸交互
    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelectListener() {
        // Every tap schedules the check, including negative indexes, which are otherwise ignored.
        // A real switch loads or creates the face's edit info, realigns the shape selection and
        // pushes a step whose person is the new face, so undo can switch back.
        activity.getOverlayView().setRectSelectListener(index -> {
            scheduleMultiFaceCheck();
            if (index < 0) {
                return;
            }
            if (EditStatus.selectedFace == index) {
                return;
            }
            activity.stopVideo();
            EditStatus.selectedFace = index;
            activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
            loadFaceEditInfo();
            if (faceEditInfo != null) {
                syncShapeFromEdit();
            }
            updateSeekBar();
            updateEditState(false);
            pushStep();
        });
    }

    @Override
    public boolean canTransform() {
        // Pan and zoom gestures are blocked only while the button is visible and selected.
        return !multiFaceButton.isShown() || !multiFaceButton.isSelected();
    }

    @Override
    public void onGestureStart() {
        // Any transform gesture leaves multi-face mode by toggling the button.
        if (multiFaceButton.isSelected()) {
            multiFaceButton.callOnClick();
        }
    }

    /**
     * Clears local history and passes only its newest step to the activity. Nothing is pushed when
     * no local step exists, or when that step is the same object the activity already has at
     * peekStep(1).
     */
    private void revertPendingStep() {
        EditStep currentStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentStep == null) {
            return;
        }
        if (currentStep == activity.peekStep(1)) {
            return;
        }
        activity.pushStep(currentStep);
    }

    private void pushStep() {
        // Builds the step from instanceCopy(true) of every face segment in the pool, paired with
        // the selected face.
        List<EditSegment<FaceEditInfo>> segmentList = SegmentPool.getInstance().getFaceSegmentList();
        List<EditSegment<FaceEditInfo>> stepSegmentList = new ArrayList<>(segmentList.size());
        for (EditSegment<FaceEditInfo> es : segmentList) {
            stepSegmentList.add(es.instanceCopy(true));
        }
        // The menu id falls back to 1 when no sub item is selected; undo and redo reselect the
        // item with this id.
        int menuId = subMenuAdapter == null || subMenuAdapter.getSelectedItem() == null ? 1 : subMenuAdapter.getSelectedItem().id;
        SegmentStep<FaceEditInfo> segmentStep = new SegmentStep<>(1, menuId, stepSegmentList, EditStatus.selectedFace);
        stepStacker.push(segmentStep);
        updateUndoRedoButtons();
    }

    private void pushInitialStep() {
        pushStep();
    }

    @Override
    public void onVipChanged() {
        if (isInitialized()) {
            requestRefresh();
        }
    }

    private void requestRefresh() {
        // Only recomputes used and pro flags and redraws the sub-list; rendering is asked for
        // separately.
        updateEditState(false);
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        //保存事件
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        // Segments with a face index of maxFace or more are skipped. One event is sent per
        // non-default sub item per segment, so a face with several segments repeats events.
        // faceChanged counts segments per face and faceNum counts distinct faces: segments for
        // faces 0, 0 and 2 give faceChanged [2,0,1,...] and faceNum 2, which sends the summary
        // event once.
        int MAX_FACE = DetectSettings.maxFace;
        int[] faceChanged = new int[MAX_FACE];
        int faceNum = 0;
        for (EditSegment<FaceEditInfo> editSegment : segments) {
            if (editSegment.editInfo.targetIndex >= MAX_FACE) {
                continue;
            }
            faceChanged[editSegment.editInfo.targetIndex]++;
            for (MenuBean menuBean : menuBeans) {
                if (menuBean.subMenuBeans == null) {
                    continue;
                }
                for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                    boolean isDefault = editSegment.editInfo.isDefaultValue(subMenuBean.id);
                    if (isDefault) {
                        continue;
                    }
                    EventReporter.reportPlainEvent("manlook_gp", String.format("v_savewith_face_reshape_%s_%s", menuBean.innerName, subMenuBean.innerName), "1.0");
                }
            }
        }
        for (int i : faceChanged) {
            if (i != 0) {
                faceNum++;
            }
        }
        if (faceNum != 0) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_reshape", "1.0");
        }
    }

    @Override
    public boolean hasProEffect() {
        return hasProLocked;
    }

    private void updateEditState(boolean beforeVideoSaveUsed) {
        boolean used = updateUsedFlags();
        // When beforeVideoSaveUsed is true, as it is from onCancel, the pro flag passed to the
        // activity is forced off.
        activity.onMenuSelected(24, used, hasProLocked && !beforeVideoSaveUsed);
        if (subMenuAdapter != null) {
            if (isShowing()) {
                subMenuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs two passes. The first sets each item's and group's used badge from the selected face
     * only, and a shape item counts only when it is that face's active shapeMode and not at its
     * default. The second scans every pool segment, so the returned value and hasProLocked cover
     * all faces. It needs faceEditInfo to be non-null whenever menuBeans exists.
     */
    private boolean updateUsedFlags() {
        if (menuBeans == null) return false;
        boolean allUsed = false;
        hasProLocked = false;
        for (MenuBean menuBean : menuBeans) {
            boolean groupUsed = false;
            for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                subMenuBean.used = false;
                if (isShapeType(subMenuBean.id)) {
                    boolean inUse = faceEditInfo.shapeMode == subMenuBean.id;
                    subMenuBean.used = inUse && !faceEditInfo.isDefaultValue(subMenuBean.id);
                } else {
                    subMenuBean.used = !faceEditInfo.isDefaultValue(subMenuBean.id);
                }
                groupUsed = groupUsed || subMenuBean.used;
                allUsed = allUsed || subMenuBean.used;
                if (subMenuBean.pro && subMenuBean.used && !BillingManager.getInstance().isVip()) {
                    hasProLocked = true;
                }
            }
            menuBean.used = groupUsed;
        }
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> editSegment : segments) {
            if (editSegment == null || editSegment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                    boolean changed = false;
                    if (isShapeType(subMenuBean.id)) {
                        changed = editSegment.editInfo.shapeMode == subMenuBean.id
                                && !editSegment.editInfo.isDefaultValue(subMenuBean.id);
                    } else {
                        changed = !editSegment.editInfo.isDefaultValue(subMenuBean.id);
                    }
                    allUsed = allUsed || changed;
                    if (!hasProLocked && changed && subMenuBean.pro && !BillingManager.getInstance().isVip()) {
                        hasProLocked = true;
                    }
                }
            }
        }
        return allUsed;
    }

    private void setRectVisible(boolean visible) {
        activity.getOverlayView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // The overlay is put in face mode on every call, whether it is being shown or hidden.
        activity.getOverlayView().setFace(true);
        if (!visible) {
            activity.getOverlayView().setRects(null);
        }
    }

    @Override
    public void onUnlocked(String startWith) {
        super.onUnlocked(startWith);
        // A set means each pro item is reported once even if it changed on several faces. Every
        // changed pro item adds two keys: a plain one and one ending in startWith.
        Set<String> eventSet = new HashSet<>();
        if (isShowing()) {
            List<EditSegment<FaceEditInfo>> list = SegmentPool.getInstance().getFaceSegmentList();
            for (EditSegment<FaceEditInfo> segment : list) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                //判断参数是否改变, 任意参数值改变 都要统计一次
                for (MenuBean menuBean : menuBeans) {
                    if (menuBean.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                        if (!subMenuBean.pro) {
                            continue;
                        }
                        boolean changed = !segment.editInfo.isDefaultValue(subMenuBean.id);
                        if (changed) {
                            String key = String.format("v_paypage_face_%s_%s_unlock", menuBean.innerName, subMenuBean.innerName);
                            String eventWithMode = String.format("v_paypage_face_%s_%s_unlock"+ "_" + startWith, menuBean.innerName, subMenuBean.innerName);
                            eventSet.add(key);
                            eventSet.add(eventWithMode);
                        }
                    }
                }
            }
        }
        for (String event : eventSet) {
            EventReporter.reportPlainEvent("manlook_gp", event, "1.1");
        }
    }

    @Override
    public void onPreviewStart() {
        if (!isShowing()) {
            return;
        }
        if (isBusy()) {
            return;
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // While a finger is down, the face filter is off, so the preview shows frames without the
        // face effect until the finger lifts.
        if (preview == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getFaceFilter().setFaceEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getFaceFilter().setFaceEnabled(true);
        }
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Returns early when FrameTimer.toggleSecond() is true. destroyed is checked again inside
        // the posted runnable because the panel can be destroyed before it runs.
        if (FrameTimer.toggleSecond() || isDestroyed()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshFaces(positionUs);
        });
    }

    @Override
    public void onPlayTime(long time) {
        if (isDestroyed()) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshFaces(time);
        });
    }

    @Override
    public void onPlayTimeChanged(long ts, int index) {
        super.onPlayTimeChanged(ts, index);
    }

    @Override
    public void onTimeChanged(long time) {
        if (!isShowing()) {
            return;
        }
        if (isBusy()) {
            return;
        }
    }

    // step related

    @Override
    public void onStepReplaced(EditStep step, EditStep prevStep) {
        // Undo. When hidden, it applies only when both steps are face steps (editType 1, or a null
        // prev) and restores the activity's previous step directly. When showing, it moves the
        // local stack back one and restores that snapshot. In both cases it reselects the sub item
        // recorded in the step.
        if (!isShowing()) {
            if (step != null && step.editType == 1 && (prevStep == null || prevStep.editType == 1)) {
                restoreSegments((SegmentStep<FaceEditInfo>) prevStep);
                requestRefresh();
            }
            return;
        }
        SegmentStep<FaceEditInfo> prev = stepStacker.prev();
        restoreSegments(prev);
        updateUndoRedoButtons();
        requestRefresh();
        updateSeekBar();
        if (prev != null && prev.menuId != 0) {
            selectSubMenuById(prev.menuId);
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Redo. Non-face steps are ignored and a null step passes through. When hidden, the given
        // step is applied directly; when showing, the local stack moves forward.
        if (step != null && step.editType != 1) {
            return;
        }
        if (!isShowing()) {
            restoreSegments((SegmentStep<FaceEditInfo>) step);
            requestRefresh();
            return;
        }
        SegmentStep<FaceEditInfo> next = stepStacker.next();
        restoreSegments(next);
        updateUndoRedoButtons();
        requestRefresh();
        updateSeekBar();
        if (next != null && next.menuId != 0) {
            selectSubMenuById(next.menuId);
        }
    }

    /**
     * Each pool segment takes instanceCopy() of the step segment with the same face index; faces
     * absent from the step, or every face when step is null, are reset to defaults with the
     * current shape mode. Faces present only in the step are not added to the pool. faceEditInfo
     * must be non-null, and it is re-pointed at the replaced object so later edits still reach the
     * pool.
     */
    private void restoreSegments(SegmentStep<FaceEditInfo> step) {
        List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
        for (EditSegment<FaceEditInfo> segment : segments) {
            boolean found = false;
            if (step != null && step.segments != null) {
                for (EditSegment<FaceEditInfo> editSegment : step.segments) {
                    if (editSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        found = true;
                        segment.editInfo = editSegment.editInfo.instanceCopy();
                    }
                }
            }
            if (!found) {
                int targetIndex = segment.editInfo.targetIndex;
                segment.editInfo = new FaceEditInfo();
                segment.editInfo.targetIndex = targetIndex;
                segment.editInfo.leftIntensities = new float[FaceReshapeType.values().length];
                segment.editInfo.rightIntensities = new float[FaceReshapeType.values().length];
                segment.editInfo.intensities2Default();
                segment.editInfo.shapeMode = currentShapeMode();
            }
            if (faceEditInfo.targetIndex == segment.editInfo.targetIndex) {
                faceEditInfo = segment.editInfo;
            }
        }
        // Switches to the step's face before reloading, so loadFaceEditInfo reads that face's
        // segment.
        switchFace(step);
        loadFaceEditInfo();
        updateHasEditsFlag(isShowing());
    }

    private void selectSubMenuById(int id) {
        // Stops at the first group that contains the id and selects that group's tab before the
        // sub item, since the tab selection replaces the sub-list data.
        for (MenuBean menu : menuBeans) {
            if (!menu.hasSubMenus()) {
                continue;
            }
            for (MenuBean subMenu : menu.subMenuBeans) {
                if (subMenu.id == id) {
                    menuAdapter.requestSelectItem(menu);
                    subMenuAdapter.selectById(id, false);
                    return;
                }
            }
        }
    }

    // 未知脸型回退为自然脸型
    private int toShapeTypeId(int shapeMode) {
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal();
        }
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal();
        }
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal();
        }
        if (shapeMode == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal()) {
            return FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private boolean isShapeType(int id) {
        return id == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal() || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal() || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || id == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    /**
     * After this call faceEditInfo is non-null and belongs to a pool segment. A face edited for
     * the first time gets default intensities, the current shape mode and a segment spanning from
     * 0 to the player's duration.
     */
    private void loadFaceEditInfo() {
        SegmentPool op = SegmentPool.getInstance();
        EditSegment<FaceEditInfo> segment = op.findFaceSegment(EditStatus.selectedFace);
        boolean firstEdit = segment == null || segment.editInfo == null;//是否第一次编辑此脸
        if (firstEdit) {
            this.faceEditInfo = new FaceEditInfo();
            faceEditInfo.targetIndex = EditStatus.selectedFace;
            faceEditInfo.leftIntensities = new float[FaceReshapeType.values().length];
            faceEditInfo.rightIntensities = new float[FaceReshapeType.values().length];
            faceEditInfo.intensities2Default();
            faceEditInfo.shapeMode = currentShapeMode();
            if (selectedFaceMenu != null) {
                // Half-face data is stored only when a sub item is already selected.
                faceEditInfo.putHalfFace(EditStatus.selectedFace, selectedFaceMenu.id, halfFaceSide);
            }
            EditSegment<FaceEditInfo> editSegment = new EditSegment<>();
            editSegment.startTime = 0;
            editSegment.endTime = player.getDuration();
            editSegment.editInfo = faceEditInfo;
            op.addFaceSegment(editSegment);
        } else {
            this.faceEditInfo = segment.editInfo;
        }
    }

    private void setShapeModeFromMenu() {
        if (selectedFaceMenu == null || !isShapeType(selectedFaceMenu.id)) {
            return;
        }
        if (faceEditInfo == null) {
            return;
        }
        faceEditInfo.shapeMode = selectedFaceMenu.id;
    }

    private int currentShapeMode() {
        // New edit infos inherit the selected shape only while the shape tab is active; otherwise
        // they get the natural shape.
        if (selectedMenu != null && selectedMenu.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                && selectedFaceMenu != null && isShapeType(selectedFaceMenu.id)) {
            return selectedFaceMenu.id;
        }
        return FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal();
    }

    private void applySeekValue(int progress, boolean fromUser) {
        if (selectedFaceMenu == null) {
            return;
        }
        if (faceEditInfo == null) {
            return;
        }
        if (seekBar == null) {
            return;
        }
        // Maps progress to an intensity: progress 0 gives 0.5, and with a max of 100, progress 50
        // gives 0.5 + 0.25 = 0.75.
        float v = 0.5F + 0.5F * progress / seekBar.getMax();
        // halfFaceSide 1, or an item without half-face support, writes both sides; 2 writes the
        // left only and 3 the right only; any other value writes nothing.
        if (halfFaceSide == 1 || !selectedFaceMenu.supportHalfFace) {
            faceEditInfo.leftIntensities[selectedFaceMenu.id] = v;
            faceEditInfo.rightIntensities[selectedFaceMenu.id] = v;
        } else if (halfFaceSide == 2) {
            faceEditInfo.leftIntensities[selectedFaceMenu.id] = v;
        } else if (halfFaceSide == 3) {
            faceEditInfo.rightIntensities[selectedFaceMenu.id] = v;
        }
        if (fromUser) {
            lastShapeId = selectedFaceMenu.id;
        }
        requestRender();
    }

    private void updateSeekBar() {
        if (selectedFaceMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (faceEditInfo == null) {
            // With no edit info the bar is still visible while the panel shows, but reset to 0.
            seekBar.setVisibility(isShowing() ? View.VISIBLE : View.INVISIBLE);
            seekBar.updateProgress(0, false);
            return;
        }
        seekBar.setVisibility(isShowing() ? View.VISIBLE : View.INVISIBLE);
        float v = 0.5F;
        if (!selectedFaceMenu.supportHalfFace) {
            v = faceEditInfo.leftIntensities[selectedFaceMenu.id];
        } else {
            if (halfFaceSide == 1) {
                v = faceEditInfo.leftIntensities[selectedFaceMenu.id];
                float v2 = faceEditInfo.rightIntensities[selectedFaceMenu.id];
                // When the two sides differ in whole-face mode, the bar shows the neutral 0.5,
                // which is progress 0, instead of picking one side.
                if (v != v2) {
                    v = 0.5F;
                }
            } else if (halfFaceSide == 2) {
                v = faceEditInfo.leftIntensities[selectedFaceMenu.id];
            } else if (halfFaceSide == 3) {
                v = faceEditInfo.rightIntensities[selectedFaceMenu.id];
            }
        }
        // Subtracts the 0.5 midpoint so an intensity of 0.5 maps to progress 0; updateProgress
        // gets false, as applySeekValue's fromUser does when the bar moves itself.
        int progress = (int) ((v - 0.5F) * seekBar.getAbsoluteMax());
        seekBar.updateProgress(progress, false);
        requestRender();
    }

    private boolean isPendingRestore() {
        return false;
    }

    private void refreshFaces(long timeUs) {
        float[] faces = FaceDataUtils.getFaceCoords(timeUs);
        // hasFace needs faces[0] greater than 1 and noFace needs it to be exactly 0; a value of 1
        // matches neither, so no toast appears but the button is still hidden. The no-face toast
        // is suppressed while detection is running.
        boolean hasFace = faces != null && faces[0] > 1;
        boolean noFace = faces != null && faces[0] == 0;
        activity.showToast(noFace && !activity.isDetecting(), getString(R.string.no_face_tip));
        clearFaceHints();
        if (!hasFace) {
            activity.getOverlayView().setRects(null);
            hideView(multiFaceButton);
            return;
        }
        reportDetectCount(false);
        multiFaceButton.setVisibility(View.VISIBLE);
        // Rects are drawn only in multi-face mode; showMultiFaceTip below may still draw them
        // once.
        if (multiFaceButton.isSelected()) {
            activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
            activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(faces));
        }
        showMultiFaceTip(faces);
    }

    private void enterMultiFaceMode() {
    }

    private void clearFaceHints() {
    }

    private void showMultiFaceTip(float[] faces) {
        // On the first visit with faces, this pauses, draws the rects, shows the tip and selects
        // the button; the EditStatus flag stops it from running again.
        if (EditStatus.showedMultiFaceSelect) {
            return;
        }
        EditStatus.setShowedMultiFaceSelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
        activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(faces));
        showTip(0, getString(R.string.choose_face_tip));
        multiFaceButton.setSelected(true);
        enterMultiFaceMode();
    }

    private void reportDone() {
        EventReporter.reportPlainEvent("manlook_gp", "v_face_reshape_done", "1.0");
        {//完成事件
            List<EditSegment<FaceEditInfo>> segments = SegmentPool.getInstance().getFaceSegmentList();
            int MAX_FACE = DetectSettings.maxFace;
            int[] faceChanged = new int[MAX_FACE];
            int faceNum = 0;
            for (EditSegment<FaceEditInfo> editSegment : segments) {
                if (editSegment.editInfo.targetIndex >= MAX_FACE) {
                    continue;
                }
                faceChanged[editSegment.editInfo.targetIndex]++;
                for (MenuBean menuBean : menuBeans) {
                    if (menuBean.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean subMenuBean : menuBean.subMenuBeans) {
                        boolean isDefault = editSegment.editInfo.isDefaultValue(subMenuBean.id);
                        if (isDefault) {
                            continue;
                        }
                        EventReporter.reportPlainEvent("manlook_gp", String.format("v_face_reshape_donewith_%s_%s", menuBean.innerName, subMenuBean.innerName), "1.0");
                    }
                }
            }
            for (int i : faceChanged) {
                if (i != 0) {
                    faceNum++;
                }
            }
            if (faceNum != 0) {
                EventReporter.reportPlainEvent("manlook_gp",  "v_subpage_donewithedit", "1.0");
                EventReporter.reportPlainEvent("manlook_gp", "v_face_reshape_donewithedit", "1.0");
            }
        }
    }

    private void syncShapeFromEdit() {
        // Acts only on the shape tab: it selects the item matching the face's shape mode, with
        // unknown modes mapped to natural, or the first item when there is no edit info.
        if (selectedMenu == null || selectedMenu.id != FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
            return;
        }
        if (faceEditInfo != null) {
            int menuId = toShapeTypeId(faceEditInfo.shapeMode);
            selectedFaceMenu = (FaceMenuBean) subMenuAdapter.findAndSelectById(menuId);
        } else {
            selectedFaceMenu = (FaceMenuBean) subMenuAdapter.selectByPosition(0);
        }
    }

    private void trackReshapeClick() {
        if (selectedFaceMenu == null || selectedMenu == null) {
            return;
        }
        String event = String.format("v_face_reshape_click_%s_%s", selectedMenu.innerName, selectedFaceMenu.innerName);
        EventReporter.reportPlainEvent("manlook_gp", event, "1.0");
    }

    private void restoreSubMenuSelection() {
        if (menuAdapter == null) {
            return;
        }
        // isPendingRestore is always false, so with no sub item selected yet the shape tab is
        // selected, and its listener picks the sub item. Otherwise the last shape is reselected;
        // break leaves only the inner loop, so the other groups are still scanned.
        if (!isPendingRestore() && selectedFaceMenu == null) {
            selectShapeMenu();
        } else if (selectedFaceMenu != null && lastShapeId != -1) {
            for (MenuBean m : menuBeans) {
                if (m.subMenuBeans != null) {
                    for (MenuBean subMenu : m.subMenuBeans) {
                        if (subMenu.id == lastShapeId) {
                            subMenuAdapter.selectItem(subMenu);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void selectShapeMenu() {
        for (MenuBean item : menuBeans) {
            if (item.id == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()) {
                menuAdapter.requestSelectItem(item);
                break;
            }
        }
    }

    private void createDefaultSegment() {
        // Same defaults as the first-edit branch of loadFaceEditInfo; it runs once from onInit and
        // adds a segment for the face selected at that time.
        faceEditInfo = new FaceEditInfo();
        faceEditInfo.targetIndex = EditStatus.selectedFace;
        faceEditInfo.leftIntensities = new float[FaceReshapeType.values().length];
        faceEditInfo.rightIntensities = new float[FaceReshapeType.values().length];
        faceEditInfo.intensities2Default();
        faceEditInfo.shapeMode = currentShapeMode();
        if (selectedFaceMenu != null) {
            faceEditInfo.putHalfFace(EditStatus.selectedFace, selectedFaceMenu.id, halfFaceSide);
        }
        EditSegment<FaceEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = player.getDuration();
        segment.editInfo = faceEditInfo;
        SegmentPool.getInstance().addFaceSegment(segment);
    }

    private void updateUndoRedoButtons() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void showShapeSelectTip() {
        // Shown once, and only after the user picks a shape item.
        if (EditStatus.showedFaceShapeSelectTip) {
            return;
        }
        if (selectedFaceMenu == null || !isShapeType(selectedFaceMenu.id)) {
            return;
        }
        EditStatus.setShowedFaceShapeSelectTip();
        activity.showToast(true, activity.getString(R.string.face_shape_select_tip));
    }

    private void updateHasEditsFlag(boolean beforeVideoSaveUsed) {
        // true forces the face filter on; otherwise it is on only when some segment's intensities
        // are not at their defaults. onShow passes true and onHide passes false.
        if (beforeVideoSaveUsed) {
            preview.getFaceFilter().setFaceEnabled(true);
            return;
        }
        boolean anyChanged = false;
        for (EditSegment<FaceEditInfo> s : SegmentPool.getInstance().getFaceSegmentList()) {
            if (s == null || s.editInfo == null) continue;
            if (s.editInfo.intensitiesIsDefault()) continue;
            anyChanged = true;
        }
        preview.getFaceFilter().setFaceEnabled(anyChanged);
    }

    private void switchFace(SegmentStep<FaceEditInfo> step) {
        // A null step means face 0. When hidden, only the selected index changes; when showing,
        // playback is paused and the rects are redrawn in multi-face mode. The toast numbers faces
        // from 1, so person 1 shows as 2.
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = person;
            return;
        }

        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedFace = person;
        multiFaceButton.setSelected(true);
        refreshFaces(player.getCurrentTime());
        updateSeekBar();
        String toast = String.format(getString(R.string.switch_face), person + 1);
        activity.showToast(true, toast);
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Reselects the remembered tab before onShow runs.
        menuAdapter.selectItem(selectedMenu);
    }

    @Override
    protected void onShow() {
        // The listeners are attached before faces are refreshed. The initial step records the
        // state on entry, so the first undo returns to it. lastShapeId follows the face's current
        // shape only when it already holds a shape id.
        super.onShow();
        setSeekBarVisible(true);
        clearFaceHints();
        setupMultiFaceButton();
        setupRectSelectListener();
        setRectVisible(true);
        refreshFaces(player.getCurrentTime());
        pushInitialStep();
        updateUndoRedoButtons();
        updateEditState(false);
        updateSeekBar();
        updateHasEditsFlag(true);
        loadFaceEditInfo();
        if (isShapeType(lastShapeId) && faceEditInfo != null) {
            lastShapeId = faceEditInfo.shapeMode;
        }
        restoreSubMenuSelection();
        trackReshapeClick();
        setInteractive(false);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Returns the pool to the activity's step at peekStep(1), drops local history, and passes
        // true so no pro lock is flagged.
        SegmentStep<FaceEditInfo> segmentStep = (SegmentStep<FaceEditInfo>) activity.peekStep(1);
        restoreSegments(segmentStep);
        stepStacker.clear();
        updateEditState(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_face_reshape_back", "1.4.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // History is handed to the activity before reporting; reportDone reads the pool as it
        // stands after that.
        revertPendingStep();
        reportDone();
    }

    private void setSeekBarVisible(boolean visible) {
        // Showing only reattaches the listener, and updateSeekBar sets visibility. Hiding detaches
        // it, so changes from other panels using the shared bar do not reach this face's edit
        // info.
        if (visible) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }
}
