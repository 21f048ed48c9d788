/*
 * Drives the tone adjustment sub-page: a horizontal menu of tone items picks which value the
 * activity's two seek bars edit, and moving a bar writes a progress into a lazily created
 * ToneEditInfo and sends it to the preview's tone filter. Finishing a drag snapshots that info
 * into a local StepStacker, which the undo and redo callbacks walk while the panel shows. Done
 * hands the latest local step to the activity's stack under edit type 7, while back reloads the
 * activity's current type 7 step. Each tone's default is 0.5, or 0.0 for the ids isHueToneId
 * picks, and that default decides the menu's used marks, the analytics events and whether a step
 * is kept.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.ToneEditInfo;
import com.calvinia.muscle.editor.model.ToneEditStep;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.List;
import java.util.Map;

public class ToneEditPanel extends BaseEditPanel {
    private SmartRecyclerView menuRecycler;

    private ImageView cancelButton;
    private ImageView doneButton;

    private AdjustSeekBar normalSeekBar;
    private AdjustSeekBar hueSeekBar;

    private MenuAdapter menuAdapter;
    private List<MenuBean> menus;

    /**
     * Tone edit.
     */
    private ToneEditInfo toneEditInfo;
    private EditPreview toneEditor;

    /**
     * Local undo history for this session: its first entry is the activity's step at show time,
     * and each finished drag adds one more.
     */
    private final StepStacker<ToneEditStep> editSteps = new StepStacker<>();

    private MenuBean selectedMenu;

    /**
     * Scrolls the chosen item into view and retargets the bars to its stored value; it fires for
     * user taps and for the default selection made in onShow.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (position, menuBean, fromUser) -> {
        menuRecycler.smartShow(position);
        this.selectedMenu = menuBean;
        EventReporter.reportPlainEvent("manlook_gp", "v_editparams_click_" + menuBean.innerName, "1.0");
        refreshSeekBars();
        return true;
    };

    public ToneEditPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_tone;
    }

    @Override
    protected void addPanelView() {
        // Pins the panel to the bottom of the container at full width and panelHeight tall.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Detaches this panel's listener and hides the bars, since they belong to the activity
        // rather than the panel.
        setSeekBarsActive(false);
    }

    @Override
    protected void onInit() {
        super.onInit();
        bindViews();
        initMenuList();
        initSeekBars();

        // Preview updates need the renderer to be an EditPreview; with any other renderer
        // toneEditor stays null and every filter call below is skipped.
        if (player != null && player.getRenderer() instanceof EditPreview) {
            toneEditor = (EditPreview) player.getRenderer();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back to the status when entered edit panel.
        applyStep((ToneEditStep) activity.peekStep(7));
        refreshMenuUsedState();
        editSteps.clear();
        EventReporter.reportPlainEvent("manlook_gp", "v_editparams_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        commitPendingStep();
        logDoneEdits();
    }

    @Override
    public void onSave() {
        // Before the panel is first initialized, menus is still unset, so there is nothing to
        // report.
        if (!isInitialized()) {
            return;
        }
        boolean hasAnyChange = false;
        ToneEditInfo editInfo = getToneEditInfo(false);
        if (editInfo == null) return;
        for (MenuBean tone : menus) {
            Float progress = editInfo.toneProgress.get(tone.id);
            if (progress == null) continue;
            // For example, a normal tone saved at 0.5 is unchanged and sends no event, while one
            // at 0.62 sends its per-tone event and marks the save as changed.
            float defaultValue = isHueToneId(tone.id) ? 0.0F : 0.5F;
            boolean toneChange = GeometryUtils.notApproxEqual(progress, defaultValue);
            if (toneChange) {
                EventReporter.reportPlainEvent("manlook_gp", "v_savewith_editparams_" + tone.innerName, "1.0");
                hasAnyChange = true;
            }
        }
        if (hasAnyChange) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_editparams", "1.0");
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Listeners go on first so the default selection below already drives this panel's tone
        // state.
        setSeekBarsActive(true);
        refreshSeekBars();
        // The activity's step must be the stack's base before the undo and redo buttons are
        // refreshed, so undo can return to the entry state.
        loadInitialStep();
        refreshUndoRedoButtons();
        selectDefaultMenu();
    }

    private void selectDefaultMenu() {
        // Only the first show selects item 0; later shows keep the tone picked before.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void initMenuList() {
        menus = ListUtils.getToneMenus();
        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menus);
        // Each item is a 4.5th of the screen width, so about four and a half tones fit in view at
        // once.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menuAdapter.setProUsable(true);
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setSpeed(0.5f);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        menuRecycler.setAdapter(menuAdapter);
    }

    private void initSeekBars() {
        normalSeekBar = activity.getBidirectionalSeekBar();
        hueSeekBar = activity.getSingleSeekBar();
    }

    private void bindViews() {
        // An empty click listener makes the panel clickable, so taps on its blank area are
        // consumed instead of reaching the views behind it.
        getPanelView().setOnClickListener(v -> {
        });

        this.menuRecycler = getPanelView().findViewById(R.id.rv_tone_menus);

        this.cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        this.doneButton = getPanelView().findViewById(R.id.iv_btn_done);

        this.cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        this.doneButton.setOnClickListener(v -> activity.onSubPageDone());
    }

    /**
     * Add the pending editing step into the edit stack list if needed.
     */
    private void commitPendingStep() {
        ToneEditStep currentStep = editSteps.getCurrent();
        EditStep activityStep = activity.peekStep(7);
        // A step is only added to the activity when it is not the one the activity holds, and when
        // some tone is away from its default or it resets an earlier tone edit. The local stack is
        // emptied either way, as the activity now owns the result.
        editSteps.clear();
        // With no earlier tone step, an all-default result is dropped; with one, even an
        // all-default result is pushed so it can replace that earlier edit.
        if (currentStep != null && currentStep != activityStep
                && (activityStep != null || hasNonDefaultEdit(currentStep.toneEditInfo))) {
            // The activity gets its own instanceCopy of the info, not the object held by the local
            // step.
            ToneEditInfo stepEditInfo = currentStep.toneEditInfo.instanceCopy();
            ToneEditStep step = new ToneEditStep(7, stepEditInfo);
            activity.pushStep(step);
        }
    }

    private void pushEditStep() {
        ToneEditInfo tone = getToneEditInfo(false);
        // Nothing has been edited yet, so there is no snapshot to record.
        if (tone == null) return;
        ToneEditInfo stepEditInfo = tone.instanceCopy();
        ToneEditStep step = new ToneEditStep(7, stepEditInfo);
        editSteps.push(step);
        refreshUndoRedoButtons();
    }

    /**
     * Marks each menu item used when its stored value is away from its default; items with no
     * stored value, or no info at all, are marked unused.
     */
    private void refreshMenuUsedState() {
        ToneEditInfo toneEditInfo = getToneEditInfo(false);
        for (MenuBean tone : menus) {
            if (toneEditInfo == null) {
                tone.used = false;
                continue;
            }
            Float progress = toneEditInfo.toneProgress.get(tone.id);
            if (progress == null) {
                tone.used = false;
                continue;
            }
            float defaultValue = isHueToneId(tone.id) ? 0.0F : 0.5F;
            tone.used = GeometryUtils.notApproxEqual(progress, defaultValue);
        }
        menuAdapter.notifyDataSetChanged();
    }

    private void loadInitialStep() {
        ToneEditStep step = (ToneEditStep) activity.peekStep(7);
        // May push null when the activity holds no tone step, which still gives undo a base that
        // clears all tones.
        editSteps.push(step);
    }

    private void refreshUi() {
        refreshSeekBars();
        refreshMenuUsedState();
    }

    private void refreshSeekBars() {
        // Hides both bars until a menu is chosen; with nothing selected there is no value to show.
        if (selectedMenu == null) {
            hueSeekBar.setVisibility(View.INVISIBLE);
            normalSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        if (!isShowing()) {
            return;
        }
        // Current value.
        ToneEditInfo editInfo = getToneEditInfo(false);
        Float curValue = editInfo != null ? editInfo.toneProgress.get(selectedMenu.id) : null;
        if (isHueToneId(selectedMenu.id)) {
            normalSeekBar.setVisibility(View.INVISIBLE);
            hueSeekBar.setVisibility(View.VISIBLE);
            curValue = curValue == null ? 0.0F : curValue;
            // The hue bar runs from zero, so the 0 to 1 value is scaled directly into a bar
            // position.
            int hPro = (int) (curValue * normalSeekBar.getMax());
            hueSeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
            hueSeekBar.setProgress(hPro);
        } else {
            normalSeekBar.setVisibility(View.VISIBLE);
            hueSeekBar.setVisibility(View.INVISIBLE);
            curValue = curValue == null ? 0.5F : curValue;
            // Maps the 0 to 1 value onto a bar centred at zero; with a max of 100 and an absolute
            // max of 200, 0.5 gives 0, 0.75 gives 50 and 0.25 gives -50.
            int nPro = (int) (curValue * normalSeekBar.getAbsoluteMax()) - normalSeekBar.getMax();
            normalSeekBar.setTrackDrawable(getTrackDrawable(selectedMenu.id));
            normalSeekBar.setProgress(nPro);
        }
    }

    private void refreshUndoRedoButtons() {
        activity.setUndoRedoEnabled(editSteps.hasPrev(), editSteps.hasNext());
    }

    private void setSeekBarsActive(boolean active) {
        // Active.
        if (active) {
            normalSeekBar.setVisibility(View.VISIBLE);
            hueSeekBar.setVisibility(View.VISIBLE);
            normalSeekBar.setSeekBarListener(seekBarListener);
            hueSeekBar.setSeekBarListener(seekBarListener);
        }
        // Inactive.
        else {
            // Resets the track to the plain one, since refreshSeekBars may have swapped in a
            // tone-specific track.
            normalSeekBar.setTrackDrawable(R.drawable.drawable_adjust_seek_bar);
            normalSeekBar.setVisibility(View.INVISIBLE);
            hueSeekBar.setVisibility(View.INVISIBLE);
            normalSeekBar.setSeekBarListener(null);
            hueSeekBar.setSeekBarListener(null);
        }
    }

    /**
     * Converts a bar position back to the stored 0 to 1 value, creating the tone info on first
     * write, and pushes it to the preview filter without recording an undo step.
     */
    private void applyProgress(MenuBean menu, int proI, int maxProI) {
        if (menu == null) {
            return;
        }
        if (player != null) {
            float progress = 0.0F;
            if (isHueToneId(menu.id)) {
                // For example, position 30 on a max of 100 stores 0.3.
                progress = proI * 1.0F / maxProI;
            } else {
                // Undoes the centring of refreshSeekBars: position -50 with max 100 gives 50 / 200
                // = 0.25, and 0 gives 0.5.
                progress = (proI + maxProI) * 1.0F / (maxProI * 2);
            }
            ToneEditInfo toneEditInfo = getToneEditInfo(true);
            toneEditInfo.toneProgress.put(menu.id, progress);
            // Apply edit to the preview.
            if (toneEditor != null) {
                toneEditor.getToneFilter().setToneEditInfo(toneEditInfo);
            }
        }
    }

    /**
     * Returns true once any stored tone differs from its default; null info, an empty map or null
     * entries count as no edit.
     */
    private boolean hasNonDefaultEdit(ToneEditInfo toneEditInfo) {
        if (toneEditInfo == null) {
            return false;
        }
        for (Map.Entry<Integer, Float> entry : toneEditInfo.toneProgress.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            float defaultValue = isHueToneId(entry.getKey()) ? 0.0F : 0.5F;
            if (GeometryUtils.notApproxEqual(defaultValue, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStepReplaced(EditStep prev, EditStep next) {
        // While hidden, only activity undos that move from a tone step to a tone step or to
        // nothing are applied, so undoing another edit type leaves the tone state alone.
        if (!isShowing()) {
            boolean prevIsTone = prev != null && prev.editType == 7;
            boolean nextIsTone = next == null || next.editType == 7;
            if (prevIsTone & nextIsTone) {
                applyStep((ToneEditStep) next);
                refreshUi();
            }
            return;
        }
        // While showing, undo walks back one entry of the local stack instead of the activity's
        // stack.
        applyStep(editSteps.prev());
        refreshUi();
        refreshUndoRedoButtons();
    }

    @Override
    public void onStepChanged(EditStep next) {
        // A null next step is still handled, since it means the tone state should be cleared.
        if (next != null && next.editType != 7) {
            return;
        }
        if (!isShowing()) {
            applyStep((ToneEditStep) next);
            refreshUi();
            return;
        }
        // While showing, redo moves forward one entry of the local stack.
        applyStep(editSteps.next());
        refreshUi();
        refreshUndoRedoButtons();
    }

    /**
     * Readers pass false so they see null when nothing was edited; only writers pass true to get
     * an info created on demand.
     */
    private ToneEditInfo getToneEditInfo(boolean autoCreate) {
        if (toneEditInfo == null && autoCreate) {
            toneEditInfo = new ToneEditInfo();
        }
        return toneEditInfo;
    }

    private void applyStep(ToneEditStep step) {
        ToneEditInfo stepEditInfo = step != null ? step.toneEditInfo : null;
        // The panel keeps an instanceCopy for further edits, while the filter is given the step's
        // own info.
        toneEditInfo = stepEditInfo != null ? stepEditInfo.instanceCopy() : null;
        if (toneEditor != null) {
            toneEditor.getToneFilter().setToneEditInfo(stepEditInfo);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (toneEditor == null) {
            return;
        }
        // Holding a finger down shows the unedited image, and lifting it returns to the edited
        // one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toneEditor.getToneFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            toneEditor.getToneFilter().setShowOriginal(false);
        }
    }

    private int getTrackDrawable(int itemId) {
        // Two tone ids get their own track drawables; every other id uses the plain adjust track.
        if (itemId == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        } else if (itemId == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        }
        return R.drawable.drawable_adjust_seek_bar;
    }

    // Tones whose progress runs from 0 instead of being centered at 0.5.
    private boolean isHueToneId(int toneId) {
        return toneId == 1700
                || toneId == 1704
                || toneId == 1705;
    }

    private void logDoneEdits() {
        if (menus == null) {
            return;
        }
        // The done event is always sent; the per-tone events below need an edited info.
        EventReporter.reportPlainEvent("manlook_gp", "v_editparams_done", "1.0"); // done  参数调整
        boolean hasAnyChange = false;
        ToneEditInfo editInfo = getToneEditInfo(false);
        if (editInfo == null) return;
        for (MenuBean tone : menus) {
            Float progress = editInfo.toneProgress.get(tone.id);
            if (progress == null) continue;
            float defaultValue = isHueToneId(tone.id) ? 0.0F : 0.5F;
            boolean toneChange = GeometryUtils.notApproxEqual(progress, defaultValue);
            if (toneChange) {
                EventReporter.reportPlainEvent("manlook_gp", "v_editparams_donewith_" + tone.innerName, "1.0");
                hasAnyChange = true;
            }
        }
        // General done.
        if (hasAnyChange) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editparams_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
        }
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Updates the preview and menu marks live during a drag; no undo step is recorded
            // until the drag ends.
            applyProgress(selectedMenu, progress, seekBar.getMax());
            refreshMenuUsedState();
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            if (player == null) {
                return;
            }
            // The player is paused, the final position reapplied and one snapshot pushed, so each
            // completed drag becomes a single undo step.
            player.pause();
            applyProgress(selectedMenu, seekBar.getProgress(), seekBar.getMax());
            pushEditStep();
        }
    };

}
