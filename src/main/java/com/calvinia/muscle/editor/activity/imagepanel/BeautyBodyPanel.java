/*
 * Runs the body-shaping editor panel: a horizontal menu of three body modes plus an intensity seek
 * bar edit the settings of one detected person, chosen by EditStatus.selectedBody, inside a
 * RoundBeautyBodyInfo round kept in RoundPool. A menu tap or a finished drag writes the mode and
 * intensity into that person's entry, then pushes a FuncStep snapshot of the round so undo and
 * redo can restore both the data and the selected person. Body detection runs on a captured frame
 * through the activity's face feature, and its result decides whether to show selection
 * rectangles, zoom to the single body or open a detect dialog. onViewCreated must build the menu
 * before onShown, which creates the seek bar that updateSeekBar needs; onHidden releases it again.
 * Menu state is also checked across every round in the pool to decide whether the panel blocks for
 * an unlock, and analytics events are sent on cancel, confirm, hide and text change.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.calvinia.muscle.editor.binding.BeautyBodyPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.body.effect.MaskCaptureRenderer;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bound to RoundBeautyBodyInfo, so createRound, the pool lookups and the step snapshots here all
 * carry that info type.
 */
public class BeautyBodyPanel extends FaceDetectPanel<RoundBeautyBodyInfo> {
    /**
     * Null means no mode is chosen: the seek bar stays hidden and setIntensity ignores input.
     */
    private MenuBean selectedMenu;
    /**
     * Order matters: syncSelectedMenu picks entries by position 0, 1 and 2 for modes 1, 3 and 4,
     * so the list built by ListHelper must keep ids 3400, 3402 and 3403 in that order.
     */
    private List<MenuBean> menuBeans;
    private DividedMenuAdapter adapter;
    private AdjustSeekBar seekBar;
    private SmartRecyclerView menuRecyclerView;
    /**
     * Recomputed by refreshUsedState and returned by isBlocking; true when an item marked pro is
     * in use and the user is not VIP.
     */
    private boolean needUnlock = false;


    public BeautyBodyPanel(ImageEditActivity activity) {
        super(activity);
    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, item, isSelected) -> {
        menuRecyclerView.smartShow(pos);
        showSelectTipOnce();

        selectedMenu = item;
        // Called for its side effect: it creates the selected person's entry in the round if none
        // exists, before the mode is written to it.
        getCurrentPersonInfo();
        // Runs before updateSeekBar, so a person who was never adjusted shows the default
        // intensity written here, not zero.
        applySelectedMode();

        updateSeekBar();

        refreshMenu();
        // Only a tap records a step: undo/redo reselect the restored mode through the adapter
        // (isSelected false), which must not push over the redo history.
        if (isSelected) pushBodyStep();
        notifyParent();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Maps the bar to the 0..1 range, e.g. progress 60 of max 100 gives 0.6. Live changes
            // update the person but record no step; only onStopTracking records one.
            setIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            // Re-reads the final position, so one drag pushes exactly one undo step however many
            // progress callbacks came before it.
            setIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushBodyStep();

            //刷新UI
            refreshMenu();
        }
    };

    /**
     * Used flags and needUnlock must be recomputed before updateProPopup reads them; the adapter
     * is redrawn only when it exists and the panel is visible.
     */
    private void refreshMenu() {
        refreshUsedState();
        activity.updateProPopup();
        if (adapter != null && isVisible()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space. Progress is intensity times max,
     * truncated: 0.75 with max 100 gives 75. Needs seekBar to exist, which ensureSeekBar
     * guarantees while the panel is shown.
     */
    private void updateSeekBar() {
        seekBar.setVisibility(View.INVISIBLE);
        if (selectedMenu == null) {
            return;
        }
        seekBar.setVisibility(View.VISIBLE);

        RoundBeautyBodyInfo.PersonBodyInfo info = getCurrentPersonInfo();
        float intensity = getIntensity(info);
        int progress = (int) (intensity * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    /**
     * Branches on the first element of the face data for the current id: above 1 shows the
     * rectangle selector and buttons, any other non-zero value hides the buttons and zooms to the
     * first body, and null or 0 opens the detect dialog. E.g. 2 leads to createRectSelector, 1 to
     * zoomToFirst. checkOld is passed on to createRectSelector.
     */
    private void refreshDetectState(boolean checkOld) {
        boolean hasOld = false;
        float[] face = FaceDataManager.getInstance().getFaceData(getCurrentId());
        if (face != null) {
            if (face[0] > 1) {
                hasOld = true;
            }
        }

        if (face != null && face[0] != 0) {
            if (hasOld) {
                setButtonVisible(true);
                createRectSelector(1, face, checkOld);
            } else {
                setButtonVisible(false);
                zoomToFirst(1);
            }
        } else {
            createDetectDialog(1);
        }
    }

    /**
     * Idempotent, so repeated shows reuse one bar; the listener is attached after the bar is added
     * to the layout.
     */
    private void ensureSeekBar() {
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * Clears the field and the adapter highlight together so they cannot disagree, then hides the
     * seek bar through updateSeekBar.
     */
    private void clearMenuSelection() {
        selectedMenu = null;
        if (adapter != null) {
            adapter.clearSelection();
        }
        updateSeekBar();
    }

    /**
     * 没有检测数据时进行检测
     */
    private void checkManualIdentify() {
        // Detection is skipped when data exists and its first element is above 0; otherwise
        // detectBody runs with a null rect, so no region is given.
        float[] floats = FaceDataManager.getInstance().getFaceData(getCurrentId());
        if (floats != null && floats[0] > 0) {
            return;
        }
        Log.e("qwe123456", "checkShowManualIdentify: 人脸检测数据为空，需要检测。");
        detectBody(null);
    }

    private void showSelectTipOnce() {
        // The EditStatus flag limits the toast to once; it also needs a menu to be selected
        // already when called.
        if (!EditStatus.showedBeautyBodySelectTip && selectedMenu != null) {
            EditStatus.setShowedBeautyBodySelectTip();
            showToast(true, getString(R.string.face_shape_select_tip));
        }
    }

    /**
     * Nulling the field makes the next ensureSeekBar build a fresh bar.
     */
    private void releaseSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    /**
     * Never returns null: when the round has no entry for the selected body, an empty one with
     * that targetIndex is added to the round, so calling this can change the round.
     */
    private RoundBeautyBodyInfo.PersonBodyInfo getCurrentPersonInfo() {
        EditRound<RoundBeautyBodyInfo> round = getEditRound();
        RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = round.editInfo.findPersonInfos(EditStatus.selectedBody);
        if (personBodyInfo == null) {
            personBodyInfo = new RoundBeautyBodyInfo.PersonBodyInfo();
            personBodyInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addPersonInfo(personBodyInfo);
        }
        return personBodyInfo;
    }

    /**
     * 初始化菜单列表
     */
    private void initMenu() {
        // The item width of a third of the screen fits three items across, and change animations
        // are turned off so the frequent full refreshes from refreshMenu don't animate each item.
        menuBeans = new ArrayList<>();
        ListHelper.addBeautyBodyMenus(menuBeans);

        adapter = new DividedMenuAdapter();
        adapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 3f));
        adapter.setItemMargin(0);
        adapter.setFitWidth(true);
        adapter.setOnItemSelectListener(menuClickListener);
        adapter.setShowProBadge(true);
        menuRecyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecyclerView.setAdapter(adapter);

        adapter.setData(menuBeans);
    }

    /**
     * instanceCopy snapshots the round so later edits to the pool's round do not alter the stored
     * step; with no round the step holds null, which restoreFuncStep turns into resetEditRound.
     * The selected body is stored so undo can switch back to that person.
     */
    private void pushBodyStep() {
        EditRound<RoundBeautyBodyInfo> bodyRound = RoundPool.getInstance().findBeautyBodyRound(getCurrentId());
        EditRound<RoundBeautyBodyInfo> byInstanceCopy = bodyRound != null ? bodyRound.instanceCopy() : null;
        // Edit type 40 matches getEditType and the checks in onStepsChanged and onStepChanged.
        FuncStep funcStep = new FuncStep(40, byInstanceCopy, EditStatus.selectedBody);
        editSteps.push(funcStep);
        updateUndoRedo();
    }

    /**
     * 是否有效果应用
     */
    private boolean refreshUsedState() {
        // Returns early without touching needUnlock when the menu is not built; a current id of -1
        // resets needUnlock to false and reports nothing used.
        if (menuBeans == null) return false;
        needUnlock = false;
        if (getCurrentId() == -1) return false;
        boolean used = false;
        // First pass: sets each item's used flag from the current person only, which drives the
        // adapter's badges. An item counts as used only when the person's mode matches it and that
        // mode's intensity is above 0, e.g. mode 3 with banana intensity 0.6 marks 3402.
        for (MenuBean item : menuBeans) {
            item.used = false;
            RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo = getCurrentPersonInfo();
            if (item.id == 3400) {
                item.used = personBodyInfo.getBeautyBodyMode() == 1 && FloatUtils.isGreater(personBodyInfo.getNatureIntensity(), 0);
            } else if (item.id == 3402) {
                item.used = personBodyInfo.getBeautyBodyMode() == 3 && FloatUtils.isGreater(personBodyInfo.getBananaIntensity(), 0);
            } else if (item.id == 3403) {
                item.used = personBodyInfo.getBeautyBodyMode() == 4 && FloatUtils.isGreater(personBodyInfo.getTopIntensity(), 0);
            }
            if (item.used && item.pro && !BillingManager.getInstance().isVip()) {
                needUnlock = true;
                String tag = item.innerName;
            }
            used |= item.used;
        }

        // Second pass: every person in every pooled round adds to the return value and to
        // needUnlock, but leaves the items' used flags alone, so the badges still reflect only the
        // current person.
        List<EditRound<RoundBeautyBodyInfo>> beautyBodyRoundList = RoundPool.getInstance().getBeautyBodyRoundList();
        for (EditRound<RoundBeautyBodyInfo> roundInfo : beautyBodyRoundList) {
            if (roundInfo == null || roundInfo.editInfo == null) continue;
            for (RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo : roundInfo.editInfo.personInfos) {
                for (MenuBean bean : menuBeans) {
                    boolean u = false;
                    if (bean.id == 3400) {
                        u = personBodyInfo.getBeautyBodyMode() == 1 && FloatUtils.isGreater(personBodyInfo.getNatureIntensity(), 0);
                    } else if (bean.id == 3402) {
                        u = personBodyInfo.getBeautyBodyMode() == 3 && FloatUtils.isGreater(personBodyInfo.getBananaIntensity(), 0);
                    } else if (bean.id == 3403) {
                        u = personBodyInfo.getBeautyBodyMode() == 4 && FloatUtils.isGreater(personBodyInfo.getTopIntensity(), 0);
                    }
                    used |= u;
                    if (!needUnlock && u && bean.pro && !BillingManager.getInstance().isVip()) {
                        needUnlock = true;
                        String tag = bean.innerName;
                    }
                }
            }
        }
        return used;
    }

    @Override
    protected void onDetectComplete(boolean b) {
        super.onDetectComplete(b);
        Log.e("qwe123456", "onDetectFinish: 检测完成 手动检测：" + b);
        // checkOld false, so the selector is built from the new detection result.
        refreshDetectState(false);
    }

    @Override
    protected View getCancelView() {
        return getBinding().ivCancel;
    }

    @Override
    protected EditRound<RoundBeautyBodyInfo> createRound(int roundId) {
        // Registering the round in the pool lets pushBodyStep, updateRoundInfo and
        // refreshUsedState find it by id.
        EditRound<RoundBeautyBodyInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundBeautyBodyInfo(round.id);
        RoundPool.getInstance().addBeautyBodyRound(round);
        return round;
    }

    @Override
    protected void prepareForId(int id) {
        // Clears any round the pool still holds for this id.
        RoundPool.getInstance().deleteBeautyBodyRound(id);
    }

    @Override
    protected void onRectSelected(int index) {
        super.onRectSelected(index);
        if (index >= 0) {
            if (EditStatus.selectedBody != index) {
                EditStatus.selectedBody = index;

                setPreviewPerson(index);

                syncSelectedMenu();
                updateSeekBar();

                pushBodyStep();
                refreshMenu();
            }
        }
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
        // The tutorial shown depends on whether rectangle selection is in progress.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.BODY_PERFECTION);
    }

    @Override
    protected void onDetectCancelled() {
        Log.e("qwe123456", "onDetectCancel: 检测取消 ");
    }

    protected BeautyBodyPanelBinding getBinding() {
        return (BeautyBodyPanelBinding) binding;
    }

    @Override
    protected void onCloseRequest() {
        clearDetectCache();
        super.onCloseRequest();
    }

    private void clearDetectCache() {
        // Calls applyLevel for the current id with 1 and then 0, in that order.
        activity.getFaceFeature().applyLevel(getCurrentId(), 1);
        activity.getFaceFeature().applyLevel(getCurrentId(), 0);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        menuRecyclerView = getBinding().rvMenus;
        initMenu();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        releaseSeekBar();
        resetPreview();
        multiRenderer.getBlurRenderer().releaseOnGl();

        refreshMenu();
    }

    @Override
    protected void onShown() {
        super.onShown();
        ensureSeekBar();

        updateMultiIcon(1);

        resetPreview();
        updateUndoRedo();
        clearMenuSelection();

        checkManualIdentify();

        refreshMenu();
        showTutorialOnce(Tutorials.BODY_PERFECTION);
    }

    @Override
    public void onSaveState() {
        if (isViewCreated()) {
            refreshMenu();
        }
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
    }

    @Override
    protected void onMultiToggle(boolean select) {
        rectSelecting = false;
        if (!select) {
            //打开全选
            setMultiSelected(true);

            activity.commitCurrentEdit();
            refreshDetectState(true);
        } else {
            //关闭全选
            setMultiSelected(false);
        }

    }

    @Override
    public void onTextChanged(String text) {
        super.onTextChanged(text);
        Set<String> usedBackups = new HashSet<>();
        if (isVisible()) {
            List<EditRound<RoundBeautyBodyInfo>> beautyBodyRoundList = RoundPool.getInstance().getBeautyBodyRoundList();
            for (EditRound<RoundBeautyBodyInfo> roundInfo : beautyBodyRoundList) {
                if (roundInfo == null || roundInfo.editInfo == null || roundInfo.editInfo.personInfos == null) continue;
                for (RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo : roundInfo.editInfo.personInfos) {
                    if (personBodyInfo == null) continue;
                    if (personBodyInfo.beautyBodyMode == 3 && FloatUtils.isGreater(personBodyInfo.bananaIntensity, 0)) {
                        String tag = "p_paypage_body_auto_macho_unlock_" + text;
                        usedBackups.add("p_paypage_body_auto_macho_unlock");
                        usedBackups.add(tag);
                    }
                    if (personBodyInfo.beautyBodyMode == 4 && FloatUtils.isGreater(personBodyInfo.topIntensity, 0)) {
                        String tag = "p_paypage_body_body_top_unlock_" + text;
                        usedBackups.add("p_paypage_body_body_top_unlock");
                        usedBackups.add(tag);
                    }

                }
            }
        }
        for (String used : usedBackups) {
            EventReporter.reportPlainEvent("manlook_gp_photo", used, "1.1");
        }

    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return BeautyBodyPanelBinding.inflate(inflater, container, false);
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        // Sent after the base class handles the cancel.
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportAutoDone();
    }

    /**
     * Covers only the current round. The list limits each per-mode event to once across all
     * persons, and the summary event follows when at least one mode had intensity above 0.
     */
    private void reportAutoDone() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_done", "1.1");
        EditRound<RoundBeautyBodyInfo> round = getEditRound();
        List<Integer> strings = new ArrayList<>();
        if (round.editInfo != null) {
            for (RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo : round.editInfo.personInfos) {
                if (!strings.contains(3400) && personBodyInfo.getBeautyBodyMode() == 1 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    strings.add(3400);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_donewith_robust", "1.1");
                }
                if (!strings.contains(3402) && personBodyInfo.getBeautyBodyMode() == 3 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    strings.add(3402);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_donewith_macho", "1.1");
                }
                if (!strings.contains(3403) && personBodyInfo.getBeautyBodyMode() == 4 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    strings.add(3403);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_donewith_top", "1.1");
                }
            }
        }
        if (!strings.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_auto_donewithedit", "1.1");
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            reportSaveAutoStats();
        }
    }

    /**
     * 按下时取消高亮，抬起时恢复
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only down and up are handled; a move leaves the preview as it is, and nothing happens
        // without a renderer.
        if (multiRenderer == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getBlurRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            resetPreview();
        }
    }

    @Override
    public void onUndo() {
        // Restores the step given by editSteps.next(), then syncSelectedMenu and updateSeekBar
        // show the restored person's mode and intensity.
        FuncStep nextStep = editSteps.next();
        restoreFuncStep(nextStep);
        updateUndoRedo();
        refreshMenu();

        syncSelectedMenu();
        updateSeekBar();
    }

    @Override
    public void onRedo() {
        // Mirrors onUndo but restores the step given by editSteps.prev().
        FuncStep prevStep = editSteps.prev();
        restoreFuncStep(prevStep);
        updateUndoRedo();
        refreshMenu();

        syncSelectedMenu();
        updateSeekBar();
    }

    private void resetPreview() {
        // Points the blur preview at the current round id, undoing the -1 set on touch down.
        multiRenderer.getBlurRenderer().setRoundId(getCurrentId());
    }

    private void setPreviewPerson(int index) {
        // Limits the blur preview to the person at this index.
        multiRenderer.getBlurRenderer().setTargetLimit(index);
    }

    private void restoreRoundStep(RoundStep step, RoundStep nextStep) {
        // Loads the next step's image when it has one, otherwise calls slideDown; then the undone
        // step's round is removed from the pool by id.
        if (nextStep != null && nextStep.roundImage != null) {
            RoundStep.RoundImage roundImage = nextStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteBeautyBodyRound(step.round.id);
        }
    }

    @Override
    public void onStepsChanged(RoundStep prevStep, RoundStep nextStep) {
        // Steps of other edit types are ignored.
        if (prevStep.editType != 40) return;
        restoreRoundStep(prevStep, nextStep);
        refreshMenu();
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if (step.editType != 40) return;
        // Reapplies a step of this panel's type by copying its round into the pool and loading its
        // image.
        applyRoundStep(step);
    }

    @Override
    public boolean isBlocking() {
        // Reflects the last refreshUsedState run, so it can be stale until refreshMenu runs again.
        return needUnlock;
    }

    private void applyRoundStep(RoundStep step) {
        if (step == null) return;
        EditRound round = step.round;
        if (round != null) {
            // A copy goes into the pool so later edits there leave the step's stored round
            // untouched.
            RoundPool.getInstance().addBeautyBodyRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void applyFuncStep(FuncStep funcStep) {
        // A null step means person 0. Nothing happens when the person is unchanged; while hidden
        // only the field changes, with no preview update or toast.
        int index = funcStep != null ? funcStep.person : 0;
        if (index == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = index;
            return;
        }

        EditStatus.selectedBody = index;
        setPreviewPerson(index);
        showSwitchBodyTip();
    }

    private void restoreFuncStep(FuncStep prevStep) {
        // The person is restored first, then the round data; a null step or a step without a round
        // resets the edit round instead.
        applyFuncStep(prevStep);
        if (prevStep != null && prevStep.round != null) {
            updateRoundInfo(prevStep.castEditRound());
        } else {
            resetEditRound();
        }
        notifyParent();
    }

    private void updateRoundInfo(EditRound<RoundBeautyBodyInfo> round) {
        // Writes the snapshot's values into the pool's existing RoundBeautyBodyInfo instead of
        // replacing the object; the pool must hold a round with this id.
        RoundBeautyBodyInfo savedEditInfo = RoundPool.getInstance().findBeautyBodyRound(round.id).editInfo;
        savedEditInfo.updateBodyInfo(round.editInfo);
    }

    private void setIntensity(float intensity) {
        // Ignored without a selected mode; the parent is notified after every change, including
        // each live drag update.
        if (selectedMenu == null) return;
        RoundBeautyBodyInfo.PersonBodyInfo personInfo = getCurrentPersonInfo();
        setPersonIntensity(personInfo, intensity);
        notifyParent();
    }

    private float getIntensity(RoundBeautyBodyInfo.PersonBodyInfo personInfo) {
        // A missing person reads as 0.
        if (personInfo == null) return 0;
        return personInfo.getIntensity();
    }

    private void setPersonIntensity(RoundBeautyBodyInfo.PersonBodyInfo personInfo, float intensity) {
        // Writes the mode together with the intensity, so dragging also switches the person to the
        // selected mode; an unknown menu id changes nothing. Needs selectedMenu, which
        // setIntensity checks.
        int menuId = selectedMenu.id;
        if (menuId == 3400) {
            personInfo.setBeautyBodyMode(1);
            personInfo.setNatureIntensity(intensity);
        } else if (menuId == 3402) {
            personInfo.setBeautyBodyMode(3);
            personInfo.setBananaIntensity(intensity);
        } else if (menuId == 3403) {
            personInfo.setBeautyBodyMode(4);
            personInfo.setTopIntensity(intensity);
        }
    }

    /**
     * 切换模式，未调整过时使用默认强度
     */
    private void applySelectedMode() {
        // For a person not yet adjusted, tapping 3403 sets mode 4 and top intensity 0.75, so the
        // bar then shows 75 with max 100; 3400 and 3402 default to 0.6 instead. An adjusted person
        // keeps their stored value.
        if (selectedMenu == null) return;
        RoundBeautyBodyInfo.PersonBodyInfo personInfo = getCurrentPersonInfo();
        int menuId = selectedMenu.id;
        if (menuId == 3400) {
            personInfo.setBeautyBodyMode(1);
            if (!personInfo.isAdjusted()) {
                personInfo.setNatureIntensity(0.6f);
            }
        } else if (menuId == 3402) {
            personInfo.setBeautyBodyMode(3);
            if (!personInfo.isAdjusted()) {
                personInfo.setBananaIntensity(0.6f);
            }
        } else if (menuId == 3403) {
            personInfo.setBeautyBodyMode(4);
            if (!personInfo.isAdjusted()) {
                personInfo.setTopIntensity(0.75f);
            }
        }
    }

    private void syncSelectedMenu() {
        // Selects through the adapter by id and sets the field from the list position; any other
        // mode, such as 0, clears the selection. With fewer than two items the selection is
        // cleared.
        if (adapter == null) {
            return;
        }
        if (menuBeans == null || menuBeans.size() < 2) {
            clearMenuSelection();
            return;
        }
        RoundBeautyBodyInfo.PersonBodyInfo personInfo = getCurrentPersonInfo();
        int mode = personInfo.getBeautyBodyMode();
        if (mode == 1) {
            selectedMenu = menuBeans.get(0);
            adapter.findAndSelectById(3400);
        } else if (mode == 3) {
            selectedMenu = menuBeans.get(1);
            adapter.findAndSelectById(3402);
        } else if (mode == 4) {
            selectedMenu = menuBeans.get(2);
            adapter.findAndSelectById(3403);
        } else {
            selectedMenu = null;
            clearMenuSelection();
        }
    }

    /**
     * 检测身体区域
     *
     * @param rect 指定矩形
     */
    protected void detectBody(Rect rect) {
        // Returns silently, without showing the recognizing view, when the preview is not ready or
        // no renderer exists.
        if (previewController == null) return;
        if (!previewController.isReady()) return;
        if (multiRenderer == null) return;

        showRecognizing(1);
        MaskCaptureRenderer maskRenderer = multiRenderer.createSourceFilter();
        maskRenderer.captureFrameBuffer(new MaskCaptureRenderer.FrameCallback() {
            @Override
            protected void onFrameSized(int inWidth, int inHeight, int outWidth) {
                // Type 1 runs first. A result of -1 stops before type 0 runs, closes the
                // recognizing view and still completes.
                int state = activity.getFaceFeature().detect(1, getCurrentId(), inWidth, rect);
                if (state == -1) {
                    Log.e(getClass().getSimpleName(), "detect error, id= " + state);
                    ThreadUtils.runOnUiThread(() -> {
                        if (isInactive()) {
                            return;
                        }
                        dismissDetectingView();
                        onDetectComplete(false);
                    });
                    return;
                }

                // The result of type 0 is not checked; completion is reported either way.
                activity.getFaceFeature().detect(0, getCurrentId(), inWidth, rect);

                // Skips posting when the panel became inactive during detection; the posted task
                // checks again because the state can change before it runs on the UI thread.
                if (isInactive()) {
                    return;
                }
                ThreadUtils.runOnUiThread(() -> {
                    if (isInactive()) {
                        return;
                    }
                    dismissDetectingView();
                    onDetectComplete(false);
                });
            }
        });
    }

    @Override
    public int getEditType() {
        // Must stay in line with the editType checks and the FuncStep type used in pushBodyStep.
        return 40;
    }

    private void reportSaveAutoStats() {
        // Scans every pooled round. The set is keyed by mode, so each save event goes out once per
        // call, and the summary event follows when any mode was used.
        List<EditRound<RoundBeautyBodyInfo>> saveRoundInfos = RoundPool.getInstance().getBeautyBodyRoundList();

        Set<Integer> usedPerson = new HashSet<>();

        for (EditRound<RoundBeautyBodyInfo> saveRoundInfo : saveRoundInfos) {
            for (RoundBeautyBodyInfo.PersonBodyInfo personBodyInfo : saveRoundInfo.editInfo.personInfos) {
                if (!usedPerson.contains(1) && personBodyInfo.getBeautyBodyMode() == 1 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_auto_robust", "1.1");
                    usedPerson.add(1);
                }
                if (!usedPerson.contains(3) && personBodyInfo.getBeautyBodyMode() == 3 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_auto_macho", "1.1");
                    usedPerson.add(3);
                }
                if (!usedPerson.contains(4) && personBodyInfo.getBeautyBodyMode() == 4 && FloatUtils.isGreater(personBodyInfo.getIntensity(), 0)) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_auto_top", "1.1");
                    usedPerson.add(4);
                }
            }
        }
        if (usedPerson.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_auto", "1.1");
        }
    }

    private void showSwitchBodyTip() {
        String template = getString(R.string.switch_body);
        // selectedBody is zero-based, so person 0 is shown as 1 in the template.
        String content = String.format(template, EditStatus.selectedBody + 1);
        showToast(true, content);
    }

}
