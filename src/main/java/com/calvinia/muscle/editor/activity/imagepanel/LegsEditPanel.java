/*
 * Lets the user adjust legs in a photo in two modes. Auto mode keeps one intensity per detected
 * body as an AutoInfo. Manual mode uses a draggable control view whose rotated rectangle and
 * intensity are stored as ManualInfo entries. Both live in an EditRound held in RoundPool under
 * the current id. Seek-bar moves write intensity into the active info and notify the renderer,
 * while the end of a slide or gesture pushes a snapshot FuncStep onto editSteps, which undo and
 * redo merge back into the pooled round. onShowComplete builds the seek bar and control view,
 * selects the auto menu and runs detection; onCloseRequest removes both views again. The hasEdits
 * flag from refreshEditState drives isBlocking and the menu's used badges.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditLegsBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo.AutoInfo;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo.ManualInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.common.util.FloatUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ControlPoint;
import com.calvinia.muscle.editor.view.shape.ControlPosMatrix;
import com.calvinia.muscle.editor.view.shape.ManualAdjustView;
import com.calvinia.muscle.editor.view.shape.SurfaceControlView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LegsEditPanel extends FaceDetectPanel<RoundLegsInfo> {
    /**
     * Returns the base binding cast to the legs binding; every button and recycler lookup goes
     * through it, so it only works after createBinding has run.
     */
    protected PanelEditLegsBinding clearMultiClickListener() {
        return (PanelEditLegsBinding) binding;
    }

    /**
     * Filled by ListHelper.addLegsMenus in initMenu; hasAnyEdit treats null here as the menu not
     * being ready yet.
     */
    private List<MenuBean> menuBeans;
    //select menu list, recycler
    private SmartRecyclerView menuRecycler;
    //select menu list's Adapter
    private MenuAdapter menuAdapter;
    //current select menu
    private MenuBean selectedMenu;
    //seekBar
    private AdjustSeekBar intensitySeekBar;
    //manual control view
    private ManualAdjustView controlView;
    /**
     * Result of hasAnyEdit, recomputed only in refreshEditState and returned by isBlocking.
     */
    private boolean hasEdits;

    /**
     * For the auto item this may show the detect hint and, when the last manual entry was already
     * adjusted, append a new one; seek bar, adjust button and control view are then synced to the
     * new item; returning true accepts the selection.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, data, fromUser) -> {
        selectedMenu = data;
        if (selectedMenu.id == MENU_AUTO) {
            showAutoHint();
            bindCancelClick();
        }
        updateSeekBar();
        updateAdjustButton();
        updateControlVisibility();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Progress becomes a 0..1 fraction, e.g. progress 50 with max 100 stores intensity 0.5
            // on the active info.
            float normalized = (float) progress / seekBar.getMax();
            setIntensity(normalized);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            // The snapshot is taken once when the slide ends, not on every progress tick, so one
            // slide becomes one undo step.
            pushUndoStep();
            refreshEditState();
        }
    };

    private final SurfaceControlView.ControlListener controlListener = new SurfaceControlView.ControlListener() {
        @Override
        public void onTransformChanged() {
        }

        @Override
        public void onScaleStart() {
        }

        // If the last manual entry was already adjusted, a fresh ManualInfo is appended, so this
        // drag edits a new entry and leaves the earlier one as it was.
        @Override
        public void onTouchStart() {
            bindCancelClick();
        }

        @Override
        public void onDragChanged() {
        }

        @Override
        public void onGestureEnd() {
            finishGesture();
        }

        @Override
        public void onTouchEnd() {
            finishGesture();
        }

        // Writes the control view's final geometry into the last manual entry, notifies the
        // renderer, then snapshots the round so the gesture can be undone.
        private void finishGesture() {
            releaseDetectIds();
            pushUndoStep();
        }
    };

    public LegsEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditLegsBinding.inflate(inflater, parent, false);
    }

    @Override
    protected String getRecognitionFailText(int currentId) {
        // The same tip is shown whatever id failed.
        return getString(R.string.no_body_tip);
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
    public void onTextChanged(String inner) {
        super.onTextChanged(inner);
        // A set is used so each event name is reported once, even when several rounds have
        // non-zero intensity.
        Set<String> events = new HashSet<>();
        if (isVisible()) {
            List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
            for (EditRound<RoundLegsInfo> round : rounds) {
                // Rounds with no edit info are skipped; when the panel is hidden the set stays
                // empty and nothing is reported.
                if (round == null || round.editInfo == null) {
                    continue;
                }
                // Stops at the first non-zero auto entry, since the rest of that round would add
                // the same names.
                for (AutoInfo autoInfo : round.editInfo.autoInfos) {
                    if (FloatUtils.notEquals(autoInfo.intensity, 0)) {
                        events.add("p_paypage_body_legs_auto_unlock" + "_" + inner);
                        events.add("p_paypage_body_legs_auto_unlock");
                        break;
                    }
                }
                for (ManualInfo manualInfo : round.editInfo.manualInfos) {
                    if (FloatUtils.notEquals(manualInfo.intensity, 0)) {
                        events.add("p_paypage_body_legs_manual_unlock" + "_" + inner);
                        events.add("p_paypage_body_legs_manual_unlock");
                        break;
                    }
                }
            }
        }
        for (String event : events) {
            EventReporter.reportPlainEvent("manlook_gp_photo", event, "1.1");
        }
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_legs_back", "1.1.0");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneStats();
    }

    @Override
    protected void resetEditRound() {
        // After the base reset, the last manual entry is put back at the control view's original
        // position, so restorePosition shows the undragged rectangle.
        super.resetEditRound();
        //清空时最后一个编辑信息的pos设为原始状态
        currentManualInfo().pos = controlView.getOriginalPos();
    }

    @Override
    protected void prepareForId(int id) {
        // Drops any pooled legs round already stored under this id before the id is used again.
        RoundPool.getInstance().deleteLegsRound(id);
    }

    @Override
    public boolean isBlocking() {
        return hasEdits;
    }

    @Override
    protected void onRectSelected(int faceIndex) {
        // Negative indexes and re-selecting the same body are ignored; otherwise the seek bar
        // shows the new body's auto intensity, creating its AutoInfo if needed, and a snapshot
        // records the body so undo can switch back.
        if (faceIndex >= 0 && EditStatus.selectedBody != faceIndex) {
            EditStatus.selectedBody = faceIndex;
            updateSeekBar();
            refreshEditState();
            pushUndoStep();
        }
    }

    @Override
    protected void onCloseRequest() {
        // The seek bar and control view are removed and their fields nulled, so the next
        // onShowComplete builds them again.
        super.onCloseRequest();
        bindMultiToggleClick();
        bindExtraClick();
        refreshEditState();
        updateBodyTrack();
        multiRenderer.getGrainRenderer().releaseOnGl();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initRecycler();
        initMenu();
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        // The bodies tutorial is shown while a body rectangle is being picked, otherwise the legs
        // one.
        activity.openTutorial(rectSelecting ? Tutorials.BODIES : Tutorials.LEGS);
    }

    @Override
    public void onSaveState() {
        // refreshEditState touches the menu adapter, so nothing is done before the view exists.
        if (!isViewCreated()) {
            return;
        }
        refreshEditState();
    }

    @Override
    public void onUndo() {
        super.onUndo();
        // Undo walks editSteps with next() and redo with prev(); the step is merged first so the
        // later seek-bar and position updates read the restored round.
        FuncStep undoStep = editSteps.next();
        applyFuncStep(undoStep);
        updateUndoRedo();
        refreshEditState();
        updateSeekBar();
        restorePosition();
        notifyParent();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        FuncStep redoStep = editSteps.prev();
        applyFuncStep(redoStep);
        updateUndoRedo();
        refreshEditState();
        updateSeekBar();
        restorePosition();
        notifyParent();
    }

    @Override
    protected void onShowComplete() {
        // The seek bar and control view are created before the auto menu is selected, so a
        // selection that reaches menuClickListener finds both views in place.
        super.onShowComplete();
        clearEditRound();
        backupCurrentId();
        updateMultiIcon(1);
        updateUndoRedo();
        updateBodyTrack();
        generateCurrentId();
        runDetect(1);
        showTutorialOnce(Tutorials.LEGS);
    }

    @Override
    public void onStart() {
        // While visible, a new manual entry is started if the last one was already adjusted.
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
    public void onApply() {
        // While visible, the control view's current geometry is written into the last manual entry
        // and the renderer is notified.
        if (!isVisible()) {
            return;
        }
        if (controlView != null) {
            releaseDetectIds();
        }
    }

    @Override
    public void onPause() {
        if (!isVisible()) {
            return;
        }
        if (controlView != null) {
            releaseDetectIds();
        }
    }

    @Override
    protected void onMultiToggle(boolean current) {
        // When multi selection is active, the toggle closes it; otherwise the pending edit is
        // committed and a rectangle selector is built from the detection ratios, the same call
        // updateAutoVisibility makes with false.
        if (current) {
            deselectMulti();
        } else {
            float[] ratios = FaceDataManager.getInstance().getRatios(getCurrentId());
            activity.commitCurrentEdit();
            createRectSelector(1, ratios, true);
        }
    }

    @Override
    protected void onDetectComplete(boolean succeed) {
        // Detection outcome is not read here; visibility and the hint are decided from the stored
        // ratios.
        updateAutoVisibility();
        showAutoHint();
    }

    private void clearEditRound() {
        // The seek bar is created once and reused on later calls until bindMultiToggleClick
        // removes it.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, true, true);
            addSeekBarToLayout(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }


    //控制点相关
    private void backupCurrentId() {
        // The control view is sized to the frame's current pixel size, so the frame must already
        // be laid out; it starts hidden, and only updateControlVisibility shows it, when the
        // manual menu is selected.
        if (controlView == null) {
            FrameLayout frameLayout = activity.getFrame();
            Size previewSize = new Size(frameLayout.getWidth(), frameLayout.getHeight());
            controlView = new ManualAdjustView(activity, new ControlPosMatrix());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewSize.getWidth(), previewSize.getHeight());
            controlView.setViewSize(previewSize.getWidth(), previewSize.getHeight());
            frameLayout.addView(controlView, lp);
            controlView.setDragIconTransform(true);
            //默认不显示
            controlView.setVisibility(View.INVISIBLE);
            controlView.setControlListener(controlListener);
        }
    }

    private void restorePosition() {
        if (controlView == null) {
            return;
        }
        ManualInfo currentManualInfo = currentManualInfo();
        ControlPoint pos = currentManualInfo.pos;
        // An entry without a position gets the original position and keeps it, so later reads
        // agree with what the view shows.
        if (pos == null) {
            pos = controlView.getOriginalPos();
            currentManualInfo.pos = pos;
        }
        controlView.setPos(pos.copy());
    }


    @Override
    protected EditRound<RoundLegsInfo> createRound(int roundId) {
        // The round is registered in the pool at once, so findLegsRound can find it by id.
        EditRound<RoundLegsInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundLegsInfo(roundId);
        RoundPool.getInstance().addLegsRound(round);
        return round;
    }

    //编辑回合撤销
    private void undoRoundStep(RoundStep current, RoundStep last) {
        // The previous step's image is reloaded if it has one, otherwise the panel slides down;
        // the undone step's round is then removed from the pool.
        if (last != null && last.roundImage != null) {
            RoundStep.RoundImage ri = last.roundImage;
            loadRoundImage(ri.path, ri.width, ri.height);
        } else {
            slideDown();
        }
        if (current.round != null) {
            RoundPool.getInstance().deleteLegsRound(current.round.id);
        }
    }

    //编辑回合重做
    private void redoRoundStep(RoundStep step) {
        // An instanceCopy of the step's round goes into the pool, not the step's own object, and
        // its image is reloaded if present.
        if (step.round != null) {
            EditRound<RoundLegsInfo> round = step.castEditRound();
            RoundPool.getInstance().addLegsRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage ri = step.roundImage;
            loadRoundImage(ri.path, ri.width, ri.height);
        }
    }

    //将编辑配置收集到指定info中
    private void fillManualInfo(ManualInfo info) {
        if (controlView == null || multiRenderer == null) {
            return;
        }
        // The offsets centre the source image in the frame; e.g. a 1080x1920 frame with a
        // 1080x1440 source gives offsetX 0 and offsetY 240. If the control view or renderer is
        // missing, info is left unchanged.
        FrameLayout frameLayout = activity.getFrame();
        Size size = multiRenderer.createSourceFilter().getSize();
        float offsetY = (frameLayout.getHeight() - size.getHeight()) * 0.5f;
        float offsetX = (frameLayout.getWidth() - size.getWidth()) * 0.5f;
        Matrix previewMatrix = activity.getTouchHandler().getImageMatrix();
        // Corners are normalised through the touch handler's image matrix and the offsets; then
        // the rect, the rotation in radians and the current control position are stored.
        PointF tl = controlView.getTopLeftNormalized(previewMatrix, offsetX, offsetY);
        PointF br = controlView.getBottomRightNormalized(previewMatrix, offsetX, offsetY);
        float radian = controlView.getRadian();
        info.rect.set(tl.x, tl.y, br.x, br.y);
        info.radian = radian;
        info.pos = controlView.getCurrentPos();
    }

    private void bindCancelClick() {
        // Only an adjusted last entry causes a new ManualInfo to be appended and the seek bar to
        // be refreshed for it.
        if (currentManualInfo().adjusted()) {
            bindConfirmClick();
            updateSeekBar();
        }
    }

    private void bindMultiToggleClick() {
        // Removes the seek bar and clears the field; updateSeekBar must not run afterwards until
        // clearEditRound recreates it.
        removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    private void bindExtraClick() {
        if (controlView != null) {
            activity.getFrame().removeView(controlView);
            controlView = null;
        }
    }

    /**
     * Builds a ManualInfo from the control view's current geometry and appends it to the current
     * round; currentManualInfo also uses it when the round has no manual entries.
     */
    private RoundLegsInfo.ManualInfo bindConfirmClick() {
        EditRound<RoundLegsInfo> round = getEditRound();
        RoundLegsInfo.ManualInfo info = new RoundLegsInfo.ManualInfo();
        fillManualInfo(info);
        round.editInfo.addManualInfo(info);
        return info;
    }

    private void reportSaveStats() {
        List<EditRound<RoundLegsInfo>> legsRoundList = RoundPool.getInstance().getLegsRoundList();
        if (legsRoundList == null) {
            return;
        }
        // Holds the modes already reported, so each mode event fires at most once across all
        // rounds; the summary event fires if at least one mode was found.
        Set<Integer> result = new ArraySet<>(5);
        for (EditRound<RoundLegsInfo> round : legsRoundList) {
            if (!result.contains(MENU_AUTO)) {
                for (AutoInfo autoInfo : round.editInfo.autoInfos) {
                    if (Float.compare(autoInfo.intensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_legs_auto", "1.1.0");
                        result.add(MENU_AUTO);
                        break;
                    }
                }
            }
            if (!result.contains(MENU_MANUAL)) {
                for (ManualInfo manualInfo : round.editInfo.manualInfos) {
                    if (Float.compare(manualInfo.intensity, 0) != 0) {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_legs_manual", "1.1.0");
                        result.add(MENU_MANUAL);
                        break;
                    }
                }
            }
        }
        if (result.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_body_legs", "1.1.0");
        }
    }

    private void reportDoneStats() {
        // The done event is always sent; the auto and manual events below look only at the round
        // of the current id.
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_legs_done", "1.1.0");
        EditRound<RoundLegsInfo> round = RoundPool.getInstance().findLegsRound(getCurrentId());
        if (round == null) {
            return;
        }
        boolean hasEdit = false;
        for (AutoInfo autoInfo : round.editInfo.autoInfos) {
            if (Float.compare(autoInfo.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_legs_donewith_auto", "1.1.0");
                hasEdit = true;
                break;
            }
        }
        for (ManualInfo manualInfo : round.editInfo.manualInfos) {
            if (Float.compare(manualInfo.intensity, 0) != 0) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_legs_donewith_manual", "1.1.0");
                hasEdit = true;
                break;
            }
        }
        if (hasEdit) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_legs_donewithedit", "1.1.0");
        }
    }

    private RoundLegsInfo.AutoInfo findOrCreateAutoInfo() {
        EditRound<RoundLegsInfo> round = getEditRound();
        // Auto entries are keyed by the selected body index; a missing one is created and
        // appended, so just showing the seek bar for a new body adds an entry.
        AutoInfo autoInfo = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null) {
            autoInfo = new AutoInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoInfo);
        }
        return autoInfo;
    }

    private RoundLegsInfo.ManualInfo currentManualInfo() {
        ManualInfo manualInfo = getEditRound().editInfo.findLastManualInfo();
        // Returns the last manual entry, creating one from the control view when the round has
        // none, so callers never get null.
        return manualInfo == null ? bindConfirmClick() : manualInfo;
    }

    private void generateCurrentId() {
        // Selects the auto item when the adapter already exists.
        if (menuAdapter != null) {
            menuAdapter.trySelectById(MENU_AUTO);
        }
    }

    /**
     * Compared against MenuBean.id; hasAnyEdit treats any id other than MENU_AUTO as manual, while
     * updateSeekBar and setIntensity treat any id other than MENU_MANUAL as auto.
     */
    private final static int MENU_AUTO = 1002, MENU_MANUAL = 1003;

    private void initMenu() {
        menuBeans = new ArrayList<>(2);
        ListHelper.addLegsMenus(menuBeans);
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setShowProBadge(true);
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuClickListener);
        menuRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void initRecycler() {
        menuRecycler = clearMultiClickListener().menuRecycler;
    }

    private void pushUndoStep() {
        // An instanceCopy of the current round is pushed, or null when no round exists, with type
        // 5 matching getEditType and the selected body as the person.
        EditRound<RoundLegsInfo> round = RoundPool.getInstance().findLegsRound(getCurrentId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep step = new FuncStep(5, round, EditStatus.selectedBody);
        editSteps.push(step);
        updateUndoRedo();
    }

    //更新编辑标记
    private void refreshEditState() {
        // Recomputes the edit flag, lets the activity refresh its pro popup, and redraws the menu
        // badges only while visible.
        hasEdits = hasAnyEdit();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void updateAdjustButton() {
        // The image view is shown only in auto mode and only when the first detection ratio is
        // above 1.
        if (selectedMenu == null || selectedMenu.id == MENU_MANUAL) {
            activity.getImageView().setVisibility(View.INVISIBLE);
        } else {
            float[] ratios = FaceDataManager.getInstance().getRatios(getCurrentId());
            boolean hasFace = ratios != null && ratios[0] > 1;
            activity.getImageView().setVisibility(hasFace ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateSeekBar() {
        if (selectedMenu == null) {
            intensitySeekBar.setVisibility(View.INVISIBLE);
        } else {
            intensitySeekBar.setVisibility(View.VISIBLE);
            if (selectedMenu.id == MENU_MANUAL) {
                // Intensity is scaled to progress and truncated, e.g. 0.337 with max 100 gives
                // progress 33.
                int progress = (int) (currentManualInfo().intensity * intensitySeekBar.getMax());
                intensitySeekBar.setProgress(progress, false);
            } else {
                int progress = (int) (findOrCreateAutoInfo().intensity * intensitySeekBar.getMax());
                intensitySeekBar.setProgress(progress, false);
            }
        }
    }

    private void updateControlVisibility() {
        if (controlView != null) {
            // Uses GONE here, while the view starts out INVISIBLE when it is created.
            boolean visible = selectedMenu != null && selectedMenu.id == MENU_MANUAL;
            controlView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void releaseDetectIds() {
        // Commits the control view geometry to the last manual entry and tells the renderer to
        // redraw.
        fillManualInfo(currentManualInfo());
        notifyParent();
    }

    private void updateBodyTrack() {
        // Points the grain renderer at the current round id.
        multiRenderer.getGrainRenderer().setRoundId(getCurrentId());
    }

    private void updateAutoVisibility() {
        float[] ratios = FaceDataManager.getInstance().getRatios(getCurrentId());
        // Uses the same threshold as updateAdjustButton; when it is met, the rectangle selector is
        // also built without committing the current edit.
        if (ratios == null || ratios[0] <= 1) {
            activity.getImageView().setVisibility(View.GONE);
            return;
        }
        activity.getImageView().setVisibility(View.VISIBLE);
        createRectSelector(1, ratios, false);
    }

    private void updateGuidelines() {
        if (!isActivityGone() && controlView != null) {
            // Guidelines are hidden while the seek bar is being dragged, the image view is
            // selected or contrast is held.
            boolean showGuidelines = !intensitySeekBar.isTracking() && !activity.getImageView().isSelected() && !activity.isContrastPressed();
            controlView.setShowGuidelines(showGuidelines);
        }
    }

    private void showAutoHint() {
        float[] ratios = FaceDataManager.getInstance().getRatios(getCurrentId());
        // The hint is shown only when ratios exist and the first ratio is 0 or less; the pending
        // edit is then committed and the detect dialog highlights the second child of the menu
        // recycler.
        if (ratios == null || ratios[0] > 0) {
            return;
        }
        activity.commitCurrentEdit();
        ViewGroup controlLayout = menuRecycler;
        highlightView(super.createDetectDialog(1), controlLayout.getChildAt(1), 0.9f);
    }

    @Override
    public void onStepChanged(RoundStep undoStep) {
        // Steps of other edit types are ignored.
        if (undoStep.editType != getEditType()) {
            return;
        }
        redoRoundStep(undoStep);
        refreshEditState();
    }

    @Override
    public void onStepsChanged(RoundStep current, RoundStep last) {
        if (current.editType != getEditType()) {
            return;
        }
        undoRoundStep(current, last);
        refreshEditState();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // On press the renderer's round id is set to -1; on release it is set back to the current
        // id; other actions change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateGuidelines();
            multiRenderer.getGrainRenderer().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            updateGuidelines();
            multiRenderer.getGrainRenderer().setRoundId(getCurrentId());
        }
    }

    private boolean hasAnyEdit() {
        //如果menu未初始化，则不获取
        if (menuBeans == null) {
            return false;
        }
        // Auto entries are gathered from every round, but manual entries and the current auto
        // entries only from the round of the current id.
        List<EditRound<RoundLegsInfo>> roundList = RoundPool.getInstance().getLegsRoundList();
        List<AutoInfo> autoCollected = new ArrayList<>();
        List<ManualInfo> currentManualCollected = new ArrayList<>();
        List<AutoInfo> currentAutoCollected = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : roundList) {
            autoCollected.addAll(round.editInfo.autoInfos);
            if (round.id == getCurrentId()) {
                currentManualCollected.addAll(round.editInfo.manualInfos);
                currentAutoCollected.addAll(round.editInfo.autoInfos);
            }
        }
        //更新当前menu的used状态
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;
            // The auto badge counts only the selected body's entry; the manual badge counts any
            // non-zero manual entry of the current round.
            if (menuBean.id == MENU_AUTO) {
                for (AutoInfo autoInfo : currentAutoCollected) {
                    if (autoInfo.targetIndex == EditStatus.selectedBody && FloatUtils.notEquals(autoInfo.intensity, 0)) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            } else {
                for (ManualInfo manualInfo : currentManualCollected) {
                    if (FloatUtils.notEquals(manualInfo.intensity, 0)) {
                        menuBean.used = true;
                        if (menuBean.pro) {
                            String innerName = menuBean.innerName;
                        }
                        break;
                    }
                }
            }
        }
        // The result is true if any round has a non-zero auto entry or the current round has a
        // non-zero manual entry; badge flags are already set by then.
        for (AutoInfo autoInfo : autoCollected) {
            if (FloatUtils.notEquals(autoInfo.intensity, 0)) {
                return true;
            }
        }
        for (ManualInfo manualInfo : currentManualCollected) {
            if (FloatUtils.notEquals(manualInfo.intensity, 0)) {
                return true;
            }
        }
        return false;
    }

    private void setIntensity(float v) {
        if (selectedMenu == null) {
            return;
        }
        // The value goes to the last manual entry or to the selected body's auto entry, creating
        // either if absent, and the renderer is notified; no undo step is pushed here.
        if (selectedMenu.id == MENU_MANUAL) {
            currentManualInfo().intensity = v;
        } else {
            findOrCreateAutoInfo().intensity = v;
        }
        notifyParent();
    }

    private void mergeRound(EditRound<RoundLegsInfo> round) {
        // The destination round is looked up by the snapshot's id and expected to exist; its auto
        // and manual lists are updated from the snapshot.
        EditRound<RoundLegsInfo> destRound = RoundPool.getInstance().findLegsRound(round.id);
        destRound.editInfo.updateAutoInfos(round.editInfo.autoInfos);
        destRound.editInfo.updateManualInfos(round.editInfo.manualInfos);
    }

    private void applyFuncStep(FuncStep step) {
        // The body is restored first; a null step or a step without a round resets the current
        // round instead of merging.
        restoreSelectedBody(step);
        if (step != null && step.round != null) {
            EditRound<RoundLegsInfo> round = step.castEditRound();
            mergeRound(round);
        } else {
            resetEditRound();
        }
    }

    private void restoreSelectedBody(FuncStep step) {
        // A null step falls back to body 0; a hidden panel switches silently, a visible one also
        // shows the switch tip.
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedBody) {
            return;
        }
        if (!isVisible()) {
            EditStatus.selectedBody = targetIndex;
            return;
        }
        EditStatus.selectedBody = targetIndex;
        showSwitchTip(1);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Save stats are reported only if the view was created.
        if (isViewCreated()) {
            reportSaveStats();
        }
    }

    @Override
    public int getEditType() {
        // Type 5 is also used for the FuncStep snapshots and for filtering RoundStep callbacks.
        return 5;
    }
}
