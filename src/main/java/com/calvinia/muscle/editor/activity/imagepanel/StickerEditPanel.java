/*
 * Places one sticker for the body part chosen at construction (ABS or PECTORALS) over the photo,
 * lets the user recolour, flip and paint or erase its mask, and records each change as an undoable
 * step. Picking a downloaded sticker goes through onStickerClicked and applyStickerBean into the
 * StickerLayer overlay. The layer's callbacks then copy each view's state into the current
 * EditRound's RoundStickerInfo and push round copies onto editSteps. Seek bars write view fields,
 * commitStickerInfo copies them into the info, and refreshStickerState uploads the canvas bitmaps
 * as textures on the GL thread for the StickerFilter. Entering edit mode saves a snapshot of the
 * info and the stack position, which cancelEdit rolls back to. stickerView exists only between
 * onShown and onHidden, so most callbacks check it for null.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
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
import com.calvinia.muscle.editor.body.effect.StickerFilter;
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
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo.StickerItemInfo;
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
 * 胸肌 / 腹肌 贴纸编辑面板。
 * 支持贴纸选择、遮罩涂抹、调色调整以及撤销重做。
 */
public class StickerEditPanel extends FaceDetectPanel<RoundStickerInfo> {
    /**
     * Current sub-screen. switchMode also uses its ordinal as an index into tabViews, so STICKER
     * shows clStickerPanel and EDIT shows llStickerEdit.
     */
    private EditMode mode = EditMode.STICKER;

    /**
     * Fixed at construction. It selects the RoundPool round list, the StickerFilter renderer, the
     * edit type (44 or 45) and the event names that every branch below uses.
     */
    private StickerConfigs.StickerType bodyPart;

    /**
     * The overlay holding the sticker views. ensureStickerView creates it in onShown, and a task
     * posted from onHidden removes and nulls it, which is why callbacks and GL tasks check it for
     * null.
     */
    private StickerLayer stickerView;

    /**
     * Assigned on a background thread by loadStickerGroups and null until then. getGroupOffset,
     * scrollToGroupFor and selectGroupOfSticker all iterate it, so they depend on that load having
     * finished.
     */
    private List<StickerGroup> stickerGroups;

    private StickerAdapter stickerAdapter;
    private SmartLinearLayoutManager stickerLayoutManager;
    private TextOptionAdapter<StickerGroup> groupAdapter;
    private SmartLinearLayoutManager groupLayoutManager;
    private AttachableMenuAdapter menuAdapter;
    private AdjustSeekBar mainSeekBar;

    /**
     * Deep copy of the round's sticker info, taken by saveSnapshot when edit mode is entered.
     * rebuildStickerInfos restores from it when editing is cancelled.
     */
    private RoundStickerInfo snapshotInfo;

    /**
     * The two tab containers. Their order must match the EditMode declaration order, because
     * switchMode shows the view whose index equals the target's ordinal.
     */
    private List<View> tabViews;

    /**
     * Slot 0 holds the step stack pointer and slot 1 the stack size at the moment edit mode was
     * entered. restoreSnapshot rewinds to these, and onHidden resets them to zero.
     */
    private int[] stepState = new int[]{0, 0};

    /**
     * True only while in EDIT mode. While it is set, refreshProState forces needUnlock to false.
     */
    private boolean editing;

    /**
     * Returned by isBlocking and recomputed by refreshProState from the stickers placed in other
     * rounds.
     */
    private boolean needUnlock = false;
    /**
     * The last tool menu chosen. Many guards return early while it is null, and its id (2263 or
     * 2265) decides which tool rows and which mask behaviour apply.
     */
    private MenuBean selectedMenu;

    public StickerEditPanel(ImageEditActivity activity, StickerConfigs.StickerType bodyPart) {
        super(activity);
        this.bodyPart = bodyPart;

    }

    /**
     * Creates an empty RoundStickerInfo on the current round the first time it is needed, so
     * callers get a non-null object whenever getEditRound returns a round.
     */
    private RoundStickerInfo getStickerInfo() {
        EditRound<RoundStickerInfo> round = getEditRound();
        if (round.editInfo == null) {
            round.editInfo = new RoundStickerInfo(round.id);
        }
        return round.editInfo;
    }

    private StepStacker<FuncStep> getStepStacker() {
        return editSteps;
    }

    /* 在所有 round 贴纸信息中找到本次编辑 round 之外已存在的所有 StickerBean */
    private List<StickerBean> collectStickerBeans() {
        // Rounds with no info or a null item list are skipped, as is the round being edited. The
        // beans are taken from stickerBeanList, not from the item infos the guard checks. Any body
        // part other than ABS reads the pectorals list.
        List<StickerBean> stickers = new ArrayList<>();
        List<EditRound<RoundStickerInfo>> pectorals_rounds = RoundPool.getInstance().getPectoralsEditRoundList();
        List<EditRound<RoundStickerInfo>> rounds = this.bodyPart == StickerConfigs.StickerType.ABS ? RoundPool.getInstance().getAbsEditRoundList() : pectorals_rounds;
        for (EditRound<RoundStickerInfo> editRound : rounds) {
            RoundStickerInfo info = editRound.editInfo;
            if (info == null || info.stickerItemInfos == null) {
                continue;
            }
            if (editRound.id == getCurrentId()) {
                continue;
            }
            stickers.addAll(editRound.editInfo.stickerBeanList);
        }
        return stickers;
    }

    /**
     * Copies the selected view's eraser flag into its StickerItemInfo. It uses the same guards as
     * commitStickerInfo, so it only updates an item that already exists.
     * drawControlListener.onReset calls it.
     */
    private void saveEraserState() {
        RoundStickerInfo info = getStickerInfo();
        int id = stickerView.getSelectedStickerId();
        StickerView2 view = stickerView.getSelectedSticker();
        if (info == null || view == null || view.verts == null || selectedMenu == null) return;
        if (info.getStickerItemInfo(id) == null) return;
        info.getStickerItemInfo(id).eraser = view.eraser;
    }

    /**
     * Disables cancel and done and shows the loading dialog. It then fetches the selected
     * sticker's bitmap, clears the view's canvas bitmap to transparent, and hands the fetched
     * bitmap to saveMaskBitmap on the main thread, which undoes the dialog and button changes.
     */
    private void resetMaskBitmap() {
        showLoadingDialog(true);
        setButtonsEnabled(false);
        getStickerFilter().fetchStickerBitmap(getStickerInfo().getStickerItemInfo(stickerView.getSelectedStickerId()), bitmap -> {
            BaseEditView view = stickerView.getSelectedSticker();
            // When the view is gone or its canvas bitmap is unusable, the callback returns here
            // before saveMaskBitmap, and the dialog and buttons are left as set above.
            if (view == null || !ImageUtils.isBitmapUsable(view.getCanvasBitmap())) return;
            view.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
            ThreadUtils.runOnMainThread(() -> saveMaskBitmap(bitmap));
        });
    }

    /**
     * Loads the groups off the main thread, then builds both horizontal lists on the UI thread.
     * Both adapters get their own copy of the group list.
     */
    private void loadStickerGroups() {
        ThreadUtils.runInBackground(() -> {
            stickerGroups = StickerConfigs.loadStickerGroups(this.bodyPart);
            List<StickerGroup> stickers = new ArrayList<>(stickerGroups);
            List<StickerGroup> groups = new ArrayList<>(stickerGroups);
            // The activity may have closed during the load. Posting list setup to it after that is
            // skipped.
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> {
                stickerLayoutManager = new SmartLinearLayoutManager(activity);
                stickerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().rvStickerMenus.setLayoutManager(stickerLayoutManager);
                getBinding().rvStickerMenus.setAdapter(stickerAdapter);
                stickerAdapter.setData(stickers);
                groupAdapter.setData(groups);
                groupAdapter.setFirstIsCollection(false);
                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                getBinding().rvStickerTab.setLayoutManager(groupLayoutManager);
                getBinding().rvStickerTab.setAdapter(groupAdapter);
                // Highlights and centres the first group tab once the data is in place.
                scrollToGroup(0);
            });
        });
    }

    /**
     * The menu list is laid out to fit the screen width minus 60dp, so all items share that width.
     */
    private void initMenu() {
        menuAdapter = new AttachableMenuAdapter();
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(60.0F));
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuPickListener);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        getBinding().rvStickerEditMenus.setLayoutManager(manager);
        getBinding().rvStickerEditMenus.setAdapter(menuAdapter);

        // Must run after the listener above is set, because loadMenuData relies on
        // menuPickListener being active for its initial selection.
        loadMenuData();
    }

    private void showTutorialHint() {
        // Without a preview controller there is no renderer thread to post to.
        if (previewController == null) {
            return;
        }
        // TextureRenderer.init is run on the renderer's thread with the activity's touch handler,
        // not on the calling thread.
        previewController.runOnRenderer(() -> TextureRenderer.init(activity.getTouchHandler()));
    }

    private void loadMenuData() {
        // ListHelper.populateMenus fills this list, and menus.get(0) below throws if it adds
        // nothing.
        List<MenuBean> menus = new ArrayList<>(3);

        ListHelper.populateMenus(menus);

        menuAdapter.setData(menus);
        // This selection fires menuPickListener, which only records selectedMenu. The listener is
        // swapped to menuClickListener afterwards, so the initial selection does not run the flip
        // or mask logic.
        menuAdapter.selectItem(menus.get(0));
        menuAdapter.setOnItemSelectListener(menuClickListener);
    }

    private void initPanels() {
        initStickerLists();
        initMenu();
    }

    /**
     * Default positions. Blend starts at 100, brightness, temperature and hue at 0, brush size at
     * 0 and blur at 40. On the temperature and hue bars, which span -100 to 100, 0 is the centre
     * and maps to a stored value of 0.5.
     */
    private void resetSeekBarProgress() {
        mainSeekBar.setProgress(100);
        getBinding().sbStickerEdiBlend.setProgress(100);
        getBinding().sbStickerBrighten.setProgress(0);
        getBinding().sbStickerColorTemperature.setProgress(0);
        getBinding().sbStickerHue.setProgress(0);
        getBinding().sbStickerEraser.setProgress(0);
        getBinding().sbStickerBlur.setProgress(40);
    }

    /**
     * Shows the main blend bar only when the selected sticker view is visible and the panel is in
     * STICKER mode. The erase row shows only for menu 2265 and the reshape row only for menu 2263.
     * The eraser icon and the scroll bar width follow isEraseSelected.
     */
    private void updateSeekBarVisibility() {
        if (mainSeekBar == null || selectedMenu == null || stickerView == null) return;
        getBinding().ivStickerEraser.setImageResource(isEraseSelected() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);
        StickerView2 sticker_view = stickerView.getSelectedSticker();
        boolean enabled = (sticker_view != null) && (sticker_view.getVisibility() == View.VISIBLE);
        mainSeekBar.setVisibility((enabled && isStickerMode()) ? View.VISIBLE : View.INVISIBLE);
        getBinding().llStickerErase.setVisibility(selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
        getBinding().llStickerReshape.setVisibility(selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
        if (isEraseSelected()) {
            getBinding().scrollView.setScrollBarSize(0);
        } else {
            getBinding().scrollView.setScrollBarSize(ScreenUtils.dpToPx(2.0F));
        }
    }

    /**
     * Takes the first sticker out of edit and mask drawing, then re-syncs the bars and undo
     * buttons. It ends by switching to STICKER mode with a transition.
     */
    private void resetEditState() {
        StickerView2 stickerView = getFirstSticker();
        if (stickerView != null) {
            stickerView.setEditMode(false);
            stickerView.setDrawMask(false);
        }
        updateSeekBarVisibility();
        syncSeekBars();
        updateUndoRedo();
        setMode(EditMode.STICKER);
    }

    /**
     * Forces only the selected sticker view to redraw. onReset uses it.
     */
    private void invalidateSelectedSticker() {
        if (stickerView == null) return;
        ViewGroup stickerList = stickerView.getSelectedSticker();
        if (stickerList != null) {
            stickerList.invalidate();
        }
    }

    /**
     * Records the stack pointer, the stack size and a copy of the sticker info. restoreSnapshot
     * can then discard everything done in edit mode.
     */
    private void saveSnapshot() {
        StepStacker<FuncStep> stacker = getStepStacker();
        stepState[0] = stacker.currentPointer();
        stepState[1] = stacker.getStepList().size();
        snapshotInfo = getStickerInfo().instanceCopy();
    }

    /**
     * Rolls back an edit session. It rewinds the step stack to the saved pointer and passes the
     * saved size to removeSubList. It then rebuilds the info from the snapshot, re-applies it to
     * every view and reloads masks whose paths changed.
     */
    private void restoreSnapshot() {
        Set<Integer> stickers = new HashSet<>();
        StepStacker<FuncStep> stacker = getStepStacker();
        // Rewinding happens only when the current step carries round info. In that case the first
        // sticker's id is kept, so the snapshot item for that sticker survives
        // rebuildStickerInfos. Otherwise the id set stays empty and the rebuilt info has no items.
        if (stacker.getCurrent() != null && stacker.getCurrent().round != null && stacker.getCurrent().round.editInfo != null) {
            stacker.movePointer(stepState[0]);
            stacker.removeSubList(stepState[1]);
            if (getFirstSticker() != null) {
                stickers.add(getFirstSticker().getId()); //回滚第一个Sticker（取消编辑）
            }
        }
        rebuildStickerInfos(stickers);
        applyStickerInfos();
        refreshStickerMasks();
    }

    /**
     * Removes the first view and its item info, then refreshes textures unconditionally. This
     * keeps the filter's index map in step with the view list even when no view was removed.
     */
    private void removeFirstSticker() {
        List<StickerView2> stickers = stickerView.getStickerViewList();
        if (stickers != null && stickers.size() > 0) {
            StickerView2 stickerView2 = stickers.get(0);
            int id = stickerView.getStickerId(stickerView2);
            stickerView.removeSticker(stickerView2);
            deleteStickerInfo(id);
            resetEditState();
        }
        refreshStickerState(true, true);
    }

    /**
     * Copies the selected view's current state into its StickerItemInfo. It does nothing unless
     * the view has verts, a menu is selected and an item with that id already exists, so it never
     * adds items; addStickerInfo and saveStickerInfo do that.
     */
    private void commitStickerInfo() {
        RoundStickerInfo info = getStickerInfo();
        int id = stickerView.getSelectedStickerId();
        StickerView2 view = stickerView.getSelectedSticker();
        if (info == null || view == null || view.verts == null || selectedMenu == null) return;
        if (info.getStickerItemInfo(id) == null) return;
        info.updateStickerItemInfo(id, view.getStickerItemInfo());
    }

    /**
     * Turns off the guide lines and the blur and radius previews shown while a bar is dragged,
     * then redraws both the sticker and the layer.
     */
    private void clearSelectedFlags() {
        StickerView2 stickerView = this.stickerView.getSelectedSticker();
        if (stickerView != null) {
            stickerView.showVerticalGuide = false;
            stickerView.showHorizontalGuide = false;
            this.stickerView.blurVisible = false;
            this.stickerView.radiusPreviewVisible = false;
            stickerView.invalidate();
            this.stickerView.invalidate();
        }
    }

    /**
     * The reverse of commitStickerInfo: it pushes the stored item info back into the selected
     * view. Undo and redo call it after restoring the round.
     */
    private void applySelectedInfo() {
        RoundStickerInfo info = getStickerInfo();
        int id = this.stickerView.getSelectedStickerId();
        StickerView2 view = this.stickerView.getSelectedSticker();
        if (info == null || view == null || view.verts == null || selectedMenu == null) return;
        if (info.getStickerItemInfo(id) == null) return;
        view.applyInfo(info.getStickerItemInfo(id));
    }

    /**
     * Returns false for VIP users and when no round is current (id -1). Otherwise it returns true
     * as soon as any sticker placed in another round has pro == 1.
     */
    private boolean checkNeedUnlock() {
        if (BillingManager.getInstance().isVip()) {
            return false;
        }
        if (getCurrentId() == -1) {
            return false;
        }
        List<StickerBean> allStickers = collectStickerBeans();
        for (StickerBean bean : allStickers) {
            if (bean == null) continue;
            if (bean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    private void showAdjustBar() {
        super.addSeekBarToLayout(mainSeekBar);
    }

    /**
     * Selects the first sticker if it is not already selected and rebuilds its paints. This runs
     * when the user taps the sticker that is already chosen in the list.
     */
    private void activateFirstSticker() {
        StickerView2 stickerView = getFirstSticker();
        if (stickerView != null) {
            if (!stickerView.isSelected()) {
                stickerView.setSelected(true);
            }
            stickerView.setupPaints();
        }
    }

    /**
     * Mask drawing is on only for menu 2265. For that menu, AttachableMenu state 0 sets the view's
     * eraser flag. The matching radius and blur are then re-applied with the layer's own stored
     * values, eraser values when erasing and paint values otherwise.
     */
    private void updateStickerMask() {
        StickerView2 selectedView = stickerView.getSelectedSticker();
        if (selectedView == null) return;
        selectedView.setDrawMask(selectedMenu.id == 2265);
        if (selectedMenu.id == 2265) {
            selectedView.eraser = ((AttachableMenu) selectedMenu).state == 0;
            if (isEraseSelected()) {
                stickerView.setEraserRadius(true, stickerView.eraserRadius);
                stickerView.setEraserBlur(false, stickerView.eraserBlur);
            } else {
                stickerView.setPaintRadius(true, stickerView.paintRadius);
                stickerView.setPaintBlur(false, stickerView.paintBlur);
            }
        }
    }

    private void hideAdjustBar() {
        super.removeSeekBar(mainSeekBar);
    }

    /**
     * Applies each view's own item info, looked up by the view's id. Views without verts or
     * without a stored item are skipped, as is every view while no menu is selected.
     */
    private void applyStickerInfos() {
        for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
            RoundStickerInfo info = getStickerInfo();
            StickerView2 view = stickerView.getStickerViewList().get(i);
            if (info == null || view == null || view.verts == null || selectedMenu == null) continue;
            if (info.getStickerItemInfo(view.getId()) == null) continue;
            view.applyInfo(info.getStickerItemInfo(view.getId()));
        }
    }

    /**
     * Sets the brighten bar from the bean's intensityPro, not from the stored item's brighten
     * value that syncSeekBars uses.
     */
    private void syncIntensitySeekBar() {
        StickerView2 stickerView = this.stickerView.getSelectedSticker();
        if (stickerView != null && stickerView.stickerBean != null) {
            getBinding().sbStickerBrighten.setProgress(stickerView.stickerBean.intensityPro);
        }
    }

    /**
     * Reloads the mask bitmap for each view whose stored mask path differs from the one it shows.
     * Only the callback for the last index triggers a texture refresh, and it does so
     * synchronously when the last view's path already matches.
     */
    private void refreshStickerMasks() {
        for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
            RoundStickerInfo info = getStickerInfo();
            StickerView2 view = stickerView.getStickerViewList().get(i);
            if (view == null) continue;
            StickerItemInfo stickerItemInfo = info.getStickerItemInfo(view.getId());
            if (stickerItemInfo == null) continue;
            if (!TextUtils.equals(stickerItemInfo.maskFilePath, view.maskFilePath)) {
                // The loop index is captured so the asynchronous callback can tell whether it
                // belongs to the last view.
                int index = i;
                BitmapCache.loadBitmapAsync(stickerItemInfo.maskFilePath, (path, bitmap) -> {
                    // The panel may have been hidden while the bitmap loaded. In that case the
                    // view is not updated.
                    if (!StickerEditPanel.this.isVisible()) return;
                    view.maskFilePath = stickerItemInfo.maskFilePath;
                    getStickerFilter().updateStickerBitmap(stickerItemInfo, bitmap, () -> ThreadUtils.runOnMainThread(() -> {
                        // For three views this only fires for index 2. A mask that finishes
                        // loading for index 0 after that does not trigger a refresh of its own.
                        if (index == stickerView.getStickerViewList().size() - 1) {
                            refreshStickerState(true, true);
                        }
                    }));
                });
            } else {
                if (i == stickerView.getStickerViewList().size() - 1) {
                    refreshStickerState(true, true);
                }
            }
        }
    }

    /**
     * Single-sticker version of refreshStickerMasks. A missing item or view still refreshes
     * textures. A changed mask path is loaded behind the loading dialog and then uploaded with a
     * full index rebuild. An unchanged path only uploads the canvases again.
     */
    private void refreshSelectedMask() {
        RoundStickerInfo info = getStickerInfo();
        StickerItemInfo stickerItemInfo = info.getStickerItemInfo(stickerView.getSelectedStickerId());
        StickerView2 selectedView = stickerView.getSelectedSticker();
        if (stickerItemInfo == null || selectedView == null) {
            refreshStickerState(true, true);
            return;
        }
        if (!TextUtils.equals(stickerItemInfo.maskFilePath, selectedView.maskFilePath)) {
            showLoadingDialog(true);
            BitmapCache.loadBitmapAsync(stickerItemInfo.maskFilePath, (path, bitmap) -> ThreadUtils.runOnMainThread(() -> {
                showLoadingDialog(false);
                if (!StickerEditPanel.this.isVisible()) return;
                selectedView.maskFilePath = stickerItemInfo.maskFilePath;
                getStickerFilter().updateStickerBitmap(stickerItemInfo, bitmap, () -> ThreadUtils.runOnMainThread(() -> refreshStickerState(true, true)));
            }));
        } else {
            refreshStickerState(true, false);
        }
    }

    /**
     * Only asks the sticker filter to clear. onShown and onHidden both call it.
     */
    private void saveRound() {
        getStickerFilter().requestClear();
    }

    /**
     * Uploads the selected view's canvas bitmap as the texture for its slot and stores the
     * returned index under the view id. It runs inside runOnGl from onPointUpdate, so the upload
     * happens on the GL thread.
     */
    private void recordSelectedStickerIndex() {
        final int selectedStickerIndex = this.stickerView.getSelectedStickerIndex();
        final StickerView2 stickerView = this.stickerView.getSelectedSticker();
        if (selectedStickerIndex >= 0 && stickerView != null) {
            int index = TextureRenderer.uploadBitmap(stickerView.getCanvasBitmap(), selectedStickerIndex);
            this.getStickerFilter().indexMap.put(stickerView.getId(), index);
        }
    }

    /**
     * Recomputes needUnlock, forcing it to false while editing, and asks the activity to update
     * its pro popup, which can read isBlocking.
     */
    private void refreshProState() {
        this.needUnlock = this.checkNeedUnlock();
        if (this.editing) {
            this.needUnlock = false;
        }
        this.activity.updateProPopup();
    }

    /**
     * Moves every bar to the selected item's stored values. For example blend 0.6 becomes 60, and
     * colorTemperature 0.75 becomes 0.75 * 200 - 100 = 50, the inverse of setSizeValue. Blur and
     * size read the layer's eraser or paint values, depending on isEraseSelected.
     */
    private void syncSeekBars() {
        if (stickerView == null) return;
        RoundStickerInfo info = getStickerInfo();
        int id = stickerView.getSelectedStickerId();
        StickerView2 view = stickerView.getSelectedSticker();
        if (info == null || view == null || view.verts == null || selectedMenu == null) return;
        if (info.getStickerItemInfo(id) == null) return;
        StickerItemInfo item = info.getStickerItemInfo(id);

        mainSeekBar.setProgress((int) (item.blend * 100.0F));
        getBinding().sbStickerEdiBlend.setProgress((int) (item.blend * 100.0F));
        getBinding().sbStickerBrighten.setProgress((int) (item.brighten * 100.0F));
        getBinding().sbStickerColorTemperature.setProgress((int) (item.colorTemperature * 200.0F - 100.0F));
        getBinding().sbStickerHue.setProgress((int) (item.hue * 200.0F - 100.0F));

        float blur = isEraseSelected() ? stickerView.eraserBlur : stickerView.paintBlur;
        getBinding().sbStickerBlur.setProgress((int) (blur * 100.0F));

        float scale = isEraseSelected() ? stickerView.eraserRadius : stickerView.paintRadius;
        // Maps the radius linearly from STICKER_MIN to STICKER_MAX onto 0 to 100, the inverse of
        // applyScaleProgress. A radius halfway between the bounds gives 50.
        getBinding().sbStickerEraser.setProgress((int) ((scale - EditConst.STICKER_MIN) / (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * 100.0F));
    }

    /**
     * The main bar is created once and kept across shows. Every bar shares seekBarListener, which
     * tells them apart by identity.
     */
    private void initSeekBars() {
        if (mainSeekBar == null) {
            mainSeekBar = new AdjustSeekBar(activity, null, false, true);  //混合
        }
        resetSeekBarProgress();
        mainSeekBar.setSeekBarListener(seekBarListener);

        getBinding().sbStickerEdiBlend.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEdiBlend.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEdiBlend.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerBrighten.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBrighten.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBrighten.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerColorTemperature.setSeekBarListener(seekBarListener);
        getBinding().sbStickerColorTemperature.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerColorTemperature.setTrackDrawable(R.drawable.drawable_temp_color_seek_bar);

        getBinding().sbStickerHue.setSeekBarListener(seekBarListener);
        getBinding().sbStickerHue.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerHue.setTrackDrawable(R.drawable.drawable_hue_color_seek_bar);

        getBinding().sbStickerBlur.setSeekBarListener(seekBarListener);
        getBinding().sbStickerBlur.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerBlur.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbStickerEraser.setSeekBarListener(seekBarListener);
        getBinding().sbStickerEraser.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbStickerEraser.setProgressTvColor(Color.parseColor("#5272FD"));

        updateSeekBarVisibility();
    }

    /**
     * Creates the overlay once, with the preview's height, and adds it to the activity frame.
     * onHidden nulls the field again, so the next onShown builds a fresh layer.
     */
    private void ensureStickerView() {
        if (stickerView == null) {
            int h = previewController.getPreviewHeight();
            stickerView = new StickerLayer(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            stickerView.setVisibility(View.VISIBLE);
            stickerView.setTransformHelper(activity.getTouchHandler());
            stickerView.setOnStickerListener(stickerEventListener);
            stickerView.setOnDrawControlListener(drawControlListener);
            activity.getFrame().addView(stickerView, params);
        }
    }

    private void initStickerLists() {
        // Wires both lists and their listeners. The adapters get data later from
        // loadStickerGroups.
        stickerAdapter = new StickerAdapter();

        groupAdapter = new TextOptionAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup option) {
                return option.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setSelectedPosition(ScreenUtils.dpToPx(2.0F));
        groupAdapter.setScale(1.2f);
        // Turns off change animations so that changing the selected tab does not cross-fade the
        // row.
        RecyclerView.ItemAnimator animator = getBinding().rvStickerTab.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        stickerAdapter.setListener(stickerSelectListener);
        groupAdapter.setOnItemSelectListener(groupSelectListener);

        getBinding().rvStickerMenus.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // The midpoint of the visible range decides which group tab to highlight. With
                    // items 4 to 10 visible, item 7's group is picked. This runs on every scroll
                    // state change.
                    int pos = (linearLayoutManager.findLastVisibleItemPosition() + linearLayoutManager.findFirstVisibleItemPosition()) / 2;
                    StickerGroup group = stickerAdapter.getGroupAt(pos);
                    scrollToGroupFor(group);
                }
            }
        });
    }

    private void initViews() {
        // The order must match EditMode: index 0 is STICKER and index 1 is EDIT.
        tabViews = Arrays.asList(new View[]{getBinding().clStickerPanel, getBinding().llStickerEdit});

        // The abs title is set first and is replaced only for PECTORALS.
        getBinding().tvTitle.setText(R.string.menu_abs);
        if (this.bodyPart == StickerConfigs.StickerType.PECTORALS) {
            getBinding().tvTitle.setText(R.string.menu_pectorals);
        }
        initPanels();
        initSeekBars();
    }

    /**
     * True only when menu 2265 is selected and its AttachableMenu state is 0. Any other state of
     * that menu counts as painting.
     */
    private boolean isEraseSelected() {
        return selectedMenu != null && selectedMenu.id == 2265 && ((AttachableMenu) selectedMenu).state == 0;
    }

    private boolean isMaskMenuSelected() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    private boolean isStickerMode() {
        return mode == EditMode.STICKER;
    }

    private boolean isEditMode() {
        return mode == EditMode.EDIT;
    }

    /**
     * Collects the beans of the current round's item infos. It returns an empty list when the
     * round has no info and never creates one, unlike getStickerInfo.
     */
    private List<StickerBean> getRoundStickers() {
        List<StickerBean> stickers = new ArrayList<>();
        RoundStickerInfo info = getEditRound().editInfo;
        if (info == null || info.stickerItemInfos == null) return stickers;
        for (StickerItemInfo stickerItemInfo : info.stickerItemInfos) {
            stickers.add(stickerItemInfo.stickerBean);
        }
        return stickers;
    }

    /**
     * Pushes a step holding a copy of the pooled round for the current id, then refreshes the undo
     * and redo buttons. When the pool has no such round, the step holds null, and applying it
     * later resets the edit round.
     */
    private void pushCurrentStep() {
        Log.e("qwe123456", "pushStepToStacker: ");
        EditRound<RoundStickerInfo> round = null;
        StickerConfigs.StickerType abs = StickerConfigs.StickerType.ABS;
        if (bodyPart == abs) {
            round = RoundPool.getInstance().findAbsRound(getCurrentId());
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            round = RoundPool.getInstance().findPectoralsRound(getCurrentId());
        }
        // The step keeps instanceCopy() of the round rather than the pooled object itself.
        round = round == null ? null : round.instanceCopy();
        FuncStep step = new FuncStep(getEditType(), round, EditStatus.selectedFace);
        this.getStepStacker().push(step);
        this.updateUndoRedo();
    }

    /**
     * Removes every view from the overlay but leaves the round's sticker info untouched.
     */
    private void clearAllStickers() {
        if (this.stickerView != null) {
            this.stickerView.clearStickers();
        }
        this.updateUndoRedo();
    }

    private void scrollGroupsToStart() {
        // Scrolls the sticker list, not the group tabs, back to its first item.
        getBinding().rvStickerMenus.scrollToPosition(0);

    }

    /**
     * Sends the done event for the body part. It then sends one event per bean in the current
     * round, named from the bean's group and display name, and a summary event when the round has
     * any sticker.
     */
    private void reportDoneEvents() {
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_abs_done", "1.1");
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_chest_done", "1.1");
        }
        List<StickerBean> list = getRoundStickers();
        for (StickerBean bean : list) {
            if (bean == null) continue;
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_abs_donewith_" + bean.groupName + "_" + bean.displayName, "1.1");
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_chest_donewith_" + bean.groupName + "_" + bean.displayName, "1.1");
            }
        }
        if (list.size() > 0) {
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_abs_donewithedit", "1.1");
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_chest_donewithedit", "1.1");
            }
        }
    }

    /**
     * Reports every sticker bean from the other rounds of this body part, then a summary event if
     * there was at least one. The round being edited is not included, because collectStickerBeans
     * skips it.
     */
    private void reportSaveEvents() {
        List<StickerBean> allStickers = collectStickerBeans();
        for (StickerBean bean : allStickers) {
            if (bean == null) continue;
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                String event_done = "p_savewith_body_abs";
                EventReporter.reportPlainEvent("manlook_gp_photo", event_done + "_" + bean.groupName + "_" + bean.displayName, "1.1");
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                String event_done = "p_savewith_body_chest";
                EventReporter.reportPlainEvent("manlook_gp_photo", event_done + "_" + bean.groupName + "_" + bean.displayName, "1.1");
            }


        }

        if (allStickers.size() > 0) {
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                String event_done = "p_savewith_body_abs";
                EventReporter.reportPlainEvent("manlook_gp_photo", event_done, "1.1");
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                String event_done = "p_savewith_body_chest";
                EventReporter.reportPlainEvent("manlook_gp_photo", event_done, "1.1");
            }

        }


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

    @Override
    protected boolean canUndo() {
        return getStepStacker() != null;
    }

    @Override
    protected void onExtraClick() {
        // Opens the tutorial that matches the body part.
        super.onExtraClick();
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            activity.openTutorial(Tutorials.ABS);
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            activity.openTutorial(Tutorials.PECTORALS);
        }

    }

    @Override
    protected void onBeforeCancel() {
        // Sends only the back event for the body part, after the base class handling.
        super.onBeforeCancel();
        if (bodyPart == StickerConfigs.StickerType.ABS) {

            String event_back = "p_body_abs_back";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_back, "1.1");
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {

            String event_back = "p_body_chest_back";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_back, "1.1");
        }

    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportDoneEvents();
    }

    @Override
    protected void updateUndoRedo() {
        StepStacker<FuncStep> stepStacker = getStepStacker();
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    protected PanelEditStickerBinding getBinding() {
        return (PanelEditStickerBinding) binding;
    }

    /**
     * Leaves edit mode and discards its changes by restoring the snapshot. It then returns to the
     * first menu and re-syncs the bars from the restored info.
     */
    public void cancelEdit() {
        this.restoreSnapshot();
        this.stickerView.setEditMode(false);
        this.setMode(EditMode.STICKER);
        this.menuAdapter.callSelectPosition(0);
        this.syncSeekBars();
        this.updateUndoRedo();
    }

    /**
     * Leaves edit mode and keeps every step pushed while editing. It differs from cancelEdit only
     * in skipping restoreSnapshot and in sending a done event.
     */
    public void confirmEdit() {
        this.stickerView.setEditMode(false);
        this.setMode(EditMode.STICKER);
        this.menuAdapter.callSelectPosition(0);
        this.syncSeekBars();
        this.updateUndoRedo();
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            String event_done = "p_abs_secondsubpage_donewithedit";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_done, "1.1");
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            String event_done = "p_chest_secondsubpage_donewithedit";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_done, "1.1");
        }

    }

    /**
     * ABS uses the abs renderer, and every other value, PECTORALS included, uses the pectorals
     * renderer.
     */
    public StickerFilter getStickerFilter() {
        if (this.bodyPart == StickerConfigs.StickerType.ABS) {
            return multiRenderer.getAbsRenderer();
        } else if (this.bodyPart == StickerConfigs.StickerType.PECTORALS) {
            return multiRenderer.getPectoralsRenderer();
        } else {
            return multiRenderer.getPectoralsRenderer();
        }
    }

    /**
     * Sums the sticker counts of the groups before the target, matched by name, to get the list
     * position of its first sticker. With groups of 5 and 8 stickers before it, the result is 13.
     * A name not found returns the total of all groups.
     */
    public int getGroupOffset(StickerGroup targetGroup) {
        int x = 0;
        for (StickerGroup group : stickerGroups) {
            if (group.name.equals(targetGroup.name)) break;
            x += group.getStickers().size();
        }
        return x;
    }

    /**
     * Returns null when the layer is missing or has no views. Callers treat the first view as the
     * sticker being edited.
     */
    public StickerView2 getFirstSticker() {
        if (stickerView == null) {
            return null;
        }
        if (stickerView.getStickerViewList() == null || stickerView.getStickerViewList().size() == 0) {
            return null;
        }
        return stickerView.getStickerViewList().get(0);
    }

    @Override
    public void onReset() {
        invalidateSelectedSticker();
    }

    private void setStickerVisible(boolean visible) {
        // Skipped when the layer is gone or the activity has closed.
        if (stickerView != null && !isActivityGone()) {
            stickerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps 0 to 100 linearly onto STICKER_MIN to STICKER_MAX, so 50 gives the midpoint. The value
     * goes to the eraser radius when erasing and to the paint radius otherwise.
     */
    private void applyScaleProgress(int progress) {
        float scale_value = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * progress / 100.0f;
        if (isEraseSelected()) {
            stickerView.setEraserRadius(false, scale_value);
        } else {
            stickerView.setPaintRadius(false, scale_value);
        }
    }

    /**
     * Drops the item whose id matches from the current round's info.
     */
    private void deleteStickerInfo(int id) {
        getStickerInfo().deleteStickerItemInfo(id);
    }

    /**
     * Highlights tab pos and scrolls it so its centre sits half a screen minus 70dp from the left.
     * For example, on a 1080px-wide screen at density 3 with a 200px-wide tab, the offset is 540 -
     * 210 - 100 = 230. getChildAt indexes only attached children, so a null child contributes no
     * width.
     */
    private void scrollToGroup(int pos) {
        groupAdapter.changeSelectPosition(pos);
        View target = getBinding().rvStickerTab.getChildAt(pos);
        // A pos of -1 with no child means no group matched. The tabs are then scrolled back to the
        // start.
        if (target == null && pos == -1) {
            //都不选中
            groupLayoutManager.scrollToPosition(0);
        } else {
            int dp70 = ScreenUtils.dpToPx(70.0F);
            int half_screen = ScreenUtils.getScreenWidth() / 2 - dp70;
            groupLayoutManager.scrollToPositionWithOffset(pos, (int) (half_screen - (target == null ? 0 : target.getWidth() / 2f)));
        }

    }

    @Override
    protected void prepareForId(int id) {
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            RoundPool.getInstance().deleteAbsRound(id);
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            RoundPool.getInstance().deletePectoralsRound(id);
        }

    }

    @Override
    public void onHide() {
        super.onHide();
        // Save events are sent only when the view exists, since the panel may be hidden before it
        // was ever built.
        if (this.isViewCreated()) {
            this.reportSaveEvents();
        }
    }

    @Override
    protected void onViewCreated() {
        // Builds the views, then starts the background group load.
        super.onViewCreated();
        this.initViews();
        this.loadStickerGroups();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        hideAdjustBar();
        clearAllStickers();
        saveRound();
        getStickerFilter().setEnabled(false);
        this.menuAdapter.callSelectPosition(0);
        this.scrollToGroup(0);
        this.refreshProState();
        getStickerFilter().runOnGl(() -> {
            getStickerFilter().release();
            this.multiRenderer.getToneRenderer().release();
            ThreadUtils.runOnMainThread(() -> {
                this.activity.getFrame().removeView(this.stickerView);
                this.stickerView = null;
            });
        });
        setStickerVisible(false);
        BitmapCache.clearCache();
        // Fresh zeros, so a later restoreSnapshot cannot use positions from an earlier session.
        stepState = new int[]{0, 0};
        // Called on the main thread right after queueing the GL release above.
        getStickerFilter().recycle();
    }

    @Override
    protected void onShown() {
        super.onShown();
        saveRound();
        showAdjustBar();
        ensureStickerView();
        // No transition on first show. The mode may already be STICKER, in which case switchMode
        // returns before touching the tabs or button listeners.
        switchMode(EditMode.STICKER, false);
        setStickerVisible(true);
        stickerView.resetRadii();
        getStickerFilter().setEnabled(true);
        showTutorialHint();
        updateSeekBarVisibility();
        this.menuAdapter.callSelectPosition(0);
        this.scrollToGroup(0);
        this.scrollGroupsToStart();
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            showTutorialOnce(Tutorials.ABS);
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            showTutorialOnce(Tutorials.PECTORALS);
        }
        pushCurrentStep();
    }

    @Override
    protected void onShowStart() {
        super.onShowStart();
        if (stickerAdapter != null) {
            stickerAdapter.setSelectedSticker((StickerBean) null);
        }
        StickerConfigs.setCurrentType(bodyPart);
    }

    @Override
    public void onUndo() {
        super.onUndo();
        applyFuncStep(getStepStacker().next());
        updateUndoRedo();
        updateSeekBarVisibility();
        syncSeekBars();
        applySelectedInfo();
        refreshSelectedMask();
        refreshProState();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        applyFuncStep(getStepStacker().prev());
        updateUndoRedo();
        updateSeekBarVisibility();
        syncSeekBars();
        applySelectedInfo();
        refreshSelectedMask();
        refreshProState();
    }

    /**
     * Blocks cancel and done while a mask bitmap is being fetched and saved.
     */
    private void setButtonsEnabled(boolean enabled) {
        getBinding().ivBtnCancel.setEnabled(enabled);
        getBinding().ivBtnDone.setEnabled(enabled);
    }

    @Override
    protected EditRound<RoundStickerInfo> createRound(int id) {
        EditRound<RoundStickerInfo> round = new EditRound<>(id);
        round.editInfo = new RoundStickerInfo(id);
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            RoundPool.getInstance().addAbsRound(round);
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            RoundPool.getInstance().addPectoralsRound(round);
        }
        return round;
    }

    @Override
    public boolean isBlocking() {
        return needUnlock;
    }

    @Override
    public int getEditType() {
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            return 44;
        }
        return 45;
    }

    /**
     * Maps bar progress -100 to 100 onto colorTemperature 0 to 1. For example, -100 gives 0, 0
     * gives 0.5 and 100 gives 1.
     */
    private void setSizeValue(StickerView2 stickerView, int progress) {
        stickerView.colorTemperature = (progress + 100) / 200f;
    }

    /**
     * Writes brighten as progress / 100, so 30 gives 0.3.
     */
    private void setColorTempValue(StickerView2 stickerView, int progress) {
        stickerView.brighten = progress / 100f;
    }

    /**
     * Maps -100 to 100 onto hue 0 to 1, the same way as setSizeValue.
     */
    private void setContrastValue(StickerView2 stickerView, int progress) {
        stickerView.hue = (progress + 100) / 200f;
    }

    /**
     * Writes blend as progress / 100. It is used for both the main bar and sbStickerEdiBlend.
     */
    private void setSaturationValue(StickerView2 stickerView, int progress) {
        stickerView.blend = progress / 100f;
    }

    /**
     * Sets the eraser or paint blur to progress / 100 on the layer, depending on isEraseSelected.
     */
    private void applyOpacity(int progress) {
        if (isEraseSelected()) {
            stickerView.setEraserBlur(true, progress / 100f);
        } else {
            stickerView.setPaintBlur(true, progress / 100f);
        }
    }

    @Override
    public void onSaveState() {
        // Returns before the view is created, since stickerAdapter does not exist yet.
        if (!this.isViewCreated()) return;
        this.refreshProState();
        this.stickerAdapter.notifyDataSetChanged();
    }

    private void saveMaskBitmap(Bitmap bitmap) {
        // After the bitmap is saved, the main thread recycles it and records the new path on both
        // the item and the selected view. It pushes an undo step and re-applies the info, then
        // re-enables the buttons and hides the dialog.
        BitmapCache.saveBitmapAsync(bitmap, (path, bitmapReleased) -> ThreadUtils.runOnMainThread(() -> {
            ImageUtils.recycleBitmap(bitmapReleased);
            getStickerFilter().setInvertMask(false);
            int id = stickerView.getSelectedStickerId();
            StickerItemInfo item = getStickerInfo().getStickerItemInfo(id);
            // The item or panel may be gone by the time the save completes. These returns skip the
            // recording.
            if (item == null) return;
            if (!StickerEditPanel.this.isVisible()) return;
            item.maskFilePath = path;
            pushCurrentStep();
            applySelectedInfo();
            stickerView.getSelectedSticker().maskFilePath = path;
            setButtonsEnabled(true);
            showLoadingDialog(false);
            notifyParent();
        }));
    }

    /**
     * Finds the bean's group by name, records it as recent when it is marked newPack, and
     * highlights its tab. Only the first group with that name is used.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOfSticker(StickerBean bean) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            StickerGroup sticker = stickerGroups.get(i);
            if (sticker.name.equals(bean.groupName)) {
                StickerGroup stickerGroup = stickerGroups.get(i);
                if (stickerGroup != null) {
                    if (stickerGroup.newPack) {
                        RecentPackStore.pushRecent(stickerGroup.type, stickerGroup.name);
                    }
                    groupAdapter.notifyDataSetChanged();
                    scrollToGroupFor(stickerGroup);
                }
                return;
            }
        }
    }

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent) {
        return PanelEditStickerBinding.inflate(inflater, parent, false);
    }

    private void refreshStickerState(boolean instant, boolean sync) {
        // Throttled ticks are dropped unless the caller asks for an instant refresh. Drag-time bar
        // changes pass false, so they may skip frames.
        if (FrameTimer.isTickThrottled() && !instant) {
            return;
        }
        getStickerFilter().runOnGlLast(() -> {
            if (stickerView == null) {
                return;
            }
            // The id-to-texture map is rebuilt when sync is requested or when its size no longer
            // matches the number of views, for example after a delete.
            if (sync || getStickerFilter().indexMap.size() != stickerView.getStickerViewList().size()) {
                Map<Integer, Integer> indexMap = new HashMap<>();
                for (int i = 0; i < stickerView.getStickerViewList().size(); i++) {
                    StickerView2 view = stickerView.getStickerViewList().get(i);
                    int index = TextureRenderer.uploadBitmap(view.getCanvasBitmap(), i);
                    if (index != -1) {
                        indexMap.put(view.getId(), index);
                    }
                }
                // The map is installed only when every upload succeeded. If any upload returns -1,
                // the filter keeps its previous map.
                if (indexMap.size() == stickerView.getStickerViewList().size()) {
                    getStickerFilter().setIndexMap(indexMap);
                }
            }
        });
    }

    private void onGroupSelected(int pos, StickerGroup group, boolean clicked) {
        // A null group just moves the tab highlight.
        if (group == null) {
            scrollToGroup(pos);
            return;
        }
        // Only a user click on a newPack group records it as recent.
        if (group.newPack && clicked) {
            RecentPackStore.pushRecent(group.type, group.name);
        }
        scrollToGroupFor(group);
        stickerAdapter.selectedGroup = group;
        int offset = getGroupOffset(group);
        // Puts the group's first sticker at the left edge of the sticker list.
        stickerLayoutManager.scrollToPositionWithOffset(offset, 0);
        updateSeekBarVisibility();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getStickerFilter().setEnabled(false);
            stickerView.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            getStickerFilter().setEnabled(true);
            stickerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only downloaded beans are applied. If a view exists, its bean is replaced and the filter
     * cleared. Otherwise a new view is added, so the layer keeps a single sticker this way.
     */
    private void applyStickerBean(StickerBean bean) {
        if (bean == null || bean.downloadState != DownloadState.SUCCESS || multiRenderer == null || stickerView == null)
            return;
        if (stickerAdapter != null) {
            stickerAdapter.setSelectedSticker(bean);
        }
        // Centres the chosen item. For example, on a 1080px-wide screen at density 3 the offset is
        // 540 - 75 = 465px.
        stickerLayoutManager.scrollToPositionWithOffset(stickerAdapter.items.indexOf(bean), (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F)));
        selectGroupOfSticker(bean);
        updateSeekBarVisibility();
        if (stickerView.getStickerViewList().size() > 0) {
            getStickerFilter().requestClear();
            stickerView.updateFirstSticker(bean);
        } else {
            stickerView.addSticker(bean);
        }
        syncIntensitySeekBar();
        refreshProState();
    }

    public void onDownloadStateChanged(DownloadState state, StickerBean bean) {
        // Ignores beans no longer in the list, and any change after the panel or activity is gone.
        if (bean == null || state == null || !stickerAdapter.items.contains(bean) || !isVisible() || activity.isGone())
            return;

        // The new state is stored on the bean so the row redraws with it and a later click takes
        // the right branch.
        bean.downloadState = state;
        refreshItem(bean);
        if (state == DownloadState.SUCCESS) {
            applyStickerBean(bean);
        } else if (state == DownloadState.FAIL) {
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * Applies the requested flips to the selected view and stores the result. It then re-uploads
     * the canvases without a full index rebuild and pushes an undo step.
     */
    private void applyStickerAction(boolean flipVertical, boolean flipHorizontal) {
        StickerView2 selectedStickerView2 = stickerView.getSelectedSticker();
        if (selectedMenu == null || selectedStickerView2 == null) {
            return;
        }
        if (flipVertical) {
            selectedStickerView2.toggleVerticalFlip();
        }
        if (flipHorizontal) {
            selectedStickerView2.toggleHorizontalFlip();
        }
        commitStickerInfo();
        refreshStickerState(true, false);
        pushCurrentStep();
    }

    /**
     * Reports the click, then either opens the paywall or acts on the bean's download state.
     */
    private void onStickerClicked(StickerBean bean) {
        if (bean == null) return;
        if (bodyPart == StickerConfigs.StickerType.ABS) {

            String event_click = "p_body_abs_click";
            EventReporter.reportVersionEvent("manlook_gp_photo", event_click + "_" + bean.groupName + "_" + bean.displayName, "1.1");
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {

            String event_click = "p_body_chest_click";
            EventReporter.reportVersionEvent("manlook_gp_photo", event_click + "_" + bean.groupName + "_" + bean.displayName, "1.1");
        }


        // A pro bean for a non-VIP user stops here with the billing and paywall screens, unless
        // the activity reports isUsingModel.
        if (bean.proBean() && !BillingManager.getInstance().isVip() && !activity.isUsingModel()) {
            activity.openBillingFor(8);

            if (bodyPart == StickerConfigs.StickerType.ABS) {

                String event_paypage = "p_paypage_abs";
                EventReporter.reportVersionEvent("manlook_gp_photo", event_paypage, "1.1");
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {

                String event_paypage = "p_paypage_chest";
                EventReporter.reportVersionEvent("manlook_gp_photo", event_paypage, "1.1");
            }


            PaywallManager.getInstance().openPaywall(bean.displayName);
            return;
        }
        // A bean still downloading is ignored and a downloaded one is applied. A failed one starts
        // a new download whose result returns through onDownloadStateChanged on the main thread.
        // Other states do nothing.
        if (bean.downloadState == DownloadState.ING) {
            return;
        } else if (bean.downloadState == DownloadState.SUCCESS) {
            applyStickerBean(bean);
        } else if (bean.downloadState == DownloadState.FAIL) {
            StickerConfigs.downloadMaterial(bean, (id, bytes, total, state) -> ThreadUtils.runOnMainThread(() -> onDownloadStateChanged(state, bean)));
            int p = stickerAdapter.items.indexOf(bean);
            stickerAdapter.notifyItemChanged(p);
        }
    }

    /**
     * Highlights the tab whose name matches, or clears the highlight with -1 when none does.
     */
    private void scrollToGroupFor(StickerGroup targetGroup) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            StickerGroup group = stickerGroups.get(i);
            if (group.name.equals(targetGroup.name)) {
                scrollToGroup(i);
                return;
            }
        }
        scrollToGroup(-1);
    }

    /**
     * Replaces all item infos with this view's info, so the round holds exactly one sticker after
     * a bean change.
     */
    private void saveStickerInfo(StickerView2 stickerView2) {
        RoundStickerInfo info = getStickerInfo();
        StickerItemInfo itemInfo = stickerView2.getStickerItemInfo();
        info.stickerItemInfos.clear();
        info.stickerItemInfos.add(itemInfo);
        this.getStickerFilter().requestClear();
    }

    /**
     * Puts a copy of the step's round back into the pool and reloads the step's image when it has
     * one.
     */
    private void undoRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        EditRound round = step.round;
        if (round != null) {
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                RoundPool.getInstance().addAbsRound(round.instanceCopy());
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                RoundPool.getInstance().addPectoralsRound(round.instanceCopy());
            }

        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void setMode(EditMode target) {
        switchMode(target, true);
    }

    private void switchMode(EditMode target, boolean animation) {
        // The transition starts before the equality check, so even a call that changes nothing
        // begins one.
        if (animation) {
            androidx.transition.TransitionManager.beginDelayedTransition(getBinding().clStickerPanel);
        }
        if (mode == target) {
            return;
        }
        mode = target;
        // Shows only the tab whose index equals the target's ordinal.
        for (int i = 0; i < tabViews.size(); i++) {
            View tabView = tabViews.get(i);
            tabView.setVisibility(target.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        }
        // Edit mode reroutes cancel and done to cancelEdit and confirmEdit, and sticker mode
        // routes them back to onBackPressed and onTouchOutside. Both recompute the unlock state
        // after changing editing.
        if (isEditMode()) {
            mainSeekBar.setVisibility(View.INVISIBLE);
            getCancelView().setOnClickListener(v -> cancelEdit());
            getConfirmView().setOnClickListener(v -> confirmEdit());
            editing = true;
            refreshProState();
        } else if (isStickerMode()) {
            syncIntensitySeekBar();
            getCancelView().setOnClickListener((v) -> onBackPressed());
            getConfirmView().setOnClickListener((v) -> onTouchOutside());
            editing = false;
            refreshProState();
        }
    }

    /**
     * Loads the after-step's image or, when there is none, calls slideDown. It then removes the
     * before-step's round from the pool.
     */
    private void undoRestoreStepPair(RoundStep beforeStep, RoundStep afterStep) {
        if (afterStep != null && afterStep.roundImage != null) {
            RoundStep.RoundImage roundImage = afterStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (beforeStep.round != null) {
            if (bodyPart == StickerConfigs.StickerType.ABS) {
                RoundPool.getInstance().deleteAbsRound(beforeStep.round.id);
            } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                RoundPool.getInstance().deletePectoralsRound(beforeStep.round.id);
            }

        }
    }

    /**
     * Rebuilds the first view only when it is missing, has no info, or shows a bean whose name
     * differs from the target round's first bean. Otherwise the view is reused, and undo and redo
     * only re-apply its stored values.
     */
    private void restoreRoundInfo(EditRound<RoundStickerInfo> round) {
        boolean needExpected = false;
        StickerView2 stickerView2 = getFirstSticker();
        if (stickerView2 == null || stickerView2.getStickerItemInfo() == null) {
            needExpected = true;
        } else {
            stickerView2.setSelected(true);
            StickerBean oldBean = stickerView2.getStickerItemInfo().stickerBean;
            StickerItemInfo newItemInfo = null;
            StickerBean newBean = null;
            if (round.editInfo.stickerItemInfos.size() > 0) {
                newItemInfo = round.editInfo.stickerItemInfos.get(0);
                if (newItemInfo != null) {
                    newBean = newItemInfo.stickerBean;
                }
            }
            if (newBean == null || oldBean == null || !oldBean.name.equals(newBean.name) || getFirstSticker() == null) {
                needExpected = true;
            }
        }
        if (needExpected) {
            getStickerFilter().requestClear();
            StickerBean currentStickerBean = null;
            if (round.editInfo.stickerItemInfos.size() > 0) {
                StickerItemInfo stickerItemInfo = round.editInfo.stickerItemInfos.get(0);
                currentStickerBean = stickerItemInfo == null ? null : stickerItemInfo.stickerBean;
                // A missing view is created from the target's first item, and its info is added to
                // the current round before the textures are rebuilt.
                if (getFirstSticker() == null) {
                    stickerView.addStickerFromInfo(stickerItemInfo);
                    addStickerInfo(getFirstSticker());
                    refreshStickerState(true, true);
                }
            }
            if (currentStickerBean != null) {
                getFirstSticker().setStickerBean(currentStickerBean);
                commitStickerInfo();
            }
            stickerAdapter.setSelectedSticker(currentStickerBean);
            // Scrolls the list so the restored sticker is centred, the same offset
            // applyStickerBean uses.
            stickerLayoutManager.scrollToPositionWithOffset(stickerAdapter.indexOfSelected(), (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25.0F)));
        }
    }

    private void refreshItem(Object object) {
        // Objects not in the list are ignored.
        int pos = stickerAdapter.items.indexOf(object);
        if (pos >= 0) {
            stickerAdapter.notifyItemChanged(pos);
        }
    }

    private void addStickerInfo(StickerView2 view) {
        // Appends the view's info without checking for an existing item with the same id.
        RoundStickerInfo info = getStickerInfo();
        StickerItemInfo stickerItemInfo = view.getStickerItemInfo();
        info.stickerItemInfos.add(stickerItemInfo);
    }

    /* 以快照恢复贴纸信息，只保留 keepIds 中的贴纸 */
    private void rebuildStickerInfos(Set<Integer> keepIds) {
        // Keeps deep copies of only the snapshot items whose ids are in keepIds. Round-level
        // fields come from the snapshot, and the item list is replaced last. With keepIds {5} and
        // snapshot items 5 and 7, only item 5 remains.
        List<StickerItemInfo> presentItemInfos = new ArrayList<>();
        if (snapshotInfo != null) {
            for (int i = 0; i < snapshotInfo.stickerItemInfos.size(); i++) {
                if (keepIds.contains(snapshotInfo.stickerItemInfos.get(i).id))
                    presentItemInfos.add(snapshotInfo.stickerItemInfos.get(i).instanceCopy());
            }
        }
        RoundStickerInfo info = getStickerInfo();
        info.updateRoundStickerInfo(snapshotInfo);
        info.stickerItemInfos = presentItemInfos;
    }

    /**
     * Same step as pushCurrentStep, but tolerates a null stacker.
     */
    private void pushStep(StepStacker<FuncStep> stepStacker) {
        EditRound<RoundStickerInfo> round = null;
        StickerConfigs.StickerType abs = StickerConfigs.StickerType.ABS;
        if (bodyPart == abs) {
            round = RoundPool.getInstance().findAbsRound(getCurrentId());
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            round = RoundPool.getInstance().findPectoralsRound(getCurrentId());
        }

        round = round == null ? null : round.instanceCopy();
        FuncStep step = new FuncStep(getEditType(), round, EditStatus.selectedFace);
        if (stepStacker != null) {
            stepStacker.push(step);
            this.updateUndoRedo();
        }
    }

    @Override
    public void onStepsChanged(RoundStep before, RoundStep after) {
        super.onStepsChanged(before, after);
        // Only steps whose editType matches this panel are handled.
        boolean targetLayout = before.editType == getEditType();
        if (targetLayout) {
            undoRestoreStepPair(before, after);
            refreshProState();
        }
    }

    @Override
    public void onStepChanged(RoundStep step) {
        super.onStepChanged(step);
        // As in onStepsChanged, only matching steps are replayed.
        boolean targetLayout = step.editType == getEditType();
        if (targetLayout) {
            undoRoundStep(step);
            refreshProState();
        }
    }

    /**
     * A step without a round resets the edit round. A round with no items removes the first
     * sticker and clears the list selection. Otherwise a step for the same round is first copied
     * into the pool, then the views are restored from it.
     */
    private void applyFuncStep(FuncStep step) {
        if (step == null || step.round == null) {
            resetEditRound();
            return;
        }

        EditRound<RoundStickerInfo> currentRound = getEditRound();
        EditRound<RoundStickerInfo> targetRound = step.castEditRound();

        if (targetRound.editInfo.stickerItemInfos.size() == 0) {
            removeFirstSticker();
            this.stickerAdapter.setSelectedSticker((StickerBean) null);
            return;
        }

        if (currentRound.id == step.round.id) {
            syncRoundSticker(targetRound);
        }
        restoreRoundInfo(targetRound);
    }

    /**
     * Writes the step's values for the selected sticker, its filePath and a copy of its bean list
     * into the pooled round with that id. If the pool has no such round, nothing is written.
     */
    private void syncRoundSticker(EditRound<RoundStickerInfo> round) {
        EditRound<RoundStickerInfo> existingRound = null;
        StickerConfigs.StickerType abs = StickerConfigs.StickerType.ABS;
        if (bodyPart == abs) {
            existingRound = RoundPool.getInstance().findAbsRound(round.id);
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            existingRound = RoundPool.getInstance().findPectoralsRound(round.id);
        }

        if (existingRound == null) {
            return;
        }

        RoundStickerInfo info = round.editInfo.instanceCopy();
        int stickerId = stickerView.getSelectedStickerId();
        StickerItemInfo stickerInfo = info.getStickerItemInfo(stickerId);

        RoundStickerInfo existingInfo = existingRound.editInfo;
        existingInfo.updateStickerItemInfo(stickerId, stickerInfo);
        existingInfo.filePath = info.filePath;
        existingInfo.stickerBeanList = info.copySickerBeanList();
    }

    @Override
    public void onTextChanged(String newText) {
        if (bodyPart == StickerConfigs.StickerType.ABS) {
            String event_unlock = "p_paypage_abs_unlock";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_unlock, "1.1");
            EventReporter.reportPlainEvent("manlook_gp_photo", event_unlock + "_" + newText, "1.1");
            if (isVisible() && !TextUtils.isEmpty(PaywallManager.getInstance().getSource())) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_abs_" + PaywallManager.getInstance().getSource() + "_unlock", "1.1");
            }
        } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
            String event_unlock = "p_paypage_chest_unlock";
            EventReporter.reportPlainEvent("manlook_gp_photo", event_unlock, "1.1");
            EventReporter.reportPlainEvent("manlook_gp_photo", event_unlock + "_" + newText, "1.1");
            if (isVisible() && !TextUtils.isEmpty(PaywallManager.getInstance().getSource())) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_chest_" + PaywallManager.getInstance().getSource() + "_unlock", "1.1");
            }

        }
        List<EditRound<RoundStickerInfo>> abs_rounds = RoundPool.getInstance().getAbsEditRoundList();
        // PECTORALS reads the pectorals rounds, and every other value reads the abs rounds.
        List<EditRound<RoundStickerInfo>> rounds = this.bodyPart == StickerConfigs.StickerType.PECTORALS ? RoundPool.getInstance().getPectoralsEditRoundList() : abs_rounds;
        for (EditRound<RoundStickerInfo> roundStep : rounds) {
            if (roundStep == null) continue;
            RoundStickerInfo info = roundStep.editInfo;
            if (info == null || info.stickerItemInfos == null) {
                continue;
            }
            for (StickerItemInfo stickerItemInfo : info.stickerItemInfos) {
                if (stickerItemInfo == null) continue;
                if (stickerItemInfo.stickerBean == null || !stickerItemInfo.stickerBean.proBean())
                    continue;

                if (bodyPart == StickerConfigs.StickerType.ABS) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_face_abs_" + stickerItemInfo.stickerBean.displayName + "_unlock", "1.1");
                } else if (bodyPart == StickerConfigs.StickerType.PECTORALS) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_face_chest_" + stickerItemInfo.stickerBean.displayName + "_unlock", "1.1");

                }

            }

        }
    }

    /**
     * The declaration order is used by switchMode as an index into tabViews.
     */
    private enum EditMode {
        STICKER, EDIT
    }

    /**
     * Draws the brush preview into the tone renderer's canvas. It scales and shifts the canvas so
     * the mapped rect fills it. For example, with a 1000px-wide canvas and a 500px-wide rect
     * starting at left 100, the scale is 2 and x = 350 lands at (350 - 100) * 2 = 500.
     */
    private final CanvasDrawer.DrawCallback stickerDrawListener = (canvas, touchPoint, rect) -> {
        if (stickerView == null) return;
        float x = touchPoint[0], y = touchPoint[1];
        // The canvas is cleared first, so only the current preview is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int saved = canvas.save();
        float scaleX = canvas.getWidth() / rect.width();
        float scaleY = canvas.getHeight() / rect.height();
        canvas.scale(scaleX, scaleY);
        canvas.translate(-rect.left, -rect.top);
        StickerView2 stickerView2 = stickerView.getSelectedSticker();
        if (stickerView2 != null) {
            stickerView2.drawBrushPreview(canvas, x, y);
        }
        canvas.restoreToCount(saved);
    };

    private final StickerAdapter.OnStickerActionListener stickerSelectListener = new StickerAdapter.OnStickerActionListener() {
        @Override
        public void onSelectedStickerClicked() {
            // A tap on the sticker already chosen in the list re-selects the view instead of
            // applying the bean again.
            activateFirstSticker();
        }

        @Override
        public void onStickerSelected(StickerBean bean) {
            onStickerClicked(bean);
        }

        @Override
        public void onAdjustClicked(int value, StickerBean bean) {

        }
    };

    /**
     * After handling the tab, the sticker list's data is reset to the full group list.
     */
    private final SelectableListAdapter.OnItemSelectListener<StickerGroup> groupSelectListener = (pos, group, fromUser) -> {
        onGroupSelected(pos, group, fromUser);
        stickerAdapter.setData(stickerGroups);
        return true;
    };

    /**
     * Active only during loadMenuData's initial selection, and only records the menu.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuPickListener = (pos, menu, fromUser) -> {
        selectedMenu = menu;
        return true;
    };

    /**
     * Ids 2267 and 2266 toggle the vertical and horizontal flip and leave selectedMenu unchanged.
     * Any other id becomes the selected tool. The bars are re-synced only on user selection, and
     * mask drawing follows the new menu.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, menu, fromUser) -> {
        if (stickerView == null) return true;

        int id = menu.id;
        if (id == 2267 || id == 2266) {
            applyStickerAction(menu.id == 2267, menu.id == 2266);
            return true;
        }

        selectedMenu = menu;
        updateSeekBarVisibility();
        if (fromUser) {
            syncSeekBars();
        }
        updateUndoRedo();
        updateStickerMask();
        return true;
    };

    /**
     * Shared by all bars. Each change is written straight into the selected view, copied into its
     * item and uploaded as a throttled texture refresh.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls, such as those from syncSeekBars, are ignored, as is
            // any change with no selected sticker.
            if (!fromUser || stickerView.getSelectedSticker() == null) return;

            StickerView2 stickerView = StickerEditPanel.this.stickerView.getSelectedSticker();
            if (seekBar == mainSeekBar || seekBar == getBinding().sbStickerEdiBlend) {
                setSaturationValue(stickerView, progress);
            } else if (seekBar == getBinding().sbStickerBrighten) {
                setColorTempValue(stickerView, progress);
            } else if (seekBar == getBinding().sbStickerColorTemperature) {
                setSizeValue(stickerView, progress);
            } else if (seekBar == getBinding().sbStickerHue) {
                setContrastValue(stickerView, progress);
            } else if (seekBar == getBinding().sbStickerBlur) {
                applyOpacity(progress);
            } else if (seekBar == getBinding().sbStickerEraser) {
                applyScaleProgress(progress);
            }
            stickerView.invalidate();
            commitStickerInfo();
            refreshStickerState(false, false);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // The mask is drawn while the bar is dragged, and the view's pivot is refreshed first.
            StickerView2 view = stickerView.getSelectedSticker();
            if (view != null) {
                view.setDrawMask(true);
                view.updatePivot();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            clearSelectedFlags();
            // Brush-size and blur changes are layer settings, not sticker state, so they do not
            // create an undo step. Every other bar commits its final value and pushes a step.
            if (seekBar != getBinding().sbStickerEraser && seekBar != getBinding().sbStickerBlur) {
                refreshStickerState(true, false);
                commitStickerInfo();
                pushStep(getStepStacker());
            }

            StickerView2 view = stickerView.getSelectedSticker();
            // The mask stays visible only while menu 2265 is selected.
            if (view != null && selectedMenu.id != 2265) {
                view.setDrawMask(false);
            }
        }
    };

    /**
     * The callbacks from the sticker layer are where view changes reach the round's info and the
     * step stack.
     */
    private final StickerView2.StickerListener stickerEventListener = new StickerView2.StickerListener() {
        @Override
        public void onStickerInit(StickerView2 stickerView2, boolean newlyCreated) {
            if (!isVisible()) return;
            // Only a newly created view adds its info and an undo step. A re-initialised view just
            // re-syncs the bars.
            if (newlyCreated) {
                addStickerInfo(stickerView2);
                pushStep(getStepStacker());
            }
            updateSeekBarVisibility();
            syncSeekBars();
            refreshProState();
        }

        @Override
        public void onStickerBeanSet(StickerView2 stickerView2) {
            // A new bean replaces the round's items with this view's info before the step is
            // pushed, so the step records the new sticker.
            saveStickerInfo(stickerView2);
            pushStep(getStepStacker());
            stickerView2.setSelected(true);
            updateSeekBarVisibility();
            syncSeekBars();
            refreshProState();
        }

        @Override
        public void onStickerChanged(boolean resetState, boolean smearing) {
            if (!isVisible()) return;
            // While menu 2265 is selected, the stored item info is left unchanged.
            if (!isMaskMenuSelected()) {
                commitStickerInfo();
            }
            refreshStickerState(resetState, smearing);
        }

        @Override
        public void onStickerDrag(StickerView2 stickerView2) {
            // Views flagged suppressStep produce no undo step for a drag.
            if (stickerView2.suppressStep) return;
            if (!isVisible()) {
                return;
            }
            commitStickerInfo();
            pushCurrentStep();
        }

        @Override
        public void onStickerAttached(StickerView2 sticker) {
            if (!isVisible() || isActivityGone()) return;

            // A null sticker means the selection was lost, so the edit state is reset.
            if (sticker == null) {
                resetEditState();
                return;
            }
            sticker.lastUpdateTime = System.currentTimeMillis();
            updateSeekBarVisibility();
            syncSeekBars();
            // Each attached view reports its drawing to this panel's drawControlListener.
            sticker.setOnDrawControlListener(drawControlListener);
            updateUndoRedo();
        }

        @Override
        public void onStickerDelete(StickerView2 sticker) {
            if (!isVisible()) return;
            // Removes the view and its info and rebuilds textures. It clears the list selection
            // and pushes a step, so deletion can be undone.
            int id = stickerView.getStickerId(sticker);
            stickerView.removeSticker(sticker);
            deleteStickerInfo(id);
            refreshProState();
            refreshStickerState(true, true);
            stickerAdapter.setSelectedSticker((StickerBean) null);
            resetEditState();
            pushCurrentStep();
        }

        @Override
        public void onStickerEdit(StickerView2 stickerView2) {
            if (!isVisible()) return;

            // Coming from sticker mode, the first menu is chosen before editing begins.
            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }

            // The snapshot is taken before entering EDIT mode, so cancelEdit returns to the state
            // at this moment.
            saveSnapshot();
            setMode(EditMode.EDIT);

            stickerView.setEditMode(true);
            syncSeekBars();
            if (StickerEditPanel.this.bodyPart == StickerConfigs.StickerType.ABS) {
                String p_abs = "p_abs_secondsubpage_enter";
                EventReporter.reportPlainEvent("manlook_gp_photo", p_abs, "1.1");

            } else if (StickerEditPanel.this.bodyPart == StickerConfigs.StickerType.PECTORALS) {
                String p_chest = "p_chest_secondsubpage_enter";
                EventReporter.reportPlainEvent("manlook_gp_photo", p_chest, "1.1");

            }

        }
    };

    private final BaseEditView.DrawControlListener drawControlListener = new BaseEditView.DrawControlListener() {

        @Override
        public void onStart() {
            // Mask inversion is turned on when a stroke starts. saveMaskBitmap turns it off again
            // once the stroke's mask is saved.
            getStickerFilter().setInvertMask(true);
        }

        @Override
        public void onPointUpdate(boolean eraser, float[] touchPoints) {
            // Eraser points are dropped on throttled ticks, and any point is dropped once the
            // layer is gone.
            if (FrameTimer.isTickThrottled() && eraser || stickerView == null) return;

            StickerView2 sticker = stickerView.getSelectedSticker();
            if (sticker == null) return;
            // On the GL thread the selected canvas is uploaded and the tone renderer draws at the
            // touch points. Only after a paint stroke is resetMaskBitmap posted to the main
            // thread.
            getStickerFilter().runOnGl(() -> {
                StickerEditPanel.this.recordSelectedStickerIndex();
                multiRenderer.getToneRenderer().setDrawing(eraser);
                multiRenderer.getToneRenderer().draw(touchPoints, activity.getTouchHandler().getMappedRect(), stickerDrawListener);
                if (!eraser && stickerView != null) {
                    ThreadUtils.runOnMainThread(() -> StickerEditPanel.this.resetMaskBitmap());
                }
            });
        }

        @Override
        public void onFinish() {


        }

        @Override
        public void onReset() {
            // Keeps the item's eraser flag in sync with the view when drawing is reset.
            saveEraserState();
        }

    };
}
