/*
 * Drives the face-retouch panel of the image editor: the user picks a retouch menu, then sets a
 * per-face intensity with one of two seek bars, and each finished drag becomes an undoable step.
 * Menu selection sets selectedMenu, may start face detection and reloads the visible bar. Seek bar
 * moves write into the RoundBeautyInfo.PersonBeauty entry of the current EditRound for the face
 * held in the global EditStatus.selectedFace. Releasing the bar pushes a FuncStep snapshot onto
 * editSteps. Rounds live in the shared RoundPool singleton keyed by id, so undo, redo and
 * analytics read and write that pool rather than panel fields.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.DividedMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.BeautyPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBeautyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.FrameSelectView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FaceBeautyPanel 是图片编辑页中的 人脸美化面板
 */
public class FaceBeautyPanel extends FaceDetectPanel<RoundBeautyInfo> {

    /**
     * Built in bindExtraClick during onViewCreated, so it is null before the view exists;
     * refreshMenuState checks for that before notifying.
     */
    private DividedMenuAdapter menuAdapter;
    /**
     * Filled by ListHelper.addRetouchMenus. The id switches in applyIntensity, getIntensity,
     * refreshMenuUsed and onTextChanged handle ids 400-407, 410 and 414; any other id reads as 0
     * and writes nothing.
     */
    private List<MenuBean> menuList;
    /**
     * Assigned from the binding in onViewCreated before bindExtraClick configures it.
     */
    private SmartRecyclerView recyclerView;

    /**
     * Both bars are created lazily by bindCancelClick and detached and nulled by removeSeekBars in
     * onHidden, so each showing of the panel builds fresh bars.
     */
    private AdjustSeekBar normalBar; // 除“整体”调节之外的所有调节都用normalBar
    private AdjustSeekBar skinBar; // “整体”效果调节用skinBar

    /**
     * Set only by menuClickListener and null until the first selection. Callers test it for null
     * before getIntensity and applyIntensity switch on its id.
     */
    private MenuBean selectedMenu;

    /**
     * Recomputed by refreshMenuUsed and exposed through isBlocking.
     */
    private boolean needsPurchase;
    /**
     * Used by restoreFuncStep to reselect the menu id stored in a restored round. If no menu has
     * that id, the current selection stays unchanged.
     */
    private void selectMenuById(int id) {
        if (menuList == null) {
            return;
        }
        for (MenuBean item : menuList) {
            if (item != null && item.id == id) {
                menuAdapter.selectItem(item);
                return;
            }
        }
    }

    /**
     * When scrollBySelect is true the item is brought into view with smartShow, a click event is
     * reported and face data is checked. Otherwise the list only jumps the item to the middle.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, item, scrollBySelect) -> {
        if (scrollBySelect) {
            recyclerView.smartShow(position);
        } else {
            recyclerView.scrollToMiddleQuickly(position);
        }
        selectedMenu = item;
        if (scrollBySelect) {
            EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_click_" + item.innerName,"1.0");
        }

        // Choosing the id-414 menu first commits the pending edit through the activity, then shows
        // the one-time tip.
        if (isSkinMenu(item.id)) {
            showSkinTipOnce();
        }

        // Detection is only attempted on the scrollBySelect path, so programmatic selections never
        // start a capture.
        if (scrollBySelect) {
            generateCurrentId();
        }

        // Runs for every selection so the visible bar always matches the new menu and shows the
        // current face's stored value.
        refreshIntensityBars();

        return true;
    };
    /**
     * Shared by both bars. Live moves only update the stored intensity, while releasing also
     * records an undo step and refreshes menu badges. With a max of 100 and progress 35 the stored
     * value is 0.35.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {
        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // Writes the final value again before pushBeautyStep snapshots the round, so the step
            // holds the released position.
            setIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushBeautyStep();
            refreshMenuState();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            setIntensity(progress / (float) seekBar.getMax());
        }
    };

    public FaceBeautyPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * 返回正在编辑的那张人脸数据，用户从多个可编辑目标中选取编辑对象时编辑的都是这里返回的人脸
     */
    private RoundBeautyInfo.PersonBeauty bindMultiToggleClick() {
        // Finds the PersonBeauty for EditStatus.selectedFace in the current round, or creates and
        // adds one. Even read-only callers such as refreshMenuUsed and refreshIntensityBars
        // therefore add a default entry for the selected face.
        EditRound<RoundBeautyInfo> step = getEditRound();
        RoundBeautyInfo.PersonBeauty data = step.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (data == null) {
            data = new RoundBeautyInfo.PersonBeauty();
            data.targetIndex = EditStatus.selectedFace;
            step.editInfo.addPersonInfo(data);
        }
        return data;
    }

    /**
     * 是否为“整体”效果对应的id
     */
    private boolean isSkinMenu(int menuId) {
        // Also the only id that clearEditRound excludes and that counts as used when non-zero
        // rather than positive.
        return menuId == 414;
    }

    /**
     * 提交当前编辑，首次选择“整体”时提示一次
     */
    private void showSkinTipOnce() {
        // The commit runs on every selection of this menu; only the toast is gated by the
        // persisted EditStatus flag.
        activity.commitCurrentEdit();
        if (!EditStatus.showedBeautySkinTip) {
            EditStatus.setShowedBeautySkinTip();
            ToastUtils.show(getString(R.string.image_beauty_act_entire_tip));
        }
    }

    /**
     * Delegates to releaseDetectIds, which selects the first menu whose id is positive.
     */
    private void backupCurrentId() {
        releaseDetectIds();
    }

    private void bindExtraClick() {
        // Builds the menu data, the adapter and the list setup in one pass. It needs recyclerView
        // already assigned.
        menuList = new ArrayList<>();
        ListHelper.addRetouchMenus(menuList);

        menuAdapter = new DividedMenuAdapter();
        // Divides the screen width minus 20dp by 4.5, so four and a half items fit across. For
        // example, 1080px at density 3 gives (1080 - 60) / 4.5 = 226.67, truncated to 226.
        int itemWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0f)) / 4.5f);
        menuAdapter.setItemWidth(itemWidth);
        menuAdapter.setItemMargin(0);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        menuAdapter.setShowProBadge(true);

        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);

        // Data is set after the adapter is attached, so the first layout already has items.
        menuAdapter.setData(menuList);
    }

    private void bindConfirmClick() {
        // Mole detection uses the current round's output image when there is one, otherwise the
        // original editUri. The detected moles are handed to the renderer's face handler for the
        // current id.
        RoundStep currentRound = activity.getCurrentStep();
        String imagePath = currentRound != null && currentRound.roundImage != null ?
                currentRound.roundImage.path :
                activity.getEditMedia().editUri;
        // Called from the detection callback right after updatePoints, so moles are computed on
        // the freshly updated face points.
        multiRenderer.getFaceHandler().setMoleInfos(activity.getFaceFeature().detectMoles(getCurrentId(), imagePath));
    }

    private void bindCancelClick() {
        // Lazily creates both bars in the activity's bottomBar, each starting invisible and wired
        // to seekBarListener. A bar that already exists is left as is.
        if (normalBar == null) {
            normalBar = new AdjustSeekBar(activity, null, false, true);
            // Zero width and height in ConstraintLayout mean MATCH_CONSTRAINT, so the bar fills
            // the space between multiPersonImage and btnContrast.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
            lp.startToEnd = activity.getBinding().multiPersonImage.getId();
            lp.topToTop = activity.getBinding().multiPersonImage.getId();
            lp.bottomToBottom = activity.getBinding().multiPersonImage.getId();
            lp.endToStart = activity.getBinding().btnContrast.getId();
            normalBar.setVisibility(View.INVISIBLE);
            normalBar.setSeekBarListener(seekBarListener);
            activity.getBinding().bottomBar.addView(normalBar, lp);
        }

        if (skinBar == null) {
            // Same constraints as normalBar, so the two bars overlap. refreshIntensityBars keeps
            // at most one of them visible.
            skinBar = new AdjustSeekBar(activity, null, true, true);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
            lp.startToEnd = activity.getBinding().multiPersonImage.getId();
            lp.topToTop = activity.getBinding().multiPersonImage.getId();
            lp.bottomToBottom = activity.getBinding().multiPersonImage.getId();
            lp.endToStart = activity.getBinding().btnContrast.getId();
            skinBar.setVisibility(View.INVISIBLE);
            skinBar.setSeekBarListener(seekBarListener);
            activity.getBinding().bottomBar.addView(skinBar, lp);
        }
    }

    @Override
    public int getEditType() {
        // The value 2 is also the type stamped on every FuncStep this panel pushes. onStepsChanged
        // and onStepChanged compare against it to ignore other panels' steps.
        return 2;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching; the base class decides where the view goes.
        return BeautyPanelBinding.inflate(inflater, parent, false);
    }

    protected BeautyPanelBinding getBinding() {
        return (BeautyPanelBinding) binding;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Save events are only reported after the view has been created; before that the panel has
        // no menus.
        if (isViewCreated()) {
            reportSaveEvents();
        }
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
        // Shows the face-picking tutorial while rect selection is active, otherwise the retouch
        // tutorial.
        activity.openTutorial(rectSelecting ? Tutorials.FACES : Tutorials.BEAUTIFY_FACE);
    }

    @Override
    protected void onCloseRequest() {
        // Detection levels are reset before the base class handles the close.
        clearFaceDetectCache();
        super.onCloseRequest();
    }

    @Override
    protected void onDetectCancelled() {
        Log.e("qwe123456", "onDetectCancel: 检测取消 ");
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_back","1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        // Done events are reported after the base confirm handling, reading the current edit
        // round.
        reportDoneEvents();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Must be assigned before bindExtraClick, which sets the layout manager and adapter on it.
        recyclerView = getBinding().rvMenus;
        bindExtraClick();
    }

    @Override
    protected void onHidden() {
        // Resyncs the renderer face id, drops both bars, releases the face handler's GL resources,
        // then refreshes menu state. The bars are recreated by the next refreshIntensityBars.
        super.onHidden();
        refreshFaceData();
        removeSeekBars();
        multiRenderer.getFaceHandler().releaseOnGl();
        refreshMenuState();
    }

    @Override
    protected void onShown() {
        // After syncing face data and undo buttons, the first positive-id menu is selected, and
        // detection runs if the current id has no face data yet. The tutorial is shown once.
        super.onShown();
        refreshFaceData();
        updateUndoRedo();
        refreshMenuState();
        backupCurrentId();
        generateCurrentId();
        showTutorialOnce(Tutorials.BEAUTIFY_FACE);
    }

    @Override
    public void onSaveState() {
        // Only refreshes menu flags when views exist, since refreshMenuState notifies the adapter.
        if (isViewCreated()) {
            refreshMenuState();
        }
    }

    @Override
    public void onUndo() {
        // Restores whichever step the stack returns, then resyncs undo buttons, menu badges and
        // the bar so the UI matches the restored values. onRedo does the same with prev().
        restoreFuncStep(editSteps.next());
        updateUndoRedo();
        refreshMenuState();
        refreshIntensityBars();
    }

    @Override
    public void onRedo() {
        restoreFuncStep(editSteps.prev());
        updateUndoRedo();
        refreshMenuState();
        refreshIntensityBars();
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
    }

    @Override
    protected void onMultiToggle(boolean enable) {
        // Both branches end rect selection. Turning the toggle off marks multi-select, commits the
        // edit and reruns the face-count check with autoSelectLarge true.
        rectSelecting = false;
        if (!enable) {
            setMultiSelected(true);
            activity.commitCurrentEdit();
            setEditorTouchable(true);
        } else {
            setMultiSelected(false);
        }
    }

    @Override
    protected void onDetectComplete(boolean manual) {
        // After detection, setEditorTouchable picks between the detect dialog, single-face zoom
        // and the rect selector.
        super.onDetectComplete(manual);
        Log.e("qwe123456", "onDetectFinish: 检测完成 手动检测：" + manual);
        setEditorTouchable(false);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (multiRenderer == null) {
            return;
        }

        // Face id -1 clears the face overlay while the finger is down. Lifting restores the
        // current id, and other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下时不显示任何人脸
            multiRenderer.getFaceHandler().setFaceId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 抬起后恢复当前人脸
            refreshFaceData();
        }
    }

    @Override
    protected FrameSelectView createRectSelector(int category, float[] facesData, boolean autoSelectLarge) {
        // Face rects are converted first, so the base selector is only built when at least one
        // full face block exists.
        RectF[] faceRects = toFaceRects(facesData);
        if (faceRects == null) {
            return null;
        }
        FrameSelectView rectSelector = super.createRectSelector(category, facesData, autoSelectLarge);
        if (rectSelector == null) {
            return null;
        }
        rectSelector.setRects(faceRects);
        return rectSelector;
    }

    /**
     * Each face occupies 568 floats starting at offset o = i * 568. The floats at o+565..o+568 act
     * as a box (x0, y0, x1, y1), and o+561..o+564 are fractions placing the rect inside that box.
     * Integer division drops a trailing partial block, e.g. length 1200 gives 2 faces and ignores
     * the last 64 values.
     */
    private RectF[] toFaceRects(float[] facesData) {
        if (facesData == null) {
            return null;
        }
        // 每张人脸占568个数据
        int facesCount = facesData.length / 568;
        if (facesCount == 0) {
            return null;
        }
        RectF[] faceRects = new RectF[facesCount];
        for (int i = 0; i < facesCount; i++) {
            int o = i * 568;
            int ratio = o + 561;
            int min = o + 565;
            float width = facesData[min + 2] - facesData[min];
            float height = facesData[min + 3] - facesData[min + 1];
            float left = facesData[min] + facesData[ratio] * width;
            float top = facesData[min + 1] + facesData[ratio + 1] * height;
            float right = facesData[min] + facesData[ratio + 2] * width;
            float bottom = facesData[min + 1] + facesData[ratio + 3] * height;
            // The top edge is raised by 10% of the rect height and clamped at 0. For box
            // (100,200,300,400) with fractions (0.1,0.2,0.9,0.8): left 120, top 240, right 280,
            // bottom 360; then top = 240 - 12 = 228.
            float toolbarHeight = 0.1f * (bottom - top);
            top = Math.max(0, top - toolbarHeight);
            faceRects[i] = new RectF(left, top, right, bottom);
        }
        return faceRects;
    }

    @Override
    public void onStepsChanged(RoundStep current, RoundStep last) {
        if (current.editType != 2) {
            return; // 这次撤销不是由人脸编辑产生
        }

        undoRoundStep(current, last);
        refreshMenuState();
    }

    @Override
    public void onStepChanged(RoundStep next) {
        if (next.editType != 2) {
            return; // 这次重做不是由人脸编辑产生
        }

        redoRoundStep(next);
    }

    @Override
    public void onTextChanged(String oldPic) {
        super.onTextChanged(oldPic);
        Set<String> events = new HashSet<>();

        if (isVisible()) {
            for (EditRound<RoundBeautyInfo> round : RoundPool.getInstance().getBeautyRoundList()) {
                if (round == null || round.editInfo == null) {
                    continue;
                }
                for (RoundBeautyInfo.PersonBeauty personBeauty : round.editInfo.personInfos) {
                    for (MenuBean menu : menuList) {
                        boolean hasEffect = false;
                        switch (menu.id) {
                            case 400:
                                hasEffect = personBeauty.smoothIntensity > 0;
                                break;
                            case 401:
                                hasEffect = personBeauty.teethIntensity > 0;
                                break;
                            case 402:
                                hasEffect = personBeauty.eyebagIntensity > 0;
                                break;
                            case 403:
                                hasEffect = personBeauty.nasolabialIntensity > 0;
                                break;
                            case 407:
                                hasEffect = personBeauty.matteIntensity > 0;
                                break;
                            case 414:
                                // Skin counts as applied when non-zero; every other menu only when
                                // positive.
                                hasEffect = personBeauty.skinIntensity != 0;
                                break;
                            case 405:
                                hasEffect = personBeauty.acneIntensity > 0;
                                break;
                            case 406:
                                hasEffect = personBeauty.skinTextureIntensity > 0;
                                break;
                            case 410:
                                hasEffect = personBeauty.evenIntensity > 0;
                                break;
                        }
                        if (hasEffect && menu.pro) {
                            String unlockEventName = "p_paypage_face_beauty_" + menu.innerName + "_unlock";
                            String paypageEventname = "p_paypage_face_beauty_" + menu.innerName + "_unlock_" + oldPic;
                            events.add(unlockEventName);
                            events.add(paypageEventname);
                        }
                    }
                }
            }
        }

        for (String event : events) {
            EventReporter.reportPlainEvent("manlook_gp_photo",event,"1.1");
        }
    }

    @Override
    public boolean isBlocking() {
        // True when refreshMenuUsed last found a pro effect in use without VIP.
        return needsPurchase;
    }

    private void undoRoundStep(RoundStep current, RoundStep last) {
        // The previous round's image is loaded before the current round is deleted from the pool.
        if (last != null && last.roundImage != null) {
            loadRoundImage(last.roundImage.path, last.roundImage.width, last.roundImage.height);
        } else {
            slideDown();
        }
        if (current.round != null) {
            RoundPool.getInstance().deleteBeautyRound(current.round.id);
        }
    }

    private void redoRoundStep(RoundStep current) {
        if (current == null) {
            return;
        }

        if (current.round != null) {
            RoundPool.getInstance().addBeautyRound(current.round.instanceCopy());
        }
        if (current.roundImage != null) {
            loadRoundImage(current.roundImage.path, current.roundImage.width, current.roundImage.height);
        }
    }

    /**
     * 设置当前人脸
     */
    private void applyFuncStep(FuncStep step) {
        // A null step means face 0. Nothing happens when the face is already selected. While
        // hidden, only the global index changes and the renderer and toast are left alone.
        int id = step != null ? step.person : 0;
        if (id == EditStatus.selectedFace) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedFace = id;
            return;
        }
        EditStatus.selectedFace = id;
        updateFaceIndex(id);
        refreshFaceSwitch();
    }

    private void updateFaceIndex(int faceIndex) {
        // Tells the renderer's face handler which face index to work on.
        multiRenderer.getFaceHandler().setFaceIndex(faceIndex);
    }

    private void refreshFaceData() {
        // Pushes the current id to the face handler; onTouchEvent uses -1 instead to hide faces.
        multiRenderer.getFaceHandler().setFaceId(getCurrentId());
    }

    private void releaseDetectIds() {
        // 选中第一个id大于0的菜单
        for (int i = 0; i < menuList.size(); i++) {
            if (menuList.get(i).id > 0) {
                recyclerView.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    private void refreshFaceSwitch() {
        // Face indices are zero-based, so selectedFace 0 is shown as face 1. The view then zooms
        // to that face.
        showToast(true, String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1));
        zoomToIndex(0, EditStatus.selectedFace);
    }

    @Override
    protected void onRectSelected(int index) {
        // Zooms to the picked face unless the id-414 menu is selected, and always tells the
        // renderer the index. A negative or unchanged index stops here. Otherwise the face switch
        // reloads the bar and is pushed as its own undo step.
        super.onRectSelected(index);
        if (clearEditRound()) {
            zoomToIndex(0, index);
        }
        updateFaceIndex(index);
        if (index < 0 || EditStatus.selectedFace == index) {
            return;
        }
        EditStatus.selectedFace = index;
        refreshIntensityBars();
        pushBeautyStep();
        refreshMenuState();
    }

    private boolean clearEditRound() {
        // Returns false with no menu selected, and true for any selected menu except id 414.
        if (selectedMenu == null) {
            return false;
        }
        boolean clearRound = selectedMenu.id != 414;
        return clearRound;
    }

    @Override
    protected EditRound<RoundBeautyInfo> createRound(int id) {
        // Every new round is registered in RoundPool under its id, where pushBeautyStep and
        // restoreRound later find it.
        EditRound<RoundBeautyInfo> beautyRound = new EditRound<>(id);
        beautyRound.editInfo = new RoundBeautyInfo(beautyRound.id);
        RoundPool.getInstance().addBeautyRound(beautyRound);
        return beautyRound;
    }

    @Override
    protected void prepareForId(int id) {
        // Removes any pool round already stored under this id.
        RoundPool.getInstance().deleteBeautyRound(id);
    }

    /**
     * 尝试生成当前人脸数据
     */
    private void generateCurrentId() {
        // Needs a selected menu. A positive first value in the stored face data counts as already
        // detected. Otherwise the whole frame is scanned, since the rect is null.
        if (selectedMenu == null) {
            return;
        }

        float[] data = FaceDataManager.getInstance().getFaceData(getCurrentId());
        if (data != null && data[0] > 0) {
            return;
        }
        Log.e("qwe123456", "checkShowManualIdentify: 人脸检测数据为空，需要检测。");
        detectFaces(null);
    }

    /**
     * 截取当前画面并检测人脸，完成后在主线程回调检测结果
     */
    protected void detectFaces(Rect rect) {
        // When the preview is not ready or there is no renderer, nothing runs and no progress view
        // appears.
        if (previewController != null && previewController.isReady() && multiRenderer != null) {
            showRecognizing(0);
            multiRenderer.createSourceFilter().captureFrameBuffer(new MaskCaptureRenderer.FrameCallback() {
                @Override
                protected void onFrameSized(int textureId, int width, int height) {
                    // Only the result of the type-0 detect decides success; the acne analysis and
                    // the type-2 detect results are not checked. A result of -1 ends detection
                    // with the error path on the UI thread.
                    int result = FaceBeautyPanel.this.activity.getFaceFeature().detect(0, FaceBeautyPanel.this.getCurrentId(), textureId, rect);
                    FaceBeautyPanel.this.activity.getFaceFeature().analyzeAcne(FaceBeautyPanel.this.getCurrentId(), textureId);
                    FaceBeautyPanel.this.activity.getFaceFeature().detect(2, FaceBeautyPanel.this.getCurrentId(), textureId, rect);
                    if (result == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + result);
                        ThreadUtils.runOnUiThread(() -> {
                            if (FaceBeautyPanel.this.isInactive()) {
                                return;
                            }
                            FaceBeautyPanel.this.dismissDetectingView();
                            FaceBeautyPanel.this.onDetectComplete(false);
                        });
                        return;
                    }
                    // On success the face points are updated for the captured frame size, mole
                    // detection runs, and completion is posted to the UI thread. isInactive is
                    // checked again inside the post because the panel can close before it runs.
                    FaceBeautyPanel.this.activity.getFaceFeature().updatePoints(FaceBeautyPanel.this.getCurrentId(), textureId, new Size(width, height));
                    FaceBeautyPanel.this.bindConfirmClick();
                    if (FaceBeautyPanel.this.isInactive()) {
                        return;
                    }
                    ThreadUtils.runOnUiThread(() -> {
                        if (FaceBeautyPanel.this.isInactive()) {
                            return;
                        }
                        FaceBeautyPanel.this.dismissDetectingView();
                        FaceBeautyPanel.this.onDetectComplete(false);
                    });
                }
            });
        }
    }

    private void pushBeautyStep() {
        // Snapshots the current round via instanceCopy and stamps the selected menu id so
        // restoreFuncStep can reselect it. With no round in the pool, the step carries a null
        // round, which restoreFuncStep treats as a reset.
        EditRound<RoundBeautyInfo> round = RoundPool.getInstance().findBeautyRound(getCurrentId());
        round = round != null ? round.instanceCopy() : null;

        // 将本操作所用的Menu的ID保存到EditRound中
        if (round != null && selectedMenu != null) {
            round.editInfo.menuId = selectedMenu.id;
        }

        FuncStep step = new FuncStep(2, round, EditStatus.selectedFace);
        editSteps.push(step);
        updateUndoRedo();
    }

    private void removeSeekBars() {
        // A bar is only nulled when it has a ViewGroup parent; a bar without one keeps its
        // reference.
        if (normalBar != null && normalBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) normalBar.getParent()).removeView(normalBar);
            normalBar = null;
        }
        if (skinBar != null && skinBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) skinBar.getParent()).removeView(skinBar);
            skinBar = null;
        }
    }

    /**
     * 恢复编辑状态
     */
    private void restoreFuncStep(FuncStep step) {
        // The face is switched before round values are restored, so applyFuncStep's zoom and toast
        // refer to the restored face.
        applyFuncStep(step);
        if (step == null || step.round == null) {
            resetEditRound();
        } else {
            EditRound<RoundBeautyInfo> stepRound = step.castEditRound();
            restoreRound(stepRound);
            selectMenuById(stepRound.editInfo.menuId);
        }
        notifyParent();
    }

    /**
     * 将保存的数据更新到RoundPool中对应的round
     */
    private void restoreRound(EditRound<RoundBeautyInfo> filterSetting) {
        // Requires a pool round with the same id, since the lookup result is dereferenced
        // directly. The saved values are copied into that live round via updateBeautyInfo.
        RoundBeautyInfo info = RoundPool.getInstance().findBeautyRound(filterSetting.id).editInfo;
        info.updateBeautyInfo(filterSetting.editInfo);
    }

    private void setEditorTouchable(boolean setEffect) {
        // A null result or a first value of 0 opens the detect dialog. A value above 1 shows the
        // switch button and the rect selector, and setEffect is passed as autoSelectLarge. Any
        // other value hides the button and zooms to the first face; e.g. 1 zooms and 3 shows the
        // selector.
        float[] data = FaceDataManager.getInstance().getFaceResult(getCurrentId());
        boolean hasMultiData = data != null && data[0] > 1;
        if (data == null || data[0] == 0) {
            createDetectDialog(0);
        } else if (!hasMultiData) {
            setButtonVisible(false);
            zoomToFirst(0);
        } else {
            setButtonVisible(true);
            createRectSelector(0, data, setEffect);
        }
    }

    /**
     * 为当前人脸设置所选菜单的强度，intensity为0~1.0
     */
    private void setIntensity(float intensity) {
        // Does nothing until a menu is selected. The entry for the selected face is created if
        // missing, and the parent is notified so the preview updates.
        if (selectedMenu == null) {
            return;
        }
        RoundBeautyInfo.PersonBeauty data = bindMultiToggleClick();
        applyIntensity(data, intensity);
        notifyParent();
    }

    private void applyIntensity(RoundBeautyInfo.PersonBeauty personData, float value) {
        // Only the field for the selected menu changes. Ids outside these cases leave the entry
        // untouched.
        switch (selectedMenu.id) {
            case 400: {
                personData.smoothIntensity = value;
                break;
            }
            case 401: {
                personData.teethIntensity = value;
                break;
            }
            case 402: {
                personData.eyebagIntensity = value;
                break;
            }
            case 403: {
                personData.nasolabialIntensity = value;
                break;
            }
            case 407: {
                personData.matteIntensity = value;
                break;
            }
            case 414: {
                personData.skinIntensity = value;
                break;
            }
            case 405: {
                personData.acneIntensity = value;
                break;
            }
            case 406: {
                personData.skinTextureIntensity = value;
                break;
            }
            case 410: {
                personData.evenIntensity = value;
                break;
            }
        }
    }

    /**
     * 根据menu获取进度条的值
     */
    private float getIntensity(RoundBeautyInfo.PersonBeauty personData) {
        // A null entry or an id outside these cases gives 0, which puts the bar at its start.
        if (personData == null) {
            return 0;
        }
        float value = 0;
        switch (selectedMenu.id) {
            case 400: {
                value = personData.smoothIntensity;
                break;
            }
            case 401: {
                value = personData.teethIntensity;
                break;
            }
            case 402: {
                value = personData.eyebagIntensity;
                break;
            }
            case 403: {
                value = personData.nasolabialIntensity;
                break;
            }
            case 407: {
                value = personData.matteIntensity;
                break;
            }
            case 414: {
                value = personData.skinIntensity;
                break;
            }
            case 405: {
                value = personData.acneIntensity;
                break;
            }
            case 406: {
                value = personData.skinTextureIntensity;
                break;
            }
            case 410: {
                value = personData.evenIntensity;
                break;
            }
        }
        return value;
    }

    /**
     * 刷新菜单的使用状态
     */
    private void refreshMenuState() {
        // Recomputes used flags and needsPurchase before the activity refreshes its pro popup. The
        // adapter is only notified while the panel is visible.
        refreshMenuUsed();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void reportDoneEvents() {
        // Covers only the current edit round. The integer set makes each effect report once even
        // when several faces use it, and the closing event fires when any effect was found. Keys
        // 409, 411, 2200 and 413 only dedupe fields that applyIntensity never writes.
        EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_done","1.1");

        EditRound<RoundBeautyInfo> step = getEditRound();
        Set<Integer> set = new ArraySet<>();
        for (RoundBeautyInfo.PersonBeauty personBeauty : step.editInfo.personInfos) {
            if (personBeauty.smoothIntensity > 0 && !set.contains(400)) {
                set.add(400);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_smooth","1.0");
            }
            if (personBeauty.teethIntensity > 0 && !set.contains(401)) {
                set.add(401);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_teeth","1.0");
            }
            if (personBeauty.eyebagIntensity > 0 && !set.contains(402)) {
                set.add(402);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_eyebag","1.0");
            }
            if (personBeauty.nasolabialIntensity > 0 && !set.contains(403)) {
                set.add(403);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_nasolabial","1.0");
            }
            if (personBeauty.acneIntensity > 0 && !set.contains(405)) {
                set.add(405);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_acne","1.0");
            }
            if (personBeauty.evenIntensity > 0 && !set.contains(410)) {
                set.add(410);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_even","1.0");
            }
            if (personBeauty.skinTextureIntensity > 0 && !set.contains(406)) {
                set.add(406);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_texture","1.0");
            }
            if (personBeauty.matteIntensity > 0 && !set.contains(407)) {
                set.add(407);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_matte","1.0");
            }
            if (personBeauty.highlightIntensity > 0 && !set.contains(409)) {
                set.add(409);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_highlight","1.0");
            }
            if (!set.contains(411)
                    && personBeauty.lipsBrightenIntensity > 0) {
                set.add(411);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_brightlips","1.0");
            }
            if (!set.contains(2200)
                    && personBeauty.eyesBrightenIntensity > 0) {
                set.add(2200);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_brighteye","1.0");
            }
            if (!set.contains(413)
                    && personBeauty.tuningIntensity > 0) {
                set.add(413);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_tuning","1.0");
            }
            if (!set.contains(414)
                    && personBeauty.skinIntensity != 0) {
                set.add(414);
                EventReporter.reportPlainEvent("manlook_gp_photo","p_face_retouch_donewith_skin","1.0");
            }
        }
        if (set.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo","p_face_touchup_donewithedit","1.0");
        }
    }

    private void reportSaveEvents() {
        // Same per-effect dedupe as reportDoneEvents, but across every round in the pool and
        // skipping null rounds or null editInfo.
        List<EditRound<RoundBeautyInfo>> beautyRoundList = RoundPool.getInstance().getBeautyRoundList();
        Set<Integer> set = new ArraySet<>();
        for (EditRound<RoundBeautyInfo> step : beautyRoundList) {
            if (step == null || step.editInfo == null) {
                continue;
            }
            for (RoundBeautyInfo.PersonBeauty personBeauty : step.editInfo.personInfos) {
                if (personBeauty.smoothIntensity > 0 && !set.contains(400)) {
                    set.add(400);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_smooth","1.0");
                }
                if (personBeauty.teethIntensity > 0 && !set.contains(401)) {
                    set.add(401);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_teeth","1.0");
                }
                if (personBeauty.eyebagIntensity > 0 && !set.contains(402)) {
                    set.add(402);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_eyebag","1.0");
                }
                if (personBeauty.nasolabialIntensity > 0 && !set.contains(403)) {
                    set.add(403);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_nasolabial","1.0");
                }
                if (personBeauty.acneIntensity > 0 && !set.contains(405)) {
                    set.add(405);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_acne","1.0");
                }
                if (personBeauty.evenIntensity > 0 && !set.contains(410)) {
                    set.add(410);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_even","1.0");
                }
                if (personBeauty.skinTextureIntensity > 0 && !set.contains(406)) {
                    set.add(406);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_texture","1.0");
                }
                if (personBeauty.matteIntensity > 0 && !set.contains(407)) {
                    set.add(407);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_matte","1.0");
                }
                if (personBeauty.highlightIntensity > 0 && !set.contains(409)) {
                    set.add(409);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_highlight","1.0");
                }
                if (!set.contains(411)
                        && personBeauty.lipsBrightenIntensity > 0) {
                    set.add(411);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_brightlips","1.0");
                }
                if (!set.contains(2200)
                        && personBeauty.eyesBrightenIntensity > 0) {
                    set.add(2200);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_brighteye","1.0");
                }
                if (!set.contains(413)
                        && personBeauty.tuningIntensity > 0) {
                    set.add(413);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_tuning","1.0");
                }
                if (!set.contains(414)
                        && personBeauty.skinIntensity != 0) {
                    set.add(414);
                    EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch_skin","1.0");
                }
            }
        }
        if (set.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo","p_savewith_face_retouch","1.0");
        }
    }

    private void refreshIntensityBars() {
        // Bars are created first, so they exist even after onHidden removed them. No menu or id
        // 408 hides both bars. Otherwise one bar is shown, the other hidden, and progress is the
        // stored value times max, truncated: 0.357 with max 100 gives 35.
        bindCancelClick();
        if (selectedMenu == null || selectedMenu.id == 408) {
            normalBar.setVisibility(View.INVISIBLE);
            skinBar.setVisibility(View.INVISIBLE);
        } else {
            AdjustSeekBar bar;
            if (isSkinMenu(selectedMenu.id)) {
                bar = skinBar;
                normalBar.setVisibility(View.INVISIBLE);
            } else {
                bar = normalBar;
                skinBar.setVisibility(View.INVISIBLE);
            }
            bar.setVisibility(View.VISIBLE);

            RoundBeautyInfo.PersonBeauty personData = bindMultiToggleClick();
            bar.setProgress((int) (getIntensity(personData) * bar.getMax()));
        }
    }

    /**
     * 更新各菜单的使用状态以及是否需要购买，返回是否有任何效果被使用
     */
    private boolean refreshMenuUsed() {
        // The first loop sets each menu's used flag from the selected face only. The second scans
        // every face of every pool round. An id of -1 returns false with needsPurchase cleared.
        needsPurchase = false;
        if (getCurrentId() == -1) {
            return false;
        }
        boolean isUsed = false;
        for (MenuBean menu : menuList) {
            menu.used = false;
            if (menu.id == 400) {
                menu.used = bindMultiToggleClick().smoothIntensity > 0;
            } else if (menu.id == 405) {
                menu.used = bindMultiToggleClick().acneIntensity > 0;
            } else if (menu.id == 410) {
                menu.used = bindMultiToggleClick().evenIntensity > 0;
            } else if (menu.id == 406) {
                menu.used = bindMultiToggleClick().skinTextureIntensity > 0;
            } else if (menu.id == 402) {
                menu.used = bindMultiToggleClick().eyebagIntensity > 0;
            } else if (menu.id == 403) {
                menu.used = bindMultiToggleClick().nasolabialIntensity > 0;
            } else if (menu.id == 407) {
                menu.used = bindMultiToggleClick().matteIntensity > 0;
            } else if (menu.id == 401) {
                menu.used = bindMultiToggleClick().teethIntensity > 0;
            } else if (menu.id == 414) {
                menu.used = bindMultiToggleClick().skinIntensity != 0;
            }
            // A pro effect on the current face without VIP marks the panel as blocking.
            if (menu.used && menu.pro && !BillingManager.getInstance().isVip()) {
                needsPurchase = true;
            }

            isUsed = isUsed || menu.used;
        }

        for (EditRound<RoundBeautyInfo> round : RoundPool.getInstance().getBeautyRoundList()) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (RoundBeautyInfo.PersonBeauty personBeauty : round.editInfo.personInfos) {
                for (MenuBean menu : menuList) {
                    boolean menuNow = false;
                    if (menu.id == 400) {
                        menuNow = personBeauty.smoothIntensity > 0;
                    } else if (menu.id == 405) {
                        menuNow = personBeauty.acneIntensity > 0;
                    } else if (menu.id == 410) {
                        menuNow = personBeauty.evenIntensity > 0;
                    } else if (menu.id == 406) {
                        menuNow = personBeauty.skinTextureIntensity > 0;
                    } else if (menu.id == 402) {
                        menuNow = personBeauty.eyebagIntensity > 0;
                    } else if (menu.id == 403) {
                        menuNow = personBeauty.nasolabialIntensity > 0;
                    } else if (menu.id == 407) {
                        menuNow = personBeauty.matteIntensity > 0;
                    } else if (menu.id == 401) {
                        menuNow = personBeauty.teethIntensity > 0;
                    } else if (menu.id == 414) {
                        menuNow = personBeauty.skinIntensity != 0;
                    }

                    // Equivalent to isUsed = isUsed || menuNow, so the result is true when any
                    // face in any round has an effect.
                    if (!menuNow && !isUsed) {
                        isUsed = false;
                    } else {
                        isUsed = true;
                    }

                    // Once needsPurchase is true this branch is skipped, so it stays true. The
                    // final value is true when any pro effect is in use anywhere without VIP.
                    if (!needsPurchase && menuNow) {
                        if (menu.pro && !BillingManager.getInstance().isVip()) {
                            needsPurchase = true;
                        } else {
                            needsPurchase = false;
                        }
                    }
                }
            }
        }

        return isUsed;
    }

    private void clearFaceDetectCache() {
        // Calls applyLevel for the current id with each of 0, 2, 3 and 4 before the panel closes.
        activity.getFaceFeature().applyLevel(getCurrentId(), 0);
        activity.getFaceFeature().applyLevel(getCurrentId(), 2);
        activity.getFaceFeature().applyLevel(getCurrentId(), 3);
        activity.getFaceFeature().applyLevel(getCurrentId(), 4);
    }
}
