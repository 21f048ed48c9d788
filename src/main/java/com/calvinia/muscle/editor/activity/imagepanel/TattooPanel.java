/*
 * Lets the user place tattoo stickers over a photo, tune them and undo or redo changes sticker by
 * sticker. Stickers are picked from a group tab row and a flat sticker list, added to a
 * StickerLayer laid over the activity frame, and recorded as item infos in the current tattoo
 * EditRound kept in RoundPool. Every sticker view owns a StepStacker of FuncStep snapshots of that
 * round; seek bars, drags, flips and mask strokes change the view, copy its state back into the
 * round and push a snapshot. Sticker canvas bitmaps reach the tattoo renderer as textures uploaded
 * on its GL thread. Entering the EDIT sub-mode backs up stack pointers and round info so cancel
 * can roll back, and onShown must create the layer before any code that reads stickerCanvas
 * without a null check runs.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.transition.TransitionManager;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.AttachableMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.StickerAdapter;
import com.calvinia.muscle.editor.adapter.TextOptionAdapter;
import com.calvinia.muscle.editor.bean.AttachableMenu;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.bean.StickerGroup;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.PanelEditStickerBinding;
import com.calvinia.muscle.editor.body.effect.CanvasDrawer;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.BitmapCache;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.RecentPackStore;
import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.config.TextureRenderer;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.helper.PaywallManager;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.brush.BaseEditView;
import com.calvinia.muscle.editor.view.sticker.StickerLayer;
import com.calvinia.muscle.editor.view.sticker.StickerView2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Face-aware panel whose rounds carry RoundStickerInfo; its shared state is the sticker layer, the
 * per-sticker step stacks, the selected menu item and the STICKER/EDIT mode.
 */
public class TattooPanel extends FaceDetectPanel<RoundStickerInfo> {

    /**
     * Fixed sticker category, used both for loading the groups and for
     * StickerConfigs.setCurrentType when showing starts.
     */
    private final StickerConfigs.StickerType category = StickerConfigs.StickerType.TATTOO;

    /**
     * Despite its name, this manager drives rvStickerTab, the group tab row served by
     * groupAdapter; scrollGroupTo scrolls it.
     */
    private SmartLinearLayoutManager stickerLayout;
    /**
     * Overlay view holding the sticker views; null until addStickerView runs in onShown, and set
     * back to null on the main thread after the GL release in onHidden. Many methods dereference
     * it without a check, so they may only run while the panel is shown.
     */
    private StickerLayer stickerCanvas;
    /**
     * Despite its name, this manager drives rvStickerMenus, the flat sticker list served by
     * stickerAdapter; onGroupChosen and applyDownloadedSticker scroll it.
     */
    private SmartLinearLayoutManager groupLayout;
    /**
     * Filled by the background task in initStickerList; it stays null until that task finishes,
     * and scrollToGroup, selectGroupOf and indexOfGroup iterate it.
     */
    private List<StickerGroup> stickerGroups;
    private TextOptionAdapter<StickerGroup> groupAdapter;
    private StickerAdapter stickerAdapter;


    /**
     * The enum ordinal doubles as an index into modeViews: STICKER (0) shows clStickerPanel and
     * EDIT (1) shows llStickerEdit.
     */
    private EditMode mode = EditMode.STICKER;

    /**
     * Created once in initSeekBars and added to the parent's seek bar area by showMainSeekBar; it
     * edits blend just as sbStickerEdiBlend does.
     */
    private AdjustSeekBar mainSeekBar;
    private List<View> modeViews;

    /**
     * One undo stack per sticker view, created when the sticker initialises and dropped when it is
     * deleted. Its size doubles as the sticker count: canUndo checks it, and
     * applyDownloadedSticker refuses a sixth sticker.
     */
    private final Map<StickerView2, StepStacker<FuncStep>> stepStackers = new HashMap<>();
    private AttachableMenuAdapter menuAdapter;
    /**
     * Current item of the edit menu; id 2265 turns on mask drawing with the erase or paint brush,
     * 2263 shows the reshape row, and 2266/2267 are one-shot flip actions that never become the
     * selection.
     */
    private MenuBean selectedMenu;

    /**
     * Per sticker view, the pair [current stack pointer, step count] captured when edit mode
     * starts; restoreStickerState rewinds each stack to it.
     */
    private final Map<StickerView2, int[]> savedPointers = new HashMap<>();
    /**
     * Copy of the round's sticker info taken at the same time as savedPointers, restored by
     * cancelEdit.
     */
    private RoundStickerInfo backupInfo;

    /**
     * Returned by isBlocking; recomputed by updateProState and forced to false while editing is
     * true.
     */
    private boolean proNeeded = false;

    /**
     * True only while the EDIT mode is active, set in setModeInternal.
     */
    private boolean editing;

    public TattooPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditStickerBinding.inflate(inflater, container, false);
    }

    /**
     * Registers each new round with the pool so findTattooRound and getTattooEditRoundList can see
     * it; the info gets the same id as the round.
     */
    @Override
    protected EditRound<RoundStickerInfo> createRound(int id) {
        EditRound<RoundStickerInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStickerInfo(id);
        RoundPool.getInstance().addTattooRound(round);
        return round;
    }

    /**
     * Drops any tattoo round the pool holds for this id.
     */
    @Override
    protected void prepareForId(int id) {
        RoundPool.getInstance().deleteTattooRound(id);
    }

    /**
     * Analytics for a later save are sent only once the views exist; they cover the stickers of
     * every tattoo round in the pool.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            reportSaveEvents();
        }
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setupViews();
        initStickerList();
    }

    /**
     * Teardown runs in a fixed order: the seek bar is removed, stickers and stacks cleared, the
     * renderer selection reset, then the menu and tabs are put back to their first items.
     */
    @Override
    protected void onHidden() {
        super.onHidden();

        hideMainSeekBar();
        clearStickers();
        resetEditorRound();

        //重置参数
        menuAdapter.callSelectPosition(0);
        scrollGroupTo(0);

        //释放资源
        multiRenderer.getTattooRenderer().setEnabled(false);
        // Renderer resources are freed on the renderer's own GL thread, and only then is the layer
        // removed on the main thread, because Android view changes must happen on the UI thread.
        // stickerCanvas is still non-null for the setCanvasVisible(false) call below, which runs
        // before this queued work.
        multiRenderer.getTattooRenderer().runOnGl(() -> {
            multiRenderer.getTattooRenderer().release();
            multiRenderer.getToneRenderer().release();
            ThreadUtils.runOnMain(() -> {
                activity.getFrame().removeView(stickerCanvas);
                stickerCanvas = null;
            });
        });
        setCanvasVisible(false);
        updateProState();
        BitmapCache.clearCache();
        savedPointers.clear();
        multiRenderer.getTattooRenderer().recycle();
    }

    /**
     * addStickerView has to come before setModeInternal, because its STICKER branch calls
     * updateIntensityProgress, which reads stickerCanvas without a null check.
     */
    @Override
    protected void onShown() {
        super.onShown();
        resetEditorRound();
        showMainSeekBar();
        addStickerView();
        // The first switch to sticker mode is not animated; later switches go through setMode,
        // which animates.
        setModeInternal(EditMode.STICKER, false);
        setCanvasVisible(true);
        stickerCanvas.invalidate();
        multiRenderer.getTattooRenderer().setEnabled(true);
        // Queues a TextureRenderer release on the preview's render thread, so textures are
        // uploaded fresh for this session.
        refreshPreview();

        updateToolVisibility();
        menuAdapter.callSelectPosition(0);
        scrollStickersToStart();
        showTutorialOnce(Tutorials.TATTOO);
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
        StickerConfigs.setCurrentType(category);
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

    /**
     * True as soon as any sticker has a stack, whatever that stack contains.
     */
    @Override
    protected boolean canUndo() {
        return stepStackers.size() > 0;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(Tutorials.TATTOO);
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_body_tattoo_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    /**
     * Undo and redo buttons follow only the selected sticker's stack; with no selection, or a
     * sticker without a stack, both are disabled.
     */
    @Override
    protected void updateUndoRedo() {
        StepStacker<FuncStep> stack = getSelectedStack();
        if (stack == null) {
            activity.setUndoRedoEnabled(false, false);
        } else {
            activity.setUndoRedoEnabled(stack.hasPrev(), stack.hasNext());
        }
    }

    /**
     * Undo applies whatever StepStacker.next() returns for the selected sticker, then re-syncs
     * bars, view and mask from the restored round info. A null step makes applyFuncStep call
     * slideDown instead.
     */
    @Override
    public void onUndo() {
        super.onUndo();
        if (getSelectedStack() != null) {
            applyFuncStep(getSelectedStack().next());
            updateUndoRedo();
        }
        updateToolVisibility();
        syncAdjustProgress();
        applySelectedStickerInfo();
        refreshSelectedMask();
        updateProState();
    }

    /**
     * Mirror of onUndo using prev() on the selected sticker's stack, followed by the same UI
     * re-sync.
     */
    @Override
    public void onRedo() {
        super.onRedo();
        if (getSelectedStack() != null) {
            applyFuncStep(getSelectedStack().prev());
            updateUndoRedo();
        }
        updateToolVisibility();
        syncAdjustProgress();
        applySelectedStickerInfo();
        refreshSelectedMask();
        updateProState();
    }

    @Override
    public boolean isBlocking() {
        return proNeeded;
    }

    /**
     * While a finger is down the tattoo render pass and the layer are both hidden, so the bare
     * photo shows; they come back on ACTION_UP. Other actions, such as moves, leave them as they
     * are.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getTattooRenderer().setEnabled(false);
            stickerCanvas.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getTattooRenderer().setEnabled(true);
            stickerCanvas.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only redraws the selected sticker view; no stored info is reset here.
     */
    @Override
    public void onReset() {
        invalidateSelected();
    }

    /**
     * Redraws every item in the sticker list, for example after a purchase, and re-evaluates
     * whether pro content still blocks.
     */
    @Override
    public void onSaveState() {
        if (isViewCreated()) {
            updateProState();
            stickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The same value tags every FuncStep this panel pushes and filters the RoundStep callbacks
     * below.
     */
    @Override
    public int getEditType() {
        return 27;
    }

    protected PanelEditStickerBinding getBinding() {
        return (PanelEditStickerBinding) binding;
    }

    /**
     * Bound to the cancel button only while in EDIT mode; it rolls stacks and round info back to
     * the backup before returning to sticker mode.
     */
    public void cancelEdit() {
        restoreStickerState();
        stickerCanvas.setEditMode(false);
        setMode(EditMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncAdjustProgress();
        updateUndoRedo();
    }

    /**
     * Leaves edit mode and keeps every step pushed during the edit; the confirm button is bound
     * here only in EDIT mode.
     */
    public void confirmEdit() {
        stickerCanvas.setEditMode(false);
        setMode(EditMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncAdjustProgress();
        updateUndoRedo();
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_tattoo_secondsubpage_donewithedit", "1.1");
    }

    /**
     * Ignores updates for beans the list does not hold, and updates that arrive after the panel or
     * activity is gone. On SUCCESS the sticker is added right away; on FAIL a network-error toast
     * is shown.
     */
    public void onDownloadStateChanged(DownloadState downloadState, StickerBean bean) {
        if (bean == null || downloadState == null || !stickerAdapter.items.contains(bean) || !isVisible() || activity.isGone()) {
            return;
        }
        bean.downloadState = downloadState;
        notifyBeanChanged((Object) bean);

        if (downloadState == DownloadState.SUCCESS) {
            applyDownloadedSticker(bean);
        } else if (downloadState == DownloadState.FAIL) {
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * Handles a step being undone: it shows the image of the step being returned to, or slides the
     * panel down when there is none, then removes the undone step's round from the pool.
     */
    @Override
    public void onStepsChanged(RoundStep currStep, RoundStep newStep) {
        super.onStepsChanged(currStep, newStep);
        boolean canManage = currStep.editType == 27;
        if (canManage) {
            restoreRoundAfterUndo(currStep, newStep);
            updateProState();
        }
    }

    /**
     * Handles a step being re-applied: a copy of its round goes back into the pool and its image
     * is reloaded.
     */
    @Override
    public void onStepChanged(RoundStep newStep) {
        super.onStepChanged(newStep);
        boolean canManage = newStep.editType == 27;
        if (canManage) {
            restoreRoundStep(newStep);
            updateProState();
        }
    }

    /**
     * A step with a round is applied only when that round is the one being edited; a step for
     * another round changes nothing, and a null step or round slides the panel down.
     */
    private void applyFuncStep(FuncStep step) {
        if (step != null && step.round != null) {
            if (getEditRound().id == step.round.id) {
                applyRoundEdit(step.castEditRound());
            }
        } else {
            slideDown();
        }
    }

    /**
     * Only the selected sticker's item info is copied from the snapshot into the live pool round,
     * together with the file path and bean list, so undoing one sticker leaves the other stickers'
     * state untouched. The snapshot is copied first so later edits cannot change the stored step.
     */
    private void applyRoundEdit(EditRound<RoundStickerInfo> editRound) {
        EditRound<RoundStickerInfo> target = RoundPool.getInstance().findTattooRound(editRound.id);
        RoundStickerInfo info = editRound.editInfo.instanceCopy();
        int hashCode = stickerCanvas.getSelectedStickerId();
        RoundStickerInfo.StickerItemInfo itemInfo = info.getStickerItemInfo(hashCode);
        target.editInfo.updateStickerItemInfo(hashCode, itemInfo);
        target.editInfo.filePath = info.filePath;
        target.editInfo.stickerBeanList = info.copySickerBeanList();
    }

    /**
     * Sends paywall unlock events for the given name and current pack, then one event for every
     * pro sticker found in any tattoo round, skipping null rounds, infos and beans.
     */
    @Override
    public void onTextChanged(String name) {
        if (!isVisible()) {
            return;
        }
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_paypage_tattoo_unlock", "1.1");
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_paypage_tattoo_unlock_" + name, "1.1");
        if (!TextUtils.isEmpty(PaywallManager.getInstance().getPackName())) {
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_paypage_tattoo_" + PaywallManager.getInstance().getPackName() + "_unlock", "1.1");
        }
        for (EditRound round : RoundPool.getInstance().getTattooEditRoundList()) {
            if (round == null) {
                continue;
            }
            RoundBaseInfo editInfo = round.editInfo;
            if (editInfo == null || ((RoundStickerInfo) editInfo).stickerItemInfos == null) {
                continue;
            }
            for (RoundStickerInfo.StickerItemInfo info : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                if (info == null || info.stickerBean == null || !info.stickerBean.proBean()) {
                    continue;
                }
                EventReporter.reportVersionEvent("manlook_gp_photo", "p_paypage_face_beard_" + info.stickerBean.displayName + "_unlock", "1.1");
            }
        }
    }

    /**
     * The order in modeViews must match EditMode's ordinal order, which setModeInternal relies on;
     * the colour template and hue rows are hidden for tattoos.
     */
    private void setupViews() {
        modeViews = Arrays.asList(
                getBinding().clStickerPanel,
                getBinding().llStickerEdit
        );
        getBinding().tvTitle.setText(R.string.menu_tattoo);
        getBinding().rlColorTemplate.setVisibility(View.GONE);
        getBinding().rlHue.setVisibility(View.GONE);
        initViews();
        initSeekBars();
    }

    /**
     * Groups are loaded off the main thread. Each adapter receives its own copy of the list, and
     * the layout managers and adapters are attached on the UI thread. This relies on setupViews
     * having created both adapters first, as onViewCreated does.
     */
    private void initStickerList() {
        ThreadUtils.runInBackground(() -> {
            stickerGroups = StickerConfigs.loadStickerGroups(category);
            List<StickerGroup> stickerDataList = new ArrayList<>(stickerGroups);
            List<StickerGroup> groupDataList = new ArrayList<>(stickerGroups);
            if (isActivityGone()) {
                return;
            }
            activity.runOnUiThread(() -> {
                groupLayout = new SmartLinearLayoutManager(activity);
                groupLayout.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().rvStickerMenus.setLayoutManager(groupLayout);
                getBinding().rvStickerMenus.setAdapter(stickerAdapter);
                stickerAdapter.setData(stickerDataList);
                groupAdapter.setData(groupDataList);
                groupAdapter.setFirstIsCollection(false);

                stickerLayout = new SmartLinearLayoutManager(activity);
                stickerLayout.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().rvStickerTab.setLayoutManager(stickerLayout);
                getBinding().rvStickerTab.setAdapter(groupAdapter);
                scrollGroupTo(0);
            });
        });
    }

    private void initViews() {
        initStickerAdapters();
        initMenu();
    }

    /**
     * The menu row fits its items into the screen width minus 60dp. menuListener is only the first
     * listener; loadMenus replaces it.
     */
    private void initMenu() {
        menuAdapter = new AttachableMenuAdapter();
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(60.0f));
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuListener);
        LinearLayoutManager glm = new LinearLayoutManager(activity);
        glm.setOrientation(RecyclerView.HORIZONTAL);
        getBinding().rvStickerEditMenus.setLayoutManager(glm);
        getBinding().rvStickerEditMenus.setAdapter(menuAdapter);
        loadMenus();
    }

    /**
     * All five bars share one listener, which tells them apart by identity; the main bar is
     * created only on the first call.
     */
    private void initSeekBars() {
        if (mainSeekBar == null) {
            mainSeekBar = new AdjustSeekBar(activity, null, false,  true);
        }
        resetSeekBarValues();
        mainSeekBar.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEdiBlend.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEdiBlend.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEdiBlend.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().sbStickerBrighten.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBrighten.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBrighten.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().sbStickerBlur.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBlur.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBlur.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().sbStickerEraser.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEraser.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEraser.setProgressTvColor(Color.parseColor("#5272FD"));

        updateToolVisibility();
    }

    /**
     * Defaults in percent: blend 100 maps to 1.0, brighten 0, blur 40 maps to 0.40 through
     * setMaskStrength, and eraser 0 maps to STICKER_MIN through setStrengthProgress.
     */
    private void resetSeekBarValues() {
        mainSeekBar.setProgress(100);
        getBinding().sbStickerEdiBlend.setProgress(100);
        getBinding().sbStickerBrighten.setProgress(0);
        getBinding().sbStickerEraser.setProgress(0);
        getBinding().sbStickerBlur.setProgress(40);
    }

    /**
     * Creates the layer only once per show: as wide as the frame and as tall as the preview,
     * sharing the activity's touch handler, with both listeners set before it is added to the
     * frame.
     */
    private void addStickerView() {
        if (stickerCanvas == null) {
            final int previewHeight = previewController.getPreviewHeight();
            stickerCanvas = new StickerLayer(activity);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight);
            stickerCanvas.setVisibility(View.VISIBLE);
            stickerCanvas.setTransformHelper(activity.getTouchHandler());
            stickerCanvas.setOnStickerListener(stickerEventListener);
            stickerCanvas.setOnDrawControlListener(drawControlListener);
            activity.getFrame().addView(stickerCanvas, params);
        }
    }

    private void refreshPreview() {
        if (previewController != null) {
            previewController.runOnRenderer(() -> TextureRenderer.release());
        }
    }

    /**
     * Tab labels use each group's localized name, and change animations are switched off for the
     * tab row so rebinding a tab does not cross-fade.
     */
    private void initStickerAdapters() {
        stickerAdapter = new StickerAdapter();
        groupAdapter = new TextOptionAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup data) {
                return data.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemMargin(ScreenUtils.dpToPx(2.0f));
        groupAdapter.setScale(1.20f);
        RecyclerView.ItemAnimator animator = getBinding().rvStickerTab.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        stickerAdapter.setListener(stickerListener);
        groupAdapter.setOnItemSelectListener(groupSelectListener);
        getBinding().rvStickerMenus.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // The sticker under the middle of the visible range picks the highlighted tab;
                    // for example, first visible 4 and last visible 10 give position 7, whose
                    // group is then selected in the tab row.
                    int loc = (linearLayoutManager.findLastVisibleItemPosition()
                            + linearLayoutManager.findFirstVisibleItemPosition()) / 2;
                    StickerGroup group = stickerAdapter.getGroupAt(loc);
                    scrollToGroup(group);
                }
            }
        });
    }

    /**
     * Only tapping a sticker does anything; re-tapping the selected sticker and the adjust action
     * are ignored.
     */
    private final StickerAdapter.OnStickerActionListener stickerListener = new StickerAdapter.OnStickerActionListener() {
        @Override
        public void onStickerSelected(StickerBean bean) {
            onStickerClicked(bean);
        }

        @Override
        public void onSelectedStickerClicked() {
        }

        @Override
        public void onAdjustClicked(int position, StickerBean stickerBean) {
        }
    };

    /**
     * After scrolling to the chosen group, the sticker list is given the shared group list again.
     */
    private final SelectableListAdapter.OnItemSelectListener<StickerGroup> groupSelectListener = (position, data, byUser) -> {
        onGroupChosen(position, data, byUser);
        stickerAdapter.setData(stickerGroups);
        return true;
    };

    /**
     * Initial menu listener; it only records the selection, so selecting the first item before the
     * layer exists touches no view.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuListener = (position, data, byUser) -> {
        selectedMenu = data;
        return true;
    };

    /**
     * Does nothing without a layer. Ids 2267 and 2266 flip the selected sticker vertically and
     * horizontally without changing selectedMenu. Any other item becomes the current tool; the
     * bars re-sync only when the user tapped it.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (position, data, byUser) -> {
        if (stickerCanvas == null) {
            return true;
        }
        if (data.id == 2267 || data.id == 2266) {
            applyEraseRestore(data.id == 2267, data.id == 2266);
        } else {
            selectedMenu = data;
            updateToolVisibility();
            if (byUser) {
                syncAdjustProgress();
            }
            updateUndoRedo();
            applyMenuSelection();
        }
        return true;
    };

    /**
     * Mask drawing is on only for item 2265, where state 0 means erase and any other state means
     * paint. The layer's stored radius and blur for the active brush are sent again so the layer
     * uses that brush's values.
     */
    private void applyMenuSelection() {
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (sticker == null) {
            return;
        }
        sticker.setDrawMask(selectedMenu.id == 2265);
        if (selectedMenu.id == 2265) {
            sticker.eraser = ((AttachableMenu) selectedMenu).state == 0;
            if (isEraseMode()) {
                stickerCanvas.setEraserRadius(true, stickerCanvas.eraserRadius);
                stickerCanvas.setEraserBlur(false, stickerCanvas.eraserBlur);
            } else {
                stickerCanvas.setPaintRadius(true, stickerCanvas.paintRadius);
                stickerCanvas.setPaintBlur(false, stickerCanvas.paintBlur);
            }
        }
    }

    /**
     * Shared by all five bars. Programmatic progress changes are ignored, so syncAdjustProgress
     * never writes values back into the sticker.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Mask drawing is shown while a bar is dragged, so the change can be seen on the
            // masked area.
            StickerView2 selected = stickerCanvas.getSelectedSticker();
            if (selected != null) {
                selected.setDrawMask(true);
                selected.updatePivot();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            clearSelectionFlags();
            // Blend and brighten changes are committed as a single step per drag; the
            // eraser-radius and blur bars only change brush settings on the layer, so they push no
            // step.
            if (seekBar != getBinding().sbStickerEraser && seekBar != getBinding().sbStickerBlur) {
                refreshMasks(true, false);
                saveSelectedSticker();
                pushStep(getSelectedStack());
            }
            StickerView2 selected = stickerCanvas.getSelectedSticker();
            // The mask stays visible after the drag only while the mask tool (2265) is active.
            if (selected != null && selectedMenu.id != 2265) {
                selected.setDrawMask(false);
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean byUser) {
            if (!byUser) {
                return;
            }
            StickerView2 sticker = stickerCanvas.getSelectedSticker();
            if (sticker == null) {
                return;
            }
            if (seekBar == mainSeekBar || seekBar == getBinding().sbStickerEdiBlend) {
                // Progress 0 to 100 becomes blend 0.0 to 1.0, and the same scaling applies to
                // brighten; the radius and blur bars go through setStrengthProgress and
                // setMaskStrength.
                setInnerAlpha(sticker, progress);
            } else if (seekBar == getBinding().sbStickerBrighten) {
                setGlowStrength(sticker, progress);
            } else if (seekBar == getBinding().sbStickerBlur) {
                setMaskStrength(progress);
            } else if (seekBar == getBinding().sbStickerEraser) {
                setStrengthProgress(progress);
            }
            sticker.invalidate();
            saveSelectedSticker();
            refreshMasks(false, false);
        }
    };

    /**
     * Keeps the stacks and round info in step with what happens on the layer.
     */
    private final StickerView2.StickerListener stickerEventListener = new StickerView2.StickerListener() {
        @Override
        public void onStickerInit(StickerView2 newSticker, boolean initialized) {
            if (!isVisible()) {
                return;
            }
            // The stack has to exist, and the item info be appended, before pushStep, so the first
            // snapshot already contains the new sticker. pushStep uses the selected sticker's
            // stack, so the step lands in the new stack only when the new sticker is the selected
            // one.
            createStepStack(newSticker);
            addStickerInfo(newSticker);
            pushStep(getSelectedStack());
            updateToolVisibility();
            syncAdjustProgress();
            updateProState();
        }

        @Override
        public void onStickerEdit(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }
            // Resets the menu to its first item only when coming from sticker mode, then backs up
            // the state before switching, so cancel returns to how things were before this edit.
            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }
            backupStickerState();
            setMode(EditMode.EDIT);
            stickerCanvas.setEditMode(true);
            syncAdjustProgress();
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_tattoo_secondsubpage_enter", "1.1");
        }

        @Override
        public void onStickerDrag(StickerView2 sticker) {
            // A drag while drawing a mask is a brush stroke, not a move, so no step is pushed for
            // it here.
            if (!sticker.drawMask && isVisible()) {
                saveSelectedSticker();
                pushCurrentStep();
            }
        }

        @Override
        public void onStickerChanged(boolean selectionChanged, boolean layoutOnly) {
            if (!isVisible()) {
                return;
            }
            // With the mask tool active the view state is not copied on every change; the mask
            // result is stored by applyMaskBitmap instead.
            if (!isMaskMode()) {
                saveSelectedSticker();
            }
            refreshMasks(selectionChanged, layoutOnly);
        }

        @Override
        public void onStickerDelete(StickerView2 sticker) {
            if (!isVisible()) {
                return;
            }
            // The id is read before the view is removed from the layer. Then the item info and
            // stack are dropped. hasStickers either selects the most recent remaining sticker or,
            // when none is left, returns to sticker mode so every texture can be rebuilt.
            int id = stickerCanvas.getStickerId(sticker);
            stickerCanvas.removeSticker(sticker);
            deleteStickerItem(id);
            removeStepStack(sticker);
            updateProState();
            if (!hasStickers()) {
                refreshMasks(true, true);
            }
        }

        @Override
        public void onStickerBeanSet(StickerView2 sticker) {

        }

        @Override
        public void onStickerAttached(StickerView2 newSticker) {
            if (!isVisible() || isActivityGone()) {
                return;
            }
            // A null sticker means nothing is selected any more, so the panel falls back to
            // sticker mode; otherwise the bars and undo state follow the newly attached sticker.
            if (newSticker == null) {
                resetToSticker();
            } else {
                newSticker.lastUpdateTime = System.currentTimeMillis();
                updateToolVisibility();
                syncAdjustProgress();
                newSticker.setOnDrawControlListener(drawControlListener);
                updateUndoRedo();
            }
        }
    };

    /**
     * Erase is the mask tool with state 0; selectedMenu is cast to AttachableMenu only after its
     * id has been checked.
     */
    private boolean isEraseMode() {
        return selectedMenu != null && selectedMenu.id == 2265 && ((AttachableMenu) selectedMenu).state == 0;
    }

    private boolean isMaskMode() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    /**
     * Draws the brush preview in display coordinates on a cleared canvas. Example: canvas 1000
     * wide, displayRect 500 wide starting at left 100 gives scale 2, so x 100 maps to 0 and x 600
     * to 1000.
     */
    private final CanvasDrawer.DrawCallback drawCallback = new CanvasDrawer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] lastPoint, RectF displayRect) {
            if (stickerCanvas == null) {
                return;
            }
            float lastX = lastPoint[0];
            float lastY = lastPoint[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int state = canvas.save();
            float scaleX = canvas.getWidth() / displayRect.width();
            float scaleY = canvas.getHeight() / displayRect.height();
            canvas.scale(scaleX, scaleY);
            canvas.translate(-displayRect.left, -displayRect.top);
            StickerView2 sticker = stickerCanvas.getSelectedSticker();
            if (sticker != null) {
                sticker.drawBrushPreview(canvas, lastX, lastY);
            }
            canvas.restoreToCount(state);
        }
    };

    /**
     * Receives brush strokes from sticker views: the mask is inverted while drawing and set back
     * in applyMaskBitmap.
     */
    private final BaseEditView.DrawControlListener drawControlListener = new BaseEditView.DrawControlListener() {
        @Override
        public void onStart() {
            multiRenderer.getTattooRenderer().setInvertMask(true);
        }

        @Override
        public void onPointUpdate(boolean selectionChanged, float[] points) {
            // Throttling is applied only when selectionChanged is true, so the call with false
            // always runs. That call, after drawing, also schedules clearMask on the main thread
            // to bake the result.
            if ((!FrameTimer.isTickThrottled() || !selectionChanged) && stickerCanvas != null) {
                StickerView2 selected = stickerCanvas.getSelectedSticker();
                if (selected == null) {
                    return;
                }
                multiRenderer.getTattooRenderer().runOnGl(() -> {
                    // Runs on the GL thread: the selected sticker's current canvas is uploaded
                    // before the tone renderer draws the stroke over the mapped rect.
                    uploadSelectedTexture();
                    multiRenderer.getToneRenderer().setDrawing(selectionChanged);
                    multiRenderer.getToneRenderer().draw(points, activity.getTouchHandler().getMappedRect(), drawCallback);
                    if (!selectionChanged && stickerCanvas != null) {
                        ThreadUtils.runOnMain(() -> clearMask());
                    }
                });
            }
        }

        @Override
        public void onFinish() {
        }

        // Stores only the sticker's eraser flag into its item info.
        @Override
        public void onReset() {
            saveEraser();
        }
    };

    /**
     * Requires the seek bar, a menu selection and the layer to exist. INVISIBLE, rather than GONE,
     * keeps each row's space so the panel does not jump.
     */
    private void updateToolVisibility() {
        if (mainSeekBar != null && selectedMenu != null && stickerCanvas != null) {
            getBinding().ivStickerEraser.setImageResource(isEraseMode() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);
            mainSeekBar.setVisibility(stickerCanvas.getSelectedSticker() == null || !isStickerMode() ? View.INVISIBLE : View.VISIBLE);
            getBinding().llStickerErase.setVisibility(selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
            getBinding().llStickerReshape.setVisibility(selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Highlights a tab and scrolls the tab row so it sits near the centre: offset = screen/2 -
     * 70dp - half the child width; for example 1080px screen, 70dp = 210px and a 200px child give
     * 540 - 210 - 100 = 230. getChildAt counts attached child views, and when none is found the
     * half-width is 0.
     */
    private void scrollGroupTo(int position) {
        groupAdapter.changeSelectPosition(position);
        View selectedView = getBinding().rvStickerTab.getChildAt(position);
        // Position -1 comes from scrollToGroup when no group matched, and then the tab row simply
        // returns to its start.
        if (selectedView == null && position == -1) {
            stickerLayout.scrollToPosition(0);
        } else {
            float nudge = selectedView == null ? 0.0f : ((float) selectedView.getWidth() / 2.0f);
            int offset = (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f) - nudge);
            stickerLayout.scrollToPositionWithOffset(position, offset);
        }
    }

    private void scrollStickersToStart() {
        getBinding().rvStickerMenus.scrollToPosition(0);
    }

    /**
     * Shared fallback when the selection is lost or the last sticker is deleted.
     */
    private void resetToSticker() {
        updateToolVisibility();
        syncAdjustProgress();
        updateUndoRedo();
        setMode(EditMode.STICKER);
    }

    private void invalidateSelected() {
        if (stickerCanvas == null) {
            return;
        }
        StickerView2 view = stickerCanvas.getSelectedSticker();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Records, for each sticker, where its stack pointer stood and how many steps existed, plus a
     * copy of the round info; restoreStickerState later uses both.
     */
    private void backupStickerState() {
        if (savedPointers == null) {
            return;
        }
        savedPointers.clear();
        for (StickerView2 view : stepStackers.keySet()) {
            StepStacker<FuncStep> stepStacker = stepStackers.get(view);
            if (stepStacker == null) {
                continue;
            }
            int[] pointers = new int[2];
            pointers[0] = stepStacker.currentPointer();
            pointers[1] = stepStacker.getStepList().size();
            savedPointers.put(view, pointers);
        }
        backupInfo = getCurrentStickerInfo().instanceCopy();
    }

    /**
     * Each sticker still on the layer with a valid current step has its pointer moved back and the
     * steps past the saved count removed. Only those stickers' item infos survive restoreStickers,
     * matched through view hashCode, which is also the id under which item infos are looked up.
     */
    private void restoreStickerState() {
        Set<Integer> visibleHashSet = new HashSet<>();
        for (StickerView2 view : savedPointers.keySet()) {
            if (stepStackers.containsKey(view)) {
                StepStacker<FuncStep> stepStacker = stepStackers.get(view);
                if (stepStacker == null || stepStacker.getCurrent() == null || stepStacker.getCurrent().round == null || stepStacker.getCurrent().round.editInfo == null) {
                    continue;
                }
                int[] pointers = savedPointers.get(view);
                if (pointers == null) {
                    continue;
                }
                stepStacker.movePointer(pointers[0]);
                stepStacker.removeSubList(pointers[1]);
                visibleHashSet.add(view.hashCode());
            }
        }
        restoreStickers(visibleHashSet);
        reapplyStickerItems();
        reloadMasks();
        savedPointers.clear();
    }

    /**
     * Maps stored fractions back to percent, for example blend 0.75 gives 75. The radius is mapped
     * back through the inverse of setStrengthProgress, so a radius halfway between STICKER_MIN and
     * STICKER_MAX shows 50.
     */
    private void syncAdjustProgress() {
        if (stickerCanvas == null) {
            return;
        }
        RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
        int stickerHashCode = stickerCanvas.getSelectedStickerId();
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (roundStickerInfo != null && sticker != null && sticker.verts != null && selectedMenu != null && roundStickerInfo.getStickerItemInfo(stickerHashCode) != null) {
            RoundStickerInfo.StickerItemInfo itemInfo = roundStickerInfo.getStickerItemInfo(stickerHashCode);
            mainSeekBar.setProgress((int) (itemInfo.blend * 100.0f));
            getBinding().sbStickerEdiBlend.setProgress((int) (itemInfo.blend * 100.0f));
            getBinding().sbStickerBrighten.setProgress((int) (itemInfo.brighten * 100.0f));
            getBinding().sbStickerBlur.setProgress((int) ((isEraseMode() ? stickerCanvas.eraserBlur : stickerCanvas.paintBlur) * 100.0f));
            float radius = isEraseMode() ? stickerCanvas.eraserRadius : stickerCanvas.paintRadius;
            getBinding().sbStickerEraser.setProgress((int) ((radius - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN)
                    * 100.0f));
        }
    }

    /**
     * Updates only an item info that already exists for the selected sticker; adding one is done
     * by addStickerInfo.
     */
    private void saveSelectedSticker() {
        RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
        int stickerHashCode = stickerCanvas.getSelectedStickerId();
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (roundStickerInfo != null && sticker != null && sticker.verts != null && selectedMenu != null && roundStickerInfo.getStickerItemInfo(stickerHashCode) != null) {
            roundStickerInfo.updateStickerItemInfo(stickerHashCode, sticker.getStickerItemInfo());
        }
    }

    /**
     * Copies only the eraser flag, leaving the other stored fields as they are.
     */
    private void saveEraser() {
        RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
        int stickerHashCode = stickerCanvas.getSelectedStickerId();
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (roundStickerInfo != null && sticker != null && sticker.verts != null && selectedMenu != null && roundStickerInfo.getStickerItemInfo(stickerHashCode) != null) {
            roundStickerInfo.getStickerItemInfo(stickerHashCode).eraser = sticker.eraser;
        }
    }

    /**
     * Called on the GL thread; uploads the selected sticker's canvas into the slot of its layer
     * index and maps the view's hashCode to the resulting texture.
     */
    private void uploadSelectedTexture() {
        int selectedIndex = stickerCanvas.getSelectedStickerIndex();
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (selectedIndex >= 0 && sticker != null) {
            int textureIndex = TextureRenderer.uploadBitmap(sticker.getCanvasBitmap(), selectedIndex);
            multiRenderer.getTattooRenderer().indexMap.put(sticker.hashCode(), textureIndex);
        }
    }

    /**
     * Cancel and done stay disabled, with the loading dialog shown, until applyMaskBitmap
     * finishes. The renderer returns the rendered mask, the sticker's own canvas bitmap is wiped,
     * and saving continues on the main thread.
     */
    private void clearMask() {
        showLoadingDialog(true);
        setButtonsEnabled(false);
        multiRenderer.getTattooRenderer().fetchStickerBitmap(getCurrentStickerInfo().getStickerItemInfo(stickerCanvas.getSelectedStickerId()), mask -> {
            StickerView2 sticker = stickerCanvas.getSelectedSticker();
            if (sticker != null && ImageUtils.isBitmapUsable(sticker.getCanvasBitmap())) {
                sticker.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
                ThreadUtils.runOnMain(() -> applyMaskBitmap(mask));
            }
        });
    }

    /**
     * Throttled unless the selection changed, and queued last on the GL thread. The texture map is
     * rebuilt only when forced or when its size no longer matches the sticker count. Failed
     * uploads (-1) are left out, and the new map replaces the old one only if every sticker
     * succeeded; for example, 3 stickers with one failed upload keep the previous map.
     */
    private void refreshMasks(boolean selectionChanged, boolean forceRecreateMasks) {
        if (!FrameTimer.isTickThrottled() || selectionChanged) {
            multiRenderer.getTattooRenderer().runOnGlLast(() -> {
                if (stickerCanvas == null) {
                    return;
                }
                if (forceRecreateMasks || multiRenderer.getTattooRenderer().indexMap.size() != stickerCanvas.getStickerViewList().size()) {
                    Map<Integer, Integer> indices = new HashMap<>();
                    for (int i = 0; i < stickerCanvas.getStickerViewList().size(); i++) {
                        StickerView2 sticker = stickerCanvas.getStickerViewList().get(i);
                        int contentIndex = TextureRenderer.uploadBitmap(sticker.getCanvasBitmap(), i);
                        if (contentIndex != -1) {
                            indices.put(sticker.hashCode(), contentIndex);
                        }
                    }
                    if (indices.size() == stickerCanvas.getStickerViewList().size()) {
                        multiRenderer.getTattooRenderer().setIndexMap(indices);
                    }
                }
            });
        }
    }

    /**
     * Puts a copy of the step's round back into the pool and reloads the image recorded with it.
     */
    private void restoreRoundStep(RoundStep newStep) {
        if (newStep == null) {
            return;
        }
        EditRound round = newStep.round;
        if (round != null) {
            RoundPool.getInstance().addTattooRound(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = newStep.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * The undone step's round is removed after the image switch.
     */
    private void restoreRoundAfterUndo(RoundStep currStep, RoundStep newStep) {
        if (newStep != null && newStep.roundImage != null) {
            loadRoundImage(newStep.roundImage.path, newStep.roundImage.width, newStep.roundImage.height);
        } else {
            slideDown();
        }
        if (currStep.round != null) {
            RoundPool.getInstance().deleteTattooRound(currStep.round.id);
        }
    }

    /**
     * For each layer whose stored mask path differs from the view's, the mask file is loaded and
     * pushed to the renderer. Only the callback for the last layer triggers a full texture
     * rebuild; if the last layer's path already matches, the rebuild runs immediately.
     */
    private void reloadMasks() {
        for (int layerIndex = 0; layerIndex < stickerCanvas.getStickerViewList().size(); layerIndex++) {
            RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
            StickerView2 sticker = stickerCanvas.getStickerViewList().get(layerIndex);
            if (sticker == null) {
                continue;
            }
            RoundStickerInfo.StickerItemInfo itemInfo = roundStickerInfo.getStickerItemInfo(sticker.hashCode());
            if (itemInfo == null) {
                continue;
            }
            if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
                int finalIndex = layerIndex;
                BitmapCache.loadBitmapAsync(itemInfo.maskFilePath, (path, maskBmp) -> {
                    if (!isVisible()) {
                        return;
                    }
                    sticker.maskFilePath = itemInfo.maskFilePath;
                    multiRenderer.getTattooRenderer().updateStickerBitmap(itemInfo, maskBmp, () -> {
                        ThreadUtils.runOnMain(() -> {
                            if (finalIndex == stickerCanvas.getStickerViewList().size() - 1) {
                                refreshMasks(true, true);
                            }
                        });
                    });
                });
            } else if (layerIndex == stickerCanvas.getStickerViewList().size() - 1) {
                refreshMasks(true, true);
            }
        }
    }

    /**
     * Pushes the stored item info back onto every sticker view that has one; the round info is
     * fetched again for each layer.
     */
    private void reapplyStickerItems() {
        for (int count = 0; count < stickerCanvas.getStickerViewList().size(); count++) {
            RoundStickerInfo info = getCurrentStickerInfo();
            StickerView2 sticker = stickerCanvas.getStickerViewList().get(count);
            if (info != null && sticker != null && sticker.verts != null && selectedMenu != null && info.getStickerItemInfo(sticker.hashCode()) != null) {
                sticker.applyInfo(info.getStickerItemInfo(sticker.hashCode()));
            }
        }
    }

    /**
     * The bean's intensityPro is used as the bar percentage directly, without scaling.
     */
    private void updateIntensityProgress() {
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null && sticker.stickerBean != null) {
            getBinding().sbStickerBrighten.setProgress(sticker.stickerBean.intensityPro);
        }
    }

    /**
     * With no stored info or no selected sticker every texture is rebuilt. A changed mask path is
     * loaded from file first, with the loading dialog shown; an unchanged one only needs a
     * refresh.
     */
    private void refreshSelectedMask() {
        RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
        int stickerHashCode = stickerCanvas.getSelectedStickerId();
        RoundStickerInfo.StickerItemInfo itemInfo = roundStickerInfo.getStickerItemInfo(stickerHashCode);
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (itemInfo == null || sticker == null) {
            refreshMasks(true, true);
            return;
        }
        if (!TextUtils.equals(itemInfo.maskFilePath, sticker.maskFilePath)) {
            showLoadingDialog(true);
            BitmapCache.loadBitmapAsync(itemInfo.maskFilePath, (path, maskBmp) -> {
                ThreadUtils.runOnMain(() -> {
                    showLoadingDialog(false);
                    if (!isVisible()) {
                        return;
                    }
                    sticker.maskFilePath = itemInfo.maskFilePath;
                    multiRenderer.getTattooRenderer().updateStickerBitmap(itemInfo, maskBmp, () -> {
                        ThreadUtils.runOnMain(() -> refreshMasks(true, true));
                    });
                });
            });
        } else {
            refreshMasks(true, false);
        }
    }

    /**
     * Beans of the current round only, in item order; entries may be null, and callers skip them.
     */
    private List<StickerBean> getCurrentStickerBeans() {
        List<StickerBean> result = new ArrayList<>();
        EditRound<RoundStickerInfo> round = getEditRound();
        RoundStickerInfo info = round.editInfo;
        if (info != null && info.stickerItemInfos != null) {
            for (RoundStickerInfo.StickerItemInfo itemInfo : info.stickerItemInfos) {
                result.add(itemInfo.stickerBean);
            }
        }
        return result;
    }

    /**
     * Stacks go together with the views, so undo and redo are disabled right after.
     */
    private void clearStickers() {
        if (stickerCanvas != null) {
            stickerCanvas.clearStickers();
        }
        stepStackers.clear();
        updateUndoRedo();
    }

    /**
     * Hides the guides and the radius and blur previews drawn during a drag.
     */
    private void clearSelectionFlags() {
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null) {
            sticker.showVerticalGuide = false;
            sticker.showHorizontalGuide = false;
            stickerCanvas.blurVisible = false;
            stickerCanvas.radiusPreviewVisible = false;
            sticker.invalidate();
            stickerCanvas.invalidate();
        }
    }

    /**
     * The mask bitmap is written to a file and the bitmap handed back is recycled. The new path is
     * stored in the item info before pushCurrentStep, so the snapshot includes the mask; the
     * buttons are enabled again and the loading dialog closed.
     */
    private void applyMaskBitmap(Bitmap maskBitmap) {
        BitmapCache.saveBitmapAsync(maskBitmap, (path, maskBmp) -> {
            ThreadUtils.runOnMain(() -> {
                ImageUtils.recycleBitmap(maskBmp);
                multiRenderer.getTattooRenderer().setInvertMask(false);
                int stickerHashCode = stickerCanvas.getSelectedStickerId();
                RoundStickerInfo.StickerItemInfo itemInfo = getCurrentStickerInfo().getStickerItemInfo(stickerHashCode);
                if (itemInfo == null || !isVisible()) {
                    return;
                }
                itemInfo.maskFilePath = path;
                pushCurrentStep();
                applySelectedStickerInfo();
                stickerCanvas.getSelectedSticker().maskFilePath = path;
                setButtonsEnabled(true);
                showLoadingDialog(false);
                notifyParent();
            });
        });
    }

    /**
     * Points the tattoo renderer at the round of the current id.
     */
    private void resetEditorRound() {
        multiRenderer.getTattooRenderer().setSelectedIndex(getCurrentId());
    }

    /**
     * Pro content never blocks during EDIT mode; the activity's pro popup is refreshed every time.
     */
    private void updateProState() {
        proNeeded = needsProUnlock();
        if (editing) {
            proNeeded = false;
        }
        activity.updateProPopup();
    }

    /**
     * Copies the stored item info of the selected sticker onto its view.
     */
    private void applySelectedStickerInfo() {
        RoundStickerInfo roundStickerInfo = getCurrentStickerInfo();
        int stickerHashCode = stickerCanvas.getSelectedStickerId();
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (roundStickerInfo != null && sticker != null && sticker.verts != null && selectedMenu != null && roundStickerInfo.getStickerItemInfo(stickerHashCode) != null) {
            sticker.applyInfo(roundStickerInfo.getStickerItemInfo(stickerHashCode));
        }
    }

    /**
     * The vertical flag flips the sticker vertically and the horizontal flag flips it
     * horizontally; the flip is then saved, re-rendered and pushed as one step.
     */
    private void applyEraseRestore(boolean vertical, boolean horizontal) {
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (selectedMenu == null || sticker == null) {
            return;
        }
        if (vertical) {
            sticker.toggleVerticalFlip();
        }
        if (horizontal) {
            sticker.toggleHorizontalFlip();
        }
        saveSelectedSticker();
        refreshMasks(true, false);
        pushCurrentStep();
    }

    /**
     * ListHelper fills the menu items, and the first one is selected while menuListener is still
     * attached; menuSelectListener takes over only after that, so that first selection does not
     * touch the sticker layer.
     */
    private void loadMenus() {
        List<MenuBean> menus = new ArrayList<>(3);
        ListHelper.fillMenus(menus);
        menuAdapter.setData(menus);
        menuAdapter.selectItem(menus.get(0));
        menuAdapter.setOnItemSelectListener(menuSelectListener);
    }

    private void deleteStickerItem(int id) {
        getCurrentStickerInfo().deleteStickerItemInfo(id);
    }

    /**
     * Finds the bean's group by name, records a new pack as recent, redraws every tab and scrolls
     * to it; the loop stops at the first name match.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOf(StickerBean item) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(item.groupName)) {
                StickerGroup group = stickerGroups.get(i);
                if (group != null) {
                    if (group.newPack) {
                        RecentPackStore.pushRecent(group.type, group.name);
                    }
                    groupAdapter.notifyDataSetChanged();
                    scrollToGroup(group);
                }
                return;
            }
        }
    }

    /**
     * Pro stickers open billing for users who are neither VIP nor using a model. Otherwise the
     * download state decides: ING is ignored, SUCCESS adds the sticker, and FAIL restarts the
     * download, whose callbacks come back through onDownloadStateChanged on the main thread; other
     * states do nothing.
     */
    private void onStickerClicked(StickerBean bean) {
        if (bean == null) {
            return;
        }
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_tattoo_click_" + bean.groupName + "_" + bean.displayName, "1.1");
        if (bean.proBean() && !BillingManager.getInstance().isVip() && !activity.isUsingModel()) {
            activity.openBillingFor(8);
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_tattoo", "1.1");
            PaywallManager.getInstance().showPaywall(bean.displayName);
        } else {
            DownloadState downloadState = bean.downloadState;
            if (downloadState == DownloadState.ING) {
                return;
            }
            if (downloadState == DownloadState.SUCCESS) {
                applyDownloadedSticker(bean);
            } else if (downloadState == DownloadState.FAIL) {
                StickerConfigs.downloadMaterial(bean, (file, progress, speed, downState) -> {
                    ThreadUtils.runOnMain(() -> onDownloadStateChanged(downState, bean));
                });
                int pos = stickerAdapter.items.indexOf(bean);
                stickerAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * A null group only moves the tab highlight. Otherwise the sticker list scrolls so the group's
     * first sticker sits at the left edge, and only a user choice of a new pack records it as
     * recent.
     */
    private void onGroupChosen(int position, StickerGroup group, boolean byUser) {
        if (group == null) {
            scrollGroupTo(position);
            return;
        }
        if (group.newPack && byUser) {
            RecentPackStore.pushRecent(group.type, group.name);
        }
        scrollToGroup(group);
        stickerAdapter.selectedGroup = group;
        int index = indexOfGroup(group);
        groupLayout.scrollToPositionWithOffset(index, 0);
        updateToolVisibility();
    }

    /**
     * Matches groups by name, so an equal copy of a group also matches; when no group matches, -1
     * is passed on to scrollGroupTo.
     */
    private void scrollToGroup(StickerGroup targetGroup) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(targetGroup.name)) {
                scrollGroupTo(i);
                return;
            }
        }
        scrollGroupTo(-1);
    }

    private void showMainSeekBar() {
        super.addSeekBarToLayout(mainSeekBar);
    }

    private void hideMainSeekBar() {
        super.removeSeekBar(mainSeekBar);
    }

    /**
     * Appends the view's item info to the current round; the round's item list must already exist.
     */
    private void addStickerInfo(StickerView2 sticker) {
        RoundStickerInfo info = getCurrentStickerInfo();
        RoundStickerInfo.StickerItemInfo itemInfo = sticker.getStickerItemInfo();
        info.stickerItemInfos.add(itemInfo);
    }

    private void createStepStack(StickerView2 sticker) {
        StepStacker<FuncStep> stepStacker = new StepStacker<>();
        stepStackers.put(sticker, stepStacker);
    }

    private void setMode(EditMode startMode) {
        setModeInternal(startMode, true);
    }

    /**
     * Shows only the view for the mode and rebinds cancel and confirm: in EDIT they call
     * cancelEdit and confirmEdit, in STICKER they go back and close the panel. The editing flag
     * changes before updateProState, so blocking follows the new mode.
     */
    private void setModeInternal(EditMode startMode, boolean animate) {
        if (animate) {
            TransitionManager.beginDelayedTransition(getBinding().clStickerPanel);
        }
        this.mode = startMode;
        for (int i = 0; i < modeViews.size(); i++) {
            modeViews.get(i).setVisibility(startMode.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        }
        if (startMode == EditMode.EDIT) {
            mainSeekBar.setVisibility(View.INVISIBLE);
            getCancelView().setOnClickListener(v -> cancelEdit());
            getConfirmView().setOnClickListener(v -> confirmEdit());
            editing = true;
            updateProState();
        } else if (startMode == EditMode.STICKER) {
            updateIntensityProgress();
            getCancelView().setOnClickListener(v -> onBackPressed());
            getConfirmView().setOnClickListener(v -> onTouchOutside());
            editing = false;
            updateProState();
        }
    }

    private boolean isStickerMode() {
        return mode == EditMode.STICKER;
    }

    private boolean isEditMode() {
        return mode == EditMode.EDIT;
    }

    /**
     * Creates an empty info for the round when it has none, so callers always get a non-null
     * result.
     */
    private RoundStickerInfo getCurrentStickerInfo() {
        EditRound<RoundStickerInfo> editRound = getEditRound();
        if (editRound.editInfo == null) {
            editRound.editInfo = new RoundStickerInfo(editRound.id);
        }
        return editRound.editInfo;
    }

    /**
     * The round keeps the backup's other fields, but its item list is rebuilt from copies of the
     * backed-up items whose id is in the given set. With no backup the list ends up empty.
     */
    private void restoreStickers(final Set<Integer> visibleHashSet) {
        List<RoundStickerInfo.StickerItemInfo> restoredItems = new ArrayList<>();
        if (backupInfo != null) {
            for (int i = 0; i < backupInfo.stickerItemInfos.size(); i++) {
                if (visibleHashSet.contains(backupInfo.stickerItemInfos.get(i).id)) {
                    restoredItems.add(backupInfo.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }
        RoundStickerInfo info = getCurrentStickerInfo();
        info.updateRoundStickerInfo(backupInfo);
        info.stickerItemInfos = restoredItems;
    }

    /**
     * Snapshots a copy of the pool round for the current id, so later edits cannot change the
     * stored step; nothing is pushed when the selected sticker has no stack.
     */
    private void pushCurrentStep() {
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findTattooRound(getCurrentId());
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(27, roundCopy, EditStatus.selectedFace);
        StepStacker<FuncStep> stack = getSelectedStack();
        if (stack != null) {
            stack.push(step);
            updateUndoRedo();
        }
    }

    /**
     * Same as pushCurrentStep, except that the caller chooses the stack.
     */
    private void pushStep(StepStacker<FuncStep> stack) {
        EditRound<RoundStickerInfo> round = RoundPool.getInstance().findTattooRound(getCurrentId());
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(27, roundCopy, EditStatus.selectedFace);
        if (stack != null) {
            stack.push(step);
            updateUndoRedo();
        }
    }

    /**
     * Null when the layer is gone, nothing is selected, or the selected view never had a stack
     * created for it.
     */
    private StepStacker<FuncStep> getSelectedStack() {
        if (stickerCanvas == null) {
            return null;
        }
        StickerView2 sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null && stepStackers.containsKey(sticker)) {
            return stepStackers.get(sticker);
        }
        return null;
    }

    private void removeStepStack(StickerView2 sticker) {
        stepStackers.remove(sticker);
    }

    /**
     * Maps 0 to 100 linearly onto the brush radius; for example 25 gives STICKER_MIN plus a
     * quarter of (STICKER_MAX - STICKER_MIN), sent to the eraser or paint brush depending on the
     * tool state.
     */
    private void setStrengthProgress(int progress) {
        float min = EditConst.STICKER_MIN;
        float max = EditConst.STICKER_MAX;
        float radius = min + (max - min) * progress / 100f;
        if (isEraseMode()) {
            stickerCanvas.setEraserRadius(false, radius);
        } else {
            stickerCanvas.setPaintRadius(false, radius);
        }
    }

    /**
     * Percent becomes a 0 to 1 blur, for example 40 gives 0.4, for whichever brush is active.
     */
    private void setMaskStrength(int progress) {
        if (isEraseMode()) {
            stickerCanvas.setEraserBlur(true, progress / 100f);
        } else {
            stickerCanvas.setPaintBlur(true, progress / 100f);
        }
    }

    private void setInnerAlpha(StickerView2 sticker, int progress) {
        sticker.blend = progress / 100f;
    }

    private void setGlowStrength(StickerView2 sticker, int progress) {
        sticker.brighten = progress / 100f;
    }

    /**
     * Skipped after the layer has been removed, or once the activity is gone.
     */
    private void setCanvasVisible(boolean visible) {
        if (stickerCanvas != null && !isActivityGone()) {
            stickerCanvas.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        getBinding().ivBtnCancel.setEnabled(enabled);
        getBinding().ivBtnDone.setEnabled(enabled);
    }

    /**
     * Returns the flat-list position of the group's first sticker by adding up the sizes of the
     * groups before it; for groups A(5) and B(3), group C starts at 8. A group that is not found
     * yields the total sticker count.
     */
    public int indexOfGroup(StickerGroup group) {
        int index = 0;
        for (StickerGroup curr : stickerGroups) {
            if (curr.name.equals(group.name)) {
                return index;
            } else {
                index += curr.getStickers().size();
            }
        }
        return index;
    }

    /**
     * Redraws one list item, and does nothing for a bean the list does not hold.
     */
    private void notifyBeanChanged(Object bean) {
        int index = stickerAdapter.items.indexOf(bean);
        if (index >= 0) {
            stickerAdapter.notifyItemChanged(index);
        }
    }

    /**
     * At most 5 stickers, counted by their stacks. The sticker list is scrolled so the bean sits
     * about 25dp left of the centre, its tab is highlighted, and then the layer creates the view,
     * which later reports back through onStickerInit.
     */
    private void applyDownloadedSticker(StickerBean bean) {
        if (bean == null || bean.downloadState != DownloadState.SUCCESS
                || multiRenderer == null || stickerCanvas == null) {
            return;
        }
        if (stepStackers.size() >= 5) {
            ToastUtils.show(String.format(getString(R.string.sticker_count_tip), 5));
            return;
        }
        int scrollPosition = stickerAdapter.items.indexOf(bean);
        groupLayout.scrollToPositionWithOffset(scrollPosition, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0f));
        selectGroupOf(bean);
        updateToolVisibility();
        stickerCanvas.addSticker(bean);
        updateIntensityProgress();
        updateProState();
    }

    /**
     * Not a pure query: with no stickers left it resets to sticker mode, and otherwise it selects
     * the most recently added sticker.
     */
    private boolean hasStickers() {
        if (stickerCanvas.getStickerViewList().isEmpty()) {
            resetToSticker();
            return false;
        }
        stickerCanvas.selectMostRecent();
        return true;
    }

    /**
     * Reports one event per sticker of the current round, and a summary event only when at least
     * one bean exists.
     */
    private void reportDoneEvents() {
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_body_tattoo_done", "1.1");
        List<StickerBean> beans = getCurrentStickerBeans();
        for (StickerBean bean : beans) {
            if (bean == null) {
                continue;
            }
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_body_tattoo_donewith_" + bean.groupName + "_" + bean.displayName, "1.1");
        }
        if (beans.size() > 0) {
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_body_tattoo_donewithedit", "1.1");
        }
    }

    /**
     * Unlike reportDoneEvents, this covers every tattoo round in the pool.
     */
    private void reportSaveEvents() {
        List<StickerBean> beans = getAllStickerBeans();
        for (StickerBean bean : beans) {
            if (bean == null) {
                continue;
            }
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_savewith_body_tattoo_" + bean.groupName + "_" + bean.displayName, "1.1");
        }
        if (beans.size() > 0) {
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_savewith_body_tattoo", "1.1");
        }
    }

    /**
     * Collects item beans from all tattoo rounds in order; null beans may appear.
     */
    private List<StickerBean> getAllStickerBeans() {
        List<StickerBean> result = new ArrayList<>();
        for (EditRound round : RoundPool.getInstance().getTattooEditRoundList()) {
            RoundBaseInfo info = round.editInfo;
            if (info != null && ((RoundStickerInfo) info).stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo itemInfo : ((RoundStickerInfo) info).stickerItemInfos) {
                    result.add(itemInfo.stickerBean);
                }
            }
        }
        return result;
    }

    /**
     * VIP users never need an unlock, nor does a panel without a current id (-1). Otherwise a
     * single bean with pro == 1 in any tattoo round is enough.
     */
    private boolean needsProUnlock() {
        if (BillingManager.getInstance().isVip()) {
            return false;
        }
        if (getCurrentId() == -1) {
            return false;
        }
        List<StickerBean> beans = getAllStickerBeans();
        for (StickerBean bean : beans) {
            if (bean != null && bean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of the constants is fixed by the modeViews lookup in setModeInternal.
     */
    private enum EditMode {STICKER, EDIT}
}
