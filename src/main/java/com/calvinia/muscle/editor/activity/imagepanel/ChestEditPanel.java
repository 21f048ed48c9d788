/*
 * Provides an image-editor panel that strengthens a chest area, either automatically for each
 * detected body or by hand through a circle overlay the user drags. Edits live in
 * EditRound<RoundChestInfo> objects held by RoundPool: auto infos keyed by the selected body
 * index, and a list of manual infos whose last entry is the one being edited. The selected menu
 * (id 800 or 801) decides whether the seek bar and setIntensity target the auto info or the manual
 * info, and whether the overlay is visible. Seek-bar releases, finished overlay gestures and body
 * switches push a FuncStep holding a copy of the current round, and undo/redo merge that copy back
 * or reset the round. The seek bar and overlay are created in onShowComplete and removed in
 * onCloseRequest, and several methods use them without null checks, so they rely on that window.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Matrix;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.ChestPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundChestInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.CircleEditView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChestEditPanel extends FaceDetectPanel<RoundChestInfo> {

    // 视图绑定
    private SmartRecyclerView recyclerView;
    /**
     * Created in clearEditRound and set back to null in bindMultiToggleClick; syncSeekBar and
     * refreshGuidelines use it without a null check.
     */
    private AdjustSeekBar intensitySeekBar;

    // 状态数据
    private List<MenuBean> menuBeans;     // 菜单列表
    /**
     * Null until setupMenuList runs from onViewCreated, which is why refreshMenuState and
     * generateCurrentId check it first.
     */
    private MenuAdapter menuAdapter;      // 菜单适配器
    /**
     * Null before any selection. Id 801 sends intensity to the last manual info and shows the
     * overlay; any other id sends it to the auto info of EditStatus.selectedBody.
     */
    private MenuBean selectedMenu;        // 当前选中的菜单
    /**
     * Set by refreshMenuUsage and returned by isBlocking: true when any round has a nonzero auto
     * intensity or the current round has a nonzero manual intensity.
     */
    private boolean hasZeroIntensity;

    // 编辑控件
    private CircleEditView overlayView;

    // 菜单项点击监听器
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener = (position, bean, isReselect) -> {
        // Picking menu 800 may show the detect hint and starts a new manual info if the last one
        // was adjusted; the syncs that follow then read the value for the chosen menu.
        selectedMenu = bean;
        if (bean.id == 800) {
            showInitialHint();
            bindCancelClick();
        }
        syncSeekBar();
        updateBottomButton();
        updateOverlayVisibility();
        return true;
    };

    // 强度调节条监听器
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Maps the bar linearly onto 0..1, e.g. progress 40 of max 100 gives 0.4; the value is
            // applied live and no step is pushed here.
            float intensity = (float) progress / seekBar.getMax();
            setIntensity(intensity);
        }

        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {
        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // Pushes one undo step per drag, only on release, then recomputes menu usage and the
            // blocking flag.
            pushEditStep();
            refreshMenuState();
        }
    };

    // 编辑覆盖层监听器
    private final CircleEditView.CircleListener overlayListener = new CircleEditView.CircleListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onStart() {
            // A new drag on the circle starts a fresh manual info when isAdjusted reports the last
            // one changed, so the earlier circle keeps its region.
            bindCancelClick();
        }

        @Override
        public void onFinish() {
            // Writes the final circle into the last manual info before the step copies the round,
            // so the step holds the new region.
            releaseDetectIds();
            pushEditStep();
        }

        @Override
        public void onChange() {
        }
    };

    public ChestEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * 刷新菜单是否使用的
     */
    private boolean refreshMenuUsage() {
        // Returns false and marks nothing until setupMenuList has built the menus.
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundChestInfo>> rounds = RoundPool.getInstance().getChestRoundList();
        List<RoundChestInfo.AutoInfo> allAutos = new ArrayList<>();
        List<RoundChestInfo.AutoInfo> autoInfos = new ArrayList<>();
        List<RoundChestInfo.ManualInfo> manualInfos = new ArrayList<>();
        // Auto infos are gathered from every round for the return value, but the menu flags look
        // only at the current round.
        for (EditRound<RoundChestInfo> round : rounds) {
            allAutos.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                manualInfos.addAll(round.editInfo.manualInfos);
                autoInfos.addAll(round.editInfo.autoInfos);
            }
        }

        for (MenuBean bean : menuBeans) {
            bean.used = false;
            if (bean.id == 800) {
                for (RoundChestInfo.AutoInfo info : autoInfos) {
                    // Menu 800 counts as used only when the current round's auto info for the
                    // selected body has nonzero intensity.
                    if (info.targetIndex == EditStatus.selectedBody && FloatUtils.notEqual(info.intensity, 0.0F)) {
                        bean.used = true;
                        if (bean.pro) {
                            String innerName = bean.innerName;
                        }
                        break;
                    }
                }
            } else {
                // Every other menu counts as used when any manual info of the current round has
                // nonzero intensity.
                for (RoundChestInfo.ManualInfo info : manualInfos) {
                    if (FloatUtils.notEqual(info.intensity, 0.0F)) {
                        bean.used = true;
                        if (bean.pro) {
                            String innerName = bean.innerName;
                        }
                        break;
                    }
                }
            }
        }

        // Example: another round with auto intensity 0.3 makes the result true even when the
        // current round is all zero.
        boolean blocking = false;
        for (RoundChestInfo.AutoInfo info : allAutos) {
            if (FloatUtils.notEqual(info.intensity, 0.0F)) {
                blocking = true;
                break;
            }
        }
        return blocking || manualInfos.stream().anyMatch(info -> FloatUtils.notEqual(info.intensity, 0.0F));
    }

    /**
     * 同步当前编辑的手动信息到覆盖层
     */
    private void syncOverlayPos() {
        // Runs after undo/redo. A manual info without a stored circle falls back to the overlay's
        // original position, and that position is saved into it so later reads agree.
        if (overlayView == null) {
            return;
        }
        RoundChestInfo.ManualInfo manualInfo = findOrCreateManualInfo();
        RoundChestInfo.ManualPos manualPos = manualInfo.pos;
        if (manualPos == null) {
            manualPos = readOriginalPos();
            manualInfo.pos = manualPos;
        }
        CircleEditView.CircleInfo circleInfo = new CircleEditView.CircleInfo(manualPos.getCenterX(), manualPos.getCenterY(), manualPos.getRadius());
        overlayView.setPos(circleInfo);
    }

    /**
     * 记录报告保存事件
     */
    private void reportSaveEvents() {
        // The auto and manual events can fire once per round, so several edited rounds report them
        // several times; the summary event fires at most once.
        List<EditRound<RoundChestInfo>> roundList = RoundPool.getInstance().getChestRoundList();
        if (roundList == null) {
            return;
        }
        boolean hasEdit = false;
        for (EditRound<RoundChestInfo> editRound : roundList) {
            for (RoundChestInfo.AutoInfo autoInfo : editRound.editInfo.autoInfos) {
                if (Float.compare(autoInfo.intensity, 0) != 0) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_muscle_auto", "1.1.0");
                    hasEdit = true;
                    break;
                }
            }

            for (RoundChestInfo.ManualInfo manualInfo : editRound.editInfo.manualInfos) {
                if (Float.compare(manualInfo.intensity, 0) != 0) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_muscle_manual", "1.1.0");
                    hasEdit = true;
                    break;
                }
            }
        }
        if (hasEdit) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_muscle", "1.1.0");
        }
    }

    /**
     * 显示引导提示
     */
    private void showInitialHint() {
        // Shows the detect dialog highlighting the second visible menu item only when detect data
        // exists and its first element is zero or less; the current edit is committed first.
        float[] faceRect = FaceDataManager.getInstance().getDetectData(getCurrentId());
        if (faceRect == null || faceRect[0] > 0) {
            return;
        }
        activity.commitCurrentEdit();
        highlightView(super.createDetectDialog(1), recyclerView.getChildAt(1), 0.9f);
    }

    /**
     * 刷新调节项可见性
     */
    private void refreshAdjustVisibility() {
        // Hides the activity image view unless detect data exists with a first element above 1;
        // otherwise it shows the view and builds the rect selector with the flag false.
        float[] faceRect = FaceDataManager.getInstance().getDetectData(getCurrentId());
        if (faceRect == null || faceRect[0] <= 1) {
            activity.getImageView().setVisibility(View.GONE);
            return;
        }
        activity.getImageView().setVisibility(View.VISIBLE);
        createRectSelector(1, faceRect, false);
    }

    /**
     * 让渲染使用当前的编辑
     */
    private void syncRoundSelection() {
        // Points the fit renderer at the current round; onTouchEvent and onCloseRequest also set
        // this id.
        multiRenderer.getFitRenderer().setRoundId(getCurrentId());
    }

    /**
     * 刷新参考线
     */
    private void refreshGuidelines() {
        if (isActivityGone() || overlayView == null) {
            return;
        }
        // Guidelines show only while nothing else is pressed: the seek bar is not touched, the
        // image view is not selected and contrast is not held.
        boolean show = !intensitySeekBar.isTouching()
                && !activity.getImageView().isSelected()
                && !activity.isContrastPressed();
        overlayView.setShowGuidelines(show);
    }

    /**
     * 更新编辑覆盖层可见性
     */
    private void updateOverlayVisibility() {
        if (overlayView == null) {
            return;
        }
        // The circle overlay is shown for menu 801 only; with no selection it stays hidden.
        boolean show = selectedMenu != null && selectedMenu.id == 801;
        overlayView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 刷新菜单的已使用状态
     */
    private void refreshMenuState() {
        // Stores the usage flag first, then refreshes the activity's pro popup; the list is
        // redrawn only when the adapter exists and the panel is visible.
        hasZeroIntensity = refreshMenuUsage();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 同步按钮显示
     */
    private void updateBottomButton() {
        // Manual mode and no selection make the image view INVISIBLE, keeping its space, whereas
        // refreshAdjustVisibility uses GONE.
        if (selectedMenu == null || selectedMenu.id == 801) {
            activity.getImageView().setVisibility(View.INVISIBLE);
            return;
        }
        float[] faceRect = FaceDataManager.getInstance().getDetectData(getCurrentId());
        boolean showCompare = faceRect != null && faceRect[0] > 1;
        activity.getImageView().setVisibility(showCompare ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 同步当前强度条
     */
    private void syncSeekBar() {
        // With no menu the bar is hidden but keeps its space.
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        // Progress is intensity times max, truncated by the int cast, e.g. 0.357 with max 100
        // gives 35. Both branches may add a new info to the round when none exists.
        if (selectedMenu.id == 801) {
            float intensity = findOrCreateManualInfo().intensity;
            int progress = (int) (intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress, false);
        } else {
            float intensity = findOrCreateAutoInfo().intensity;
            int progress = (int) (intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress, false);
        }
    }

    /**
     * 根据覆盖层更新手动编辑项
     */
    private void releaseDetectIds() {
        // Normalizes the current circle into the last manual info, creating one if none exists,
        // and lets the parent redraw; callers push a step afterwards when they need one.
        fillManualInfo(findOrCreateManualInfo());
        notifyParent();
    }

    /**
     * 增加强度条控件
     */
    private void clearEditRound() {
        // Creates the seek bar once; repeated calls keep the existing bar and listener.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * 增加编辑覆盖层
     */
    private void backupCurrentId() {
        // Created once, sized to the frame's size at this moment and centered; it starts invisible
        // until updateOverlayVisibility selects menu 801.
        if (overlayView != null) {
            return;
        }
        FrameLayout frameLayout = activity.getFrame();
        Size canvasSize = new Size(frameLayout.getWidth(), frameLayout.getHeight());
        overlayView = new CircleEditView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(canvasSize.getWidth(), canvasSize.getHeight());
        params.gravity = Gravity.CENTER;
        overlayView.setSize(canvasSize.getWidth(), canvasSize.getHeight());
        frameLayout.addView(overlayView, params);
        overlayView.setControlListener(overlayListener);
        overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * 默认选中自动菜单
     */
    private void generateCurrentId() {
        // Selects the auto menu by default once the adapter exists.
        if (menuAdapter != null) {
            menuAdapter.trySelectById(800);
        }
    }

    /**
     * 手动区域已调整时新建手动编辑项
     */
    private void bindCancelClick() {
        // Finding the last manual info also creates one for a round that has none. Only an
        // adjusted info is followed by a new entry, and the seek bar then shows the new info's
        // intensity.
        RoundChestInfo.ManualInfo manualInfo = findOrCreateManualInfo();
        if (!manualInfo.isAdjusted()) {
            return;
        }
        bindConfirmClick();
        syncSeekBar();
    }

    /**
     * 新建手动编辑项并加入当前编辑
     */
    private RoundChestInfo.ManualInfo bindConfirmClick() {
        // Appends to the current round. The overlay must exist, because both the position and the
        // normalized values are read from it.
        EditRound<RoundChestInfo> editRound = getEditRound();
        RoundChestInfo.ManualInfo manualInfo = new RoundChestInfo.ManualInfo();
        manualInfo.pos = readCurrentPos();
        fillManualInfo(manualInfo);
        editRound.editInfo.addManualInfo(manualInfo);
        return manualInfo;
    }

    /**
     * 移除强度条
     */
    private void bindMultiToggleClick() {
        // Clearing the field lets clearEditRound build a new bar on the next show.
        removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    /**
     * 移除编辑覆盖层
     */
    private void bindExtraClick() {
        // Clearing the field lets backupCurrentId build a new overlay on the next show.
        if (overlayView == null) {
            return;
        }
        activity.getFrame().removeView(overlayView);
        overlayView = null;
    }

    /**
     * 报告完成按钮对应的事件
     */
    private void reportDoneEvents() {
        // The done event always fires; the detail events look only at the current round, and each
        // fires at most once.
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_muscle_done", "1.1.0");
        EditRound<RoundChestInfo> round = RoundPool.getInstance().findChestRound(getCurrentId());
        if (round == null) {
            return;
        }
        boolean hasEdit = false;
        for (RoundChestInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
            if (Float.compare(autoInfo.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_muscle_donewith_auto", "1.1.0");
                hasEdit = true;
                break;
            }
        }
        for (RoundChestInfo.ManualInfo manualInfo : round.editInfo.manualInfos) {
            if (Float.compare(manualInfo.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_muscle_donewith_manual", "1.1.0");
                hasEdit = true;
                break;
            }
        }
        if (hasEdit) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_muscle_donewithedit", "1.1.0");
        }
    }

    /**
     * 当前编辑区域
     */
    private RoundChestInfo.ManualPos readCurrentPos() {
        // Returns the overlay's circle in view coordinates; fillManualInfo turns these into
        // image-relative values.
        CircleEditView.CircleInfo info = overlayView.getCurrentPos();
        return new RoundChestInfo.ManualPos(info.centerX, info.centerY, info.radius);
    }

    /**
     * 原始编辑区域
     */
    private RoundChestInfo.ManualPos readOriginalPos() {
        // Used as the default circle for a manual info without a position and after a reset.
        CircleEditView.CircleInfo info = overlayView.getOriginalPos();
        return new RoundChestInfo.ManualPos(info.centerX, info.centerY, info.radius);
    }

    /**
     * 查找或创建AutoInfo
     */
    private RoundChestInfo.AutoInfo findOrCreateAutoInfo() {
        // Keeps one auto info per body index: a missing entry is created for the selected body and
        // added to the round, so reading the seek bar value can add data.
        EditRound<RoundChestInfo> round = getEditRound();
        RoundChestInfo.AutoInfo autoInfo = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new RoundChestInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * 查找或创建ManualInfo
     */
    private RoundChestInfo.ManualInfo findOrCreateManualInfo() {
        EditRound<RoundChestInfo> round = getEditRound();
        // Only the last manual info is edited; if the round has none, a new one is built from the
        // overlay's current circle.
        RoundChestInfo.ManualInfo manualInfo = round.editInfo.findLastManualInfo();
        if (manualInfo == null) {
            manualInfo = bindConfirmClick();
        }
        return manualInfo;
    }

    /**
     * 设置菜单列表
     */
    private void setupMenuList() {
        // The capacity is only a hint; ListHelper.initChestMenus fills the entries.
        menuBeans = new ArrayList<>(2);
        ListHelper.initChestMenus(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowProBadge(true);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);
        // Horizontal list. Change animations are turned off so notifyDataSetChanged in
        // refreshMenuState redraws items without cross-fades.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
    }

    /**
     * 绑定菜单视图
     */
    private void bindRecyclerView() {
        // Must run before setupMenuList, which sets the layout manager and adapter on this view.
        recyclerView = getBinding().rvMenus;
    }

    /**
     * 记录编辑步骤
     */
    private void pushEditStep() {
        // Copies the round so later live edits leave the stored step unchanged. When the pool has
        // no round the step holds null, which restoreStep treats as a reset. The selected body
        // index is passed in as well.
        RoundPool pool = RoundPool.getInstance();
        EditRound<RoundChestInfo> round = pool.findChestRound(getCurrentId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep step = new FuncStep(12, round, EditStatus.selectedBody);
        editSteps.push(step);
        updateUndoRedo();
    }

    /**
     * 恢复步骤对应的人体选择
     */
    private void restoreFromStep(FuncStep step) {
        // A null step means body 0. Nothing happens when the body is unchanged; a hidden panel
        // switches silently, and a visible one also shows the switch tip.
        int targetBody = step != null ? step.person : 0;
        if (targetBody == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = targetBody;
            return;
        }
        EditStatus.selectedBody = targetBody;
        showSwitchTip(1);
    }

    /**
     * 恢复步骤中的编辑，没有编辑时重置
     */
    private void restoreStep(FuncStep step) {
        restoreFromStep(step);
        // A step without a round resets the current round instead of merging.
        if (step != null && step.round != null) {
            mergeRound(step.castEditRound());
        } else {
            resetEditRound();
        }
    }

    /**
     * 合并指定的edit round
     */
    private void mergeRound(EditRound<RoundChestInfo> round) {
        // Expects the pool to still hold a round with this id. Its auto and manual infos are
        // updated from the stored copy, so the pool keeps its own instance.
        EditRound<RoundChestInfo> currentRound = RoundPool.getInstance().findChestRound(round.id);
        currentRound.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        currentRound.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    /**
     * 设置强度
     */
    private void setIntensity(float value) {
        // Does nothing when no menu is selected; otherwise it writes the value and asks the parent
        // to redraw, without pushing a step.
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 801) {
            RoundChestInfo.ManualInfo manualInfo = findOrCreateManualInfo();
            manualInfo.intensity = value;
        } else {
            RoundChestInfo.AutoInfo autoInfo = findOrCreateAutoInfo();
            autoInfo.intensity = value;
        }
        notifyParent();
    }

    /**
     * 将覆盖层的区域换算为图片上的归一化坐标
     */
    private void fillManualInfo(RoundChestInfo.ManualInfo manualInfo) {
        // Maps the circle through the image matrix, shifts it by half the size difference between
        // overlay and image, and divides by the image size. Example with an identity matrix,
        // overlay 1080x1920 and image 1000x1500: the offsets are 40 and 210, center (540,960)
        // becomes (0.5,0.5), and radius 100 becomes 0.1. Negative shifted values are clamped to 0,
        // and the radius is divided by width only.
        RoundChestInfo.ManualPos manualPos = readCurrentPos();
        manualInfo.pos = manualPos;
        Size imageSize = multiRenderer.createSourceFilter().getSize();
        float offsetX = (overlayView.getSizeWidth() - imageSize.getWidth()) * 0.5F;
        float offsetY = (overlayView.getSizeHeight() - imageSize.getHeight()) * 0.5F;
        Matrix matrix = activity.getTouchHandler().getImageMatrix();
        float[] center = {manualPos.getCenterX(), manualPos.getCenterY()};
        matrix.mapPoints(center);
        float mappedRadius = matrix.mapRadius(manualPos.getRadius());
        manualInfo.centerX = Math.max(0.0F, center[0] - offsetX) / imageSize.getWidth();
        manualInfo.centerY = Math.max(0.0F, center[1] - offsetY) / imageSize.getHeight();
        manualInfo.radius = mappedRadius / imageSize.getWidth();
        manualInfo.pos = readCurrentPos();
    }

    protected ChestPanelBinding getBinding() {
        return (ChestPanelBinding) binding;
    }

    @Override
    public int getEditType() {
        // Edit type 12 is the value filtered in onStepsChanged and onStepChanged and stored in
        // each FuncStep.
        return 12;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return ChestPanelBinding.inflate(inflater, container, false);
    }

    @Override
    public void onStart() {
        // Acts only while visible, starting a new manual info when the last one was adjusted.
        if (!isVisible()) {
            return;
        }
        bindCancelClick();
    }

    @Override
    public void onStop() {
        if (!isVisible()) {
            return;
        }
        bindCancelClick();
    }

    @Override
    public void onPause() {
        if (!isVisible()) {
            return;
        }
        // The overlay check guards releaseDetectIds, which reads the overlay's circle.
        if (overlayView != null) {
            releaseDetectIds();
        }
    }

    @Override
    public void onApply() {
        if (!isVisible()) {
            return;
        }
        if (overlayView != null) {
            releaseDetectIds();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // Skips reporting when the view was never created; otherwise it reports save events across
        // all chest rounds.
        if (!isViewCreated()) {
            return;
        }
        reportSaveEvents();
    }

    @Override
    public void onUndo() {
        // After restoring, the menu flags, seek bar and overlay are synced from the restored round
        // before the parent redraws; syncOverlayPos may create a manual info if the restored round
        // has none.
        super.onUndo();
        restoreStep(editSteps.next());
        updateUndoRedo();
        refreshMenuState();
        syncSeekBar();
        syncOverlayPos();
        notifyParent();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        restoreStep(editSteps.prev());
        updateUndoRedo();
        refreshMenuState();
        syncSeekBar();
        syncOverlayPos();
        notifyParent();
    }

    @Override
    public void onStepsChanged(RoundStep currentStep, RoundStep adjacentStep) {
        // Only steps of edit type 12 belong to this panel.
        if (currentStep.editType != 12) {
            return;
        }
        undoStep(currentStep, adjacentStep);
        refreshMenuState();
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if (step.editType != 12) {
            return;
        }
        undoSingle(step);
        refreshMenuState();
    }

    private void undoStep(RoundStep currentStep, RoundStep adjacentStep) {
        // Reloads the adjacent step's image when it has one, otherwise calls slideDown, and then
        // removes the current step's round from the pool.
        if (adjacentStep != null && adjacentStep.roundImage != null) {
            RoundStep.RoundImage image = adjacentStep.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        } else {
            slideDown();
        }
        if (currentStep.round != null) {
            RoundPool.getInstance().deleteChestRound(currentStep.round.id);
        }
    }

    private void undoSingle(RoundStep step) {
        // Puts a copy of the step's round back into the pool so the step keeps its own instance,
        // then reloads the step's image if one exists.
        if (step.round != null) {
            EditRound<RoundChestInfo> editRound = step.castEditRound();
            RoundPool.getInstance().addChestRound(editRound.instanceCopy());
        }
        RoundStep.RoundImage image = step.roundImage;
        if (image != null) {
            loadRoundImage(image.path, image.width, image.height);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // While a finger is down the fit renderer's round id is -1; on release it goes back to the
        // current round. Guidelines are recomputed at both ends.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            refreshGuidelines();
            multiRenderer.getFitRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            refreshGuidelines();
            multiRenderer.getFitRenderer().setRoundId(getCurrentId());
        }
    }

    @Override
    public void onTextChanged(String id) {
        super.onTextChanged(id);
        // The set removes duplicates, so each event name fires once even when many rounds qualify.
        // Example with id "x" and auto edits in two rounds: the set holds the plain auto name and
        // the name ending in _x, so two events fire in all. A hidden panel reports nothing.
        Set<String> productIds = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundChestInfo> round : RoundPool.getInstance().getChestRoundList()) {
                if (round == null || round.editInfo == null) {
                    continue;
                }
                for (RoundChestInfo.AutoInfo info : round.editInfo.autoInfos) {
                    if (FloatUtils.notEqual(info.intensity, 0.0F)) {
                        String productId = "p_paypage_body_muscle_auto_unlock_" + id;
                        productIds.add("p_paypage_body_muscle_auto_unlock");
                        productIds.add(productId);
                        break;
                    }
                }
                for (RoundChestInfo.ManualInfo info : round.editInfo.manualInfos) {
                    if (FloatUtils.notEqual(info.intensity, 0.0F)) {
                        String productId = "p_paypage_body_muscle_manual_unlock_" + id;
                        productIds.add("p_paypage_body_muscle_manual_unlock");
                        productIds.add(productId);
                        break;
                    }
                }
            }
        }
        for (String productId : productIds) {
            EventReporter.reportPlainEvent("manlook_gp_photo", productId, "1.1");
        }
    }

    @Override
    public boolean isBlocking() {
        // Returns the flag last computed by refreshMenuUsage, so it reflects edits only after
        // refreshMenuState has run.
        return hasZeroIntensity;
    }

    @Override
    protected View getCancelView() {
        return getBinding().ivCancel;
    }

    @Override
    protected View getConfirmView() {
        return getBinding().ivDone;
    }

    @Override
    protected View getExtraView() {
        return getBinding().ivTutorial;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        // The tutorial shown depends on whether the rect selector is active.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.MUSCLE_ENHANCER);
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_muscle_back", "1.1.0");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void resetEditRound() {
        super.resetEditRound();
        // After the base reset, the last manual info, created if needed, is moved back to the
        // overlay's original circle.
        RoundChestInfo.ManualInfo manualInfo = findOrCreateManualInfo();
        manualInfo.pos = readOriginalPos();
    }

    @Override
    protected void prepareForId(int roundId) {
        // Clears any chest round already stored under this id.
        RoundPool.getInstance().deleteChestRound(roundId);
    }

    @Override
    protected void onCloseRequest() {
        // Removing the seek bar and overlay sets both fields to null, so the next show rebuilds
        // them; the renderer is pointed back at the current round before its GL resources are
        // released.
        super.onCloseRequest();
        bindMultiToggleClick();
        bindExtraClick();
        refreshMenuState();
        syncRoundSelection();
        multiRenderer.getFitRenderer().releaseOnGl();
    }

    @Override
    protected void onRectSelected(int index) {
        // Ignores negative indexes and the body already selected. Otherwise the seek bar shows the
        // new body's auto intensity and a step records the switch.
        if (index < 0 || EditStatus.selectedBody == index) {
            return;
        }
        EditStatus.selectedBody = index;
        syncSeekBar();
        refreshMenuState();
        pushEditStep();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindRecyclerView();
        setupMenuList();
    }

    @Override
    public void onSaveState() {
        if (isViewCreated()) {
            // Recomputes menu usage and the blocking flag only once the view exists, since the
            // menu list is built in onViewCreated.
            refreshMenuState();
        }
    }

    @Override
    protected void onMultiToggle(boolean show) {
        // Showing calls deselectMulti; hiding commits the current edit and rebuilds the rect
        // selector with the flag true.
        if (show) {
            deselectMulti();
            return;
        }
        activity.commitCurrentEdit();
        float[] faceRect = FaceDataManager.getInstance().getDetectData(getCurrentId());
        createRectSelector(1, faceRect, true);
    }

    @Override
    protected String getRecognitionFailText(int bodyCount) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected EditRound<RoundChestInfo> createRound(int roundId) {
        // Each new round gets a RoundChestInfo with the same id and is registered in the pool
        // right away.
        EditRound<RoundChestInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundChestInfo(roundId);
        RoundPool.getInstance().addChestRound(round);
        return round;
    }

    @Override
    protected void onDetectComplete(boolean hasBody) {
        // After detection, both the image view visibility and the hint depend on the first element
        // of the detect data.
        refreshAdjustVisibility();
        showInitialHint();
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        // Order matters: the seek bar and overlay are created before the default menu selection
        // and detection, since syncSeekBar and readCurrentPos use them without null checks.
        clearEditRound();
        backupCurrentId();
        updateMultiIcon(1);
        updateUndoRedo();
        syncRoundSelection();
        generateCurrentId();
        runDetect(1);
        showTutorialOnce(Tutorials.MUSCLE_ENHANCER);
    }
}
