/*
 * Drives the face touch-up panel: a horizontal menu of face-part options, a single intensity seek
 * bar, and per-face intensity values stored in the stereo rounds of RoundPool. Picking a menu sets
 * selectedMenu, which decides which PersonStereo field the seek bar reads and writes for the face
 * in EditStatus.selectedFace. Each finished drag or face switch pushes a FuncStep snapshot onto
 * editSteps, and undo or redo restores those snapshots into the pooled round and reselects the
 * saved menu. After edits, usage is recomputed to mark used menus and set proRequired, which
 * isBlocking reports. Analytics events are sent on tutorial, cancel, done, hide and pro-text
 * changes.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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
import com.calvinia.muscle.editor.binding.PanelEditStereoBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStereoInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Panel over RoundStereoInfo rounds; the menu ids 1900 to 1906 map one-to-one onto the oneKey,
 * brow, nose, mouth, forehead, cheek and jaw intensity fields of PersonStereo in every switch
 * below.
 */
public class FaceTouchUpPanel extends FaceDetectPanel<RoundStereoInfo> {
    private SmartRecyclerView menuRecycler;
    /**
     * Created once in setupMenu and shared by selection, refresh and undo paths.
     */
    private DividedMenuAdapter menuAdapter;
    /**
     * Null while the panel is hidden: initSeekBar creates it on show and removeSeekBar clears it
     * on hide, so updateSeekBarProgress must only run while it exists.
     */
    private AdjustSeekBar intensitySeekBar;

    /**
     * Filled by ListHelper in setupMenu; stays null until the view is created, which the null
     * checks in selectMenuById and computeMenuUsage guard against.
     */
    private List<MenuBean> menuBeans;
    /**
     * Null means no part is chosen, in which case the seek bar is hidden and intensity changes are
     * ignored.
     */
    private MenuBean selectedMenu;

    /**
     * Set when a used menu is pro and the user is not VIP; recomputed from scratch in
     * computeMenuUsage and also raised in onTextChanged, then exposed through isBlocking.
     */
    private boolean proRequired;

    public FaceTouchUpPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    public int getEditType() {
        return 10;
    }

    @Override
    protected View getCancelView() {
        return getBinding().ivBtnCancel;
    }

    @Override
    protected View getConfirmView() {
        return getBinding().ivBtnDone;
    }

    @Override
    protected View getExtraView() {
        return getBinding().ivBtnTutorial;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(Tutorials.TOUCH_UP);
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        logDoneAnalytics();
    }

    @Override
    protected void onDetectComplete(boolean switchItem) {
        super.onDetectComplete(switchItem);
        // Always passes false here, so the rect selector is created without switching the item.
        updateFaceState(false);
    }

    @Override
    protected EditRound<RoundStereoInfo> createRound(int id) {
        EditRound<RoundStereoInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStereoInfo(round.id);
        // Registers the new round in the pool so findStereoRound can later locate it for snapshots
        // and restores.
        RoundPool.getInstance().addStereoRound(round);
        return round;
    }

    @Override
    protected void prepareForId(int id) {
        RoundPool.getInstance().deleteStereoRound(id);
    }

    @Override
    protected void onRectSelected(int newRectIndex) {
        super.onRectSelected(newRectIndex);
        // Zooms to the tapped rect even when it is already selected; the state updates below run
        // only for a real change to a non-negative index.
        zoomToIndex(0, newRectIndex);
        if (newRectIndex >= 0 && EditStatus.selectedFace != newRectIndex) {
            EditStatus.selectedFace = newRectIndex;
            updateSeekBarProgress();
            refreshMenuState();
            // Records the face switch as its own undo step, with the face index stored in the step
            // so undo can switch back.
            pushFaceStep();
        }
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditStereoBinding.inflate(inflater, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onTouchEvent(MotionEvent ev) {
        // Touches before the renderer exists are dropped.
        if (multiRenderer == null) {
            return;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // While a finger is down no face is marked active; on release the active face is set
            // back from the current id.
            multiRenderer.getCanvasController().setActiveFace(-1);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            syncActiveFace();
        }
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
    }

    @Override
    public boolean isBlocking() {
        // Reflects the last usage computation, so it is only as fresh as the latest
        // refreshMenuState or onTextChanged call.
        return proRequired;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        menuRecycler = getBinding().rvStereoMenus;
        setupMenu();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onHidden() {
        super.onHidden();
        // Order matters: the seek bar is dropped and GL resources released before the menu is
        // refreshed, and refreshMenuState only touches the adapter, not the seek bar.
        syncActiveFace();
        removeSeekBar();
        // Assumes multiRenderer is set whenever the panel is hidden after being shown.
        multiRenderer.getCanvasController().releaseOnGl();
        refreshMenuState();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onShown() {
        super.onShown();
        setButtonVisible(true);
        // Runs before anything that can reach updateSeekBarProgress, which dereferences
        // intensitySeekBar without a null check.
        initSeekBar();
        syncActiveFace();
        updateUndoRedo();
        resetMenuSelection();
        refreshMenuState();
        showTutorialOnce(Tutorials.TOUCH_UP);
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        // Detection starts only after the show animation; its result arrives through
        // onDetectComplete, which builds the face selector.
        runDetect(0);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Skips save analytics if the panel was never opened, since no view means no touch-up was
        // set up.
        if (isViewCreated()) {
            logSaveAnalytics();
        }
    }

    @Override
    public void onSaveState() {
        if (!isViewCreated()) {
            return;
        }
        refreshMenuState();
    }

    @Override
    public void onUndo() {
        // Restores the step the history hands back, then refreshes buttons, menu badges and the
        // seek bar so all three match the restored round.
        restoreStep(editSteps.next());
        updateUndoRedo();
        refreshMenuState();
        updateSeekBarProgress();
    }

    @Override
    public void onRedo() {
        restoreStep(editSteps.prev());
        updateUndoRedo();
        refreshMenuState();
        updateSeekBarProgress();
    }

    @Override
    protected void onMultiToggle(boolean on) {
        if (on) {
            // Turning multi mode on just clears the selection; turning it off commits the pending
            // edit first so the new rect selector starts from saved state.
            deselectMulti();
        } else {
            float[] faceScales = FaceDataManager.getInstance().getFaceScales(getCurrentId());
            activity.commitCurrentEdit();
            createRectSelector(0, faceScales, true);
        }
    }

    private void updateFaceState(boolean switchItem) {
        float[] faceScales = FaceDataManager.getInstance().getFaceScales(getCurrentId());
        // Only the first scale value is checked: null or 0 opens the detect dialog, above 1 shows
        // the face selector, and anything else, for example exactly 1 or 0.5, hides the buttons
        // and zooms to the first item.
        boolean hasFace = faceScales != null && faceScales[0] > 1;
        if (faceScales == null || faceScales[0] == 0) {
            createDetectDialog(0);
        } else if (hasFace) {
            setButtonVisible(true);
            createRectSelector(0, faceScales, switchItem);
        } else {
            setButtonVisible(false);
            zoomToFirst(0);
        }
    }

    @NonNull
    protected PanelEditStereoBinding getBinding() {
        // Cast is valid because createBinding always inflates PanelEditStereoBinding.
        return (PanelEditStereoBinding) binding;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void resetMenuSelection() {
        // Selection always falls back to the first real menu rather than keeping the previous one.
        selectFirstMenu();
    }

    private void selectFirstMenu() {
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuBean = menuBeans.get(i);
            // Beans with an id of 0 or below are skipped, so the first bean with a positive id is
            // chosen; the list is scrolled to its start before selecting.
            if (menuBean.id > 0) {
                menuRecycler.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    private void initSeekBar() {
        if (intensitySeekBar == null) {
            // Created lazily once per show; the null check stops a second bar being added if
            // onShown runs twice without a hide.
            intensitySeekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBarToLayout(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void removeSeekBar() {
        super.removeSeekBar(intensitySeekBar);
        // Clearing the field lets the next initSeekBar build a fresh bar.
        intensitySeekBar = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupMenu() {
        // Assignment inside the call keeps menuBeans and the adapter data as the same list, so
        // usage flags set on the beans show after notifyDataSetChanged.
        ListHelper.fillStereoMenus(menuBeans = new ArrayList<>());

        menuAdapter = new DividedMenuAdapter();
        // Sizes items so about four and a half fit the screen width, for example 1080 px wide
        // gives items of 240 px.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        menuAdapter.setShowProBadge(true);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are turned off so the frequent notifyDataSetChanged calls from
        // refreshMenuState do not cross-fade every item.
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setData(menuBeans);
    }

    @NonNull
    private RoundStereoInfo.PersonStereo getPersonStereo() {
        EditRound<RoundStereoInfo> editRound = getEditRound();
        // Looks up the entry for the selected face; if the round has none, one is created, tagged
        // with that face and added, so the result is never null and calling this has the side
        // effect of growing personInfos.
        RoundStereoInfo.PersonStereo personStereo = editRound.editInfo.findPersonInfos(EditStatus.selectedFace);
        if (personStereo == null) {
            personStereo = new RoundStereoInfo.PersonStereo();
            personStereo.targetIndex = EditStatus.selectedFace;
            editRound.editInfo.addPersonInfo(personStereo);
        }
        return personStereo;
    }

    private void pushFaceStep() {
        EditRound<RoundStereoInfo> round = RoundPool.getInstance().findStereoRound(getCurrentId());
        // A missing round gives a null copy; the step is still pushed, and restoring it later
        // resets the edit round.
        EditRound<RoundStereoInfo> copy = (round != null) ? round.instanceCopy() : null;
        if (copy != null && selectedMenu != null) {
            // Saves the active menu in the snapshot so restoreStep can reselect it through
            // selectMenuById.
            copy.editInfo.menuId = selectedMenu.id;
        }
        FuncStep step = new FuncStep(2, copy, EditStatus.selectedFace);
        editSteps.push(step);

        // update undo redo buttons
        updateUndoRedo();
    }

    private void restoreStep(FuncStep step) {
        // The face is switched before the round is restored, so the menu and seek bar refresh
        // afterwards read the restored face.
        restoreSelectedFace(step);
        if (step != null && step.round != null) {
            EditRound<RoundStereoInfo> round = step.castEditRound();
            restoreRound(round);
            selectMenuById(round.editInfo.menuId);
        } else {
            // Covers a null step as well as a step with no round, returning the panel to its
            // unedited round.
            resetEditRound();
        }
        notifyParent();
    }

    private void restoreRound(EditRound<RoundStereoInfo> editRound) {
        // Expects the pool to still hold a round with the snapshot's id; only personInfos are
        // copied back, and the live round object stays in the pool.
        RoundStereoInfo copyTarget = RoundPool.getInstance().findStereoRound(editRound.id).editInfo;
        copyTarget.updatePersonInfos(editRound.editInfo.personInfos);
    }

    private void restoreSelectedFace(FuncStep step) {
        // A null step falls back to face 0.
        int newTarget = (step != null) ? step.person : 0;
        if (newTarget == EditStatus.selectedFace) {
            return;
        }

        // When hidden the face is switched silently, with no toast or zoom.
        if (!isVisible()) {
            EditStatus.selectedFace = newTarget;
            return;
        }

        EditStatus.selectedFace = newTarget;

        showSwitchFaceTip();
    }

    private void selectMenuById(int id) {
        if (menuBeans == null) {
            return;
        }
        for (MenuBean menuBean : menuBeans) {
            if (menuBean != null && menuBean.id == id) {
                // Goes through the adapter so the row highlight and the menu listener stay in step
                // with the restored menu.
                menuAdapter.selectItem(menuBean);
                break;
            }
        }
    }

    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        float intensity = getIntensity(getPersonStereo());
        // Maps a 0 to 1 intensity onto the bar range and truncates, for example 0.333 with an
        // absolute max of 100 becomes 33.
        int progress = (int) (intensity * intensitySeekBar.getAbsoluteMax());
        intensitySeekBar.setProgress(progress);
    }

    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }

        RoundStereoInfo.PersonStereo personStereo = getPersonStereo();
        setIntensity(personStereo, intensity);
        // Notifies the parent after every change so the preview redraws while dragging; the undo
        // step is pushed only when the drag stops.
        notifyParent();
    }

    private void setIntensity(RoundStereoInfo.PersonStereo personStereo, float intensity) {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1900: {
                // setAllIntensity runs only when the one-key value actually changes, so repeating
                // the same value leaves the other fields untouched.
                if (personStereo.oneKeyIntensity != intensity) {
                    personStereo.setAllIntensity(intensity);
                }
                break;
            }
            case 1901: {
                personStereo.browIntensity = intensity;
                break;
            }
            case 1902: {
                personStereo.noseIntensity = intensity;
                break;
            }
            case 1903: {
                personStereo.mouthIntensity = intensity;
                break;
            }
            case 1904: {
                personStereo.foreheadIntensity = intensity;
                break;
            }
            case 1905: {
                personStereo.cheekIntensity = intensity;
                break;
            }
            case 1906: {
                personStereo.jawIntensity = intensity;
                break;
            }
        }
    }

    private float getIntensity(RoundStereoInfo.PersonStereo personStereo) {
        // Callers must check selectedMenu for null first; an id not listed returns 0.
        switch (selectedMenu.id) {
            case 1900: {
                return personStereo.oneKeyIntensity;
            }
            case 1901: {
                return personStereo.browIntensity;
            }
            case 1902: {
                return personStereo.noseIntensity;
            }
            case 1903: {
                return personStereo.mouthIntensity;
            }
            case 1904: {
                return personStereo.foreheadIntensity;
            }
            case 1905: {
                return personStereo.cheekIntensity;
            }
            case 1906: {
                return personStereo.jawIntensity;
            }
        }
        return 0f;
    }

    private void refreshMenuState() {
        // Usage must be computed before updateProPopup so the popup sees the new proRequired
        // value.
        computeMenuUsage();
        activity.updateProPopup();
        menuAdapter.notifyDataSetChanged();
    }

    private boolean computeMenuUsage() {
        // Returns early before the view exists, leaving proRequired as it was.
        if (menuBeans == null) {
            return false;
        }
        // reset
        proRequired = false;

        // check current
        if (getCurrentId() == -1) {
            // With no current id, proRequired stays false and no bean flags are changed.
            return false;
        }

        // check current
        boolean anyUsed = false;
        for (MenuBean menuBean : menuBeans) {
            boolean used = false;
            menuBean.used = false;
            switch (menuBean.id) {
                case 1900: {
                    // Each case calls getPersonStereo, so checking usage can add an empty entry
                    // for the selected face.
                    used = getPersonStereo().oneKeyIntensity > 0;
                    break;
                }
                case 1901: {
                    used = getPersonStereo().browIntensity > 0;
                    break;
                }
                case 1905: {
                    used = getPersonStereo().cheekIntensity > 0;
                    break;
                }
                case 1904: {
                    used = getPersonStereo().foreheadIntensity > 0;
                    break;
                }
                case 1906: {
                    used = getPersonStereo().jawIntensity > 0;
                    break;
                }
                case 1903: {
                    used = getPersonStereo().mouthIntensity > 0;
                    break;
                }
                case 1902:
                    used = getPersonStereo().noseIntensity > 0;
                    break;
            }
            // Only the selected face of the current round sets the menu badges; the segment loop
            // below affects proRequired and the result but not these flags.
            menuBean.used = used;
            if (menuBean.pro && used && !BillingManager.getInstance().isVip()) {
                proRequired = true;
            }
            anyUsed = anyUsed || used;
        }

        // Stereo segments also count toward the pro check, so a pro part used in a segment blocks
        // even when the current face has none.
        for (EditSegment editSegment : SegmentPool.getInstance().getStereoSegmentList()) {
            if (editSegment == null || editSegment.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                boolean used = false;
                switch (menuBean.id) {
                    case 1900: {
                        // Casts assume every stereo segment carries StereoEditInfo.
                        used = ((StereoEditInfo) editSegment.editInfo).oneKeyIntensity > 0;
                        break;
                    }
                    case 1901: {
                        used = ((StereoEditInfo) editSegment.editInfo).browIntensity > 0;
                        break;
                    }
                    case 1905: {
                        used = ((StereoEditInfo) editSegment.editInfo).cheekIntensity > 0;
                        break;
                    }
                    case 1904: {
                        used = ((StereoEditInfo) editSegment.editInfo).foreheadIntensity > 0;
                        break;
                    }
                    case 1906: {
                        used = ((StereoEditInfo) editSegment.editInfo).jawIntensity > 0;
                        break;
                    }
                    case 1903: {
                        used = ((StereoEditInfo) editSegment.editInfo).mouthIntensity > 0;
                        break;
                    }
                    case 1902: {
                        used = ((StereoEditInfo) editSegment.editInfo).noseIntensity > 0;
                        break;
                    }
                }

                anyUsed = anyUsed || used;
                if (!proRequired && used && menuBean.pro && !BillingManager.getInstance().isVip()) {
                    proRequired = true;
                }
            }
        }

        return anyUsed;
    }

    private void logDoneAnalytics() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_done", "1.1");
        EditRound<RoundStereoInfo> editRound = getEditRound();
        // Iterates over a copy of the list, so the events are based on the entries present at this
        // moment.
        List<RoundStereoInfo.PersonStereo> personInfoList = new ArrayList<>(editRound.editInfo.personInfos);
        List<Integer> doneList = new ArrayList<>(5);
        for (RoundStereoInfo.PersonStereo personStereo : personInfoList) {
            // Only faces with index 0, 1 or 2 are counted.
            if (personStereo.targetIndex > 2) {
                continue;
            }
            // doneList keeps each part event to at most one per call, however many faces used it.
            if (!doneList.contains(1900) && personStereo.oneKeyIntensity > 0) {
                doneList.add(1900);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_auto", "1.1");
            }
            if (!doneList.contains(1901) && personStereo.browIntensity > 0) {
                doneList.add(1901);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_brow", "1.1");
            }
            if (!doneList.contains(1902) && personStereo.noseIntensity > 0) {
                doneList.add(1902);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_nose", "1.1");
            }
            if (!doneList.contains(1903) && personStereo.mouthIntensity > 0) {
                doneList.add(1903);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_lip", "1.1");
            }
            if (!doneList.contains(1904) && personStereo.foreheadIntensity > 0) {
                doneList.add(1904);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_forehead", "1.1");
            }
            if (!doneList.contains(1905) && personStereo.cheekIntensity > 0) {
                doneList.add(1905);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_cheek", "1.1");
            }
            if (!doneList.contains(1906) && personStereo.jawIntensity > 0) {
                doneList.add(1906);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewith_jaw", "1.1");
            }
        }

        // The summary event is sent once if any part was reported above.
        if (!doneList.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_donewithedit", "1.1");
        }
    }

    private void logSaveAnalytics() {
        // Unlike logDoneAnalytics, this scans every stereo round in the pool, not just the current
        // one.
        List<EditRound<RoundStereoInfo>> roundStereoList = RoundPool.getInstance().getStereoRoundList();
        List<Integer> savedList = new ArrayList<>(5);
        for (EditRound<RoundStereoInfo> roundStereo : roundStereoList) {
            if (roundStereo == null || roundStereo.editInfo == null) {
                continue;
            }
            List<RoundStereoInfo.PersonStereo> personInfoList = roundStereo.editInfo.getPersonInfos();
            for (RoundStereoInfo.PersonStereo personStereo : personInfoList) {
                if (personStereo.targetIndex > 2) {
                    continue;
                }
                if (!savedList.contains(1900) && personStereo.oneKeyIntensity > 0) {
                    savedList.add(1900);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_auto", "1.1");
                }
                if (!savedList.contains(1901) && personStereo.browIntensity > 0) {
                    savedList.add(1901);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_brow", "1.1");
                }
                if (!savedList.contains(1902) && personStereo.noseIntensity > 0) {
                    savedList.add(1902);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_nose", "1.1");
                }
                if (!savedList.contains(1903) && personStereo.mouthIntensity > 0) {
                    savedList.add(1903);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_lip", "1.1");
                }
                if (!savedList.contains(1904) && personStereo.foreheadIntensity > 0) {
                    savedList.add(1904);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_forehead", "1.1");
                }
                if (!savedList.contains(1905) && personStereo.cheekIntensity > 0) {
                    savedList.add(1905);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_cheek", "1.1");
                }
                if (!savedList.contains(1906) && personStereo.jawIntensity > 0) {
                    savedList.add(1906);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup_jaw", "1.1");
                }
            }
        }

        if (!savedList.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_touchup", "1.1");
        }
    }

    private void showSwitchFaceTip() {
        // Face indexes are 0-based, so face 0 is shown to the user as face 1.
        showToast(true, String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1));
        zoomToIndex(0, EditStatus.selectedFace);
    }

    private void syncActiveFace() {
        // Marks the current id as the renderer's active face; onTouchEvent clears it to -1 while a
        // finger is down.
        multiRenderer.getCanvasController().setActiveFace(getCurrentId());
    }

    @Override
    public void onTextChanged(String proText) {
        super.onTextChanged(proText);
        // A set means each unlock key is reported once even when several faces or rounds use the
        // same pro part.
        Set<String> unlockEvents = new HashSet<>();
        // editing
        if (isVisible()) {
            for (EditRound<RoundStereoInfo> roundStereoInfo : RoundPool.getInstance().getStereoRoundList()) {
                if (roundStereoInfo != null
                        && roundStereoInfo.editInfo != null
                        && roundStereoInfo.editInfo.getPersonInfos() != null) {

                    for (RoundStereoInfo.PersonStereo personStereo : roundStereoInfo.editInfo.getPersonInfos()) {
                        for (MenuBean menuBean : menuBeans) {
                            boolean used = false;
                            switch (menuBean.id) {
                                case 1900: {
                                    used = personStereo.oneKeyIntensity > 0;
                                    break;
                                }
                                case 1901: {
                                    used = personStereo.browIntensity > 0;
                                    break;
                                }
                                case 1905: {
                                    used = personStereo.cheekIntensity > 0;
                                    break;
                                }
                                case 1904: {
                                    used = personStereo.foreheadIntensity > 0;
                                    break;
                                }
                                case 1906: {
                                    used = personStereo.jawIntensity > 0;
                                    break;
                                }
                                case 1903: {
                                    used = personStereo.mouthIntensity > 0;
                                    break;
                                }
                                case 1902:
                                    used = personStereo.noseIntensity > 0;
                                    break;
                            }

                            if (used) {
                                if (menuBean.pro) {
                                    // Only ever raises the flag here; resetting it is left to
                                    // computeMenuUsage.
                                    proRequired = true;
                                    String legacyKey = "p_paypage_face_touchup_" + menuBean.innerName + "_unlock";
                                    // For an innerName of N and proText T the keys are
                                    // p_paypage_face_touchup_N_unlock and
                                    // p_paypage_face_touchup_N_unlock_T.
                                    String textKey = legacyKey + "_" + proText;
                                    unlockEvents.add(legacyKey);
                                    unlockEvents.add(textKey);
                                }
                            }
                        }
                    }
                }
            }
        }

        for (String unlockEvent : unlockEvents) {
            EventReporter.reportPlainEvent("manlook_gp_photo", unlockEvent, "1.1");
        }
    }

    @Override
    public void onStepChanged(RoundStep step) {
    }

    @Override
    public void onStepsChanged(RoundStep prev, RoundStep next) {

    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, menuBean, userOperate) -> {
        // A user tap scrolls the item into view and is reported; a programmatic selection, as from
        // undo or resetMenuSelection, only centers the item and sends no event.
        if (userOperate) {
            menuRecycler.smartShow(pos);
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_touchup_click_" + menuBean.innerName, "1.1");
        } else {
            menuRecycler.scrollToMiddleQuickly(pos);
        }
        selectedMenu = menuBean;
        // Rebinds the seek bar to the newly chosen part's value for the selected face.
        updateSeekBarProgress();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            // Converts progress to a 0 to 1 intensity, for example 40 out of 100 gives 0.4, and
            // applies it live on every change.
            float intensity = (float) progress / adjustSeekBar.getMax();
            applyIntensity(intensity);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            float intensity = (float) adjustSeekBar.getProgress() / adjustSeekBar.getMax();
            applyIntensity(intensity);
            // The step is pushed once per finished drag, so one undo reverts a whole drag rather
            // than each progress tick.
            pushFaceStep();
            refreshMenuState();
        }
    };
}
