/*
 * Drives the face-retouch edit panel: a horizontal menu picks one beauty effect, and two seek bars
 * borrowed from the activity write that effect's intensity into the BeautyEditInfo of the
 * currently selected face. Per-face edits live in SegmentPool segments, and beautyInfo points at
 * the one whose targetIndex equals EditStatus.selectedFace. Each finished drag or face switch
 * pushes a snapshot of every beauty segment onto a local step stack, which backs undo and redo
 * while the panel is open. Playback callbacks feed frame times to updateFaceRects, which reads
 * face coordinates to show the multi-face button and overlay rectangles; tapping a rectangle
 * switches the face being edited. On done the top local step is handed to the activity's history,
 * on back the activity's type-2 step is reapplied, and done and save both count edited faces and
 * effects for event reporting.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.calvinia.muscle.editor.model.BeautyEditInfo;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeautyPanel extends BaseEditPanel {

    /**
     * Menu strip from the panel layout; set up in setupMenuList after bindViews has found it.
     */
    SmartRecyclerView recyclerView;
    ConstraintLayout layoutRoot;
    /**
     * Both seek bars belong to the activity, not to this panel's layout. refreshSeekBars shows at
     * most one of them at a time, and setSeekBarsEnabled detaches their listener on hide.
     */
    AdjustSeekBar mainSeekBar;
    AdjustSeekBar skinSeekBar;
    /**
     * Also taken from the activity. Its selected state means the overlay rectangles are shown so a
     * face can be picked.
     */
    ImageView multiFaceButton;
    ImageView cancelButton;
    ImageView doneButton;
    private List<MenuBean> menuBeans;
    private MenuAdapter menuAdapter;
    /**
     * Set only by menuListener. While null, both seek bars stay hidden and setIntensity does
     * nothing.
     */
    private MenuBean selectedMenu;
    // 可以被unlock的menu中是否有menu需要购买
    private boolean needsPurchase;
    /**
     * Same object as the editInfo of a pool segment, so setIntensity changes the pool directly.
     * applySegments and loadBeautyInfo re-point it whenever the pool's infos are replaced or the
     * selected face changes.
     */
    private BeautyEditInfo beautyInfo;
    /**
     * Local history for one visit to the panel: seeded by pushStepFromEdit in onShow, grown by
     * pushCurrentStep, and cleared in onBack and restoreLastStep.
     */
    private StepStacker<SegmentStep<BeautyEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Runs at most once and is then cleared by runPendingAction.
     */
    private Runnable pendingAction;
    /**
     * Id of the last menu whose intensity the user changed (record true in setIntensity); -1 means
     * none, so restoreMenuState falls back to the first menu.
     */
    private int pendingMenuId = -1;
    /**
     * Latched true by updateFaceState once face rectangles can be built for the current frame;
     * nothing here resets it.
     */
    private boolean faceLoaded;
    /**
     * Generation counters for the delayed runnables in scheduleFaceClick and scheduleDeselect; a
     * runnable acts only if its counter has not moved since it was posted.
     */
    private int clickSeq;
    private int deselectSeq;

    public BeautyPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_beauty;
    }

    /**
     * Does nothing once a menu is selected. Otherwise it scrolls to the start and selects the
     * first entry with a positive id; entries with id 0 or less are skipped.
     */
    private void selectFirstMenu() {
        if (selectedMenu != null) {
            return;
        }
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean bean = menuBeans.get(i);
            if (bean.id > 0) {
                recyclerView.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * Matches by id. If the remembered id is no longer in the list, no menu gets selected.
     */
    private void restorePendingMenu() {
        if (pendingMenuId == -1) return;
        for (MenuBean bean : menuBeans) {
            if (bean.id == pendingMenuId) {
                menuAdapter.selectItem(bean);
                break;
            }
        }
    }

    /**
     * True when no menu is selected or the selected id is neither 413 nor 414; updateFaceRects
     * uses it only to decide whether the no-face toast may show.
     */
    private boolean isAdjustableMenu() {
        return selectedMenu == null
                || (selectedMenu.id != 413 && selectedMenu.id != 414);
    }

    /**
     * A remembered menu wins over the default, so reopening the panel returns to the effect last
     * adjusted.
     */
    private void restoreMenuState() {
        if (pendingMenuId != -1) {
            restorePendingMenu();
            return;
        }
        selectFirstMenu();
    }

    /**
     * If the selected face has no segment, or its segment has no info, a fresh segment is created
     * and registered, so beautyInfo is non-null and held by the pool afterwards.
     */
    private void loadBeautyInfo() {
        EditSegment segment = SegmentPool.getInstance().findBeautyESegment(EditStatus.selectedFace);
        if (segment != null && segment.editInfo != null) {
            this.beautyInfo = (BeautyEditInfo) segment.editInfo;
        } else {
            createBeautySegment();
        }
    }

    /**
     * Returns early while the player is missing or no body rectangles can be built from this
     * frame's coordinates, so the flag may stay false for several calls.
     */
    private void updateFaceState() {
        if (faceLoaded) return;
        if (player == null) return;
        float[] coords = FaceDataUtils.getFaceCoords(player.getCurrentTime());
        if (PoseUtils.getBodyRectsDefault(coords) == null) return;
        faceLoaded = true;
    }

    private void scheduleFaceClick() {
        // 只有最后一次请求生效
        final int seq = ++clickSeq;
        // Example: two taps 200 ms apart post runnables with seq 1 and 2; after 500 ms the first
        // sees clickSeq == 2 and returns, and only the second clicks. The isDestroyed check keeps
        // the click off views of a destroyed panel.
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed() || seq != clickSeq) return;
            multiFaceButton.callOnClick();
        }, 500L);
    }

    /**
     * Used after a step restore switches faces: the rectangles stay highlighted for 500 ms, then
     * are cleared. A newer call cancels an older pending one through deselectSeq.
     */
    private void scheduleDeselect() {
        final int seq = ++deselectSeq;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isDestroyed() || seq != deselectSeq) return;
            multiFaceButton.setSelected(false);
            activity.getOverlayView().setRects(null);
        }, 500L);
    }

    /**
     * Counts segments per targetIndex, skipping indices at or above DetectSettings.maxFace.
     * effectsList holds effect ids already reported, so each effect event fires at most once per
     * call however many faces use it. Example: faces 0 and 1 both with smoothIntensity > 0 give
     * one smooth event and faces = [1, 1, 0, ...].
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp","v_face_retouch_done","1.0");
        List<EditSegment<BeautyEditInfo>> adjustSegList = SegmentPool.getInstance().getBeautySegmentList();
        int[] faces = new int[DetectSettings.maxFace];
        List<Integer> effectsList = new ArrayList<>(10);
        for (EditSegment<BeautyEditInfo> segment : adjustSegList) {
            if (segment.editInfo.targetIndex < DetectSettings.maxFace) {
                faces[segment.editInfo.targetIndex]++;
                if (!effectsList.contains(400)) {
                    if (segment.editInfo.smoothIntensity > 0) {
                        effectsList.add(400);
                        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_donewith_smooth", "1.0");
                    }
                }
                if (!effectsList.contains(406)) {
                    if (segment.editInfo.skinTextureIntensity > 0) {
                        effectsList.add(406);
                        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_donewith_texture", "1.0");
                    }
                }
                if (!effectsList.contains(402)) {
                    if (segment.editInfo.eyebagIntensity > 0) {
                        effectsList.add(402);
                        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_donewith_eyebags", "1.0");
                    }
                }
                if (!effectsList.contains(403)) {
                    if (segment.editInfo.nasolabialIntensity > 0) {
                        effectsList.add(403);
                        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_donewith_nasolabial", "1.0");
                    }
                }

                if (!effectsList.contains(407)) {
                    if (segment.editInfo.matteIntensity > 0) {
                        effectsList.add(407);
                        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_donewith_matte", "1.0");
                    }
                }
            }
        }
        // A face counts as edited as soon as it has an in-range segment, even if all its
        // intensities are zero.
        boolean withFace = false;
        for (int i = 0; i < faces.length; ++i) {
            if (faces[i] != 0) withFace = true;
        }
        if (withFace) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_face_retouch_donewithedit", "1.4.0");
        }
    }

    /**
     * Waits until the multi-face picker has been shown once, per the EditStatus flag; clearing
     * afterwards keeps the action from running twice.
     */
    private void runPendingAction() {
        if (pendingAction != null && !shouldShowFaceSelect()) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    protected void addPanelView() {
        // -1 is MATCH_PARENT, so the panel spans the container width at panelHeight and is pinned
        // to the parent's bottom.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    protected void onInit() {
        // Order matters: setupMenuList uses the recyclerView found by bindViews, and
        // createBeautySegment needs the player for the video duration.
        bindViews();
        setupMenuList();
        createBeautySegment();
    }

    /**
     * Creates an empty info for the selected face and registers it in a segment from 0 to the
     * player's duration, so that face's edits apply over the whole video. beautyInfo is the same
     * object as the segment's info.
     */
    private void createBeautySegment() {
        beautyInfo = new BeautyEditInfo();
        beautyInfo.targetIndex = EditStatus.selectedFace;
        EditSegment segment = new EditSegment<BeautyEditInfo>();
        segment.startTime = 0;
        segment.endTime = player.getDuration();
        segment.editInfo = beautyInfo;
        SegmentPool.getInstance().addBeautyESegment(segment);
    }

    private void setupMenuList() {
        menuBeans = new ArrayList<>(10);
        ListUtils.initBeautyMenus(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        // Each item is a 4.5th of the screen width, e.g. 240 px on a 1080 px screen, so about four
        // and a half items are visible.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);
        menuAdapter.setShowProBadge(true);
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setSpeed(0.5f);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(menuAdapter);
    }

    private void bindViews() {
        layoutRoot = (ConstraintLayout) getPanelView();
        recyclerView = layoutRoot.findViewById(R.id.rv_beauty_menus);
        // The seek bars and multi-face button come from the activity; the listener set here is
        // attached again in setSeekBarsEnabled after a hide has removed it.
        mainSeekBar = activity.getSingleSeekBar();
        skinSeekBar = activity.getBidirectionalSeekBar();
        multiFaceButton = activity.getMultiFaceButton();
        mainSeekBar.setSeekBarListener(seekBarListener);
        skinSeekBar.setSeekBarListener(seekBarListener);
        cancelButton = layoutRoot.findViewById(R.id.iv_btn_cancel);
        doneButton = layoutRoot.findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());
        getPanelView().findViewById(R.id.iv_btn_tutorial).setOnClickListener(view -> activity.openTutorial(getTutorial(), "Beauty"));
    }

    @Override
    protected void onShow() {
        // pushStepFromEdit runs first so the local stack starts with the activity's current type-2
        // step and undo can return to the state before this visit. refreshSeekBars runs before
        // restoreMenuState, so it still uses the previous visit's selectedMenu; loadBeautyInfo
        // near the end makes sure beautyInfo matches the selected face.
        super.onShow();
        pushStepFromEdit();
        setSeekBarsEnabled(true);
        refreshSeekBars();
        updateFaceState();
        setupMultiFaceButton();
        setupFaceSelectListener();
        setFaceMode(true);
        updateFaceRects(player.getCurrentTime());
        updateUndoRedo();
        updateButtons(false);
        // While the panel is open the beauty filter is always marked adjusted; onHide recomputes
        // the real value.
        updateAdjustedFlag(true);
        restoreMenuState();
        loadBeautyInfo();
        setInteractive(false);
    }

    private void setupMultiFaceButton() {
        // Bumping clickSeq cancels any click still pending from scheduleFaceClick, so a manual tap
        // is not undone 500 ms later. Selecting pauses playback and draws the face rectangles;
        // deselecting clears them.
        multiFaceButton.setOnClickListener(view -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multipleface_click","1.0");
            clickSeq++;
            if (!multiFaceButton.isSelected()) {
                multiFaceButton.setSelected(true);
                activity.stopVideo();
                activity.saveEditsAndPause();
                updateFaceRects(player.getCurrentTime());
                onFaceSelectEnd();
            } else {
                multiFaceButton.setSelected(false);
                activity.getOverlayView().setRects(null);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupFaceSelectListener() {
        // A rectangle tap always schedules the delayed button click, which closes the picker if
        // the button is still selected by then. A negative index or the already selected face only
        // runs the pending action.
        activity.getOverlayView().setRectSelectListener(index -> {
            scheduleFaceClick();
            if (index >= 0 && EditStatus.selectedFace != index) {
                activity.stopVideo();
                // Switching faces loads (or creates) that face's info, updates the bars and
                // buttons, and pushes a step so undo can return to the previous face.
                EditStatus.selectedFace = index;
                activity.getOverlayView().setSelectRect(index);
                loadBeautyInfo();
                refreshSeekBars();
                updateButtons(false);
                pushCurrentStep();
                runPendingAction();
            } else {
                runPendingAction();
            }
        });
    }

    private void restoreLastStep() {
        // The top of the local stack becomes the visit's single entry in the activity's history.
        // Example: with no edits the top is the step pushed by pushStepFromEdit, the same object
        // as activity.peekStep(2), so nothing is pushed; a null top is never pushed.
        SegmentStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(2)) {
            activity.pushStep(step);
        }
    }

    private void pushCurrentStep() {
        // Stores the result of instanceCopy(true) for each segment, not the live segment objects
        // that setIntensity keeps changing. menuId falls back to 2 when no menu is selected; the
        // step also records the selected face so undo can switch back to it.
        List<EditSegment<BeautyEditInfo>> adjustSegList = SegmentPool.getInstance().getBeautySegmentList();
        List<EditSegment<BeautyEditInfo>> list = new ArrayList<>(adjustSegList.size());
        for (EditSegment<BeautyEditInfo> segment : adjustSegList) {
            list.add(segment.instanceCopy(true));
        }
        int menuId = 2;
        if (menuAdapter != null && menuAdapter.getSelectedItem() != null) {
            menuId = menuAdapter.getSelectedItem().id;
        }
        SegmentStep<BeautyEditInfo> current = new SegmentStep<>(2,
                menuId, list, EditStatus.selectedFace);
        stepStacker.push(current);
        updateUndoRedo();
    }

    private boolean hasAdjustedMenus() {
        // Two passes. The first marks bean.used only from the current face's info, which drives
        // the menu badges. The second scans every segment, so adjusted and needsPurchase reflect
        // all faces. Only ids 400, 406, 402, 403 and 407 are checked; other beans are never marked
        // used.
        needsPurchase = false;
        boolean adjusted = false;
        for (MenuBean bean : menuBeans) {
            bean.used = false;
            if (bean.id == 400) {
                bean.used = beautyInfo.smoothIntensity > 0;
            } else if (bean.id == 406) {
                bean.used = beautyInfo.skinTextureIntensity > 0;
            } else if (bean.id == 402) {
                bean.used = beautyInfo.eyebagIntensity > 0;
            } else if (bean.id == 403) {
                bean.used = beautyInfo.nasolabialIntensity > 0;
            } else if (bean.id == 407) {
                bean.used = beautyInfo.matteIntensity > 0;
            }
            if (bean.used && bean.pro && !BillingManager.getInstance().isVip()) {
                needsPurchase = true;
            }
            adjusted = adjusted || bean.used;
        }
        // Example: face 1 has matteIntensity > 0 and the matte bean is pro, face 0 is untouched,
        // user is not VIP: the first pass leaves matte unused, but this pass sets adjusted and
        // needsPurchase to true.
        List<EditSegment<BeautyEditInfo>> beautySegList = SegmentPool.getInstance().getBeautySegmentList();
        for (EditSegment segment : beautySegList) {
            if (segment == null || segment.editInfo == null) continue;
            for (MenuBean menuBean : menuBeans) {
                boolean used = false;
                if (menuBean.id == 400) {
                    used = ((BeautyEditInfo) segment.editInfo).smoothIntensity > 0;
                } else if (menuBean.id == 406) {
                    used = ((BeautyEditInfo) segment.editInfo).skinTextureIntensity > 0;
                } else if (menuBean.id == 402) {
                    used = ((BeautyEditInfo) segment.editInfo).eyebagIntensity > 0;
                } else if (menuBean.id == 403) {
                    used = ((BeautyEditInfo) segment.editInfo).nasolabialIntensity > 0;
                } else if (menuBean.id == 407) {
                    used = ((BeautyEditInfo) segment.editInfo).matteIntensity > 0;
                }
                adjusted = adjusted || used;
                if (!needsPurchase && used && menuBean.pro && !BillingManager.getInstance().isVip()) {
                    needsPurchase = true;
                }
            }
        }
        return adjusted;
    }

    private boolean shouldShowFaceSelect() {
        // Once EditStatus.setShowedMultiFaceSelect has been called this is false, so
        // showFaceSelect opens the picker automatically at most once.
        return !EditStatus.showedMultiFaceSelect;
    }

    private void pushStepFromEdit() {
        // May push null when the activity has no type-2 step; restoreLastStep then pushes nothing
        // for an unedited visit.
        SegmentStep step = (SegmentStep) activity.peekStep(2);
        stepStacker.push(step);
    }

    private void refreshActionState() {
        updateButtons(false);
    }

    /**
     * forceBack true hides the purchase prompt when leaving through back. Badges are redrawn only
     * while the panel is showing.
     */
    private void updateButtons(boolean forceBack) {
        boolean hasAdjust = hasAdjustedMenus();
        activity.onMenuSelected(7, hasAdjust, needsPurchase && !forceBack);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 控制调节控件的显示和调节bar的progress数值
    private void refreshSeekBars() {
        if (selectedMenu == null) {
            mainSeekBar.setVisibility(View.INVISIBLE);
            skinSeekBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Only id 414 uses the bidirectional bar; every other menu uses the single bar, and the
        // unused bar is hidden.
        AdjustSeekBar xSeekBar;
        if (isSkinMenu(selectedMenu.id)) {
            xSeekBar = skinSeekBar;
            mainSeekBar.setVisibility(View.INVISIBLE);
        } else {
            xSeekBar = mainSeekBar;
            skinSeekBar.setVisibility(View.INVISIBLE);
        }
        xSeekBar.setVisibility(View.VISIBLE);
        if (beautyInfo == null) {
            xSeekBar.changeProgress(0, false);
            return;
        }
        float intensity = getIntensity(beautyInfo);
        // Progress is intensity scaled to the bar's max, e.g. intensity 0.35 with max 100 gives
        // 35; the cast truncates.
        xSeekBar.setProgress((int) (intensity * xSeekBar.getMax()));
    }

    private void refreshPanel() {
        refreshSeekBars();
    }



    private void updateFaceRects(long frameIndex) {
        // Does nothing once the panel is released.
        if (released) {
            return;
        }
        float[] coords = FaceDataUtils.getFaceCoords(frameIndex);
        // The first coordinate is compared as a face count: above 1 shows the multi-face button, 0
        // shows the no-face toast while the player is not ready and the menu is adjustable.
        boolean showMulti = coords != null && coords[0] > 1;
        boolean showNoFace = coords != null && coords[0] == 0 && !activity.isPlayerReady() && isAdjustableMenu();
        activity.showToast(showNoFace, getText(R.string.no_face_tip));
        updateFaceState();
        if (!showMulti) {
            hideView(multiFaceButton);
            activity.getOverlayView().setRects(null);
        } else {
            activity.getOverlayView();
            multiFaceButton.setVisibility(View.VISIBLE);
            // Rectangles are redrawn only while the picker is open; showFaceSelect may open it
            // automatically the first time several faces appear.
            if (multiFaceButton.isSelected()) {
                activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
                activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(coords));
            }
            showFaceSelect(coords);
        }
    }

    private void updateUndoRedo() {
        // Undo and redo reflect only this panel's local stack, not the activity's history.
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onGestureStart() {
        // Any preview gesture closes an open face picker through the same click handler.
        if (multiFaceButton.isSelected()) {
            multiFaceButton.callOnClick();
        }
    }

    public Tutorials getTutorial() {
        return Tutorials.BEAUTIFY_FACE;
    }

    @Override
    public boolean hasProEffect() {
        // The value as last computed by hasAdjustedMenus, i.e. after the most recent updateButtons
        // call.
        return needsPurchase;
    }

    @Override
    public void onVipChanged() {
        if (isDestroyed()) {
            return;
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Detaching the listeners stops the bars from writing into beauty info while the panel is
        // hidden. updateAdjustedFlag(false) replaces the forced true from onShow with the value
        // computed from all segments.
        setSeekBarsEnabled(false);
        setFaceMode(false);
        multiFaceButton.setSelected(false);
        multiFaceButton.setVisibility(View.INVISIBLE);
        updateAdjustedFlag(false);
    }

    @Override
    public void onBack() {
        super.onBack();
        // Discards this visit's edits by reapplying the activity's stored type-2 step to the pool,
        // then drops the local history.
        applySegments((SegmentStep<BeautyEditInfo>) activity.peekStep(2));
        stepStacker.clear();
        updateButtons(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_face_retouch_back","1.0");
    }

    @Override
    public void onReset() { }

    @Override
    public void onDone() {
        super.onDone();
        // The final state goes into the activity history before the done events are counted.
        restoreLastStep();
        reportDoneEvents();
    }

    @Override
    public void onSave() {
        // Does nothing if the panel was never initialised. Otherwise it uses the same per-face and
        // per-effect counting as reportDoneEvents, with the save event names.
        if (!isInitialized()) {
            return;
        }
        List<EditSegment<BeautyEditInfo>> adjustSegList = SegmentPool.getInstance().getBeautySegmentList();
        int[] faces = new int[DetectSettings.maxFace];
        List<Integer> effectsList = new ArrayList<>(10);
        for (EditSegment<BeautyEditInfo> segment : adjustSegList) {
            if (segment.editInfo.targetIndex < DetectSettings.maxFace) {
                faces[segment.editInfo.targetIndex]++;
                if (!effectsList.contains(400)) {
                    if (segment.editInfo.smoothIntensity > 0) {
                        effectsList.add(400);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch_smooth", "1.0");
                    }
                }
                if (!effectsList.contains(406)) {
                    if (segment.editInfo.skinTextureIntensity > 0) {
                        effectsList.add(406);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch_texture", "1.0");
                    }
                }
                if (!effectsList.contains(402)) {
                    if (segment.editInfo.eyebagIntensity > 0) {
                        effectsList.add(402);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch_eyebags", "1.0");
                    }
                }
                if (!effectsList.contains(403)) {
                    if (segment.editInfo.nasolabialIntensity > 0) {
                        effectsList.add(403);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch_nasolabial", "1.0");
                    }
                }

                if (!effectsList.contains(407)) {
                    if (segment.editInfo.matteIntensity > 0) {
                        effectsList.add(407);
                        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch_matte", "1.0");
                    }
                }
            }
        }
        boolean edited = false;
        for (int i = 0; i < faces.length; i++) {
            if (faces[i] != 0) edited = true;
        }
        if (edited) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_face_retouch", "1.0");
        }
    }

    private void setFaceMode(boolean enable) {
        // The overlay is put into face mode in both cases; turning the mode off also clears any
        // rectangles.
        activity.getOverlayView().setVisibility(enable ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(true);
        if (!enable) {
            activity.getOverlayView().setRects(null);
        }
    }

    private void setSeekBarsEnabled(boolean enabled) {
        // Enabling only reattaches listeners; refreshSeekBars decides which bar becomes visible.
        if (enabled) {
            skinSeekBar.setSeekBarListener(seekBarListener);
            mainSeekBar.setSeekBarListener(seekBarListener);
        } else {
            skinSeekBar.setVisibility(View.INVISIBLE);
            skinSeekBar.setSeekBarListener(null);
            mainSeekBar.setVisibility(View.INVISIBLE);
            mainSeekBar.setSeekBarListener(null);
        }
    }

    private boolean isSkinMenu(int menuId) {
        return menuId == 414;
    }

    @Override
    public void onPlayTime(long timestamp) {
    }

    @Override
    public void onMenuChanged(int layoutHeight) {
        super.onMenuChanged(layoutHeight);
    }

    @Override
    public void onPlaybackProgress(long frameUs, long startUs, long positionUs, long endUs, long durationUs) {
        // Runs only when FrameTimer.toggleSecond() returns false. The update is posted to the UI
        // thread because updateFaceRects changes views.
        if (!FrameTimer.toggleSecond() && !isDestroyed()) {
            ThreadUtils.runOnUi(() -> updateFaceRects(frameUs));
        }
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        if (!FrameTimer.toggleSecond() && !isDestroyed()) {
            // isDestroyed is checked again inside the runnable because the panel can be destroyed
            // between posting and running.
            ThreadUtils.runOnUi(() -> {
                if (isDestroyed()) {
                    return;
                }
                updateFaceRects(positionUs);
            });
        }
    }

    @Override
    public void onTimeChanged(long inputImg) {
        if (isDestroyed()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isDestroyed()) {
                return;
            }
            updateFaceRects(inputImg);
        });
    }

    @Override
    public void onPlayTimeChanged(long timestamp, int texture) {
        // Only while the panel is shown and playback is paused; the face rectangles are refreshed
        // before the base class handles the new time.
        if (isShowing() && player != null && !player.isPlaying()) {
            updateFaceRects(player.getCurrentTime());
            super.onPlayTimeChanged(timestamp, texture);
        }
    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener = (pos, bean, byClick) -> {
        // Clicks scroll to show the item; programmatic selection centres it quickly. Selecting a
        // menu only updates the bars and reports a click event; no step is recorded until a drag
        // ends.
        if (byClick) {
            recyclerView.smartShow(pos);
        } else {
            recyclerView.scrollToMiddleQuickly(pos);
        }
        selectedMenu = bean;
        if (!activity.isPlayerReady()) {
            updateFaceRects(player.getCurrentTime());
        }
        refreshSeekBars();
        if (bean.id == 400) {
            EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_click_smooth", "1.0");
        }
        if (bean.id == 406) {
            EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_click_texture", "1.0");
        }
        if (bean.id == 402) {
            EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_click_eyebags", "1.0");
        }
        if (bean.id == 403) {
            EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_click_nasolabial", "1.0");
        }
        if (bean.id == 407) {
            EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_click_matte", "1.0");
        }
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            setIntensity(((float) progress) / seekBar.getMax(), fromUser);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Video is stopped only when there is an info to edit, so the preview holds still
            // during the drag.
            activity.setSeekBarTouching(true);
            if (beautyInfo != null) {
                activity.stopVideo();
            }
            refreshPanel();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            if (beautyInfo == null) {
                seekBar.changeProgress(0, false);
                return;
            }
            setIntensity(((float) seekBar.getProgress()) / seekBar.getMax(), true);
            pushCurrentStep();
            refreshActionState();
        }
    };

    /**
     * Callers must make sure selectedMenu is non-null; refreshSeekBars checks this first. Ids
     * without a case return 0.
     */
    private float getIntensity(BeautyEditInfo info) {
        switch (selectedMenu.id) {
            case 400:
                return info.smoothIntensity;
            case 402:
                return info.eyebagIntensity;
            case 403:
                return info.nasolabialIntensity;
            case 401:
                return info.teethIntensity;
            case 406:
                return info.skinTextureIntensity;
            case 411:
                return info.lipsBrightenIntensity;
            case 413:
                return info.tuningIntensity;
            case 409:
                return info.highlightIntensity;
            case 407:
                return info.matteIntensity;
            case 414:
                return info.skinIntensity;
            case 2200:
                return info.eyesBrightenIntensity;
        }
        return 0;
    }

    private void setIntensity(float intensity, boolean record) {
        // With no menu or no info, nothing changes and nothing renders. An unmapped id changes no
        // field but still renders.
        if (selectedMenu == null || beautyInfo == null) return;
        switch (selectedMenu.id) {
            case 400:
                beautyInfo.smoothIntensity = intensity;
                break;
            case 402:
                beautyInfo.eyebagIntensity = intensity;
                break;
            case 403:
                beautyInfo.nasolabialIntensity = intensity;
                break;
            case 401:
                beautyInfo.teethIntensity = intensity;
                break;
            case 406:
                beautyInfo.skinTextureIntensity = intensity;
                break;
            case 411:
                beautyInfo.lipsBrightenIntensity = intensity;
                break;
            case 413:
                beautyInfo.tuningIntensity = intensity;
                break;
            case 409:
                beautyInfo.highlightIntensity = intensity;
                break;
            case 407:
                beautyInfo.matteIntensity = intensity;
                break;
            case 414:
                beautyInfo.skinIntensity = intensity;
                break;
            case 2200:
                beautyInfo.eyesBrightenIntensity = intensity;
                break;
        }
        if (record) {
            // Remembers the menu so the next onShow selects it again through restoreMenuState.
            pendingMenuId = selectedMenu.id;
        }
        requestRender();
    }

    @Override
    public boolean canLeave() {
        // Leaving is blocked only while the multi-face button is both on screen and selected, i.e.
        // while the face picker is open.
        return !multiFaceButton.isShown() || !multiFaceButton.isSelected();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // Steps of other edit types are ignored; a null step passes through.
        if (step != null && step.editType != 2) return;
        // When hidden, the step from the activity history is applied as is. When showing, the
        // local stack moves forward, and the applied step's menu is selected again without
        // counting as a click.
        if (!isShowing()) {
            applySegments((SegmentStep<BeautyEditInfo>) step);
            refreshActionState();
        } else {
            SegmentStep<BeautyEditInfo> nextStep = stepStacker.next();
            applySegments(nextStep);
            updateUndoRedo();
            refreshActionState();
            refreshPanel();
            if (nextStep != null) {
                menuAdapter.selectById(nextStep.menuId, false);
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep step, EditStep restoreStep) {
        // When hidden, restoreStep is applied only if step is type 2 and restoreStep is null or
        // type 2. When showing, the local stack moves back instead.
        if (!isShowing()) {
            if ((step != null && step.editType == 2) &
                    (restoreStep == null || restoreStep.editType == 2)) {
                applySegments((SegmentStep<BeautyEditInfo>) restoreStep);
                refreshActionState();
            }
        } else {
            SegmentStep<BeautyEditInfo> pervStep = stepStacker.prev();
            applySegments(pervStep);
            updateUndoRedo();
            refreshActionState();
            refreshPanel();
            if (pervStep != null) {
                menuAdapter.selectById(pervStep.menuId, false);
            }
        }
    }

    private void applySegments(SegmentStep<BeautyEditInfo> step) {
        // For each live segment, the info with the same targetIndex in the step is copied in; a
        // face missing from the step gets a fresh empty info that keeps its index. Example: step
        // with faces 0 and 2, pool with 0, 1, 2 resets face 1; a null step resets all.
        List<EditSegment<BeautyEditInfo>> beautySegList = SegmentPool.getInstance().getBeautySegmentList();
        for (EditSegment<BeautyEditInfo> curSeg : beautySegList) {
            boolean matched = false;
            if (step != null && step.segments != null) {
                for (EditSegment<BeautyEditInfo> prevSegment : step.segments) {
                    if (prevSegment.editInfo.targetIndex == curSeg.editInfo.targetIndex) {
                        matched = true;
                        curSeg.editInfo = prevSegment.editInfo.instanceCopy();
                    }
                }
            }
            if (!matched) {
                int index = curSeg.editInfo.targetIndex;
                curSeg.editInfo = new BeautyEditInfo();
                curSeg.editInfo.targetIndex = index;
            }
            // Keeps beautyInfo pointing at the live info of its face after the replacement.
            if (beautyInfo.targetIndex == curSeg.editInfo.targetIndex) {
                beautyInfo = curSeg.editInfo;
            }
        }
        // The face recorded in the step is restored before loadBeautyInfo, so beautyInfo ends up
        // on that face.
        restoreFaceStep(step);
        loadBeautyInfo();
        updateAdjustedFlag(isShowing());
        requestRender();
    }

    private void restoreFaceStep(SegmentStep<BeautyEditInfo> step) {
        // A null step means face 0. While hidden the face is switched silently; while shown the
        // picker opens, a toast names the face using 1-based numbering (targetFace 1 shows 2), and
        // scheduleDeselect closes it after 500 ms.
        int targetFace = step != null ? step.person : 0;
        if (targetFace == EditStatus.selectedFace) return;
        if (!isShowing()) {
            EditStatus.selectedFace = targetFace;
            return;
        }
        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedFace = targetFace;
        multiFaceButton.setSelected(true);
        updateFaceRects(player.getCurrentTime());
        String text = String.format(getText(R.string.switch_face), targetFace + 1);
        activity.showToast(true, text);
        scheduleDeselect();
    }

    private void updateAdjustedFlag(boolean isShow) {
        // While shown the filter is forced to adjusted; otherwise it is the OR of isAdjusted over
        // all non-null segment infos.
        if (isShow) {
            preview.getBeautyFilter().setAdjusted(true);
            return;
        }
        boolean adjusted = false;
        List<EditSegment<BeautyEditInfo>> beautySegList = SegmentPool.getInstance().getBeautySegmentList();
        for (EditSegment segment : beautySegList) {
            if (segment == null || segment.editInfo == null) continue;
            adjusted |= ((BeautyEditInfo) segment.editInfo).isAdjusted();
        }
        preview.getBeautyFilter().setAdjusted(adjusted);
    }

    private boolean showFaceSelect(float[] coords) {
        // Returns false after the first time; the first call sets the flag before opening the
        // picker, so later frames do not open it again.
        if (!shouldShowFaceSelect()) return false;
        EditStatus.setShowedMultiFaceSelect();
        activity.stopVideo();
        activity.saveEditsAndPause();
        activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
        activity.getOverlayView().setRects(PoseUtils.getBodyRectsDefault(coords));
        showTip(0, getText(R.string.choose_face_tip));
        multiFaceButton.setSelected(true);
        onFaceSelectEnd();
        return true;
    }

    private void onFaceSelectEnd() {

    }

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) {
            return;
        }
        // Holding a finger down shows the unedited frame and lifting it shows the edits again;
        // other actions leave the state as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getBeautyFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getBeautyFilter().setShowOriginal(false);
        }
    }

    @Override
    public void onUnlocked(String currentFilter) {
        super.onUnlocked(currentFilter);
        // A set is used so each event fires once even when several faces use the same effect. For
        // nasolabial and matte, both a plain event and one suffixed with currentFilter are
        // reported, and only while the panel is showing.
        Set<String> eventSet = new HashSet<>();
        List<EditSegment<BeautyEditInfo>> adjustSegList;
        if (isShowing()) {
            adjustSegList = SegmentPool.getInstance().getBeautySegmentList();
            for (EditSegment segment : adjustSegList) {
                if (segment == null || segment.editInfo == null) continue;
                if (((BeautyEditInfo) segment.editInfo).nasolabialIntensity > 0) {
                    String logID = "v_paypage_face_retouch_nasolabial_unlock_" + currentFilter;
                    eventSet.add("v_paypage_face_retouch_nasolabial_unlock");
                    eventSet.add(logID);
                }
                if (((BeautyEditInfo) segment.editInfo).matteIntensity > 0) {
                    String logID = "v_paypage_face_retouch_matte_unlock_" + currentFilter;
                    eventSet.add("v_paypage_face_retouch_matte_unlock");
                    eventSet.add(logID);
                }
            }
        }
        for (String logId : eventSet) {
            EventReporter.reportPlainEvent("manlook_gp", logId,  "1.1");
        }
    }
}
