/*
 * Runs the reshape editing panel for face or body photos. The panel works in two modes: brush
 * reshaping on the overlay view, and a freeze sub-menu that paints a mask on the mask view. Touch
 * callbacks drive the renderer's reshape filter on its event queue. Results are cached to a file
 * through ReshapeCache and stored as rounds in RoundPool. Each mode records its own step stack,
 * and currentStack picks the one that undo and redo use. The views are created in onShowComplete
 * and released in onCloseRequest, so the UI-building calls must run between those two.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.adapter.BackMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.binding.PanelEditRemodeBinding;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.MultiStateMenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.body.effect.CanvasDrawer;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.ReshapeCache;
import com.calvinia.muscle.editor.config.TextureRenderer;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.reshape.ReshapeType;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.FuncStep;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundReshapeInfo;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ZoomSelectView;
import com.calvinia.muscle.editor.view.brush.BaseEditView;
import com.calvinia.muscle.editor.view.shape.ShapeOverlayView;
import com.calvinia.muscle.editor.view.surface.reshape.ReshapeView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 塑形
 */
public class ReshapeEditPanel extends FaceDetectPanel<RoundReshapeInfo> {
    /**
     * Holds undo history for brush reshaping; each step is pushed after the filter data has been
     * saved to a file in saveReshapeFile.
     */
    private StepStacker<FuncStep> reshapeSteps = new StepStacker<>();
    /**
     * Holds undo history for freeze-mask strokes, pushed from addBeanToEdit; it is kept apart so
     * undo in freeze mode never walks reshape steps.
     */
    private StepStacker<FuncStep> freezeSteps = new StepStacker<>();
    /**
     * Snapshot of the current round's mask beans, taken after each pushed step and after a
     * freeze-mode save; in reshape mode saveEditState copies it back into the round after undo or
     * redo.
     */
    private List<RoundReshapeInfo.ReshapeInfoBean> copiedBeans = new ArrayList<>();
    /**
     * Stores the collapsed type, because applyReshapeType maps erase-like and freeze-like types to
     * ERASE or FREEZE before storing them here.
     */
    private ReshapeType reshapeType = ReshapeType.RESHAPE;
    /**
     * Remembers the type that was active before a menu click, so cancelEdit can restore it when
     * leaving the freeze sub-menu.
     */
    private ReshapeType lastReshapeType = ReshapeType.RESHAPE;
    /**
     * Recomputed by refreshUndoState from hasFreezeUsed and returned by isBlocking.
     */
    private boolean usedFreeze = false; // 是否使用过冻结

    /**
     * One-shot flags set by applyReshapeType and handed to the next mask bean in addBeanToEdit,
     * which then clears both.
     */
    private boolean erasePending;
    private boolean freezePending;

    /**
     * isFace treats 0 as face and any other value as body; the value picks event names and the
     * tutorial.
     */
    private int mode; // face, body
    private List<MenuBean> menuBeans;
    private List<MenuBean> subMenuBeans;
    private SmartRecyclerView menuRecycler;
    private BackMenuAdapter menuAdapter;
    private ZoomSelectView zoomView;
    private AdjustSeekBar seekBar;
    private ReshapeView reshapeView;
    private ShapeOverlayView reshapeOverlay;

    /**
     * Dispatches on menu ids. The five ids 2080 to 2084 come from the main menu, and they save the
     * current type into lastReshapeType before switching. The small ids 5 to 9 come from the
     * freeze sub-menu, and they leave lastReshapeType alone, so cancel can return to the main-menu
     * type. The cases that do their own selection, or leave the menu, return false. All other
     * cases return true.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuClickListener = (position, item, fromUser) -> {
        switch (item.id) {
            case 2080:
                lastReshapeType = reshapeType;
                applyReshapeType(ReshapeType.RESHAPE);
                setCircleVisible(true); //显示圆形
                if (isFace()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_reshape", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_reshape", "1.1");
                }
                break;
            case 2081:
                lastReshapeType = reshapeType;
                applyReshapeType(ReshapeType.REFINE);
                setCircleVisible(true);
                if (isFace()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_refine", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_refine", "1.1");
                }
                break;
            case 2082:
                lastReshapeType = reshapeType;
                applyReshapeType(ReshapeType.RESIZE);
                setCircleVisible(false);
                if (isFace()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_pinch", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_pinch", "1.1");
                }
                break;
            case 2083:
                lastReshapeType = reshapeType;
                applyReshapeType(ReshapeType.RESTORE);
                setCircleVisible(true);
                if (isFace()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_restore", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_restore", "1.1");
                }
                break;
            // Entering freeze mode swaps the adapter to the sub-menu and selects sub item 2
            // directly. prepareFreeze must run first so the mask view is visible before the type
            // is applied.
            case 2084:
                lastReshapeType = reshapeType;
                prepareFreeze();
                applyReshapeType(ReshapeType.FREEZE);
                menuAdapter.setDataWithDividerAndBack(subMenuBeans);
                menuAdapter.selectItem(subMenuBeans.get(2));
                setCircleVisible(false);
                if (isFace()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_freeze", "1.1");
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_freeze", "1.1");
                }
                return false;
            case 6:
                applyReshapeType(ReshapeType.FREEZE);
                break;
            case 7:
                applyReshapeType(ReshapeType.ERASE);
                break;
            // CLEAR and FILL act immediately on the whole mask instead of waiting for a stroke,
            // then re-select a sub item inside doClearMask or doFillMask.
            case 9:
                applyReshapeType(ReshapeType.CLEAR);
                doClearMask();
                return false;
            case 8:
                applyReshapeType(ReshapeType.FILL);
                doFillMask();
                return false;
            case 5:
                cancelEdit();
                return false;
        }
        return true;
    };

    ShapeOverlayView.OnReshapeListener reshapeListener = new ShapeOverlayView.OnReshapeListener() {
        @Override
        public void onCancel() {
        }

        // Turns the stored radius fraction into filter units. It scales by the overlay width,
        // divides by the scaled content width, multiplies by 1.35 and divides by the display
        // scale. For example, 0.0435 on a 1000-wide overlay gives 43.5, then 0.087 at content
        // width 500, then 0.11745 after the multiplier at display scale 1.
        @Override
        public void onReshape(PointF lastPoint, PointF currentPoint) {
            if (multiRenderer == null) return;
            ReshapeType type = reshapeType;
            RoundReshapeInfo info = getEditRound().editInfo;
            float radius = type.getRadius() * reshapeOverlay.getWidth();
            radius = radius / activity.getTouchHandler().getScaledContentWidth();
            radius = radius * 1.35f;
            radius = radius / activity.getTouchHandler().getDisplayScale();
            multiRenderer.getReshapeFilter().reshape(lastPoint, currentPoint, type, radius);
            // Records the last type used on the round; collectCurrentOps and hasFreezeUsed read
            // this field later.
            info.reshape = type;
        }

        @Override
        public void onResize(PointF pointF, float pressure, float scale) {
            applyReshapeAt(pointF, pressure, scale);
        }

        @Override
        public void onDrawMask(boolean liquify, float[] points) {
            applyMaskIfVisible(liquify, points);
        }

        // Clears the tone renderer's drawing at the start of each touch, so a new stroke starts
        // from an empty buffer.
        @Override
        public void onTouchStart() {
            multiRenderer.getToneRenderer().clear();
        }

        // Each finished touch saves the filter data and then pushes a reshape step, so one gesture
        // makes one undo entry.
        @Override
        public void onTouchEnd() {
            saveReshapeFile();
        }
    };

    private final BaseEditView.DrawControlListener maskListener = new BaseEditView.DrawControlListener() {
        @Override
        public void onReset() {
        }

        @Override
        public void onPointUpdate(boolean old, float[] points) {
            applyMaskAsync(old, points);
        }

        @Override
        public void onStart() {
        }

        // Ends tone drawing before the stroke is turned into a bean and pushed onto freezeSteps.
        @Override
        public void onFinish() {
            multiRenderer.getToneRenderer().setDrawing(false);
            addBeanToEdit();
        }
    };

    /**
     * Redraws the tone canvas from whichever view is showing. The canvas is wiped transparent,
     * then scaled from the orig rect to the canvas size and shifted so that orig's top-left
     * becomes the origin. A 512x512 canvas with a 1024x2048 orig rect gets a scale of 0.5 by 0.25.
     * The save and restoreToCount pair keeps that transform from leaking into later draws.
     */
    private final CanvasDrawer.DrawCallback drawListener = new CanvasDrawer.DrawCallback() {
        @Override
        public void onDraw(Canvas canvas, float[] points, RectF orig) {
            float scaleX = points[0];
            float scaleY = points[1];
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int rc = canvas.save();
            canvas.scale(canvas.getWidth() / orig.width(), canvas.getHeight() / orig.height());
            canvas.translate(-orig.left, -orig.top);
            if (reshapeView.getVisibility() == View.VISIBLE) {
                reshapeView.drawToCanvas(canvas, scaleX, scaleY);
            } else {
                reshapeOverlay.drawToCanvas(canvas, scaleX, scaleY);
            }
            canvas.restoreToCount(rc);
        }
    };

    /**
     * The radius preview is shown only while dragging: onSeekProgress turns it on, and
     * onStopTrackingTouch turns it off again.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            hideDrawRadius();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the radius; updateSeekBarProgress sets progress from code,
            // and that must not write back.
            if (fromUser) {
                onSeekProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
        }
    };

    public ReshapeEditPanel(ImageEditActivity activity, int mode) {
        super(activity);
        this.mode = mode;
    }

    //region Initialization
    private void bindViews() {
        menuRecycler = getPanelBinding().menuRecycler;
    }

    /**
     * The capacities 5 and 6 only size the lists; ListHelper fills them. Index 2 and index 3 of
     * subMenuBeans are selected by the freeze, clear and fill handlers.
     */
    private void initMenuData() {
        menuBeans = new ArrayList<>(5);
        ListHelper.initReshapeMenus(menuBeans);
        subMenuBeans = new ArrayList<>(6);
        ListHelper.initFreezeMenus(subMenuBeans);
        refreshMenuData();
    }

    private void setupMenu() {
        menuAdapter = new BackMenuAdapter();
        // Fits five items across the screen after a 3dp gap; with a 1080px screen and dpToPx(3)
        // returning 9, each item is (1080-9)/5 = 214px.
        menuAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(3)) / 5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setSelectable(true);
        menuRecycler.setAdapter(menuAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) menuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // The menu data is loaded before the listener is attached.
        initMenuData();
        menuAdapter.setOnItemSelectListener(menuClickListener);
    }

    /**
     * The radii live on enum constants, so they are shared by every panel and survive between
     * shows; this resets them. 0.0435 maps to seek progress 50 in updateSeekBarProgress.
     */
    private void applyDefaultRadius() {
        ReshapeType.RESHAPE.setRadius(0.0435F);
        ReshapeType.REFINE.setRadius(0.0435F);
        ReshapeType.RESTORE.setRadius(0.0435F);
        ReshapeType.FREEZE.setRadius(EditConst.RESHAPE_FREEZE_DEFAULT);
        // On the first show, initReshapeView calls this while reshapeView is still null, which is
        // why onShowComplete calls it again after initMaskView.
        if (reshapeView != null) {
            reshapeView.setRadius(ReshapeType.FREEZE.getRadius());
        }
    }

    /**
     * Creates the overlay only once. It fills the activity frame, shares the activity's touch
     * handler for coordinate mapping, and sends its callbacks to reshapeListener.
     */
    private void initReshapeView() {
        if (reshapeOverlay == null) {
            reshapeOverlay = new ShapeOverlayView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            reshapeOverlay.setTransformHelper(activity.getTouchHandler());
            reshapeOverlay.setVisibility(View.VISIBLE);
            reshapeOverlay.setReshapeType(reshapeType);
            activity.getFrame().addView(reshapeOverlay, params);
            applyDefaultRadius();
            reshapeOverlay.setOnReshapeListener(reshapeListener);
        }
    }

    /**
     * Called by the zoom toggle. It updates whether the overlay may zoom and restyles menu item
     * 2082 before it refreshes the tip, because the RESIZE tip depends on the toggle state.
     */
    public void onZoomToggle() {
        if (multiRenderer == null) return;
        updateZoomState();
        updateTipText();
        if (isFace()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_click_zoomphoto", "1.1");
        } else {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_click_zoomphoto", "1.1");
        }
    }

    /**
     * Creates the seek bar only when it is null; removeSeekBar nulls it on close, so each show
     * builds a fresh one.
     */
    private void initSeekBar() {
        if (seekBar == null) {
            seekBar = new AdjustSeekBar(activity, null, false, true);
            super.addSeekBarToLayout(seekBar);
            seekBar.setSeekBarListener(seekBarListener);
        }
    }

    /**
     * 初始化缩放视图
     */
    private void initZoomView() {
        // Always creates a new view; removeZoomView drops the old one on close. The view is
        // constrained between the multi-person image and the contrast button, takes the width left
        // between them (width 0 under ConstraintLayout), and is centred vertically on the button.
        zoomView = new ZoomSelectView(activity);

        View v1 = activity.getBinding().multiPersonImage;
        View v2 = activity.getBinding().btnContrast;
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.startToEnd = v1.getId();
        layoutParams.endToStart = v2.getId();
        layoutParams.topToTop = v2.getId();
        layoutParams.bottomToBottom = v2.getId();
        layoutParams.setMarginStart(ScreenUtils.dpToPx(10));
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(10));
        activity.getContentLayout().addView(zoomView, layoutParams);
        zoomView.setCallBack(this::onZoomToggle);
        // Requires reshapeOverlay to exist, so initReshapeView has to run before this.
        reshapeOverlay.setCanReshapeZoom(!zoomView.isSelected());
    }

    /**
     * The mask view starts invisible and is shown only by prepareFreeze. Its stroke events go to
     * maskListener.
     */
    private void initMaskView() {
        if (reshapeView == null) {
            reshapeView = new ReshapeView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            reshapeView.setTransformHelper(activity.getTouchHandler());
            setMaskVisible(false);
            activity.getFrame().addView(reshapeView, params);
            reshapeView.setOnDrawControlListener(maskListener);
            reshapeView.init();
        }
    }
    //endregion

    //region State Changes
    @Override
    protected void onRectSelected(int rectId) {
        super.onRectSelected(rectId);
    }

    @Override
    protected EditRound<RoundReshapeInfo> createRound(int id) {
        // Each new round is registered in RoundPool at once; findReshapeRound, syncRound and
        // collectRoundOps all look rounds up there.
        EditRound<RoundReshapeInfo> round = new EditRound<>(id);
        round.editInfo = new RoundReshapeInfo(id);
        RoundPool.getInstance().addReshapeRound(round);
        return round;
    }

    @Override
    protected void prepareForId(int id) {
        // Drops any earlier pool round for this id.
        RoundPool.getInstance().deleteReshapeRound(id);
    }

    @Override
    protected void onBeforeConfirm() {
        super.onBeforeConfirm();
        reportTransformDone();
    }

    @Override
    public boolean isBlocking() {
        return usedFreeze;
    }

    /**
     * In freeze mode, hiding backs out to the main menu through cancelEdit instead of hiding the
     * panel.
     */
    @Override
    public void hide() {
        if (!ReshapeType.isReshapeMode(reshapeType)) {
            cancelEdit();
        } else {
            this.setVisible(false);
        }
    }

    @Override
    protected void updateUndoRedo() {
        // Undo and redo availability follow whichever stack currentStack selects, so switching
        // modes changes the buttons.
        activity.setUndoRedoEnabled(currentStack().hasCurrent(), currentStack().hasNext());
    }
    //endregion

    //region Image Processing
    private void doFillMask() {
        if (reshapeView != null) {
            reshapeView.fillMask();
            menuAdapter.selectItem(subMenuBeans.get(3));
            updatePreviewBitmap(true);
        }
    }

    private void doClearMask() {
        if (reshapeView != null) {
            reshapeView.clearMask();
            menuAdapter.selectItem(subMenuBeans.get(2));
            updatePreviewBitmap(true);
        }
    }

    /**
     * Shows the mask and uploads its bitmap before freeze mode is switched on. It hides the
     * cancel, done, title and tutorial controls; the sub-menu's back item brings them back through
     * cancelEdit.
     */
    private void prepareFreeze() {
        setMaskVisible(true);
        updatePreviewBitmap(true);
        multiRenderer.getReshapeFilter().setFreezeMode(true);
        setButtonsVisible(false);
    }

    /**
     * Leaves freeze mode. It turns the filter's freeze flag off, restores the main menu and
     * re-selects lastReshapeType's item by using the enum ordinal as a menu index, so the menu
     * order must follow the ReshapeType order. It then re-inits the filter size on its queue and
     * reloads the round's mask beans.
     */
    private void cancelEdit() {
        multiRenderer.getReshapeFilter().setFreezeMode(false);
        setMaskVisible(false);
        menuAdapter.setData(menuBeans);
        menuAdapter.findAndSelectById(menuBeans.get(lastReshapeType.ordinal()).id);
        applyReshapeType(lastReshapeType);
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            multiRenderer.getReshapeFilter().initSize(multiRenderer.getWidth(), multiRenderer.getHeight());
        });
        applyMaskBeans();
        refreshUndoState();
        setButtonsVisible(true);
    }

    /**
     * Turns the stroke that just finished into a bean with the current points and paint. When a
     * pending flag is set, the full bean list is also pushed to the mask view. Only the next
     * stroke gets the flags, and the new step goes onto freezeSteps.
     */
    private void addBeanToEdit() {
        RoundReshapeInfo info = getEditRound().editInfo;
        RoundReshapeInfo.ReshapeInfoBean bean = new RoundReshapeInfo.ReshapeInfoBean(
                reshapeView.getCurrentPointFList(), reshapeView.getPaint(), freezePending, erasePending);
        info.reshapeInfoBeans.add(bean);
        if (erasePending || freezePending) {
            setMaskBeans(info.reshapeInfoBeans);
        }
        freezePending = false;
        erasePending = false;
        pushRoundStep(freezeSteps);
    }

    /**
     * Runs on the renderer thread and uploads the mask bitmap at 0.6 scale as the filter's mask
     * texture. Passing true also notifies the parent, which is done for whole-mask changes but
     * skipped for each stroke update.
     */
    protected void updatePreviewBitmap(boolean store) {
        previewController.runOnRenderer(() -> {
            if (reshapeView != null) {
                Bitmap canvasBitmap = reshapeView.getCanvasBitmap();
                multiRenderer.getReshapeFilter().setMaskTexture(TextureRenderer.uploadBitmapScaled(canvasBitmap, 0.6F));
                if (store) {
                    notifyParent();
                }
            }
        });
    }

    /**
     * Called after undo and redo. In reshape mode it loads the round's cached file into the filter
     * and puts copiedBeans back into the round. In freeze mode it reads the filter data on its
     * queue, saves it, records the new path and snapshots the beans into copiedBeans. Both paths
     * finish on the UI thread, drop the result if the panel is hidden by then, and end in
     * updateAfterEdit.
     */
    public void saveEditState() {
        RoundReshapeInfo info = getEditRound().editInfo;
        if (ReshapeType.isReshapeMode(reshapeType)) {
            if (info != null) {
                showLoadingDialog(true);
                ReshapeCache.load(info.getFilePath(), (path, bytes) -> {
                    ThreadUtils.runOnUi(() -> {
                        if (!isVisible()) return;
                        showLoadingDialog(false);
                        multiRenderer.getReshapeFilter().loadData(bytes);
                        info.setReshapeInfoBeans(RoundReshapeInfo.instanceCopyBean(copiedBeans));
                        info.setUsedReshape(multiRenderer.getReshapeFilter().hasReshape(bytes));
                        updateAfterEdit();
                    });
                });
            }
        } else {
            if (info != null && multiRenderer != null) {
                showLoadingDialog(true);
                multiRenderer.getReshapeFilter().queueEvent(() -> {
                    byte[] bytes = multiRenderer.getReshapeFilter().getData();
                    ReshapeCache.save(bytes, (path, bytes1) -> {
                        ThreadUtils.runOnUi(() -> {
                            if (!isVisible()) return;
                            showLoadingDialog(false);
                            info.setFilePath(path);
                            // Checks the bytes that were read before saving, not the save
                            // callback's copy.
                            info.setUsedReshape(multiRenderer.getReshapeFilter().hasReshape(bytes));
                            copiedBeans = info.instanceCopyBean();
                            updateAfterEdit();
                        });
                    });
                });
            }
        }
    }

    /**
     * Runs when loading the mask beans reports failure; it removes every step that used freeze.
     * trimFuture first drops the redo tail if that tail holds a freeze step, so all remaining
     * freeze steps are at or before the pointer. Indices are collected from the end, so each
     * removal leaves the lower indices valid. For steps [R,F,R,F] with pointer 3, indices 3 and 1
     * are removed, leaving [R,R] with pointer 1.
     */
    private void removeUsedSteps() {
        trimFuture();
        int pointer = reshapeSteps.currentPointer();
        List<Integer> removeList = new ArrayList<>();
        List<FuncStep> stepList = reshapeSteps.getStepList();
        for (int i = stepList.size() - 1; i >= 0; i--) {
            FuncStep step = stepList.get(i);
            if (isFreezeStep(step)) {
                removeList.add(i);
            }
        }
        for (Integer i : removeList) {
            reshapeSteps.removeSubList(i, i + 1);
        }
        reshapeSteps.movePointer(pointer - removeList.size());
        FuncStep current = reshapeSteps.getCurrent();
        // When a step survives, its round's cached file is loaded back into the filter. Otherwise
        // the filter is reset and the round loses its file path.
        if (current != null && current.round != null && current.round.editInfo instanceof RoundReshapeInfo) {
            RoundReshapeInfo info = (RoundReshapeInfo) current.round.editInfo;
            showLoadingDialog(true);
            ReshapeCache.load(info.getFilePath(), (path, bytes) -> {
                ThreadUtils.runOnUi(() -> {
                    if (!isVisible()) return;
                    showLoadingDialog(false);
                    multiRenderer.getReshapeFilter().loadData(bytes);
                    info.setFilePath(info.getFilePath());
                    updateUndoRedo();
                    notifyParent();
                });
            });
            return;
        }
        multiRenderer.getReshapeFilter().resetData();
        RoundReshapeInfo info = getEditRound().editInfo;
        info.setFilePath(null);
        updateUndoRedo();
        notifyParent();
    }

    /**
     * Notifies the parent at once, then reads the filter data on its queue and saves it. On the UI
     * thread it records the path and pushes a reshape step. If the panel is hidden when the save
     * finishes, no step is pushed and the loading dialog is left alone.
     */
    private void saveReshapeFile() {
        notifyParent();
        showLoadingDialog(true);
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            ReshapeCache.save(multiRenderer.getReshapeFilter().getData(), (path, bytes) -> {
                if (isVisible()) {
                    ThreadUtils.runOnUi(() -> {
                        showLoadingDialog(false);
                        getEditRound().editInfo.setFilePath(path);
                        pushRoundStep(reshapeSteps);
                    });
                }
            });
        });
    }
    //endregion

    //region Apply Methods
    private void applyReshapeType(ReshapeType type) {
        setZoomVisible(ReshapeType.isZoomType(type));
        erasePending = ReshapeType.mapsToFreeze(type);
        freezePending = ReshapeType.mapsToErase(type);
        if (ReshapeType.mapsToErase(type)) {
            type = ReshapeType.ERASE;
        } else if (ReshapeType.mapsToFreeze(type)) {
            type = ReshapeType.FREEZE;
        }
        reshapeType = type;
        if (reshapeOverlay != null) {
            reshapeOverlay.setReshapeType(reshapeType);
        }
        if (reshapeView != null) {
            reshapeView.setReshapeType(reshapeType);
        }
        updateUndoRedo();
        updateFreezeMenu();
        updateSeekBarProgress();
        updateTipText();
    }

    /**
     * Sends the resize gesture's point, pressure and scale straight to the filter and marks
     * RESIZE-type use on the round, using the current reshapeType.
     */
    private void applyReshapeAt(PointF pointF, float pressure, float scale) {
        if (multiRenderer == null) {
            return;
        }
        RoundReshapeInfo info = getEditRound().editInfo;
        multiRenderer.getReshapeFilter().resize(pointF, pressure, scale);
        info.reshape = reshapeType;
    }

    /**
     * When liquify is true, the throttle check on 41 may drop the call; calls with liquify false
     * always pass. It also returns while the panel is inactive. The drawing itself runs on the
     * filter's queue through drawListener.
     */
    private void applyMaskIfVisible(boolean liquify, float[] points) {
        if (FrameTimer.isTickThrottled(41) && liquify) {
            return;
        }
        if (isInactive()) {
            return;
        }
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            multiRenderer.getToneRenderer().setDrawing(true);
            multiRenderer.getToneRenderer().setErase(liquify);
            multiRenderer.getToneRenderer().draw(
                    points, activity.getTouchHandler().getMappedRect(), drawListener);
        });
    }

    /**
     * Points the filter at the current round id; onTouchEvent sets it to -1 while a finger is
     * down.
     */
    private void applyRoundId() {
        multiRenderer.getReshapeFilter().setRoundId(getCurrentId());
    }

    /**
     * Reloads the mask view from the round's beans on the filter's queue. A failed load removes
     * the freeze steps on the UI thread, and a successful one only notifies the parent.
     */
    private void applyMaskBeans() {
        if (reshapeView == null) return;
        RoundReshapeInfo info = getEditRound().editInfo;
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            reshapeView.loadMaskBeans(info.getReshapeInfoBeans(), finish -> {
                if (!finish) {
                    ThreadUtils.runOnUi(this::removeUsedSteps);
                } else {
                    notifyParent();
                }
            });
        });
    }

    /**
     * Same throttled drawing as applyMaskIfVisible, with no inactive check. It also re-uploads the
     * mask bitmap first, without notifying the parent.
     */
    private void applyMaskAsync(boolean liquify, float[] points) {
        if (FrameTimer.isTickThrottled(41) && liquify) {
            return;
        }
        updatePreviewBitmap(false);
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            multiRenderer.getToneRenderer().setDrawing(true);
            multiRenderer.getToneRenderer().setErase(liquify);
            multiRenderer.getToneRenderer().draw(points, activity.getTouchHandler().getMappedRect(), drawListener);
        });
    }

    /**
     * A null step or a step without a round means history is back before the first edit, so the
     * round is reset; otherwise the pool round takes a copy of the step's info.
     */
    private void applyStep(FuncStep step) {
        if (step == null || step.round == null) {
            resetEditRound();
        } else {
            EditRound<RoundReshapeInfo> editRound = step.castEditRound();
            syncRound(editRound);
        }
    }
    //endregion

    //region Undo/Redo
    private void redoRoundStep(RoundStep step) {
        if (step.round != null) {
            EditRound<RoundReshapeInfo> editRound = step.castEditRound();
            RoundPool.getInstance().addReshapeRound(editRound.instanceCopy());
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage image = step.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        }
    }

    /**
     * Shows the image of the step that now becomes current, or slides the panel down when there is
     * none, then removes the undone round from the pool.
     */
    private void undoRoundStep(RoundStep current, RoundStep next) {
        RoundStep.RoundImage roundImage = next == null ? null : next.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            slideDown();
        }
        if (current.round != null) {
            RoundPool.getInstance().deleteReshapeRound(current.round.id);
        }
    }

    /**
     * Hops threads several times, and the step is always pushed on the UI thread. First,
     * usedReshape is read on the filter's queue. For a round, the mask beans are then reloaded on
     * that queue, and the load result marks the last bean's freeze use. The result is dropped if
     * the panel is hidden or the activity is gone by then. A copy of the round is pushed so later
     * edits cannot change the stored step.
     */
    private void pushRoundStep(StepStacker<FuncStep> stacker) {
        EditRound<RoundReshapeInfo> stepRound =
                RoundPool.getInstance().findReshapeRound(getCurrentId());
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            if (stepRound != null && stepRound.editInfo != null) {
                stepRound.editInfo.setUsedReshape(multiRenderer.getReshapeFilter().isUsedReshape());
            }
            if (stepRound == null) {
                ThreadUtils.runOnUi(() -> pushStep(stacker, null, false));
            } else {
                ThreadUtils.runOnUi(() -> multiRenderer.getReshapeFilter().queueEvent(() -> {
                    reshapeView.loadMaskBeans(stepRound.editInfo.getReshapeInfoBeans(), used -> {
                        ThreadUtils.runOnUi(() -> {
                            if (!isVisible() || isActivityGone()) return;
                            if (stepRound.editInfo != null && !stepRound.editInfo.getReshapeInfoBeans().isEmpty()) {
                                List<RoundReshapeInfo.ReshapeInfoBean> reshapeInfoBeans =
                                        stepRound.editInfo.getReshapeInfoBeans();
                                reshapeInfoBeans.get(reshapeInfoBeans.size() - 1).setUsedFreeze(used);
                            }
                            EditRound<RoundReshapeInfo> editRound = stepRound.instanceCopy();
                            // 生成新的bean
                            copiedBeans = stepRound.editInfo.instanceCopyBean();
                            pushStep(stacker, editRound, used);
                        });
                    });
                }));
            }
        });
    }

    /**
     * The FuncStep is tagged with edit type 9, the value getEditType returns and onStepChanged
     * filters on, plus the current face selection.
     */
    private void pushStep(StepStacker<FuncStep> stacker, EditRound<RoundReshapeInfo> round, boolean used) {
        if (round != null && round.editInfo != null) {
            // 标记这个round中是否使用过冻结功能
            round.editInfo.setUsedFreeze(used);
        }
        stacker.push(new FuncStep(9, round, EditStatus.selectedFace));
        updateUndoRedo();
        refreshUndoState();
    }

    /**
     * Requires the pool to already hold a round with this id; only its editInfo is replaced, with
     * a copy, so the step keeps its own snapshot.
     */
    private void syncRound(EditRound<RoundReshapeInfo> newRound) {
        EditRound<RoundReshapeInfo> oldRound =
                RoundPool.getInstance().findReshapeRound(newRound.id);
        oldRound.editInfo = newRound.editInfo.instanceCopy();
    }

    private StepStacker<FuncStep> currentStack() {
        return ReshapeType.isReshapeMode(reshapeType) ? reshapeSteps : freezeSteps;
    }
    //endregion

    //region Update Methods
    private void refreshMenuData() {
        menuAdapter.setData(menuBeans);
        menuAdapter.callSelectPosition(0);
    }

    /**
     * Pushes the round's beans to the mask view and refreshes the undo state and the seek bar. In
     * freeze mode it also re-uploads the preview, because the mask may have changed; in reshape
     * mode it only notifies the parent.
     */
    private void updateAfterEdit() {
        setMaskBeans(getEditRound().editInfo.getReshapeInfoBeans());
        updateUndoRedo();
        refreshUndoState();
        updateSeekBarProgress();
        if (!ReshapeType.isReshapeMode(reshapeType)) {
            updatePreviewBitmap(true);
        } else {
            notifyParent();
        }
    }

    /**
     * hasFreezeUsed also rewrites each menu bean's used flag, so the adapter is redrawn afterwards
     * to show the flags.
     */
    private void refreshUndoState() {
        usedFreeze = hasFreezeUsed();
        activity.updateProPopup();
        if (menuAdapter != null && isVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    protected PanelEditRemodeBinding getPanelBinding() {
        return (PanelEditRemodeBinding) binding;
    }

    /**
     * Seek progress is a linear position inside each type's range. For the brush types the range
     * is 0.012 to 0.075, so the default 0.0435 gives (0.0435-0.012)/0.063*100 = 50. ERASE reads
     * the separate unfreeze radius, and every other type reads the mask radius. The bar is hidden
     * for zoom types.
     */
    private void updateSeekBarProgress() {
        int visibility = ReshapeType.isZoomType(reshapeType) ? View.INVISIBLE : View.VISIBLE;
        seekBar.setVisibility(visibility);

        switch (reshapeType) {
            case RESHAPE:
            case REFINE:
            case RESTORE:
                seekBar.setProgress((int) ((reshapeType.getRadius() - 0.012F) / 0.063F * 100));
                break;
            case ERASE:
                seekBar.setProgress((int) ((reshapeView.getRadiusUnfreeze() - EditConst.RESHAPE_FREEZE_MIN) / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * 100));
                break;
            default:
                seekBar.setProgress((int) ((reshapeView.getRadius() - EditConst.RESHAPE_FREEZE_MIN) / (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * 100));
                break;
        }
    }

    /**
     * Inverts updateSeekBarProgress. When the mask view is visible, progress maps linearly onto
     * the freeze min-to-max range. Otherwise the brush types map progress 50 to 50*0.063/100+0.012
     * = 0.0435. Any other type, such as RESIZE, gets radius 0. The new radius is stored on the
     * shared enum constant.
     */
    private void onSeekProgress(int progress) {
        float freezeRadius;
        float flexRadius = 0.0f;

        if (reshapeView != null && reshapeView.getVisibility() == View.VISIBLE) {
            freezeRadius = EditConst.RESHAPE_FREEZE_MIN + (EditConst.RESHAPE_FREEZE_MAX - EditConst.RESHAPE_FREEZE_MIN) * progress / 100f;
            // 此处进行了橡皮擦的划分
            if (reshapeType == ReshapeType.ERASE) {
                reshapeView.setUnfreezeRadius(freezeRadius);
            } else {
                reshapeView.setRadius(freezeRadius);
            }
            reshapeView.setDrawRadius(true);
        } else if (reshapeOverlay != null) {
            switch (reshapeType) {
                case RESHAPE:
                case REFINE:
                case RESTORE:
                    flexRadius = progress * 0.063F / 100f + 0.012F;
                    break;
                default:
                    flexRadius = 0.0f;
                    break;
            }
            reshapeType.setRadius(flexRadius);
            reshapeOverlay.setDrawRadius(true);
        }
    }

    private void hideDrawRadius() {
        if (reshapeView != null) {
            reshapeView.setDrawRadius(false);
        }
        if (reshapeOverlay != null) {
            reshapeOverlay.setDrawRadius(false);
        }
    }

    /**
     * RESIZE shows a different tip when the zoom toggle is selected; when zoomView is null, the
     * old tip stays.
     */
    public void updateTipText() {
        // 显示对应的操作提示
        if (reshapeType == ReshapeType.RESHAPE || reshapeType == ReshapeType.REFINE) {
            getPanelBinding().tipsText.setText(R.string.reshape_reshape_tip);
        } else if (reshapeType == ReshapeType.RESIZE) {
            if (zoomView != null) {
                getPanelBinding().tipsText.setText(zoomView.isSelected() ?
                        R.string.reshape_guid_tip3 : R.string.reshape_resize_tip);
            }
        } else if (reshapeType == ReshapeType.RESTORE) {
            getPanelBinding().tipsText.setText(R.string.reshape_restore_tip);
        } else if (reshapeType == ReshapeType.FREEZE) {
            getPanelBinding().tipsText.setText(R.string.reshape_freeze_tip);
        } else if (reshapeType == ReshapeType.ERASE) {
            getPanelBinding().tipsText.setText(R.string.reshape_clear_tip);
        } else {
            getPanelBinding().tipsText.setText("");
        }
    }
    //endregion

    //region State Queries
    private boolean isFace() {
        return mode == 0;
    }

    /**
     * A step counts as a freeze step when its round's info is flagged used-freeze; steps without a
     * round or info never count.
     */
    private boolean isFreezeStep(FuncStep step) {
        if (step != null && step.round != null && step.round.editInfo != null) {
            return ((RoundReshapeInfo) step.round.editInfo).isUsedFreeze();
        }
        return false;
    }

    /**
     * Returns false when the panel is hidden or the menus are not built. Every non-pro menu bean
     * is cleared. Each pro bean copies the freeze flag of the current round's last mask bean, so
     * all pro beans share one value. A true result also needs a RESHAPE, REFINE or RESIZE step at
     * or before the stack pointer.
     */
    private boolean hasFreezeUsed() {
        if (menuBeans == null || !isVisible()) {
            return false;
        }
        EditRound<RoundReshapeInfo> round = getEditRound();
        List<RoundReshapeInfo> infos = new ArrayList<>();
        infos.add(round.editInfo);
        boolean used = false;
        for (MenuBean bean : menuBeans) {
            if (!bean.pro) {
                bean.used = false;
                continue;
            }
            bean.used = false;
            for (RoundReshapeInfo info : infos) {
                if (!info.getReshapeInfoBeans().isEmpty()) {
                    List<RoundReshapeInfo.ReshapeInfoBean> reshapeInfoBeans = info.getReshapeInfoBeans();
                    bean.used = reshapeInfoBeans.get(reshapeInfoBeans.size() - 1).isUsedFreeze();
                }
                if (bean.used) {
                    break;
                }
            }
            if (used) {
                continue;
            }
            if (!bean.used) {
                continue;
            }
            used = true;
        }
        if (used) {
            // 只有在塑型、修型或缩放步骤之后用过冻结才算使用
            boolean hasReshapeRefine = false;
            // Scans indices 0 through the pointer, which assumes the pointer is inside the step
            // list.
            if (reshapeSteps.currentPointer() != -1) {
                for (int i = 0; i <= reshapeSteps.currentPointer(); i++) {
                    FuncStep step = reshapeSteps.getStepList().get(i);
                    if (step == null || step.round == null) continue;
                    EditRound round2 = step.round;
                    ReshapeType reshapeType = ((RoundReshapeInfo) round2.editInfo).reshape;
                    if (reshapeType == ReshapeType.RESHAPE
                            || reshapeType == ReshapeType.REFINE
                            || reshapeType == ReshapeType.RESIZE) {
                        hasReshapeRefine = true;
                    }
                }
            }
            if (!hasReshapeRefine) {
                used = false;
            }
        }
        return used;
    }
    //endregion

    //region UI Helpers
    private void setOverlayVisible(boolean visible) {
        if (reshapeOverlay != null) {
            reshapeOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setZoomVisible(boolean visible) {
        if (zoomView != null) {
            zoomView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setZoomSelected(boolean selected) {
        if (zoomView != null) {
            zoomView.setChecked(selected);
        }
    }

    private void setButtonsVisible(boolean visible) {
        getPanelBinding().cancelButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        getPanelBinding().doneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        getPanelBinding().titleText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        getPanelBinding().tutorialButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setMaskVisible(boolean visible) {
        if (reshapeView != null) {
            reshapeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setMaskBeans(List<RoundReshapeInfo.ReshapeInfoBean> infoBeanList) {
        if (reshapeView != null) {
            reshapeView.setMaskInfoBeanList(infoBeanList);
        }
    }

    /**
     * Shows the brush circle briefly: it is shown on the overlay's next frame and a hide is
     * scheduled after a 300 delay. Passing false hides it at once.
     */
    private void setCircleVisible(boolean isShow) {
        if (reshapeOverlay != null) {
            reshapeOverlay.post(() -> {
                reshapeOverlay.setShowCircle(isShow);
                if (!isShow) {
                    reshapeOverlay.setShowCircle(false);
                } else {
                    ThreadUtils.runOnUiDelayed(() -> {
                        if (reshapeOverlay != null) {
                            reshapeOverlay.setShowCircle(false);
                        }
                    }, 300);
                }
            });
        }
    }
    //endregion

    //region Cleanup
    private void removeSeekBar() {
        super.removeSeekBar(seekBar);
        seekBar = null;
    }

    private void removeZoomView() {
        if (zoomView != null) {
            activity.getContentLayout().removeView(zoomView);
            zoomView = null;
        }
    }

    /**
     * Puts the type back to RESHAPE on both views, and clears the bean snapshot, so a new show
     * does not keep the last session's state.
     */
    private void resetState() {
        copiedBeans.clear();
        reshapeType = ReshapeType.RESHAPE;
        if (reshapeView != null) {
            reshapeView.setReshapeType(reshapeType);
        }
        if (reshapeOverlay != null) {
            reshapeOverlay.setReshapeType(reshapeType);
        }
    }

    /**
     * Both histories and the snapshot are cleared together, so a new session starts with no undo
     * entries.
     */
    private void clearStacks() {
        reshapeSteps.clear();
        freezeSteps.clear();
        copiedBeans.clear();
    }
    //endregion

    private void updateZoomState() {
        // The overlay may pinch-zoom the photo only while the zoom toggle is off, and menu item
        // 2082 is restyled to match.
        if (reshapeOverlay != null && zoomView != null) {
            reshapeOverlay.setCanReshapeZoom(!zoomView.isSelected());
            updateFreezeMenu();
        }
    }

    /**
     * Styles the menu item with id 2082, which the click listener maps to RESIZE. It shows as
     * changed when the toggle is on and a zoom type is active, as active when the toggle is off
     * and a zoom type is active, and as inactive otherwise. Nothing happens if the adapter does
     * not hold that item.
     */
    private void updateFreezeMenu() {
        Pair menuBean = menuAdapter.findWithIndexById(2082);
        if (menuBean == null) return;
        int pos = (Integer) menuBean.first;
        MultiStateMenuBean freezeBean = (MultiStateMenuBean) menuBean.second;
        if (zoomView != null && zoomView.isSelected() && ReshapeType.isZoomType(reshapeType)) {
            freezeBean.setChanged();
        } else if (zoomView != null && !zoomView.isSelected() && ReshapeType.isZoomType(reshapeType)) {
            freezeBean.setActive();
        } else {
            freezeBean.setInActive();
        }
        menuAdapter.refreshItem(pos);
    }

    /**
     * Initialises the texture renderer on the filter's queue, which is also where onCloseRequest
     * releases it.
     */
    private void refreshPreview() {
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            TextureRenderer.init(activity.getTouchHandler());
        });
    }

    /**
     * Reports done events for the current round only. Fill, clear, freeze and unfreeze together
     * send one shared freeze event, restore is never sent by itself, and each other op sends its
     * own event. For ops {clear, freeze, resize} the reports are done, donewith_freeze once,
     * donewith_resize and donewithedit.
     */
    private void reportTransformDone() {
        String prefix = isFace() ? "p_face" : "p_body";
        EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform_done", "1.1");
        Set<String> ops = collectCurrentOps();
        boolean find = false;
        for (String op : ops) {
            if (op.equals("fill") || op.equals("clear") || op.equals("freeze") || op.equals("unfreeze")) {
                if (!find) {
                    find = true;
                    EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform_donewith" + "_freeze", "1.1");
                }
            } else if (!op.equals("restore")) {
                EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform_donewith" + "_" + op, "1.1");
            }
        }
        if (ops.contains("reshape") || ops.contains("refine")
                || ops.contains("resize")) {
            EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform_donewithedit", "1.1");
        }
    }

    /**
     * Same reporting scheme as reportTransformDone, using the savewith prefix, over the ops from
     * every round in the pool.
     */
    private void reportSaveWith() {
        String prefix = isFace() ? "p_savewith_face" : "p_savewith_body";
        Set<String> ops = collectRoundOps();
        boolean find = false;

        for (String op : ops) {
            if (op.equals("fill") || op.equals("clear") || op.equals("freeze") || op.equals("unfreeze")) {
                if (!find) {
                    find = true;
                    EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform" + "_freeze", "1.1");
                }
            } else if (!op.equals("restore")) {
                EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform" + "_" + op, "1.1");
            }
        }

        if (ops.contains("reshape") || ops.contains("refine") || ops.contains("resize")) {
            EventReporter.reportPlainEvent("manlook_gp_photo", prefix + "_transform", "1.1");
        }
    }

    /**
     * Collects op names from every pool round. Each mask bean counts as clear, fill, freeze (null
     * xfermode) or unfreeze, checked in that order. Each non-null round adds exactly one of
     * reshape, refine or resize, and "restore" covers every other type, including null.
     */
    private Set<String> collectRoundOps() {
        List<EditRound<RoundReshapeInfo>> reshapeRoundList = RoundPool.getInstance().getReshapeRoundList();
        List<RoundReshapeInfo> infos = new ArrayList<>();
        for (EditRound<RoundReshapeInfo> roundReshapeInfoEditRound : reshapeRoundList) {
            infos.add(roundReshapeInfoEditRound.editInfo);
        }

        Set<String> ops = new HashSet<>();
        for (RoundReshapeInfo info : infos) {
            if (info == null) continue;
            if (!info.getReshapeInfoBeans().isEmpty()) {
                for (int i = 0; i < info.getReshapeInfoBeans().size(); i++) {
                    if (info.getReshapeInfoBeans().get(i).isClear()) {
                        ops.add("clear");
                    } else if (info.getReshapeInfoBeans().get(i).isFill()) {
                        ops.add("fill");
                    } else if (info.getReshapeInfoBeans().get(i).getPaint().getXfermode() == null) {
                        ops.add("freeze");
                    } else {
                        ops.add("unfreeze");
                    }
                }
            }
            ReshapeType type = info.reshape;
            if (type == ReshapeType.RESHAPE) {
                ops.add("reshape");
            } else if (type == ReshapeType.REFINE) {
                ops.add("refine");
            } else if (type == ReshapeType.RESIZE) {
                ops.add("resize");
            } else {
                ops.add("restore");
            }
        }
        return ops;
    }

    /**
     * Uses the same classification as collectRoundOps, applied only to the round being edited.
     */
    private Set<String> collectCurrentOps() {
        List<RoundReshapeInfo> infos = new ArrayList<>();
        infos.add(getEditRound().editInfo);

        Set<String> ops = new HashSet<>();
        for (RoundReshapeInfo info : infos) {
            if (info == null) continue;
            if (!info.getReshapeInfoBeans().isEmpty()) {
                for (int i = 0; i < info.getReshapeInfoBeans().size(); i++) {
                    if (info.getReshapeInfoBeans().get(i).isClear()) {
                        ops.add("clear");
                    } else if (info.getReshapeInfoBeans().get(i).isFill()) {
                        ops.add("fill");
                    } else if (info.getReshapeInfoBeans().get(i).getPaint().getXfermode() == null) {
                        ops.add("freeze");
                    } else {
                        ops.add("unfreeze");
                    }
                }
            }
            ReshapeType type = info.reshape;
            if (type == ReshapeType.RESHAPE) {
                ops.add("reshape");
            } else if (type == ReshapeType.REFINE) {
                ops.add("refine");
            } else if (type == ReshapeType.RESIZE) {
                ops.add("resize");
            } else {
                ops.add("restore");
            }
        }
        return ops;
    }

    @Override
    protected void onViewCreated() {
        // bindViews must run before setupMenu, because setupMenu attaches the adapter to
        // menuRecycler.
        super.onViewCreated();
        bindViews();
        setupMenu();
    }

    // 当前指针之后若有冻结步骤，移除指针之后的所有步骤
    private void trimFuture() {
        // Scans only the steps after the pointer. The single-argument removeSubList runs only when
        // at least one of them is a freeze step.
        List<FuncStep> stepList = reshapeSteps.getStepList();
        int current = reshapeSteps.currentPointer();
        boolean hasFaceNext = false;
        for (int i = 0; i < stepList.size(); i++) {
            if (i > current && isFreezeStep(stepList.get(i))) {
                hasFaceNext = true;
                break;
            }
        }
        if (hasFaceNext) {
            reshapeSteps.removeSubList(current);
        }
    }

    @Override
    protected String getRecognitionFailText(int size) {
        return getString(R.string.no_body_tip);
    }

    @Override
    protected void onExtraClick() {
        super.onExtraClick();
        activity.openTutorial(isFace() ? Tutorials.RESHAPE_FACE : Tutorials.RESHAPE_BODY);
    }

    @Override
    protected void cancelEditStep() {
        super.cancelEditStep();
        if (isFace()) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_face_transform_back", "1.1");
        } else {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_body_transform_back", "1.1");
        }
    }

    @Override
    public void onTextChanged(String text) {
        super.onTextChanged(text);
        if (!isVisible()) {
            return;
        }
        EventReporter.reportPlainEvent("manlook_gp_photo", (isFace() ? "p_paypage_face_" : "p_paypage_body_") + "transform_unlock", "1.1");
    }

    /**
     * Commits the pending edit before the face rectangles for the current id are shown for a new
     * selection.
     */
    @Override
    protected void onMultiToggle(boolean done) {
        if (done) {
            deselectMulti();
        } else {
            activity.commitCurrentEdit();
            createRectSelector(1, FaceDataManager.getInstance().getFaceRects(getCurrentId()), true);
        }
    }

    @Override
    protected androidx.viewbinding.ViewBinding createBinding(LayoutInflater inflater, ViewGroup view) {
        return PanelEditRemodeBinding.inflate(inflater, view, false);
    }

    @Override
    protected View getCancelView() {
        return getPanelBinding().cancelButton;
    }

    @Override
    protected View getExtraView() {
        return getPanelBinding().tutorialButton;
    }

    @Override
    protected View getConfirmView() {
        return getPanelBinding().doneButton;
    }

    /**
     * While a finger is down the filter's round id is -1, and it is restored on release; move
     * events leave it unchanged.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (multiRenderer == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multiRenderer.getReshapeFilter().setRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            multiRenderer.getReshapeFilter().setRoundId(getCurrentId());
        }
    }

    @Override
    public void onStepsChanged(RoundStep step1, RoundStep step2) {
        // Only type-9 steps belong to this panel; steps of other editors are ignored.
        if (step1.editType != 9) {
            return;
        }
        undoRoundStep(step1, step2);
        refreshUndoState();
    }

    @Override
    public void onStepChanged(RoundStep step) {
        if (step.editType != 9) {
            return;
        }
        redoRoundStep(step);
        refreshUndoState();
    }

    @Override
    public int getEditType() {
        return 9;
    }

    /**
     * Hides the views and deactivates the filter before releasing GL resources. The release runs
     * on the filter's queue, so it happens on the renderer thread after earlier queued work.
     * refreshUndoState runs before clearStacks, so the freeze check still sees the steps.
     */
    @Override
    protected void onCloseRequest() {
        super.onCloseRequest();
        applyRoundId();
        setOverlayVisible(false);
        setMaskVisible(false);
        setZoomVisible(false);
        multiRenderer.getReshapeFilter().setActive(false);
        multiRenderer.getReshapeFilter().queueEvent(() -> {
            TextureRenderer.release();
            multiRenderer.getReshapeFilter().releaseMask();
            multiRenderer.getReshapeFilter().release();
            multiRenderer.getToneRenderer().setDrawing(false);
            multiRenderer.getToneRenderer().releaseOnGl();
        });
        if (reshapeView != null) {
            reshapeView.setMaskInfoBeanList(new ArrayList<>());
            reshapeView.release();
            reshapeView = null;
        }
        removeSeekBar();
        removeZoomView();
        refreshUndoState();
        clearStacks();
    }

    @Override
    protected boolean canUndo() {
        return currentStack().currentPointer() >= 0;
    }

    @Override
    public void onSaveState() {
        if (!isViewCreated()) {
            return;
        }
        refreshUndoState();
    }

    /**
     * After the stack moves, saveEditState reloads or re-saves the filter data so that the
     * rendered image matches the step.
     */
    @Override
    public void onUndo() {
        super.onUndo();
        applyStep(currentStack().next());
        saveEditState();
    }

    @Override
    public void onRedo() {
        super.onRedo();
        applyStep(currentStack().prev());
        saveEditState();
    }

    @Override
    protected void onDetectComplete(boolean noFace) {
        checkFreezeCancel();
    }

    /**
     * Zooms to the first face when the first value of the current id's face info array equals
     * 1.0f; it does nothing when the array is null.
     */
    private void checkFreezeCancel() {
        float[] data = FaceDataManager.getInstance().getFaceInfo(getCurrentId());
        if (data != null && data[0] == 1.0f) {
            zoomToFirst(0);
        }
    }

    /**
     * The order matters. The overlay is created before the zoom view, whose setup reads it.
     * applyDefaultRadius runs after initMaskView so the mask view gets the freeze radius.
     * resetState runs before the menu and undo refresh. hasFreezeUsed is called without using its
     * result, only to set the menu flags. Face detection runs only in face mode.
     */
    @Override
    protected void onShowComplete() {
        super.onShowComplete();
        multiRenderer.getReshapeFilter().setActive(true);
        multiRenderer.getReshapeFilter().setFreezeMode(false);
        initReshapeView();
        initMaskView();
        initSeekBar();
        initZoomView();
        setZoomVisible(false);
        setZoomSelected(false);
        refreshPreview();
        applyRoundId();
        resetState();
        applyDefaultRadius();
        refreshMenuData();
        updateUndoRedo();
        refreshUndoState();
        updateTipText();
        setOverlayVisible(true);
        hasFreezeUsed();
        setCircleVisible(true);
        if (isFace()) {
            runDetect(0);
        }
        showTutorialOnce(isFace() ? Tutorials.RESHAPE_FACE : Tutorials.RESHAPE_BODY);
    }

    @Override
    public void onHide() {
        // Save events are reported only when the panel's views exist, because the ops are
        // collected from pool rounds built during editing.
        super.onHide();
        if (isViewCreated()) {
            reportSaveWith();
        }
    }

}
