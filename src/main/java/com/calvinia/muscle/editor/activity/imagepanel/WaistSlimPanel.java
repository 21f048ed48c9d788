/*
 * Drives a waist-slimming edit panel. A horizontal menu picks either an automatic slim mode (ids
 * 1200 to 1203) or the manual mode (1204), a seek bar sets that mode's intensity, and a
 * ManualAdjustView frame marks the manual area. Edits live in RoundWaistInfo objects that
 * RoundPool holds per image round: auto slims are kept per selected body, and manual slims sit in
 * a list whose last entry is the one being edited. Seek drags and frame gestures write the frame
 * into the manual slim, push a FuncStep of edit type 3 and refresh the menu's used markers; undo,
 * redo and round-step callbacks merge or restore pool rounds and re-sync the UI. Views are built
 * in onViewCreated and onShowComplete and removed in onCloseRequest, and several helpers return
 * early when those views are null.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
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
import com.calvinia.muscle.editor.binding.PanelEditWaistBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundWaistInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ControlPoint;
import com.calvinia.muscle.editor.view.shape.ControlPosMatrix;
import com.calvinia.muscle.editor.view.shape.ManualAdjustView;
import com.calvinia.muscle.editor.view.shape.SurfaceControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WaistSlimPanel extends FaceDetectPanel<RoundWaistInfo> {

    private SmartRecyclerView rv;
    private DividedMenuAdapter adapter;
    private ManualAdjustView manualAdjustView;
    private AdjustSeekBar seekBar;

    private MenuBean selectedMenu;
    private List<MenuBean> menus;
    /**
     * Auto slim mode code chosen for each body, indexed by EditStatus.selectedBody; all five
     * entries start at 1203, so selectedBody must stay within 0..4 wherever it indexes this array.
     */
    private final int[] modes = new int[]{1203, 1203, 1203, 1203, 1203};

    /**
     * Selecting a slim mode stores it as the selected body's mode, may start a new manual slim and
     * may show the detect guide; any other item, such as 1204, leaves multi-select and clamps the
     * frame to the mapped image rect. Both paths then re-sync auto modes, view visibility, values
     * and used markers.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> listener = (position, item, fromUser) -> {
        selectedMenu = item;
        if (isSlimMode(item.id)) {
            modes[EditStatus.selectedBody] = item.id;
            bindCancelClick();
            showGuide();
        } else {
            deselectMulti();
            syncTransformRect();
        }
        syncAutoModes();
        updateTransformVisibility();
        updateButtonVisibility();
        updateValues();
        refreshState();
        return true;
    };
    /**
     * Cached result of hasAnyEdit from the last refreshState; isBlocking returns it.
     */
    private boolean isEditDone;
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int value, boolean fromUser) {
            // Turns progress into a fraction of the maximum, e.g. value 50 on a max of 100 gives
            // intensity 0.5.
            float intensity = (float) value / seekBar.getMax();
            setIntensity(intensity);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Guidelines hide while the bar is dragging, and the frame's current transform is
            // written into the manual slim before values start to change.
            updateGuidelines();
            releaseDetectIds();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            updateGuidelines();
            // History is pushed once per drag, on release, not on every progress change.
            pushHistory();
            refreshState();
        }
    };

    public WaistSlimPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Clamps the manual frame to the image rect the touch handler currently maps; a null rect
     * leaves the frame unchanged.
     */
    private void syncTransformRect() {
        if(manualAdjustView==null) return;
        RectF r = activity.getTouchHandler().getMappedRect();
        if(r!=null){
            manualAdjustView.setClampedRect(r);
        }
    }

    /**
     * Runs on hide over every round in the pool. Each auto slim is checked at index 1 (code 1203),
     * and an info that fires that event skips the index 3 (code 1202) check; usedModes limits each
     * of the two events to one report. The manual event fires at most once, and a summary event
     * follows when any auto mode was found.
     */
    private void trackSlimUsage() {
        List<EditRound<RoundWaistInfo>> rounds = RoundPool.getInstance().getWaistRoundList();
        List<RoundWaistInfo.AutoSlim> autoSlims = new ArrayList<>();
        List<RoundWaistInfo.ManualSlim> manualSlims = new ArrayList<>();
        for (EditRound<RoundWaistInfo> round : rounds) {
            autoSlims.addAll(round.editInfo.getAutoInfos());
            manualSlims.addAll(round.editInfo.getManualInfos());
        }

        Set<Integer> usedModes = new ArraySet<>(3);
        for (RoundWaistInfo.AutoSlim info : autoSlims) {
            int mode = modeIndexOf(1203);
            if (FloatUtils.notEquals(info.getAutoIntensity()[mode], 0f) && !usedModes.contains(mode)) {
                usedModes.add(mode);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_slim1", "1.0");
                continue;
            }
            mode = modeIndexOf(1202);
            if (FloatUtils.notEquals(info.getAutoIntensity()[mode], 0f) && !usedModes.contains(mode)) {
                usedModes.add(mode);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_slim2", "1.0");
            }
        }

        for (RoundWaistInfo.ManualSlim info : manualSlims) {
            if (info.adjusted()) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_slim_manual", "1.1");
                break;
            }
        }
        if (usedModes.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_slim", "1.1");
        }
    }

    /**
     * Returns when body data is missing or its first value is above zero; otherwise commits the
     * pending edit and shows the detect dialog highlighted against the menu's child view at index
     * 3, with 0.9 as the last argument.
     */
    private void showGuide() {
        float[] sizes = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (sizes == null || sizes[0] > 0) {
            return;
        }
        activity.commitCurrentEdit();
        highlightView(super.createDetectDialog(1), rv.getChildAt(3), 0.9f);
    }

    private void updateValues() {
        updateSeekBarProgress();
        updateTransformPosition();
    }

    /**
     * Acts only for a selected slim menu on an auto round, moving the menu selection to the code
     * of the selected body's auto mode, e.g. mode 3 selects 1202. getCurrentAutoSlim may add an
     * auto slim if none exists yet.
     */
    private void syncCurrentData() {
        if (selectedMenu == null || !isSlimMode(selectedMenu.id)) {
            return;
        }
        EditRound<RoundWaistInfo> round = getEditRound();
        if (round.editInfo != null && round.editInfo.auto) {
            RoundWaistInfo.AutoSlim info = getCurrentAutoSlim();
            adapter.findAndSelectById(codeOfMode(info.getAutoMode()));
        }
    }

    /**
     * Hides the image view unless the first body value exceeds 1; in that case it shows the view
     * and builds a type 1 rect selector with the flag false, where onMultiToggle passes true.
     */
    private void updateSeekBarVisibility() {
        float[] sizes = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (sizes == null || sizes[0] <= 1) {
            activity.getImageView().setVisibility(View.GONE);
            return;
        }
        activity.getImageView().setVisibility(View.VISIBLE);
        createRectSelector(1, sizes, false);
    }

    private void releaseTracking() {
        // Points the vibrance renderer at the current round id; onTouchEvent swaps this to -1
        // while a finger is down.
        multiRenderer.getVibranceRenderer().setRoundIndex(getCurrentId());
    }

    /**
     * Resets each auto slim's mode from the modes entry of its target body, then marks the round
     * as auto only while a slim menu is selected.
     */
    private void syncAutoModes() {
        EditRound<RoundWaistInfo> round = getEditRound();
        if (round.editInfo == null) {
            return;
        }
        List<RoundWaistInfo.AutoSlim> infos = round.editInfo.autoInfos;
        for (int i = 0; i < infos.size(); i++) {
            RoundWaistInfo.AutoSlim info = infos.get(i);
            for (int j = 0; j < info.getAutoIntensity().length; j++) {
                info.setAutoMode(modeIndexOf(modes[info.targetIndex]));
            }
        }
        round.editInfo.auto = selectedMenu != null && isSlimMode(selectedMenu.id);
    }

    private void updateGuidelines() {
        if (isActivityGone() || manualAdjustView == null) {
            return;
        }
        // Guidelines show only when the seek bar is idle, the image view is not selected and
        // contrast is not pressed.
        boolean show = !seekBar.isDragging() && !activity.getImageView().isSelected() && !activity.isContrastPressed();
        manualAdjustView.setShowGuidelines(show);
    }

    private void updateTransformVisibility() {
        if (manualAdjustView == null) {
            return;
        }
        // The manual frame is visible only while the 1204 menu is selected.
        boolean show = selectedMenu != null && selectedMenu.id == 1204;
        manualAdjustView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshState() {
        // hasAnyEdit also rewrites each menu's used flag, so the adapter refresh below redraws
        // those markers; the adapter is notified only while the panel is visible.
        isEditDone = hasAnyEdit();
        activity.updateProPopup();
        if (adapter != null && isVisible()) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateButtonVisibility() {
        // Slim modes show the image view only when the first body value is above 1; every other
        // menu hides it.
        if (selectedMenu == null || !isSlimMode(selectedMenu.id)) {
            activity.getImageView().setVisibility(View.INVISIBLE);
            return;
        }
        float[] sizes = FaceDataManager.getInstance().getBodyData(getCurrentId());
        boolean show = sizes != null && sizes[0] > 1;
        activity.getImageView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
            return;
        }
        seekBar.setVisibility(View.VISIBLE);
        // Reverses the seek listener with int truncation: intensity 0.5 on a max of 100 gives
        // progress 50. Auto modes read the slot modeIndexOf(menu id), e.g. 1200 reads index 2.
        if (selectedMenu.id == 1204) {
            float intensity = getCurrentManualSlim().intensity;
            int value = (int) (intensity * seekBar.getMax());
            seekBar.setProgress(value);
        } else {
            int i = modeIndexOf(selectedMenu.id);
            float intensity = getCurrentAutoSlim().getAutoIntensity()[i];
            int value = (int) (intensity * seekBar.getMax());
            seekBar.setProgress(value);
        }
    }

    /**
     * Writes the frame's current transform into the last manual slim, appending a new one first if
     * the list is empty.
     */
    private void releaseDetectIds() {
        recordTransform(getCurrentManualSlim());
    }

    /**
     * Creates the seek bar once per show; bindMultiToggleClick nulls it on close, so the next show
     * builds a new one.
     */
    private void clearEditRound() {
        if (seekBar==null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * Builds the full-frame manual view once, hidden at first, and sets its transform rect to the
     * source image size centered in the content frame. For example, a 1080x1600 frame and a
     * 1000x1200 source give left 40, top 200, right 1040 and bottom 1400.
     */
    private void backupCurrentId() {
        if (manualAdjustView == null) {
            FrameLayout contentFrame = activity.getFrame();
            manualAdjustView = new ManualAdjustView(activity, new ControlPosMatrix());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            manualAdjustView.setVisibility(View.INVISIBLE);
            manualAdjustView.setViewSize(contentFrame.getWidth(), contentFrame.getHeight());
            manualAdjustView.setDragIconTransform(true);
            contentFrame.addView(manualAdjustView, params);
            manualAdjustView.setControlListener(controlListener);
            Size tmpSize = multiRenderer.createSourceFilter().getSize();
            float t = (contentFrame.getHeight() - tmpSize.getHeight()) * 0.5f;
            float b = t + tmpSize.getHeight();
            float l = (contentFrame.getWidth() - tmpSize.getWidth()) * 0.5f;
            float r = l + tmpSize.getWidth();
            RectF rectF = new RectF(l, t, r, b);
            manualAdjustView.setTransformRect(rectF);
        }
    }

    private void generateCurrentId() {
        // Runs on each show, so the panel opens on the first menu entry.
        adapter.callSelectPosition(0);
    }

    // starts a new manual slim once the current one has been adjusted
    private void bindCancelClick() {
        // An unadjusted last slim is reused, so at most one new entry is added per adjustment.
        RoundWaistInfo.ManualSlim info = getCurrentManualSlim();
        if (!info.adjusted()) {
            return;
        }
        bindConfirmClick();
        updateSeekBarProgress();
    }

    /**
     * Appends a new manual slim set from the frame's current transform (left at its defaults when
     * the frame view is null) and returns it; getCurrentManualSlim relies on this when the list is
     * empty.
     */
    private RoundWaistInfo.ManualSlim bindConfirmClick() {
        EditRound<RoundWaistInfo> rs = getEditRound();
        RoundWaistInfo.ManualSlim info = new RoundWaistInfo.ManualSlim();
        recordTransform(info);
        rs.editInfo.addManualInfo(info);
        return info;
    }

    /**
     * Removes the seek bar and clears the field so clearEditRound recreates it on the next show.
     */
    private void bindMultiToggleClick() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    /**
     * Detaches the manual frame from the content frame; backupCurrentId builds a new one later.
     */
    private void bindExtraClick() {
        if (manualAdjustView != null) {
            FrameLayout contentFrame = activity.getFrame();
            contentFrame.removeView(manualAdjustView);
            manualAdjustView = null;
        }
    }

    /**
     * Counts the same way as trackSlimUsage but only over the current round and with done-event
     * names; null manual entries are skipped here.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_slim_done", "1.1");
        EditRound<RoundWaistInfo> rs = getEditRound();
        List<RoundWaistInfo.AutoSlim> autoSlims = new ArrayList<>(rs.editInfo.autoInfos);
        List<RoundWaistInfo.ManualSlim> manualSlims = new ArrayList<>(rs.editInfo.manualInfos);   // ManualSlim List of the edit_round

        Set<Integer> usedModes = new ArraySet<>(3);
        for (RoundWaistInfo.AutoSlim info : autoSlims) {
            int mode = modeIndexOf(1203);
            if (FloatUtils.notEquals(info.getAutoIntensity()[mode], 0f) && !usedModes.contains(mode)) {
                usedModes.add(mode);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_slim_donewith_slim1", "1.0");
                continue;
            }
            mode = modeIndexOf(1202);
            if (FloatUtils.notEquals(info.getAutoIntensity()[mode], 0f) && !usedModes.contains(mode)) {
                usedModes.add(mode);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_slim_donewith_slim2", "1.0");
            }
        }

        for (RoundWaistInfo.ManualSlim info : manualSlims) {
            if (info != null && info.adjusted()) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "v_savewith_body_slim_manual", "1.1");
                break;
            }
        }
        if (usedModes.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_slim_donewithedit", "1.1");
        }
    }

    /**
     * Looks up the selected body's auto slim. When none exists, it creates one tagged with that
     * body and that body's mode from modes and adds it to the round, so callers never get null.
     */
    private RoundWaistInfo.AutoSlim getCurrentAutoSlim() {
        EditRound<RoundWaistInfo> round = getEditRound();
        RoundWaistInfo.AutoSlim info = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (info == null) {
            info = new RoundWaistInfo.AutoSlim();
            info.targetIndex = EditStatus.selectedBody;
            info.setAutoMode(modeIndexOf(modes[info.targetIndex]));
            round.editInfo.addAutoInfo(info);
        }
        return info;
    }

    /**
     * Returns the last manual slim, appending a new one first when the list is empty.
     */
    private RoundWaistInfo.ManualSlim getCurrentManualSlim() {
        EditRound<RoundWaistInfo> round = getEditRound();
        RoundWaistInfo.ManualSlim info = round.editInfo.findLastManualInfo();
        return info == null ? bindConfirmClick() : info;
    }

    /**
     * Item width is the screen width divided by one less than the menu count, minus 2dp. For
     * example, 1080px and 6 menus give 1080/5 = 216 minus the 2dp pixel value. The list must hold
     * at least two menus, or the integer division throws.
     */
    private void initMenu() {
        menus = new ArrayList<>(6);
        ListHelper.fillWaistMenus(menus);
        adapter = new DividedMenuAdapter();
        int width = ScreenUtils.getScreenWidth() / (menus.size() - 1) - ScreenUtils.dpToPx(2.0f);
        adapter.setItemWidth(width);
        adapter.setItemMargin(0);
        adapter.setShowProBadge(true);
        adapter.setData(menus);
        adapter.setOnItemSelectListener(listener);
        rv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        rv.setAdapter(adapter);
    }

    private void initViews() {
        rv = clearMultiClickListener().rvSlimMenus;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditWaistBinding.inflate(inflater, container, false);
    }

    /**
     * Stores the round's auto flag from the current menu before calling instanceCopy. With no
     * round for the current id the step carries null, and restoreFromFuncStep later turns that
     * into resetEditRound. The step records edit type 3 and the selected body.
     */
    private void pushHistory() {
        EditRound<RoundWaistInfo> round = RoundPool.getInstance().findWaistRound(getCurrentId());
        if (round != null && round.editInfo != null) {
            round.editInfo.auto = selectedMenu != null && isSlimMode(selectedMenu.id);
        }
        EditRound clone = round != null ? round.instanceCopy() : null;
        FuncStep func = new FuncStep(3, clone, EditStatus.selectedBody);
        editSteps.push(func);
        updateUndoRedo();
    }

    /**
     * Recomputes used flags and the overall edited state. A slim menu is used only when the
     * current round's auto slim for the selected body maps back to that menu id with a nonzero
     * intensity at its mode. Other menus are used when any manual slim of the current round is
     * nonzero. The result is true for a nonzero manual slim in the current round or a nonzero auto
     * slim in any round.
     */
    private boolean hasAnyEdit() {
        if (menus == null) {
            return false;
        }
        List<EditRound<RoundWaistInfo>> rounds = RoundPool.getInstance().getWaistRoundList();
        List<RoundWaistInfo.AutoSlim> allAuto = new ArrayList<>();
        List<RoundWaistInfo.ManualSlim> allManual = new ArrayList<>();
        List<RoundWaistInfo.AutoSlim> currentAuto = new ArrayList<>();
        for (EditRound<RoundWaistInfo> round : rounds) {
            allAuto.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                allManual.addAll(round.editInfo.manualInfos);
                currentAuto.addAll(round.editInfo.autoInfos);
            }
        }
        for (MenuBean menu : menus) {
            menu.used = false;
            if (isSlimMode(menu.id)) {
                for (RoundWaistInfo.AutoSlim info : currentAuto) {
                    if (info.targetIndex == EditStatus.selectedBody
                            && menu.id == codeOfMode(info.getAutoMode())
                            && FloatUtils.notEquals(info.getAutoIntensity()[info.getAutoMode()], 0f)) {
                        menu.used = true;
                        if (menu.pro) {
                            String unlock = menu.innerName;
                        }
                        break;
                    }
                }
            } else {
                for (RoundWaistInfo.ManualSlim info : allManual) {
                    if (FloatUtils.notEquals(info.intensity, 0f)) {
                        menu.used = true;
                        if (menu.pro) {
                            String unlock = menu.innerName;
                        }
                        break;
                    }
                }
            }
        }
        boolean autoUsed = false;
        for (RoundWaistInfo.AutoSlim info : allAuto) {
            if (FloatUtils.notEquals(info.getAutoIntensity()[info.getAutoMode()], 0f)) {
                autoUsed = true;
                break;
            }
        }
        for (RoundWaistInfo.ManualSlim info : allManual) {
            if (FloatUtils.notEquals(info.intensity, 0f)) {
                return true;
            }
        }
        return autoUsed;
    }

    /**
     * Moves the frame to the current manual slim's stored position; a slim with no position takes
     * the frame's original one, which is also saved into the slim.
     */
    private void updateTransformPosition() {
        if (manualAdjustView == null) {
            return;
        }
        RoundWaistInfo.ManualSlim info = getCurrentManualSlim();
        ControlPoint pos = info.controlPos;
        if (pos == null) {
            pos = manualAdjustView.getOriginalPos();
            info.controlPos = pos;
        }
        manualAdjustView.setPos(pos!=null?pos.copy():null);
    }

    @Override
    public boolean isBlocking() {
        return isEditDone;
    }

    /**
     * Acts only while visible, and starts a new manual slim when the last one has been adjusted;
     * onStop does the same.
     */
    @Override
    public void onStart() {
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
    protected View getExtraView() {
        return clearMultiClickListener().ivBtnTutorial;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        // While rect selection is active, the body tutorial opens instead of the waist one.
        Tutorials tutorial = rectSelecting ? Tutorials.BODIES : Tutorials.WAIST;
        activity.openTutorial(tutorial);
    }

    @Override
    protected View getConfirmView() {
        return clearMultiClickListener().ivBtnDone;
    }

    @Override
    protected View getCancelView() {
        return clearMultiClickListener().ivBtnCancel;
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_slim_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    /**
     * After the base reset, the current manual slim's position returns to the frame's original;
     * manualAdjustView must exist at this point.
     */
    @Override
    protected void resetEditRound() {
        super.resetEditRound();
        RoundWaistInfo.ManualSlim manualInfo = getCurrentManualSlim();
        manualInfo.controlPos = manualAdjustView.getOriginalPos();
    }

    @Override
    protected String getRecognitionFailText(int roundType) {
        return getString(R.string.no_body_tip);
    }

    /**
     * Ignores negative picks and the body already selected; a real switch re-syncs the menu and
     * values for the new body and pushes a history step.
     */
    @Override
    protected void onRectSelected(int selectedPerson) {
        if (selectedPerson >= 0 && EditStatus.selectedBody != selectedPerson) {
            EditStatus.selectedBody = selectedPerson;
            syncCurrentData();
            updateValues();
            refreshState();
            pushHistory();
        }
    }

    protected PanelEditWaistBinding clearMultiClickListener() {
        return (PanelEditWaistBinding) binding;
    }

    /**
     * Removes what onShowComplete built: the seek bar, the manual frame and the renderer's round
     * index, then calls releaseOnGl on the vibrance renderer.
     */
    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        bindMultiToggleClick();
        bindExtraClick();
        releaseTracking();
        multiRenderer.getVibranceRenderer().releaseOnGl();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initViews();
        initMenu();
    }

    @Override
    public void onSaveState() {
        if (!isViewCreated()) {
            return;
        }
        refreshState();
    }

    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            trackSlimUsage();
        }
    }

    /**
     * Restores the step from editSteps.next(), then re-syncs the menu, undo and redo state, used
     * markers and seek and frame values; onRedo does the same with prev().
     */
    @Override
    public void onUndo() {
        super.onUndo();
        FuncStep step = editSteps.next();
        restoreFromFuncStep(step);
        syncCurrentData();
        updateUndoRedo();
        refreshState();
        updateValues();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        FuncStep step = editSteps.prev();
        restoreFromFuncStep(step);
        syncCurrentData();
        updateUndoRedo();
        refreshState();
        updateValues();
    }

    /**
     * A null step means body 0. When the body changes, the selected body is updated, and the
     * switch tip is shown only while the panel is visible.
     */
    private void applyFuncStep(FuncStep step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = person;
            return;
        }
        EditStatus.selectedBody = person;
        showSwitchTip(1);
    }

    /**
     * The seek bar and frame are created before generateCurrentId selects the first menu, because
     * updateSeekBarProgress uses seekBar without a null check; the renderer index is set before
     * detection starts for type 1.
     */
    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        clearEditRound();
        backupCurrentId();
        updateMultiIcon(1);
        updateUndoRedo();
        releaseTracking();
        generateCurrentId();
        runDetect(1);
        showTutorialOnce(Tutorials.WAIST);
    }

    @Override
    public void onApply() {
        super.onApply();
        // After applying, clamps the manual frame to the newly mapped image rect.
        syncTransformRect();
    }

    /**
     * True leaves multi-select; false commits the current edit and opens the body rect selector
     * with the flag true.
     */
    @Override
    protected void onMultiToggle(boolean toggle) {
        if (toggle) {
            deselectMulti();
            return;
        }
        float[] sizes = FaceDataManager.getInstance().getBodyData(getCurrentId());
        activity.commitCurrentEdit();
        createRectSelector(1, sizes, true);
    }

    /**
     * Runs whether or not detection succeeded, since both helpers read the body data themselves.
     */
    @Override
    protected void onDetectComplete(boolean success) {
        updateSeekBarVisibility();
        showGuide();
    }

    /**
     * Uses the same centering margins as backupCurrentId, normalizes both corners through the
     * touch handler's image matrix, and stores them with the frame's rotation and control
     * position. Does nothing when there is no frame view.
     */
    private void recordTransform(RoundWaistInfo.ManualSlim info) {
        if (manualAdjustView == null) {
            return;
        }
        FrameLayout contentFrame = activity.getFrame();
        Size size = multiRenderer.createSourceFilter().getSize();
        float y = (contentFrame.getHeight() - size.getHeight()) * 0.5f;
        float x = (contentFrame.getWidth() - size.getWidth()) * 0.5f;
        Matrix matrix = activity.getTouchHandler().getImageMatrix();
        PointF tl = manualAdjustView.getTopLeftNormalized(matrix, x, y);
        PointF br = manualAdjustView.getBottomRightNormalized(matrix, x, y);

        float radian = manualAdjustView.getRadian();
        info.slimRect.set(tl.x, tl.y, br.x, br.y);
        info.radian = radian;
        info.controlPos = manualAdjustView.getCurrentPos();
    }

    /**
     * Each new round is registered in RoundPool right away, so later lookups by id find it.
     */
    @Override
    protected EditRound<RoundWaistInfo> createRound(int id) {
        EditRound<RoundWaistInfo> round = new EditRound<>(id);
        round.editInfo = new RoundWaistInfo(id);
        RoundPool.getInstance().addWaistRound(round);
        return round;
    }

    @SuppressWarnings("unchecked")
    private void restoreFromFuncStep(FuncStep step) {
        applyFuncStep(step);
        if (step != null && step.round != null) {
            mergeRound(step.castEditRound());
        } else {
            resetEditRound();
        }
    }

    /**
     * Replaces the pool round's auto and manual lists with the step's lists; a round with this id
     * must already be in the pool.
     */
    private void mergeRound(EditRound<RoundWaistInfo> round) {
        EditRound<RoundWaistInfo> ref = RoundPool.getInstance().findWaistRound(round.id);
        ref.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        ref.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    @Override
    public void onStepsChanged(RoundStep prev, RoundStep next) {
        // Only steps of this panel's edit type, 3, are applied.
        if(prev.editType != 3) {
            return;
        }
        applyRoundStepChange(prev, next);
        refreshState();
    }

    /**
     * Loads the next step's image, or slides the panel down when there is none, then deletes the
     * previous step's round from the pool.
     */
    private void applyRoundStepChange(RoundStep prev, RoundStep next) {
        if (next != null && next.roundImage != null) {
            RoundStep.RoundImage image = next.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        } else {
            slideDown();
        }
        if (prev.round != null) {
            RoundPool.getInstance().deleteWaistRound(prev.round.id);
        }
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if(step.editType != 3 ) {
            return;
        }
        restoreRound(step);
        refreshState();
    }

    /**
     * Adds the result of instanceCopy, not the step's own round, to the pool, then loads the
     * step's image if it has one.
     */
    private void restoreRound(RoundStep step) {
        if (step.round != null) {
            @SuppressWarnings("unchecked")
            EditRound<RoundWaistInfo> origin = step.castEditRound();
            EditRound<RoundWaistInfo> reserved = origin.instanceCopy();
            RoundPool.getInstance().addWaistRound(reserved);
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage image = step.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        }
    }

    @Override
    protected void prepareForId(int id) {
        // Clears any waist round with this id from the pool.
        RoundPool.getInstance().deleteWaistRound(id);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // While a finger is down the renderer index is -1 and guidelines are re-evaluated; on
        // release the index returns to the current round id.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            multiRenderer.getVibranceRenderer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            multiRenderer.getVibranceRenderer().setRoundIndex(getCurrentId());
        }
    }

    /**
     * Manual mode sets the last manual slim's intensity. An auto mode writes its array slot, e.g.
     * menu 1202 writes index 3, and sets the active mode from the selected body's entry in modes.
     */
    private void setIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 1204) {
            getCurrentManualSlim().intensity = intensity;
        } else {
            RoundWaistInfo.AutoSlim info = getCurrentAutoSlim();
            info.getAutoIntensity()[modeIndexOf(selectedMenu.id)] = intensity;
            info.setAutoMode(modeIndexOf(modes[EditStatus.selectedBody]));
        }
        notifyParent();
    }

    @Override
    public void onTextChanged(String tag) {
        super.onTextChanged(tag);
        // A set, so an event produced by several rounds is reported only once.
        Set<String> eventNames = new HashSet<>();
        if (isVisible()) {
            for (EditRound<RoundWaistInfo> round : RoundPool.getInstance().getWaistRoundList()) {
                if(round==null || round.editInfo==null) {
                    continue;
                }
                // Only the first nonzero auto slim in each round is examined; its mode code picks
                // the slim1 or slim2 event, each with a tag-suffixed variant.
                for (RoundWaistInfo.AutoSlim info : round.editInfo.autoInfos) {
                    if (FloatUtils.notEquals( info.getAutoIntensity()[info.getAutoMode()], 0f)) {
                        if (1203 == codeOfMode(info.getAutoMode())) {
                            String eventAdd = "p_paypage_body_slim_slim1_unlock_" + tag;
                            eventNames.add("p_paypage_body_slim_slim1_unlock");
                            eventNames.add(eventAdd);
                        } else if (1202 == codeOfMode(info.getAutoMode())) {
                            String eventAdd = "p_paypage_body_slim_slim2_unlock_" + tag;
                            eventNames.add("p_paypage_body_slim_slim2_unlock");
                            eventNames.add(eventAdd);
                        }
                        break;
                    }
                }

                for (RoundWaistInfo.ManualSlim info : round.editInfo.manualInfos) {
                    if (FloatUtils.notEquals(info.intensity, 0f)) {
                        String eventAdd = "p_paypage_body_slim_manual_unlock_" + tag;
                        eventNames.add("p_paypage_body_slim_manual_unlock");
                        eventNames.add(eventAdd);
                        break;
                    }
                }
            }
        }
        for (String eventName : eventNames) {
            EventReporter.reportPlainEvent("manlook_gp_photo", eventName, "1.1");
        }
    }

    /**
     * Touch start may open a new manual slim; touch end and gesture end record the frame, push
     * history and notify the parent.
     */
    private final SurfaceControlView.ControlListener controlListener = new SurfaceControlView.ControlListener() {
        @Override
        public void onScaleStart() {
        }

        @Override
        public void onGestureEnd() {
            applyChange();
        }

        @Override
        public void onDragChanged() {
        }

        @Override
        public void onTouchEnd() {
            applyChange();
        }

        @Override
        public void onTouchStart() {
            bindCancelClick();
        }

        @Override
        public void onTransformChanged() {
        }

        private void applyChange() {
            releaseDetectIds();
            pushHistory();
            notifyParent();
        }
    };

    /**
     * Maps a menu id to an intensity-array index: 1202 to 3, 1200 to 2, 1203 to 1, and anything
     * else, such as 1201 or 1204, to 0.
     */
    private int modeIndexOf(int id) {
        switch (id) {
            case 1202:
                return 3;
            case 1200:
                return 2;
            case 1203:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Inverse of modeIndexOf for 0..3, with 0 mapping to 1201; any other value gives -1.
     */
    private int codeOfMode(int autoMode) {
        switch (autoMode) {
            case 3:
                return 1202;
            case 2:
                return 1200;
            case 1:
                return 1203;
            case 0:
                return 1201;
        }
        return -1;
    }

    /**
     * Ids 1200 to 1203 count as auto slim modes; the manual id 1204 does not.
     */
    private boolean isSlimMode(int id) {
        return id == 1203 || id == 1200 || id == 1201 || id == 1202;
    }

    @Override
    public int getEditType() {
        return 3;
    }
}
