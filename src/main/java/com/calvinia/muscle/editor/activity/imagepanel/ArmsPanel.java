/*
 * Runs the arms-editing panel of the image editor: a horizontal menu picks one arm region, all
 * arms, or a free-form manual area, and a seek bar sets that choice's intensity. Intensities go
 * into the current round's RoundArmsInfo from RoundPool, as one AutoInfo per body (keyed by the
 * shared EditStatus.selectedBody) plus a list of ManualInfo entries filled from the
 * ManualAdjustView. Every committed change pushes a FuncStep onto editSteps, and onUndo/onRedo
 * restore from those steps. onViewCreated builds the menu, onShowComplete creates the seek bar and
 * adjust view and starts body detection, and onCloseRequest removes them.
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
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.ToggleMenuAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.RoundArmsInfo;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.ArmsPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.shape.ControlPoint;
import com.calvinia.muscle.editor.view.shape.ControlPosMatrix;
import com.calvinia.muscle.editor.view.shape.ManualAdjustView;
import com.calvinia.muscle.editor.view.shape.SurfaceControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArmsPanel extends FaceDetectPanel<RoundArmsInfo> {
    
    /**
     * Menu list from the binding, assigned in onViewCreated before initMenuList uses it.
     */
    private SmartRecyclerView recyclerView;
    /**
     * Created lazily by clearEditRound when the panel is shown and set back to null by
     * releaseSeekBar on close, so it exists only while the panel is open.
     */
    private AdjustSeekBar seekBar;
    /**
     * Manual area view added to the activity frame by backupCurrentId and removed by
     * removeCropView. Many helpers return early while it is null.
     */
    private ManualAdjustView cropView;
    
    private ToggleMenuAdapter menuAdapter;
    /**
     * Menu items filled by ListHelper.initArmsMenus. Their used flags are rewritten by
     * refreshUsedState.
     */
    private List<MenuBean> menuBeans;
    /**
     * Menu the seek bar currently edits. It is set only when menuClickListener accepts an item, or
     * by the restore dialog's confirm path.
     */
    private MenuBean selectedMenu;
    
    /**
     * Cached result of refreshUsedState, refreshed on each refreshMenus call and reported by
     * isBlocking.
     */
    private boolean hasAdjustment;
    
    public ArmsPanel(ImageEditActivity activity) {
        super(activity);
    }
    
    @Override
    public int getEditType() {
        // The same value is passed as the FuncStep type in pushArmsStep.
        return 38;
    }
    
    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return ArmsPanelBinding.inflate(inflater, parent, false);
    }
    
    /**
     * Despite its name, it only casts the generic binding to ArmsPanelBinding so the typed views
     * can be reached.
     */
    protected ArmsPanelBinding clearMultiClickListener() {
        return (ArmsPanelBinding) binding;
    }
    
    @Override
    protected View getCancelView() {
        return clearMultiClickListener().ivCancel;
    }
    
    @Override
    protected View getConfirmView() {
        return clearMultiClickListener().ivDone;
    }
    
    @Override
    protected View getExtraView() {
        return clearMultiClickListener().ivTutorial;
    }
    
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        findRecyclerView();
        initMenuList();
    }
    
    /**
     * When visible, it starts a fresh ManualInfo if the current one already holds an adjustment,
     * so later drags do not overwrite it.
     */
    @Override
    public void onStart() {
        if (!isVisible()) {
            return;
        }
        bindCancelClick();
    }
    
    /**
     * Does the same as onStart when visible.
     */
    @Override
    public void onStop() {
        if (!isVisible()) {
            return;
        }
        bindCancelClick();
    }
    
    /**
     * The seek bar and adjust view are torn down before the menu state is refreshed. refreshMenus
     * still recomputes hasAdjustment but skips notifyDataSetChanged once the panel is no longer
     * visible. The saturation renderer is pointed at the current round and then released on the GL
     * side.
     */
    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        releaseSeekBar();
        removeCropView();
        resetAdapter();
        refreshMenus();
        setActiveRound();
        multiRenderer.getSaturationRenderer().releaseOnGl();
    }
    
    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        // Shows the general bodies tutorial while a body rectangle is being chosen, and the arms
        // tutorial otherwise.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.ARMS);
    }
    
    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_back", "1.1.0");
    }
    
    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDone();
    }
    
    /**
     * After the base reset, the active ManualInfo (created if absent) gets the adjust view's
     * original position back. This relies on cropView already existing.
     */
    @Override
    protected void resetEditRound() {
        super.resetEditRound();
        RoundArmsInfo.ManualInfo manualInfo = getManualInfo();
        manualInfo.controlPos = cropView.getOriginalPos();
    }
    
    @Override
    public boolean isBlocking() {
        // True while any AutoInfo in any arms round reports an adjustment, as computed by
        // refreshUsedState.
        return hasAdjustment;
    }
    
    @Override
    protected String getRecognitionFailText(int code) {
        return getString(R.string.subpage_armrecognition_fail);
    }
    
    private void findRecyclerView() {
        recyclerView = clearMultiClickListener().rvMenus;
    }
    
    private boolean isArmMenuSelected() {
        return selectedMenu != null && isArmMenuId(selectedMenu.id);
    }
    
    /**
     * Returns true when there is no body data. Returns false when the data reports zero bodies.
     * Otherwise it returns true as soon as any of key points 5 to 10 of the selected body passes
     * PoseUtils.isInUnitRange. The loop body does not depend on i, so each pass tests the same six
     * points.
     */
    private boolean hasIncompleteBody() {
        float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (data == null || data[0] == 0) {
            return data == null;
        }
        for (int i = 0; i < data[0]; i++) {
            PointF pointF6 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 6);
            PointF pointF8 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 8);
            PointF pointF10 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 10);
            PointF pointF5 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 5);
            PointF pointF7 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 7);
            PointF pointF9 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 9);
            boolean hasIncomplete = PoseUtils.isInUnitRange(pointF6) || PoseUtils.isInUnitRange(pointF8) || PoseUtils.isInUnitRange(pointF10) || PoseUtils.isInUnitRange(pointF5) || PoseUtils.isInUnitRange(pointF7) || PoseUtils.isInUnitRange(pointF9);
            if (hasIncomplete) {
                return true;
            }
        }
        return false;
    }
    
    private void setActiveRound() {
        multiRenderer.getSaturationRenderer().setRoundIndex(getCurrentId());
    }
    
    /**
     * Controls the activity's image view, not the seek bar. It becomes VISIBLE only when the panel
     * is visible, an arm menu is selected and the data reports more than one body. With data[0] ==
     * 1 it stays INVISIBLE.
     */
    private void updateSeekBarVisibility() {
        int visibility = View.INVISIBLE;
        if (isVisible() && isArmMenuSelected()) {
            float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
            if (data != null && data[0] > 1) {
                visibility = View.VISIBLE;
            }
        }
        activity.getImageView().setVisibility(visibility);
    }
    
    private void updateGuidelines() {
        if (isActivityGone() || cropView == null) {
            return;
        }
        // Guidelines show only while nothing else is interacting: the seek bar is not being
        // dragged, the image view is not selected and the contrast button is not held.
        boolean show = !seekBar.isTouching() && !activity.getImageView().isSelected() && !activity.isContrastPressed();
        cropView.setShowGuidelines(show);
    }
    
    private void updateCropVisibility() {
        if (cropView == null) {
            return;
        }
        // The adjust view is shown only for the manual menu. It is set to GONE rather than
        // INVISIBLE for every other menu.
        boolean visible = isVisible() && selectedMenu != null && selectedMenu.id == MENU_CUSTOM;
        cropView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    private void addItemDecoration() {
        // The check keeps the centering decoration from being added twice if this runs again.
        if (recyclerView.getItemDecorationCount() <= 0) {
            menuAdapter.centerItems(recyclerView);
        }
    }
    
    /**
     * Recomputes the used flags and the blocking state first, so the pro popup and the redrawn
     * list both see fresh values.
     */
    private void refreshMenus() {
        hasAdjustment = refreshUsedState();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * For each arm menu, used becomes true when an AutoInfo of the current round that targets the
     * selected body has a nonzero intensity in that menu's field. The manual menu is used when any
     * ManualInfo of the current round is adjusted. The return value checks AutoInfo entries from
     * every round and ignores manual ones. For example, a nonzero left forearm value on body 1
     * marks the left forearm menu only while body 1 is selected, but it makes the result true
     * regardless.
     */
    private boolean refreshUsedState() {
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundArmsInfo>> armsEditRoundList = RoundPool.getInstance().getArmsEditRoundList();
        List<RoundArmsInfo.ManualInfo> currentManualInfos = new ArrayList<>();
        List<RoundArmsInfo.AutoInfo> currentAutoInfos = new ArrayList<>();
        
        List<RoundArmsInfo.AutoInfo> allAutoInfos = new ArrayList<>();
        List<RoundArmsInfo.ManualInfo> allManualInfos = new ArrayList<>();
        // One pass collects the entries of every round, and the entries of the round matching
        // getCurrentId are collected separately.
        for (EditRound<RoundArmsInfo> round : armsEditRoundList) {
            allAutoInfos.addAll(round.editInfo.autoInfos);
            allManualInfos.addAll(round.editInfo.manualInfos);
            if (round.id != getCurrentId()) {
                continue;
            }
            currentManualInfos.addAll(round.editInfo.manualInfos);
            currentAutoInfos.addAll(round.editInfo.autoInfos);
        }
        
        for (MenuBean bean : menuBeans) {
            // Cleared first so that a menu whose intensity went back to zero loses its mark.
            bean.used = false;
            if (isArmMenuId(bean.id)) {
                for (RoundArmsInfo.AutoInfo autoInfo : currentAutoInfos) {
                    // Only the selected body's AutoInfo decides the arm menus' marks.
                    if (autoInfo.targetIndex != EditStatus.selectedBody) {
                        continue;
                    }
                    // Float.compare is used instead of ==, so a stored -0.0 would count as
                    // nonzero. This is why the seek bar listener avoids negating zero.
                    if (bean.id == MENU_LEFTUPPERARM && Float.compare(autoInfo.leftUpperarmIntensity, 0f) != 0) {
                        bean.used = true;
                    } else if (bean.id == MENU_LEFTFOREARM && Float.compare(autoInfo.leftForearmIntensity, 0f) != 0) {
                        bean.used = true;
                    } else if (bean.id == MENU_RIGHTFOREARM && Float.compare(autoInfo.rightForearmIntensity, 0f) != 0) {
                        bean.used = true;
                    } else if (bean.id == MENU_RIGHTUPPERARM && Float.compare(autoInfo.rightUpperarmIntensity, 0f) != 0) {
                        bean.used = true;
                    } else if (bean.id == MENU_ALLARMS && Float.compare(autoInfo.allIntensity, 0f) != 0) {
                        bean.used = true;
                    }
                }
            } else {
                for (RoundArmsInfo.ManualInfo manualInfo : currentManualInfos) {
                    if (manualInfo.isAdjusted()) {
                        bean.used = true;
                        break;
                    }
                }
            }
        }
        
        boolean adjusted = false;
        for (RoundArmsInfo.AutoInfo autoInfo : allAutoInfos) {
            if (autoInfo.isAdjusted()) {
                adjusted = true;
                break;
            }
        }
        if (adjusted) {
            return true;
        }
        return false;
    }
    
    /**
     * Acts only when body data exists and reports no bodies, that is, when data[0] is 0 or less.
     * It then opens a type 1 detect dialog highlighted against the menu list's child at index 7
     * with factor 0.9.
     */
    private void showHintTip() {
        float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (data == null || data[0] > 0) {
            return;
        }
        DetectFrameView target = super.createDetectDialog(1);
        if (target == null) {
            return;
        }
        View anchor = recyclerView.getChildAt(7);
        highlightView(target, anchor, 0.9f);
    }
    
    /**
     * The seek bar is synced first, then the adjust view gets the active ManualInfo's control
     * position.
     */
    private void refreshSelection() {
        syncSeekBarProgress();
        restoreCropPos();
    }
    
    /**
     * Returns early without body data or with zero bodies. It then enables each of the four
     * single-arm menus when either of its two key points passes isInUnitRange: points 8 or 10 for
     * the left forearm, 8 or 6 for the left upper arm, 7 or 9 for the right forearm, 7 or 5 for
     * the right upper arm. The all-arms and manual menus are left unchanged here.
     */
    private void updateMenuStates() {
        float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (data == null || data[0] == 0) {
            return;
        }
        PointF pointF6 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 6);
        PointF pointF8 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 8);
        PointF pointF10 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 10);
        PointF pointF5 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 5);
        PointF pointF7 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 7);
        PointF pointF9 = PoseUtils.getKeyPoint(data, EditStatus.selectedBody, 9);
        
        boolean leftForearmEnable = PoseUtils.isInUnitRange(pointF8) || PoseUtils.isInUnitRange(pointF10);
        menuAdapter.setItemEnabled(MENU_LEFTFOREARM, leftForearmEnable);
        boolean leftUpperEnable = PoseUtils.isInUnitRange(pointF8) || PoseUtils.isInUnitRange(pointF6);
        menuAdapter.setItemEnabled(MENU_LEFTUPPERARM, leftUpperEnable);
        boolean rightForearmEnable = PoseUtils.isInUnitRange(pointF7) || PoseUtils.isInUnitRange(pointF9);
        menuAdapter.setItemEnabled(MENU_RIGHTFOREARM, rightForearmEnable);
        boolean rightUpperEnable = PoseUtils.isInUnitRange(pointF7) || PoseUtils.isInUnitRange(pointF5);
        menuAdapter.setItemEnabled(MENU_RIGHTUPPERARM, rightUpperEnable);
        
        menuAdapter.notifyDataSetChanged();
        // Runs after the enable flags change, so a selection that just became disabled is moved.
        bindMultiToggleClick();
    }
    
    /**
     * Does nothing when nothing is selected, when the manual menu is selected or when the selected
     * menu is still enabled.
     */
    private void bindMultiToggleClick() {
        if (selectedMenu == null || selectedMenu.id == MENU_CUSTOM || menuAdapter.isItemEnabled(selectedMenu.id)) {
            return;
        }
        // falls back to the first arm menu that is still enabled
        final int[] menuIds = {MENU_LEFTUPPERARM, MENU_LEFTFOREARM, MENU_RIGHTUPPERARM, MENU_RIGHTFOREARM, MENU_ALLARMS};
        int availableId = -1;
        for (int id : menuIds) {
            if (menuAdapter.isItemEnabled(id)) {
                availableId = id;
                break;
            }
        }
        // If no listed menu is enabled, the disabled selection is kept.
        if (availableId != -1) {
            menuAdapter.selectById(availableId, false);
        }
    }
    
    /**
     * With no data, or fewer than two bodies, it hides the image view. Otherwise it shows the view
     * and builds a type 1 rectangle selector from the data. For example, data[0] == 3 shows the
     * view and the selector, while data[0] == 1 hides it.
     */
    private void updateVisibilityByCount() {
        float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
        final int threshold = 2;
        if (data == null || data[0] < threshold) {
            activity.getImageView().setVisibility(View.GONE);
            return;
        }
        activity.getImageView().setVisibility(View.VISIBLE);
        createRectSelector(1, data, false);
    }
    
    private void initMenuList() {
        // Capacity 6 matches the six menu ids declared at the end of the class.
        menuBeans = new ArrayList<>(6);
        ListHelper.initArmsMenus(menuBeans);
        menuAdapter = new ToggleMenuAdapter();
        // Position 0 is marked as selected before the data is attached. selectedMenu stays null
        // until the listener accepts a click or selectById.
        menuAdapter.changeSelectPosition(0);
        menuAdapter.setSelectable(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
        // The adapter is attached first because addItemDecoration centers its items on this
        // recycler view.
        addItemDecoration();
    }
    
    /**
     * Refreshes the menu enable states only when exactly one body was found. With several bodies,
     * onRectSelected does that once a body is chosen.
     */
    private void bindExtraClick() {
        float[] data = FaceDataManager.getInstance().getBodyData(getCurrentId());
        if (data == null || data[0] != 1) {
            return;
        }
        updateMenuStates();
    }
    
    /**
     * Writes the adjust view's current geometry into the active ManualInfo. It is called at the
     * start of a seek bar drag and when an area gesture ends.
     */
    private void releaseDetectIds() {
        saveCropState(getManualInfo());
    }
    
    /**
     * Does nothing while the active ManualInfo is unadjusted. Otherwise it appends a new
     * ManualInfo holding the current area, so later edits go into a separate entry, and resyncs
     * the seek bar to that entry's intensity.
     */
    private void bindCancelClick() {
        RoundArmsInfo.ManualInfo manualInfo = getManualInfo();
        if (!manualInfo.isAdjusted()) {
            return;
        }
        createManualInfo();
        syncSeekBarProgress();
    }
    
    /**
     * Returns false, allowing the all-arms selection, when the selected body's AutoInfo already
     * reports isIntensitiesFromAll. Otherwise it shows the restore dialog and returns true, and
     * menuClickListener then rejects the click.
     */
    private boolean bindConfirmClick() {
        RoundArmsInfo.AutoInfo autoInfo = getAutoInfo();
        if (autoInfo.isIntensitiesFromAll()) {
            return false;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setNegativeText(getString(R.string.no));
        dialog.setMessage(getString(R.string.subpage_arm_restore));
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // On yes, the intensities are reset through setIntensitiesToAll, all-arms is
                // selected, the seek bar and menus are refreshed, and an undo step is recorded
                // before the parent is notified.
                autoInfo.setIntensitiesToAll();
                selectedMenu = menuAdapter.findAndSelectById(MENU_ALLARMS);
                syncSeekBarProgress();
                refreshMenus();
                pushArmsStep();
                notifyParent();
            }
            
            // On no, the previous selection and intensities stay as they were.
            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        return true;
    }
    
    /**
     * Records the current round as returned by instanceCopy (null when the pool has no round for
     * the id), together with the selected body, so that a restore can also switch bodies.
     */
    private void pushArmsStep() {
        EditRound<RoundArmsInfo> editRound = RoundPool.getInstance().findArmsRound(getCurrentId());
        EditRound<RoundArmsInfo> copyRound = editRound != null ? editRound.instanceCopy() : null;
        FuncStep funcStep = new FuncStep(38, copyRound, EditStatus.selectedBody);
        editSteps.push(funcStep);
        updateUndoRedo();
    }
    
    /**
     * Maps the selected menu's stored intensity to seek bar progress as -intensity * max,
     * truncated to int. For example, an intensity of -0.5 with max 100 gives progress 50. The
     * manual menu reads the active ManualInfo and every arm menu reads the selected body's
     * AutoInfo.
     */
    private void syncSeekBarProgress() {
        if (selectedMenu == null) {
            return;
        }
        float intensity = 0f;
        int menuId = selectedMenu.id;
        if (menuId == MENU_ALLARMS) {
            intensity = getAutoInfo().allIntensity;
        } else if (menuId == MENU_LEFTFOREARM) {
            intensity = getAutoInfo().leftForearmIntensity;
        } else if (menuId == MENU_LEFTUPPERARM) {
            intensity = getAutoInfo().leftUpperarmIntensity;
        } else if (menuId == MENU_RIGHTFOREARM) {
            intensity = getAutoInfo().rightForearmIntensity;
        } else if (menuId == MENU_RIGHTUPPERARM) {
            intensity = getAutoInfo().rightUpperarmIntensity;
        } else if (menuId == MENU_CUSTOM) {
            intensity = getManualInfo().intensity;
        }
        int progress = (int) (-intensity * seekBar.getMax());
        seekBar.setProgress(progress, false);
    }
    
    /**
     * All-arms writes the same value to the all field and all four single-arm fields, so a later
     * single-arm edit starts from it. Every other menu writes only its own field. The parent is
     * then notified so the change can be redrawn.
     */
    private void setIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        int menuId = selectedMenu.id;
        if (menuId == MENU_ALLARMS) {
            RoundArmsInfo.AutoInfo autoInfo = getAutoInfo();
            autoInfo.allIntensity = intensity;
            autoInfo.leftForearmIntensity = intensity;
            autoInfo.leftUpperarmIntensity = intensity;
            autoInfo.rightForearmIntensity = intensity;
            autoInfo.rightUpperarmIntensity = intensity;
        } else if (menuId == MENU_LEFTFOREARM) {
            getAutoInfo().leftForearmIntensity = intensity;
        } else if (menuId == MENU_LEFTUPPERARM) {
            getAutoInfo().leftUpperarmIntensity = intensity;
        } else if (menuId == MENU_RIGHTFOREARM) {
            getAutoInfo().rightForearmIntensity = intensity;
        } else if (menuId == MENU_RIGHTUPPERARM) {
            getAutoInfo().rightUpperarmIntensity = intensity;
        } else if (menuId == MENU_CUSTOM) {
            getManualInfo().intensity = intensity;
        }
        notifyParent();
    }
    
    /**
     * If the active ManualInfo has no control position yet, the adjust view's original position is
     * stored first. The view then receives the result of copy() rather than the stored instance.
     */
    private void restoreCropPos() {
        if (cropView == null) {
            return;
        }
        RoundArmsInfo.ManualInfo manualInfo = getManualInfo();
        ControlPoint controlPos = manualInfo.controlPos;
        if (controlPos == null) {
            controlPos = cropView.getOriginalPos();
            manualInfo.controlPos = controlPos;
        }
        cropView.setPos(controlPos != null ? controlPos.copy() : null);
    }
    
    /**
     * Hands the adjust view the touch handler's mapped image rectangle as its clamp. A null
     * rectangle leaves the previous clamp in place.
     */
    private void syncCropRect() {
        if (cropView == null) {
            return;
        }
        RectF clampedRect = activity.getTouchHandler().getMappedRect();
        if (clampedRect != null) {
            cropView.setClampedRect(clampedRect);
        }
    }
    
    private void resetAdapter() {
        menuAdapter.clearSelection();
    }
    
    /**
     * Walks every arms round. For each AutoInfo the else-if chain reports only the first field
     * that is nonzero and not yet in menuSet, so each region's event is sent at most once per
     * call. The manual event is sent once for each round with a nonzero ManualInfo, and a summary
     * event follows if anything was reported.
     */
    private void reportSavedArms() {
        List<EditRound<RoundArmsInfo>> editRoundList = RoundPool.getInstance().getArmsEditRoundList();
        if (editRoundList == null) {
            return;
        }
        Set<Integer> menuSet = new ArraySet<>(5);
        for (EditRound<RoundArmsInfo> editRound : editRoundList) {
            for (RoundArmsInfo.AutoInfo autoInfo : editRound.editInfo.autoInfos) {
                if (Float.compare(autoInfo.allIntensity, 0f) != 0 && !menuSet.contains(MENU_ALLARMS)) {
                    menuSet.add(MENU_ALLARMS);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_arms",
                                                   "1.1.0");
                } else if (Float.compare(autoInfo.leftForearmIntensity, 0f) != 0 && !menuSet.contains(MENU_LEFTFOREARM)) {
                    menuSet.add(MENU_LEFTFOREARM);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_forearml",
                                                   "1.1.0");
                } else if (Float.compare(autoInfo.leftUpperarmIntensity, 0f) != 0 && !menuSet.contains(MENU_LEFTUPPERARM)) {
                    menuSet.add(MENU_LEFTUPPERARM);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_upperl",
                                                   "1.1.0");
                } else if (Float.compare(autoInfo.rightForearmIntensity, 0f) != 0 && !menuSet.contains(MENU_RIGHTFOREARM)) {
                    menuSet.add(MENU_RIGHTFOREARM);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_forearmr",
                                                   "1.1.0");
                } else if (Float.compare(autoInfo.rightUpperarmIntensity, 0f) != 0 && !menuSet.contains(MENU_RIGHTUPPERARM)) {
                    menuSet.add(MENU_RIGHTUPPERARM);
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_upperr",
                                                   "1.1.0");
                }
            }
            for (RoundArmsInfo.ManualInfo manualInfo : editRound.editInfo.manualInfos) {
                if (Float.compare(manualInfo.intensity, 0f) != 0) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms_manual",
                                                   "1.1.0");
                    menuSet.add(MENU_CUSTOM);
                    break;
                }
            }
        }
        if (menuSet.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_arms", "1.1.0");
        }
    }
    
    /**
     * Always reports the done event and then looks only at the current round. Here menuSet has no
     * duplicate check, so each AutoInfo with a nonzero field sends one region event and repeats
     * are possible across bodies. menuSet only decides whether the final summary event is sent.
     */
    private void reportDone() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_done", "1.1.0");
        EditRound<RoundArmsInfo> editRound = RoundPool.getInstance().findArmsRound(getCurrentId());
        if (editRound == null) {
            return;
        }
        Set<Integer> menuSet = new ArraySet<>(5);
        for (RoundArmsInfo.AutoInfo autoInfo : editRound.editInfo.autoInfos) {
            if (Float.compare(autoInfo.allIntensity, 0f) != 0) {
                menuSet.add(MENU_ALLARMS);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_arms", "1.1.0");
            } else if (Float.compare(autoInfo.leftForearmIntensity, 0f) != 0) {
                menuSet.add(MENU_LEFTFOREARM);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_forearml", "1.1.0");
            } else if (Float.compare(autoInfo.leftUpperarmIntensity, 0f) != 0) {
                menuSet.add(MENU_LEFTFOREARM);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_upperl", "1.1.0");
            } else if (Float.compare(autoInfo.rightForearmIntensity, 0f) != 0) {
                menuSet.add(MENU_RIGHTFOREARM);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_forearmr", "1.1.0");
            } else if (Float.compare(autoInfo.rightUpperarmIntensity, 0f) != 0) {
                menuSet.add(MENU_RIGHTUPPERARM);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_upperr", "1.1.0");
            }
        }
        for (RoundArmsInfo.ManualInfo manualInfo : editRound.editInfo.manualInfos) {
            if (Float.compare(manualInfo.intensity, 0f) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewith_manual", "1.1.0");
                menuSet.add(MENU_CUSTOM);
                break;
            }
        }
        if (menuSet.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_arms_donewithedit", "1.1.0");
        }
    }
    
    /**
     * Removes the seek bar from the layout through the base class and drops the reference, so
     * clearEditRound creates a new one when the panel is next shown.
     */
    private void releaseSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }
    
    /**
     * Detaches the adjust view from the frame and clears the field. Helpers that check cropView
     * then do nothing until it is recreated.
     */
    private void removeCropView() {
        if (cropView == null) {
            return;
        }
        activity.getFrame().removeView(cropView);
        cropView = null;
    }
    
    /**
     * Despite its name, it only creates the seek bar and attaches its listener when none exists.
     */
    private void clearEditRound() {
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }
    
    /**
     * Creates the adjust view once, covering the whole frame and starting hidden. Its transform
     * rectangle is the source image size centered in the frame. For example, a 1080x1920 frame
     * with a 1080x1440 image gives left 0, top 240, right 1080, bottom 1680. saveCropState uses
     * the same left/top offset.
     */
    private void backupCurrentId() {
        if (cropView != null) {
            return;
        }
        FrameLayout frame = activity.getFrame();
        ControlPosMatrix matrix = new ControlPosMatrix();
        cropView = new ManualAdjustView(activity, matrix);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cropView.setVisibility(View.INVISIBLE);
        cropView.setViewSize(frame.getWidth(), frame.getHeight());
        cropView.setDragIconTransform(true);
        frame.addView(cropView, params);
        cropView.setControlListener(cropControlListener);
        final Size size = multiRenderer.createSourceFilter().getSize();
        float top = (frame.getHeight() - size.getHeight()) * 0.5f;
        float bottom = top + size.getHeight();
        float left = (frame.getWidth() - size.getWidth()) * 0.5f;
        float right = left + size.getWidth();
        RectF transformRect = new RectF(left, top, right, bottom);
        cropView.setTransformRect(transformRect);
        cropView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Selects all-arms as the default menu when the panel is shown.
     */
    private void generateCurrentId() {
        if (menuAdapter == null) {
            return;
        }
        menuAdapter.selectById(MENU_ALLARMS, false);
    }
    
    /**
     * Each new round gets an empty RoundArmsInfo with the same id and is registered in RoundPool
     * right away, so later lookups by id find it.
     */
    @Override
    protected EditRound<RoundArmsInfo> createRound(int id) {
        EditRound<RoundArmsInfo> round = new EditRound<>(id);
        round.editInfo = new RoundArmsInfo(id);
        RoundPool.getInstance().addArmsRound(round);
        return round;
    }
    
    @Override
    protected void prepareForId(int id) {
        RoundPool.getInstance().deleteArmsRound(id);
    }
    
    /**
     * Never returns null for an existing round: it creates and registers an AutoInfo for the
     * selected body on first access. Reading an intensity can therefore add an entry.
     */
    private RoundArmsInfo.AutoInfo getAutoInfo() {
        EditRound<RoundArmsInfo> round = getEditRound();
        RoundArmsInfo.AutoInfo autoInfo = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new RoundArmsInfo.AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }
    
    /**
     * Returns the last ManualInfo of the current round and creates one when the list is empty.
     */
    private RoundArmsInfo.ManualInfo getManualInfo() {
        EditRound<RoundArmsInfo> round = getEditRound();
        RoundArmsInfo.ManualInfo manualInfo = round.editInfo.findLastManualInfo();
        return manualInfo != null ? manualInfo : createManualInfo();
    }
    
    /**
     * The new entry is filled from the adjust view before it is added. Without a cropView it keeps
     * its default values.
     */
    private RoundArmsInfo.ManualInfo createManualInfo() {
        EditRound<RoundArmsInfo> round = getEditRound();
        RoundArmsInfo.ManualInfo manualInfo = new RoundArmsInfo.ManualInfo();
        saveCropState(manualInfo);
        round.editInfo.addManualInfo(manualInfo);
        return manualInfo;
    }
    
    /**
     * Does nothing before the adjust view exists. The offsets match the centered image rectangle
     * set in backupCurrentId.
     */
    private void saveCropState(RoundArmsInfo.ManualInfo manualInfo) {
        if (cropView == null) {
            return;
        }
        FrameLayout frame = activity.getFrame();
        final Size size = multiRenderer.createSourceFilter().getSize();
        float top = (frame.getHeight() - size.getHeight()) * 0.5f;
        float left = (frame.getWidth() - size.getWidth()) * 0.5f;
        
        // 这里我们需要把屏幕区域内的操作点，转换成FIT_CENTER区域的坐标
        Matrix matrix = activity.getTouchHandler().getImageMatrix();
        PointF leftTopPoint = cropView.getTopLeftNormalized(matrix, left, top);
        PointF rightBottomPoint = cropView.getBottomRightNormalized(matrix, left, top);
        float radian = cropView.getRadian();
        manualInfo.slimRect.set(leftTopPoint.x, leftTopPoint.y, rightBottomPoint.x, rightBottomPoint.y);
        manualInfo.radian = radian;
        // The control position is stored as well, so restoreCropPos can later put the view back
        // exactly.
        manualInfo.controlPos = cropView.getCurrentPos();
    }
    
    /**
     * A null step means body 0. Nothing changes when the step's body is already selected. When the
     * panel is visible, the switch is also announced with a type 1 tip.
     */
    private void applyFuncStep(FuncStep funcStep) {
        int selectedBody = funcStep != null ? funcStep.person : 0;
        if (selectedBody == EditStatus.selectedBody) {
            return;
        }
        // 面板未显示时，直接作用于selectedBody
        if (!isVisible()) {
            EditStatus.selectedBody = selectedBody;
            return;
        }
        EditStatus.selectedBody = selectedBody;
        showSwitchTip(1);
    }
    
    /**
     * Puts a copy of the step's round back into the pool and reloads the step's image when it has
     * one.
     */
    private void restoreRound(RoundStep roundStep) {
        if (roundStep.round != null) {
            EditRound<RoundArmsInfo> round = roundStep.castEditRound();
            RoundPool.getInstance().addArmsRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }
    
    /**
     * Loads the end step's image or, when there is none, calls slideDown. It then removes the
     * start step's round from the pool.
     */
    private void restoreRoundImage(RoundStep startSteps, RoundStep endSteps) {
        RoundStep.RoundImage roundImage = null;
        if (endSteps != null) {
            roundImage = endSteps.roundImage;
        }
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (startSteps.round != null) {
            RoundPool.getInstance().deleteArmsRound(startSteps.round.id);
        }
    }
    
    /**
     * The body is switched first, so resetEditRound and updateRoundInfo act on the right AutoInfo.
     * A missing step or round resets the round, and anything else copies the step's entries into
     * the live round.
     */
    private void restoreFuncStep(FuncStep funcStep) {
        applyFuncStep(funcStep);
        if (funcStep == null || funcStep.round == null) {
            resetEditRound();
        } else {
            updateRoundInfo(funcStep.castEditRound());
        }
    }
    
    /**
     * Expects the pool to still hold a round with this id. The live round keeps its identity and
     * only its auto and manual lists are updated from the step.
     */
    private void updateRoundInfo(EditRound<RoundArmsInfo> round) {
        EditRound<RoundArmsInfo> curRound = RoundPool.getInstance().findArmsRound(round.id);
        curRound.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        curRound.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }
    
    @Override
    public void onSaveState() {
        if (!isViewCreated()) {
            return;
        }
        // Recomputes the used flags and blocking state only after the view exists, because
        // refreshUsedState needs menuBeans.
        refreshMenus();
    }
    
    @Override
    public void onHide() {
        super.onHide();
        if (!isViewCreated()) {
            return;
        }
        // Reports the saved arm edits only once the view has been created.
        reportSavedArms();
    }
    
    /**
     * The step from editSteps.next() is restored first, and then the undo/redo buttons, menu
     * marks, seek bar, adjust view and menu enable states are refreshed in that order before the
     * parent is notified.
     */
    @Override
    public void onUndo() {
        super.onUndo();
        FuncStep funcStep = editSteps.next();
        restoreFuncStep(funcStep);
        updateUndoRedo();
        refreshMenus();
        refreshSelection();
        updateMenuStates();
        notifyParent();
    }
    
    /**
     * Same order as onUndo, but with the step from editSteps.prev().
     */
    @Override
    public void onRedo() {
        super.onRedo();
        FuncStep funcStep = editSteps.prev();
        restoreFuncStep(funcStep);
        updateUndoRedo();
        refreshMenus();
        refreshSelection();
        updateMenuStates();
        notifyParent();
    }
    
    /**
     * A negative index or the already selected body only rechecks which menus are enabled. A new
     * body is stored, the menus and controls are resynced to that body's AutoInfo, and a step is
     * pushed so the switch can be undone.
     */
    @Override
    protected void onRectSelected(int index) {
        if (index < 0 || EditStatus.selectedBody == index) {
            updateMenuStates();
            return;
        }
        EditStatus.selectedBody = index;
        updateMenuStates();
        refreshSelection();
        refreshMenus();
        pushArmsStep();
    }
    
    /**
     * When hasIncompleteBody is true, the image view and rectangle selector are set up by body
     * count. Otherwise the hint tip is tried, and it only shows when zero bodies were reported.
     * The single-body menu check follows either way.
     */
    @Override
    protected void onDetectComplete(boolean reDetected) {
        super.onDetectComplete(reDetected);
        if (hasIncompleteBody()) {
            updateVisibilityByCount();
        } else {
            showHintTip();
        }
        bindExtraClick();
    }
    
    /**
     * The seek bar and adjust view are created before the default selection and detection, because
     * syncSeekBarProgress reads seekBar and the crop helpers need cropView.
     */
    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        clearEditRound();
        backupCurrentId();
        updateMultiIcon(1);
        updateUndoRedo();
        setActiveRound();
        generateCurrentId();
        runDetect(1);
        showTutorialOnce(Tutorials.ARMS);
    }
    
    @Override
    public void onApply() {
        super.onApply();
        // Refreshes the adjust view's clamp rectangle from the touch handler after the base apply.
        syncCropRect();
    }
    
    /**
     * On press, the saturation renderer's round index is set to -1. On release, it gets the
     * current id back. Guidelines are rechecked at both points.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            multiRenderer.getSaturationRenderer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            multiRenderer.getSaturationRenderer().setRoundIndex(getCurrentId());
        }
    }
    
    /**
     * Turning multi-select on clears it. Turning it off commits the current edit and then rebuilds
     * the rectangle selector from the current body data.
     */
    @Override
    protected void onMultiToggle(boolean isMulti) {
        if (isMulti) {
            deselectMulti();
        } else {
            activity.commitCurrentEdit();
            createRectSelector(1, FaceDataManager.getInstance().getBodyData(getCurrentId()), true);
        }
    }
    
    /**
     * After the base class handles the step, the step's round and image are put back.
     */
    @Override
    public void onStepChanged(RoundStep roundStep) {
        super.onStepChanged(roundStep);
        restoreRound(roundStep);
    }
    
    /**
     * After the base class handles the range, the end image is loaded or slideDown is called, and
     * the start round is removed.
     */
    @Override
    public void onStepsChanged(RoundStep startSteps, RoundStep endSteps) {
        super.onStepsChanged(startSteps, endSteps);
        restoreRoundImage(startSteps, endSteps);
    }
    
    private boolean isArmMenuId(int id) {
        return id == MENU_ALLARMS || id == MENU_LEFTFOREARM || id ==
                                                               MENU_RIGHTFOREARM || id ==
                                                                                    MENU_LEFTUPPERARM || id == MENU_RIGHTUPPERARM;
    }
    
    /**
     * Gathers pay-page event ids for pro arm menus whose field is nonzero in any AutoInfo of any
     * round, with the second id suffixed by the given name. The HashSet collapses repeats across
     * rounds and bodies, so each id is reported once per call. Nothing is reported while the panel
     * is hidden.
     */
    @Override
    public void onTextChanged(String name) {
        super.onTextChanged(name);
        Set<String> tutorials = new HashSet<>();
        if (!isVisible()) {
            return;
        }
        List<EditRound<RoundArmsInfo>> armsEditRoundList = RoundPool.getInstance().getArmsEditRoundList();
        for (EditRound<RoundArmsInfo> round : armsEditRoundList) {
            if (round == null || round.editInfo == null) {
                continue;
            }
            for (MenuBean menuBean : menuBeans) {
                if (!isArmMenuId(menuBean.id)) {
                    continue;
                }
                for (RoundArmsInfo.AutoInfo autoInfo : round.editInfo.autoInfos) {
                    if (menuBean.id == MENU_LEFTUPPERARM && Float.compare(autoInfo.leftUpperarmIntensity, 0f) !=
                                               0) {
                        if (menuBean.pro) {
                            final String event1 = "p_paypage_body_arms_" + menuBean.innerName +
                                                  "_unlock";
                            final String event2 = "p_paypage_body_legs_" + menuBean.innerName +
                                                  "_unlock_" + name;
                            tutorials.add(event1);
                            tutorials.add(event2);
                        }
                    } else if (menuBean.id == MENU_LEFTFOREARM && Float.compare(autoInfo.leftForearmIntensity, 0f) != 0) {
                        if (menuBean.pro) {
                            final String event1 = "p_paypage_body_arms_" + menuBean.innerName +
                                                  "_unlock";
                            final String event2 = "p_paypage_body_legs_" + menuBean.innerName +
                                                  "_unlock_" + name;
                            tutorials.add(event1);
                            tutorials.add(event2);
                        }
                    } else if (menuBean.id == MENU_RIGHTFOREARM && Float.compare(autoInfo.rightForearmIntensity, 0f) != 0) {
                        if (menuBean.pro) {
                            final String event1 = "p_paypage_body_arms_" + menuBean.innerName +
                                                  "_unlock";
                            final String event2 = "p_paypage_body_legs_" + menuBean.innerName +
                                                  "_unlock_" + name;
                            tutorials.add(event1);
                            tutorials.add(event2);
                        }
                    } else if (menuBean.id == MENU_RIGHTUPPERARM && Float.compare(autoInfo.rightUpperarmIntensity, 0f) != 0) {
                        if (menuBean.pro) {
                            final String event1 = "p_paypage_body_arms_" + menuBean.innerName +
                                                  "_unlock";
                            final String event2 = "p_paypage_body_legs_" + menuBean.innerName +
                                                  "_unlock_" + name;
                            tutorials.add(event1);
                            tutorials.add(event2);
                        }
                    } else if (menuBean.id == MENU_ALLARMS && Float.compare(autoInfo.allIntensity, 0f) !=
                                                      0) {
                        if (menuBean.pro) {
                            final String event1 = "p_paypage_body_arms_" + menuBean.innerName +
                                                  "_unlock";
                            final String event2 = "p_paypage_body_legs_" + menuBean.innerName +
                                                  "_unlock_" + name;
                            tutorials.add(event1);
                            tutorials.add(event2);
                        }
                    }
                }
            }
        }
        for (String eventId : tutorials) {
            EventReporter.reportPlainEvent("manlook_gp_photo", eventId, "1.1");
        }
    }
    
    /**
     * Returning false rejects the selection. This happens for a disabled menu (which shows a
     * toast) and for all-arms while the restore dialog is pending. An accepted arm menu closes the
     * adjusted manual entry and may show the hint. The manual menu refreshes its clamp first. Both
     * paths then resync the seek bar, image view and adjust view.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, item, isClickSelect) -> {
        if (!menuAdapter.isItemEnabled(item.id)) {
            ToastUtils.show(getString(R.string.subpage_arm_inaccurate));
            return false;
        } else if (item.id == MENU_ALLARMS && bindConfirmClick()) {
            return false;
        }
        selectedMenu = item;
        if (item.id == MENU_CUSTOM) {
            syncCropRect();
        } else {
            bindCancelClick();
            showHintTip();
        }
        syncSeekBarProgress();
        updateSeekBarVisibility();
        updateCropVisibility();
        return true;
    };
    
    /**
     * Progress maps to a negative intensity. For example, progress 30 with max 100 gives -0.3.
     * Zero is not negated because -0.0 would not compare equal to 0 under Float.compare and would
     * mark menus as used.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float max = seekBar.getMax();
            float value = progress / max;
            if (Float.compare(value, 0f) != 0) {
                value = -value;
            }
            setIntensity(value);
        }
        
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            releaseDetectIds();
        }
        
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            pushArmsStep();
            refreshMenus();
        }
    };
    
    private final SurfaceControlView.ControlListener cropControlListener = new SurfaceControlView.ControlListener() {
        // Saves the area into the active ManualInfo, records an undo step and asks the parent to
        // redraw.
        private void resetAfterChange() {
            releaseDetectIds();
            pushArmsStep();
            notifyParent();
        }
        
        @Override
        public void onTouchStart() {
            bindCancelClick();
        }
        
        @Override
        public void onDragChanged() {
        }
        
        @Override
        public void onScaleStart() {
        }
        
        @Override
        public void onTransformChanged() {
        }
        
        @Override
        public void onTouchEnd() {
            resetAfterChange();
        }
        
        @Override
        public void onGestureEnd() {
            resetAfterChange();
        }
    };
    
    /**
     * The menu ids ListHelper.initArmsMenus gives the arms menus (3100 to 3105), so any change
     * here must be made there too.
     */
    private static final int MENU_LEFTUPPERARM = 3102;
    private static final int MENU_RIGHTUPPERARM = 3104;
    private static final int MENU_LEFTFOREARM = 3101;
    private static final int MENU_RIGHTFOREARM = 3103;
    private static final int MENU_ALLARMS = 3100;
    private static final int MENU_CUSTOM = 3105;
}
