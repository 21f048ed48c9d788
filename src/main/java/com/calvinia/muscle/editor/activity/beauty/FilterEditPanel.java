/*
 * Runs the filter editing panel: group tabs above a horizontal filter list, both loaded on a
 * background thread, with the chosen filter's LUT and optional blend image sent to the preview
 * renderer and its strength set by the activity's shared seek bar. The current filter and group
 * are kept on the adapter (selectedFilter, selectedGroup), and showingAll and showingLastEdited
 * pick whether the list shows groups, a flat list or the last-edited list. Each tap, None,
 * download completion or seek release pushes a type-6 FilterEditStep onto a local StepStacker, and
 * undo and redo replay those steps through applyStep. onDone pushes one step to the activity and
 * clears local history, while onCancel re-applies the activity's last filter step. onShow relies
 * on the views, toolbar and renderer set up by onInit.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.FilterAdapter;
import com.calvinia.muscle.editor.adapter.TextOptionAdapter;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.FilterFiles;
import com.calvinia.muscle.editor.config.RecentPackStore;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FilterEditInfo;
import com.calvinia.muscle.editor.model.FilterEditStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.TipToast;
import com.calvinia.muscle.editor.view.SwipeFilterView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterEditPanel extends BaseEditPanel {

    /**
     * Set in onInit only when the player's preview is an EditPreview; onTouch, resetToNone,
     * applyFilter and onSeekChanged use it without a null check.
     */
    private EditPreview renderer;
    /**
     * The activity's shared single seek bar, fetched again on every show; progress divided by
     * getMax() gives the 0..1 intensity sent to the renderer.
     */
    private AdjustSeekBar intensitySeekBar;

    /**
     * Created lazily by the first recordEditInfo; until then pushHistory and resetEditInfo find
     * null and do nothing.
     */
    private FilterEditInfo editInfo;
    private TipToast hintPopup;
    /**
     * Panel-local undo stack: seeded with the activity's current filter step on show and cleared
     * on done and cancel.
     */
    private final StepStacker<FilterEditStep> history = new StepStacker<>();

    private RecyclerView tabList;
    private RecyclerView filterList;
    private ImageView noneButton;
    private ImageView cancelButton;
    private ImageView doneButton;
    private SwipeFilterView toolbar;

    public FilterAdapter filterAdapter;
    private SmartLinearLayoutManager filterLayoutManager;

    public TextOptionAdapter<FilterGroup> tabAdapter;
    private SmartLinearLayoutManager tabLayoutManager;

    private List<FilterGroup> groups;
    private List<FilterBean> allFilters, lastEditedFilters;
    /**
     * showingAll and showingLastEdited select the adapter content; while either is true the scroll
     * listener leaves the tab selection alone.
     */
    private boolean showingAll, showingLastEdited, hasLastEdited;

    /**
     * True from the end of onShow until done or cancel; gates the name hint and feeds the flag in
     * updateEditButtons.
     */
    private boolean isActive;

    public FilterEditPanel(EditActivity activity) {
        super(activity);
    }

    /**
     * Added to a group's index to get its tab position; at 0, group i maps straight to tab i.
     */
    private int getTabOffset() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_filter;
    }

    private void onPanelVisibilityChanged(boolean visible) {
    }

    /**
     * Locked only when all three hold: pro is 1, intensity is non-zero and the user is not VIP, so
     * a pro filter dragged to intensity 0 no longer counts as pro.
     */
    private boolean isProLocked(FilterBean filter) {
        return filter != null && filter.pro == 1
                && filter.intensityPro != 0
                && !BillingManager.getInstance().isVip();
    }

    private boolean hasIntensity(FilterBean filter) {
        return filter != null && filter.intensityPro != 0;
    }

    /**
     * Adds the panel at full width and panelHeight tall, pinned to the bottom of the activity's
     * panel container.
     */
    @Override
    protected void addPanelView() {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, panelHeight);
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(getPanelView(), layoutParams);
    }

    @Override
    protected void onInit() {
        initViews();
        // renderer stays null unless the preview is an EditPreview.
        if (player != null && player.getPreview() instanceof EditPreview) {
            renderer = (EditPreview) player.getPreview();
        }
    }

    /**
     * Order matters: setupSeekBar resets progress to 100, pushCurrentStep seeds history so the
     * first undo returns to the activity's state, and applyFilter with forceUpdate re-runs
     * onFilterChanged even for the same filter to re-scroll the list.
     */
    @Override
    protected void onShow() {
        super.onShow();
        setupSeekBar();
        pushCurrentStep();
        updateUndoRedo();
        setSeekBarEnabled(true);
        applyFilter(getCurrentFilter(), true);
        // Runs after setSeekBarEnabled(true) so the bar is hidden again when no filter is
        // selected.
        updateSeekBarVisibility();
        setContainerVisible(true);
        // Set last, so the apply above shows no name hint when isActive was false.
        isActive = true;
    }

    /**
     * Detaching the listener stops the shared seek bar from driving this panel's filter while
     * another panel uses it.
     */
    @Override
    protected void onHide() {
        super.onHide();
        setSeekBarEnabled(false);
        setContainerVisible(false);
    }

    @Override
    public void onDone() {
        super.onDone();
        // Commits the current filter and seek progress as one activity step through requestRender.
        isActive = false;
        requestRender();
        logFilterDone();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        isActive = false;
        // Restores the activity's last filter step; a null step, or one without a filter, resets
        // the preview to None.
        applyStep((FilterEditStep) activity.peekStep(6));
        history.clear();
        EventReporter.reportPlainEvent("manlook_gp", "v_filter_back", "1.0");
    }

    @Override
    public void onSave() {
        super.onSave();
        FilterBean filter = getCurrentFilter();
        if (filter == null) {
            return;
        }
        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_filter", "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_savewith_filter_" + filter.groupName + "_" + filter.name, "1.0");
    }

    /**
     * Press shows the unfiltered image and release shows the filter again, as a before/after
     * compare.
     */
    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            renderer.getFilterRender().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            renderer.getFilterRender().setShowOriginal(false);
        }
    }

    /**
     * Rebinds every row so pro badges reflect the new VIP state, then re-reports the locked state
     * of the current filter.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onVipChanged() {
        super.onVipChanged();
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
            updateEditButtons(getCurrentFilter());
        }
    }

    /**
     * Activity-level undo. When hidden, the step is applied only if the undone step is a filter
     * step and the redo step is null or a filter step; a null step resets to None. When showing,
     * undo walks the local history instead.
     */
    @Override
    public void onStepReplaced(EditStep undoStep, EditStep redoStep) {
        if (!isShowing()) {
            boolean isUndoFilter = undoStep != null && undoStep.editType == 6;
            boolean isRedoFilter = redoStep == null || redoStep.editType == 6;
            if (isUndoFilter & isRedoFilter) {
                applyStep((FilterEditStep) redoStep);
            }
        } else {
            applyStep(history.prev());
            updateUndoRedo();
        }
    }

    /**
     * Activity-level redo: non-filter steps are ignored, while a null step passes through and,
     * when hidden, resets to None.
     */
    @Override
    public void onStepChanged(EditStep redoStep) {
        if (redoStep != null && redoStep.editType != 6) {
            return;
        }
        if (!isShowing()) {
            applyStep((FilterEditStep) redoStep);
        } else {
            applyStep(history.next());
            updateUndoRedo();
        }
    }

    @Override
    public boolean hasProEffect() {
        return filterAdapter != null && isProLocked(getCurrentFilter());
    }

    /**
     * Events fire only while showing; the per-filter names are collected in a set, which drops
     * duplicates, and are reported after the generic ones, and a null or non-pro filter returns
     * before them.
     */
    @Override
    public void onUnlocked(String source) {
        super.onUnlocked(source);
        Set<String> eventNames = new HashSet<>();
        if (isShowing()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "v_paypage_filter_unlock", "1.1");
            EventReporter.reportPlainEvent("manlook_gp_photo", "v_paypage_filter_unlock_" + source, "1.1");
            FilterBean filter = getCurrentFilter();
            if (filter == null || !filter.proBean()) {
                return;
            }
            String unlockEvent1 = String.format("v_paypage_filter_%s_unlock", filter.name);
            String unlockEvent2 = String.format("v_paypage_filter_%s_unlock_" + source, filter.name);
            eventNames.add(unlockEvent1);
            eventNames.add(unlockEvent2);
        }
        for (String eventName : eventNames) {
            EventReporter.reportPlainEvent("manlook_gp", eventName, "1.1");
        }
    }

    /**
     * Builds a type-6 step from the current filter and seek progress and hands it to the activity;
     * local history is cleared because the activity's stack now holds the result.
     */
    public void requestRender() {
        FilterEditStep step = new FilterEditStep(6);
        step.getSegments().setFilterBean(getCurrentFilter());
        step.getSegments().setProgress(intensitySeekBar.getProgress());
        activity.pushStep(step);
        history.clear();
    }

    /**
     * Wraps instanceCopy() of the current edit info in a type-6 step and pushes it; nothing
     * happens before any filter was recorded.
     */
    private void pushHistory() {
        FilterEditInfo currentInfo = getOrCreateEditInfo(false);
        if (currentInfo == null) {
            return;
        }

        FilterEditInfo snapshot = currentInfo.instanceCopy();
        FilterEditStep step = new FilterEditStep(6);
        step.setSegments(snapshot);
        history.push(step);
        updateUndoRedo();
    }

    private void clearSelection() {
        setCurrentFilter((FilterBean) null);
        setCurrentGroup((FilterGroup) null);
    }

    /**
     * May push null when the activity has no filter step; undoing to it makes applyStep reset to
     * None.
     */
    private void pushCurrentStep() {
        FilterEditStep current = (FilterEditStep) activity.peekStep(6);
        history.push(current);
    }

    /**
     * Swipe flags come from the filter's position in the flat list: index 0 of 5 gives next true
     * and prev false. The flags are left as they were when the filter is missing or not collected.
     */
    private void updateNavForAll() {
        FilterBean filter = getCurrentFilter();
        int index = indexOfFilter(allFilters, filter);
        if (filter != null && index != -1 && filter.collected) {
            boolean hasNext = index < allFilters.size() - 1;
            boolean hasPrev = index != 0;
            toolbar.setSwipeEnabled(hasNext, hasPrev);
        }
    }

    /**
     * Same as updateNavForAll but over the last-edited list and gated on lastEdit.
     */
    private void updateNavForLastEdited() {
        FilterBean filter = getCurrentFilter();
        int index = indexOfFilter(lastEditedFilters, filter);
        if (filter != null && index != -1 && filter.lastEdit) {
            boolean hasNext = index < lastEditedFilters.size() - 1;
            boolean hasPrev = index != 0;
            toolbar.setSwipeEnabled(hasNext, hasPrev);
        }
    }

    /**
     * Clears selection, shows the original with an empty LUT at intensity 0, marks None as
     * selected and rebinds every row to drop the old highlight. Swipe is set to forward only,
     * since None sits before the first filter.
     */
    public void resetToNone() {
        clearSelection();
        renderer.getFilterRender().setShowOriginal(true);
        renderer.getFilterRender().setLut(null, 0.0f);
        updateSeekBarVisibility();
        toolbar.setSwipeEnabled(true, false);
        filterAdapter.notifyDataSetChanged();
        noneButton.setSelected(true);
        if (isActive) {
            showHint(activity.getString(R.string.none));
        }
        resetEditInfo();
        updateEditButtons(null);
    }

    /**
     * Only acts when a filter is recorded, so tapping None again adds no duplicate history step.
     */
    public void resetAndApply() {
        FilterEditInfo info = getOrCreateEditInfo(false);
        if (info != null && info.getFilterBean() != null) {
            resetToNone();
            pushHistory();
        }
    }

    private void resetEditInfo() {
        FilterEditInfo info = getOrCreateEditInfo(false);
        if (info != null) {
            info.setFilterBean(null);
            info.setProgress(0);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's layout space; nothing changes while the panel is
     * hidden.
     */
    private void updateSeekBarVisibility() {
        if (intensitySeekBar == null || !isShowing()) {
            return;
        }
        FilterBean filter = getCurrentFilter();
        boolean show = filter != null;
        intensitySeekBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(history.hasPrev(), history.hasNext());
    }

    private void setContainerVisible(boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enabling attaches this panel's listener to the shared seek bar, and disabling detaches it.
     */
    private void setSeekBarEnabled(boolean enabled) {
        if (enabled) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        } else {
            intensitySeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setSeekBarListener(null);
        }
    }

    /**
     * The swipe toolbar is built in code once and reused on later calls.
     */
    private void ensureToolbar() {
        if (toolbar == null) {
            toolbar = new SwipeFilterView(activity);
        }
    }

    /**
     * Builds both adapters and layout managers, starts the async load, then attaches the
     * listeners; the data arrives later on the UI thread.
     */
    private void setupRecyclers() {
        filterAdapter = new FilterAdapter();

        tabAdapter = new TextOptionAdapter<FilterGroup>() {
            @Override
            protected String getLabel(FilterGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        tabAdapter.setItemMargin(ScreenUtils.dpToPx(2.0F));

        SimpleItemAnimator animator = (SimpleItemAnimator) tabList.getItemAnimator();
        // Turns off change animations on the tab list, so a tab whose selection changes rebinds in
        // place without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(filterLayoutManager);
        filterList.setAdapter(filterAdapter);

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabList.setLayoutManager(tabLayoutManager);
        tabList.setAdapter(tabAdapter);

        loadFilters();

        filterAdapter.setListener(filterClickListener);
        tabAdapter.setOnItemSelectListener(tabSelectListener);

        // keep the selected tab in step with the group shown in the filter list
        filterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

                // Only grouped browsing has tabs that match list sections; the flat and
                // last-edited views skip this.
                if (!(lm instanceof LinearLayoutManager) || showingAll || showingLastEdited) {
                    return;
                }
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                int lastPosition = llm.findLastVisibleItemPosition();
                int firstPosition = llm.findFirstVisibleItemPosition();

                FilterGroup firstGroup = filterAdapter.getGroupAt(firstPosition);
                FilterGroup lastGroup = filterAdapter.getGroupAt(lastPosition);
                // When the visible range spans two groups, the item at the middle decides: first
                // 10 in A and last 16 in B checks position 13.
                if (firstGroup != lastGroup) {
                    int midIndex = (firstPosition + lastPosition) / 2;
                    FilterGroup midGroup = filterAdapter.getGroupAt(midIndex);
                    scrollToGroup(midGroup);
                } else {
                    scrollToGroup(firstGroup);
                }
            }
        });
    }

    /**
     * Loads groups and the flattened filter list off the UI thread; each adapter gets its own copy
     * of the list. The UI update is skipped when the panel was released meanwhile.
     */
    private void loadFilters() {
        ThreadUtils.runBackground(() -> {
            groups = FilterFiles.loadGroups(1);
            allFilters = FilterFiles.collectFilters(groups);

            List<FilterGroup> filterSets = new ArrayList<>(groups);
            List<FilterGroup> groupSets = new ArrayList<>(groups);

            if (isReleased()) {
                return;
            }

            activity.runOnUiThread(() -> {
                filterAdapter.setData(filterSets);
                tabAdapter.setData(groupSets);
                tabAdapter.setFirstIsCollection(false);
            });
        });
    }

    /**
     * Re-fetches the shared bar and starts at 100 before any filter progress is applied.
     */
    private void setupSeekBar() {
        intensitySeekBar = activity.getSingleSeekBar();
        intensitySeekBar.setProgress(100);
        updateSeekBarVisibility();
    }

    /**
     * The views must be found before setupRecyclers uses tabList and filterList; None starts
     * selected.
     */
    private void initViews() {
        tabList = (RecyclerView) getPanelView().findViewById(R.id.rv_filter_tab);
        filterList = (RecyclerView) getPanelView().findViewById(R.id.rv_filter);
        noneButton = (ImageView) getPanelView().findViewById(R.id.iv_filter_none);
        cancelButton = (ImageView) getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = (ImageView) getPanelView().findViewById(R.id.iv_btn_done);

        cancelButton.setOnClickListener(v -> {
            activity.onSubPageBack();
        });
        doneButton.setOnClickListener(v -> {
            activity.onSubPageDone();
        });

        noneButton.setSelected(true);
        noneButton.setOnClickListener(v -> {
            // resetAndApply records a history step only when a filter was set; resetToNone then
            // always clears the preview.
            resetAndApply();
            resetToNone();
        });

        setupRecyclers();
        ensureToolbar();
        setupSeekBar();
    }

    /**
     * Live preview follows only user drags with a filter selected; releasing the bar commits the
     * value and pushes a history step.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean byUser) {
            if (byUser && getCurrentFilter() != null) {
                onSeekChanged(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            onSeekChanged(seekBar);
            pushHistory();
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
        }
    };

    /**
     * Returns true for every tab. With last-edited filters, tab 0 shows them; a null group is the
     * all tab and shows the flat list; any other group from a flat view restores grouped data and
     * resets swipe from the filter's place in its group.
     */
    private SelectableListAdapter.OnItemSelectListener<FilterGroup> tabSelectListener = (index, data, byUser) -> {
        onGroupSelected(index, data, false, byUser);
        // the first tab lists the last edited filters when there are any
        if (hasLastEdited && index == 0) {
            if (!showingLastEdited) {
                showingLastEdited = true;
                showingAll = false;
                filterAdapter.setCollectionFilters(lastEditedFilters);
                updateNavForLastEdited();
            }
            return true;
        }
        if (data == null && !showingAll) {
            showingAll = true;
            showingLastEdited = false;
            filterAdapter.setSearchResults(allFilters);
            updateNavForAll();
        } else if (data != null && (showingAll || showingLastEdited)) {
            showingAll = false;
            showingLastEdited = false;
            filterAdapter.setData(groups);
            boolean canSwipeRight = !FilterFiles.isLastInGroup(groups, getCurrentFilter());
            toolbar.setSwipeEnabled(canSwipeRight, true);
        }
        return true;
    };

    private FilterAdapter.OnFilterSelectedListener filterClickListener = new FilterAdapter.OnFilterSelectedListener() {
        @Override
        public void onFilterSelected(FilterBean item) {
            // Taps within 400 ms of the last accepted one are dropped.
            if (ActionThrottle.checkWithin(400L)) return;
            onFilterClicked(item);
        }
    };

    /**
     * Downloading filters are ignored, downloaded ones are applied and pushed to history, and
     * failed ones start a new download whose callback runs on the UI thread; any other state, or
     * null, does nothing.
     */
    private void onFilterClicked(FilterBean filter) {
        if (filter != null && filter.downloadState == DownloadState.ING) {
            return;
        }
        if (filter != null && filter.downloadState == DownloadState.SUCCESS) {
            EventReporter.reportPlainEvent("manlook_gp", "v_filter_click_" + filter.groupName + "_" + filter.name, "1.0");
            applyFilter(filter, false);
            pushHistory();
        }
        else if (filter != null && filter.downloadState == DownloadState.FAIL) {
            FilterFiles.download(filter, (fileId, total, current, state) -> ThreadUtils.runOnUi(() -> {
                onDownloadStateChanged(state, filter);
            }));
            int index = filterAdapter.indexOfFilter(filter);
            // Rebinds the row so it shows the new download state.
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Applies only downloaded filters. Before groups load it just stores the filter; afterwards
     * onFilterChanged runs when the name differs or forceUpdate is set. Intensity is intensityPro
     * / max, so 80 of 100 gives a LUT strength of 0.8 and a blend strength of filter.max × 0.8.
     */
    private void applyFilter(FilterBean filter, boolean forceUpdate) {
        if (filter == null || filterAdapter == null || filter.downloadState != DownloadState.SUCCESS) {
            return;
        }

        if (player == null) {
            return;
        }

        FilterBean currentFilter = getCurrentFilter();
        if (groups == null) {
            setCurrentFilter(filter);
        } else if (currentFilter == null || !filter.name.equals(currentFilter.name) || forceUpdate) {
            onFilterChanged(filter);
        }

        updateEditButtons(filter);
        updateSeekBarVisibility();
        renderer.getFilterRender().setShowOriginal(false);
        if (isActive) {
            showHint(filter.getDisplayNameByLanguage());
        }
        // Runs before blendAmount is computed, so in the last-edited view the saved intensity is
        // the one rendered.
        syncProgressFromLastEdit(filter);

        float blendAmount = filter.intensityPro * 1.0f / intensitySeekBar.getMax();

        String lutFile = FilterFiles.lutFile(filter).getPath();

        recordEditInfo(filter, filter.intensityPro);

        if (!TextUtils.isEmpty(filter.imageName)) {
            String blendImage = FilterFiles.imageFile(filter).getPath();
            renderer.getFilterRender().setBlendImage(blendImage, filter.blendMode, filter.max * blendAmount);
        } else {
            renderer.getFilterRender().setBlendImage(null, filter.blendMode, filter.max * blendAmount);
        }
        renderer.getFilterRender().setLut(lutFile, blendAmount);
        intensitySeekBar.applyProgress(filter.intensityPro, false);

        if (groups != null) {
            boolean atEnd = FilterFiles.isLastInGroup(groups, filter);
            // Forward swipe is off when the filter is last in its group; backward stays on.
            toolbar.setSwipeEnabled(!atEnd, true);
        }
        noneButton.setSelected(false);
    }

    /**
     * Rebinds the old row, stores the new filter and rebinds its row, moves the tab to the
     * filter's group only while browsing groups, and records new packs as recent.
     */
    private void onFilterChanged(FilterBean filter) {
        refreshItem(getCurrentFilter());
        setCurrentFilter(filter);
        FilterGroup matchedGroup = FilterFiles.findGroup(groups, filter);

        refreshItem(getCurrentFilter());
        if (matchedGroup != null) {
            FilterGroup currentGroup = getCurrentGroup();
            boolean groupChanged = currentGroup != matchedGroup;
            boolean browsing = !showingAll && !showingLastEdited;
            if (groupChanged && browsing) {
                selectGroup(matchedGroup, true);
            }
        }
        if (matchedGroup != null) {
            if (matchedGroup.newPack) {
                RecentPackStore.pushRecentPack(RecentPackStore.PackType.FILTER, matchedGroup.name);
                tabAdapter.notifyDataSetChanged();
            }
        }

        // Scrolls the filter to about mid-screen: on a 1080px-wide screen where 25dp is 75px, the
        // offset is 540 − 75 = 465px from the list's left edge.
        int center = ScreenUtils.getScreenWidth() / 2;
        int gap = ScreenUtils.dpToPx(25.0F);
        filterLayoutManager.scrollToPositionWithOffset(filterAdapter.indexOfFilter(filter), center - gap);
    }

    /**
     * In the last-edited view, copies the saved fraction for the same LUT into the filter: 0.6
     * with max 100 gives 60. If several entries match, the last one wins.
     */
    private void syncProgressFromLastEdit(FilterBean filter) {
        if (!showingLastEdited) {
            return;
        }
        for (FilterBean lastFilter : lastEditedFilters) {
            if (lastFilter.lutName.equals(filter.lutName)) {
                float intensity = lastFilter.lastEditBean.getParams()[0];
                filter.intensityPro = (int) (intensity * intensitySeekBar.getMax());
            }
        }
    }

    /**
     * A null group is the all tab, so only the tab selection moves; a newPack group tapped by the
     * user is recorded as recent.
     */
    private void onGroupSelected(int position, FilterGroup group, boolean byUser, boolean tapped) {
        if (group == null) {
            selectPosition(position, byUser);
            return;
        }

        if (group.newPack && tapped) {
            RecentPackStore.pushRecent(group.type, group.name);
        }

        selectGroup(group, byUser);
    }

    /**
     * Scrolls the filter list so the group's first filter sits at the left edge, and enables
     * backward swipe unless None is selected.
     */
    private void selectGroup(FilterGroup group, boolean byUser) {
        scrollToGroupAt(group, byUser);
        filterAdapter.selectedGroup = group;
        int position = getGroupOffset(group);
        filterLayoutManager.scrollToPositionWithOffset(position, 0);
        toolbar.setSwipeEnabled(true, !isNoneSelected());
        updateSeekBarVisibility();
    }

    /**
     * Position -1 means no tab matched; when there is also no child view at -1, the tabs scroll
     * back to the start, otherwise the tab goes about 70dp left of centre. The None button is
     * updated only for user actions with a filter selected.
     */
    private void selectPosition(int position, boolean byUser) {
        if (!isShowing() || tabList == null) {
            return;
        }

        tabAdapter.changeSelectPosition(position);

        View itemView = tabList.getChildAt(position);
        if (itemView == null && position == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            int center = ScreenUtils.getScreenWidth() / 2;
            int gap = ScreenUtils.dpToPx(70.0F);
            tabLayoutManager.scrollToPositionWithOffset(position, center - gap);
        }
        if (byUser && filterAdapter.selectedFilter != null) {
            noneButton.setSelected(position == -1);
        }
    }

    /**
     * Matches by name; a missing group selects position -1.
     */
    private void scrollToGroupAt(FilterGroup group, boolean byUser) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                selectPosition(i + getTabOffset(), byUser);
                return;
            }
        }
        selectPosition(-1, byUser);
    }

    /**
     * Writes progress into the current filter and sends progress/max as the LUT strength and that
     * value × filter.max as the blend strength: progress 50 of 100 gives LUT 0.5.
     */
    private void onSeekChanged(AdjustSeekBar seekBar) {
        FilterBean filter = getCurrentFilter();
        if (filter != null) {
            getCurrentFilter().intensityPro = seekBar.getProgress();
            float value = filter.intensityPro * 1.0f / seekBar.getMax();
            recordEditInfo(filter, seekBar.getProgress());
            renderer.getFilterRender().setLutIntensity(value);
            renderer.getFilterRender().setBlendIntensity(value * filter.max);
            updateEditButtons(filter);
        }
    }

    /**
     * A step with a filter re-applies it unless it is already the stored object, then overrides
     * its intensity with the step's progress. A null or empty step resets to None and scrolls the
     * list to the start.
     */
    private void applyStep(FilterEditStep step) {
        if (step != null && step.getSegments().getFilterBean() != null) {
            FilterBean stepFilter = step.getSegments().getFilterBean();
            if (getCurrentFilter() != stepFilter) {
                applyFilter(stepFilter, false);
            }
            intensitySeekBar.setProgress(step.getSegments().getProgress());
            float value = (float) step.getSegments().getProgress() / intensitySeekBar.getMax();
            FilterBean filter = getCurrentFilter();
            if (filter != null) {
                filter.intensityPro = step.getSegments().getProgress();
                renderer.getFilterRender().setBlendIntensity(filter.max * value);
            }
            renderer.getFilterRender().setLutIntensity(value);
            return;
        }
        resetToNone();
        filterList.scrollToPosition(0);
    }

    /**
     * Matches by name, skipping null items; a null target or no match gives -1.
     */
    private int indexOfFilter(List<FilterBean> list, FilterBean target) {
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            FilterBean item = list.get(i);
            if (item != null && item.name.equals(target.name)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollToIndex(int index) {
        selectPosition(index, true);
    }

    /**
     * Used by the scroll listener; the tab change counts as a user action.
     */
    private void scrollToGroup(FilterGroup group) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(group.name)) {
                scrollToIndex(i + getTabOffset());
                return;
            }
        }
        scrollToIndex(-1);
    }

    private FilterGroup getCurrentGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    private FilterBean getCurrentFilter() {
        return filterAdapter == null ? null : filterAdapter.selectedFilter;
    }

    /**
     * Stores filter.instanceCopy() rather than the argument, so identity checks such as the one in
     * applyStep compare against that stored object.
     */
    private void setCurrentFilter(FilterBean filter) {
        if (filterAdapter != null) {
            filterAdapter.selectedFilter = filter == null ? null : filter.instanceCopy();
        }
    }

    private void setCurrentGroup(FilterGroup group) {
        if (filterAdapter != null) {
            filterAdapter.selectedGroup = group;
        }
    }

    private void updateEditButtons(FilterBean filter) {
        boolean edit = !isActive;
        updateEditButtons(filter, edit);
    }

    /**
     * Reports menu 5 to the activity, saying whether the filter has intensity and whether it is
     * pro-locked; a null filter reports false for both.
     */
    private void updateEditButtons(FilterBean filter, boolean hintOnly) {
        boolean isPro = isProLocked(filter);
        boolean hasProgress = hasIntensity(filter);
        if (isPro) {
            String name = filter.name;
        }
        activity.onMenuSelected(5, hasProgress, isPro);
    }

    /**
     * The popup is built and styled once, 100dp from the top, and each hint shows for 1000 ms;
     * empty text shows nothing.
     */
    public void showHint(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (hintPopup == null) {
            hintPopup = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            float y = ScreenUtils.dpToPx(100.0F);
            hintPopup.setTextColor("#49494B");
            hintPopup.setTextSize(14);
            hintPopup.setBold(true);
            hintPopup.setPadding(23, 8);
            hintPopup.setOffsetY((int) y);
            hintPopup.setBackgroundRes(R.drawable.shape_bg_ffffff_6dp);
            hintPopup.setFadeOut(true);
        }
        hintPopup.show(text, 1000L);
    }

    /**
     * True only when neither a filter nor a group is selected.
     */
    public boolean isNoneSelected() {
        return getCurrentFilter() == null && getCurrentGroup() == null;
    }

    private void recordEditInfo(FilterBean filter, int intensity) {
        FilterEditInfo info = getOrCreateEditInfo(true);
        if (info != null) {
            info.setFilterBean(filter);
            info.setProgress(intensity);
        }
    }

    /**
     * With create false it never allocates and may return null.
     */
    private FilterEditInfo getOrCreateEditInfo(boolean create) {
        if (editInfo == null && create) {
            editInfo = new FilterEditInfo();
        }
        return editInfo;
    }

    /**
     * Always reports the done event, then either the none event or the edit events naming the
     * filter's group and name.
     */
    private void logFilterDone() {
        EventReporter.reportPlainEvent("manlook_gp", "v_filter_done", "1.0");
        FilterBean filter = getCurrentFilter();
        if (filter == null) {
            EventReporter.reportPlainEvent("manlook_gp", "filter_donewith_none", "1.0");
            return;
        }
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_filter_donewithedit", "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_filter_donewith_" + filter.groupName + "_" + filter.name, "1.0");
    }

    /**
     * Ignored when the filter is not in the adapter's items, the panel is hidden or the preview is
     * playing; the filter's state is then left as it was. Success is applied only once the file is
     * confirmed on disk; failure marks the row and shows a network error.
     */
    public void onDownloadStateChanged(DownloadState state, FilterBean filter) {
        int itemPosition = filterAdapter != null && filterAdapter.items != null ? indexOfFilter(filterAdapter.items, filter) : -1;

        if (filter == null || state == null || itemPosition == -1) {
            return;
        }
        if (!isShowing() || activity.isPlaying()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            if (!FilterFiles.isDownloaded(filter)) {
                return;
            }
            filter.downloadState = state;
            applyFilter(filter, false);
            pushHistory();
        } else if (state == DownloadState.FAIL) {
            filter.downloadState = state;
            refreshItem(filter);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * Rebinds the row only if the filter is in the adapter.
     */
    private void refreshItem(FilterBean filter) {
        int index = filterAdapter.indexOfFilter(filter);
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Sums the sizes of the groups before the target: sizes 4, 6, 5 with the third as target give
     * 10. A missing target returns the total count.
     */
    public int getGroupOffset(FilterGroup target) {
        int offset = 0;
        for (FilterGroup group : groups) {
            if (group.name.equals(target.name)) {
                break;
            }
            offset += group.filters.size();
        }
        return offset;
    }
}
