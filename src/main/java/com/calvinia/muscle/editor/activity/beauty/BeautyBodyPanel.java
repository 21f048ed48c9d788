/*
 * Runs the automatic body-beauty sub-panel of the video editor, which keeps one BeautyBodyEditInfo
 * per detected body inside SegmentPool segments that span the whole clip. onInit builds the views,
 * the menu strip and a first segment for EditStatus.selectedBody, and onShow binds the shared seek
 * bar, body toggle and overlay and records a baseline step. Menu taps set a mode and a default
 * intensity, seek-bar drags change that intensity, and body taps switch the edited body; each
 * finished action pushes a deep snapshot of every segment onto the local stepStacker. Undo and
 * redo arrive through onStepChanged and onStepReplaced, which rebuild the pool through
 * setEditInfoList. onDone commits the current snapshot to the activity, and onBack restores the
 * activity's last committed step.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.util.Size;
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
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.helper.MenuHelper;
import com.calvinia.muscle.editor.helper.WarpUtils;
import com.calvinia.muscle.editor.model.BeautyBodyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shares EditStatus.selectedBody and the SegmentPool singleton with the rest of the editor, so the
 * body chosen here also drives preview.getBodyEditor().
 */
public class BeautyBodyPanel extends BaseEditPanel {
    /**
     * Taken from the activity rather than the panel layout, so other panels may use the same bar;
     * bindSeekBar detaches this panel's listener on hide.
     */
    AdjustSeekBar seekBar;
    ImageView bodyToggleButton;
    SmartRecyclerView menuRecycler;
    ImageView cancelButton;
    ImageView doneButton;

    // 下方按钮（横向）
    private MenuAdapter menuAdapter;
    /**
     * Filled by MenuHelper.addBeautyBodyMenus; syncMenuSelection reads positions 0, 1 and 2, so at
     * least three entries are expected.
     */
    private List<MenuBean> menuBeans;
    /**
     * Recomputed by checkMenuUsed; true when a pro menu passes the usage test and the user is not
     * VIP, and reported by hasProEffect.
     */
    private boolean proLocked;

    /**
     * Points at the live editInfo of the selected body's pool segment, so writes to it change the
     * rendered result directly; setEditInfoList and loadEditInfo rebind it whenever segments are
     * replaced.
     */
    private BeautyBodyEditInfo editInfo;
    private MenuBean selectedMenu;  // 当前高亮的美体类型

    /**
     * Local undo history for the panel while it is shown; it is cleared on done and back.
     */
    private StepStacker<SegmentStep<BeautyBodyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Token counter for scheduleToggleClick; every manual click also bumps it, so a pending
     * delayed click sees a newer value and does nothing.
     */
    private int bodyToggleClicks;
    /**
     * Token counter for scheduleRectClear; only the most recent scheduled clear takes effect.
     */
    private int rectClearClicks;

    /**
     * 构造方法
     */
    public BeautyBodyPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_beauty_body;
    }

    @Override
    protected void addPanelView() {
        // Width -1 is MATCH_PARENT and bottomToBottom 0 is the parent id, so the panel spans the
        // container width and sits at its bottom with height panelHeight.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, panelHeight);
        params.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    protected void onInit() {
        // 底部按钮视图
        insertView();

        initMenuRecycler();

        // Guarantees editInfo is non-null before any step handler or checkMenuUsed reads it.
        createEditInfo();
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Pushes a snapshot of the pool as it is on entry, so the first undo inside the panel has
        // a state to return to.
        recordInitialStep();

        bindSeekBar(true);

        bindBodyToggleBtnListener();
        bindImageSelectListener();

        showOverlayView(true);

        // Refreshes the toggle button and body rectangles for the frame currently shown.
        updateBodyRects(player.getCurrentTimeUs());

        syncPanelUi();

        refreshUndoRedoUi();

        updateMenuUi(false);

        updateRepairStatus(true);

        // Runs last so editInfo points at the selected body's segment, creating one spanning the
        // clip if none exists yet.
        loadEditInfo();

        setInteractive(true);
    }

    @Override
    protected void onHide() {
        super.onHide();
        bindSeekBar(false);
        showOverlayView(false);
        showOverlayView(false);
        bodyToggleButton.setSelected(false);
        bodyToggleButton.setVisibility(View.INVISIBLE);
        updateRepairStatus(false);
    }

    @Override
    public void onDestroy() {
        if (isReleased()) return;
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (isReleased()) return;
    }

    @Override
    public void onMenuChanged(int editType) {
        super.onMenuChanged(editType);
    }

    @Override
    public void onGestureStart() {
        // Any preview gesture leaves the rectangle-selection mode by simulating a toggle click.
        if (bodyToggleButton.isSelected()) {
            bodyToggleButton.callOnClick();
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // A null step still gets through, since it means the history for this edit type is empty
        // and all bodies go back to defaults.
        if (step != null && step.editType != 40) {
            return;
        }

        // 当面板没有显示的时候，不经过步骤栈，直接设置到editInfo上
        if (!isShowing()) {
            // While hidden the activity's step is applied directly; the local stacker is only used
            // while the panel is open.
            setEditInfoList((SegmentStep<BeautyBodyEditInfo>) step);
            refreshMenuState();
            return;
        }

        // While shown, the argument is ignored and the panel's own stack moves forward one
        // snapshot instead.
        SegmentStep<BeautyBodyEditInfo> segmentStep = stepStacker.next();
        setEditInfoList(segmentStep);

        refreshUndoRedoUi();
        refreshMenuState();
        syncPanelUi();

        if (segmentStep != null) {
            int menuId = segmentStep.menuId;
            // A menuId of 0 means the snapshot was taken with no menu selected, so the current
            // selection is left unchanged.
            if (menuId != 0) {
                // 选中selectedMenu
                menuAdapter.selectById(menuId, false);
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep preStep, EditStep nextStep) {
        // While hidden, the step is applied only when the previous step belonged to this edit type
        // and the next one is either absent or also this type; otherwise the change concerns
        // another panel.
        if (!isShowing()) {
            if ((preStep != null && preStep.editType == 40)
                    & (nextStep == null || nextStep.editType == 40)) {
                setEditInfoList((SegmentStep<BeautyBodyEditInfo>) nextStep);
                refreshMenuState();
            }
            return;
        }

        // While shown, the panel's own stack moves back one snapshot and the activity's steps are
        // ignored.
        SegmentStep<BeautyBodyEditInfo> segmentStep = stepStacker.prev();
        setEditInfoList(segmentStep);
        refreshUndoRedoUi();

        refreshMenuState();
        syncPanelUi();

        if (segmentStep != null) {
            int menuId = segmentStep.menuId;
            if (menuId != 0) {
                // 选中selectedMenu
                menuAdapter.selectById(menuId, false);
            }
        }
    }

    // 设置editInfoList列表
    private void setEditInfoList(SegmentStep<BeautyBodyEditInfo> segmentStep) {
        // Rebuilds every pool segment's editInfo from the snapshot, keyed by targetIndex, and
        // keeps the segment objects themselves so SegmentPool references stay valid.
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            // 恢复instance
            boolean match = false;
            if (segmentStep != null && segmentStep.segments != null) {
                // If several snapshot entries share a targetIndex, the last one wins; each match
                // is copied so later edits do not change the stored step.
                for (EditSegment<BeautyBodyEditInfo> editSegment : segmentStep.segments) {
                    if (editSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        match = true;
                        segment.editInfo = editSegment.editInfo.instanceCopy();
                    }
                }
            }
            // Bodies missing from the snapshot, or every body when the step is null, get a fresh
            // default info that keeps their targetIndex.
            if (!match) {
                int index = segment.editInfo.targetIndex;
                segment.editInfo = new BeautyBodyEditInfo();
                segment.editInfo.targetIndex = index;
            }
            // Rebinds the panel's editInfo to the replacement object; without this it would keep
            // editing an instance that is no longer in the pool.
            if (editInfo.targetIndex == segment.editInfo.targetIndex) {
                this.editInfo = segment.editInfo;
            }
        }
        selectBodyFromStep(segmentStep);
        loadEditInfo();
        // Passing isShowing() keeps the adjusted state on while open and recomputes it from the
        // segments when hidden.
        updateRepairStatus(isShowing());
        requestRender();
    }

    // 在undo后重新匹配人体
    private void selectBodyFromStep(SegmentStep<BeautyBodyEditInfo> segmentStep) {
        // A null step selects body 0, the default target.
        int targetBody = 0;
        if (segmentStep != null) {
            targetBody = segmentStep.person;
        }
        if (targetBody == EditStatus.selectedBody) {
            return;
        }
        // When hidden, only the global selection and the body editor change; no playback stop,
        // toast or rectangles.
        if (!isShowing()) { // 面板隐藏时只更新选中的人体
            EditStatus.selectedBody = targetBody;
            preview.getBodyEditor().selectBody(EditStatus.selectedBody);
            return;
        }
        // Playback is stopped and edits saved before switching, so the rectangles drawn next match
        // a paused frame.
        activity.stopVideo();
        activity.saveEditsAndPause();

        EditStatus.selectedBody = targetBody;
        bodyToggleButton.setSelected(true);
        updateBodyRects(player.getCurrentTimeUs());

        // selectedBody is zero-based, so body 0 is shown to the user as 1.
        String hint = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showToast(true, hint);
        preview.getBodyEditor().selectBody(EditStatus.selectedBody);
        // Shows the selection rectangles briefly, then clears them after 500 ms.
        scheduleRectClear();
    }

    /**
     * 取当前人体的分段，没有则新建一个覆盖全片的分段
     */
    private void loadEditInfo() {
        // Looks up the segment for the selected body; an existing segment with an info is reused,
        // otherwise a default segment covering 0 to the clip duration is added.
        EditSegment<BeautyBodyEditInfo> targetSegment = SegmentPool.getInstance().findBeautyBodySegment(EditStatus.selectedBody);

        if (targetSegment != null && targetSegment.editInfo != null) {
            editInfo = targetSegment.editInfo;
            return;
        }

        // 创建并添加新分段
        BeautyBodyEditInfo currInfo = new BeautyBodyEditInfo();
        currInfo.targetIndex = EditStatus.selectedBody;

        EditSegment<BeautyBodyEditInfo> newSegment = new EditSegment<>();
        newSegment.startTime = 0;
        newSegment.endTime = player.getDurationUs();
        newSegment.editInfo = currInfo;

        SegmentPool.getInstance().addBeautyBodySegment(newSegment);

        editInfo = currInfo;
    }

    // 为当前人体新建覆盖全片的分段
    private void createEditInfo() {
        // Always adds a new segment, unlike loadEditInfo, and is only called from onInit.
        BeautyBodyEditInfo info = new BeautyBodyEditInfo();
        info.targetIndex = EditStatus.selectedBody;
        editInfo = info;

        EditSegment<BeautyBodyEditInfo> segment = new EditSegment<>();
        segment.startTime = 0;
        segment.endTime = player.getDurationUs();
        segment.editInfo = editInfo;

        SegmentPool.getInstance().addBeautyBodySegment(segment);
    }

    // 首次选择菜单时提示一次
    private void showSelectTip() {
        // Shown at most once across the app, via the persisted EditStatus flag, and only once a
        // menu has been selected.
        if (!EditStatus.showedBeautyBodySelectTip && selectedMenu != null) {
            EditStatus.setShowedBeautyBodySelectTip();
            activity.showToast(true, getString(R.string.face_shape_select_tip));
        }
    }

    // 延迟退出框选模式，期间再次点击切换按钮则取消
    private void scheduleToggleClick() {
        // Example: a call that captures 3 is cancelled if a manual click raises the counter to 4
        // within 500 ms; otherwise it clicks the toggle to leave selection mode.
        int clicks = ++bodyToggleClicks;
        ThreadUtils.runDelayed(() -> {
            if (isReleased()) return;
            if (clicks == bodyToggleClicks) {
                bodyToggleButton.callOnClick();
            }
        }, 500);
    }

    // 延迟清除框选，期间再次调用则以最后一次为准
    private void scheduleRectClear() {
        // Each call bumps the counter, so with two calls 200 ms apart only the second runnable's
        // captured value still matches when it fires.
        int clicks = ++rectClearClicks;
        ThreadUtils.runDelayed(() -> {
            if (isReleased()) return;
            if (clicks == rectClearClicks) {
                bodyToggleButton.setSelected(false);
                activity.getOverlayView().setRects(null);
            }
        }, 500);
    }

    /**
     * 底部按钮视图
     */
    private void insertView() {
        // The seek bar and toggle button belong to the activity; the other views come from this
        // panel's layout.
        seekBar = activity.getBidirectionalSeekBar(); // 复用seekBar

        bodyToggleButton = activity.getMultiBodyButton();
        menuRecycler = getPanelView().findViewById(R.id.rv_beauty_body_menus);
        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);


        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        View tutorialBtn = getPanelView().findViewById(R.id.iv_btn_tutorial);
        // Opens the tutorial returned by getTutorial with the "Auto" tag.
        tutorialBtn.setOnClickListener(v -> activity.openTutorial(getTutorial(), "Auto"));
    }

    /**
     * 叶子面板的，只用横向列表
     */
    private void initMenuRecycler() {
        // The list is created here and filled by MenuHelper; the capacity of 4 is only an initial
        // size.
        MenuHelper.addBeautyBodyMenus(menuBeans = new ArrayList<>(4));

        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        // Each item is a third of the screen width, for example 360 px on a 1080 px screen.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 3f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);
        menuAdapter.setShowProBadge(true);

        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        // Turning off change animations keeps the items from cross-fading each time
        // notifyDataSetChanged runs in updateMenuUi.
        SimpleItemAnimator animator = (SimpleItemAnimator) menuRecycler.getItemAnimator(); // 禁用item变化动画
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        menuRecycler.setAdapter(menuAdapter);
    }

    /**
     * 点击部位切换
     */
    private void bindBodyToggleBtnListener() {
        bodyToggleButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multiplebody_click", "1.0");
            // Bumping the counter cancels any pending delayed click from scheduleToggleClick, so a
            // manual toggle is not undone 500 ms later.
            bodyToggleClicks++;
            // Entering selection mode stops playback and saves, then draws the rectangles for the
            // paused frame; leaving it only clears the rectangles.
            if (!bodyToggleButton.isSelected()) {
                bodyToggleButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();

                updateBodyRects(player.getCurrentTimeUs());
                onToggleChanged();
                onSelectModeEntered();
            } else {
                bodyToggleButton.setSelected(false);
                activity.getOverlayView().setRects(null);
                onToggleChanged();
            }
        });

    }

    /**
     * 监听选中框
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindImageSelectListener() {
        activity.getOverlayView().setRectSelectListener(index -> {
            // After a rectangle is picked, selection mode is left automatically after 500 ms
            // unless the user toggles first.
            scheduleToggleClick();
            activity.stopVideo();// 选中矩形后停止播放，切换选中位置，置为选择状态
            EditStatus.selectedBody = index;// 更新全局数据
            preview.getBodyEditor().selectBody(EditStatus.selectedBody);
            activity.getOverlayView().setSelectRect(index);
            // Loads or creates the picked body's segment before syncing the UI, so the menu and
            // seek bar reflect that body.
            loadEditInfo();
            syncPanelUi();
            // Records the body switch as a step; the step's person field lets selectBodyFromStep
            // restore the choice on undo.
            pushStep();
        });
    }

    /**
     * 保存时上报美体使用情况
     */
    @Override
    public void onSave() {
        // Reports only when this edit is active.
        if (!isActive()) {
            return;
        }

        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        int[] usedBodies = new int[DetectSettings.maxFace];
        List<Integer> menuIds = new ArrayList<>(4);
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            // Entries whose targetIndex is at or above DetectSettings.maxFace are skipped, which
            // also keeps the usedBodies index in range.
            if (segment.editInfo.targetIndex >= DetectSettings.maxFace) {
                continue;
            }

            usedBodies[segment.editInfo.targetIndex]++;

            // The menuIds list makes each mode's event fire at most once per save, however many
            // segments match the mode-and-intensity test.
            if (!menuIds.contains(3400) && segment.editInfo.isNatureMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getNatureIntensity(), 0)) {
                    menuIds.add(3400);
                    EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_auto_robust", "1.0");
                }
            }

            if (!menuIds.contains(3402) && segment.editInfo.isBananaMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getBananaIntensity(), 0)) {
                    menuIds.add(3402);
                    EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_auto_macho", "1.0");
                }
            }
            if (!menuIds.contains(3403) && segment.editInfo.isTopMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getTopIntensity(), 0)) {
                    menuIds.add(3403);
                    EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_auto_top", "1.0");
                }
            }

            // -1 marks one-key use; it only dedupes here and no event is sent for it.
            if (!menuIds.contains(-1) && segment.editInfo.isUseOneKey()) {
                menuIds.add(-1);
            }

        }

        boolean useBody = false;
        // useBody becomes true as soon as any in-range segment exists, for example one segment
        // with targetIndex 0 gives usedBodies[0] = 1.
        for (int i = 0; i < DetectSettings.maxFace; i++) {
            if (usedBodies[i] != 0) {
                useBody = true;
            }
        }
        if (useBody) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_auto", "1.0");
        }
    }

    /**
     * 切换美体的的一级菜单
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener = (i, menuBean, userAction) -> {
        showSelectTip();
        selectedMenu = menuBean;
        // A programmatic selection (userAction false) only records the menu; applying the mode,
        // pushing a step and rendering happen only for user taps.
        if (userAction) {
            if (!activity.isPlayerReady()) {
                updateBodyRects(player.getCurrentTimeUs());
            }
            applyMenuMode();
            updateSeekBar();
            refreshMenuState();
            pushStep();
            requestRender();
        }
        // Every item selection is accepted.
        return true;
    };

    // 应用选中菜单对应的美体模式
    private void applyMenuMode() {
        if (editInfo == null || selectedMenu == null) {
            return;
        }

        activity.stopVideo();

        int menuId = selectedMenu.id;

        // Maps menu ids to modes: 3400 to 1, 3402 to 3 and 3403 to 4; any other id changes
        // nothing.
        switch (menuId) {
            case 3400:
                editInfo.setBeautyBodyMode(1);
                // The default intensity is only set when the info has not been adjusted, so
                // switching modes keeps earlier tuning.
                if (!editInfo.isAdjusted()) {
                    editInfo.setNatureIntensity(0.6f);
                }
                break;
            case 3402:
                editInfo.setBeautyBodyMode(3);
                if (!editInfo.isAdjusted()) {
                    editInfo.setBananaIntensity(0.6f);
                }
                break;
            case 3403:
                editInfo.setBeautyBodyMode(4);
                if (!editInfo.isAdjusted()) {
                    editInfo.setTopIntensity(0.75f);
                }
                break;
        }
    }

    // 根据当前模式同步菜单选中
    private void syncMenuSelection() {
        if (menuAdapter == null) {
            return;
        }
        // A missing editInfo or menu list clears the highlight instead of selecting.
        if (editInfo == null || menuBeans == null) {
            releaseMenuAdapter();
            return;
        }
        int beautyBodyMode = editInfo.getBeautyBodyMode();

        // Reverse of applyMenuMode; selectedMenu is taken by position while the adapter selects by
        // id, so both depend on the menu order from MenuHelper.
        if (beautyBodyMode == 1) {
            selectedMenu = menuBeans.get(0);
            menuAdapter.findAndSelectById(3400);
        } else if (beautyBodyMode == 3) {
            selectedMenu = menuBeans.get(1);
            menuAdapter.findAndSelectById(3402);
        } else if (beautyBodyMode == 4) {
            selectedMenu = menuBeans.get(2);
            menuAdapter.findAndSelectById(3403);
        } else {
            releaseMenuAdapter();
        }
    }

    private void releaseMenuAdapter() {
        if (menuAdapter != null) {
            menuAdapter.clearSelection();
        }
    }

    private void refreshMenuState() {
        updateMenuUi(false);
    }

    private boolean checkMenuUsed() {
        if (menuBeans == null) return false;
        boolean menuUsed = false;
        // Clears all used flags and proLocked before recomputing, so stale marks from another body
        // do not stay.
        proLocked = false;
        for (MenuBean bean : menuBeans) {
            bean.used = false;
        }

        // 当前编辑项
        for (MenuBean menuBean : menuBeans) {
            // Only this first pass, over the current editInfo, sets bean.used; it requires
            // editInfo to be non-null.
            BeautyBodyEditInfo beautyBodyEditInfo = editInfo;
            if (menuBean.id == 3400) {
                menuBean.used = beautyBodyEditInfo.getBeautyBodyMode() == 1 && FloatUtils.isApproxEqual(beautyBodyEditInfo.getNatureIntensity(), 0);
            } else if (menuBean.id == 3402) {
                menuBean.used = beautyBodyEditInfo.getBeautyBodyMode() == 3 && FloatUtils.isApproxEqual(beautyBodyEditInfo.getBananaIntensity(), 0);
            } else if (menuBean.id == 3403) {
                menuBean.used = beautyBodyEditInfo.getBeautyBodyMode() == 4 && FloatUtils.isApproxEqual(beautyBodyEditInfo.getTopIntensity(), 0);
            }

            // Pro lock needs a used pro menu and a non-VIP user.
            if (menuBean.used && menuBean.pro && !BillingManager.getInstance().isVip()) {
                proLocked = true;
            }
            if (menuUsed || menuBean.used) {
                menuUsed = true;
            }
        }

        // 其他人体分段的编辑项
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        // The second pass covers every pool segment, current one included; it only affects the
        // return value and proLocked and leaves bean.used as set above.
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) continue;
            for (MenuBean menuBean : menuBeans) {
                boolean used = false;
                if (menuBean.id == 3400) {
                    used = segment.editInfo.getBeautyBodyMode() == 1 && FloatUtils.isApproxEqual(segment.editInfo.getNatureIntensity(), 0);
                } else if (menuBean.id == 3402) {
                    used = segment.editInfo.getBeautyBodyMode() == 3 && FloatUtils.isApproxEqual(segment.editInfo.getBananaIntensity(), 0);
                } else if (menuBean.id == 3403) {
                    used = segment.editInfo.getBeautyBodyMode() == 4 && FloatUtils.isApproxEqual(segment.editInfo.getTopIntensity(), 0);
                }

                if (menuUsed || used) {
                    menuUsed = true;
                }
                if (!proLocked && used && menuBean.pro && !BillingManager.getInstance().isVip()) {
                    proLocked = true;
                }
            }
        }
        return menuUsed;
    }

    // 刷新强度拖动条
    private void updateSeekBar() {
        // The bar is hidden when there is no mode; the inner null branch below is only reached
        // with a non-null editInfo.
        if (editInfo == null || editInfo.isNoneMode()) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            if (editInfo == null) {
                seekBar.setProgressValue(0, false);
            } else {
                // Intensity in 0..1 scaled to the bar range, e.g. 0.6 with max 100 gives progress
                // 60.
                seekBar.setProgress((int) (getIntensity(editInfo) * seekBar.getMax()));
            }
        }
    }

    private float getIntensity(BeautyBodyEditInfo info) {
        // Returns 0 when no menu is selected or its id is not one of the three modes.
        if (selectedMenu == null) return 0;
        float intensity = 0;
        switch (selectedMenu.id) {
            case 3400:
                intensity = info.getNatureIntensity();
                break;
            case 3402:
                intensity = info.getBananaIntensity();
                break;
            case 3403:
                intensity = info.getTopIntensity();
                break;
        }
        return intensity;
    }

    // 设置当前菜单对应的强度
    private void applyIntensity(float intensity) {
        // Writes straight into the live editInfo, so the preview updates on the following render
        // without a new step.
        if (selectedMenu == null) return;
        if (editInfo == null) return;
        switch (selectedMenu.id) {
            case 3400:
                editInfo.setNatureIntensity(intensity);
                break;
            case 3402:
                editInfo.setBananaIntensity(intensity);
                break;
            case 3403:
                editInfo.setTopIntensity(intensity);
                break;
        }

        requestRender();
    }

    // 监听美型强度拖动条
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Inverse of updateSeekBar, e.g. progress 75 of 100 gives 0.75.
            float intensity = progress / (float) seekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Playback stops while dragging, and the activity is told a seek-bar touch is in
            // progress.
            activity.stopVideo();
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            if (editInfo == null) {
                seekBar.setProgressValue(0, false);
                return;
            }

            float intensity = seekBar.getProgress() / (float) seekBar.getMax();
            applyIntensity(intensity);

            // One step is pushed per finished drag, not per progress change, so one undo reverts
            // the whole drag.
            pushStep();

            refreshMenuState();
        }
    };

    // 进度条显示或隐藏
    private void bindSeekBar(boolean isBind) {
        if (isBind) {
            // The listener is attached on show and removed on hide, since the bar is shared
            // through the activity.
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    /**
     * 刷新Undo和Redo按钮的状态
     */
    private void refreshUndoRedoUi() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * 将所有分段的副本作为新步骤入栈
     */
    private void pushStep() {
        // Each segment is copied with instanceCopy(true) so later edits to the live pool do not
        // change the recorded step.
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        List<EditSegment<BeautyBodyEditInfo>> copies = new ArrayList<>(segments.size());
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            copies.add(segment.instanceCopy(true));
        }
        // The selected menu id is stored with the step (0 when none), so the step handlers can
        // highlight it again after undo or redo.
        int menuId = menuAdapter != null && menuAdapter.getSelectedItem() != null
                ? menuAdapter.getSelectedItem().id : 0;
        // 40 is the edit type the step handlers and peekStep filter on.
        SegmentStep<BeautyBodyEditInfo> step = new SegmentStep<>(40, menuId, copies, EditStatus.selectedBody);
        stepStacker.push(step);
        refreshUndoRedoUi();
    }

    private void recordInitialStep() {
        pushStep();
    }

    /**
     * 更新底部按钮状态
     */
    private void syncPanelUi() {
        // checkMenuUsed runs here for its side effects on the used flags and proLocked; its return
        // value is not needed.
        syncMenuSelection();
        updateSeekBar();
        checkMenuUsed();
    }


    /**
     * 刷新所有一级菜单的小锁显示
     */
    private void updateMenuUi(boolean p) {
        // Passing true for p hides the pro badge even when proLocked is set; onBack does this.
        boolean used = checkMenuUsed();
        boolean proShow = proLocked && !p;
        activity.onMenuSelected(42, used, proShow);
        // The adapter is only refreshed while the panel is visible.
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayTime(long timeUs) {
        // Checked again inside the runnable because the panel may be released before the main
        // thread runs it.
        if (isReleased()) return;
        ThreadUtils.runOnMain(() -> {
            if (isReleased()) return;
            updateBodyRects(timeUs);
        });
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Updates are skipped whenever FrameTimer.toggleSecond() returns true, and also after
        // release.
        if (FrameTimer.toggleSecond() || isReleased()) return;
        ThreadUtils.runOnMain(() -> {
            if (isReleased()) return;
            updateBodyRects(positionUs);
        });
    }

    @Override
    public void onPlayTimeChanged(long timeUs, int index) {
        // Rectangles are refreshed on time jumps only while the panel shows and the player is not
        // ready.
        if (isShowing() && player != null && !player.isReady()) {
            updateBodyRects(player.getCurrentTimeUs());
            super.onPlayTimeChanged(timeUs, index);
        }
    }

    @Override
    public boolean canLeave() {
        // The panel cannot be left while rectangle-selection mode is on and the toggle is visible.
        if (bodyToggleButton.isShown() && bodyToggleButton.isSelected()) {
            return false;
        }
        return true;
    }

    /**
     * 帮助教程展示的是哪个tab
     */
    public Tutorials getTutorial() {
        return Tutorials.BODY_PERFECTION;
    }

    @Override
    public void onUnlocked(String id) {
        super.onUnlocked(id);

        Set<String> bodyIds = new HashSet<>();
        // Events are collected only while the panel is shown; the Set makes each event id report
        // once even when several segments match.
        if (isShowing()) {
            List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
            for (EditSegment<BeautyBodyEditInfo> segment : segments) {
                if (segment != null && segment.editInfo != null) {
                    if (segment.editInfo.isBananaMode() && FloatUtils.isApproxEqual(segment.editInfo.getBananaIntensity(), 0)) {
                        // Each match adds a generic event and one suffixed with the unlock id.
                        String paySource = "v_paypage_body_auto_macho_unlock_" + id;
                        bodyIds.add("v_paypage_body_auto_macho_unlock");
                        bodyIds.add(paySource);
                    }
                    if (segment.editInfo.isTopMode() && FloatUtils.isApproxEqual(segment.editInfo.getTopIntensity(), 0)) {
                        String paySource = "v_paypage_body_auto_top_unlock_" + id;
                        bodyIds.add("v_paypage_body_auto_top_unlock");
                        bodyIds.add(paySource);
                    }

                }
            }
        }
        for (String bodyId : bodyIds) {
            EventReporter.reportPlainEvent("manlook_gp", bodyId, "1.1");
        }
    }

    @Override
    public boolean hasProEffect() {
        return proLocked;
    }

    @Override
    public void onBack() {
        super.onBack();
        // Restores the pool to the activity's last committed step for this edit type, or to
        // defaults when there is none, then drops the local history.
        SegmentStep<BeautyBodyEditInfo> step = (SegmentStep<BeautyBodyEditInfo>) activity.peekStep(40);
        setEditInfoList(step);
        stepStacker.clear();
        // Passes true so the pro badge stays hidden after backing out.
        updateMenuUi(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // Commits before reporting so the events reflect the final pool state.
        applyCurrentStep();
        reportDoneEvents();
    }

    @Override
    public void onCancel() {
        if (isActive()) {
            refreshMenuState();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (player == null) {
            return;
        }
        // Only DOWN and UP change the body editor's touching state; other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getBodyEditor().setTouching(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getBodyEditor().setTouching(false);
        }
    }

    /**
     * 点击完成，人体数据确认
     */
    private void applyCurrentStep() {
        // The current snapshot is read before clearing; it is pushed only if it is not already the
        // activity's top step of this type, which avoids a duplicate entry.
        SegmentStep<BeautyBodyEditInfo> step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(40)) {
            activity.pushStep(step);
        }
    }

    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_done", "1.0");
        List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
        int[] usedBodies = new int[DetectSettings.maxFace];
        List<Integer> menuIds = new ArrayList<>(4);
        for (EditSegment<BeautyBodyEditInfo> segment : segments) {
            // Same filter and per-mode dedup as onSave, with done-specific event names.
            if (segment.editInfo.targetIndex >= DetectSettings.maxFace) {
                continue;
            }

            usedBodies[segment.editInfo.targetIndex]++;

            if (!menuIds.contains(3400) && segment.editInfo.isNatureMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getNatureIntensity(), 0)) {
                    menuIds.add(3400);
                    EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_donewith_robust", "1.0");
                }
            }

            if (!menuIds.contains(3402) && segment.editInfo.isBananaMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getBananaIntensity(), 0)) {
                    menuIds.add(3402);
                    EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_donewith_macho", "1.0");
                }
            }
            if (!menuIds.contains(3403) && segment.editInfo.isTopMode()) {
                if (FloatUtils.isApproxEqual(segment.editInfo.getTopIntensity(), 0)) {
                    menuIds.add(3403);
                    EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_donewith_top", "1.0");
                }
            }

            if (!menuIds.contains(-1) && segment.editInfo.isUseOneKey()) {
                menuIds.add(-1);
            }
        }
        // The summary events are sent when at least one mode or one-key use was recorded.
        if (menuIds.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_body_auto_donewithedit", "1.0");
        }
    }

    private void updateRepairStatus(boolean show) {
        if (show) {
            // While the panel is open the adjusted state is forced on; on hide it stays on if any
            // segment is adjusted.
            preview.getBodyEditor().setAdjustedState(true);
        } else { // 只要有一个人体调整过就保持调整状态
            boolean repair = false;
            List<EditSegment<BeautyBodyEditInfo>> segments = SegmentPool.getInstance().getBeautyBodySegmentList();
            for (EditSegment<BeautyBodyEditInfo> segment : segments) {
                if (segment != null && segment.editInfo != null && segment.editInfo.isAdjusted()) {
                    repair = true;
                }
            }
            preview.getBodyEditor().setAdjustedState(repair);
        }
    }

    private void showOverlayView(boolean visible) {
        activity.getOverlayView().setVisibility(visible ? View.VISIBLE : View.GONE);
        // Puts the overlay in body mode rather than face mode; hiding it also clears any
        // rectangles.
        activity.getOverlayView().setFace(false);
        if (!visible) {
            activity.getOverlayView().setRects(null);
        }
    }

    // 根据当前帧的人体检测结果更新切换按钮和框选
    private void updateBodyRects(long timeUs) {
        if (released) return;
        // Body data for the frame at timeUs; the toggle appears only when the first value is
        // greater than 1.
        float[] bodies = FaceDataUtils.getBodyCoords(timeUs);
        float[] bodyRect = bodies;
        boolean found = false;
        if (bodyRect != null && bodyRect[0] > 1) {
            found = true;
        }
        boolean show = false;
        // The no-body toast is shown only when the first value is 0 and the player is not ready;
        // otherwise showToast is called with false.
        if (bodyRect != null && bodyRect[0] == 0 && !activity.isPlayerReady() && isNoBodyTipEnabled()) {
            show = true;
        }
        activity.showToast(show, getString(R.string.no_body_tip));
        if (!found) {
            hideView(bodyToggleButton);
            activity.getOverlayView().setRects(null);
        } else {
            reportDetectCount(true);
            bodyToggleButton.setVisibility(View.VISIBLE);
            // Rectangles are drawn only in selection mode, built from the face and body data
            // scaled to the player's frame size.
            if (bodyToggleButton.isSelected()) {
                Size size = player.getSize();
                float[] faceRect = DetectDataStore.getInstance().getFaceOrDefault(timeUs).getData();
                activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
                activity.getOverlayView().setRects(
                        WarpUtils.toRects(faceRect, bodyRect, size.getWidth(), size.getHeight()));
            }
            showMultiBodyTip(bodyRect);
        }
    }

    private boolean isNoBodyTipEnabled() {
        return true;
    }

    // 多人时首次进入自动进入框选模式并提示
    private boolean showMultiBodyTip(float[] rectPts) {
        // The flag is set before anything else, so the automatic entry into selection mode happens
        // once across the app.
        if (EditStatus.showedMultiBodySelect) {
            return false;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        float[] faceRect = DetectDataStore.getInstance().getFaceOrDefault(player.getCurrentTimeUs()).getData();
        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(
                WarpUtils.toRects(faceRect, rectPts, player.getSize().getWidth(), player.getSize().getHeight()));
        bodyToggleButton.setSelected(true);
        // Highlights with the choose-body hint while selection mode is on, so the user can pick
        // one body.
        showHighlight(1, getString(R.string.choose_body_tip), false);
        onSelectModeEntered();
        return true;
    }

    private void onSelectModeEntered() {
    }

    private void onToggleChanged() {
    }
}
