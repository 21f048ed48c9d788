/*
 * Runs the free-stretch editing panel. The user drags a band on a crop overlay and sets its
 * strength with the shared seek bar. Menu entries switch the stretch direction, turn automatic
 * body protection on or off, and cycle through up to three manual protection circles. onInit
 * builds the views, the default edit info, the menus, the overlay and the seek bar, in that order.
 * onShow loads the saved edit into the overlay and seeds a local undo stack with the activity's
 * current type-37 step. Each user edit is written into editInfo, rendered and pushed onto that
 * stack. onDone then commits the top of the stack to the activity, and onCancel reverts to the
 * activity's step.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.adapter.SimpleMenuAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.bitmap.body.BodyDetector;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.effect.tone.PreviewRenderer;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.FaceCropView;

import java.util.ArrayList;
import java.util.List;

/**
 * Works with edit type 37 throughout: it reads and pushes activity steps of that type and ignores
 * step events of other types.
 */
public class FreeStretchPanel extends BaseEditPanel {
    /**
     * Filled by ListUtils.addFreeStretchMenus; several methods only touch entries when the list
     * holds exactly two or exactly four items.
     */
    private List<MenuBean> menuBeans = new ArrayList<>(4);
    private MenuAdapter menuAdapter;

    /**
     * Holds the step snapshots for this showing of the panel, so undo and redo can move through
     * them; it is cleared on done and on cancel.
     */
    private StepStacker<SegmentStep<FreeStretchEditInfo>> stepStacker = new StepStacker<>();

    /**
     * The edit currently being changed; it is registered with SegmentPool whenever it is replaced.
     */
    private FreeStretchEditInfo editInfo;

    // 视图相关的状态
    private boolean vertical;   // 横向/竖向拉伸
    private boolean autoProtect = false;        // 自动保护开启状态
    /**
     * Only cycleManual moves this value, in the order 0, 1, 2, 3, then back to 0.
     */
    private int manualMode = 0;    // 是否处于手动模式，0-非手动；1-框一个人；2-框两个人；3-框三个人

    TextView tipText;
    ImageView cancelButton;
    ImageView doneButton;
    SmartRecyclerView menuList;
    /**
     * The seek bar and frame container belong to the activity and are shared, so this panel
     * detaches its seek bar listener when it hides.
     */
    AdjustSeekBar seekBar;
    FrameLayout frameContainer;
    /**
     * Created once by initCropView and added on top of the frame container.
     */
    private FaceCropView cropView;


    private boolean menuUsed;
    /**
     * Set once a face lookup returns data; after that, checkDetect returns at once.
     */
    private boolean detectDone;
    /**
     * Becomes true only after an auto capture has finished with a successful detection.
     */
    private boolean cropReady;


    public FreeStretchPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    public void onVipChanged() {
        if (isReleased()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) {
                return;
            }
            refreshAutoIcon();
            updateCropVisibility();
        });
    }

    @Override
    public void onPlayTime(long progress) {
        if (isReleased()) return;

        ThreadUtils.runOnUi(() -> {
            if (isReleased()) return;

            updateCropVisibility();
        });
    }

    @Override
    public void onPlayTimeChanged(long startTimeUs, int skipCount) {
        if (player != null && !player.isPlaying() && isShowing()) {
            checkDetect();
        }
    }

    @Override
    public void onTimeChanged(long d) {
        if (isReleased()) return;
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_free_stretch;
    }

    @Override
    protected void addPanelView() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                panelHeight);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        activity.getPanelContainer().addView(getPanelView(), params);
    }

    private void checkDetect() {
        // Looks up face data at time 0. If data exists, its first value is zero and the player is
        // not ready, auto protection is switched off. Any non-null result ends detection, while
        // null leaves it pending so a later pause can retry.
        if (detectDone) return;
        float[] coords = FaceDataUtils.getNearestFaceCoords(0L);
        boolean boo = (coords != null && coords[0] == 0f && !activity.isPlayerReady());
        if (boo) {
            setAutoProtect(false);
        }
        if (coords != null) {
            detectDone = true;
        }
    }
    /*
    上报身高面板完成相关事件
    */
    private void reportBodyHeightDone() {
        EventReporter.reportPlainEvent("manlook_gp", "v_body_height_done", "1.0");
        FreeStretchEditInfo freeStretchEditInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
        boolean needReport = false;
        final int[] targetFaces = new int[DetectSettings.maxBody];
        if (freeStretchEditInfo.adjusted()) {
            if (freeStretchEditInfo.autoOn()) {
                this.autoProtect = true;
            }
            needReport = true;
        }
        targetFaces[freeStretchEditInfo.targetIndex] ++;

        if (needReport) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_donewithedit", "1.0");
            EventReporter.reportPlainEvent("manlook_gp", "v_body_height_donewithedit", "1.0");
        }
    }


    public Tutorials getTutorial() {
        return Tutorials.TALLER;
    }

    @Override
    public boolean canTransform() {
        return false;
    }

    @Override
    public boolean hasProEffect() {
        return menuUsed;
    }

    @Override
    protected void onHide() {
        super.onHide();
        setSeekBarVisible(false);
        updateCropVisibility();
        updateFrameDetection(false);
    }

    @Override
    public void onDone() {
        super.onDone();
        restoreEditStep();
        reportBodyHeightDone();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        applySegmentStep((SegmentStep<FreeStretchEditInfo>) activity.peekStep(37));
        refreshSegmentMenu();
        stepStacker.clear();
        // 取消
        EventReporter.reportPlainEvent("manlook_gp", "v_body_height_back", "1.0");
    }

    @Override
    public void onEditApplied() {
        if (isInitialized()) {
            refreshSegmentMenu();
        }
    }
    /*
    保存
    */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        FreeStretchEditInfo freeStretchEditInfo = SegmentPool.getInstance().getFreeStretchEditInfo();
        boolean needReport = false;
        final int[] targetFaces = new int[DetectSettings.maxBody];
        if (freeStretchEditInfo.adjusted()) {
            if (freeStretchEditInfo.autoOn()) {
                this.autoProtect = true;
            }
            needReport = true;
        }
        targetFaces[freeStretchEditInfo.targetIndex] ++;
        if (needReport) {
            EventReporter.reportPlainEvent("manlook_gp", "v_savewith_body_height", "1.0");
        }
    }


    @Override
    protected void onInit() {
        initViews();
        initDefaultEditInfo();
        initMenus();
        initCropView();
        initSeekBar();
    }

    @Override
    protected void onShow() {
        super.onShow();
        setSeekBarVisible(true);
        setCropVisible(true);
        captureForAuto(() -> markCropReady());
        restoreState();
        checkDetect();
        pushCurrentStep();
        updateUndoRedo();
        updateSegmentMenu(true);
        updateFrameDetection(true);
        setActive(true);
    }



    private void initViews() {
        // The seek bar and frame container are borrowed from the activity rather than found in
        // this panel's layout.
        getPanelView().setClickable(false);

        seekBar = activity.getBidirectionalSeekBar();
        frameContainer = activity.getFrameContainer();

        menuList = getPanelView().findViewById(R.id.rv_free_stretch_menus);
        tipText = getPanelView().findViewById(R.id.tv_free_stretch_protect_tip);
        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);

        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());

        getPanelView().findViewById(R.id.iv_btn_tutorial).setOnClickListener(v -> activity.openTutorial(getTutorial(), "Stretch"));
    }

    private void initMenus() {
        menuBeans.clear();
        ListUtils.addFreeStretchMenus(menuBeans);
        menuAdapter = new SimpleMenuAdapter();
        menuAdapter.setShowProBadge(true);
        // Each item gets an equal share of the screen width; for example, 1080 px and three items
        // give 360 px each.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setData(menuBeans);
        if (menuBeans.size() > 0) {
            menuAdapter.selectItem(menuBeans.get(0));
        }
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menuList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuList.getItemAnimator();
        // Turning off change animations lets icon swaps from notifyItemChanged redraw in place.
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menuList.setAdapter(menuAdapter);
    }

    private void initCropView() {
        // Runs only once. The overlay stays GONE until the panel shows it, and setSize gives it
        // the container size and the preview size so it can map normalized band coordinates to the
        // screen.
        if (cropView == null) {
            cropView = new FaceCropView(activity);

            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            cropView.setVisibility(View.GONE);
            frameContainer.addView(cropView, params);

            Size size = activity.getPreviewSize();
            cropView.setImage(false);
            cropView.setShowAutoCircleWhenTouch(false);
            cropView.setSize(frameContainer.getWidth(), frameContainer.getHeight(),
                    size.getWidth(), size.getHeight());
            cropView.setControlListener(cropListener);
        }
    }

    private void initSeekBar() {
        seekBar.setProgress(0);
        seekBar.setSeekBarListener(seekBarListener);
    }

    private void initDefaultEditInfo() {
        // Sets the default band in normalized coordinates. Once the overlay exists,
        // writeToEditInfo replaces these values with the overlay's band, for example when a null
        // step resets the edit.
        editInfo = new FreeStretchEditInfo();
        editInfo.top = 0.55f;
        editInfo.bottom = 0.85f;
        writeToEditInfo(editInfo);
        SegmentPool.getInstance().setFreeStretchEditInfo(editInfo);
    }

    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener
            = (position, menuBean, byUser) -> {
        if (menuBean != null) {
            switch (menuBean.id) {
                case 3000:
                    toggleVertical();
                    break;
                case 3001:
                    toggleAutoProtect();
                    break;
                case 3002:
                    cycleManual();
                    break;
            }
        }
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean byUser) {
            applyScale(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(true);
            setCropVisible(false);
            if (editInfo != null) {
                activity.stopVideo();
            } else if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);
            setCropVisible(true);
            if (editInfo == null) {
                seekBar.setProgress(0, false);
                return;
            }
            applyScale(seekBar, seekBar.getProgress());
            refreshSegmentMenu();
            if (seekBar.isProgressChanged()) {
                pushSegmentStep();
            }
        }
    };

    private final FaceCropView.ControlListener cropListener = new FaceCropView.ControlListener() {
        @Override
        public void onTouchDown() {
            activity.setSeekBarTouching(true);
        }

        @Override
        public void onTouchMove() {
            if (FrameTimer.toggleFirst()) return;
            syncEditInfo();
            requestRender();
        }


        @Override
        public void onTouchUp() {
            activity.setSeekBarTouching(false);
            if (editInfo != null && editInfo.adjusted()) {
                syncEditInfo();
                requestRender();
                pushSegmentStep();
            }
        }
    };

    private MenuBean getPrimaryBean() {
        // Returns the first menu only when there are exactly two menus; otherwise refreshAutoIcon
        // does nothing.
        if (menuBeans.size() != 2) return null;
        return menuBeans.get(0);
    }

    private void setCropVisible(boolean visible) {
        if (cropView != null) cropView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSeekBarVisible(boolean visible) {
        // INVISIBLE keeps the bar's layout space, and a null listener stops the shared bar from
        // driving this panel.
        if (visible) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setSeekBarListener(seekBarListener);
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setSeekBarListener(null);
        }
    }

    private void applyScale(AdjustSeekBar seekBar, int progress) {
        // Maps progress to a 0 to 1 scale; for example, progress 50 of max 100 gives 0.5. Nothing
        // happens without a player.
        if (editInfo == null || player == null) return;

        editInfo.scale = progress * 1f / seekBar.getMax();
        requestRender();
    }

    private void updateFrameDetection(boolean show) {
        // While shown, the filter is always on so the band is previewed; when hidden, it stays on
        // only if the edit was adjusted. editInfo must not be null here.
        if (show) {
            preview.getFreeStretchFilter().setEnabled(true);
        } else {
            boolean edited = editInfo.adjusted();
            preview.getFreeStretchFilter().setEnabled(edited);
        }
    }

    private void updateCropVisibility() {
        // Shows the overlay only while the panel is showing and the player is not ready.
        if (cropView != null) {
            cropView.setVisibility(isShowing() && !activity.isPlayerReady()
                    ? View.VISIBLE : View.GONE);
        }
    }

    private void syncSeekBarProgress() {
        // Inverse of applyScale, truncated; for example, scale 0.505 with max 100 gives 50.
        int progress = 0;
        if (editInfo != null) progress = (int) (editInfo.scale * seekBar.getMax());
        seekBar.setProgress(progress);
    }

    private void syncEditInfo() {
        if (editInfo == null) return;
        writeToEditInfo(editInfo);
    }

    private void writeToEditInfo(FreeStretchEditInfo info) {
        // Copies the panel flags, the overlay's normalized band and the manual circle centers and
        // radii into the given info. It does nothing until the overlay exists.
        if (cropView == null) return;
        info.isVertical = vertical;
        info.autoProtectOpen = autoProtect;
        info.manualMode = manualMode;
        RectF rectF = cropView.getLineNormalizeRectF();
        info.left = rectF.left;
        info.right = rectF.right;
        info.top = rectF.top;
        info.bottom = rectF.bottom;
        info.updateManualCircles(
                cropView.getManualCenters(),
                cropView.getManualRadiis()
        );
    }

    private void loadFromEditInfo() {
        // Reads the flags back through the setters so the icons, tip text and overlay follow.
        if (editInfo == null) return;
        vertical = editInfo.isVertical;
        autoProtect = editInfo.autoProtectOpen;
        manualMode = editInfo.manualMode;
        setVertical(vertical);
        setAutoProtect(autoProtect);
        setManualMode(manualMode);
    }

    private void applyEditInfoToCrop() {
        // Pushes direction, auto state, manual circles and the band into the overlay. Manual mode
        // is not set here; loadFromEditInfo sets it.
        if (editInfo == null || cropView == null) return;
        setVertical(editInfo.isVertical);
        setAutoProtect(editInfo.autoProtectOpen);

        ArrayList<PointF> point = new ArrayList<>();
        ArrayList<Float> radius = new ArrayList<>();
        editInfo.getManualCenters(point);
        editInfo.getManualRadii(radius);
        cropView.setManualCircles(point, radius);

        cropView.setLineNormalizeRectF(new RectF(editInfo.left, editInfo.top, editInfo.right,
                editInfo.bottom));
    }

    private void restoreState() {
        // Flags first, then the seek bar, menu state and overlay, so every view reflects the same
        // editInfo.
        loadFromEditInfo();
        syncSeekBarProgress();
        updateSegmentMenu(false);
        applyEditInfoToCrop();
    }

    private void pushCurrentStep() {
        // The activity's latest type-37 step, which may be null, becomes the base of the local
        // stack.
        SegmentStep<FreeStretchEditInfo> step =
                (SegmentStep<FreeStretchEditInfo>) activity.peekStep(37);
        stepStacker.push(step);
    }

    private void pushSegmentStep() {
        // Records one segment from 0 to the player's duration holding editInfo.instanceCopy();
        // with no edit the segment list is empty. The sub type is the selected menu's id, or 37 if
        // no menu is selected.
        List<EditSegment<FreeStretchEditInfo>> segmentList = new ArrayList<>();
        if (editInfo != null) {
            EditSegment<FreeStretchEditInfo> segment = new EditSegment<>();
            segment.startTime = 0L;
            segment.endTime = player.getDuration();
            segment.editInfo = editInfo.instanceCopy();
            segmentList.add(segment);
        }
        int subEditType = 37;
        if (menuAdapter != null && menuAdapter.getSelectedItem() != null) {
            subEditType = menuAdapter.getSelectedItem().id;
        }
        SegmentStep<FreeStretchEditInfo> step =
                new SegmentStep<>(37, subEditType, segmentList, 0);
        stepStacker.push(step);
        updateUndoRedo();
    }

    private void restoreEditStep() {
        // Commits only when the top step is a different object from the activity's current step,
        // so a session with no recorded edits adds nothing.
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.peekStep(37)) {
            activity.pushStep(step);
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    @Override
    public void onStepChanged(EditStep step) {
        if (step != null && step.editType != 37) {
            return;
        }

        // When hidden, the step is applied directly; when shown, the local stack moves forward and
        // the views are refreshed.
        if (!isShowing()) {
            applySegmentStep((SegmentStep<FreeStretchEditInfo>) step);
            refreshSegmentMenu();
            return;
        }

        applySegmentStep(stepStacker.next());
        updateUndoRedo();
        refreshSegmentMenu();
        restoreState();
    }

    @Override
    public void onStepReplaced(EditStep prev, EditStep next) {
        // When hidden, the replacement is applied only if the previous step was type 37 and the
        // next one is null or type 37; when shown, the local stack steps back.
        if (!isShowing()) {
            boolean prevBound = prev != null && prev.editType == 37;
            boolean nextBound = next == null || next.editType == 37;
            if (prevBound & nextBound) {
                applySegmentStep((SegmentStep<FreeStretchEditInfo>) next);
                refreshSegmentMenu();
            }
            return;
        }

        applySegmentStep(stepStacker.prev());
        updateUndoRedo();
        refreshSegmentMenu();
        restoreState();
    }

    private void applySegmentStep(SegmentStep<FreeStretchEditInfo> step) {
        // A null step resets the edit to defaults, a step with no segments keeps the current edit,
        // and otherwise the first segment's info is used.
        if (step == null || step.segments == null || step.segments.size() <= 0) {
            if (step == null) initDefaultEditInfo();
        } else {
            editInfo = step.segments.get(0).editInfo.instanceCopy();
            SegmentPool.getInstance().setFreeStretchEditInfo(editInfo);
        }
        updateFrameDetection(isShowing());
        requestRender();
    }

    // 截取当前画面检测人体，得到自动保护的圆圈区域
    private void captureForAuto(Runnable callback) {
        if (cropView != null) {
            preview.getRenderer().captureCrop((Rect) null,
                    new PreviewRenderer.CaptureCallback() {
                        @Override
                        protected void onBitmapCaptured(Bitmap bitmap) {
                            ThreadUtils.runBackground(() -> {
                                if (bitmap == null || bitmap.isRecycled()) {
                                    Log.e("EditFreeStretchPanel",
                                            "onCaptured: invalid bitmap");
                                    return;
                                }

                                // The size is read before the bitmap is recycled, and the
                                // coordinates are normalized against it.
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                float[] faceData =
                                        BodyDetector.getInstance().detect(bitmap);
                                ImageUtils.recycleBitmap(bitmap);
                                // Detection fails when there is no result, the first value is
                                // below 1, or fewer than 212 values come back.
                                if (faceData == null || faceData[0] < 1
                                        || faceData.length < 212) {
                                    ThreadUtils.runOnUi(() -> {
                                        if (cropView != null) cropView.setAutoCircleRectFs(null);
                                    });
                                    return;
                                }
                                float[] copyData = FaceDataUtils.normalizeCoords(faceData, width, height);
                                float[] copyData2 = FaceDataUtils.sortByScore(copyData);

                                RectF[] autoCircleRectFs = PoseUtils.getBodyRectsDefault(copyData2);
                                ThreadUtils.runOnUi(() -> {
                                    if (cropView != null) cropView.setAutoCircleRectFs(autoCircleRectFs);
                                    if (callback != null) callback.run();
                                });
                            });
                        }
                    });
        }
    }

    private void markCropReady() {
        if (!cropReady && cropView != null) {
            cropReady = true;
        }
    }

    private void notifyMenuChanged() {
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
    }

    private void refreshSegmentMenu() {
        updateSegmentMenu(false);
    }

    private void updateSegmentMenu(boolean force) {
        // Passes 39, the freshly computed used flag and menuUsed to the activity, then redraws the
        // first menu item.
        boolean used = updateMenuUsed();
        activity.onMenuSelected(39, used, menuUsed);
        if (menuAdapter != null) menuAdapter.notifyItemChanged(0);
    }

    private boolean updateMenuUsed() {
        // Requires a non-null editInfo and at least one menu. The first menu's used flag mirrors
        // whether the edit is adjusted.
        boolean used;
        menuUsed = false;
        menuBeans.get(0).used = false;
        if (editInfo.adjusted()) {
            used = true;
            menuBeans.get(0).used = true;
        } else {
            used = false;
        }
        return used;
    }

    /*
    切换横竖
     */
    private void toggleVertical() {
        // The step is pushed after syncing, so the snapshot holds the new direction.
        setVertical(!vertical);
        syncEditInfo();
        requestRender();
        if (editInfo != null) pushSegmentStep();
    }

    /**
     * The direction icon on the first menu is updated only when there are exactly four menus.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;

        if (cropView != null) cropView.setVertical(vertical);

        // update menu
        if (menuBeans.size() != 4) return;
        MenuBean item = menuBeans.get(0);
        if (item == null) return;
        item.iconId =
                this.vertical ? R.drawable.stretch_icon_direction_un_down :
                    R.drawable.stretch_icon_direction_right_left;
        notifyMenuChanged();
    }
    /*
    切换自动保护
     */
    private void toggleAutoProtect() {
        // The hint is shown even when there is no edit to record.
        setAutoProtect(!autoProtect);
        if (editInfo != null) {
            syncEditInfo();
            requestRender();
            pushSegmentStep();
        }
        showAutoCircleHint();
    }

    private void setAutoProtect(boolean open) {
        // Stored before the icon is refreshed, because refreshAutoIcon reads this field.
        autoProtect = open;
        refreshAutoIcon();
        if (cropView == null) return;
        cropView.setAutoOn(open);
    }

    private void refreshAutoIcon() {
        MenuBean item = getPrimaryBean();
        if (item == null) return;
        if (autoProtect) {
            item.iconId = R.drawable.tall_icon_auto_on;
        } else {
            item.iconId = R.drawable.tall_icon_auto_off;
        }
        notifyMenuChanged();
    }

    private void showAutoCircleHint() {
        // Recaptures the frame and shows the auto circles for 300 ms once detection succeeds.
        if (autoProtect) {
            captureForAuto(() -> {
                if (cropView != null) {
                    cropView.setShowAutoCircle(true);
                    ThreadUtils.runDelayed(() -> cropView.setShowAutoCircle(false), 300L);
                }
            });
        }
    }
    /*
    切换圆圈
     */
    private void cycleManual() {
        if (cropView == null) return;

        boolean reset = false;
        switch (manualMode) {
            case 0:
                if (cropView.addManualCircleOne()) {
                    setManualMode(1);
                } else {
                    activity.showToast(true, activity.getString(R.string.free_stretch_no_space_for_manual));
                }
                break;
            case 1:
                if (cropView.addManualCircleTwo()) {
                    setManualMode(2);
                }
                break;
            case 2:
                if (cropView.addManualCircleThree()) {
                    setManualMode(3);
                }
                break;
            case 3:
                setManualMode(0);
                cropView.clearManualCircles(true);
                reset = true;
                break;
        }
        // Every pass except the reset to 0 pushes a step, including passes where adding a circle
        // failed.
        syncEditInfo();
        if (editInfo != null && !reset) {
            pushSegmentStep();
        }
    }

    private void setManualMode(int mode) {
        this.manualMode = mode;
        boolean show = mode != 0;
        // The tip shows for modes 1 to 3; INVISIBLE keeps its layout space.
        tipText.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        // The manual icon and label live on the second menu and are updated only when there are
        // exactly two menus.
        if (menuBeans.size() != 2) return;
        MenuBean item = menuBeans.get(1);
        if (item == null) return;
        switch (mode) {
            case 0:
                item.iconId = R.drawable.stretch_manual_close;
                item.name = getString(R.string.menu_free_stretch_manual);
                notifyMenuChanged();
                break;
            case 1:
                item.iconId = R.drawable.tall_icon_1head;
                item.name = getString(R.string.menu_free_stretch_manual_one);
                notifyMenuChanged();
                break;
            case 2:
                item.iconId = R.drawable.tall_icon_2head;
                item.name = getString(R.string.menu_free_stretch_manual_two);
                notifyMenuChanged();
                break;
            case 3:
                item.iconId = R.drawable.tall_icon_3head;
                item.name = getString(R.string.menu_free_stretch_manual_three);
                notifyMenuChanged();
                break;
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setCropVisible(false);
            preview.getFreeStretchFilter().setShowOriginal(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!activity.isPlayerReady()) {
                setCropVisible(true);
            }
            preview.getFreeStretchFilter().setShowOriginal(false);
        }
    }

    @Override
    public void onDestroy() {

    }
}
