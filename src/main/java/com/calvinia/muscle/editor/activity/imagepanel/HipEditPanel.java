/*
 * Runs a hip-editing panel with two menu modes. Menu 2010 edits an auto info tied to the selected
 * body, and menu 2011 edits a manual info shaped by a draggable transform view; a seek bar writes
 * intensity into the matching info of the current EditRound held in RoundPool. Releasing the seek
 * bar, ending a shape drag or picking a new body pushes a FuncStep snapshot onto editSteps, and
 * undo/redo merge a snapshot back into the pooled round. EditStatus.selectedBody is global state
 * shared with the rect selector and the step records. The seek bar and shape view are built when
 * the panel finishes showing and torn down on close.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.collection.ArraySet;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditHipBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;
import com.calvinia.muscle.editor.model.image.RoundHipInfo.AutoInfo;
import com.calvinia.muscle.editor.model.image.RoundHipInfo.ManualInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.TransformControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The RoundHipInfo type argument makes getEditRound, createRound and the step callbacks of
 * FaceDetectPanel work on hip rounds.
 */
public class HipEditPanel extends FaceDetectPanel<RoundHipInfo> {

    /**
     * Created in addSeekBarToLayoutOnShow and set to null on close; updateSeekBarProgress
     * dereferences it without a check.
     */
    private AdjustSeekBar seekBar;
    private MenuAdapter menuAdapter;
    /**
     * Stays null until a menu item is picked; while it is null the seek bar is hidden and
     * setHipIntensity does nothing.
     */
    private MenuBean selectedMenu;
    private List<MenuBean> menuBeans;
    private SmartRecyclerView recyclerView;
    /**
     * Cached by refreshMenuUsage from computeMenuUsage and returned by isBlocking.
     */
    private boolean menuUsed;

    /**
     * Created once per show in backupCurrentIdOnShow, added to the activity frame and removed in
     * clearHipShape; it is visible only while menu 2011 is selected.
     */
    private TransformControlView hipShapeView;


    /**
     * For menu 2010 the body data is checked, and if the last manual info was adjusted a fresh one
     * is started; the seek bar, the image view and the shape are then synced to the new menu.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, item, fromUser) -> {
        selectedMenu = item;
        if (item.id == 2010) {
            updateAutoHipView();
            bindCancelClick();
        }
        updateSeekBarProgress();
        updateHipButtonVisibility();
        updateShapeVisibility();
        return true;
    };
    // 调整进度
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Maps the slider to a 0..1 ratio, e.g. progress 35 with a max of 100 gives 0.35; each
            // change is applied live, but no step is pushed yet.
            float progressF = progress / (float) seekBar.getMax();
            setHipIntensity(progressF);
        }

        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {

        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // One undo step per drag, pushed on release rather than on every progress change.
            pushHipStep();
            refreshMenuUsage();
        }
    };
    // 臀部框可调整
    private final TransformControlView.ControlListener shapeControlListener = new TransformControlView.ControlListener() {
        @Override
        public void onStart() {
            // Touching the shape appends a new manual info if the last one is already adjusted, so
            // each drag can edit its own entry.
            bindCancelClick();
        }

        @Override
        public void onChange() {

        }

        @Override
        public void onEnd() {
            // The final shape geometry is written into the last manual info first, so the pushed
            // step holds the dragged position.
            releaseDetectIds();
            pushHipStep();
        }
    };

    public HipEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        // The same 13 tags the FuncStep in pushHipStep and filters onStepChanged and
        // onStepsChanged.
        return 13;
    }

    @Override
    public void onTextChanged(String hiPath) {
        super.onTextChanged(hiPath);
        Set<String> usedList = new HashSet<>();
        if (isVisible()) {
            List<EditRound<RoundHipInfo>> rounds = RoundPool.getInstance().getHipRoundList();
            for (EditRound<RoundHipInfo> round : rounds) {
            }
        }
        // The Set sends each collected name at most once.
        for (String usedName : usedList) {
            EventReporter.reportPlainEvent("manlook_gp_photo", usedName, "1.1");
        }
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        // The seek bar and the shape are removed and nulled, usage is refreshed and the renderer
        // is pointed at the current round, all before its GL resources are released.
        removeSeekBarFromLayout();
        clearHipShape();
        refreshMenuUsage();
        saveHipShapeState();
        multiRenderer.getSepiaRenderer().releaseOnGl();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initRecyclerView();
        initMenuList();
    }

    /**
     * Casts the shared binding to the hip layout; this holds only because createBinding inflates
     * PanelEditHipBinding.
     */
    protected PanelEditHipBinding clearMultiClickListener() {
        return (PanelEditHipBinding) binding;
    }

    @Override
    protected View getCancelView() {
        return clearMultiClickListener().cancelButton;
    }

    @Override
    protected View getConfirmView() {
        return clearMultiClickListener().doneButton;
    }

    @Override
    protected View getExtraView() {
        return clearMultiClickListener().tutorialButton;
    }

    @Override
    public void onSaveState() {
        // Only refreshes once the views exist.
        if (isViewCreated()) {
            refreshMenuUsage();
        }
    }

    @Override
    public void onUndo() {
        super.onUndo();
        // Undo takes editSteps.next() while redo takes editSteps.prev(); the step is restored into
        // the pool, then the seek bar is re-read from the info and the shape from the last manual
        // info.
        FuncStep step = editSteps.next();
        restoreHipState(step);
        updateUndoRedo();
        refreshMenuUsage();
        updateSeekBarProgress();
        syncShapeToInfo();
        notifyParent();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        FuncStep step = editSteps.prev();
        restoreHipState(step);
        updateUndoRedo();
        refreshMenuUsage();
        updateSeekBarProgress();
        syncShapeToInfo();
        notifyParent();
    }

    @Override
    protected void onShowComplete() {
        // The seek bar and the shape view are created before menu 2010 is selected, since the
        // selection listener reaches updateSeekBarProgress, which dereferences seekBar.
        super.onShowComplete();
        addSeekBarToLayoutOnShow();
        backupCurrentIdOnShow();
        updateMultiIcon(1);
        updateUndoRedo();
        saveHipShapeState();
        generateCurrentIdOnShow();
        runDetect(1);
        showTutorialOnce(Tutorials.HIP);
    }

    @Override
    public void onApply() {
        // When visible, apply and pause flush the current shape geometry into the last manual
        // info.
        if (!isVisible()) return;
        if (hipShapeView != null) {
            releaseDetectIds();
        }
    }

    @Override
    public void onPause() {
        if (!isVisible()) return;
        if (hipShapeView != null) {
            releaseDetectIds();
        }
    }

    @Override
    public void onStart() {
        if (!isVisible()) return;
        // Start and stop may append a new manual info if the last one is already adjusted.
        bindCancelClick();
    }

    @Override
    public void onStop() {
        if (!isVisible()) return;
        bindCancelClick();
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        // While a rect selection is active, the body tutorial opens instead of the hip one.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.HIP);
    }

    @Override
    public boolean isBlocking() {
        return menuUsed;
    }

    @Override
    protected String getRecognitionFailText(int index) {
        return getString(R.string.no_body_tip);
    }

    // ---------------------------------- 内部方法 ----------------------------------

    @Override
    protected void onMultiToggle(boolean isSelected) {
        // A second toggle turns multi-selection off; otherwise the current edit is committed and a
        // rect selector is built over the body data with the true flag.
        if (isSelected) {
            deselectMulti();
            return;
        }
        float[] manyBodyInfo = FaceDataManager.getInstance().getBodyData(getCurrentId());
        activity.commitCurrentEdit();
        createRectSelector(1, manyBodyInfo, true);
    }

    @Override
    protected void onDetectComplete(boolean hasFace) {
        // Image-view visibility is updated first, then the no-body dialog check runs.
        updateHipControlVisibility();
        updateAutoHipView();
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_hip_back", "1.1.0");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportHipDone();
    }

    @Override
    protected void onRectSelected(int selectedBody) {
        // Only a non-negative index that differs from the current body changes state; picking the
        // same body again pushes no step.
        if (selectedBody >= 0 && EditStatus.selectedBody != selectedBody) {
            EditStatus.selectedBody = selectedBody;
            updateSeekBarProgress();
            refreshMenuUsage();
            pushHipStep();
        }
    }

    @Override
    protected EditRound<RoundHipInfo> createRound(int currentId) {
        // The new round is registered in the pool, so findHipRound(currentId) returns it later.
        EditRound<RoundHipInfo> round = new EditRound<>(currentId);
        RoundHipInfo hipInfo = new RoundHipInfo(currentId);
        round.editInfo = hipInfo;
        RoundPool.getInstance().addHipRound(round);
        return round;
    }

    @Override
    protected void prepareForId(int id) {
        // Drops any pooled hip round for this id before the base prepares it.
        RoundPool.getInstance().deleteHipRound(id);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup viewGroup) {
        return PanelEditHipBinding.inflate(inflater, viewGroup, false);
    }

    @Override
    protected void resetEditRound() {
        // Only the geometry of the last manual info is set here, from the shape's original
        // position; its intensities are not touched.
        super.resetEditRound();
        RoundHipInfo.ManualInfo manualInfo = currentManualInfo();
        TransformControlView.ButtPosition buttPosition = hipShapeView.getOriginalPos();
        manualInfo.centerX = buttPosition.x;
        manualInfo.centerY = buttPosition.y;
        manualInfo.radian = buttPosition.rotation;
        manualInfo.width = buttPosition.width;
        manualInfo.height = buttPosition.height;
    }

    private void updateAutoHipView() {
        float[] manyBodyInfo = FaceDataManager.getInstance().getBodyData(getCurrentId());
        // The dialog opens only when body data exists and its first element is not positive (zero,
        // negative or NaN all pass !(x > 0)); it highlights the second menu child at 0.9f.
        if (manyBodyInfo != null && !(manyBodyInfo[0] > 0)) {
            activity.commitCurrentEdit();
            highlightView(createDetectDialog(1), recyclerView.getChildAt(1), 0.9f);
        }
    }

    private void updateHipControlVisibility() {
        float[] manyBodyInfo = FaceDataManager.getInstance().getBodyData(getCurrentId());
        // Uses a stricter bound than updateAutoHipView: null data or a first element of 1 or less
        // hides the image view, and only above 1 is a rect selector built, with the false flag.
        if (manyBodyInfo == null || manyBodyInfo[0] <= 1) {
            activity.getImageView().setVisibility(View.GONE);
        } else {
            activity.getImageView().setVisibility(View.VISIBLE);
            createRectSelector(1, manyBodyInfo, false);
        }
    }

    private void saveHipShapeState() {
        // Sets the round the sepia renderer draws; onTouchEvent sets it to -1 while pressed and
        // back to this id on release.
        multiRenderer.getSepiaRenderer().setRoundId(getCurrentId());
    }

    private void updateGuideLines() {
        if (isActivityGone() || hipShapeView == null) {
            return;
        }
        // Guide lines show only while the seek bar is idle, the image view is not selected and
        // contrast is not pressed.
        boolean showLines = !seekBar.isTracking()
                && !activity.getImageView().isSelected()
                && !activity.isContrastPressed();
        hipShapeView.setShowGuidLines(showLines);
    }

    private void updateShapeVisibility() {
        if (hipShapeView != null) {
            // Only the manual menu, id 2011, shows the shape.
            boolean manuallySelected = selectedMenu != null && selectedMenu.id == 2011;
            hipShapeView.setVisibility(manuallySelected ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshMenuUsage() {
        menuUsed = computeMenuUsage();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            // Redraws the menu so the used flags set in computeMenuUsage show up.
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void updateHipButtonVisibility() {
        // Null or manual menu hides the image view with INVISIBLE, keeping its layout space; the
        // auto menu shows it only when the first body-data element exceeds 1.
        if (selectedMenu == null || selectedMenu.id == 2011) {
            activity.getImageView().setVisibility(View.INVISIBLE);
        } else {
            float[] manyBodyInfo = FaceDataManager.getInstance().getBodyData(getCurrentId());
            boolean hasHip = manyBodyInfo != null && manyBodyInfo[0] > 1;
            activity.getImageView().setVisibility(hasHip ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            if (selectedMenu.id == 2011) {
                RoundHipInfo.ManualInfo manualInfo = currentManualInfo();
                // E.g. an intensity of 0.35 with a max of 100 gives 35; the int cast truncates, so
                // 0.999 gives 99.
                int sliderProgress = (int) (manualInfo.leftIntensity * seekBar.getMax());
                seekBar.setProgress(sliderProgress, false);
            } else {
                RoundHipInfo.AutoInfo autoInfo = currentAutoInfo();
                int sliderProgress = (int) (autoInfo.leftIntensity * seekBar.getMax());
                seekBar.setProgress(sliderProgress, false);
            }
        }
    }

    private void releaseDetectIds() {
        // currentManualInfo can itself append a manual info when the round has none.
        ManualInfo manualInfo = currentManualInfo();
        applyShapeToInfo(manualInfo);
        notifyParent();
    }

    private void addSeekBarToLayoutOnShow() {
        // Built at most once per show; close sets it to null, so reopening builds a new one.
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void backupCurrentIdOnShow() {
        if (hipShapeView == null) {
            FrameLayout frame = activity.getFrame();
            // The shape view takes the frame's size at this moment and stays invisible until the
            // manual menu is picked.
            Size frameSize = new Size(frame.getWidth(), frame.getHeight());
            hipShapeView = new TransformControlView(activity);
            hipShapeView.setTransformHelper(activity.getTouchHandler());
            hipShapeView.bindTransformView();
            hipShapeView.resetControls();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameSize.getWidth(), frameSize.getHeight());
            frame.addView(hipShapeView, params);
            hipShapeView.setVisibility(View.INVISIBLE);
            hipShapeView.setOnControlListener(shapeControlListener);
        }
    }

    // 默认选中自动菜单
    private void generateCurrentIdOnShow() {
        if (menuAdapter != null) {
            menuAdapter.trySelectById(2010);
        }
    }

    private void bindCancelClick() {
        // An untouched manual info is reused, so repeated touches without a change do not pile up
        // entries.
        ManualInfo manualInfo = currentManualInfo();
        if (manualInfo.adjusted()) {
            bindConfirmClick();
            updateSeekBarProgress();
        }
    }

    // 按当前变形框新增一个手动信息
    private ManualInfo bindConfirmClick() {
        // The new entry takes the shape geometry and is appended, so the next currentManualInfo
        // call, which finds the last entry, returns it.
        EditRound<RoundHipInfo> currentRound = getEditRound();
        ManualInfo manualInfo = new ManualInfo();
        applyShapeToInfo(manualInfo);
        currentRound.editInfo.addManualInfo(manualInfo);
        return manualInfo;
    }

    private void removeSeekBarFromLayout() {
        // The base removes the view first; only then is the field cleared.
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    // 移除臀部变形框
    private void clearHipShape() {
        if (hipShapeView != null) {
            activity.getFrame().removeView(hipShapeView);
            hipShapeView = null;
        }
    }

    private void reportHipDone() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_hip_done", "1.1.0");
        // The done event is always sent; the auto and manual events are sent at most once each,
        // and the combined event only if either fired.
        EditRound<RoundHipInfo> round = RoundPool.getInstance().findHipRound(getCurrentId());
        if (round == null) {
            return;
        }
        boolean hasEdit = false;
        for (AutoInfo info : round.editInfo.autoInfos) {
            if (info.adjusted()) {
                hasEdit = true;
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_hip_donewith_auto", "1.1.0");
                break;
            }
        }
        for (ManualInfo info : round.editInfo.manualInfos) {
            if (info.adjusted()) {
                hasEdit = true;
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_hip_donewith_manual", "1.1.0");
                break;
            }
        }
        if (hasEdit) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_hip_donewithedit", "1.1.0");
        }
    }

    // 当前编辑的目标
    private AutoInfo currentAutoInfo() {
        EditRound<RoundHipInfo> currentRount = getEditRound();
        // Finds or creates the auto info for the selected body; a created one is added to the
        // round, so later lookups return the same object.
        AutoInfo autoInfo = currentRount.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            currentRount.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    // 当前编辑的目标
    private ManualInfo currentManualInfo() {
        EditRound<RoundHipInfo> round = getEditRound();
        // Uses the last manual info and creates one from the shape when the list is empty.
        ManualInfo manualInfo = round.editInfo.findLastManualInfo();
        if (manualInfo == null) {
            manualInfo = bindConfirmClick();
        }
        return manualInfo;
    }

    private void initMenuList() {
        // The capacity of 2 is only a hint; ListHelper adds the actual items.
        menuBeans = new ArrayList<>(2);
        ListHelper.addHipMenus(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowProBadge(true);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Turning off change animations stops items cross-fading on each notifyDataSetChanged.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
    }

    private void initRecyclerView() {
        recyclerView = clearMultiClickListener().menuList;
    }

    // ---------------------------------- Step ----------------------------------//

    private void pushHipStep() {
        // The step holds an instanceCopy rather than the pooled object; when no round exists the
        // step stores null, and restoring it resets the edit round.
        EditRound<RoundHipInfo> currentRound = RoundPool.getInstance().findHipRound(getCurrentId());
        if (currentRound != null) currentRound = currentRound.instanceCopy();
        FuncStep step = new FuncStep(13, currentRound, EditStatus.selectedBody);
        editSteps.push(step);
        updateUndoRedo();
    }

    private boolean computeMenuUsage() {
        if (menuBeans == null) {
            return false;
        }
        // Each menu's used flag is reset, then set: auto when the current round has an adjusted
        // auto info for the selected body, manual when any manual info of the current round is
        // adjusted.
        List<EditRound<RoundHipInfo>> rounds = RoundPool.getInstance().getHipRoundList();
        // 存在一个，就标记使用
        List<AutoInfo> autoInfoList = new ArrayList<>();// 所有的
        List<ManualInfo> currentMaunList = new ArrayList<>();// 当前的
        List<AutoInfo> currentAutoList = new ArrayList<>();// 当前的
        for (EditRound<RoundHipInfo> round : rounds) {
            autoInfoList.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                currentMaunList.addAll(round.editInfo.manualInfos);
                currentAutoList.addAll(round.editInfo.autoInfos);
            }
        }
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            if (menuBean.id == 2010) {
                for (AutoInfo autoInfo : currentAutoList) {
                    if (autoInfo.targetIndex == EditStatus.selectedBody && autoInfo.adjusted()) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            } else {
                for (ManualInfo manualInfo : currentMaunList) {
                    if (manualInfo.adjusted()) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void syncShapeToInfo() {
        // The reverse of applyShapeToInfo: the last manual info's geometry is pushed into the
        // shape view.
        if (hipShapeView == null) return;
        RoundHipInfo.ManualInfo manualInfo = currentManualInfo();
        TransformControlView.ButtPosition buttPos = new TransformControlView.ButtPosition();
        buttPos.x = manualInfo.centerX;
        buttPos.y = manualInfo.centerY;
        buttPos.rotation = manualInfo.radian;
        buttPos.width = manualInfo.width;
        buttPos.height = manualInfo.height;
        hipShapeView.setButtPos(buttPos);
    }

    private void restoreHipStep(FuncStep hipStep) {
        // A null step means body 0; while hidden, only selectedBody changes, and while visible a
        // switch tip is also shown.
        int index = hipStep != null ? hipStep.person : 0;
        if (index == EditStatus.selectedBody) return;
        if (!isVisible()) {
            EditStatus.selectedBody = index;
            return;
        }
        EditStatus.selectedBody = index;
        showSwitchTip(1);
    }

    private void restoreHipState(FuncStep hipStep) {
        restoreHipStep(hipStep);
        // A step without a round resets the edit round; otherwise its infos are merged into the
        // pooled round.
        if (hipStep == null || hipStep.round == null) {
            resetEditRound();
        }
        else {
            EditRound<RoundHipInfo> round = hipStep.castEditRound();
            mergeRound(round);
        }
    }

    private void mergeRound(EditRound<RoundHipInfo> round) {
        // Updates the pooled round with the same id in place rather than replacing it in the pool.
        EditRound<RoundHipInfo> realRound = RoundPool.getInstance().findHipRound(round.id);
        realRound.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        realRound.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    private void restoreRoundSteps(RoundStep steps, RoundStep next) {
        // The image of the newer step is loaded, or the panel slides down when there is none; then
        // the old step's hip round is removed from the pool.
        RoundStep.RoundImage roundImage = next == null ? null : next.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (steps.round != null) {
            RoundPool.getInstance().deleteHipRound(steps.round.id);
        }
    }

    private void restoreRoundStep(RoundStep step) {
        // A copy of the step's round is put back into the pool before its image is reloaded.
        if (step.round != null) {
            EditRound<RoundHipInfo> round = step.castEditRound();
            RoundPool.getInstance().addHipRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    // 应用已调整好的变形框到参数
    private void applyShapeToInfo(ManualInfo manualInfo) {
        // Without the shape or the renderer, the info is left unchanged.
        if (hipShapeView == null || multiRenderer == null) {
            return;
        }
        TransformControlView.ButtPosition buttPos = hipShapeView.getButtPos();
        manualInfo.centerX = buttPos.x;
        manualInfo.centerY = buttPos.y;
        manualInfo.width = buttPos.width;
        manualInfo.height = buttPos.height;
        manualInfo.radian = buttPos.rotation;
    }

    private void setHipIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        // A single slider drives both sides, so left and right always get the same value.
        if (selectedMenu.id == 2011) {
            ManualInfo manualInfo = currentManualInfo();
            manualInfo.leftIntensity = intensity;
            manualInfo.rightIntensity = intensity;
        } else {
            AutoInfo autoInfo = currentAutoInfo();
            autoInfo.leftIntensity = intensity;
            autoInfo.rightIntensity = intensity;
        }
        notifyParent();
    }

    @Override
    public void onStepChanged(RoundStep oldStep) {
        // Steps of other edit types are ignored.
        if (oldStep.editType != 13) {
            return;
        }
        restoreRoundStep(oldStep);
        refreshMenuUsage();
    }

    @Override
    public void onStepsChanged(RoundStep oldSteps, RoundStep newSteps) {
        if (oldSteps.editType != 13) {
            return;
        }
        restoreRoundSteps(oldSteps, newSteps);
        refreshMenuUsage();
    }

    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            recordHipUsage();
        }
    }

    private void recordHipUsage() {
        List<EditRound<RoundHipInfo>> rounds = RoundPool.getInstance().getHipRoundList();
        if (rounds == null) {
            return;
        }
        // Tracks which mode events were sent so each fires at most once across all rounds; unlike
        // reportHipDone, this checks for non-zero intensity in every round, not adjusted().
        ArraySet<Integer> ids = new ArraySet<>(5);
        for (EditRound<RoundHipInfo> round : rounds) {
            if (!ids.contains(2010)) {
                for (AutoInfo autoInfo : round.editInfo.autoInfos) {
                    // Float.compare also counts -0.0 and NaN as non-zero, since it orders -0.0
                    // below 0.0.
                    if (Float.compare(autoInfo.leftIntensity, 0) != 0
                            || Float.compare(autoInfo.rightIntensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_hip_auto", "1.1.0");
                        ids.add(2010);
                        break;
                    }
                }
            }
            if (!ids.contains(2011)) {
                for (ManualInfo manualInfo : round.editInfo.manualInfos) {
                    if (Float.compare(manualInfo.leftIntensity, 0) != 0
                            || Float.compare(manualInfo.rightIntensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_hip_manual", "1.1.0");
                        ids.add(2011);
                        break;
                    }
                }
            }
        }
        if (ids.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_hip", "1.1.0");
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only DOWN and UP are handled: on press the renderer gets round id -1, and on release the
        // current id comes back; guide lines are updated both times.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuideLines();
            multiRenderer.getSepiaRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuideLines();
            multiRenderer.getSepiaRenderer().setRoundId(getCurrentId());
        }
    }
}
