/*
 * Runs the beard sticker panel of the image editor. It loads sticker groups into two linked
 * horizontal lists, places the chosen sticker on the detected face through a RoundStickerLayer
 * overlay, and lets the user tune, flip, smear or erase it in an edit sub-mode. Each change is
 * written into the current face's RoundStickerInfo held in RoundPool, and a FuncStep with a copy
 * of that round is pushed onto editSteps so undo and redo can rebuild it through applyFuncStep.
 * Sticker bitmaps are uploaded as textures on the beard renderer's GL thread, and the map from
 * sticker id to upload result is handed back to that renderer. onShowComplete creates the overlay
 * and pushes a first step; onHidden releases the renderers and later drops the overlay, so code
 * that reads stickerCanvas without a null check relies on running between those two.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;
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
import com.calvinia.muscle.editor.binding.BeardPanelBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.body.effect.CanvasDrawer;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.BitmapCache;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.RecentPackStore;
import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.config.TextureRenderer;
import com.calvinia.muscle.editor.helper.LandmarkUtils;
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
import com.calvinia.muscle.editor.view.sticker.RoundStickerLayer;
import com.calvinia.muscle.editor.view.sticker.StickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeardPanel extends FaceDetectPanel<RoundStickerInfo> {

    /**
     * Fixed sticker type for this panel; it selects which groups loadStickerGroups reads and is
     * set as the current type in onShowStart.
     */
    private final StickerConfigs.StickerType beardCategory = StickerConfigs.StickerType.BEARD;
    /**
     * Overlay that holds the sticker views; created once in addStickerView and set to null on the
     * main thread after the GL release in onHidden, so some methods check it for null and others
     * assume it exists.
     */
    private RoundStickerLayer stickerCanvas;
    /**
     * Current sub-mode; its ordinal also indexes tabViews in setPanelMode, so STICKER shows the
     * first view and EDIT the second.
     */
    private PanelMode panelMode = PanelMode.STICKER;
    private List<StickerGroup> stickerGroups;
    private SmartLinearLayoutManager groupLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;
    private List<View> tabViews;
    private AdjustSeekBar adjustSeekBar;
    private StickerAdapter stickerAdapter;
    private MenuBean selectedMenu;
    private TextOptionAdapter<StickerGroup> groupAdapter;
    private AttachableMenuAdapter menuAdapter;
    /**
     * Step pointer at index 0 and step count at index 1, captured by saveUndoSnapshot on entering
     * edit mode and used by restoreUndoSnapshot to drop the steps pushed while editing.
     */
    private int[] undoIndices = {0, 0};
    /**
     * Copy of the sticker info taken on entering edit mode; keepStickers rebuilds the info from it
     * when the edit is cancelled.
     */
    private RoundStickerInfo savedRoundInfo;
    /**
     * Result of needsPaidBeard, forced to false while isEditing is set; isBlocking returns it.
     */
    private boolean isLocked;
    private boolean isEditing;
    /**
     * Landmarks and face rectangles keyed by face index, rebuilt by updateFaceRects after
     * detection; the placement methods read the entry for EditStatus.selectedFace.
     */
    private final Map<Integer, float[]> faceLandmarks = new HashMap<>();
    private final Map<Integer, RectF> faceRects = new HashMap<>();

    /**
     * Draw callback handed to the tone renderer in onPointUpdate: it clears the target and draws
     * the selected sticker's mask circle at the touch point, with the canvas mapped from the
     * rect's coordinates to canvas pixels.
     */
    private final CanvasDrawer.DrawCallback drawListener = new CanvasDrawer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] point, RectF rect) {
            if (stickerCanvas == null) {
                return;
            }

            float nx = point[0];
            float ny = point[1];
            // Clearing first leaves only the current brush circle on the target instead of piling
            // up circles from earlier points.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int savedState = canvas.save();

            // Scale then translate maps a point x to (x - rect.left) * scaleX; e.g. a 1080 px
            // canvas over a 540 wide rect gives scaleX 2, so with left 100 the point 370 lands at
            // 540.
            float scaleX = canvas.getWidth() / rect.width();
            float scaleY = canvas.getHeight() / rect.height();
            canvas.scale(scaleX, scaleY);
            canvas.translate(-rect.left, -rect.top);

            StickerView sticker = stickerCanvas.getSelectedSticker();
            if (sticker != null) {
                sticker.drawMaskCircle(canvas, nx, ny);
            }
            // Restoring to the saved count keeps the scale and translation from carrying over into
            // the renderer's next draw on the same canvas.
            canvas.restoreToCount(savedState);
        }
    };

    public BeardPanel(ImageEditActivity activity) {
        super(activity);
    }

    /**
     * Collects the sticker beans of the current face's round only; entries may be null, which
     * logDoneEvents skips.
     */
    private List<StickerBean> getStickerBeans() {
        List<StickerBean> stickerBeans = new ArrayList<>();
        RoundBaseInfo editInfo = getEditRound().editInfo;
        if (editInfo != null && ((RoundStickerInfo) editInfo).stickerItemInfos != null) {
            for (RoundStickerInfo.StickerItemInfo stickerItemInfo : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                stickerBeans.add(stickerItemInfo.stickerBean);
            }
        }
        return stickerBeans;
    }

    /**
     * Creates the sticker info on demand with the round's own id, so callers get the round's
     * stored object and later writes land in the round itself.
     */
    private RoundStickerInfo getStickerInfo() {
        EditRound<RoundStickerInfo> currentId = getEditRound();
        if (currentId.editInfo == null) {
            currentId.editInfo = new RoundStickerInfo(currentId.id);
        }
        return currentId.editInfo;
    }

    private StepStacker<FuncStep> getStepStacker() {
        return editSteps;
    }

    /**
     * Same collection as getStickerBeans but over every beard round in RoundPool, i.e. all faces;
     * needsPaidBeard and logSaveEvents use it.
     */
    private List<StickerBean> getBeardBeans() {
        List<StickerBean> stickerBeans = new ArrayList<>();
        for (EditRound editRound : RoundPool.getInstance().getBeardEditRoundList()) {
            RoundBaseInfo editInfo = editRound.editInfo;
            if (editInfo != null && ((RoundStickerInfo) editInfo).stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo stickerItemInfo : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                    stickerBeans.add(stickerItemInfo.stickerBean);
                }
            }
        }
        return stickerBeans;
    }

    /**
     * Copies the selected view's eraser flag into its stored item info; nothing is written unless
     * the view has verts, a menu is selected and an item for that id exists. stickerCanvas must be
     * non-null here.
     */
    private void saveEraserState() {
        RoundStickerInfo info = getStickerInfo();
        int id = stickerCanvas.getSelectedStickerId();
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (info != null && sticker != null && sticker.verts != null) {
            if (selectedMenu != null) {
                if (info.getStickerItemInfo(id) != null) {
                    info.getStickerItemInfo(id).eraser = sticker.eraser;
                }
            }
        }
    }

    /**
     * Acts only while the selected sticker draws a mask: it shows the button indicator, disables
     * cancel and done, and asks the beard renderer for the sticker's bitmap; applyMaskBitmap later
     * saves it and turns the buttons back on.
     */
    private void clearSelectedMask() {
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null && sticker.drawMask) {
            setButtonVisible(true);
            setButtonsEnabled(false);
            multiRenderer.getBeardRenderer().fetchStickerBitmap(getStickerInfo().getStickerItemInfo(stickerCanvas.getSelectedStickerId()), bitmap -> {
                BaseEditView sticker1 = stickerCanvas.getSelectedSticker();
                if (sticker1 != null) {
                    // The overlay bitmap is emptied and the fetched bitmap passed on only when the
                    // canvas bitmap is still usable; otherwise this callback does nothing further.
                    if (ImageUtils.isBitmapUsable(sticker1.getCanvasBitmap())) {
                        sticker1.getCanvasBitmap().eraseColor(Color.TRANSPARENT);
                        ThreadUtils.runOnMainThread(() -> {
                            applyMaskBitmap(bitmap);
                        });
                    }
                }
            });
        }
    }

    /**
     * 加载贴纸分组，更新贴纸和标签栏
     */
    private void loadStickerGroups() {
        // Group loading reads config off the main thread, then builds both lists on the UI thread;
        // the activity check stops UI work once the activity is gone.
        ThreadUtils.runInBackground(() -> {
            stickerGroups = StickerConfigs.loadStickerGroups(beardCategory);
            // Each adapter receives its own ArrayList built from stickerGroups, while the field
            // keeps the loaded list for name lookups and indexOfGroup.
            List<StickerGroup> items = new ArrayList<>(stickerGroups);
            List<StickerGroup> tabGroups = new ArrayList<>(stickerGroups);
            if (isActivityGone()) return;
            activity.runOnUiThread(() -> {
                groupLayoutManager = new SmartLinearLayoutManager(activity);
                groupLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
                getBinding().rvMenus.setLayoutManager(groupLayoutManager);
                getBinding().rvMenus.setAdapter(stickerAdapter);
                stickerAdapter.setData(items);

                groupAdapter.setData(tabGroups);
                groupAdapter.setFitWidth(false);
                tabLayoutManager = new SmartLinearLayoutManager(activity);
                tabLayoutManager.setOrientation(SmartLinearLayoutManager.HORIZONTAL);
                getBinding().rvTab.setLayoutManager(tabLayoutManager);
                getBinding().rvTab.setAdapter(groupAdapter);

                // Starting on tab 0 centres the first group tab to match the sticker list, which
                // starts at its first item.
                scrollGroupTo(0);
            });
        });
    }

    /**
     * The edit menu row is laid out across the screen width minus 60 dp with fit-width items;
     * loadMenus then fills and selects it.
     */
    private void initMenuList() {
        menuAdapter = new AttachableMenuAdapter();
        menuAdapter.setScreenWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(60));
        menuAdapter.setFitWidth(true);
        menuAdapter.setOnItemSelectListener(menuSelectListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        getBinding().rvEditMenus.setLayoutManager(layoutManager);
        getBinding().rvEditMenus.setAdapter(menuAdapter);

        loadMenus();
    }

    /**
     * Runs TextureRenderer.init with the activity's touch handler on the renderer thread; nothing
     * happens before a preview controller exists.
     */
    private void refreshCanvas() {
        if (previewController != null) {
            previewController.runOnRenderer(() -> TextureRenderer.init(activity.getTouchHandler()));
        }
    }

    private void loadMenus() {
        // fillMenus supplies the entries; menus.get(0) below needs at least one of them.
        List<MenuBean> menus = new ArrayList<>(3);
        ListHelper.fillMenus(menus);
        menuAdapter.setData(menus);
        // The listener is swapped after selectItem, so any callback from this first selection
        // reaches menuSelectListener, which only stores selectedMenu; later taps go to
        // menuClickListener.
        menuAdapter.selectItem(menus.get(0));
        menuAdapter.setOnItemSelectListener(menuClickListener);
    }

    /**
     * Rebuilds the per-face maps from the stored landmarks, whose first value is the face count.
     * For a count of 2, faces 0 and 1 are mapped to the original image size; a face whose mapping
     * returns null is left out of both maps.
     */
    private void updateFaceRects() {
        faceLandmarks.clear();
        faceRects.clear();
        float[] allLandmarks = FaceDataManager.getInstance().getLandmarks(getCurrentId());
        if (allLandmarks != null && allLandmarks.length > 0 && allLandmarks[0] > 0) {
            for (int i = 0; i < allLandmarks[0]; i++) {
                RectF r = new RectF();
                float[] mappedLandmarks = LandmarkUtils.mapFaceRect(allLandmarks, i, r, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
                if (mappedLandmarks != null) {
                    faceLandmarks.put(i, mappedLandmarks);
                    faceRects.put(i, r);
                }
            }
        } else {
            // Without detected faces, face 0 gets default landmarks but no rectangle, so the
            // placement methods fall back to their centred 300 px box.
            faceLandmarks.put(0, LandmarkUtils.defaultLandmarks());
        }
    }

    private void initLists() {
        initStickerAdapters();
        initMenuList();
    }

    /**
     * All five bars share one listener, which tells them apart by identity in onProgressChanged;
     * adjustSeekBar is only created the first time.
     */
    private void initSeekBars() {
        if (adjustSeekBar == null) {
            adjustSeekBar = new AdjustSeekBar(activity, null, false, true);
        }
        resetSeekBars();
        adjustSeekBar.setSeekBarListener(seekBarListener);
        getBinding().sbEditBlend.setSeekBarListener(seekBarListener);
        getBinding().sbEditBlend.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbEditBlend.setProgressTvColor(Color.parseColor("#5272FD"));

        getBinding().sbBrighten.setSeekBarListener(seekBarListener);
        getBinding().sbBrighten.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbBrighten.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().sbBlur.setSeekBarListener(seekBarListener);
        getBinding().sbBlur.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbBlur.setProgressTvColor(Color.parseColor("#5272FD"));
        getBinding().sbEraser.setSeekBarListener(seekBarListener);
        getBinding().sbEraser.setThumbIvDrawable(R.drawable.shape_bg_ffffff_dot_6dp);
        getBinding().sbEraser.setProgressTvColor(Color.parseColor("#5272FD"));

        updateControls();
    }

    /**
     * Start values: blend 100 (1.0), brighten 0, brush size 0 (the minimum radius) and blur 40,
     * which applySmearStrength would read as 0.4.
     */
    private void resetSeekBars() {
        adjustSeekBar.setProgress(100);
        getBinding().sbEditBlend.setProgress(100);
        getBinding().sbBrighten.setProgress(0);
        getBinding().sbEraser.setProgress(0);
        getBinding().sbBlur.setProgress(40);
    }

    /**
     * The overlay is created once, as tall as the preview and as wide as the frame; its listeners
     * route sticker and brush events into stickerListener and drawControlListener.
     */
    private void addStickerView() {
        if (null == stickerCanvas) {
            int height = previewController.getPreviewHeight();
            stickerCanvas = new RoundStickerLayer(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            stickerCanvas.setVisibility(View.VISIBLE);
            stickerCanvas.setTransformHelper(activity.getTouchHandler());
            stickerCanvas.setOnStickerListener(stickerListener);
            stickerCanvas.setOnDrawControlListener(drawControlListener);
            activity.getFrame().addView(stickerCanvas, params);
        }
    }

    // 贴纸样式
    private void initStickerAdapters() {
        // Sets up the sticker list adapter and the group tab adapter, whose labels come from each
        // group's display name for the current language.
        stickerAdapter = new StickerAdapter();
        groupAdapter = new TextOptionAdapter<StickerGroup>() {
            @Override
            protected String getLabel(StickerGroup item) {
                return item.getDisplayNameByLanguage();
            }
        };
        groupAdapter.setSelectedPosition(ScreenUtils.dpToPx(2));
        groupAdapter.setScale(1.2f);
        RecyclerView.ItemAnimator itemAnimator = getBinding().rvTab.getItemAnimator();
        // Turning off change animations stops the tabs from cross-fading each time
        // notifyItemChanged or notifyDataSetChanged redraws them.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        stickerAdapter.setListener(stickerBeanListener);
        groupAdapter.setOnItemSelectListener(groupSelectListener);

        // When the sticker list changes scroll state, the item midway between the first and last
        // visible positions picks the tab; e.g. positions 4 to 10 give 7, and that item's group is
        // selected.
        getBinding().rvMenus.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    int lastItem = llm.findLastVisibleItemPosition();
                    int firstItem = llm.findFirstVisibleItemPosition();
                    int mid = (lastItem + firstItem) / 2;
                    StickerGroup group = stickerAdapter.getGroupAt(mid);
                    scrollToGroup(group);
                }
            }
        });
    }

    /**
     * tabViews must stay in PanelMode order (panel for STICKER, llEdit for EDIT) because
     * setPanelMode shows the view whose index equals the mode's ordinal.
     */
    private void initViews() {
        tabViews = Arrays.asList(getBinding().panel, getBinding().llEdit);
        getBinding().tvTitle.setText(R.string.menu_beard);
        initLists();
        initSeekBars();
    }

    /**
     * Erase mode is menu 2265 with AttachableMenu state 0; any other state of that menu takes the
     * paint branch in the brush methods. The cast expects the item with that id to be an
     * AttachableMenu.
     */
    private boolean isEraseMode() {
        return selectedMenu != null && selectedMenu.id == 2265 &&
                ((AttachableMenu) selectedMenu).state == 0;
    }

    /**
     * True for menu 2265 in either state; onStickerStateChanged uses it to skip saving view state
     * while the mask is being drawn.
     */
    private boolean isMaskMenu() {
        return selectedMenu != null && selectedMenu.id == 2265;
    }

    /**
     * Pushes the result of instanceCopy instead of the pooled round itself; when the face has no
     * round the step carries null, which applyFuncStep answers with slideDown.
     */
    private void pushUndoStep() {
        EditRound<RoundStickerInfo> currentRound = RoundPool.getInstance().findBeardRound(getCurrentId());
        if (currentRound != null) {
            currentRound = currentRound.instanceCopy();
        }
        // Edit type 46 is the value onStepChanged and onStepsChanged filter on, and the value
        // getEditType returns.
        FuncStep funcStep = new FuncStep(46, currentRound, EditStatus.selectedFace);
        getStepStacker().push(funcStep);
        updateUndoRedo();
    }

    /**
     * Removes all stickers from the overlay, if present, and refreshes the undo and redo buttons.
     */
    private void resetStickers() {
        if (stickerCanvas != null) {
            stickerCanvas.clearStickers();
        }
        updateUndoRedo();
    }

    private void scrollStickersToStart() {
        getBinding().rvMenus.scrollToPosition(0);
    }

    /**
     * Sends one done event, one event per non-null sticker of the current face, and one more when
     * the face has at least one sticker entry.
     */
    private void logDoneEvents() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_beard_done", "1.1");
        List<StickerBean> ids = getStickerBeans();
        for (StickerBean stickerBean : ids) {
            if (stickerBean == null) continue;
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_beard_donewith_" +
                    stickerBean.groupName + "_" + stickerBean.displayName, "1.1");
        }
        if (ids.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_beard_donewithedit", "1.1");
        }
    }

    /**
     * Like logDoneEvents but over all faces' rounds; onHide calls it once the view exists.
     */
    private void logSaveEvents() {
        List<StickerBean> stickerBeans = getBeardBeans();
        for (StickerBean stickerBean : stickerBeans) {
            if (stickerBean == null) continue;
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_beard_" +
                    stickerBean.groupName + "_" + stickerBean.displayName, "1.1");
        }
        if (stickerBeans.size() > 0) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_savewith_face_beard", "1.1");
        }
    }

    private boolean isStickerMode() {
        return panelMode == PanelMode.STICKER;
    }

    /**
     * Brings each view's mask in line with its stored item. A view whose mask path differs has the
     * bitmap loaded and handed to the renderer; the full refreshMaskCache(true, true) is tied to
     * the last list index, both when its mask reloads and when it needs none.
     */
    private void refreshMasks() {
        for (int i = 0; i < stickerCanvas.getStickerViewList().size(); i++) {
            RoundStickerInfo info = getStickerInfo();
            StickerView sticker = stickerCanvas.getStickerViewList().get(i);
            if (sticker == null) continue;
            RoundStickerInfo.StickerItemInfo stickerItemInfo = info.getStickerItemInfo(sticker.getId());
            if (stickerItemInfo == null) continue;
            // The loop index is copied into an effectively final local so the callbacks can
            // compare it with the last position.
            int index = i;
            if (!TextUtils.equals(stickerItemInfo.maskFilePath, sticker.maskFilePath)) {
                BitmapCache.loadBitmapAsync(stickerItemInfo.maskFilePath, (path, bitmap) -> {
                    // A load that finishes after the panel is hidden is dropped without touching
                    // the view or the renderer.
                    if (!isVisible()) return;
                    sticker.maskFilePath = stickerItemInfo.maskFilePath;
                    multiRenderer.getBeardRenderer().updateStickerBitmap(stickerItemInfo, bitmap, () -> {
                        ThreadUtils.runOnMainThread(() -> {
                            if (index == stickerCanvas.getStickerViewList().size() - 1) {
                                refreshMaskCache(true, true);
                            }
                        });
                    });
                });
            } else {
                if (i == stickerCanvas.getStickerViewList().size() - 1) {
                    refreshMaskCache(true, true);
                }
            }
        }
    }

    /**
     * Pushes stored item infos back into every overlay view, the reverse of saveSelectedInfo but
     * for all views; a view is skipped without verts, a selected menu or a stored item.
     */
    private void updateStickerInfos() {
        for (int i = 0; i < stickerCanvas.getStickerViewList().size(); i++) {
            RoundStickerInfo info = getStickerInfo();
            StickerView sticker = stickerCanvas.getStickerViewList().get(i);
            if (info != null) {
                if (sticker != null && sticker.verts != null) {
                    if (selectedMenu != null) {
                        if (info.getStickerItemInfo(sticker.getId()) != null) {
                            sticker.setStickerItemInfo(info.getStickerItemInfo(sticker.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the bean's intensityPro straight into the brighten bar, without the x100 scaling
     * syncSeekBarProgress applies to the stored brighten value.
     */
    private void syncIntensityProgress() {
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null && sticker.stickerBean != null) {
            getBinding().sbBrighten.setProgress(sticker.stickerBean.intensityPro);
        }
    }

    /**
     * Three outcomes for the selected sticker: a changed mask path loads the file, updates the
     * renderer and forces a full refresh; an unchanged path uploads all without forcing; no item
     * or no view forces a full refresh.
     */
    private void refreshSelectedMask() {
        RoundStickerInfo.StickerItemInfo item = getStickerInfo().getStickerItemInfo(stickerCanvas.getSelectedStickerId());
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (item != null && sticker != null) {
            if (!TextUtils.equals(item.maskFilePath, sticker.maskFilePath)) {
                setButtonVisible(true);
                BitmapCache.loadBitmapAsync(item.maskFilePath, (path, bitmap) -> {
                    ThreadUtils.runOnMainThread(() -> {
                        setButtonVisible(false);
                        if (!isVisible()) return;
                        sticker.maskFilePath = item.maskFilePath;
                        multiRenderer.getBeardRenderer().updateStickerBitmap(item, bitmap, () -> {
                            ThreadUtils.runOnMainThread(() -> {
                                refreshMaskCache(true, true);
                            });
                        });
                    });
                });
            } else {
                refreshMaskCache(true, false);
            }
        } else {
            refreshMaskCache(true, true);
        }
    }

    /**
     * The first landmark value is the face count. The face selector appears only for more than one
     * face; a count of 1 hides the image view and zooms to face 0 without a toast, while a count
     * of 0 or null data shows the toast and also zooms.
     */
    private void detectFaces() {
        // 检查是否有人脸数据
        float[] landmarks = FaceDataManager.getInstance().getLandmarks(getCurrentId());
        boolean hasFaces = landmarks != null && landmarks[0] > 1;
        if (landmarks == null || landmarks[0] == 0) {
            ToastUtils.show(activity.getString(R.string.beard_detect_no_face_tip));
        }
        if (hasFaces) {
            activity.getImageView().setVisibility(View.VISIBLE);
            createRectSelector(0, landmarks, false);
        } else {
            activity.getImageView().setVisibility(View.GONE);
            zoomToFirst(0);
        }
    }

    /**
     * Tells the beard renderer which face id is current.
     */
    private void prepareRound() {
        multiRenderer.getBeardRenderer().setSelectedIndex(getCurrentId());
    }

    /**
     * Uploads the selected sticker's canvas bitmap at its list index and records the upload result
     * under the sticker's id in the renderer's indexMap; it runs on the GL thread from
     * onPointUpdate and is skipped when no sticker is selected.
     */
    private void cacheStickerIndex() {
        int id = stickerCanvas.getSelectedStickerIndex();
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (id >= 0 && sticker != null) {
            int position = TextureRenderer.uploadBitmap(sticker.getCanvasBitmap(), id);
            multiRenderer.getBeardRenderer().indexMap.put(sticker.getId(), position);
        }
    }

    /**
     * Recomputes the paid lock across all faces, clears it during edit mode, then asks the
     * activity to refresh its pro popup.
     */
    private void updateUndoState() {
        isLocked = needsPaidBeard();
        if (isEditing) {
            isLocked = false; // 编辑界面不处理
        }
        activity.updateProPopup();
    }

    /**
     * Writes stored 0..1 values to the bars as 0..100, truncated; e.g. blend 0.756 shows 75. The
     * size bar inverts applyEraseStrength: with a minimum of 10 and maximum of 60, radius 35 shows
     * 50; the erase or paint value is chosen by isEraseMode.
     */
    private void syncSeekBarProgress() {
        if (stickerCanvas == null) {
            return;
        }
        RoundStickerInfo info = getStickerInfo();
        int id = stickerCanvas.getSelectedStickerId();
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (info != null) {
            if (sticker != null && sticker.verts != null) {
                if (selectedMenu != null) {
                    if (info.getStickerItemInfo(id) != null) {
                        RoundStickerInfo.StickerItemInfo stickerItemInfo = info.getStickerItemInfo(id);
                        adjustSeekBar.setProgress((int) (stickerItemInfo.blend * 100));
                        getBinding().sbEditBlend.setProgress((int) (stickerItemInfo.blend * 100));
                        getBinding().sbBrighten.setProgress((int) (stickerItemInfo.brighten * 100));
                        getBinding().sbBlur.setProgress((int) ((isEraseMode() ? stickerCanvas.eraserBlur : stickerCanvas.paintBlur) * 100));
                        getBinding().sbEraser.setProgress((int) ((((isEraseMode() ? stickerCanvas.eraserRadius : stickerCanvas.paintRadius) - EditConst.STICKER_MIN) / ((EditConst.STICKER_MAX - EditConst.STICKER_MIN)) * 100)));
                    }
                }
            }
        }
    }

    /**
     * Shows the row for the current menu and hides the others as INVISIBLE, keeping their layout
     * space: 2265 the erase row, 2263 the reshape row, 2268 the tip. The blend bar appears only
     * with a selected sticker in sticker mode.
     */
    private void updateControls() {
        if (adjustSeekBar != null && selectedMenu != null) {
            if (stickerCanvas != null) {
                getBinding().ivEraser.setImageResource(isEraseMode() ? R.drawable.edit_icon_adjust_erase : R.drawable.edit_icon_adjust_smear);
                adjustSeekBar.setVisibility(stickerCanvas.getSelectedSticker() != null && isStickerMode() ? View.VISIBLE : View.INVISIBLE);
                getBinding().llErase.setVisibility(selectedMenu.id == 2265 ? View.VISIBLE : View.INVISIBLE);
                getBinding().llReshape.setVisibility(selectedMenu.id == 2263 ? View.VISIBLE : View.INVISIBLE);
                getBinding().tvTransformationTip.setVisibility(selectedMenu.id == 2268 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Refreshes controls, bars and undo state before the animated switch back to sticker mode.
     */
    private void resetToStickerMode() {
        updateControls();
        syncSeekBarProgress();
        updateUndoRedo();
        switchPanelMode(PanelMode.STICKER);
    }

    /**
     * Redraws the selected sticker, if any; used by onReset.
     */
    private void invalidateSelected() {
        if (stickerCanvas == null) {
            return;
        }
        ViewGroup sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null) {
            sticker.invalidate();
        }
    }

    /**
     * Must run before the panel enters edit mode; restoreUndoSnapshot relies on these values to
     * undo everything done there.
     */
    private void saveUndoSnapshot() {
        StepStacker<FuncStep> stepStacker = getStepStacker();
        undoIndices[0] = stepStacker.currentPointer();
        undoIndices[1] = stepStacker.getStepList().size();
        savedRoundInfo = getStickerInfo().instanceCopy();
    }

    /**
     * The step list is rewound only when the current step holds a round with edit info; then the
     * pointer and count saved on entry are passed back, e.g. 3 and 4 even if two steps were pushed
     * since. Without that, keepIds stays empty and keepStickers leaves the info with no sticker
     * entries.
     */
    private void restoreUndoSnapshot() {
        Set<Integer> keepIds = new HashSet<>();
        StepStacker<FuncStep> stacker = getStepStacker();
        if (stacker.getCurrent() != null) {
            if (stacker.getCurrent().round != null) {
                if (stacker.getCurrent().round.editInfo != null) {
                    stacker.movePointer(undoIndices[0]);
                    stacker.removeSubList(undoIndices[1]);
                    if (generateCurrentId() != null) {
                        keepIds.add(generateCurrentId().getId());
                    }
                }
            }
        }
        keepStickers(keepIds);
        updateStickerInfos();
        refreshMasks();
    }

    /**
     * Removes the first overlay view and its stored info, matching generateCurrentId which also
     * reads index 0; the full cache refresh runs even when the list is empty.
     */
    private void clearStickers() {
        List<StickerView> stickerViewList = stickerCanvas.getStickerViewList();
        if (stickerViewList != null) {
            if (stickerViewList.size() > 0) {
                StickerView sticker = stickerViewList.get(0);
                int id = stickerCanvas.getStickerId(sticker);
                stickerCanvas.removeSticker(sticker);
                removeStickerInfo(id);
                resetToStickerMode();
            }
        }
        refreshMaskCache(true, true);
    }

    /**
     * Copies the selected view's state into the stored item with the same id; it updates an
     * existing entry only and never adds one.
     */
    private void saveSelectedInfo() {
        RoundStickerInfo info = getStickerInfo();
        int id = stickerCanvas.getSelectedStickerId();
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (info != null && sticker != null) {
            if (sticker.verts != null) {
                if (selectedMenu != null) {
                    if (info.getStickerItemInfo(id) != null) {
                        info.updateStickerItemInfo(id, sticker.getStickerItemInfo());
                    }
                }
            }
        }
    }

    /**
     * Menus 2266 and 2267 flip the selected sticker horizontally or vertically without becoming
     * the selected menu; any other item becomes selectedMenu, and force also resyncs the bars from
     * the stored values.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (pos, item, force) -> {
        if (stickerCanvas == null) {
            return true;
        }
        if (item.id == 2267 || item.id == 2266) {
            applyFlip(item.id == 2266, item.id == 2267);
        } else {
            selectedMenu = item;
            updateControls();
            if (force) {
                syncSeekBarProgress();
            }
            updateUndoRedo();
            updateStickerModes();
        }
        return true;
    };

    /**
     * Shared by all five bars; only user drags change the sticker, and each change saves the view
     * state and requests a non-forced cache refresh, which the tick throttle may skip.
     */
    AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                StickerView sticker = stickerCanvas.getSelectedSticker();
                if (sticker != null) {
                    // Both blend bars write the same value, so dragging either one moves the
                    // sticker's blend.
                    if (seekBar == adjustSeekBar || seekBar == getBinding().sbEditBlend) {
                        applyBlendValue(sticker, progress);
                    } else if (seekBar == getBinding().sbBrighten) {
                        applyScaleValue(sticker, progress);
                    } else if (seekBar == getBinding().sbBlur) {
                        applySmearStrength(progress);
                    } else if (seekBar == getBinding().sbEraser) {
                        applyEraseStrength(progress);
                    }
                    sticker.invalidate();
                    saveSelectedInfo();
                    refreshMaskCache(false, false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            StickerView sticker = stickerCanvas.getSelectedSticker();
            if (sticker != null) {
                sticker.updateCenter();
            }
        }

        // Releasing any bar clears the guide lines and previews; only the blend and brighten bars
        // then upload, save and push an undo step, so brush size and blur changes do not create
        // steps.
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            resetSelectedFlags();
            if (seekBar != getBinding().sbEraser && seekBar != getBinding().sbBlur) {
                refreshMaskCache(true, false);
                saveSelectedInfo();
                pushStepIfAny(getStepStacker());
            }
        }
    };

    /**
     * Hides the vertical and horizontal guides and the blur and radius previews, then redraws the
     * sticker and overlay.
     */
    private void resetSelectedFlags() {
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (sticker != null) {
            sticker.drawVerticalGuide = false;
            sticker.drawHorizontalGuide = false;
            stickerCanvas.blurVisible = false;
            stickerCanvas.radiusPreviewVisible = false;
            sticker.invalidate();
            stickerCanvas.invalidate();
        }
    }

    /**
     * Reverse of saveSelectedInfo: loads the stored item back into the selected view under the
     * same guards.
     */
    private void applySelectedInfo() {
        RoundStickerInfo info = getStickerInfo();
        int id = stickerCanvas.getSelectedStickerId();
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (info != null && sticker != null) {
            if (sticker.verts != null) {
                if (selectedMenu != null) {
                    if (info.getStickerItemInfo(id) != null) {
                        sticker.setStickerItemInfo(info.getStickerItemInfo(id));
                    }
                }
            }
        }
    }

    /**
     * VIP users and a current id of -1 are never locked; otherwise one bean with pro == 1 on any
     * face's round locks the panel.
     */
    private boolean needsPaidBeard() {
        if (BillingManager.getInstance().isVip()) {
            return false;
        }
        if (getCurrentId() == -1) {
            return false;
        }
        List<StickerBean> stickerBeans = getBeardBeans();
        for (StickerBean stickerBean : stickerBeans) {
            if (stickerBean == null) continue;
            if (stickerBean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes overlay events into the stored info and the undo stack; most handlers return early
     * once the panel is hidden.
     */
    private final StickerView.StickerListener stickerListener = new StickerView.StickerListener() {
        @Override
        public void onStickerLayout(StickerView sticker, boolean replace) {
            if (!isVisible()) return;
            // replace adds the view's item info and pushes a step; other layouts only refresh
            // controls, bars and the lock.
            if (replace) {
                addStickerInfo(sticker);
                pushStepIfAny(getStepStacker());
            }
            updateControls();
            syncSeekBarProgress();
            updateUndoState();
        }

        @Override
        public void onStickerDeleted(StickerView sticker) {
            if (!isVisible()) return;
            // The id is read before the view is removed so the matching info can be deleted; the
            // step is pushed last, after the adapter selection is cleared and sticker mode
            // restored.
            int id = stickerCanvas.getStickerId(sticker);
            stickerCanvas.removeSticker(sticker);
            removeStickerInfo(id);
            updateUndoState();
            refreshMaskCache(true, true);
            stickerAdapter.setSelectedSticker((StickerBean) null);
            resetToStickerMode();
            pushUndoStep();
        }

        @Override
        public void onStickerEdit(StickerView sticker) {
            if (!isVisible()) return;
            // Selects the first edit menu only when not already editing, then snapshots the step
            // list before switching so cancelling in edit mode can roll back to this point.
            if (!isEditMode()) {
                menuAdapter.callSelectPosition(0);
            }
            saveUndoSnapshot();
            switchPanelMode(PanelMode.EDIT);
            stickerCanvas.setEditMode(true);
            syncSeekBarProgress();
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_beard_secondsubpage_enter", "1.1");
        }

        @Override
        public void onStickerReady(StickerView sticker) {
            saveSelectedInfo();
            refreshMaskCache(true, false);
            pushUndoStep();
        }

        @Override
        public void onStickerMoved(StickerView sticker) {
            if (!isVisible() || isActivityGone()) return;
            if (sticker == null) {
                resetToStickerMode();
                return;
            }
            // A null sticker means nothing is selected, so the panel drops back to sticker mode;
            // otherwise the move time is stamped and the brush listener reattached to this view.
            sticker.lastEditTime = System.currentTimeMillis();
            updateControls();
            syncSeekBarProgress();
            sticker.setOnDrawControlListener(drawControlListener);
            updateUndoRedo();
        }

        @Override
        public void onStickerClicked(StickerView sticker) {
            // Clicks while the sticker draws a mask are not saved as steps; the mask path records
            // its own step in applyMaskBitmap.
            if (!sticker.drawMask && isVisible()) {
                saveSelectedInfo();
                pushUndoStep();
            }
        }

        @Override
        public void onStickerUpdated(StickerView sticker) {
            // saveStickerToInfo replaces the whole item list with this sticker before the step is
            // pushed.
            saveStickerToInfo(sticker);
            pushStepIfAny(getStepStacker());
            sticker.setSelected(true);
            updateControls();
            syncSeekBarProgress();
            updateUndoState();
        }

        @Override
        public void onStickerStateChanged(boolean force, boolean regen) {
            if (!isVisible()) return;
            // While menu 2265 is active the view state is not copied into the stored info here.
            if (!isMaskMenu()) {
                saveSelectedInfo();
            }
            refreshMaskCache(force, regen);
        }
    };

    /**
     * Brush events from the overlay: onStart inverts the mask, point updates draw on the GL
     * thread, and a paint stroke hands the result to clearSelectedMask.
     */
    private final BaseEditView.DrawControlListener drawControlListener = new BaseEditView.DrawControlListener() {
        @Override
        public void onReset() {
            saveEraserState();
        }

        @Override
        public void onStart() {
            multiRenderer.getBeardRenderer().setInvertMask(true);
        }

        @Override
        public void onPointUpdate(boolean erasing, float[] point) {
            // Only erase points are dropped by the draw throttle; paint points always go through.
            if (FrameTimer.isDrawThrottled() && erasing) return;
            if (stickerCanvas == null) return; // 如果对象已被释放，则不再处理
            StickerView sticker = stickerCanvas.getSelectedSticker();
            if (sticker != null) {
                // On the GL thread the selected bitmap is uploaded first, then the tone renderer
                // draws the point through drawListener.
                multiRenderer.getBeardRenderer().runOnGl(() -> {
                    cacheStickerIndex();
                    multiRenderer.getToneRenderer().setDrawing(erasing);
                    multiRenderer.getToneRenderer().draw(point, activity.getTouchHandler().getMappedRect(), drawListener);
                    // After a non-erasing point the mask is merged on the main thread through
                    // clearSelectedMask, which then saves it via applyMaskBitmap.
                    if (!erasing && stickerCanvas != null) {
                        ThreadUtils.runOnMainThread(() -> clearSelectedMask());
                    }
                });
            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Tapping an item applies or downloads it; tapping the selected item again reselects the first
     * overlay sticker.
     */
    private final StickerAdapter.OnStickerActionListener stickerBeanListener = new StickerAdapter.OnStickerActionListener() {
        @Override
        public void onStickerSelected(StickerBean stickerBean) {
            onStickerItemClicked(stickerBean);
        }

        @Override
        public void onSelectedStickerClicked() {
            selectFirstSticker();
        }

        @Override
        public void onAdjustClicked(int id, StickerBean stickerBean) {
        }
    };

    /**
     * After moving the tab and list, the sticker adapter is reloaded with the panel's
     * stickerGroups list.
     */
    private final SelectableListAdapter.OnItemSelectListener<StickerGroup> groupSelectListener = (pos, item, force) -> {
        onGroupSelected(pos, item, force);
        stickerAdapter.setData(stickerGroups);
        return true;
    };

    /**
     * Only records the tapped menu; loadMenus replaces it with menuClickListener after the first
     * selection.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (pos, item, force) -> {
        selectedMenu = item;
        return true;
    };

    @Override
    protected ViewBinding createBinding(LayoutInflater inflater, ViewGroup container) {
        return BeardPanelBinding.inflate(inflater, container, false);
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

    /**
     * True whenever the step stack exists, whatever its contents.
     */
    @Override
    protected boolean canUndo() {
        return getStepStacker() != null;
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(Tutorials.BEARD);
    }

    @Override
    protected void onBeforeCancel() {
        super.onBeforeCancel();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_beard_back", "1.1");
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        logDoneEvents();
    }

    /**
     * Enables undo and redo from the stack's hasPrev and hasNext.
     */
    @Override
    protected void updateUndoRedo() {
        StepStacker<FuncStep> stepStacker = getStepStacker();
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Save events are sent only after the view was created, since the rounds are read from
     * RoundPool.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (isViewCreated()) {
            logSaveEvents();
        }
    }

    /**
     * Going to single mode cancels detection and reselects the first sticker; going to multi mode
     * commits the current edit, opens the selector at face 0 and deselects every sticker.
     */
    @Override
    protected void onMultiToggle(boolean toSingle) {
        if (toSingle) {
            onDetectCancelled();
            if (generateCurrentId() != null) {
                generateCurrentId().setSelected(true);
            }
        } else {
            float[] allLandmarks = FaceDataManager.getInstance().getLandmarks(getCurrentId());
            activity.commitCurrentEdit();
            int selectedIndex = 0;
            createRectSelector(selectedIndex, allLandmarks, true);
            releaseDetectIds();
        }
    }

    @Override
    public boolean isBlocking() {
        return isLocked;
    }

    protected BeardPanelBinding getBinding() {
        return (BeardPanelBinding) binding;
    }

    /**
     * Holding a finger down hides the overlay and disables the beard renderer; lifting it shows
     * both again. Other actions change nothing, and stickerCanvas must exist.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getBeardRenderer().setEnabled(false);
            stickerCanvas.setVisibility(View.GONE);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getBeardRenderer().setEnabled(true);
            stickerCanvas.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deselects each overlay view, then refreshes the controls.
     */
    public void releaseDetectIds() {
        if (stickerCanvas != null) {
            for (StickerView sticker : stickerCanvas.getStickerViewList()) {
                sticker.setSelected(false);
            }
        }
        updateControls();
    }

    /**
     * Bound as the cancel action in edit mode: it rolls back to the snapshot, returns to sticker
     * mode and selects the first menu.
     */
    public void clearEditRound() {
        restoreUndoSnapshot();
        switchPanelMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBarProgress();
        updateUndoRedo();
    }

    /**
     * Bound as the confirm action in edit mode: it keeps the edits, returns to sticker mode and
     * selects the first menu.
     */
    public void backupCurrentId() {
        switchPanelMode(PanelMode.STICKER);
        menuAdapter.callSelectPosition(0);
        syncSeekBarProgress();
        updateUndoRedo();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_beard_secondsubpage_donewithedit", "1.1");
    }

    /**
     * Returns the first overlay view, or null without an overlay or stickers; the panel treats
     * this view as the face's sticker throughout.
     */
    public StickerView generateCurrentId() {
        if (stickerCanvas == null) return null;
        if (stickerCanvas.getStickerViewList() != null) {
            if (stickerCanvas.getStickerViewList().size() != 0) {
                return stickerCanvas.getStickerViewList().get(0);
            }
        }
        return null;
    }

    /**
     * True once the overlay holds at least one sticker view.
     */
    public boolean bindCancelClick() {
        return stickerCanvas != null && stickerCanvas.getStickerViewList() != null && stickerCanvas.getStickerViewList().size() > 0;
    }

    @Override
    public void onRedo() {
        super.onRedo();
        switchPanelMode(PanelMode.STICKER);
        // The step returned here is applied to the overlay, then controls, bars, view state, mask
        // and lock are brought in line with it.
        FuncStep currentStep = getStepStacker().prev(); // 先取上一步，再将指针指到上一步
        applyFuncStep(currentStep);
        updateUndoRedo();
        updateControls();
        syncSeekBarProgress();
        applySelectedInfo();
        refreshSelectedMask();
        updateUndoState();
    }

    @Override
    public void onReset() {
        invalidateSelected();
    }

    /**
     * initViews must run first because the group loader fills the adapters it creates.
     */
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        initViews();
        loadStickerGroups();
    }

    /**
     * Order matters: the renderers are disabled, then released on the GL thread, and only after
     * that is the overlay removed on the main thread; setStickersVisible hides it at once because
     * that removal is deferred.
     */
    @Override
    protected void onHidden() {
        super.onHidden();
        hideAdjustBar();
        prepareRound();
        resetStickers();
        menuAdapter.callSelectPosition(0);
        scrollGroupTo(0);
        multiRenderer.getBeardRenderer().setEnabled(false);
        multiRenderer.getBeardRenderer().runOnGl(() -> {
            multiRenderer.getBeardRenderer().release();
            multiRenderer.getToneRenderer().release();
            ThreadUtils.runOnMainThread(() -> {
                activity.getFrame().removeView(stickerCanvas);
                stickerCanvas = null;
            });
        });
        setStickersVisible(false);
        BitmapCache.clearCache();
        multiRenderer.getBeardRenderer().recycle();
        updateUndoState();
    }

    /**
     * Refreshes the lock and redraws the sticker list, for example after a purchase changes which
     * items are locked.
     */
    @Override
    public void onSaveState() {
        if (isViewCreated()) {
            updateUndoState();
            stickerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    /**
     * Clears the adapter's selection before showing and sets the current sticker type to beard.
     */
    @Override
    protected void onShowStart() {
        super.onShowStart();
        if (stickerAdapter != null) {
            stickerAdapter.setSelectedSticker((StickerBean) null);
        }
        StickerConfigs.setCurrentType(beardCategory);
    }

    /**
     * The overlay is created before resetRadii and the controls touch it; the step pushed at the
     * end gives undo a starting state for this session.
     */
    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        prepareRound();
        showAdjustBar();
        addStickerView();
        setPanelMode(PanelMode.STICKER, false);
        setStickersVisible(true);
        stickerCanvas.resetRadii();
        multiRenderer.getBeardRenderer().setEnabled(true);
        refreshCanvas();
        updateControls();
        menuAdapter.callSelectPosition(0);
        scrollStickersToStart();
        runDetect(0);
        updateMultiIcon(0);
        showTutorialOnce(Tutorials.BEARD);
        pushUndoStep();
    }

    @Override
    public void onUndo() {
        super.onUndo();
        switchPanelMode(PanelMode.STICKER);
        // Mirrors onRedo but moves the stack with next() before applying the step.
        FuncStep currentStep = getStepStacker().next();
        applyFuncStep(currentStep);
        updateUndoRedo();
        updateControls();
        syncSeekBarProgress();
        applySelectedInfo();
        refreshSelectedMask();
        updateUndoState();
    }

    /**
     * Hides or shows the overlay, skipped when it is missing or the activity is gone.
     */
    private void setStickersVisible(boolean visible) {
        if (stickerCanvas != null && !isActivityGone()) {
            stickerCanvas.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Linear map from 0..100 to the radius range; with a minimum of 10 and maximum of 60, 50 gives
     * 35. isEraseMode chooses the eraser or paint radius.
     */
    private void applyEraseStrength(int process) {
        float radius = EditConst.STICKER_MIN + (EditConst.STICKER_MAX - EditConst.STICKER_MIN) * process / 100.0f;
        if (isEraseMode()) {
            stickerCanvas.setEraserRadius(false, radius);
        } else {
            stickerCanvas.setPaintRadius(false, radius);
        }
    }

    /**
     * Deletes the stored item for the given sticker id from the current face's info.
     */
    private void removeStickerInfo(int id) {
        getStickerInfo().deleteStickerItemInfo(id);
    }

    /**
     * Selects the tab and scrolls it so its centre sits near mid-screen less 70 dp; e.g. screen
     * 1080, 70 dp = 210 px and tab width 120 give an offset of 540 - 210 - 60 = 270. Position -1
     * with no child scrolls to the start.
     */
    private void scrollGroupTo(int position) {
        groupAdapter.changeSelectPosition(position);
        View tab = getBinding().rvTab.getChildAt(position);
        if (tab == null && position == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            tabLayoutManager.scrollToPositionWithOffset(position,
                    (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70) - (tab == null ? 0 : tab.getWidth() / 2.f)));
        }
    }

    // 重写父类方法
    @Override
    protected EditRound<RoundStickerInfo> createRound(int selectedFace) {
        EditRound<RoundStickerInfo> round = new EditRound<>(selectedFace);
        round.editInfo = new RoundStickerInfo(selectedFace);
        RoundPool.getInstance().addBeardRound(round);
        return round;
    }

    /**
     * Removes the pooled round for the given face id.
     */
    @Override
    protected void prepareForId(int selectedFace) {
        RoundPool.getInstance().deleteBeardRound(selectedFace);
    }

    /**
     * When a different face is chosen and the overlay sticker has a bean, that bean is fitted to
     * the new face's landmarks and zooming is skipped; otherwise the view zooms to the face and
     * the first sticker is selected.
     */
    @Override
    protected void onRectSelected(int selectedFace) {
        boolean repeated = EditStatus.selectedFace == selectedFace;
        EditStatus.selectedFace = selectedFace;
        if (!repeated) {
            if (bindCancelClick()) {
                if (generateCurrentId() != null && generateCurrentId().getStickerItemInfo().stickerBean != null) {
                    generateCurrentId().setSelected(true);
                    placeStickerBean(generateCurrentId(), generateCurrentId().getStickerItemInfo().stickerBean);
                    return;
                }
            }
        }
        zoomToIndex(0, selectedFace);
        if (generateCurrentId() != null) {
            generateCurrentId().setSelected(true);
        }
    }

    /**
     * detectFaces runs before updateFaceRects, so faceRects is ready for placement once detection
     * finishes.
     */
    @Override
    protected void onDetectComplete(boolean error) {
        super.onDetectComplete(error);
        detectFaces();
        updateFaceRects();
    }

    /**
     * Non-forced calls are dropped under the tick throttle. On the GL thread, a non-full refresh
     * stops when the map already has one entry per view; otherwise each bitmap is uploaded at its
     * list index, and the new map is installed only if every upload succeeded, e.g. 1 of 2 keeps
     * the old map.
     */
    private void refreshMaskCache(boolean uploadAll, boolean refreshAll) {
        if (FrameTimer.isTickThrottled() && !uploadAll) return;
        multiRenderer.getBeardRenderer().runOnGlLast(() -> {
            if (stickerCanvas == null) return;
            if (!refreshAll && multiRenderer.getBeardRenderer().indexMap.size() == stickerCanvas.getStickerViewList().size()) {
                return;
            }
            Map<Integer, Integer> indexes = new HashMap<>();
            for (int i = 0; i < stickerCanvas.getStickerViewList().size(); i++) {
                StickerView sticker = stickerCanvas.getStickerViewList().get(i);
                int index = TextureRenderer.uploadBitmap(sticker.getCanvasBitmap(), i);
                if (index != -1) {
                    indexes.put(sticker.getId(), index);
                }
            }
            if (indexes.size() == stickerCanvas.getStickerViewList().size()) {
                multiRenderer.getBeardRenderer().setIndexMap(indexes);
            }
        });
    }

    /**
     * Progress becomes blur in 0..1, e.g. 40 gives 0.4, for the eraser or the paint brush.
     */
    private void applySmearStrength(int process) {
        if (isEraseMode()) {
            stickerCanvas.setEraserBlur(true, process / 100.0f);
        } else {
            stickerCanvas.setPaintBlur(true, process / 100.0f);
        }
    }

    /**
     * Stores blend in 0..1; e.g. 75 becomes 0.75.
     */
    private void applyBlendValue(StickerView sticker, int process) {
        sticker.blend = process / 100.f;
    }

    /**
     * Refits an existing sticker to the selected face. The original image is fitted into the
     * preview by aspect ratio: preview 1080x1440 with original 3000x2000 gives width 1080 and
     * height 720, so the vertical margin is (1440 - 720) / 2 = 360.
     */
    private void placeStickerBean(StickerView sticker, StickerBean stickerBean) {
        int currentSelected = EditStatus.selectedFace;
        float previewScale = previewController.getPreviewSize().getWidth() * 1.0f / previewController.getPreviewHeight();
        float originalScale = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
        int imageWidth = previewController.getPreviewSize().getWidth();
        int imageHeight = previewController.getPreviewSize().getHeight();

        if (previewScale > originalScale) {
            imageWidth = (int) (imageHeight * originalScale);
        } else {
            imageHeight = (int) (imageWidth / originalScale);
        }

        RectF from = faceRects.get(currentSelected);
        RectF r;
        float[] offset;

        if (from != null) {
            // The face rect is scaled to the fitted image, the anchor point gets the letterbox
            // margins, and both pass through the image matrix so they follow the current zoom and
            // pan.
            r = LandmarkUtils.mapRect(from, imageWidth, imageHeight, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
            float offsetX = (previewController.getPreviewSize().getWidth() - imageWidth) / 2.0f;
            float offsetY = (previewController.getPreviewSize().getHeight() - imageHeight) / 2.0f;
            float left = r.left + offsetX;
            float top = r.top + offsetY;
            Matrix matrix = activity.getTouchHandler().getImageMatrix();
            matrix.mapRect(r);
            offset = new float[]{left, top};
            matrix.mapPoints(offset);
        } else {
            // Without a face rect the sticker goes in a 300 px square centred on the preview, e.g.
            // left 390 and top 570 for a 1080x1440 preview.
            Size previewSize = previewController.getPreviewSize();
            float stickerWidth = 300; // 贴纸宽度
            float stickerHeight = 300; // 贴纸高度
            float left = (previewSize.getWidth() - stickerWidth) / 2.0f;
            float top = (previewSize.getHeight() - stickerHeight) / 2.0f;
            r = new RectF();
            r.left = left;
            r.top = top;
            r.right = left + stickerWidth;
            r.bottom = top + stickerHeight;
            offset = new float[]{left, top};
        }

        int[] originPosition = stickerBean.originPosition;
        float[] originLandmarks = faceLandmarks.get(currentSelected);
        // The anchor transform comes from the bean's custom type, image size and origin position;
        // the face landmarks are copied so the view gets its own array.
        float[] transformLandmarks = LandmarkUtils.computeOffset(stickerBean.customType, new Point(stickerBean.imageSize[0], stickerBean.imageSize[1]), new Point(originPosition[0], originPosition[1]));
        sticker.updateSticker(Arrays.copyOf(originLandmarks, originLandmarks.length), transformLandmarks, r, offset[0], offset[1]);
        sticker.setSelected(true);
    }

    /**
     * Stores brighten in 0..1; e.g. 30 becomes 0.3.
     */
    private void applyScaleValue(StickerView sticker, int process) {
        sticker.brighten = process / 100.f;
    }

    /**
     * Saves the merged mask bitmap to a cache file, recycles the bitmap handed back by the save,
     * and turns mask inversion off. The path goes into the stored item and the view, so a later
     * refreshSelectedMask sees equal paths, then a step is pushed and the buttons are enabled
     * again.
     */
    private void applyMaskBitmap(Bitmap bitmap) {
        BitmapCache.saveBitmapAsync(bitmap, (path, savedBitmap) -> ThreadUtils.runOnMainThread(() -> {
            ImageUtils.recycleBitmap(savedBitmap);
            multiRenderer.getBeardRenderer().setInvertMask(false);
            int id = stickerCanvas.getSelectedStickerId();
            RoundStickerInfo.StickerItemInfo item = getStickerInfo().getStickerItemInfo(id);
            if (item != null && isVisible()) {
                item.maskFilePath = path;
                pushUndoStep();
                applySelectedInfo();
                stickerCanvas.getSelectedSticker().maskFilePath = path;
                setButtonsEnabled(true);
                setButtonVisible(false);
                notifyParent();
            }
        }));
    }

    /**
     * Enables or disables the cancel and done buttons together.
     */
    private void setButtonsEnabled(boolean enabled) {
        getBinding().ivCancel.setEnabled(enabled);
        getBinding().ivDone.setEnabled(enabled);
    }

    /**
     * Selects the first overlay view if it is not already selected and resets its paints.
     */
    private void selectFirstSticker() {
        StickerView sticker = generateCurrentId();
        if (sticker != null) {
            if (!sticker.isSelected()) {
                sticker.setSelected(true);
            }
            sticker.setupPaints();
        }
    }

    /**
     * Finds the bean's group by name, records new packs as recent, redraws the tabs and scrolls to
     * that group; it stops at the first match.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void selectGroupOf(StickerBean stickerBean) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(stickerBean.groupName)) {
                StickerGroup group = stickerGroups.get(i);
                if (group != null) {
                    if (group.newPack) {
                        RecentPackStore.pushRecent(group.type, group.name);
                    }
                    groupAdapter.notifyDataSetChanged();
                    scrollToGroup(group);
                }
                break;
            }
        }
    }

    /**
     * Acts only on a downloaded bean while the renderer and overlay exist. The list scrolls to the
     * bean near mid-screen less 25 dp; an existing sticker gets the new bean in place, so a face
     * keeps one beard, otherwise a new sticker is placed.
     */
    private void applyDownloadedSticker(StickerBean stickerBean) {
        if (stickerBean != null && stickerBean.downloadState == DownloadState.SUCCESS && multiRenderer != null
                && stickerCanvas != null) {
            StickerAdapter adapter = stickerAdapter;
            if (adapter != null) {
                adapter.setSelectedSticker(stickerBean);
                groupLayoutManager.scrollToPositionWithOffset(stickerAdapter.items.indexOf(stickerBean),
                        ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
            }
            selectGroupOf(stickerBean);
            updateControls();
            if (stickerCanvas.getStickerViewList().size() > 0) {
                multiRenderer.getBeardRenderer().requestClear();
                stickerCanvas.updateFirstSticker(stickerBean);
            } else {
                placeStickerOnCanvas(stickerBean);
            }
            syncIntensityProgress();
            updateUndoState();
        }
    }

    /**
     * A null group only moves the tab. Otherwise the sticker list scrolls so the group's first
     * sticker, found by indexOfGroup, is at the left edge.
     */
    private void onGroupSelected(int position, StickerGroup group, boolean select) {
        if (group == null) {
            scrollGroupTo(position);
            return;
        }

        if (group.newPack && select) {
            RecentPackStore.pushRecent(group.type, group.name);
        }
        scrollToGroup(group);
        stickerAdapter.selectedGroup = group;
        int target = indexOfGroup(group);
        groupLayoutManager.scrollToPositionWithOffset(target, 0);
        updateControls();
    }

    /**
     * Pro items without VIP or model use open the paywall and stop there. Otherwise the download
     * state decides: ING is ignored, SUCCESS applies the sticker, FAIL starts a download whose
     * result returns through onDownloadStateChanged; other states do nothing.
     */
    private void onStickerItemClicked(StickerBean stickerBean) {
        if (stickerBean == null) return;
        EventReporter.reportVersionEvent("manlook_gp_photo", "p_face_beard_click_" + stickerBean.groupName + "_" + stickerBean.displayName, "1.1");
        if (stickerBean.proBean() && !BillingManager.getInstance().isVip() && !activity.isUsingModel()) {
            activity.openBillingFor(8);
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_paypage_beard", "1.1");
            PaywallManager.getInstance().openPaywall(stickerBean.displayName);
            return;
        }
        DownloadState state = stickerBean.downloadState;
        if (state == DownloadState.ING) return;
        if (state == DownloadState.SUCCESS) {
            applyDownloadedSticker(stickerBean);
            return;
        }
        if (state == DownloadState.FAIL) {
            StickerConfigs.downloadMaterial(stickerBean, (downloadPath, currentSize, totalSize, downloadState) -> {
                ThreadUtils.runOnMainThread(() -> onDownloadStateChanged(downloadState, stickerBean));
            });
            stickerAdapter.notifyItemChanged(stickerAdapter.items.indexOf(stickerBean));
        }
    }

    /**
     * Updates come back on the main thread and are ignored for beans no longer in the list or once
     * the panel is hidden; success applies the sticker, failure shows a network toast.
     */
    public void onDownloadStateChanged(DownloadState state, StickerBean stickerBean) {
        if (stickerBean == null || state == null) return;
        if (!stickerAdapter.items.contains(stickerBean) || !isVisible() || isActivityGone()) return;
        stickerBean.downloadState = state;
        refreshListItem(stickerBean);
        if (state == DownloadState.SUCCESS) {
            applyDownloadedSticker(stickerBean);
        } else if (state == DownloadState.FAIL) {
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * Toggles the requested flips on the selected sticker, saves its state, uploads all bitmaps
     * and pushes an undo step.
     */
    private void applyFlip(boolean horizontal, boolean vertical) {
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (selectedMenu != null && sticker != null) {
            if (horizontal) {
                sticker.toggleFlipHorizontal();
            }
            if (vertical) {
                sticker.toggleFlipVertical();
            }
            saveSelectedInfo();
            refreshMaskCache(true, false);
            pushUndoStep();
        }
    }

    /**
     * Matches by group name; no match passes -1, which scrollGroupTo turns into a scroll to the
     * start.
     */
    private void scrollToGroup(StickerGroup group) {
        for (int i = 0; i < stickerGroups.size(); i++) {
            if (stickerGroups.get(i).name.equals(group.name)) {
                scrollGroupTo(i);
                return;
            }
        }
        scrollGroupTo(-1);
    }

    /**
     * Replaces every stored item with this view's item, so the face keeps one sticker entry, and
     * asks the renderer to clear.
     */
    private void saveStickerToInfo(StickerView sticker) {
        RoundStickerInfo info = getStickerInfo();
        RoundStickerInfo.StickerItemInfo item = sticker.getStickerItemInfo();
        info.stickerItemInfos.clear();
        info.stickerItemInfos.add(item);
        // 清除之前的 masks
        multiRenderer.getBeardRenderer().requestClear();
        StickerBean stickerBean = item.stickerBean;
        if (stickerBean != null) {
            int currentSelected = EditStatus.selectedFace;
            float previewScale = previewController.getPreviewSize().getWidth() * 1.0f / previewController.getPreviewHeight();
            float originalScale = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
            int imageWidth = previewController.getPreviewSize().getWidth();
            int imageHeight = previewController.getPreviewSize().getHeight();

            if (previewScale > originalScale) {
                imageWidth = (int) (imageHeight * originalScale);
            } else {
                imageHeight = (int) (imageWidth / originalScale);
            }

            RectF from = faceRects.get(currentSelected);
            RectF invertedTransform;
            float[] invertedPoint;

            if (from != null) {
                invertedTransform = LandmarkUtils.mapRect(from, imageWidth, imageHeight, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
                float offsetX = (previewController.getPreviewSize().getWidth() - imageWidth) / 2.0f;
                float offsetY = (previewController.getPreviewSize().getHeight() - imageHeight) / 2.0f;
                float left = invertedTransform.left + offsetX;
                float top = invertedTransform.top + offsetY;
                Matrix matrix = activity.getTouchHandler().getImageMatrix();
                matrix.mapRect(invertedTransform);
                invertedPoint = new float[]{left, top};
                matrix.mapPoints(invertedPoint);
            } else {
                Size previewSize = previewController.getPreviewSize();
                float stickerWidth = 300; // 贴纸宽度
                float stickerHeight = 300; // 贴纸高度
                float left = (previewSize.getWidth() - stickerWidth) / 2.0f;
                float top = (previewSize.getHeight() - stickerHeight) / 2.0f;
                invertedTransform = new RectF();
                invertedTransform.left = left;
                invertedTransform.top = top;
                invertedTransform.right = left + stickerWidth;
                invertedTransform.bottom = top + stickerHeight;
                invertedPoint = new float[]{left, top};
            }

            int[] originPosition = stickerBean.originPosition;
            // The first overlay view then gets the bean, a copy of the selected face's landmarks
            // and the anchor transform.
            float[] transformLandmarks = LandmarkUtils.computeOffset(item.stickerBean.customType, new Point(stickerBean.imageSize[0], stickerBean.imageSize[1]), new Point(originPosition[0], originPosition[1]));
            float[] originLandmarks = faceLandmarks.get(currentSelected);
            float[] offsetLandmarks = Arrays.copyOf(originLandmarks, originLandmarks.length);

            generateCurrentId().setBeanAndLandmarks(stickerBean, offsetLandmarks, transformLandmarks);
        }
    }

    // 分组第一个贴纸在贴纸列表中的位置
    public int indexOfGroup(StickerGroup targetGroup) {
        int startIndex = 0;
        for (StickerGroup group : stickerGroups) {
            if (group.name.equals(targetGroup.name)) {
                return startIndex;
            }
            startIndex += group.getStickers().size();
        }
        return startIndex;
    }

    /**
     * Animated form of setPanelMode.
     */
    private void switchPanelMode(PanelMode mode) {
        setPanelMode(mode, true);
    }

    /**
     * The transition starts before the same-mode check, so the early return still animates.
     * Switching mode rebinds cancel and confirm: edit mode uses clearEditRound and
     * backupCurrentId, sticker mode goes back to onBackPressed and onTouchOutside.
     */
    private void setPanelMode(PanelMode mode, boolean animate) {
        if (animate) {
            TransitionManager.beginDelayedTransition(getBinding().panel);
        }
        if (panelMode == mode) return;
        stickerCanvas.setEditMode(mode == PanelMode.EDIT);
        panelMode = mode;
        for (int i = 0; i < tabViews.size(); i++) {
            View tv = tabViews.get(i);
            tv.setVisibility(mode.ordinal() == i ? View.VISIBLE : View.INVISIBLE);
        }
        if (mode == PanelMode.EDIT) {
            adjustSeekBar.setVisibility(View.INVISIBLE);
            getCancelView().setOnClickListener(v -> clearEditRound()); // 恢复到上一次的状态
            getConfirmView().setOnClickListener(v -> backupCurrentId());
            isEditing = true;
            updateUndoState();
            updateStickerModes();
        } else if (mode == PanelMode.STICKER) {
            syncIntensityProgress();
            getCancelView().setOnClickListener(v -> onBackPressed());
            getConfirmView().setOnClickListener(v -> onTouchOutside());
            isEditing = false;
            updateUndoState();
            updateStickerModes();
        }
    }

    /**
     * Puts a copy of the step's round back into the pool and reloads the saved image when the step
     * has one.
     */
    private void restoreRound(RoundStep step) {
        if (step == null) {
            return;
        }
        EditRound restoredRound = step.round;
        if (restoredRound != null) {
            RoundPool.getInstance().addBeardRound(restoredRound.instanceCopy());
        }
        RoundStep.RoundImage image = step.roundImage;
        if (image != null) {
            loadRoundImage(image.path, image.width, image.height);
        }
    }

    /**
     * Outside edit mode the mode is forced to 2263, which turns mask and key-point drawing off.
     * For menu 2265 the stored radius and blur of the current tool are passed back to the overlay
     * so it matches the chosen tool.
     */
    private void updateStickerModes() {
        StickerView sticker = stickerCanvas.getSelectedSticker();
        if (sticker == null) {
            return;
        }
        int mode = selectedMenu.id;
        if (panelMode != PanelMode.EDIT) {
            mode = 2263;
        }
        sticker.setDrawMask(mode == 2265);
        sticker.setDrawKeyPoint(mode == 2268);
        if (mode == 2265) {
            sticker.eraser = ((AttachableMenu) selectedMenu).state == 0; // 不是擦除模式就是涂抹模式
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
     * Places a new sticker for the selected face using the same geometry as placeStickerBean,
     * anchored at the mapped point, or at the centred 300 px box when the face has no rect.
     */
    private void placeStickerOnCanvas(StickerBean stickerBean) {
        int currentSelected = EditStatus.selectedFace;
        float previewScale = previewController.getPreviewSize().getWidth() * 1.0f / previewController.getPreviewHeight();
        float originalScale = previewController.getOriginalSize().getWidth() * 1.0f / previewController.getOriginalSize().getHeight();
        int imageWidth = previewController.getPreviewSize().getWidth();
        int imageHeight = previewController.getPreviewSize().getHeight();

        if (previewScale > originalScale) {
            imageWidth = (int) (imageHeight * originalScale);
        } else {
            imageHeight = (int) (imageWidth / originalScale);
        }

        RectF from = faceRects.get(currentSelected);
        RectF invertedTransform;
        float[] invertedPoint;

        if (from != null) {
            invertedTransform = LandmarkUtils.mapRect(from, imageWidth, imageHeight, previewController.getOriginalSize().getWidth(), previewController.getOriginalSize().getHeight());
            float offsetX = (previewController.getPreviewSize().getWidth() - imageWidth) / 2.0f;
            float offsetY = (previewController.getPreviewSize().getHeight() - imageHeight) / 2.0f;
            float left = invertedTransform.left + offsetX;
            float top = invertedTransform.top + offsetY;
            Matrix matrix = activity.getTouchHandler().getImageMatrix();
            matrix.mapRect(invertedTransform);
            invertedPoint = new float[]{left, top};
            matrix.mapPoints(invertedPoint);
        } else {
            Size previewSize = previewController.getPreviewSize();
            float stickerWidth = 300; // 贴纸宽度
            float stickerHeight = 300; // 贴纸高度
            float left = (previewSize.getWidth() - stickerWidth) / 2.0f;
            float top = (previewSize.getHeight() - stickerHeight) / 2.0f;
            invertedTransform = new RectF();
            invertedTransform.left = left;
            invertedTransform.top = top;
            invertedTransform.right = left + stickerWidth;
            invertedTransform.bottom = top + stickerHeight;
            invertedPoint = new float[]{left, top};
        }

        int[] originPosition = stickerBean.originPosition;
        float[] originLandmarks = faceLandmarks.get(currentSelected);
        float[] transformLandmarks = LandmarkUtils.computeOffset(stickerBean.customType, new Point(stickerBean.imageSize[0], stickerBean.imageSize[1]), new Point(originPosition[0], originPosition[1]));
        float[] offsetLandmarks = Arrays.copyOf(originLandmarks, originLandmarks.length);

        stickerCanvas.addSticker(stickerBean, offsetLandmarks, transformLandmarks, invertedTransform, invertedPoint[0], invertedPoint[1], true);
    }

    /**
     * Loads the image of the later step, or resets the round without one, then removes the earlier
     * step's round from the pool; before must not be null.
     */
    private void restoreRoundPair(RoundStep before, RoundStep after) {
        if (after != null && after.roundImage != null) {
            loadRoundImage(after.roundImage.path, after.roundImage.width, after.roundImage.height);
        } else {
            resetEditRound();
        }
        if (before.round != null) {
            RoundPool.getInstance().deleteBeardRound(before.round.id);
        }
    }

    /**
     * Resyncs only when the overlay sticker's bean name differs from the step's first bean, either
     * is missing, or the view is not visible; e.g. overlay bean A and step bean B forces a resync.
     * Otherwise the overlay already shows the step.
     */
    private void restoreRoundState(EditRound<RoundStickerInfo> from) {
        boolean needSync = true;
        if (generateCurrentId() != null && generateCurrentId().getStickerItemInfo() != null) {
            generateCurrentId().setSelected(true);
            StickerBean initBean = generateCurrentId().getStickerItemInfo().stickerBean;
            StickerBean fromBean = null;
            if (from.editInfo.stickerItemInfos.size() > 0) {
                RoundStickerInfo.StickerItemInfo first = from.editInfo.stickerItemInfos.get(0);
                if (first != null) {
                    fromBean = first.stickerBean;
                }
            }
            needSync = fromBean == null || initBean == null || !initBean.name.equals(fromBean.name) || (generateCurrentId() == null || generateCurrentId().getVisibility() != View.VISIBLE);
        }
        if (needSync) {
            multiRenderer.getBeardRenderer().requestClear();
            RoundStickerInfo.StickerItemInfo firstSticker = null;
            StickerBean initBean = null;
            if (from.editInfo.stickerItemInfos.size() > 0) {
                firstSticker = from.editInfo.stickerItemInfos.get(0);
                if (firstSticker != null) {
                    initBean = firstSticker.stickerBean;
                }
                // With no overlay view, one is rebuilt from the stored item, its info registered
                // and every bitmap uploaded before landmarks are applied.
                if (generateCurrentId() == null) {
                    stickerCanvas.addStickerFromInfo(firstSticker);
                    addStickerInfo(generateCurrentId());
                    refreshMaskCache(true, true);
                }
            }
            if (firstSticker != null && initBean != null) {
                int[] originPosition = initBean.originPosition;
                float[] transformLandmarks = LandmarkUtils.computeOffset(initBean.customType, new Point(initBean.imageSize[0], initBean.imageSize[1]), new Point(originPosition[0], originPosition[1]));
                generateCurrentId().setBeanAndLandmarks(initBean, Arrays.copyOf(firstSticker.offsetLandmark, firstSticker.offsetLandmark.length), transformLandmarks);
                saveSelectedInfo();
            }
            // The adapter selection follows the restored bean, null included, and the list scrolls
            // it near mid-screen less 25 dp.
            stickerAdapter.setSelectedSticker(initBean);
            groupLayoutManager.scrollToPositionWithOffset(stickerAdapter.indexOfSelected(), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25));
        }
    }

    /**
     * Adds the blend bar to the shared seek bar area; hideAdjustBar removes it again.
     */
    private void showAdjustBar() {
        super.addSeekBarToLayout(adjustSeekBar);
    }

    private void hideAdjustBar() {
        super.removeSeekBar(adjustSeekBar);
    }

    /**
     * True while the edit sub-mode is shown.
     */
    private boolean isEditMode() {
        return panelMode == PanelMode.EDIT;
    }

    /**
     * Redraws one sticker list item, skipped when it is not in the list.
     */
    private void refreshListItem(Object item) {
        int p = stickerAdapter.items.indexOf(item);
        if (p >= 0) {
            stickerAdapter.notifyItemChanged(p);
        }
    }

    /**
     * Appends the view's item info without checking for an existing entry with the same id.
     */
    private void addStickerInfo(StickerView sticker) {
        RoundStickerInfo info = getStickerInfo();
        RoundStickerInfo.StickerItemInfo item = sticker.getStickerItemInfo();
        info.stickerItemInfos.add(item);
    }

    /**
     * Copies only the snapshot items whose ids are in the allowed set, copies the snapshot's other
     * fields into the info, then installs the filtered list.
     */
    private void keepStickers(Set<Integer> allowedSet) {
        List<RoundStickerInfo.StickerItemInfo> stickerItemInfoList = new ArrayList<>();
        if (savedRoundInfo != null) {
            for (int i = 0; i < savedRoundInfo.stickerItemInfos.size(); i++) {
                // 选中的脸才处理
                if (allowedSet.contains(savedRoundInfo.stickerItemInfos.get(i).id)) {
                    stickerItemInfoList.add(savedRoundInfo.stickerItemInfos.get(i).instanceCopy());
                }
            }
        }
        RoundStickerInfo info = getStickerInfo();
        info.updateRoundStickerInfo(savedRoundInfo);
        info.stickerItemInfos = stickerItemInfoList;
    }

    /**
     * Same step as pushUndoStep, but the push and button refresh are skipped when no stack is
     * passed.
     */
    private void pushStepIfAny(StepStacker<FuncStep> stepStacker) {
        EditRound<RoundStickerInfo> currentRound = RoundPool.getInstance().findBeardRound(getCurrentId());
        if (currentRound != null) {
            currentRound = currentRound.instanceCopy();
        }
        FuncStep funcStep = new FuncStep(46, currentRound, EditStatus.selectedFace);
        if (stepStacker != null) {
            stepStacker.push(funcStep);
            updateUndoRedo();
        }
    }

    /**
     * Only beard steps are handled here; the pair is restored and the lock recomputed.
     */
    @Override
    public void onStepsChanged(RoundStep undo, RoundStep redo) {
        super.onStepsChanged(undo, redo);
        if (undo.editType == 46) {
            restoreRoundPair(undo, redo);
            updateUndoState();
        }
    }

    /**
     * Only beard steps are handled; the round is restored into the pool and the lock recomputed.
     */
    @Override
    public void onStepChanged(RoundStep step) {
        super.onStepChanged(step);
        if (step.editType == 46) {
            restoreRound(step);
            updateUndoState();
        }
    }

    /**
     * A step without a round makes the panel call slideDown instead of restoring. A round with no
     * stickers clears the overlay and the adapter selection.
     */
    private void applyFuncStep(FuncStep currentStep) {
        if (currentStep == null || currentStep.round == null) {
            slideDown();
            return;
        }
        EditRound<RoundStickerInfo> editRound = getEditRound();
        EditRound<RoundStickerInfo> castEditRound = currentStep.castEditRound();
        if (castEditRound.editInfo.stickerItemInfos.size() == 0) { // 当前脸没步骤
            clearStickers();
            stickerAdapter.setSelectedSticker((StickerBean) null);
            return;
        }
        // The pooled round is updated from the step only when it belongs to the face being edited;
        // the overlay is rebuilt in either case.
        if (editRound.id == currentStep.round.id) {
            syncRoundStickers(castEditRound);
        }
        restoreRoundState(castEditRound);
    }

    /**
     * Writes the step's item for the selected sticker id, its file path and a copy of its bean
     * list into the pooled round, which must exist for that id.
     */
    private void syncRoundStickers(EditRound<RoundStickerInfo> castEditRound) {
        EditRound<RoundStickerInfo> restoreRound = RoundPool.getInstance().findBeardRound(castEditRound.id);
        RoundStickerInfo info = castEditRound.editInfo.instanceCopy();
        int id = stickerCanvas.getSelectedStickerId();
        RoundStickerInfo.StickerItemInfo item = info.getStickerItemInfo(id);
        restoreRound.editInfo.updateStickerItemInfo(id, item);
        RoundBaseInfo editInfo = restoreRound.editInfo;
        ((RoundStickerInfo) editInfo).filePath = info.filePath;
        ((RoundStickerInfo) editInfo).stickerBeanList = info.copySickerBeanList();
    }

    /**
     * Reports unlock events for the paywall source and for each pro sticker on every face, only
     * while the panel is visible.
     */
    @Override
    public void onTextChanged(String source) {
        if (!isVisible()) return;
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_beard_unlock", "1.1");
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_beard_unlock_" + source, "1.1");
        if (isVisible()) {
            if (!TextUtils.isEmpty(PaywallManager.getInstance().getSource())) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_paypage_beard_" +
                        PaywallManager.getInstance().getSource() + "_unlock", "1.1");
            }
        }
        for (EditRound editRound : RoundPool.getInstance().getBeardEditRoundList()) {
            if (editRound == null) continue;
            RoundBaseInfo editInfo = editRound.editInfo;
            if (editInfo != null && ((RoundStickerInfo) editInfo).stickerItemInfos != null) {
                for (RoundStickerInfo.StickerItemInfo stickerItemInfo : ((RoundStickerInfo) editInfo).stickerItemInfos) {
                    if (stickerItemInfo == null) continue;
                    StickerBean stickerBean = stickerItemInfo.stickerBean;
                    if (stickerBean != null && stickerBean.proBean()) {
                        EventReporter.reportPlainEvent("manlook_gp_photo",
                                "p_paypage_face_beard_" +
                                        stickerItemInfo.stickerBean.displayName + "_unlock", "1.1");
                    }
                }
            }
        }
    }

    /**
     * Beard steps carry this edit type; onStepChanged and onStepsChanged act only on steps of this
     * type.
     */
    @Override
    public int getEditType() {
        return 46;
    }

    /**
     * Order matters: the ordinals index tabViews, panel for STICKER and llEdit for EDIT.
     */
    private enum PanelMode {
        STICKER, EDIT
    }

}
