/*
 * Drives the belly editing panel: a two-item menu switches between an automatic per-body intensity
 * (menu id 600) and a manual circle region (menu id 601). One seek bar sets the intensity for
 * whichever mode is selected, and a CircleEditView laid over the activity frame supplies the
 * manual region. Edits live in the belly round of the current id in RoundPool, as AutoInfo entries
 * keyed by the selected body plus a list of ManualInfo entries whose last one is the one being
 * edited. Seek-bar release, circle drag finish and body switches push FuncStep snapshots, which
 * undo and redo merge back into the pooled round before resyncing seek bar, circle and usage
 * flags.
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

import androidx.collection.ArraySet;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.BellyPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo.AutoInfo;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo.ManualInfo;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo.ManualPos;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.shape.CircleEditView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BellyPanel extends FaceDetectPanel<RoundBellyInfo> {
    private AdjustSeekBar intensitySeekBar;
    private SmartRecyclerView recyclerView;
    private MenuAdapter adapter;
    private List<MenuBean> menuBeans;
    private CircleEditView shapeView;
    /**
     * Cached result of refreshMenuUsage: true when any manual entry of the current round has a
     * nonzero intensity; only refreshUsage updates it, so isBlocking sees the value from the last
     * refresh.
     */
    private boolean manualUsed;
    /**
     * Null until the adapter reports a selection; while null the seek bar is hidden and
     * applyIntensity does nothing.
     */
    private MenuBean selectedMenu;

    public BellyPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return BellyPanelBinding.inflate(inflater, parent, false);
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
        // While the base panel is in rect-selecting mode the body tutorial is opened instead of
        // the belly one.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.BELLY);
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_belly_back", "1.1.0");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void resetEditRound() {
        // After the base reset, the last manual entry gets the circle's original position back;
        // findOrCreateManualInfo may append a new entry, which reads the circle, so shapeView must
        // exist here.
        super.resetEditRound();
        // 重置为编辑前的值
        ManualInfo manualInfo = findOrCreateManualInfo();
        manualInfo.pos = originalShapePos();
    }

    @Override
    protected void prepareForId(int id) {
        // Drops any belly round already pooled for this id, so the round for it is built fresh by
        // createRound.
        RoundPool.getInstance().deleteBellyRound(id);
    }

    @Override
    public boolean isBlocking() {
        return manualUsed;
    }

    @Override
    protected String getRecognitionFailText(int errorCode) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected void onRectSelected(int index) {
        // A negative index or a tap on the already selected body changes nothing and pushes no
        // step.
        if (index < 0 || EditStatus.selectedBody == index) return;
        // The body index is stored first so syncSeekBar reads the new body's AutoInfo and the
        // pushed step records the new person.
        EditStatus.selectedBody = index;
        syncSeekBar();
        refreshUsage();
        pushEditStep();
    }

    protected BellyPanelBinding getBinding() {
        return (BellyPanelBinding) binding;
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        // Teardown order: overlays are removed before refreshUsage and the sharpen renderer is
        // pointed at the current round before its GL resources are released.
        releaseSeekBar();
        removeShapeView();
        refreshUsage();
        updateRoundSelection();
        multiRenderer.getSharpenRenderer().releaseOnGl();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindViews();
        setupMenuList();
    }

    @Override
    public void onSaveState() {
        // Before the view exists there are no menu beans or adapter, so there is nothing to
        // refresh.
        if (!isViewCreated()) return;
        refreshUsage();
    }

    @Override
    public void onUndo() {
        super.onUndo();
        FuncStep step = editSteps.next();
        // The step is restored before the seek bar and circle are synced so both read the restored
        // manual and auto entries; a null step resets the round instead.
        restoreStep(step);
        updateUndoRedo();
        refreshUsage();
        syncSeekBar();
        syncShapePos();
        notifyParent();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        FuncStep step = editSteps.prev();
        // Mirrors onUndo, walking editSteps the other way.
        restoreStep(step);
        updateUndoRedo();
        refreshUsage();
        syncSeekBar();
        syncShapePos();
        notifyParent();
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        // The seek bar and circle are created before selectAutoMenu, because the menu listener
        // calls syncSeekBar, which dereferences intensitySeekBar.
        createSeekBar();
        createShapeView();
        updateMultiIcon(1);
        updateUndoRedo();
        updateRoundSelection();
        selectAutoMenu();
        runDetect(1);
        showTutorialOnce(Tutorials.BELLY);
    }

    @Override
    public void onApply() {
        if (!isEnabled()) {
            return;
        }
        // Copies the circle's current position into the last manual entry before the edit is
        // applied.
        if (shapeView != null) {
            syncManualPos();
        }
    }

    @Override
    protected void onMultiToggle(boolean multi) {
        // Turning multi on clears the multi selection; turning it off commits the current edit and
        // rebuilds the rect selector from the current face data.
        if (multi) {
            deselectMulti();
        } else {
            float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
            activity.commitCurrentEdit();
            createRectSelector(1, faceData, true);
        }
    }

    @Override
    protected void onDetectComplete(boolean success) {
        // Runs on success and failure alike; refreshManualView hides the image view itself when
        // the face data does not qualify.
        refreshManualView();
        showAutoHint();
    }

    @Override
    protected EditRound<RoundBellyInfo> createRound(int roundId) {
        // The round is registered in the pool as soon as it is created, so later findBellyRound
        // lookups by this id find it.
        EditRound round = new EditRound(roundId);
        round.editInfo = new RoundBellyInfo(roundId);
        RoundPool.getInstance().addBellyRound(round);
        return round;
    }

    @Override
    public void onStart() {
        if (!isEnabled()) {
            return;
        }
        // On start and stop an adjusted manual entry is closed off so further edits go into a new
        // one.
        commitIfAdjusted();
    }

    @Override
    public void onPause() {
        if (!isEnabled()) {
            return;
        }
        if (shapeView != null) {
            syncManualPos();
        }
    }

    @Override
    public void onStop() {
        if (!isEnabled()) {
            return;
        }
        commitIfAdjusted();
    }

    /**
     * Marks the auto menu used when the current round has an AutoInfo for the selected body with
     * nonzero intensity, and every other menu used when any manual entry is nonzero. Example:
     * current round holds AutoInfo(body 0, 0.4) and selectedBody is 1, so the auto menu stays
     * unused. Returns false when the menu list is not built yet.
     */
    private boolean refreshMenuUsage() {
        if (menuBeans == null) {
            return false;
        }
        boolean manualUsed = false;
        List<EditRound<RoundBellyInfo>> rounds = RoundPool.getInstance().getBellyRoundList();
        List<AutoInfo> totalAuto = new ArrayList<>();
        List<ManualInfo> currManual = new ArrayList<>();
        List<AutoInfo> currAuto = new ArrayList<>();
        for (EditRound<RoundBellyInfo> round : rounds) {
            totalAuto.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                currManual.addAll(round.editInfo.manualInfos);
                currAuto.addAll(round.editInfo.autoInfos);
            }
        }
        for (MenuBean menu : menuBeans) {
            menu.used = false;
            if (menu.id == 600) {
                for (AutoInfo part : currAuto) {
                    if (part.targetIndex == EditStatus.selectedBody
                            && FloatUtils.notEquals(part.intensity, 0)) {
                        menu.used = true;
                        if (menu.pro) {
                            String innerName = menu.innerName;
                        }
                        break;
                    }
                }
            } else {
                for (ManualInfo part : currManual) {
                    if (!FloatUtils.notEquals(part.intensity, 0)) {
                        continue;
                    }
                    menu.used = true;
                    if (menu.pro) {
                        String innerName = menu.innerName;
                    }
                    break;
                }
            }
        }
        // The returned flag ignores the selected body: any nonzero manual entry in the current
        // round sets it.
        for (ManualInfo part : currManual) {
            if (FloatUtils.notEquals(part.intensity, 0)) {
                manualUsed = true;
                break;
            }
        }
        return manualUsed;
    }

    /**
     * Reverts a round step: reloads the previous step's image if it has one, otherwise slides the
     * panel down, then removes the round the undone step had added.
     */
    private void undoRoundStep(RoundStep step, RoundStep prev) {
        if (prev != null && prev.roundImage != null) {
            RoundStep.RoundImage roundImage = prev.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteBellyRound(step.round.id);
        }
    }

    /**
     * Re-adds the step's round to the pool through instanceCopy and reloads the step's image when
     * it carries one.
     */
    private void redoRoundStep(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundBellyInfo> round = step.castEditRound();
            RoundPool.getInstance().addBellyRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage roundImage = step.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void updateRoundSelection() {
        // Points the sharpen renderer at the current round.
        multiRenderer.getSharpenRenderer().setRoundId(getCurrentId());
    }

    // Guidelines are hidden while the seek bar, the body selector or the contrast button is pressed
    private void updateGuidelines() {
        if (isActivityGone() || shapeView == null) {
            return;
        }
        boolean show = !intensitySeekBar.isTouching() && !activity.getImageView().isSelected()
                && !activity.isContrastPressed();
        shapeView.setShowGuidelines(show);
    }

    @Override
    public void onTouchEvent(MotionEvent e) {
        // While a finger is down the sharpen renderer gets round id -1, and on release it goes
        // back to the current round; other actions change nothing.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            multiRenderer.getSharpenRenderer().setRoundId(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            multiRenderer.getSharpenRenderer().setRoundId(getCurrentId());
        }
    }

    private void updateAutoViewVisibility() {
        // The image view is hidden in manual mode or with no selection; in auto mode it shows only
        // when the first face-data value is above 1.
        if ((selectedMenu == null || selectedMenu.id == 601)) {
            activity.getImageView().setVisibility(View.INVISIBLE);
        } else {
            float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
            boolean getFace = faceData != null && faceData[0] > 1;
            activity.getImageView().setVisibility(getFace ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateShapeVisibility() {
        if (shapeView != null) {
            // The circle is visible only in manual mode and GONE otherwise, so it takes no touches
            // in auto mode.
            boolean visible = selectedMenu != null && selectedMenu.id == 601;
            shapeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void syncSeekBar() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        intensitySeekBar.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 601) {
            ManualInfo manualInfo = findOrCreateManualInfo();
            // Progress is the stored intensity scaled by the bar maximum and truncated, e.g. 0.376
            // with max 100 gives 37; setProgress is told the change is not from the user.
            int progress = (int) (manualInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress, false);
        } else {
            AutoInfo autoInfo = findOrCreateAutoInfo();
            int progress = (int) (autoInfo.intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress, false);
        }
    }

    private void refreshUsage() {
        // Recomputes the usage flags, then refreshes the pro popup and, when the panel is enabled,
        // redraws every menu item so used markers update.
        manualUsed = refreshMenuUsage();
        activity.updateProPopup();
        if (adapter != null && isEnabled()) {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshManualView() {
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        // No face data, or a first value of 1 or less, hides the image view and skips the rect
        // selector.
        if (faceData == null || faceData[0] <= 1) {
            activity.getImageView().setVisibility(View.GONE);
            return;
        }
        activity.getImageView().setVisibility(View.VISIBLE);
        createRectSelector(1, faceData, false);
    }

    private void applyIntensity(float value) {
        if (selectedMenu == null) {
            return;
        }
        // Writes to the last manual entry in manual mode, otherwise to the AutoInfo of the
        // selected body, creating either when missing.
        if (selectedMenu.id == 601) {
            ManualInfo manualInfo = findOrCreateManualInfo();
            manualInfo.intensity = value;
        } else {
            AutoInfo autoInfo = findOrCreateAutoInfo();
            autoInfo.intensity = value;
        }
        notifyParent();
    }

    private void syncManualPos() {
        ManualInfo manualInfo = findOrCreateManualInfo();
        fillManualPos(manualInfo);
        notifyParent();
    }

    /**
     * Converts the circle from view coordinates into values relative to the output image: centre
     * and radius go through the image matrix, the output image is taken as centred inside the
     * shape view, and results are divided by its size. Example: view width 1080, output width 800
     * gives imageLeft 140; a mapped centre x of 540 yields (540-140)/800 = 0.5.
     */
    private void fillManualPos(ManualInfo manualInfo) {
        ManualPos pos = currentShapePos();
        manualInfo.pos = pos;
        Size layoutSize = multiRenderer.createSourceFilter().getSize();
        float imageLeft = (shapeView.getSizeWidth() - layoutSize.getWidth()) * 0.5f;
        float imageTop = (shapeView.getSizeHeight() - layoutSize.getHeight()) * 0.5f;
        Matrix m = activity.getTouchHandler().getImageMatrix();
        float[] centerPos = new float[2];
        centerPos[0] = pos.getCenterX();
        centerPos[1] = pos.getCenterY();
        m.mapPoints(centerPos);
        float scaledRadius = m.mapRadius(pos.getRadius());
        // 相对输出图的 相对中心点、相对半径
        manualInfo.centerX = Math.max(0, (centerPos[0] - imageLeft)) / layoutSize.getWidth();
        manualInfo.centerY = Math.max(0, (centerPos[1] - imageTop)) / layoutSize.getHeight();
        manualInfo.radius = scaledRadius / layoutSize.getWidth();

        manualInfo.pos = currentShapePos();
    }

    private void selectAutoMenu() {
        // Selecting through the adapter fires menuSelectListener, which syncs the seek bar and
        // visibility for the auto mode.
        if (adapter != null) {
            adapter.trySelectById(600);
        }
    }

    private void restoreStep(FuncStep step) {
        restoreSelectedBody(step);
        // Body selection is restored even for a null step; a step without a round resets the
        // current round.
        if (step == null || step.round == null) {
            resetEditRound();
            return;
        }
        EditRound<RoundBellyInfo> round = step.castEditRound();
        mergeRound(round);
    }

    private void restoreSelectedBody(FuncStep step) {
        // A null step falls back to body 0; when the panel is disabled the index is updated
        // without showing the switch tip.
        int index = step != null ? step.person : 0;
        if (index == EditStatus.selectedBody) {
            return;
        }
        if (!isEnabled()) {
            EditStatus.selectedBody = index;
            return;
        }
        EditStatus.selectedBody = index;
        showSwitchTip(1);
    }

    private void mergeRound(EditRound<RoundBellyInfo> round) {
        // Expects the pool to hold a round with this id; its auto and manual lists are updated
        // from the snapshot rather than the round being replaced.
        EditRound<RoundBellyInfo> dest = RoundPool.getInstance().findBellyRound(round.id);
        dest.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        dest.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    @Override
    public void onStepsChanged(RoundStep current, RoundStep prev) {
        // Only steps whose edit type is 23, the value getEditType returns, concern this panel.
        if (current.editType != 23) {
            return;
        }
        undoRoundStep(current, prev);
        refreshUsage();
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if (step.editType != 23) {
            return;
        }
        redoRoundStep(step);
        refreshUsage();
    }

    private void bindViews() {
        recyclerView = getBinding().rvMenus;
    }

    private void setupMenuList() {
        // Capacity 2 matches the auto and manual menus that ListHelper fills in.
        menuBeans = new ArrayList<>(2);
        ListHelper.addBellyMenus(menuBeans);
        adapter = new MenuAdapter();
        adapter.setData(menuBeans);
        adapter.setShowProBadge(true);
        adapter.setFitWidth(true);
        adapter.setOnItemSelectListener(menuSelectListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Change animations are turned off so notifyDataSetChanged in refreshUsage rebinds items
        // without a change animation.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Snapshots the current round together with the selected body; the round is null if the pool
     * has none. Restoring a null snapshot resets the round. A seek drag and a circle drag both
     * push on finish, so the step holds the value after the drag.
     */
    private void pushEditStep() {
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(getCurrentId());
        EditRound copy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(23, copy, EditStatus.selectedBody);
        editSteps.push(step);
        updateUndoRedo();
    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (position, menu, fromUser) -> {
        // Choosing the auto menu shows the detection hint when needed and closes off an adjusted
        // manual entry, so a later manual edit starts a new one. Returning true accepts the
        // selection.
        selectedMenu = menu;
        if (menu.id == 600) {
            showAutoHint();
            commitIfAdjusted();
        }
        syncSeekBar();
        updateAutoViewVisibility();
        updateShapeVisibility();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            // Progress is normalised to 0..1, e.g. 50 of max 100 applies 0.5; each change is
            // applied live and only the drag end pushes a step.
            float pos = progress / (float) adjustSeekBar.getMax();
            applyIntensity(pos);
        }

        @Override
        public void onStopTracking(AdjustSeekBar adjustSeekBar) {
            pushEditStep();
            // Usage is refreshed after the push so menu markers and the blocking flag reflect the
            // finished drag.
            refreshUsage();
        }

        @Override
        public void onStartTracking(AdjustSeekBar adjustSeekBar) {
        }
    };

    private final CircleEditView.CircleListener shapeControlListener = new CircleEditView.CircleListener() {
        @Override
        public void onStart() {
            // A drag on a circle that was already adjusted first starts a new manual entry, so
            // each adjusted region is kept as its own entry.
            commitIfAdjusted();
        }

        @Override
        public void onFinish() {
            syncManualPos();
            pushEditStep();
        }

        @Override
        public void onChange() {

        }

        @Override
        public void onReady() {

        }
    };

    /**
     * Reports the done event, then at most one event for nonzero auto entries, one for nonzero
     * manual entries and a combined one if either fired, all read from the current round only.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_belly_done", "1.1.0");
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(getCurrentId());
        if (round == null) {
            return;
        }

        boolean logEdit = false;

        for (AutoInfo info : round.editInfo.autoInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_belly_donewith_auto", "1.1.0");
                logEdit = true;
                break;
            }
        }
        for (ManualInfo info : round.editInfo.manualInfos) {
            if (Float.compare(info.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_belly_donewith_manual", "1.1.0");
                logEdit = true;
                break;
            }
        }
        if (logEdit) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_belly_donewithedit", "1.1.0");
        }
    }

    /**
     * Walks every pooled belly round; the set of menu ids makes the auto and manual save events
     * fire at most once each, and the summary event fires when at least one did.
     */
    private void reportBellyStats() {
        List<EditRound<RoundBellyInfo>> list = RoundPool.getInstance().getBellyRoundList();
        if (list == null) {
            return;
        }
        Set<Integer> used = new ArraySet<>(5);
        for (EditRound<RoundBellyInfo> round : list) {
            if (!used.contains(600)) {
                for (AutoInfo info : round.editInfo.autoInfos) {
                    if (Float.compare(info.intensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_belly_auto", "1.1.0");
                        used.add(600);
                        break;
                    }
                }
            }
            if (!used.contains(601)) {
                for (ManualInfo info : round.editInfo.manualInfos) {
                    if (Float.compare(info.intensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_belly_manual", "1.1.0");
                        used.add(601);
                        break;
                    }
                }
            }
        }
        if (used.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_belly", "1.1.0");
        }
    }

    @Override
    public void onTextChanged(String receivedKey) {
        super.onTextChanged(receivedKey);
        // The set removes duplicates, so each unlock event is reported once even when several
        // rounds hold nonzero manual entries; the inner break stops at the first such entry per
        // round.
        Set<String> events = new HashSet<>();
        if (isEnabled()) {
            List<EditRound<RoundBellyInfo>> rounds = RoundPool.getInstance().getBellyRoundList();
            for (EditRound<RoundBellyInfo> round : rounds) {
                if (round == null || round.editInfo == null) {
                    continue;
                }
                for (ManualInfo manualInfo : round.editInfo.manualInfos) {
                    if (FloatUtils.notEquals(manualInfo.intensity, 0)) {
                        String event = "p_paypage_face_belly_manual_unlock_" + receivedKey;
                        events.add("p_paypage_face_belly_manual_unlock");
                        events.add(event);
                        break;
                    }
                }
            }
        }
        for (String key : events) {
            EventReporter.reportPlainEvent("manlook_gp_photo", key, "1.1");
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        // Save statistics are reported only when the panel's views were created.
        if (isViewCreated()) {
            reportBellyStats();
        }
    }

    @Override
    public int getEditType() {
        return 23;
    }

    private void createSeekBar() {
        // Created once and reused until releaseSeekBar clears the field.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            addSeekBarToLayout(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    private void createShapeView() {
        // The circle view is sized to the frame's current width and height, so the frame must
        // already be laid out; it starts invisible until the manual menu is chosen.
        if (shapeView == null) {
            FrameLayout parent = activity.getFrame();
            Size size = new Size(parent.getWidth(), parent.getHeight());
            shapeView = new CircleEditView(activity);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
            p.gravity = Gravity.CENTER;
            shapeView.setSize(size.getWidth(), size.getHeight());
            parent.addView(shapeView, p);
            shapeView.setControlListener(shapeControlListener);
            shapeView.setVisibility(View.INVISIBLE);
        }
    }

    private void releaseSeekBar() {
        // Clearing the field lets createSeekBar build a new bar on the next show.
        removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    private void removeShapeView() {
        if (shapeView != null) {
            activity.getFrame().removeView(shapeView);
            shapeView = null;
        }
    }

    private void showAutoHint() {
        float[] faceData = FaceDataManager.getInstance().getFaceData(getCurrentId());
        // Returns early when face data is missing or its first value is above 0; otherwise commits
        // the current edit and highlights the second menu item against the detection dialog.
        if (faceData == null || faceData[0] > 0) {
            return;
        }
        activity.commitCurrentEdit();
        DetectFrameView target = createDetectDialog(1);
        View menu = recyclerView.getChildAt(1);
        highlightView(target, menu, 0.9f);
    }

    private AutoInfo findOrCreateAutoInfo() {
        EditRound<RoundBellyInfo> round = getEditRound();
        // One AutoInfo per body index; a missing one is created for the selected body and added to
        // the round.
        AutoInfo info = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (info == null) {
            info = new AutoInfo(EditStatus.selectedBody);
            round.editInfo.addAutoInfo(info);
        }
        return info;
    }

    private ManualInfo findOrCreateManualInfo() {
        // Only the last manual entry is ever edited; earlier ones are kept as they were when
        // commitIfAdjusted moved on.
        ManualInfo manualInfo = getEditRound().editInfo.findLastManualInfo();
        if (manualInfo == null) {
            manualInfo = createManualInfo();
        }
        return manualInfo;
    }

    private ManualInfo createManualInfo() {
        EditRound<RoundBellyInfo> round = getEditRound();
        ManualInfo newInfo = new ManualInfo();
        // The new entry takes the circle's current position, so shapeView must be present when
        // this runs.
        fillManualPos(newInfo);
        round.editInfo.addManualInfo(newInfo);
        return newInfo;
    }

    private void commitIfAdjusted() {
        final ManualInfo manualInfo = findOrCreateManualInfo();
        // When the last entry is adjusted a fresh one is appended and the seek bar is resynced to
        // show the new entry's intensity.
        if (manualInfo.adjusted()) {
            createManualInfo();
            syncSeekBar();
        }
    }

    // Moves the circle to the last manual edit's position, or to its original position if none is stored
    private void syncShapePos() {
        if (shapeView == null) {
            return;
        }
        // Also fills in a missing pos on the entry so later reads find the original circle
        // position stored.
        ManualInfo manualInfo = findOrCreateManualInfo();
        ManualPos pos = manualInfo.pos;
        if (pos == null) {
            pos = originalShapePos();
            manualInfo.pos = pos;
        }
        CircleEditView.CircleInfo circleInfo = new CircleEditView.CircleInfo(pos.getCenterX(), pos.getCenterY(), pos.getRadius());
        shapeView.setPos(circleInfo);
    }

    private ManualPos currentShapePos() {
        // Both helpers read from shapeView without a null check and assume the circle view exists.
        CircleEditView.CircleInfo currentPos = shapeView.getCurrentPos();
        return new ManualPos(currentPos.centerX, currentPos.centerY, currentPos.radius);
    }

    private ManualPos originalShapePos() {
        CircleEditView.CircleInfo originalPos = shapeView.getOriginalPos();
        return new ManualPos(originalPos.centerX, originalPos.centerY, originalPos.radius);
    }

}
