/*
 * Drives the leg-slimming edit panel: the bottom menu picks between an auto intensity (menu id
 * 1002) and manual region slimming (menu id 1003), and the shared seek bar writes the chosen
 * intensity into the current body's LegsSlimEditInfo. Each body's info lives in a SegmentPool
 * segment spanning the whole video, and editInfo points at the same object as that segment's info,
 * so edits reach the pool directly. Every committed change is snapshotted into a local StepStacker
 * for undo and redo. On done the latest snapshot goes into the activity's history; on back the
 * activity's last snapshot is restored. onInit must run before onShow, because onShow relies on
 * the views, menus and control view that onInit creates.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.LegsSlimEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ControlPosMatrix;
import com.calvinia.muscle.editor.view.shape.ManualAdjustView2;
import com.calvinia.muscle.editor.view.shape.SurfaceControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 瘦腿面板
 */
public class LegsSlimPanel extends BaseEditPanel {
    ConstraintLayout rootLayout;
    SmartRecyclerView menuRecycler;
    FrameLayout editContainer;
    // 滑动条
    AdjustSeekBar seekBar;
    // 切换人体
    ImageView multiBodyButton;
    private MenuAdapter menuAdapter;
    /**
     * Undo/redo history for the time the panel is open only. onShow seeds it, pushStep appends to
     * it, and onStepReplaced/onStepChanged walk it. applyResultStep and onBackPressed empty it.
     */
    private final StepStacker<SegmentStep<LegsSlimEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Recomputed on every checkMenusUsed call and reported through hasProEffect. It is true when a
     * pro menu is in use on any body and the user is not VIP.
     */
    private boolean needsProUnlock;
    // ps面板
    private ManualAdjustView2 controlView;
    private List<MenuBean> menuBeans;
    // EditInfo
    private LegsSlimEditInfo editInfo;
    /**
     * Menu currently chosen in the adapter. It stays null until the first selection, and while it
     * is null the seek bar is hidden and applyIntensity does nothing.
     */
    private MenuBean selectedMenu;
    // 延迟点击多身体按钮的标记
    private int clickToken;
    // 延迟关闭多身体选择的标记
    private int selectToken;
    ImageView cancelButton;
    ImageView doneButton;
    /**
     * Maps the shared seek bar onto the selected menu's intensity. Drags render live, and only the
     * release commits an undo step.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Runs on every progress change, including programmatic ones. applyIntensity returns
            // early when no menu, edit info or player is set.
            LegsSlimPanel.this.applyIntensity(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            updateGuidelines();
            // Both branches stop playback, so the only case left out is when there is no edit info
            // and no player.
            if (editInfo != null) {
                activity.stopVideo();
            } else if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            updateGuidelines();
            // With no edit info to write into, the bar snaps back to 0 instead of keeping a value
            // that nothing stores.
            if (editInfo == null) {
                seekBar.updateProgress(0, false);
                return;
            }
            // update intensity
            LegsSlimPanel.this.applyIntensity(seekBar, seekBar.getProgress());
            // record operation
            pushStep();
            // update used states
            updateEditState();
        }
    };
    /**
     * Choosing manual slimming closes the multi-body selection and pauses on the current frame so
     * the region can be placed. When the video is not playing, the control view is synced at once
     * from updateManualControl.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, item, manual) -> {
        selectedMenu = item;
        if (item.id == 1003) {
            deselectMultiBody();
            activity.saveEditsAndPause();
            // 视频停在当前帧
            if (activity.isPlaying()) {
                activity.stopVideo();
            } else {
                updateManualControl();
            }
        } else {
            updateControlViewVisibility();
        }
        updateSeekBar();
        // The no-body tip reads the body data at the player's current time and is skipped once the
        // panel is released.
        if (!released) {
            showNoBodyTip(FaceDataUtils.getBodyCoords(player.getCurrentTime()));
        }
        return true;
    };

    public LegsSlimPanel(EditActivity activity) {
        super(activity);
    }

    // 保存当前的手动瘦腿信息
    private void saveManualSlimRect() {
        // Converts the control view's corners from view space into preview space and stores them
        // with the rotation in the last manual slim entry. It acts only when the view's tag equals
        // editInfo.toString(), which updateManualControl sets, so a view still showing another
        // body's region cannot overwrite this body's data.
        if (controlView != null && editInfo != null) {
            // 该信息是否有效 ？
            if (controlView.getControlTag() != null &&
                    controlView.getControlTag().equals(editInfo.toString())) {
                if (editInfo != null) {
                    LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
                    // 记录区域和角度
                    Size size = preview.getRenderer().getOutputSize();
                    // The preview is centred in the container, so the offsets are half the spare
                    // space. For example, a 1920-high container and a 1440-high output give ofy =
                    // 240.
                    float ofy = (editContainer.getHeight() - size.getHeight()) * 0.5F;
                    float ofx = (editContainer.getWidth() - size.getWidth()) * 0.5F;
                    Matrix matrix = activity.getTouchHelper().getImageMatrix();
                    PointF leftTop = controlView.getCornerPoint(matrix, ofx, ofy);
                    PointF rightBottom = controlView.getOppositeCornerPoint(matrix, ofx, ofy);
                    float radian = controlView.getRadian();
                    // 记录位置和角度
                    manualSlimInfo.rect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
                    // The stored rect and radian are what the render reads after requestRender.
                    // This method only writes them and does not trigger a render.
                    manualSlimInfo.radian = radian;
                }
            }
        }
    }

    // 保存当前的控制点
    private void saveManualSlimControlPos() {
        if (controlView != null && editInfo != null) {
            if (controlView.getControlTag() != null &&
                    controlView.getControlTag().equals(editInfo.toString())) {
                if (editInfo != null) {
                    LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
                    // Stores the view's current control positions on the same tag check as
                    // saveManualSlimRect, so the region can be put back by updateManualControl.
                    manualSlimInfo.controlPos = controlView.getCurrentPos();
                }
            }
        }
    }

    // 如果选中 就反选
    private void deselectMultiBody() {
        // callOnClick goes through the click listener, so deselecting also clears the overlay
        // rects and refreshes the guidelines.
        if (multiBodyButton.isSelected()) {
            multiBodyButton.callOnClick();
        }
    }

    // 新建手动瘦腿信息
    // >> 备份操作
    // >> 新建手动信息
    // >> 刷新滑动条
    private void createNewManualSlim() {
        // A new manual entry is only opened after the last one was adjusted, so repeated touches
        // on an untouched region reuse it. The step is pushed before the new entry is created, so
        // undo returns to the state with the finished region.
        if (editInfo != null && editInfo.lastManualSlimAdjusted()) {
            // 手动瘦腿 有调整过
            pushStep();
            editInfo.createNewManualSlimInfo();
            updateSeekBar();
        }
    }

    // 获取当前身体的瘦腿信息 不存在就新建
    private void loadEditInfo() {
        // Looks up the segment for EditStatus.selectedBody. When there is none, or its info is
        // null, a new segment is added to the pool through createEditInfo.
        EditSegment<LegsSlimEditInfo> editSegment = SegmentPool.getInstance().findLegsSlimSegment(EditStatus.selectedBody);
        if (editSegment != null && editSegment.editInfo != null) {
            editInfo = editSegment.editInfo;
        } else {
            createEditInfo();
        }
    }

    // 延迟点击多身体按钮
    private void delayClickMultiBody() {
        // Each call bumps clickToken, and the delayed task clicks only if the token is still its
        // own. For example, two calls issue tokens 1 and 2, and the first task sees 1 != 2 and
        // does nothing. The button's own click listener also bumps the token, so a manual click
        // within 500 ms cancels the pending one.
        final int token = ++clickToken;
        ThreadUtils.postDelayed(() -> {
            if (isShowing() && !isBusy() && token == clickToken) {
                multiBodyButton.callOnClick();
            }
        }, 500L);
    }

    // 延迟关闭多身体选择
    private void delayHideBodySelect() {
        // Uses the same token scheme as delayClickMultiBody with selectToken. Unlike that method,
        // it does not require the panel to be showing before it closes the selection.
        final int token = ++selectToken;
        ThreadUtils.postDelayed(() -> {
            if (!isBusy() && token == selectToken) {
                multiBodyButton.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateGuidelines();
            }
        }, 500L);
    }

    // 完成时回调
    private void reportDoneEvents() {
        // Reports the panel's done events. eventRecord makes sure the auto and manual events fire
        // at most once each, however many bodies use them.
        EventReporter.reportPlainEvent("manlook_gp","v_body_legs_done", "1.0");

        List<EditSegment<LegsSlimEditInfo>> editSegments = SegmentPool.getInstance().getLegsSlimSegmentList();
        int[] bodyUseState = new int[DetectSettings.maxBody];

        List<Integer> eventRecord = new ArrayList<>(3);
        for (EditSegment<LegsSlimEditInfo> segment : editSegments) {
            // Segments whose body index is not below DetectSettings.maxBody are skipped, so they
            // never index past bodyUseState.
            if (segment.editInfo.targetIndex >= bodyUseState.length) {
                continue;
            }
            bodyUseState[segment.editInfo.targetIndex]++;

            if (!eventRecord.contains(1002) && !GeometryUtil.nearlyEqual(segment.editInfo.autoSlimIntensity, 0F)) {
                eventRecord.add(1002);
                EventReporter.reportPlainEvent("manlook_gp","v_body_legs_donewith_auto", "1.0");
            }
            if (!eventRecord.contains(1003) && segment.editInfo.usedManualSlim()) {
                eventRecord.add(1003);
                EventReporter.reportPlainEvent("manlook_gp","v_body_legs_donewith_manual", "1.0");
            }
        }
        // The summary done-with-edit events fire only when at least one body used auto or manual
        // slimming.
        if (eventRecord.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp","v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp","v_body_legs_donewithedit", "1.0");
        }
    }


    // 不存在 就创建一个默认的
    // >> 创建瘦腿信息
    // >> 创建一条新的片段
    private void createEditInfo() {
        // Creates info for the selected body and registers a segment covering 0 to the player's
        // full duration, so the edit applies to every frame.
        LegsSlimEditInfo editInfo = new LegsSlimEditInfo();
        editInfo.targetIndex = EditStatus.selectedBody;
        this.editInfo = editInfo;
        EditSegment<LegsSlimEditInfo> editSegment = new EditSegment<>();
        editSegment.startTime = 0L;
        editSegment.endTime = player.getDuration();
        editSegment.editInfo = this.editInfo;
        SegmentPool.getInstance().addLegLegsSlimSegment(editSegment);
    }

    // 创建手动调整控件
    private void initControlView() {
        // Built once and attached full size to the edit container, hidden until the manual menu is
        // selected. Its listener is controlListener.
        if (controlView == null) {
            controlView = new ManualAdjustView2(activity, new ControlPosMatrix());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            controlView.setViewSize(activity.getFrameContainer().getWidth(), activity.getFrameContainer().getHeight());
            controlView.setVisibility(View.GONE);
            editContainer.addView(controlView, layoutParams);
            controlView.setControlListener(controlListener);

            // 定义容器
            Size size = activity.getPreviewSize();
            // The transform rect is the preview centred in the container. For example, a 1080x1920
            // container and a 1080x1440 preview give left 0, top 240, right 1080, bottom 1680.
            float top = (editContainer.getHeight() - size.getHeight()) * 0.5F;
            float bottom = top + size.getHeight();
            float left = (editContainer.getWidth() - size.getWidth()) * 0.5F;
            float right = left + size.getWidth();
            RectF rectF = new RectF(left, top, right, bottom);
            // 同步容器
            controlView.setTransformRect(rectF);
        }
    }

    private void initMenus() {
        menuBeans = new ArrayList<>(2);
        ListUtils.initialize(menuBeans);
        menuAdapter = new MenuAdapter();
        // The row is split evenly across the menu items. For example, 1080 px across 2 items gives
        // 540 px each.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowProBadge(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnItemSelectListener(menuClickListener);

        // Orientation 0 makes the menu row horizontal. Turning off change animations stops
        // notifyDataSetChanged in refreshUndoState from flashing the items.
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);

    }

    private void bindViews() {
        rootLayout = (ConstraintLayout) getPanelView();
        seekBar = activity.getBidirectionalSeekBar();
        editContainer = activity.getFrameContainer();
        multiBodyButton = activity.getMultiBodyButton();
        menuRecycler = rootLayout.findViewById(R.id.rv_legs_menus);
        cancelButton = getPanelView().findViewById(R.id.iv_legs_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_legs_done);

        // Back and done are handed to the activity, which in turn calls onBackPressed or onDone on
        // this panel.
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_legs_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorial(), "Legs"));
    }

    private void initMultiBodyButton() {
        // 切换多身体按钮
        multiBodyButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp","v_subpage_multiplebody_click", "1.0");
            // Bumping clickToken here cancels any click still pending from delayClickMultiBody.
            // Selecting pauses the video and draws the body rects for the current frame, and
            // deselecting clears them.
            clickToken++;
            if (!multiBodyButton.isSelected()) {
                multiBodyButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                refreshMultiBody(player.getCurrentTime());
                updateGuidelines();
            } else {
                multiBodyButton.setSelected(false);
                activity.getOverlayView().setRects(null);
                updateGuidelines();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBodySelectListener() {
        // 多身体选择框 点击回调
        activity.getOverlayView().setRectSelectListener(index -> {
            // Any tap in the overlay schedules the multi-body button to be clicked again 500 ms
            // later, which closes the selection.
            delayClickMultiBody();
            updateControlViewVisibility();
            // A negative index, or the body already selected, changes nothing. Otherwise the
            // selection moves, that body's info is loaded and the switch is recorded as a step, so
            // undo can return to the previous body.
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                // 更改选择的身体
                EditStatus.selectedBody = index;
                activity.getOverlayView().setSelectRect(index);
                // 切换瘦腿信息
                loadEditInfo();
                // 刷新
                refreshViews();
                // 记录操作
                pushStep();
            }
        });
    }

    // 完成时 确定是否需要保存
    private void applyResultStep() {
        // The newest local snapshot becomes one activity step, and the local history is then
        // dropped.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        // The reference check keeps the step the activity already holds for edit type 5 from being
        // pushed a second time. This is the case when nothing new was recorded since
        // pushInitialStep.
        if (step != null && step != activity.peekStep(5)) {
            activity.pushStep(step);
        }
    }

    // 保存当前瘦腿片段为一步操作
    // >> 获取当前的片段信息
    // >> 拷贝瘦腿信息
    private void pushStep() {
        // Snapshots every body's segment, not just the current one, through instanceCopy(true).
        // Later edits to the live pool therefore leave the stored step as it was.
        List<EditSegment<LegsSlimEditInfo>> editSegments = SegmentPool.getInstance().getLegsSlimSegmentList();
        List<EditSegment<LegsSlimEditInfo>> segmentList = new ArrayList<>(editSegments.size());
        for (EditSegment<LegsSlimEditInfo> segment : editSegments) {
            segmentList.add(segment.instanceCopy(true));
        }
        // The selected menu id is saved with the step so undo and redo can reselect it. With no
        // adapter or selection, 5 is stored instead.
        int menuId = (menuAdapter != null && menuAdapter.getSelectedItem() != null) ? menuAdapter.getSelectedItem().id : 5;
        SegmentStep<LegsSlimEditInfo> segmentStep = new SegmentStep<>(5, menuId, segmentList, EditStatus.selectedBody);
        // Pushing here is what enables undo. updateUndoRedo then mirrors hasPrev/hasNext onto the
        // activity's buttons.
        stepStacker.push(segmentStep);
        updateUndoRedo();
    }

    // 检查各菜单的使用状态
    private boolean checkMenusUsed() {
        // Before initMenus runs there are no menus, so nothing counts as used and needsProUnlock
        // keeps its old value.
        if (menuBeans == null) {
            return false;
        }
        // The first pass resets each menu's used flag from the current body's info alone. Those
        // flags are what the adapter shows.
        needsProUnlock = false;
        boolean used = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            if (menuBean.id == 1002) {
                // The auto test !nearlyEqual(autoSlimIntensity, 0) is repeated in reportDoneEvents,
                // reportSaveEvents, onPayPageShown and updateAutoSlimFlag. Keep them in step.
                menuBean.used = !GeometryUtil.nearlyEqual(editInfo.autoSlimIntensity, 0f);
            } else if (menuBean.id == 1003) {
                menuBean.used = editInfo.usedManualSlim();
            }
            // 收费项有使用
            if (menuBean.pro && menuBean.used && !BillingManager.getInstance().isVip()) {
                needsProUnlock = true;
                String name = menuBean.innerName;
            }
            // 已使用
            if (used || menuBean.used) {
                used = true;
            }
        }

        // The second pass widens the result to every body in the pool without touching the menu
        // flags. Any body using a menu makes the result true, and any body using a pro menu
        // without VIP sets needsProUnlock.
        List<EditSegment<LegsSlimEditInfo>> editSegments = SegmentPool.getInstance().getLegsSlimSegmentList();
        for (EditSegment<LegsSlimEditInfo> segment : editSegments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuAdapter.getItems()) {
                boolean itemUsed = false;
                if (menuBean.id == 1002) {
                    itemUsed = !GeometryUtil.nearlyEqual(segment.editInfo.autoSlimIntensity, 0f);
                } else if (menuBean.id == 1003) {
                    itemUsed = segment.editInfo.usedManualSlim();
                }
                // 已使用
                if (used || itemUsed) {
                    used = true;
                }
                // 收费项有使用
                if (!needsProUnlock && itemUsed) {
                    if (menuBean.pro && !BillingManager.getInstance().isVip()) {
                        needsProUnlock = true;
                        String name = menuBean.innerName;
                    }
                }
            }
        }
        return used;
    }

    // 手动瘦腿
    // >> 若data不存在 取消显示
    // >> 若控制点尚未使用 初始化
    // >> 设置对应的信息
    private void updateManualControl() {
        // With no info to show, the tag is cleared, so the tag checks in saveManualSlimRect and
        // saveManualSlimControlPos refuse to write.
        if (editInfo == null) {
            controlView.setControlTag(null);
            updateControlViewVisibility();
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = editInfo.getLastManualSlimInfo();
        // 未初始化的控制点
        if (manualSlimInfo.controlPos == null && controlView.getCurrentPos() != null) {
            // A fresh manual entry takes the view's present positions as its start, so it keeps
            // the on-screen region. The view is then given copy() results of the entry's
            // positions.
            manualSlimInfo.controlPos = controlView.getCurrentPos().copy();
        }
        // 标记回调
        controlView.setControlTag(editInfo.toString());
        // 设置位置
        controlView.setPos(manualSlimInfo.controlPos != null ? manualSlimInfo.controlPos.copy() : null);
        // 显示
        updateControlViewVisibility();
    }

    // 拷贝当前步骤
    private void pushInitialStep() {
        // Seeds the local history with the activity's latest step of edit type 5, which may be
        // null. This gives undo a base to return to when the panel opened.
        SegmentStep<LegsSlimEditInfo> segmentStep = (SegmentStep<LegsSlimEditInfo>) activity.peekStep(5);
        stepStacker.push(segmentStep);
    }

    // 设置轮廓网格显隐
    private void updateGuidelines() {
        if (controlView != null && seekBar != null) {
            // 拖动滑动条、多身体选择、播放中时不显示
            boolean editable = !seekBar.isDragging() && !multiBodyButton.isSelected() &&
                    !activity.isPlaying() && !activity.isContrastPressed();
            // The outline grid only shows while the frame is static and editable. Dragging the
            // bar, choosing a body, playback or holding the compare button all hide it.
            controlView.setShowGuidelines(editable);
        }
    }

    // 设置轮廓网格容器显隐
    private void updateControlViewVisibility() {
        if (controlView != null) {
            // The manual control is visible only while this panel is showing, not released and on
            // menu 1003.
            boolean visible = isShowing() && selectedMenu != null && selectedMenu.id == 1003 && !released;
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 刷新使用状态
    private void updateEditState() {
        // Passing false lets the pro prompt show when a pro menu is used.
        refreshUndoState(false);
    }

    // 更新或隐藏滑动条
    private void updateSeekBar() {
        // The bar is hidden until a menu is chosen. With a menu but no info it shows 0.
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (editInfo == null) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 1002) {
            // Converts the stored fraction back to a bar position, truncating. For example, 0.333
            // with a max of 100 gives 33.
            int progress = (int) (editInfo.autoSlimIntensity * seekBar.getMax());
            seekBar.updateProgress(progress, false);
        } else if (selectedMenu.id == 1003) {
            int progress = (int) (editInfo.getLastManualSlimInfo().intensity * seekBar.getMax());
            seekBar.updateProgress(progress, false);
        }
    }

    // 刷新界面
    private void refreshViews() {
        // Calls the seek bar, used state and manual control refreshes in turn, with no step
        // recorded.
        updateSeekBar();
        refreshUndoState(false);
        updateManualControl();
    }

    // 更新撤销重做按钮
    private void updateUndoRedo() {
        // Button states come only from the local history.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onHide() {
        // 反选按钮
        if (multiBodyButton.isSelected()) {
            // Going through the click listener clears the overlay rects as well as the selection.
            multiBodyButton.callOnClick();
        }
    }

    @Override
    protected void addPanelView() {
        // The panel fills the width at panelHeight and sits at the container's bottom, with
        // constraint 0 being the parent.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                -1, panelHeight);
        layoutParams.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), layoutParams);
    }


    public Tutorials getTutorial() {
        return Tutorials.LEGS;
    }

    @Override
    public boolean hasProEffect() {
        // Holds the value from the last checkMenusUsed call. It is not recomputed here.
        return needsProUnlock;
    }

    @Override
    public void onResume() {
        // Posted so the guidelines update after the activity's resume work has run.
        if (!isBusy() && isShowing()) {
            ThreadUtils.post(this::updateGuidelines);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_legs;
    }

    @Override
    protected void onHiding() {
        super.onHiding();
        // Detaching the bar listener stops the shared bar from writing into leg info once another
        // panel uses it.
        setSeekBarListening(false);
        setBodySelectorVisible(false);
        updateControlViewVisibility();
        // reset multi button
        multiBodyButton.setSelected(false);
        multiBodyButton.setVisibility(View.INVISIBLE);
        // After hiding, the slim filter stays on only if some body still has auto or manual
        // slimming.
        updateAutoSlimFlag(false);
    }

    @Override
    protected void onInit() {
        // onInit wires the views, then creates the current body's info and segment, then builds
        // the menus and the control view, which need the bound containers.
        bindViews();
        createEditInfo();
        initMenus();
        initControlView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Puts back the activity's last edit-type-5 step, dropping every change made since the
        // panel opened. The local history is then cleared.
        restoreStep((SegmentStep<LegsSlimEditInfo>) activity.peekStep(5));
        stepStacker.clear();
        // check=true keeps the pro prompt from showing while leaving the panel.
        refreshUndoState(true);

        EventReporter.reportPlainEvent("manlook_gp","v_body_legs_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        // The step is merged before the events are reported. The report reads the pool, which
        // already holds the final values.
        applyResultStep();
        reportDoneEvents();
    }

    @Override
    public void onVipChanged() {
        if (isInitialized()) {
            updateEditState();
        }
    }

    @Override
    public void onSave() {
        // Save events are reported only once the panel has been initialized.
        if (!isInitialized()) {
            return;
        }
        // Uses the same per-segment pass as reportDoneEvents, with save event names. bodyUseState
        // then tells whether any segment had an in-range body index.
        List<EditSegment<LegsSlimEditInfo>> editSegments = SegmentPool.getInstance().getLegsSlimSegmentList();
        int[] bodyUseState = new int[DetectSettings.maxBody];

        List<Integer> eventRecord = new ArrayList<>(3);
        for (EditSegment<LegsSlimEditInfo> segment : editSegments) {
            if (segment.editInfo.targetIndex >= bodyUseState.length) {
                continue;
            }
            bodyUseState[segment.editInfo.targetIndex]++;

            if (!eventRecord.contains(1002) && !GeometryUtil.nearlyEqual(segment.editInfo.autoSlimIntensity, 0F)) {
                eventRecord.add(1002);
                EventReporter.reportPlainEvent("manlook_gp","v_savewith_body_legs_auto", "1.0");
            }
            if (!eventRecord.contains(1003) && segment.editInfo.usedManualSlim()) {
                eventRecord.add(1003);
                EventReporter.reportPlainEvent("manlook_gp","v_savewith_body_legs_manual", "1.0");
            }
        }
        boolean usedBody = false;
        for (int i = 0; i < bodyUseState.length; i++) {
            if (bodyUseState[i] != 0) {
                usedBody = true;
            }
        }
        if (usedBody) {
            EventReporter.reportPlainEvent("manlook_gp","v_savewith_body_legs", "1.0");
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarListening(true);
        initMultiBodyButton();
        initBodySelectListener();
        setBodySelectorVisible(true);
        updateGuidelines();
        refreshMultiBody(player.getCurrentTime());
        refreshViews();
        // The initial step is pushed after refreshViews and before updateUndoRedo, so the undo
        // button starts disabled with a single entry.
        pushInitialStep();
        updateUndoRedo();
        refreshUndoState(false);
        updateAutoSlimFlag(true);
        // Reloads the info for the body that is selected now, since the selection may have changed
        // while the panel was hidden.
        loadEditInfo();
        if (selectedMenu == null) {
            // Only the first show selects the first menu, and a later show keeps the previous
            // choice.
            menuAdapter.callSelectPosition(0);
        }
        setActive(true);
    }

    @Override
    public void onTimeChanged(long curTime) {
        // Seeks while hidden or busy are ignored. Otherwise the overlay and controls are refreshed
        // on a posted task.
        if (isBusy() || !isShowing()) {
            return;
        }

        ThreadUtils.post(() -> {
            refreshMultiBody(curTime);
            updateControlViewVisibility();
            updateGuidelines();
        });
    }

    @Override
    public void onPlayTime(long curTime) {
        if (!isShowing() || !isBusy()) {
            return;
        }
        // do nothing
    }

    @Override
    public void onStepReplaced(EditStep lastStep, EditStep curStep) {
        // 未显示时
        if (!isShowing()) {
            // 判断步骤类型
            boolean hasFace = lastStep != null && lastStep.editType == 5;
            // While hidden, the activity's undo is applied directly, but only when both the step
            // being left and the one being restored are leg steps. A null current step counts as
            // restoring the empty state.
            boolean hasFace2 = curStep == null || curStep.editType == 5;
            if (hasFace & hasFace2) {
                SegmentStep<LegsSlimEditInfo> step = (SegmentStep<LegsSlimEditInfo>) curStep;
                restoreStep(step);
                updateEditState();
            }
            return;
        }
        // While showing, undo moves back through the local history instead of using the activity's
        // step. The menu saved in that step is reselected without notifying the listener.
        SegmentStep<LegsSlimEditInfo> step = stepStacker.prev();
        // update  data
        restoreStep(step);
        // update steps
        updateUndoRedo();
        // update used states
        updateEditState();
        // update others
        refreshViews();
        // update id manually selected
        if (step != null) {
            menuAdapter.selectById(step.menuId, false);
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        // fast path
        if (step != null && step.editType != 5) {
            return;
        }
        // While hidden, redo applies the activity's step directly. A null step falls through to
        // this path, and restoreStep then resets every body.
        if (!isShowing()) {
            SegmentStep<LegsSlimEditInfo> segmentStep = (SegmentStep<LegsSlimEditInfo>) step;
            restoreStep(segmentStep);
            updateEditState();
            return;
        }

        // While showing, redo moves forward in the local history and mirrors the undo path.
        SegmentStep<LegsSlimEditInfo> segmentStep = stepStacker.next();
        // update  data
        restoreStep(segmentStep);
        // update steps
        updateUndoRedo();
        // update used states
        updateEditState();
        // update others
        refreshViews();
        // update id manually selected
        if (segmentStep != null) {
            menuAdapter.selectById(segmentStep.menuId, false);
        }
    }

    // 按步骤恢复各身体的瘦腿信息
    private void restoreStep(SegmentStep<LegsSlimEditInfo> step) {
        // Each pooled segment takes a copy of the step's info for the same body. For example, with
        // bodies 0 and 1 in the pool and only body 0 in the step, body 1 is reset to default info.
        // A null step resets them all.
        for (EditSegment<LegsSlimEditInfo> segment : SegmentPool.getInstance().getLegsSlimSegmentList()) {
            boolean restored = false;
            if (step != null) {
                List<EditSegment<LegsSlimEditInfo>> stepSegments = step.segments;
                if (stepSegments != null) {
                    for (EditSegment<LegsSlimEditInfo> stepSegment : stepSegments) {
                        if (stepSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                            restored = true;
                            segment.editInfo = stepSegment.editInfo.instanceCopy();
                        }
                    }
                }
            }
            // 步骤中没有该身体 重置为默认
            if (!restored) {
                int targetIndex = segment.editInfo.targetIndex;
                segment.editInfo = new LegsSlimEditInfo();
                segment.editInfo.targetIndex = targetIndex;
            }
            // editInfo must be non-null here. It is pointed at the new object so later edits still
            // reach the pool.
            if (editInfo.targetIndex == segment.editInfo.targetIndex) {
                editInfo = segment.editInfo;
            }
        }
        // The body selection follows the step, then editInfo is reloaded for that body, and the
        // filter flag and render are refreshed.
        switchBodyByStep(step);
        loadEditInfo();
        updateAutoSlimFlag(isShowing());
        requestRender();
    }

    @Override
    public boolean canTransform() {
        // 手动不显示对比
        if (selectedMenu != null && selectedMenu.id == 1003) {
            // Manual slimming turns the compare view off.
            return false;
        }
        // Otherwise the compare view is blocked only while the multi-body button is both shown and
        // selected.
        return !multiBodyButton.isShown() || !multiBodyButton.isSelected();
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Progress callbacks are dropped whenever FrameTimer.toggleSecond() returns true. The
        // remaining ones refresh the overlay on the main thread.
        if (FrameTimer.toggleSecond()) {
            return;
        }
        if (!isShowing() || isBusy()) {
            return;
        }

        ThreadUtils.post(() -> {
            // The state is checked again because it may change between posting and running.
            if (isBusy() || !isShowing()) {
                return;
            }
            refreshMultiBody(positionUs);
        });
    }

    @Override
    public void onPlayTimeChanged(long time, int playState) {
        // While paused, the overlay follows the player's current time.
        if (player != null && !player.isPlaying() && isShowing()) {
            refreshMultiBody(player.getCurrentTime());
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        if (player == null) {
            return;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // While a finger is down, the legs slim pass is bypassed. Lifting it turns the pass
            // back on.
            preview.getSlimFilter().setLegsSlimBypass(true);
            updateGuidelines();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            preview.getSlimFilter().setLegsSlimBypass(false);
            updateGuidelines();
        }
    }

    @Override
    public void onUnlocked(String placement) {
        super.onUnlocked(placement);
        // A set keeps each unlock event to one report even when several bodies use auto slimming.
        // Only auto intensity is checked here.
        Set<String> evts = new HashSet<>();
        if (isShowing()) {
            for (EditSegment<LegsSlimEditInfo> segment : SegmentPool.getInstance().getLegsSlimSegmentList()) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                if (!GeometryUtil.nearlyEqual(segment.editInfo.autoSlimIntensity, 0F)) {
                    String specifyEvt = "v_paypage_body_legs_auto_unlock_" + placement;
                    evts.add("v_paypage_body_legs_auto_unlock");
                    evts.add(specifyEvt);
                }
            }
        }
        for (String evt : evts) {
            EventReporter.reportPlainEvent("manlook_gp", evt, "1.1");
        }
    }


    // 多身体选择引导
    private void showMultiBodyGuide(float[] coords) {
        // 只给第一次引导
        if (EditStatus.showedMultiBodySelect) {
            // The guide shows at most once, guarded by EditStatus's flag, which is set before
            // anything else runs.
            return;
        }
        EditStatus.setShowedMultiBodySelect();

        activity.stopVideo();
        activity.saveEditsAndPause();

        activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
        activity.getOverlayView().setRects(PoseUtils.getFaceRects(coords));
        controlView.setVisibility(View.GONE);
        showTip(1, getText(R.string.choose_body_tip));
        multiBodyButton.setSelected(true);
    }

    // 刷新界面
    private void refreshUndoState(boolean check) {
        boolean used = checkMenusUsed();
        // The pro prompt is shown only when a pro menu is in use and the caller did not pass
        // check=true.
        boolean showPro = needsProUnlock && !check;
        activity.onMenuSelected(10, used, showPro);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 监听滑动条
    private void setSeekBarListening(boolean listen) {
        if (listen) {
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            // Hiding the bar while detaching keeps a stale leg value from showing over the next
            // panel.
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    // 按步骤切换身体
    private void switchBodyByStep(SegmentStep<LegsSlimEditInfo> step) {
        // A null step selects body 0. When the selection already matches, nothing changes.
        int person = step != null ? step.person : 0;
        // 如果当前人体没变 不用更新
        if (person == EditStatus.selectedBody) {
            return;
        }
        // While hidden, only the selection changes, with no video stop, overlay or toast.
        if (!isShowing()) {
            EditStatus.selectedBody = person;
            return;
        }
        activity.stopVideo();
        activity.saveEditsAndPause();
        // 更改选择的身体
        EditStatus.selectedBody = person;
        multiBodyButton.setSelected(true);
        refreshMultiBody(player.getCurrentTime());
        // The toast uses a 1-based number, so person 1 is shown as 2. The selection overlay then
        // closes after 500 ms.
        String tip = String.format(getText(R.string.switch_body), person + 1);
        // 显示提醒
        activity.showToast(true, tip);
        delayHideBodySelect();
    }

    // 更新瘦腿渲染标记
    private void updateAutoSlimFlag(boolean enable) {
        // While showing, the filter is always on so previews respond at once. Otherwise it stays
        // on only if some segment has auto or manual slimming.
        if (enable) {
            preview.getSlimFilter().setLegsSlimEnabled(true);
        } else {
            boolean used = false;
            for (EditSegment<LegsSlimEditInfo> segment : SegmentPool.getInstance().getLegsSlimSegmentList()) {
                if (segment == null) {
                    continue;
                }
                if (segment.editInfo != null &&
                        (!GeometryUtil.nearlyEqual(segment.editInfo.autoSlimIntensity, 0f) ||
                        segment.editInfo.usedManualSlim())) {
                    used = true;
                }
            }
            preview.getSlimFilter().setLegsSlimEnabled(used);
        }
    }

    // 多身体选择控件显隐
    private void setBodySelectorVisible(boolean isLegs) {
        // Turns the body overlay on for this panel and off elsewhere, always out of face mode.
        // Hiding it also clears the drawn rects.
        activity.getOverlayView().setVisibility(isLegs ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(false);
        if (!isLegs) {
            activity.getOverlayView().setRects(null);
        }
    }

    // 设置强度
    private void applyIntensity(AdjustSeekBar seekBar, int progress) {
        if (selectedMenu == null || editInfo == null || player == null) {
            return;
        }
        // Intensity is the bar position as a fraction of its max. For example, progress 50 with a
        // max of 100 gives 0.5.
        float intensity = progress * 1.0F / seekBar.getMax();
        // 自动瘦腿
        if (selectedMenu.id == 1002) {
            editInfo.autoSlimIntensity = intensity;
            // 手动瘦腿
        } else if (selectedMenu.id == 1003) {
            editInfo.getLastManualSlimInfo().intensity = intensity;
            // Manual intensity changes also store the current region, so intensity and region
            // match in the render.
            saveManualSlimRect();
        }
        requestRender();
    }

    // 刷新多身体
    private void refreshMultiBody(long time) {
        // After release, body data is no longer read and the overlay is not touched.
        if (released) {
            return;
        }
        float[] data = FaceDataUtils.getBodyCoords(time);
        // A first element greater than 1 shows the multi-body button. showNoBodyTip checks the
        // same element for 0.
        boolean faceValid = data != null && data[0] > 1;
        showNoBodyTip(data);

        if (faceValid) {
            activity.getOverlayView();
            multiBodyButton.setVisibility(View.VISIBLE);
            if (multiBodyButton.isSelected()) {
                activity.getOverlayView().setSelectRect(EditStatus.selectedBody);
                activity.getOverlayView().setRects(PoseUtils.getFaceRects(data));
            }
            showMultiBodyGuide(data);
        } else {
            // Without valid data, the button is hidden and the rects are cleared, whatever the
            // selection.
            hideView(multiBodyButton);
            activity.getOverlayView().setRects(null);
        }
    }

    // 自动瘦腿时没有人体 显示提示
    private void showNoBodyTip(float[] data) {
        // The tip shows only while paused, on the auto menu, with data whose first element is 0.
        // Otherwise the same call hides it.
        activity.showToast(data != null && data[0] == 0 && !activity.isPlaying() &&
                selectedMenu != null && selectedMenu.id == 1002, getText(R.string.no_body_tip));
    }

    /**
     * Links gestures on the manual control to the last manual entry. onTouchStart may open a new
     * entry, drags update the region live, and the end of a touch or gesture commits a step.
     */
    private final SurfaceControlView.ControlListener controlListener = new SurfaceControlView.ControlListener() {

        @Override
        public void onDragChanged() {
            // Drag updates are dropped whenever FrameTimer.toggleFirst() returns true. The
            // remaining ones save the region and re-render.
            if (FrameTimer.toggleFirst()) {
                return;
            }
            saveManualSlimRect();
            requestRender();
        }

        @Override
        public void onTouchEnd() {
            // 手动瘦腿同步
            if (editInfo != null && editInfo.lastManualSlimAdjusted()) {
                // Only an adjusted entry is committed, so taps that change nothing add no undo
                // step. The region and positions are saved before pushStep copies the pool.
                saveManualSlimRect();
                saveManualSlimControlPos();
                pushStep();
            }
        }

        @Override
        public void onGestureEnd() {
            // 手动瘦腿同步
            if (editInfo != null && editInfo.lastManualSlimAdjusted()) {
                saveManualSlimRect();
                saveManualSlimControlPos();
                pushStep();
            }
        }

        @Override
        public void onTouchStart() {
            // Marks the bar as touched, which is the same flag onStartTrackingTouch sets.
            // onScaleStart clears it again.
            activity.setSeekBarTouching(true);
            // 已调整过则新建一条手动瘦腿信息
            createNewManualSlim();
        }

        @Override
        public void onTransformChanged() {
            // do nothing
        }

        @Override
        public void onScaleStart() {
            activity.setSeekBarTouching(false);
        }

    };
}
