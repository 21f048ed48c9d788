/*
 * A tone-adjustment panel: a horizontal menu of tone options, where each selected option drives
 * one of two seek bars, and moving a bar writes a normalized 0..1 value into the current round's
 * toneProgress map under the option's id. Menu setup runs in onViewCreated, seek bars are created
 * and the first option selected in onShowComplete, and the bars are removed again in
 * onCloseRequest. Releasing a bar pushes a snapshot of the pooled round as an undo step. Undo and
 * redo copy snapshots back into the pooled round and refresh the bars and the menu's used dots.
 * Confirm, cancel and hide send analytics events built from the stored values.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.binding.PanelEditToneBinding;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundToneInfo;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 调色面板
 */
public class ToneEditPanel extends FaceDetectPanel<RoundToneInfo> {
    /**
     * 当前选中的标签
     */
    private MenuBean selectedBean;
    /**
     * {@link AdjustSeekBar}
     */
    private AdjustSeekBar primarySeekBar, secondarySeekBar;
    /**
     * 标签集合
     */
    private List<MenuBean> menuBeans;
    /**
     * 标签适配器
     */
    private MenuAdapter menuAdapter;
    /**
     * 跳过第一次{@link #menuItemListener}的滚动
     */
    private boolean skipNextScroll;

    public ToneEditPanel(ImageEditActivity activity) {
        super(activity);
    }

    @Override
    protected View getConfirmView() {
        // clearMultiClickListener only casts the inherited binding, so the done and cancel buttons
        // come from the inflated PanelEditToneBinding.
        return clearMultiClickListener().ivBtnDone;
    }

    @Override
    protected View getCancelView() {
        return clearMultiClickListener().ivBtnCancel;
    }

    @Override
    protected View getExtraView() {
        // Returning null means this panel supplies no extra view to the base class.
        return null;
    }

    @Override
    public int getEditType() {
        // The same code 7 is written into every FuncStep this panel pushes, and step callbacks
        // compare against it to ignore other panels' steps.
        return 7;
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editparams_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneStats();
    }

    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        // The seek bars are removed first; the renderer is then pointed at the current round
        // before its GL resources are released.
        generateCurrentId();
        notifyPreviewRound();
        multiRenderer.getSkinRenderer().releaseOnGl();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        bindConfirmClick();
    }

    /**
     * 重做
     */
    @Override
    public void onRedo() {
        // The step is restored first because the used dots and the seek bars that follow read the
        // pooled round's values.
        restoreFromStep(editSteps.prev());
        refreshUsedOnly();
        refreshSeekBarsAfterStep();
        // The undo and redo buttons are refreshed last, after the step cursor has moved.
        updateUndoRedo();
    }

    /**
     * 撤销
     */
    @Override
    public void onUndo() {
        // Like onRedo, but it moves the other way through editSteps, using next() instead of
        // prev().
        restoreFromStep(editSteps.next());
        refreshUsedOnly();
        refreshSeekBarsAfterStep();
        updateUndoRedo();
    }

    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        // The bars must exist before any menu selection, because the selection listener calls
        // updateSeekBars, which uses both bars without null checks.
        clearEditRound();
        notifyPreviewRound();
        bindExtraClick();
        updateUndoRedo();
        // The flag makes the next menu selection skip smartShow; backupCurrentId instead posts a
        // scrollToLeft so the list starts at its left edge.
        skipNextScroll = true;
        backupCurrentId();
    }

    @Override
    protected EditRound<RoundToneInfo> createRound(int id) {
        // Each new round gets an empty RoundToneInfo under the same id and is registered in the
        // pool, where the seek bars and stats code look it up.
        EditRound<RoundToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundToneInfo(round.id);
        RoundPool.getInstance().addToneRound(round);
        return round;
    }

    @Override
    protected void prepareForId(int id) {
        // Any stale tone round with this id is dropped from the pool before the id is reused.
        RoundPool.getInstance().deleteToneRound(id);
    }

    @Override
    public void onHide() {
        super.onHide();
        // menuBeans is only assigned during view creation, so the save stats, which iterate over
        // it, are skipped if the view never existed.
        if (isViewCreated()) {
            reportSaveStats();
        }
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return PanelEditToneBinding.inflate(inflater, container, false);
    }

    protected PanelEditToneBinding clearMultiClickListener() {
        return (PanelEditToneBinding) binding;
    }

    /**
     * 标签点击监听
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuItemListener = (index, bean, selectByOuter) -> {
        // Each selection except the first one after show scrolls the list so the chosen item is
        // visible.
        if (skipNextScroll) {
            skipNextScroll = false;
        } else {
            clearMultiClickListener().rvToneMenus.smartShow(index);
        }
        selectedBean = bean;
        updateSeekBars();
        // Only selections made by the user, not programmatic ones, send the click event.
        if (selectByOuter) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_editparams_click_" + bean.innerName, "1.1");
        }
        // Returning true accepts the selection.
        return true;
    };
    /**
     * {@link AdjustSeekBar}
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean isFromUser) {
            // The value is written on every change, including programmatic ones, but only user
            // drags pause the preview texture, activate the skin renderer and notify the parent.
            applySeekValue(selectedBean, progress, seekBar.getMax());
            if (isFromUser) {
                if (multiRenderer != null) {
                    previewController.pauseTexture();
                    multiRenderer.getSkinRenderer().setActive(true);
                }
                notifyParent();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            // If there is no preview controller, the release is ignored: no final value is
            // written, no step is pushed and the dots are not refreshed.
            if (previewController == null) {
                return;
            }
            previewController.pauseTexture();
            applySeekValue(selectedBean, seekBar.getProgress(), seekBar.getMax());

            // 标签小圆点
            bindExtraClick();

            notifyParent();
            // The undo step is pushed after the final value is stored, so the snapshot holds the
            // released position.
            bindMultiToggleClick();
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {

        }
    };

    /**
     * 判断是否都是零基准
     */
    private boolean isZeroCentered(int menuId) {
        // These ids run from 0 on the secondary bar; all other ids use the primary bar and treat
        // 0.5 as neutral.
        return menuId == 1700 || menuId == 1704 || menuId == 1705;
    }

    /**
     * 创建进度条并添加到根View
     */
    private void clearEditRound() {
        // The bars are created lazily and only once per show, and each is attached to the base
        // layout and shares one listener.
        if (primarySeekBar == null) {
            primarySeekBar = new AdjustSeekBar(activity, null, true, true);
            super.addSeekBarToLayout(primarySeekBar);
            primarySeekBar.setSeekBarListener(seekBarListener);
        }
        if (secondarySeekBar == null) {
            secondarySeekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBarToLayout(secondarySeekBar);
            secondarySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * 选中第一个标签并滚动到最左
     */
    private void backupCurrentId() {
        if (menuAdapter != null) {
            // The first menu item is selected, and the scroll is posted so it runs after the
            // RecyclerView has laid out.
            menuAdapter.callSelectPosition(0);
            clearMultiClickListener().rvToneMenus.post(() -> clearMultiClickListener().rvToneMenus.scrollToLeft(0));
        }
    }

    /**
     * 移除进度条
     */
    private void generateCurrentId() {
        // The fields are nulled so the next clearEditRound creates fresh bars.
        super.removeSeekBar(primarySeekBar);
        primarySeekBar = null;
        super.removeSeekBar(secondarySeekBar);
        secondarySeekBar = null;
    }

    /**
     * 获取当前编辑信息，为空时新建
     */
    private RoundToneInfo bindCancelClick() {
        EditRound<RoundToneInfo> round = getEditRound();
        RoundToneInfo roundInfo = round.editInfo;
        // A missing editInfo is replaced by a fresh, empty info that is not stored on the round,
        // so callers only read defaults from it.
        if (roundInfo == null) {
            roundInfo = new RoundToneInfo(round.id);
        }
        return roundInfo;
    }

    private void bindConfirmClick() {
        menuBeans = ListHelper.getToneMenuList();

        menuAdapter = new MenuAdapter();
        menuAdapter.setData(menuBeans);
        // Each item is 1/4.5 of the screen width; for example, on a 1080 px screen that is 240 px,
        // so four and a half items are visible.
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setProUsable(true);
        menuAdapter.setOnItemSelectListener(menuItemListener);

        clearMultiClickListener().rvToneMenus.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        clearMultiClickListener().rvToneMenus.setHasFixedSize(true);
        clearMultiClickListener().rvToneMenus.setSpeed(0.5f);
        ((SimpleItemAnimator) clearMultiClickListener().rvToneMenus.getItemAnimator()).setSupportsChangeAnimations(false);
        clearMultiClickListener().rvToneMenus.setAdapter(menuAdapter);
    }

    /**
     * 记录编辑步骤
     */
    private void bindMultiToggleClick() {
        // The pooled round is copied so that later slider edits to the live round do not alter the
        // stored step.
        EditRound<RoundToneInfo> round = RoundPool.getInstance().findToneRound(getCurrentId());
        if (round != null) {
            round = round.instanceCopy();
        }
        // If no pooled round exists, the step holds null, which restoreFromStep treats as a reset.
        editSteps.push(new FuncStep(7, round, 0));
        updateUndoRedo();
    }

    /**
     * 判断设置是否被使用
     */
    private void bindExtraClick() {
        // Each listed id is marked used when its stored value differs from its neutral value; ids
        // not handled by the switch keep their previous used flag.
        List<MenuBean> beanList = menuBeans;
        Map<Integer, Float> toneProgress = bindCancelClick().toneProgress;
        for (MenuBean bean : beanList) {
            switch (bean.id) {
                case 1600: {
                    Float value = toneProgress.get(1600);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1601: {
                    Float value = toneProgress.get(1601);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1602: {
                    Float value = toneProgress.get(1602);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1603: {
                    Float value = toneProgress.get(1603);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1604: {
                    Float value = toneProgress.get(1604);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1605: {
                    Float value = toneProgress.get(1605);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1606: {
                    Float value = toneProgress.get(1606);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1607: {
                    Float value = toneProgress.get(1607);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1609: {
                    Float value = toneProgress.get(1609);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                // 1700 and 1705 are zero-centered, so they count as used when their value is away
                // from 0 rather than 0.5.
                case 1700: {
                    Float value = toneProgress.get(1700);
                    bean.used = value != null && isDifferentValue(value, 0f);
                    break;
                }
                case 1701: {
                    Float value = toneProgress.get(1701);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1702: {
                    Float value = toneProgress.get(1702);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                case 1705: {
                    Float value = toneProgress.get(1705);
                    bean.used = value != null && isDifferentValue(value, 0f);
                    break;
                }
                case 1706: {
                    Float value = toneProgress.get(1706);
                    bean.used = value != null && isDifferentValue(value, 0.5f);
                    break;
                }
                default:
                    break;
            }
        }

        // The list is only redrawn while the panel is visible.
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void reportDoneStats() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editparams_done", "1.1");
        // Only the round being edited is checked here; reportSaveStats checks every pooled tone
        // round.
        List<RoundToneInfo> list = new ArrayList<>();
        EditRound<RoundToneInfo> round = getEditRound();
        list.add(round.editInfo);

        int count = 0;
        // The set makes each option send at most one event, even if several infos differ for it.
        Set<Integer> set = new ArraySet<>();
        for (MenuBean bean : menuBeans) {
            for (RoundToneInfo info : list) {
                Float showValue = info.toneProgress.get(bean.id);
                if (!set.contains(bean.id) && showValue != null) {
                    // The neutral value follows isZeroCentered: 0 for those ids and 0.5 otherwise,
                    // the same values the seek bars use.
                    float defaultValue = isZeroCentered(bean.id) ? 0f : 0.5f;
                    if (GeometryUtil.isDifferent(showValue, defaultValue)) {
                        count++;
                        set.add(bean.id);
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editparams_donewith_" + bean.innerName, "1.1");
                    }
                }
            }
        }
        // The summary event is sent only when at least one option was changed.
        if (count != 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_editparams_donewithedit", "1.1");
        }
    }

    private void reportSaveStats() {
        List<RoundToneInfo> list = new ArrayList<>();
        List<EditRound<RoundToneInfo>> rounds = RoundPool.getInstance().getToneRoundList();
        for (EditRound<RoundToneInfo> it : rounds) {
            // Null rounds and rounds without editInfo are skipped.
            if (it != null && it.editInfo != null) {
                list.add(it.editInfo);
            }
        }

        int count = 0;
        Set<Integer> set = new ArraySet<>();
        // An option is reported once if any pooled round moved it away from neutral; for example,
        // two rounds both changing 1600 send one event.
        for (MenuBean bean : menuBeans) {
            for (RoundToneInfo info : list) {
                Float showValue = info.toneProgress.get(bean.id);
                if (!set.contains(bean.id) && showValue != null) {
                    float defaultValue = isZeroCentered(bean.id) ? 0f : 0.5f;
                    if (GeometryUtil.isDifferent(showValue, defaultValue)) {
                        count++;
                        set.add(bean.id);
                        EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_editparams_" + bean.innerName, "1.1");
                    }
                }
            }
        }
        if (count != 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_editparams", "1.1");
        }
    }

    // Steps 变后刷新 seek bar
    private void refreshSeekBarsAfterStep() {
        // After an undo or redo, the visible bar is reloaded from the restored values.
        updateSeekBars();
    }

    /**
     * 刷新当前编辑轮
     */
    private void notifyPreviewRound() {
        if (multiRenderer != null) {
            // The skin renderer is pointed at the round currently being edited.
            multiRenderer.getSkinRenderer().setRoundIndex(getCurrentId());
        }
    }

    /**
     * 刷新标签的used状态
     */
    private void refreshUsedOnly() {
        bindExtraClick();
    }

    /**
     * 更新seek bar
     */
    private void updateSeekBars() {
        // With no selection, both bars are hidden.
        if (selectedBean == null) {
            secondarySeekBar.setVisibility(View.INVISIBLE);
            primarySeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        EditRound<RoundToneInfo> round = getEditRound();
        RoundToneInfo roundInfo = round.editInfo;
        Float toneValue = roundInfo == null ? null : roundInfo.toneProgress.get(selectedBean.id);
        // 判断是否都是零基准
        boolean isZero = isZeroCentered(selectedBean.id);
        if (isZero) {
            float progress = toneValue == null ? 0f : toneValue;
            // The stored fraction is scaled by the bar's max; for example, 0.3 with max 100 gives
            // progress 30.
            int value = (int) (progress * secondarySeekBar.getMax());
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(View.VISIBLE);
            secondarySeekBar.setProgress(value);
        } else {
            float progress = toneValue == null ? 0.5f : toneValue;
            // This reverses applySeekValue for the primary bar; for example, if getAbsoluteMax()
            // were 100 and getMax() 50, a missing value of 0.5 would map to 50 - 50 = 0.
            int value = (int) (progress * primarySeekBar.getAbsoluteMax()) - primarySeekBar.getMax();
            primarySeekBar.setTrackDrawable(getToneIcon(selectedBean.id));
            secondarySeekBar.setVisibility(View.INVISIBLE);
            primarySeekBar.setVisibility(View.VISIBLE);
            primarySeekBar.setProgress(value);
        }
    }

    /**
     * 获取调色进度条的轨道样式
     */
    private int getToneIcon(int id) {
        // Only 1609 and 1702 get a custom track drawable; any other id passes 0.
        if (id == 1609) {
            return R.drawable.drawable_temp_color_seek_bar;
        } else if (id == 1702) {
            return R.drawable.drawable_hue_color_seek_bar;
        } else {
            return 0;
        }
    }

    private void restoreStepImage(RoundStep srcStep, RoundStep dstStep) {
        // If the target step has an image, it is loaded; otherwise the base class's slideDown
        // runs.
        RoundStep.RoundImage dstImage = dstStep != null ? dstStep.roundImage : null;
        if (dstImage != null) {
            loadRoundImage(dstImage.path, dstImage.width, dstImage.height);
        } else {
            slideDown();
        }
        if (srcStep.round != null) {
            // The source step's round is removed from the pool.
            RoundPool.getInstance().deleteToneRound(srcStep.round.id);
        }
    }

    private void redoRoundStep(RoundStep dstStep) {
        if (dstStep == null) {
            return;
        }
        if (dstStep.round != null) {
            // A copy is added, so later edits to the pooled round leave the step's stored round
            // unchanged.
            RoundPool.getInstance().addToneRound((EditRound<RoundToneInfo>) dstStep.round.instanceCopy());
        }
        RoundStep.RoundImage reditImage = dstStep.roundImage;
        if (reditImage != null) {
            loadRoundImage(reditImage.path, reditImage.width, reditImage.height);
        }
    }

    private void applySeekValue(MenuBean bean, int value, int max) {
        if (bean == null || multiRenderer == null) {
            return;
        }
        float setValue, maxValue;
        if (isZeroCentered(bean.id)) {
            // Zero-centered bars map progress directly, value / max; for example, 25 of 100 gives
            // 0.25.
            setValue = value * 1f;
            maxValue = max;
        } else {
            // Primary-bar progress is shifted by max and divided by 2 * max; for example, with max
            // 50, -50 gives 0, 0 gives 0.5 and 50 gives 1.
            setValue = (value + max) * 1f;
            maxValue = max * 2;
        }
        float progress = setValue / maxValue;
        EditRound<RoundToneInfo> round = getEditRound();
        // The fraction is stored under the option's id in the round returned by getEditRound,
        // assuming its editInfo is set.
        round.editInfo.toneProgress.put(bean.id, progress);
    }

    private void restoreFromStep(FuncStep step) {
        // A step with a round restores its values; a missing step or round resets the edit round
        // through the base class.
        if (step != null && step.round != null) {
            EditRound<RoundToneInfo> round = step.castEditRound();
            restoreRoundInfo(round);
        } else {
            resetEditRound();
        }
        notifyParent();
    }

    private void restoreRoundInfo(EditRound<RoundToneInfo> round) {
        RoundToneInfo editInfo = round.editInfo;
        // The snapshot is copied into the pooled instance in place, so any holder of that pooled
        // object sees the restored values.
        RoundToneInfo searchInfo = RoundPool.getInstance().findToneRound(round.id).editInfo;
        searchInfo.updateInfo(editInfo);
    }

    @Override
    public void onStepsChanged(RoundStep srcRoundStep, RoundStep dstRoundStep) {
        // Only steps created by this panel (type 7) are handled.
        if (srcRoundStep.editType != 7) {
            return;
        }
        restoreStepImage(srcRoundStep, dstRoundStep);
    }

    @Override
    public void onStepChanged(RoundStep roundStep) {
        // As in onStepsChanged, steps of other edit types are ignored.
        if (roundStep.editType != 7) {
            return;
        }
        redoRoundStep(roundStep);
    }

    /**
     * 判断是否与默认值不同
     */
    private boolean isDifferentValue(float cur, float def) {
        // Values within 0.00001 of the default count as unchanged, so float rounding from the seek
        // bar math does not mark an option as used.
        return Math.abs(cur - def) > 0.00001F;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (multiRenderer == null) {
            return;
        }
        // While a finger is down, the renderer's round index is set to -1; on lift it goes back to
        // the current round.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getSkinRenderer().setRoundIndex(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getSkinRenderer().setRoundIndex(getCurrentId());
        }
    }
}
