/*
 * Runs the image editor's filter panel. It loads filter groups off the UI thread and shows them in
 * two horizontal lists, a merged filter strip and a row of group tabs, which stay in step by
 * scrolling. A chosen filter is previewed through the highlight renderer. Each selection or
 * intensity change is written into the current round's RoundFilterInfo in the shared RoundPool and
 * pushed as a FuncStep of edit type 6, so undo, redo and the step callbacks can restore rounds.
 * Filters not yet on disk are downloaded, and the result comes back on the main thread through
 * onDownloadResult. A pro flag is recomputed after each change and exposed through isBlocking, and
 * analytics events are sent on selection, confirm, cancel, hide and unlock.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.FilterAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.TextOptionAdapter;
import com.calvinia.muscle.editor.bean.FilterBean;
import com.calvinia.muscle.editor.bean.FilterGroup;
import com.calvinia.muscle.editor.binding.PanelEditImageFilterBinding;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.FilterFiles;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.RecentPackStore;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.DownloadState;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.SmartLinearLayoutManager;
import com.calvinia.muscle.editor.view.TipToast;

import java.util.ArrayList;
import java.util.List;

/** 滤镜 */
@SuppressWarnings("unchecked")
public class FilterEditPanel extends FaceDetectPanel<RoundFilterInfo> {
    /**
     * Shows the filters of all groups merged into one list; its selectedFilter and selectedGroup
     * fields hold the panel's current selection, which the helpers below read and write.
     */
    public FilterAdapter filterAdapter;
    public TextOptionAdapter<FilterGroup> groupAdapter;
    private SmartLinearLayoutManager groupLayoutManager;
    private SmartLinearLayoutManager filterLayoutManager;
    /**
     * Filled on a background thread by loadFilterGroups; the group lookups and start positions
     * index into this list, so they need it loaded first.
     */
    private List<FilterGroup> filterGroups;//所有pack
    private TipToast hintToast;
    /**
     * True only between the end of onShowComplete and onCloseRequest, so the reset done while the
     * panel opens shows no "none" hint.
     */
    private boolean hintEnabled;
    private AdjustSeekBar intensitySeekBar;
    /**
     * Cached result of hasProIntensityFilter, refreshed by refreshProFlag and returned by
     * isBlocking.
     */
    private boolean proFilterActive = false;//是否有锁定滤镜正在使用中

    public FilterEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Collects the filter of every pooled round that has one, then reports a general "saved with
     * filter" event plus one event per filter keyed by group and filter name; nothing is reported
     * when no round holds a filter.
     */
    private void trackSavedFilters() {
        List<FilterBean> filters = new ArrayList<>();
        for (EditRound<RoundFilterInfo> round : RoundPool.getInstance().getFilterRoundList()) {
            if (round != null && round.editInfo != null && round.editInfo.getFilterBean() != null) {
                filters.add(round.editInfo.getFilterBean());
            }
        }
        if (!filters.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_filter", "1.1");
            for (FilterBean filterBean : filters) {
                if (filterBean == null) {
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_filter_" + filterBean.groupName + "_" + filterBean.name, "1.1");
            }
        }
    }

    /**
     * Tells the highlight renderer which round id is current; called when the panel is shown and
     * again when it closes.
     */
    private void pushFilterState() {
        multiRenderer.getHighlightRenderer().setRoundId(getCurrentId());
    }

    /**
     * Re-syncs the UI with the round after undo or redo: a round without a filter puts the panel
     * into the "none" state, otherwise the stored filter is previewed again through applyFilter,
     * which also restores the seek bar from its intensityPro.
     */
    private void applyCurrentFilter() {
        RoundFilterInfo roundFilterInfo = currentRoundInfo();
        if (roundFilterInfo.getFilterBean() == null) {
            resetFilterState();
        } else {
            applyFilter(roundFilterInfo.getFilterBean());
        }
        notifyParent();
    }

    /**
     * Recomputes the pro flag and asks the activity to refresh its pro popup, so the popup follows
     * every filter or intensity change.
     */
    private void refreshProFlag() {
        proFilterActive = hasProIntensityFilter();
        activity.updateProPopup();
    }

    /**
     * Passing false means no RoundFilterInfo is created just to be emptied; a round without info
     * is left as it is.
     */
    private void clearFilterInfo() {
        RoundFilterInfo roundFilterInfo = getFilterInfo(false);
        if (roundFilterInfo != null) {
            roundFilterInfo.updateFilterInfo(null, 0);
            notifyParent();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout while no filter is selected.
     */
    private void updateSeekBarVisibility() {
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(currentFilter() == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * VIP users never count as using a pro filter, nor does a panel with no current round (id -1).
     * Otherwise every round in the pool is checked, not only the current one: any filter with pro
     * == 1 and a nonzero intensityPro makes the result true, so a pro filter dragged to intensity
     * 0 does not count.
     */
    private boolean hasProIntensityFilter() {
        boolean isVip = BillingManager.getInstance().isVip();
        if (isVip) {
            return false;
        }
        int activeId = getCurrentId();
        if (activeId == -1) {
            return false;
        }
        List<FilterBean> filterBeans = getAllFilterBeans();
        for (int i = 0; i < filterBeans.size(); i++) {
            FilterBean filterBean = filterBeans.get(i);
            if (filterBean.pro == 1 && filterBean.intensityPro != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the strip's scroll listener, which always passes scroll as true.
     */
    private void selectGroup(FilterGroup filterGroup) {
        selectGroupAt(filterGroup, true);
    }

    /**
     * Created once per show; its listener forwards drags to onIntensityChanged and pushes a
     * history step when tracking stops.
     */
    private void createIntensitySeekBar() {
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustSeekBar(activity, null, false, true);
            addSeekBarToLayout(intensitySeekBar);
            intensitySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * Called on close, and the null reset lets the next show build a fresh bar.
     */
    private void removeIntensitySeekBar() {
        removeSeekBar(intensitySeekBar);
        intensitySeekBar = null;
    }

    /**
     * Each new round gets an empty RoundFilterInfo bound to its id and is registered in the shared
     * RoundPool, where the pool-wide scans in this class find it.
     */
    @Override
    protected EditRound<RoundFilterInfo> createRound(int id) {
        EditRound<RoundFilterInfo> filterRound = new EditRound<>(id);
        filterRound.editInfo = new RoundFilterInfo(filterRound.id);
        RoundPool.getInstance().addFilterRound(filterRound);
        return filterRound;
    }

    /**
     * Never returns null: a round without info yields a fresh RoundFilterInfo that is not stored
     * on the round, so callers read "no filter" without the round being changed.
     */
    private RoundFilterInfo currentRoundInfo() {
        EditRound<RoundFilterInfo> round = getEditRound();
        return round.editInfo == null ? new RoundFilterInfo(round.id) : round.editInfo;
    }

    /**
     * Returns null before the adapter exists, so callers such as updateSeekBarVisibility can run
     * before onViewCreated.
     */
    private FilterBean currentFilter() {
        if (filterAdapter == null) {
            return null;
        }
        return filterAdapter.selectedFilter;
    }

    private FilterGroup getSelectedGroup() {
        if (filterAdapter == null) {
            return null;
        }
        return filterAdapter.selectedGroup;
    }

    /**
     * Gathers the filter of each pooled round that has one; rounds with no info or no filter are
     * skipped, so the list may be empty.
     */
    private List<FilterBean> getAllFilterBeans() {
        List<FilterBean> filterBeans = new ArrayList<>();
        List<EditRound<RoundFilterInfo>> rounds = RoundPool.getInstance().getFilterRoundList();
        for (EditRound<RoundFilterInfo> round : rounds) {
            if (round.editInfo != null && round.editInfo.getFilterBean() != null) {
                filterBeans.add(round.editInfo.getFilterBean());
            }
        }
        return filterBeans;
    }

    @Override
    protected void prepareForId(int recordedId) {
        // Removes the pooled filter round with the recorded id.
        RoundPool.getInstance().deleteFilterRound(recordedId);
    }

    private void loadFilterGroups() {
        // The group list is read off the main thread, and the adapters are wired on the UI thread
        // afterwards unless the activity is gone by then. The filter adapter and the tab adapter
        // each get their own ArrayList copy, so neither shares the list held in filterGroups.
        ThreadUtils.runInBackground(() -> {
            filterGroups = FilterFiles.loadGroups(0);

            List<FilterGroup> data = new ArrayList<>(filterGroups);
            List<FilterGroup> simpleData = new ArrayList<>(data);
            if (isActivityGone()) {
                return;
            }
            activity.runOnUiThread(() -> {
                // groupLayoutManager drives filterList, the merged filter strip, while
                // filterLayoutManager below drives filterTabList, the group tabs; the scroll
                // helpers use them in this pairing.
                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                getBinding().filterList.setLayoutManager(groupLayoutManager);
                getBinding().filterList.setAdapter(filterAdapter);
                filterAdapter.setData(data);
                //Group
                groupAdapter.setData(simpleData);
                groupAdapter.setFirstIsCollection(false);
                filterLayoutManager = new SmartLinearLayoutManager(activity);
                filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                getBinding().filterTabList.setLayoutManager(filterLayoutManager);
                getBinding().filterTabList.setAdapter(groupAdapter);
            });
        });
    }

    @Override
    public void onHide() {
        super.onHide();
        // Save events are reported on hide only once the panel's view exists.
        if (isViewCreated()) {
            trackSavedFilters();
        }
    }

    /**
     * Builds both adapters and links them: picking a tab jumps the filter strip to that group, and
     * scrolling the strip selects the group now in view.
     */
    private void initAdapters() {
        filterAdapter = new FilterAdapter();
        filterAdapter.resetViewTypes();
        groupAdapter = new TextOptionAdapter<FilterGroup>() {
            @Override
            protected String getLabel(FilterGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setItemMargin(ScreenUtils.dpToPx(2.0f));
        groupAdapter.setScale(1.2f);
        ((SimpleItemAnimator) getBinding().filterTabList.getItemAnimator()).setSupportsChangeAnimations(false);

        //listener
        filterAdapter.setListener(filterClickListener);
        groupAdapter.setOnItemSelectListener(groupSelectListener);
        // After each scroll, if the first and last visible filters belong to one group, that group
        // is selected; when they span groups, the group at the middle position wins. For example,
        // visible positions 8 to 14 across two groups select the group of item 11.
        getBinding().filterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    FilterGroup firstGroup = filterAdapter.getGroupAt(first);
                    if (firstGroup != filterAdapter.getGroupAt(last)) {
                        int middleGroupPosition = (first + last) / 2;
                        FilterGroup fg = filterAdapter.getGroupAt(middleGroupPosition);
                        selectGroup(fg);
                    } else {
                        selectGroup(firstGroup);
                    }
                }
            }
        });
    }

    /**
     * Stores an instanceCopy of the current pooled round, or null when none is pooled, in a step
     * of edit type 6; undoStep later treats a null round as a reset.
     */
    private void pushFilterStep() {
        EditRound<RoundFilterInfo> round = RoundPool.getInstance().findFilterRound(getCurrentId());
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep step = new FuncStep(6, roundCopy, 0);
        editSteps.push(step);
        updateUndoRedo();
    }

    private void scrollToFirstFilter() {
        getBinding().filterList.scrollToPosition(0);
    }

    /**
     * Clears only the adapter's selection; the round's stored filter is emptied separately by
     * clearFilterInfo.
     */
    private void clearSelection() {
        setSelectedFilter(null);
        setCurrentGroup(null);
    }

    /**
     * Always reports a done event. When the current round holds a filter, it also reports a "done
     * with edit" event and one keyed by that filter's group and name.
     */
    private void trackFilterDone() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_filter_done", "1.1");
        List<FilterBean> filters = new ArrayList<>();
        EditRound<RoundFilterInfo> round = getEditRound();
        if (round.editInfo != null && round.editInfo.getFilterBean() != null) {
            filters.add(round.editInfo.getFilterBean());
        }
        if (!filters.isEmpty()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_filter_donewithedit", "1.1");
            for (FilterBean filterBean : filters) {
                if (filterBean == null) {
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_filter_donewithedit_" + filterBean.groupName + "_" + filterBean.name, "1.1");
            }
        }
    }

    //------------------------------------Listeners------------------------------------
    private SelectableListAdapter.OnItemSelectListener<FilterGroup> groupSelectListener = new SelectableListAdapter.OnItemSelectListener<FilterGroup>() {//分组列表(热门,人像,风景等)
        // Tab clicks and programmatic selections both go to onGroupClicked with scroll false;
        // returning true accepts the selection.
        @Override
        public boolean onItemSelect(int position, FilterGroup filterGroup, boolean fromUser) {
            onGroupClicked(position, filterGroup, false, fromUser);
            return true;
        }
    };

    private FilterAdapter.OnFilterSelectedListener filterClickListener = new FilterAdapter.OnFilterSelectedListener() {//滤镜列表
        @Override
        public void onFilterSelected(FilterBean filterBean) {
            onFilterClicked(filterBean);
        }
    };

    /**
     * User progress changes update the preview live, while a history step is pushed only when
     * tracking stops, so one drag gives one undo entry.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {

        @Override
        public void onStartTracking(AdjustSeekBar seekBar) {

        }

        @Override
        public void onStopTracking(AdjustSeekBar seekBar) {
            onIntensityChanged(seekBar);
            pushFilterStep();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && currentFilter() != null) {
                onIntensityChanged(seekBar);
            }
        }
    };

    //-------------------------------------FACADE-----------------------------------
    @Override
    public boolean isBlocking() {
        // Returns the flag from the last refreshProFlag: true while a non-VIP user has a pro
        // filter with nonzero intensity in any round.
        return proFilterActive;
    }

    @Override
    protected View getConfirmView() {
        return getBinding().doneButton;
    }

    @Override
    protected View getCancelView() {
        return getBinding().cancelButton;
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_filter_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        trackFilterDone();
    }

    @Override
    protected View getExtraView() {
        return null;
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditImageFilterBinding.inflate(inflater, container, false);
    }

    protected PanelEditImageFilterBinding getBinding() {
        return (PanelEditImageFilterBinding) binding;
    }

    @Override
    protected void onCloseRequest() {
        // Turns hints off before teardown, drops the seek bar, and releases the highlight renderer
        // on the render thread through the preview controller.
        super.onCloseRequest();
        hintEnabled = false;
        removeIntensitySeekBar();
        pushFilterState();
        previewController.runOnRenderer(() -> multiRenderer.getHighlightRenderer().release());
    }

    @Override
    public int getEditType() {
        // 6 is the edit type this panel writes into its FuncSteps and checks in onStepsChanged and
        // onStepChanged.
        return 6;
    }

    /**
     * Puts the panel into the "none" state: clears the selection, bypasses the LUT so the image
     * shows unfiltered, hides the seek bar, marks the none button, empties the round's filter info
     * and refreshes the pro flag. It pushes no history step; clearFilter does that.
     */
    public void resetFilterState() {
        clearSelection();
        multiRenderer.getHighlightRenderer().setLutBypass(true);
        updateSeekBarVisibility();
        filterAdapter.notifyDataSetChanged();
        //Selecting
        getBinding().noneFilterButton.setSelected(true);
        if (hintEnabled) {
            showHint(activity.getString(R.string.none));
        }
        clearFilterInfo();
        refreshProFlag();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initAdapters();
        // The none button clears the filter, pushing a step only if one was set, and then resets
        // again, so the UI reaches the none state even when nothing was stored.
        getBinding().noneFilterButton.setOnClickListener(v -> {
            clearFilter();
            resetFilterState();
        });
    }

    /**
     * 清空滤镜效果
     */
    public void clearFilter() {
        RoundFilterInfo filterInfo = getFilterInfo(false);
        // Returns early when the round has no info or no filter, so repeated taps on none add no
        // history steps.
        if (filterInfo == null || filterInfo.getFilterBean() == null) {
            return;//already clean
        }
        resetFilterState();
        pushFilterStep();
    }

    @Override
    public void onSaveState() {
        RecyclerView.Adapter adapter = filterAdapter;
        // Refreshes the list items and the pro flag after state is saved; does nothing before the
        // adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshProFlag();
        }
    }

    @Override
    public void onUndo() {
        // Moves the step cursor with next(), copies that step's filter back into the pooled round,
        // then rebuilds the UI from the restored round.
        undoStep(editSteps.next());
        updateUndoRedo();
        applyCurrentFilter();
    }

    @Override
    public void onRedo() {
        // Same as onUndo, but moves the cursor with prev().
        undoStep(editSteps.prev());
        updateUndoRedo();
        applyCurrentFilter();
    }

    @Override
    protected void onShowComplete() {
        // The order matters: the seek bar is created first because applyFilter reads its max and
        // sets its progress, and hints are enabled last so the opening reset shows no "none" hint.
        // Group loading is asynchronous, so the lists fill in after this returns.
        super.onShowComplete();
        createIntensitySeekBar();
        pushFilterState();
        updateSeekBarVisibility();
        loadFilterGroups();
        resetFilterState();
        scrollToFirstFilter();
        hintEnabled = true;
    }

    /**
     * Finds the group's index by name in filterGroups and selects that tab; an unknown group
     * selects -1, which scrolls the tabs back to the start.
     */
    private void selectGroupAt(FilterGroup filterGroup, boolean scroll) {
        for (int i = 0; i < filterGroups.size(); i++) {
            if (filterGroups.get(i).name.equals(filterGroup.name)) {
                scrollToGroupPosition(i, scroll);
                return;
            }
        }
        scrollToGroupPosition(-1, scroll);
    }

    /**
     * Does nothing while the panel is hidden. A matched tab is scrolled so it starts half a screen
     * minus 70dp from the left, for example 540 minus 210 = 330px on a 1080px screen at density 3.
     * With scroll set and a filter selected, the none button is selected only when no group
     * matched.
     */
    private void scrollToGroupPosition(int groupPosition, boolean scroll) {
        if (!isVisible()) {
            return;
        }
        groupAdapter.changeSelectPosition(groupPosition);
        View groupView = getBinding().filterTabList.getChildAt(groupPosition);
        if (groupView != null || groupPosition != -1) {
            filterLayoutManager.scrollToPositionWithOffset(groupPosition, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f));
        } else {
            filterLayoutManager.scrollToPosition(0);
        }
        if (scroll && filterAdapter.selectedFilter != null) {
            getBinding().noneFilterButton.setSelected(groupPosition == -1);
        }
    }

    /**
     * Stores instanceCopy() of the bean rather than the bean itself; onIntensityChanged later
     * writes intensityPro on this stored object.
     */
    private void setSelectedFilter(FilterBean filterBean) {
        if (filterAdapter != null) {
            filterAdapter.selectedFilter = filterBean == null ? null : filterBean.instanceCopy();
        }
    }

    private void setCurrentGroup(FilterGroup group) {
        if (filterAdapter != null) {
            filterAdapter.selectedGroup = group;
        }
    }

    /**
     * With create true, a missing info is made and attached to the round; with false the result
     * may be null.
     */
    private RoundFilterInfo getFilterInfo(boolean create) {
        EditRound<RoundFilterInfo> round = getEditRound();
        if (round.editInfo == null && create) {
            round.editInfo = new RoundFilterInfo(round.id);
        }
        return round.editInfo;
    }

    //-----------------------------Listener--------------------------
    private void onIntensityChanged(AdjustSeekBar seekBar) {
        // Writes the bar's raw progress into the selected filter's intensityPro and passes
        // progress / 100 to the round, so progress 65 stores 0.65. The pro flag is refreshed
        // because intensity 0 changes it.
        if (currentFilter() != null) {
            currentFilter().intensityPro = seekBar.getProgress();
            updateFilterIntensity(currentFilter(), (float) seekBar.getProgress() / 100f);
            refreshProFlag();
        }
    }

    /**
     * Ignores results for beans not found by name in the adapter's items, and ignores them while
     * the panel is hidden or the activity is gone. On success the file is checked on disk before
     * the bean is marked, applied and recorded as a step. On failure the item is redrawn in its
     * failed state and a network error toast is shown.
     */
    public void onDownloadResult(DownloadState state, FilterBean filterBean) {
        int position = filterAdapter == null || filterAdapter.items == null ? -1 : indexOfFilter(filterAdapter.items, filterBean);
        if (filterBean == null || state == null || position == -1 || !isVisible() || activity.isGone()) {
            return;
        }
        if (state == DownloadState.SUCCESS) {
            boolean fileExists = FilterFiles.isDownloaded(filterBean);
            if (!fileExists) {
                return;
            }
            filterBean.downloadState = state;
            applyFilter(filterBean);
            pushFilterStep();
        } else if (state == DownloadState.FAIL) {
            filterBean.downloadState = state;
            refreshFilterItem(filterBean);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    private void refreshFilterItem(FilterBean filter) {
        // Redraws one item; a bean the adapter cannot find is ignored.
        int index = filterAdapter.indexOfFilter(filter);
        if (index >= 0) {
            filterAdapter.notifyItemChanged(index);
        }
    }

    /**
     * A null group only moves the tab selection to the given position. A new pack selected by hand
     * is recorded as recent before the strip jumps to the group.
     */
    private void onGroupClicked(int position, FilterGroup filterGroup, boolean scroll, boolean fromUser) {
        if (filterGroup == null) {
            scrollToGroupPosition(position, scroll);
        } else {
            if (filterGroup.newPack && fromUser) {
                RecentPackStore.pushRecent(filterGroup.type, filterGroup.name);
            }
            selectGroupWithScroll(filterGroup, scroll);
        }
    }

    /**
     * Selects the tab, records the group as the adapter's current one, then scrolls the filter
     * strip so the group's first filter sits at the left edge.
     */
    private void selectGroupWithScroll(FilterGroup filterGroup, boolean scroll) {
        selectGroupAt(filterGroup, scroll);

        filterAdapter.selectedGroup = filterGroup;

        int adapterPosition = groupStartPosition(filterGroup);
        groupLayoutManager.scrollToPositionWithOffset(adapterPosition, 0);
        updateSeekBarVisibility();
    }

    private void undoFilterStep(RoundStep step, RoundStep preRound) {
        // Reloads the previous step's image when it has one, otherwise calls slideDown; then drops
        // the step's round from the pool.
        if (preRound != null && preRound.roundImage != null) {
            loadRoundImage(preRound.roundImage.path, preRound.roundImage.width, preRound.roundImage.height);
        } else {
            slideDown();
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteFilterRound(step.round.id);
        }
    }

    /**
     * 切换当前选中滤镜
     * @param targetFilter 滤镜
     */
    private void onFilterClicked(final FilterBean targetFilter) {
        // Taps are ignored while a filter is downloading. Downloaded filters are previewed and
        // recorded as a step. Failed ones start a new download whose callback is moved to the main
        // thread into onDownloadResult, and the item is redrawn. A null bean or any other state
        // does nothing.
        if (targetFilter != null && targetFilter.downloadState == DownloadState.ING) {
            //下载过程中，禁止操作
            return;
        } else if (targetFilter != null && targetFilter.downloadState == DownloadState.SUCCESS) {
            applyFilter(targetFilter);
            pushFilterStep();
        } else if (targetFilter != null && targetFilter.downloadState == DownloadState.FAIL) {
            FilterFiles.download(targetFilter, (path, progress, downloadId, state) ->
                    ThreadUtils.runOnMainThread(() -> onDownloadResult(state, targetFilter)));
            int adapterPosition = filterAdapter.indexOfFilter(targetFilter);
            filterAdapter.notifyItemChanged(adapterPosition);
        }
    }

    private void redoFilterStep(RoundStep step) {
        // A null step is ignored; otherwise a copy of the step's round is added back to the pool
        // and the step's image is reloaded when present.
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addFilterRound((EditRound<RoundFilterInfo>) step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * 预览滤镜效果
     */
    private void applyFilter(FilterBean filterBean) {
        // Only downloaded beans are previewed, and only once the adapter and renderer exist.
        if (filterBean == null || filterAdapter == null || filterBean.downloadState != DownloadState.SUCCESS || multiRenderer == null) {
            return;
        }
        FilterBean previous = currentFilter();
        // The selection, group switch and strip scroll happen only when the name differs from the
        // current selection; reapplying the same filter only refreshes intensity, hint, pro flag
        // and button state.
        if (previous == null || !filterBean.name.equals(previous.name)) {
            refreshFilterItem(previous);
            setSelectedFilter(filterBean);
            refreshFilterItem(filterBean);
            //切换分组
            FilterGroup filterGroup = FilterFiles.findGroup(filterGroups, filterBean);
            if (filterGroup != null && getSelectedGroup() != filterGroup) {
                selectGroupWithScroll(filterGroup, true);
            }
            if (filterGroup != null && filterGroup.newPack) {
                RecentPackStore.pushRecentPack(RecentPackStore.PackType.FILTER, filterGroup.name);
                groupAdapter.notifyDataSetChanged();
            }
            // Centres the filter in the strip: the offset is half the screen width minus 25dp, for
            // example 540 minus 75 = 465px on a 1080px screen at density 3.
            groupLayoutManager.scrollToPositionWithOffset(filterAdapter.indexOfFilter(filterBean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0f));
        }
        updateSeekBarVisibility();
        multiRenderer.getHighlightRenderer().setLutBypass(false);
        if (hintEnabled) {
            showHint(filterBean.getDisplayNameByLanguage());
        }
        // Intensity is intensityPro divided by the bar's max, so 80 of 100 gives 0.8; the bar is
        // then moved to that same stored value.
        updateFilterIntensity(filterBean, (float) filterBean.intensityPro * 1.0f / intensitySeekBar.getMax());
        refreshProFlag();
        intensitySeekBar.setProgress(filterBean.intensityPro, false);
        //恢复原图选中状态
        getBinding().noneFilterButton.setSelected(false);
        EventReporter.reportPlainEvent("manlook_gp_photo", ("p_filter_click_" + filterBean.groupName + "_" + filterBean.name), "1.1");
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Image bypass is switched on when a finger goes down and off when it lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getHighlightRenderer().setImageBypass(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getHighlightRenderer().setImageBypass(false);
        }
    }

    private void undoStep(FuncStep step) {
        // A missing step, or one without a round, stands for the state before any filter, so the
        // round is reset; otherwise the step's filter and progress are copied into the pooled
        // round.
        if (step == null || step.round == null) {
            resetEditRound();
        } else {
            undoFilterRound(step.castEditRound());
        }
        notifyParent();
    }

    private void undoFilterRound(EditRound<RoundFilterInfo> round) {
        // Expects the pooled round for this id to exist with info; only the filter bean and
        // progress are copied, and the pooled round object itself is kept.
        EditRound<RoundFilterInfo> filterRound = RoundPool.getInstance().findFilterRound(round.id);
        filterRound.editInfo.updateFilterInfo(round.editInfo.getFilterBean(), round.editInfo.progress);
    }

    @Override
    public void onStepsChanged(RoundStep roundStep, RoundStep preRound) {
        // Only steps of edit type 6 belong to this panel; any other step is ignored.
        if (roundStep.editType != 6) {
            return;
        }
        undoFilterStep(roundStep, preRound);
        refreshProFlag();
    }

    @Override
    public void onStepChanged(RoundStep roundStep) {
        if (roundStep.editType != 6) {
            return;
        }
        redoFilterStep(roundStep);
        refreshProFlag();
    }

    private void updateFilterIntensity(FilterBean filterBean, float pow) {
        // Creates the round's info on first use, so the first filter applied to a fresh round is
        // stored.
        RoundFilterInfo filterInfo = getFilterInfo(true);
        if (filterInfo != null) {
            filterInfo.updateFilterInfo(filterBean, pow);
            notifyParent();
        }
    }

    /**
     * 提示当前所选的滤镜的名称
     * @param name 滤镜的名字
     */
    public void showHint(String name) {
        // Empty names show nothing. The toast is built once and reused, and each call shows the
        // name for 1000 ms with a 100dp Y offset.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (hintToast == null) {
            hintToast = new TipToast(activity);
            ScreenUtils.getScreenWidth();
            int viewY = ScreenUtils.dpToPx(100.0f);
            hintToast.setTextColor("#49494B");
            hintToast.setTextSize(14);
            hintToast.setBold(false);
            hintToast.setPadding(23, 8);
            hintToast.setOffsetY(viewY);
            hintToast.setBackgroundRes(R.drawable.shape_bg_ffffff_6dp);
            hintToast.setFadeOut(true);
        }
        hintToast.show(name, 1000L);
    }

    @Override
    public void onTextChanged(String name) {
        super.onTextChanged(name);
        // Unlock events are reported only while the panel is visible. The loop then runs
        // regardless, reporting one event per pooled round whose filter is pro and has a display
        // name.
        if (isVisible()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_filter_unlock", "1.1");
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_filter_unlock_" + name, "1.1");
        }
        List<EditRound<RoundFilterInfo>> filterFuncList = RoundPool.getInstance().getFilterRoundList();
        for (EditRound<RoundFilterInfo> filterRound : filterFuncList) {
            if (filterRound != null && filterRound.editInfo != null) {
                if (filterRound.editInfo.getFilterBean() != null && filterRound.editInfo.getFilterBean().proBean() && !TextUtils.isEmpty(filterRound.editInfo.getFilterBean().displayName)) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_filter_" + filterRound.editInfo.getFilterBean().displayName + "_unlock", "1.1");
                }
            }
        }
    }

    private int indexOfFilter(List<FilterBean> filters, FilterBean filterBean) {
        // Matches by name rather than identity and returns the first match; a null bean or no
        // match gives -1.
        if (filterBean == null) {
            return -1;
        }
        int ret = -1;
        for (int i = 0; i < filters.size(); i++) {
            FilterBean item = filters.get(i);
            if (item != null && item.name.equals(filterBean.name)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public int groupStartPosition(FilterGroup filterGroup) {
        //计算GroupItem的起始位置，adapter是合并多个group数据的
        int groupHeadIndex = 0;
        for (FilterGroup group : filterGroups) {
            if (group.name.equals(filterGroup.name)) {
                break;
            }
            groupHeadIndex += group.filters.size();
        }
        return groupHeadIndex;
    }
}
