/*
 * Runs the body-height stretch panel. A two-item menu turns face-based auto detection on or off,
 * or steps a manual mode through one to three circles on an overlay view. A seek bar sets the
 * stretch strength of the current item. Each strength change writes the scale into the last
 * ItemInfo of the current round, rebuilds that item's scale matrix in MatrixPool and commits the
 * edit. Ending a drag on the overlay copies its normalized rectangle, manual circles and filtered
 * protected areas into the item. Rounds live in RoundPool under the current id, and FuncStep
 * snapshots pushed on show and at the end of each seek-bar drag feed undo and redo. Face data
 * counts as present only when the array is non-null and its first element is positive.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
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
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.DividedMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.FreeStretchPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.freestretch.ProtectAreaHolder;
import com.calvinia.muscle.editor.freestretch.StretchParams;
import com.calvinia.muscle.editor.freestretch.StretchSizeCalculator;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.SpotlightOverlayView;
import com.calvinia.muscle.editor.view.shape.FaceCropView;

import java.util.ArrayList;
import java.util.List;

// 图片身高编辑页
public class FreeStretchPanel
        extends FaceDetectPanel<RoundFreeStretchInfo> {
    /**
     * Created by bindConfirmClick during onShown and set to null by removeSeekBar on hide.
     * resetSeekBarProgress reads it without a null check, so its callers need the panel to be
     * shown.
     */
    private AdjustSeekBar seekBar;
    /**
     * Overlay created once by initCircleView and kept across hide and show. It holds the
     * adjustment rectangle, the manual circles and the auto face circles that saveCircleState
     * reads back into the current item.
     */
    private FaceCropView circleView;
    private SmartRecyclerView recyclerView;
    private DividedMenuAdapter menuAdapter;
    /**
     * Built by ListHelper. getAutoMenuBean and setManualMode both require exactly two entries,
     * index 0 for auto and index 1 for manual; any other size leaves the icons untouched.
     */
    private List<MenuBean> menuList;
    /**
     * Reused by every computeNaturalSize call. Its params, strength and source size are
     * overwritten each time, so a result depends only on the item and size passed in that call.
     */
    private final StretchSizeCalculator stretchCalculator = new StretchSizeCalculator();
    /**
     * Filled by bindMultiToggleClick from face data and the render size. saveCircleState copies
     * its three lists before filtering them, so the holder itself keeps every face.
     */
    private final ProtectAreaHolder protectAreas = new ProtectAreaHolder();
    /**
     * Orientation written only through setEditorTouchable. It is pushed to the overlay and stored
     * into each item by saveCircleState.
     */
    private boolean isVertical;
    // 手动编辑模式： 0-初始，1-1头线，2-2头线，3-3头线
    private int manualMode = 0;
    // 是否自动识别
    private boolean autoDetect = true;
    /**
     * Returned by isBlocking and recomputed from hasPendingFaceData on every refreshTouchState.
     */
    private boolean faceEnabled = false;
    // 自动识别时没有人脸数据，等待检测结果的标记
    private boolean pendingAutoDetect;
    /**
     * Detection dialog opened by bindExtraClick when face data is missing. dismissHintDialog
     * closes it, clears it and reports whether one was open.
     */
    private DetectFrameView hintDialog;

    public FreeStretchPanel(ImageEditActivity activity) {
        super(activity);
    }

    protected FreeStretchPanelBinding getPanelBinding() {
        // Valid only after createBinding has run, because it casts the binding the base class
        // stores.
        return (FreeStretchPanelBinding) binding;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return FreeStretchPanelBinding.inflate(inflater, container, false);
    }

    @Override
    public int getEditType() {
        // onStepsChanged, onStepChanged and pushStretchStep compare against or write the same
        // literal, so all four must stay equal.
        return 37;
    }

    @Override
    protected View getConfirmView() {
        return getPanelBinding().ivBtnDone;
    }

    @Override
    protected View getExtraView() {
        return getPanelBinding().ivBtnTutorial;
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        recyclerView = getPanelBinding().rvFreeStretchMenus;
        initMenuList();
    }

    @Override
    protected View getCancelView() {
        return getPanelBinding().ivBtnCancel;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(Tutorials.TALLER);
    }

    @Override
    protected void onHidden() {
        // Clears and hides the circles, then points both renderers back at the current id. It
        // resets the overlay, leaves manual mode, drops the seek bar, releases the levels
        // renderer's GL state and refreshes the blocking flag.
        super.onHidden();
        setCircleVisible(false);
        bindRoundToEditors();
        if (circleView != null) {
            circleView.resetView();
        }
        setManualMode(0);
        removeSeekBar();
        clearEditorState();
        refreshTouchState();
    }

    @Override
    protected void onShown() {
        super.onShown();
        // The flag is cleared before setAutoDetect so that a detection left over from an earlier
        // showing cannot open the dialog in onDetectComplete.
        pendingAutoDetect = false;
        setEditorTouchable(true);
        setAutoDetect(true);
        // The circle view must exist before setCircleVisible, whose null check would otherwise
        // skip it, and the seek bar must exist before resetSeekBarProgress reads it.
        initCircleView();
        setCircleVisible(true);
        bindConfirmClick();
        // Records the state before any drag as the base step that undo can return to.
        pushStretchStep();
        bindRoundToEditors();
        updateUndoRedo();
        refreshTouchState();
        resetSeekBarProgress();
        multiRenderer.getLevelsRenderer().setEnabled(true);
        showTutorialOnce(Tutorials.TALLER);
    }

    @Override
    protected EditRound<RoundFreeStretchInfo> createRound(int id) {
        // The info shares the round id, and the round is registered in RoundPool so that
        // findFreeStretchRound and deleteFreeStretchRound can reach it by that id.
        EditRound<RoundFreeStretchInfo> editRound = new EditRound<>(id);
        editRound.editInfo = new RoundFreeStretchInfo(editRound.id);
        RoundPool.getInstance().addFreeStretchRound(editRound);
        return editRound;
    }

    // 初始化菜单列表
    private void initMenuList() {
        menuList = new ArrayList<>();
        ListHelper.initStretchMenus(menuList);
        menuAdapter = new DividedMenuAdapter();
        menuAdapter.setShowProBadge(true);
        // Divides the screen width evenly among the items, so 1080 px with two menus gives 540 px
        // each. The list must not be empty, because the division by its size comes before the size
        // check below.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuList.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setData(menuList);
        if (menuList.size() > 0) {
            menuAdapter.selectItem(menuList.get(0));
        }
        menuAdapter.setOnItemSelectListener(menuClickListener);

        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // With change animations off, the icon and name swaps made through notifyDataSetChanged
        // redraw at once instead of cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
        menuAdapter.setData(menuList);
    }

    /**
     * Routes taps by item id to the auto or manual handler. Any other id and a null item are
     * ignored, and the listener returns true in every case.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, item, fromUser) -> {
        if (item != null) {
            switch (item.id) {
                case 3001: {
                    onAutoDetectClick();
                    break;
                }
                case 3002: {
                    onManualClick();
                    break;
                }
            }
        }
        return true;
    };

    // 自动识别点击
    private void onAutoDetectClick() {
        if (circleView == null) return;
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        boolean hasFace = circleView.hasFaceInArea();
        // Toggles only when no face data exists or a face already lies inside the area. When faces
        // exist but none is in the area, auto stays as it was, the icon is forced off and a toast
        // explains why.
        if (faceData == null || faceData[0] <= 0 || hasFace) {
            setAutoDetect(!autoDetect);
            // If a hint dialog was open, closing it replaces running detection on this tap.
            if (!dismissHintDialog()) {
                runAutoDetect();
            }
            // Without face data, turning auto on starts a detection inside runAutoDetect, yet this
            // line switches autoDetect straight back off. The saved state therefore clears the
            // auto protect areas.
            disableAutoIfNoFace();
            saveCircleState(getCurrentItemInfo());
        } else {
            refreshAutoIcon();
            showToast(true, activity.getString(R.string.free_stretch_no_face_in_reshaping_area));
        }
    }

    // 手动点击
    private void onManualClick() {
        pendingAutoDetect = false;

        dismissHintDialog();
        disableAutoIfNoFace();

        if (circleView == null) return;
        // Cycles 0→1→2→3→0, and each forward step needs the overlay to accept another circle. A
        // refusal in modes 1 and 2 changes nothing silently; only mode 0 shows a toast. Mode 3
        // ends manual editing without saving the circle state.
        switch (manualMode) {
            case 0: {
                if (circleView.canAddCircle()) {
                    // Moves an already adjusted item into a new one first, so the manual circle
                    // applies to a fresh item and the earlier stretch keeps its own parameters.
                    saveIfAdjusted(true);
                    setManualMode(1);
                    saveCircleState(getCurrentItemInfo());
                } else {
                    showToast(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                break;
            }
            case 1: {
                if (circleView.canAddSecondCircle()) { // 1->2
                    setManualMode(2);
                    saveCircleState(getCurrentItemInfo());
                }
                break;
            }
            case 2: {
                if (circleView.canAddThirdCircle()) {
                    // 2->3
                    setManualMode(3);
                    saveCircleState(getCurrentItemInfo());
                }
                break;
            }
            case 3: {
                circleView.setManualActive(false);
                setManualMode(0);
                break;
            }
        }
    }

    @Override
    protected DetectFrameView createDetectDialog(int detectType) {
        // Returns null without a renderer.
        if (multiRenderer == null) return null;
        int screenY = activity.getSurfaceScreenY();
        RectF imageRect = activity.getTouchHandler().getMappedRect();
        // Moves the mapped image rectangle from surface coordinates to screen coordinates by
        // adding the surface's on-screen Y offset.
        imageRect.top += screenY;
        imageRect.bottom += screenY;
        boolean faceDetect = detectType == 0;
        int[] location = new int[2];
        getPanelBinding().rvFreeStretchMenus.getLocationOnScreen(location);
        DetectFrameView dlg = (DetectFrameView) new DetectFrameView(activity, faceDetect)
                // 高亮按钮
                .addHighlight(new SpotlightOverlayView.HighlightBuilder()
                        .setView(getCancelView(), SpotlightOverlayView.ShapeType.Circle)
                        .getHighlight())
                // 高亮菜单区
                .addHighlight(new SpotlightOverlayView.HighlightBuilder()
                        .setRect(new RectF(0, location[1], ScreenUtils.getScreenWidth(), location[1] + getPanelBinding().rvFreeStretchMenus.getHeight()))
                        .getHighlight());
        // Any type other than 0 also highlights the confirm button, in addition to the cancel
        // button and the menu strip.
        if (!faceDetect) {
            // 高亮确定按钮
            dlg.addHighlight(new SpotlightOverlayView.HighlightBuilder()
                    .setView(getConfirmView(), SpotlightOverlayView.ShapeType.Circle)
                    .getHighlight());
        }
        dlg.setImageRect(imageRect);
        dlg.setTipText(getString(faceDetect ? R.string.subpage_photofacerecognition_fail
                : R.string.subpage_photobodyrecognition_fail));
        dlg.show();
        // The button re-runs detection limited to the rectangle chosen in the dialog, then closes
        // the dialog.
        dlg.findViewById(R.id.tvBtnDetect).setOnClickListener(v -> {
            detectWithRect(detectType, dlg.getDetectRect(), true);
            dlg.dismiss();
        });
        return dlg;
    }

    @Override
    protected void onDetectComplete(boolean result) {
        super.onDetectComplete(result);
        Log.e("qwe123456", "onDetectFinish: 检测完成 手动检测：" + result);
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        // Face data present means the auto circles are built from it. Otherwise the circles are
        // cleared, and either auto is switched off or, when runAutoDetect was waiting for this
        // result, the detect dialog opens.
        if (faceData != null && faceData[0] > 0) {
            // 显示自动圈
            showAutoCircles();
        } else {
            // 隐藏自动识别
            if (circleView != null) {
                circleView.setAutoCircleRectFs(null);
            }
            if (!pendingAutoDetect) {
                disableAutoIfNoFace();
            } else {
                bindExtraClick();
            }
        }
    }

    @Override
    protected void onDetectCancelled() {
        Log.e("qwe123456", "onDetectCancel: 检测取消 ");
        super.onDetectCancelled();
    }

    @Override
    protected void finishEditStep() {
        super.finishEditStep();
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        reportBodyHeightBack();
        // Drops the current round's matrices without re-laying out the touch handler, because the
        // panel is being left.
        clearMatricesAndRefresh(false);
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportBodyHeightEdit();
    }

    @Override
    protected void onAfterConfirm() {
        super.onAfterConfirm();
        // 清除当前id对应的矩阵
        MatrixPool.getInstance().removeMatricesByRound(getCurrentId());
        int[] viewRect = multiRenderer.createSourceFilter().getViewport();
        activity.getTouchHandler().setLayout(viewRect[0], viewRect[1], viewRect[2], viewRect[3], true);
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
    }

    // 还原步骤
    private void restoreStepPair(RoundStep prevStep, RoundStep curStep) {
        // prevStep is dereferenced below, so it must be non-null. A current step without an image
        // falls back to sliding the panel down and fitting the original size.
        if (curStep != null && curStep.roundImage != null) {
            // 重新绘制图片
            loadRoundImage(curStep.roundImage.path, curStep.roundImage.width, curStep.roundImage.height);
        } else {
            slideDown();
            previewController.fitByOriginalSize();
        }
        // 根据prevStep id删除round
        if (prevStep.round != null) {
            int id = prevStep.round.id;
            RoundPool.getInstance().deleteFreeStretchRound(id);
        }
        // 刷新触摸区域
        previewController.runOnRenderer(() -> {
            if (isActivityGone()) return;
            int[] viewRect = multiRenderer.createSourceFilter().getViewport();
            activity.getTouchHandler().setLayout(viewRect[0], viewRect[1], viewRect[2], viewRect[3], true);
            activity.commitCurrentEdit();
        });
    }

    @Override
    public void onStepsChanged(RoundStep left, RoundStep right) {
        // Only pairs whose left step has this panel's edit type are handled.
        if (left.editType != 37) {
            return;
        }
        restoreStepPair(left, right);
        refreshTouchState();
    }

    @Override
    protected void prepareForId(int id) {
        // Removes any round already stored under this id before the id is reused.
        RoundPool.getInstance().deleteFreeStretchRound(id);
    }

    // =====================
    // Ui
    // =====================

    // 清除编辑器状态
    private void clearEditorState() {
        if (multiRenderer != null)
            multiRenderer.getLevelsRenderer().releaseOnGl();
    }

    // 设置是否显示相关框
    private void setCircleVisible(boolean visible) {
        if (circleView != null) {
            // The circles are cleared on every call, so showing the view again starts with none
            // drawn until they are set anew.
            circleView.clearCircles();
            circleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 重置进度条、进度
    private void resetSeekBarProgress() {
        // reset seekbar drawable
        seekBar.setVisibility(View.INVISIBLE);
        // Hiding and showing again forces a redraw. The progress is the item scale times the
        // maximum, truncated, so scale 0.5 with max 100 gives 50.
        seekBar.setVisibility(View.VISIBLE);
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
        int progress = (int) (itemInfo.scale * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    // 有调整则保存
    private void saveIfAdjusted(boolean force) {
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
        // Does something only when forced and the current item is adjusted: it recomputes the
        // protected areas, appends a new item captured from the overlay and moves the seek bar to
        // that item's scale. A call with false never changes anything.
        if (force && itemInfo.adjusted()) {
            // 修改多倍区
            bindMultiToggleClick();
            // 旧id保存调整量 生成新id
            createItemInfo();
            // 刷新调整项
            resetSeekBarProgress();
        }
    }

    // 清除矩阵，可选刷新触摸区域
    private void clearMatricesAndRefresh(boolean runRender) {
        // 清除当前id对应的矩阵
        MatrixPool.getInstance().removeMatricesByRound(getCurrentId());
        // With false the call only removes matrices. With true it also re-lays out the touch
        // handler on the renderer thread, and only when both controller and renderer exist.
        if (!runRender) {
            return;
        }
        if (previewController != null && multiRenderer != null) {
            previewController.runOnRenderer(() -> {
                int[] viewRect = multiRenderer.createSourceFilter().getViewport();
                activity.getTouchHandler().setLayout(viewRect[0], viewRect[1], viewRect[2], viewRect[3], true);
            });
        }
    }

    //---------------

    private void removeSeekBar() {
        super.removeSeekBar(seekBar);
        // Nulling the field lets bindConfirmClick build a new bar on the next showing.
        seekBar = null;
    }

    private void bindRoundToEditors() {
        // Both renderers draw using the current round's id.
        multiRenderer.getLevelsRenderer().setRoundId(getCurrentId());
        multiRenderer.createSourceFilter().setMatrixId(getCurrentId());
    }

    // 刷新状态
    private void refreshTouchState() {
        faceEnabled = hasPendingFaceData();
        activity.updateProPopup();
    }

    //--------------- 处理ui状态

    private void applyItemInfoToView() {
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
        if (!isVisible()) {
            if (circleView != null)
                circleView.hideLine();
            return;
        }
        RectF rectF = new RectF(itemInfo.showLeft, itemInfo.showTop,
                itemInfo.showRight, itemInfo.showBottom);
        if (circleView != null) {
            setEditorTouchable(itemInfo.isVertical);
            circleView.setAdjustRect(itemInfo.adjustWidth, itemInfo.adjustHeight, rectF);
        }
    }

    private void refreshAutoIcon() {
        MenuBean menuBean = getAutoMenuBean();
        if (menuBean == null) return;
        // Faces present but none inside the area forces the off icon; in every other case the icon
        // follows autoDetect.
        if (isAutoDetectAvailable()) {
            menuBean.iconId = R.drawable.tall_icon_auto_off;
            refreshMenu();
        } else {
            updateAutoIcon();
        }
    }

    // 无人脸时禁用自动识别
    private void disableAutoIfNoFace() {
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        // Absent face data means a null array or a first element that is not positive.
        if (faceData == null || faceData[0] <= 0) {
            setAutoDetect(false);
        }
    }

    private void runAutoDetect() {
        // Does nothing while auto is off. Without face data it marks the request as pending and
        // starts detection type 0, and onDetectComplete reads that flag. With face data it flashes
        // the auto circles for 300 ms.
        pendingAutoDetect = false;
        if (!autoDetect) {
            return;
        }
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        if (faceData == null || faceData[0] <= 0) {
            pendingAutoDetect = true;
            runDetect(0);
            return;
        }
        if (circleView != null) {
            circleView.setShowAutoCircle(true);
            ThreadUtils.postDelayed(() -> circleView.setShowAutoCircle(false), 300L);
        }
    }

    // 根据人脸数据更新多倍区
    private void bindMultiToggleClick() {
        if (multiRenderer == null) return;
        // 多倍区重设
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        Size renderSize = multiRenderer.createSourceFilter().getSize();
        protectAreas.updateFromFaceData(faceData, renderSize.getWidth(), renderSize.getHeight());
    }

    // 添加调整进度条
    private void bindConfirmClick() {
        // Builds the seek bar and attaches the listener only once per showing.
        if (seekBar == null) {
            super.addSeekBarToLayout(seekBar = new AdjustSeekBar(activity, null, true, true));
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    // 无人脸数据时弹出检测框
    private void bindExtraClick() {
        // Opens the detect dialog and hides the circles only when face data is still missing.
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        if (faceData == null || faceData[0] <= 0) {
            hintDialog = createDetectDialog(0);
            setCircleVisible(false);
        }
    }

    // 按当前调整量更新拉伸矩阵
    private void bindCancelClick() {
        if (multiRenderer == null || circleView == null)
            return;

        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
        RoundBaseInfo.EditMatrix matrix = MatrixPool.getInstance().getMatrixById(itemInfo.id);
        if (matrix == null) {
            matrix = itemInfo.matrix;
            MatrixPool.getInstance().addMatrix(itemInfo.matrix);
        }

        float[] renderScale = getMatrixScale(itemInfo);
        float centerX = activity.getFrame().getWidth() * 0.5f;
        float centerY = activity.getFrame().getHeight() * 0.5f;
        matrix.matrix.setScale(renderScale[0], renderScale[1], centerX, centerY);
        activity.commitCurrentEdit();

        if (circleView != null) {
            RectF showRectF = getShowRectF(itemInfo);
            circleView.setAdjustRect((int) renderScale[2], (int) renderScale[3], showRectF);
        }
    }

    // 获取第一个菜单，自动识别
    private MenuBean getAutoMenuBean() {
        // Returns null unless the menu has exactly two entries; callers treat that as "no auto
        // item".
        if (menuList.size() != 2) {
            return null;
        }
        return menuList.get(0);
    }

    // =====================
    // DataEdit
    // =====================

    private void saveCircleState(RoundFreeStretchInfo.ItemInfo itemInfo) {
        if (itemInfo == null || circleView == null) {
            return;
        }
        // 记录方向
        itemInfo.isVertical = isVertical;
        // 记录矩形
        RectF normalizeRectF = circleView.getLineNormalizeRectF();
        itemInfo.left = normalizeRectF.left;
        itemInfo.right = normalizeRectF.right;
        itemInfo.top = normalizeRectF.top;
        itemInfo.bottom = normalizeRectF.bottom;
        // 记录手动调控区
        List<PointF> manualCenters = circleView.getManualCenters();
        List<Float> manualRadiis = circleView.getManualRadiis();
        itemInfo.updateManualCircles(manualCenters, manualRadiis);

        syncAdjustParams(itemInfo);

        if (autoDetect) {
            // 只保留自动识别选中的脸对应的多倍区
            List<Integer> autoFaceIndexs = circleView.getAutoFaceIndexs();
            List<float[]> primaryAreas = new ArrayList<>(protectAreas.getPrimaryAreas());
            List<float[]> secondaryAreas = new ArrayList<>(protectAreas.getSecondaryAreas());
            List<float[]> tertiaryAreas = new ArrayList<>(protectAreas.getTertiaryAreas());
            // The lists are copies, so the filtering never changes the holder's data.
            removeUnmatchedItems(primaryAreas, autoFaceIndexs);
            removeUnmatchedItems(secondaryAreas, autoFaceIndexs);
            removeUnmatchedItems(tertiaryAreas, autoFaceIndexs);
            itemInfo.updateAutoProtect(primaryAreas, secondaryAreas, tertiaryAreas);
        } else {
            itemInfo.clearAutoProtect();
        }
    }

    // 同步 调控区的显示框 和 矩形宽高
    private void syncAdjustParams(RoundFreeStretchInfo.ItemInfo itemInfo) {
        if (itemInfo == null || circleView == null) {
            return;
        }
        // 同步 矩形宽 矩形高
        float[] adjustParams = circleView.getNormalizeSize(); // 宽 高
        itemInfo.adjustWidth = adjustParams[0];
        itemInfo.adjustHeight = adjustParams[1];
        // 同步 显示框
        RectF normalizeRectF = circleView.getLineNormalizeRectF();
        itemInfo.showLeft = normalizeRectF.left;
        itemInfo.showRight = normalizeRectF.right;
        itemInfo.showTop = normalizeRectF.top;
        itemInfo.showBottom = normalizeRectF.bottom;
    }

    private RoundFreeStretchInfo.ItemInfo createItemInfo() {
        EditRound<RoundFreeStretchInfo> editRound = getEditRound();
        // Captures the current overlay state before appending the item to the round, where
        // findLastItemInfo in getCurrentItemInfo will read it.
        RoundFreeStretchInfo.ItemInfo itemInfo = new RoundFreeStretchInfo.ItemInfo(editRound.id);
        saveCircleState(itemInfo);
        editRound.editInfo.addItemInfo(itemInfo);
        return itemInfo;
    }

    // 获取当前调整项，没有则新建
    private RoundFreeStretchInfo.ItemInfo getCurrentItemInfo() {
        // A round with no items gets one created on demand, so callers always receive an item.
        RoundFreeStretchInfo.ItemInfo itemInfo = getEditRound().editInfo.findLastItemInfo();
        return itemInfo == null ? createItemInfo() : itemInfo;
    }

    // 还原轮次
    private void restoreRound(EditRound<RoundFreeStretchInfo> round) {
        // The pool round must exist, because it is dereferenced. Its matrices are swapped in
        // MatrixPool for the snapshot's matrices, then its item list is replaced with the
        // snapshot's.
        EditRound<RoundFreeStretchInfo> freeStretchRound =
                RoundPool.getInstance().findFreeStretchRound(round.id);
        MatrixPool.getInstance().removeMatrices(freeStretchRound.editInfo.getItemInfoMatrices());
        MatrixPool.getInstance().addMatrices(round.editInfo.getItemInfoMatrices());
        freeStretchRound.editInfo.updateItemInfos(round.editInfo.getItemInfos());
    }

    // 还原步骤
    private void restoreFromFuncStep(FuncStep step) {
        // A missing step or round resets the edit round. A snapshot belonging to another round id
        // is ignored, yet the edit is still committed.
        if (step == null || step.round == null) {
            resetEditRound();
        } else if (getEditRound().id == step.round.id) {
            restoreRound(step.castEditRound());
        }
        activity.commitCurrentEdit();
    }

    @Override
    public void onUndo() {
        // After restoring, manual mode is exited and the seek bar, overlay and icons are rebuilt
        // from the restored current item; face detection then runs again.
        restoreFromFuncStep(editSteps.next());

        if (circleView != null) {
            circleView.setManualActive(false);
            setManualMode(0);
        }
        updateUndoRedo();
        resetSeekBarProgress();
        applyItemInfoToView();
        refreshAutoIcon();
        refreshTouchState();
        runDetect(0);
    }

    @Override
    public void onRedo() {
        // Mirrors onUndo but takes the step in the other direction from editSteps.
        restoreFromFuncStep(editSteps.prev());

        if (circleView != null) {
            circleView.setManualActive(false);
            setManualMode(0);
        }
        updateUndoRedo();
        resetSeekBarProgress();
        applyItemInfoToView();
        refreshAutoIcon();
        refreshTouchState();
        runDetect(0);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Reports only when the view was created, because an unopened panel has nothing to
        // summarise.
        if (isViewCreated()) {
            reportBodyHeightSave();
        }
    }

    private boolean hasPendingFaceData() {
        if (BillingManager.getInstance().isVip()) {

        }
        return false;
    }

    // =====================
    // Utils
    // =====================

    private void setManualMode(int mode) {
        // The mode is stored even when the menu does not have two entries. Each mode 0 to 3 sets
        // the manual item's icon and label; any other value is stored but leaves the menu
        // unchanged.
        manualMode = mode;
        if (menuList.size() != 2) {
            return;
        }
        // 第二个菜单，手动
        MenuBean menuBean = menuList.get(1);
        if (menuBean == null) {
            return;
        }
        switch (manualMode) {
            case 0: {
                menuBean.iconId = R.drawable.stretch_manual_close;
                menuBean.name = getString(R.string.menu_free_stretch_manual);
                refreshMenu();
                break;
            }
            case 1: {
                menuBean.iconId = R.drawable.tall_icon_1head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_one);
                refreshMenu();
                break;
            }
            case 2: {
                menuBean.iconId = R.drawable.tall_icon_2head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_two);
                refreshMenu();
                break;
            }
            case 3: {
                menuBean.iconId = R.drawable.tall_icon_3head;
                menuBean.name = getString(R.string.menu_free_stretch_manual_three);
                refreshMenu();
                break;
            }
        }
    }

    private void setAutoDetect(boolean autoDetect) {
        // The icon update needs the overlay, so calling this before initCircleView changes only
        // the field.
        this.autoDetect = autoDetect;
        updateAutoIcon();
        if (circleView != null) {
            circleView.setAutoOn(autoDetect);
        }
    }

    // 计算显示框的归一化位置
    private RectF getShowRectF(RoundFreeStretchInfo.ItemInfo itemInfo) {
        // Width and height come from matrix elements 2 minus 0 and 5 minus 1. Each edge is
        // rescaled from the matrix size to the stretched size, measured from its own side. With
        // width 1000 and stretched width 1250, left 0.2 becomes 0.16 and right 0.8 becomes 1 −
        // 0.2×0.8 = 0.84.
        float[] matrix = activity.getEditMatrix(itemInfo.matrix.id);
        Size size = new Size((int) (matrix[2] - matrix[0]), (int) (matrix[5] - matrix[1]));
        float[] sizes = computeNormalizedSize(itemInfo, size);
        float renderWidth = sizes[0];
        float renderHeight = sizes[1];

        float left = itemInfo.left * size.getWidth() / renderWidth;
        float right = 1 - (1 - itemInfo.right) * size.getWidth() / renderWidth;
        float top = itemInfo.top * size.getHeight() / renderHeight;
        float bottom = 1 - (1 - itemInfo.bottom) * size.getHeight() / renderHeight;
        return new RectF(left, top, right, bottom);
    }

    // =====================
    // UI
    // =====================

    // 刷新菜单
    private void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 刷新自动识别图标
    private void updateAutoIcon() {
        MenuBean menuBean = getAutoMenuBean();
        if (menuBean == null) {
            return;
        }
        // Also skipped without an overlay, so setAutoDetect before initCircleView leaves the icon
        // stale.
        if (circleView == null) {
            return;
        }
        if (autoDetect) {
            menuBean.iconId = R.drawable.tall_icon_auto_on;
        } else {
            menuBean.iconId = R.drawable.tall_icon_auto_off;
        }
        refreshMenu();
    }

    // 初始化调控区
    private void initCircleView() {
        // The first call builds the overlay hidden and full-size in the frame, gives it the frame
        // and render sizes, the orientation and the control listener. Later calls only
        // resynchronize the four sizes.
        if (circleView == null) {
            circleView = new FaceCropView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            circleView.setVisibility(View.GONE);
            activity.getFrame().addView(circleView, params);
            // 设置显示与渲染大小
            Size size = multiRenderer.createSourceFilter().getSize();
            int screenWidth = activity.getFrame().getWidth();
            int screenHeight = activity.getFrame().getHeight();
            circleView.setSizes(screenWidth, screenHeight, size.getWidth(), size.getHeight());
            // 设置方向
            circleView.setVertical(isVertical);
            // 设置调控监听
            circleView.setControlListener(circleControlListener);
        } else {
            // 同步渲染大小
            Size size = multiRenderer.createSourceFilter().getSize();
            circleView.setSizes(activity.getFrame().getWidth(), activity.getFrame().getHeight(), size.getWidth(), size.getHeight());
        }
    }

    // 有人脸但调整区内没有人脸
    private boolean isAutoDetectAvailable() {
        if (circleView == null) {
            return false;
        }
        boolean hasFace = circleView.hasFaceInArea();
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        // True exactly in the case where refreshAutoIcon forces the off icon and onAutoDetectClick
        // refuses to toggle.
        return faceData != null && faceData[0] > 0 && !hasFace;
    }

    // =====================
    // Update UI
    // =====================

    // 显示自动识别圈
    private void showAutoCircles() {
        if (circleView == null) {
            return;
        }
        // Builds the circle rectangles from the face data using PoseUtils' default rectangles.
        float[] bodyLineData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        RectF[] autoRectFs = PoseUtils.getBodyRectsDefault(bodyLineData);
        circleView.setAutoCircleRectFs(autoRectFs);
    }

    // 设置方向
    public void setEditorTouchable(boolean vertical) {
        // Sets the orientation used by the overlay and saved into items, then redraws the menu.
        this.isVertical = vertical;
        if (circleView != null) {
            circleView.setVertical(vertical);
        }
        refreshMenu();
    }

    /**
     * Writes the scale into the current item, rebuilds its matrix and commits it, then notifies
     * the parent and refreshes the blocking flag. Nothing happens without a renderer.
     */
    private void setScale(float scale) {
        if (multiRenderer == null) return;
        RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
        itemInfo.scale = scale;
        bindCancelClick();
        notifyParent();
        refreshTouchState();
    }

    private void setStretching(boolean stretching) {
        if (circleView != null) {
            circleView.setStretching(stretching);
        }
    }

    private boolean dismissHintDialog() {
        // Shows the circles again, which also clears them, whether or not a dialog was open.
        setCircleVisible(true);
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
            return true;
        }
        return false;
    }

    // 移除未选中的脸对应的数据
    private void removeUnmatchedItems(List<?> list, List<Integer> autoFaceIds) {
        for (int i = list.size() - 1; i >= 0; --i) {
            if (!autoFaceIds.contains(i)) {
                list.remove(i);
            }
        }
    }

    @Override
    public boolean isBlocking() {
        return faceEnabled;
    }

    /**
     * Feeds the item's orientation, rectangle and scale as strength, with the given size as the
     * source, into the shared calculator and returns the stretched size.
     */
    private Size computeNaturalSize(RoundFreeStretchInfo.ItemInfo itemInfo, Size imageMatrixSize) {
        StretchParams stretchParams = new StretchParams();
        stretchParams.isVertical = itemInfo.isVertical;
        stretchParams.left = itemInfo.left;
        stretchParams.right = itemInfo.right;
        stretchParams.top = itemInfo.top;
        stretchParams.bottom = itemInfo.bottom;

        stretchCalculator.setParams(stretchParams);
        stretchCalculator.setStrength(itemInfo.scale);
        stretchCalculator.setSourceSize(imageMatrixSize.getWidth(), imageMatrixSize.getHeight());
        stretchCalculator.updateStretchedSize();

        return stretchCalculator.getStretchedSize();
    }

    // =====================
    // Listeners
    // =====================

    // 调整进度条监听
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic updates, such as resetSeekBarProgress, are skipped. The throttle drops
            // ticks, and the scale is progress over max, so 30 of 100 gives 0.3.
            if (!fromUser) return;
            // 限制事件频率
            if (FrameTimer.isTickThrottled()) return;
            // 设置调整值
            float scale = 1f * progress / seekBar.getMax();
            setScale(scale);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Pauses the preview texture, applies the current position at once, leaves manual
            // mode, shows the line and manual circles, syncs the adjust size and runs face
            // detection.
            setStretching(true);
            previewController.pauseTexture();
            setScale(1f * seekBar.getProgress() / seekBar.getMax());
            setManualMode(0);
            if (circleView != null) {
                circleView.setShowLine(true);
                circleView.setShowManualCircle(true);
            }
            RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
            syncAdjustParams(itemInfo);
            runDetect(0);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            setStretching(false);
            saveIfAdjusted(false);
            // The step is pushed when the drag ends (onShown pushed the state before any drag),
            // so undo returns to the state before the drag and redo brings the drag back.
            pushStretchStep();

            // Hides the guides shown at drag start and deactivates manual circle editing.
            if (circleView != null) {
                circleView.setShowLine(false);
                circleView.setShowManualCircle(false);
                circleView.setManualActive(false);
            }
        }
    };

    // 调控区调整监听
    private final FaceCropView.ControlListener circleControlListener = new FaceCropView.ControlListener() {
        @Override
        public void onControlStart() {
            // Moves an adjusted item into a new one before the overlay changes, so the earlier
            // stretch keeps its own rectangle.
            saveIfAdjusted(true);
        }

        @Override
        public void onControlMove() {
        }

        @Override
        public void onControlEnd() {
            // Moves the item again if needed, then stores the final overlay state in the current
            // item and refreshes the auto icon.
            saveIfAdjusted(true);
            RoundFreeStretchInfo.ItemInfo itemInfo = getCurrentItemInfo();
            saveCircleState(itemInfo);
            refreshAutoIcon();
        }
    };

    // 按下时隐藏调控区并切换编辑id，抬起时恢复
    private void toggleTouchToEditor(boolean focus) {
        if (focus) {
            setCircleVisible(false);
            multiRenderer.createSourceFilter().setMatrixId(-1);
            multiRenderer.getLevelsRenderer().setRoundId(-1);
            activity.applyMatrixFor(getCurrentId());
        } else {
            setCircleVisible(true);
            multiRenderer.createSourceFilter().setMatrixId(getCurrentId());
            multiRenderer.getLevelsRenderer().setRoundId(getCurrentId());
            activity.applyMatrixFor(-1);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (multiRenderer == null) {
            return;
        }
        // Only press and release are handled; moves and any other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleTouchToEditor(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleTouchToEditor(false);
        }
    }

    /**
     * Always reports completion, and sends a second event only when at least one item in the
     * current round is adjusted.
     */
    private void reportBodyHeightEdit() {
        EventReporter.reportPlainEvent("manlook_gp_photo",
                "p_body_height_done", "1.1");
        // 此步骤是否被调整
        boolean adjusted = false;
        for (RoundFreeStretchInfo.ItemInfo itemInfo : getEditRound().editInfo.getItemInfos()) {
            if (itemInfo != null && itemInfo.adjusted()) {
                adjusted = true;
                break;
            }
        }
        if (adjusted) {
            EventReporter.reportPlainEvent("manlook_gp_photo",
                    "p_body_height_donewithedit", "1.1");
        }
    }

    private void reportBodyHeightBack() {
        EventReporter.reportPlainEvent("manlook_gp_photo",
                "p_body_height_back", "1.1");
    }

    /**
     * Scans every round in the pool, skipping null rounds and null infos, and stops at the first
     * adjusted item.
     */
    private void reportBodyHeightSave() {
        boolean hasDone = false;
        for (EditRound<RoundFreeStretchInfo> freeStretch : RoundPool.getInstance()
                .getFreeStretchEditRoundList()) {
            if (freeStretch == null) continue;
            RoundBaseInfo editInfo = freeStretch.editInfo;
            if (editInfo == null) continue;
            if (hasDone) break;
            for (RoundFreeStretchInfo.ItemInfo item : ((RoundFreeStretchInfo) editInfo).getItemInfos()) {
                if (item != null && item.adjusted()) {
                    hasDone = true;
                    break;
                }
            }
        }
        if (hasDone) {
            EventReporter.reportPlainEvent("manlook_gp_photo",
                    "p_savewith_body_height", "1.1");
        }
    }

    /**
     * Compares fit rectangles inside the source image for two aspect ratios: the matrix size's
     * ratio and the stretched size's ratio. The scale is the stretched fit over the matrix fit on
     * each axis. Fit rectangles of 1000×1000 and 800×1000, for example, give scale 0.8 × 1.0 and
     * an adjust size of 800×1000.
     */
    private float[] getMatrixScale(RoundFreeStretchInfo.ItemInfo itemInfo) {
        // 原图片尺寸
        Size imageSize = multiRenderer.createSourceFilter().getSize();
        // 渲染矩阵尺寸
        float[] matrix = activity.getEditMatrix(itemInfo.matrix.id);

        Size imageMatrixSize = new Size(
                (int) (matrix[2] - matrix[0]),
                (int) (matrix[5] - matrix[1])
        );

        float[] sizes = computeNormalizedSize(itemInfo, imageMatrixSize);
        float naturalWidth = sizes[0];
        float naturalHeight = sizes[1];
        float naturalRatio = naturalWidth / naturalHeight;

        float renderRatio = (float) imageMatrixSize.getWidth() / imageMatrixSize.getHeight();

        Rect renderDisplayRect = FloatUtils.computeFitRect(
                imageSize.getWidth(), imageSize.getHeight(), renderRatio
        );
        Rect naturalDisplayRect = FloatUtils.computeFitRect(
                imageSize.getWidth(), imageSize.getHeight(), naturalRatio
        );

        float scaleX = (float) naturalDisplayRect.width() / renderDisplayRect.width();
        float scaleY = (float) naturalDisplayRect.height() / renderDisplayRect.height();

        return new float[] { scaleX, scaleY, naturalDisplayRect.width(), naturalDisplayRect.height() };
    }

    @Override
    public void onSaveState() {
        // Skipped until the view exists, because the refresh reaches the activity's popup.
        if (!isViewCreated()) {
            return;
        }
        // 刷新状态
        refreshTouchState();
    }

    private void pushStretchStep() {
        // Stores a copy so that later edits to the pool round leave the step unchanged. With no
        // round, the step holds null, which restoreFromFuncStep treats as a reset.
        EditRound<RoundFreeStretchInfo> editRound =
                RoundPool.getInstance().findFreeStretchRound(getCurrentId());
        EditRound<RoundFreeStretchInfo> copy = editRound != null ? editRound.instanceCopy() : null;
        FuncStep step = new FuncStep(37, copy, EditStatus.selectedBody);
        editSteps.push(step);
        updateUndoRedo();
    }

    private void restoreSingleStep(RoundStep nextCur) {
        if (nextCur == null) return;
        if (nextCur.round != null) {
            EditRound<RoundFreeStretchInfo> round = nextCur.castEditRound();
            // The pool receives a copy, so later edits to it never change the stored step.
            RoundPool.getInstance().addFreeStretchRound(round.instanceCopy());
        }
        if (nextCur.roundImage != null) {
            loadRoundImage(nextCur.roundImage.path,
                    nextCur.roundImage.width, nextCur.roundImage.height);
        }
        previewController.runOnRenderer(() -> {
            if (isActivityGone()) return;
            int[] viewRect = multiRenderer.createSourceFilter().getViewport();
            activity.getTouchHandler().setLayout(viewRect[0], viewRect[1], viewRect[2], viewRect[3], true);
            activity.commitCurrentEdit();
        });
    }

    @Override
    public void onStepChanged(RoundStep step) {
        // Steps of any other edit type are ignored.
        if (step.editType != 37) {
            return;
        }
        restoreSingleStep(step);
        refreshTouchState();
    }

    private float[] computeNormalizedSize(RoundFreeStretchInfo.ItemInfo itemInfo, Size size) {
        // Returns the stretched width and height from computeNaturalSize as floats.
        Size naturalSize = computeNaturalSize(itemInfo, size);
        return new float[]{
                naturalSize.getWidth(),
                naturalSize.getHeight()
        };
    }
}
