/*
 * Lets the user set per-face touch-up strengths (one-key auto, brow, nose, lips, forehead, cheek,
 * jaw) on a video, with the menu choosing which strength the shared seek bar reads and writes.
 * Each face's settings are a StereoEditInfo inside an EditSegment in the shared SegmentPool,
 * matched by targetIndex. The field stereoInfo points at the entry for EditStatus.selectedFace.
 * Releasing the seek bar or switching faces snapshots every segment onto a local step stack, and
 * undo/redo callbacks replay those snapshots through restoreSegments. Done hands the newest
 * snapshot to the activity history, cancel restores the activity's last step, and playback
 * callbacks keep the face rectangles in the overlay current.
 */
package com.calvinia.muscle.editor.activity.beauty;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.adapter.DividedMenuAdapter;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.facedata.FaceDataUtils;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.model.EditSegment;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.SegmentStep;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.PoseUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceTouchUpPanel extends BaseEditPanel {
    private DividedMenuAdapter menuAdapter;
    private List<MenuBean> menuBeans;
    private StereoEditInfo stereoInfo;
    private MenuBean selectedMenu;
    private boolean hasProLock;

    /**
     * Panel-local undo history. Each SegmentStep holds copies of every stereo segment plus the
     * selected menu id and face, so one undo or redo restores all faces at once. It is cleared on
     * cancel and on done.
     */
    private StepStacker<SegmentStep<StereoEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Set to the selected menu's id when a user drag ends, so the next show reselects the last
     * edited menu; restoreMenuSelection compares against -1 exactly.
     */
    private int pendingMenuId = -1; // < 0时，默认选中第一个
    /**
     * Latches to true the first time face coordinates yield rectangles, so ensureFaceRects sets
     * the crop rect at most once per panel instance.
     */
    private boolean rectsDetected;
    /**
     * Generation counter for delayed auto-clicks: each scheduling increments it and captures the
     * value, and a delayed task runs only if no later increment happened. Example: rectangle taps
     * at 0 ms (seq 1) and 200 ms (seq 2); at 500 ms task 1 sees 1 != 2 and returns, at 700 ms task
     * 2 clicks.
     */
    private int autoClickSeq;
    /**
     * Same generation scheme as autoClickSeq, used for hiding the rectangles after an undo/redo
     * face switch.
     */
    private int hideRectSeq;

    public FaceTouchUpPanel(EditActivity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_stereo;
    }

    @Override
    protected void onInit() {
        bindViews();
        initMenu();
        createStereoSegment();
    }

    @Override
    protected void onShow() {
        super.onShow();
        ensureFaceRects();
        initSeekBar();
        bindMultiFaceButton();
        bindRectSelect();
        setRectsVisible(true);
        updateFaces(player.getCurrentTime());
        updateSeekBar();
        pushCurrentStep();
        updateUndoRedo();
        applyMenuState(false);
        updateEditedState(true);
        ensureStereoInfo();
        restoreMenuSelection();
        setInteractive(false);
    }

    @Override
    public void onCancel() {
        super.onCancel();
        restoreSegments((SegmentStep) activity.peekStep(10));
        stepStacker.clear();
        applyMenuState(true);

        EventReporter.reportPlainEvent("manlook_gp", "v_face_touchup_back", "1.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        restorePeekedStep();
        reportDoneEvents();
    }

    @Override
    public void onVipChanged() {
        if (isInitialized()) {
            refreshMenu();
        }
    }

    /**
     * A user tap uses smartShow, while a programmatic selection scrolls quickly to the middle; the
     * seek bar is then reloaded with the new feature's value for the current face.
     */
    private final SelectableListAdapter.OnItemSelectListener<MenuBean> menuSelectListener = (position, menuBean, isChangeByUser) -> {
        if (isChangeByUser) {
            this.menuView.smartShow(position);
        } else {
            this.menuView.scrollToMiddleQuickly(position);
        }
        selectedMenu = menuBean;
        EventReporter.reportPlainEvent(
                "manlook_gp",
                "v_face_touchup_click_"
                        + menuBean.innerName, "1.0"
        );
        updateSeekBar();
        return true;
    };

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int curValue, boolean fromUser) {
            // Maps progress to a 0..1 strength, e.g. progress 50 with max 100 gives 0.5; the float
            // multiply avoids integer division truncating it to 0.
            float intensity = curValue * 1f / seekBar.getMax();
            applyIntensity(intensity, fromUser);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Both branches stop playback, so dragging always happens on a paused frame.
            activity.setSeekBarTouching(true);
            if (stereoInfo != null) {
                activity.stopVideo();
            } else if (player != null) {
                activity.stopVideo();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setSeekBarTouching(false);

            if (stereoInfo == null) {
                seekBar.setProgress(0, false);
                return;
            }
            float intensity = seekBar.getProgress() * 1f / seekBar.getMax();
            applyIntensity(intensity, true);
            pushStep();
            refreshMenu();
        }
    };

    /**
     * Runs only when nothing is selected yet and picks the first entry whose id is positive,
     * skipping entries with id <= 0; if none has a positive id, nothing is selected.
     */
    private void selectDefaultMenu() {
        if (selectedMenu != null) {
            return;
        }
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menuBean = menuBeans.get(i);
            if (menuBean.id > 0) {
                menuView.scrollToPosition(0);
                menuAdapter.callSelectPosition(i);
                break;
            }
        }
    }

    /**
     * When no entry carries pendingMenuId, the selection is left unchanged.
     */
    private void selectPendingMenu() {
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.id == pendingMenuId) {
                menuAdapter.selectItem(menuBean);
                break;
            }
        }
    }

    /**
     * A non-default pending id wins over the default first-menu choice.
     */
    private void restoreMenuSelection() {
        if (pendingMenuId != -1) {
            selectPendingMenu();
        } else {
            selectDefaultMenu();
        }
    }

    /**
     * Reuses the selected face's segment when it exists and has editInfo; otherwise creates a
     * fresh StereoEditInfo in a new segment spanning 0 to the video duration and adds it to the
     * pool. Example: the first switch to face 2 creates its segment, and later lookups return it.
     */
    private void ensureStereoInfo() {
        EditSegment<StereoEditInfo> stereoESegment =
                SegmentPool.getInstance().findStereoESegment(EditStatus.selectedFace);
        if (stereoESegment != null && stereoESegment.editInfo != null) {
            stereoInfo = stereoESegment.editInfo;
            return;
        }
        StereoEditInfo stereoEditInfo = new StereoEditInfo();
        stereoEditInfo.targetIndex = EditStatus.selectedFace;

        EditSegment<StereoEditInfo> stereoESegment2 = new EditSegment<>();
        stereoESegment2.startTime = 0L;
        stereoESegment2.endTime = player.getDuration();
        stereoESegment2.editInfo = stereoEditInfo;
        SegmentPool.getInstance().addStereoESegment(stereoESegment2);

        stereoInfo = stereoEditInfo;
    }

    /**
     * Takes face coordinates at the current time and uses the first rectangle as the crop rect;
     * when no rectangles come back, the flag stays false, so the next call tries again.
     */
    private void ensureFaceRects() {
        if (rectsDetected || player == null) {
            return;
        }
        float[] coords = FaceDataUtils.getFaceCoords(player.getCurrentTime());
        RectF[] rects = PoseUtils.getBodyRectsDefault(coords);
        if (rects == null) {
            return;
        }
        rectsDetected = true;
        setCropRect(rects[0]);
    }

    /**
     * Besides the sequence check, the delayed click is dropped if the panel was hidden or became
     * busy during the 500 ms wait.
     */
    private void scheduleAutoClick() {
        int seq = ++autoClickSeq;
        ThreadUtils.postDelayed(() -> {
            if (!isShowing() || isBusy()) {
                return;
            }
            // 期间又有新的调度时，只执行最后一次
            if (seq != autoClickSeq) {
                return;
            }
            multiFaceButton.callOnClick();
        }, 500L);
    }

    /**
     * Collapses the rectangles 500 ms after an undo/redo face switch unless the panel was hidden,
     * became busy or a newer request was made.
     */
    private void scheduleHideRects() {
        int seq = ++hideRectSeq;
        ThreadUtils.postDelayed(() -> {
            if (!isShowing() || isBusy()) {
                return;
            }
            if (seq != hideRectSeq) {
                return;
            }
            multiFaceButton.setSelected(false);
            activity.getOverlayView().setRects(null);
        }, 500L);
    }

    /**
     * Sends the done event, then one event per feature used on any face, deduplicated by menu id
     * in stereoReportIds. Example: faces 0 and 1 both with brow > 0 yield a single brow event.
     * Entries with targetIndex >= DetectSettings.maxFace are skipped; the two summary events fire
     * only if at least one feature event fired.
     */
    private void reportDoneEvents() {
        EventReporter.reportPlainEvent(
                "manlook_gp",
                "v_face_touchup_done", "1.0"
        );

        List<EditSegment<StereoEditInfo>> segmentList = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> adjustedInfoList = new ArrayList<>();
        for (EditSegment<StereoEditInfo> segment : segmentList) {
            adjustedInfoList.add(segment.editInfo);
        }
        if (adjustedInfoList.isEmpty()) {
            return;
        }
        List<Integer> stereoReportIds = new ArrayList<>(8);
        int[] faceEdited = new int[DetectSettings.maxFace];
        for (StereoEditInfo stereoEditInfo : adjustedInfoList) {
            int targetIndex = stereoEditInfo.targetIndex;
            if (targetIndex >= DetectSettings.maxFace) {
                continue;
            }
            faceEdited[targetIndex]++;
            if (!stereoReportIds.contains(1900) && stereoEditInfo.oneKeyIntensity > 0) {
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_auto", "1.0"
                );
                stereoReportIds.add(1900);
            }
            if (!stereoReportIds.contains(1901) && stereoEditInfo.browIntensity > 0) {
                stereoReportIds.add(1901);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_brow", "1.0"
                );
            }
            if (!stereoReportIds.contains(1902) && stereoEditInfo.noseIntensity > 0) {
                stereoReportIds.add(1902);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_nose", "1.0"
                );
            }
            if (!stereoReportIds.contains(1903) && stereoEditInfo.mouthIntensity > 0) {
                stereoReportIds.add(1903);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_lips", "1.0"
                );
            }
            if (!stereoReportIds.contains(1904) && stereoEditInfo.foreheadIntensity > 0) {
                stereoReportIds.add(1904);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_forehead", "1.0"
                );
            }
            if (!stereoReportIds.contains(1905) && stereoEditInfo.cheekIntensity > 0) {
                stereoReportIds.add(1905);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_cheek", "1.0"
                );
            }
            if (!stereoReportIds.contains(1906) && stereoEditInfo.jawIntensity > 0) {
                stereoReportIds.add(1906);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_jaw", "1.0"
                );
            }
        }
        if (!stereoReportIds.isEmpty()) {
            EventReporter.reportPlainEvent(
                    "manlook_gp",
                    "v_face_touchup_donewithedit", "1.0"
            );
            EventReporter.reportPlainEvent(
                    "manlook_gp",
                    "v_subpage_donewithedit", "1.0"
            );
        }
    }

    /**
     * Item width is the screen width divided by 4.5, e.g. 1080 px gives 240 px, so four and a half
     * items show at once.
     */
    private void initMenu() {
        ListUtils.addStereoMenus(menuBeans = new ArrayList<>(9));

        menuAdapter = new DividedMenuAdapter();
        menuAdapter.setShowProBadge(true);
        menuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 4.5f));
        menuAdapter.setItemMargin(0);
        menuAdapter.setOnItemSelectListener(menuSelectListener);
        menuAdapter.setData(menuBeans);

        menuView.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
        ((SimpleItemAnimator) menuView.getItemAnimator()).setSupportsChangeAnimations(false);
        menuView.setAdapter(menuAdapter);
    }

    /**
     * The seek bar comes from the activity's getSingleSeekBar, so the listener is attached on
     * every show rather than once in onInit.
     */
    private void initSeekBar() {
        seekBar.setSeekBarListener(seekBarListener);
    }

    private void createStereoSegment() {
        StereoEditInfo stereoEditInfo = new StereoEditInfo();
        stereoEditInfo.targetIndex = EditStatus.selectedFace;
        stereoInfo = stereoEditInfo;

        EditSegment<StereoEditInfo> stereoESegment = new EditSegment<>();
        stereoESegment.startTime = 0L;
        stereoESegment.endTime = player.getDuration();
        stereoESegment.editInfo = stereoInfo;
        SegmentPool.getInstance().addStereoESegment(stereoESegment);
    }

    /**
     * Seek bar and multi-face button are the activity's views, while the menu and buttons come
     * from this panel's layout; cancel and done are forwarded to the activity's sub-page handlers.
     */
    private void bindViews() {
        seekBar = activity.getSingleSeekBar();
        multiFaceButton = activity.getMultiFaceButton();
        menuView = getPanelView().findViewById(R.id.rv_stereo_menus);
        cancelButton = getPanelView().findViewById(R.id.iv_btn_cancel);
        doneButton = getPanelView().findViewById(R.id.iv_btn_done);
        cancelButton.setOnClickListener(v -> activity.onSubPageBack());
        doneButton.setOnClickListener(v -> activity.onSubPageDone());

        View tutBtn = getPanelView().findViewById(R.id.iv_btn_tutorial);
        tutBtn.setOnClickListener(v -> activity.openTutorial(getTutorial(), "Touch Up"));
    }

    /**
     * Toggles the rectangle overlay: selecting pauses playback, saves edits and draws the
     * rectangles for the current frame, and deselecting clears them. Incrementing autoClickSeq
     * cancels any pending auto-click, so a manual click is not followed by a second toggle.
     */
    private void bindMultiFaceButton() {
        multiFaceButton.setOnClickListener(v -> {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_multipleface_click", "1.0");

            autoClickSeq++;
            if (!multiFaceButton.isSelected()) {
                multiFaceButton.setSelected(true);

                activity.stopVideo();

                activity.saveEditsAndPause();
                updateFaces(player.getCurrentTime());
            } else {
                multiFaceButton.setSelected(false);
                activity.getOverlayView().setRects(null);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelect() {
        activity.getOverlayView().setRectSelectListener(selectedIndex -> {
            // 人脸框选中后，延迟500毫秒，之后自动执行点击收起人脸框按钮的逻辑
            scheduleAutoClick();
            // 修改选中人物的序号
            if (selectedIndex >= 0 && EditStatus.selectedFace != selectedIndex) {
                activity.stopVideo();
                EditStatus.selectedFace = selectedIndex;
                activity.getOverlayView().setSelectRect(selectedIndex);
                ensureStereoInfo();
                updateSeekBar();
                applyMenuState(false);
                pushStep();
            }
        });
    }

    /**
     * Pushes the current local snapshot only when it differs from the activity's latest type-10
     * step, so returning without edits adds no duplicate history entry.
     */
    private void restorePeekedStep() {
        EditStep peekedStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (peekedStep != null && peekedStep != activity.peekStep(10)) {
            activity.pushStep(peekedStep);
        }
    }

    /**
     * Each segment is copied with instanceCopy(true), so later edits to the live pool do not alter
     * a stored snapshot. Steps carry edit type 10, which onStepChanged and onStepReplaced use to
     * recognise them.
     */
    private void pushStep() {
        // 添加所有的 edit segment
        List<EditSegment<StereoEditInfo>> segmentList =
                SegmentPool.getInstance().getStereoSegmentList();
        List<EditSegment<StereoEditInfo>> stepSegments = new ArrayList<>(segmentList.size());
        for (EditSegment<StereoEditInfo> segment : segmentList) {
            stepSegments.add(segment.instanceCopy(true));
        }
        // 添加选中的 menu id
        int usedMenuId = menuAdapter == null || menuAdapter.getSelectedItem() == null
                ? 10
                : menuAdapter.getSelectedItem().id;
        SegmentStep<StereoEditInfo> newStep =
                new SegmentStep<>(10, usedMenuId, stepSegments, EditStatus.selectedFace);
        stepStacker.push(newStep);
        updateUndoRedo();
    }

    /**
     * Sets each menu's used badge from the current face only, and returns whether any feature is
     * used on any face in the pool. hasProLock becomes true when a used pro menu is found on any
     * face while the user is not VIP. Menus whose id matches none of the branches keep used =
     * false.
     */
    private boolean updateMenuUsage() {
        if (menuBeans == null) {
            return false;
        }
        String lockReportSuffix = null;
        hasProLock = false;
        boolean hasUsedEffect = false;
        for (MenuBean menuBean : menuBeans) {
            menuBean.used = false;

            // Ids 1900 to 1906 map to the same intensity fields here as in getIntensity,
            // applyIntensity and the report methods, so a new feature must be added to all of
            // them.
            if (menuBean.id == 1900) {
                menuBean.used = stereoInfo.oneKeyIntensity > 0;
            } else if (menuBean.id == 1901) {
                menuBean.used = stereoInfo.browIntensity > 0;
            } else if (menuBean.id == 1905) {
                menuBean.used = stereoInfo.cheekIntensity > 0;
            } else if (menuBean.id == 1904) {
                menuBean.used = stereoInfo.foreheadIntensity > 0;
            } else if (menuBean.id == 1906) {
                menuBean.used = stereoInfo.jawIntensity > 0;
            } else if (menuBean.id == 1903) {
                menuBean.used = stereoInfo.mouthIntensity > 0;
            } else if (menuBean.id == 1902) {
                menuBean.used = stereoInfo.noseIntensity > 0;
            }

            if (menuBean.pro && menuBean.used
                    && !BillingManager.getInstance().isVip()) {
                hasProLock = true;
                lockReportSuffix = menuBean.innerName;
            }

            if (!hasUsedEffect && !menuBean.used) {
                continue;
            }
            hasUsedEffect = true;
        }

        // 检查其他人物有没有使用过效果
        List<EditSegment<StereoEditInfo>> stereoESegmentList =
                SegmentPool.getInstance().getStereoSegmentList();
        // Second pass over every face's segment, skipping null segments or infos, so a pro feature
        // used on a non-selected face still sets the lock.
        for (EditSegment<StereoEditInfo> stereoESegment : stereoESegmentList) {
            if (stereoESegment == null || stereoESegment.editInfo == null) {
                continue;
            }
            StereoEditInfo editInfo = stereoESegment.editInfo;
            for (MenuBean menuBean : menuBeans) {
                boolean used = false;
                if (menuBean.id == 1900) {
                    used = editInfo.oneKeyIntensity > 0;
                } else if (menuBean.id == 1901) {
                    used = editInfo.browIntensity > 0;
                } else if (menuBean.id == 1905) {
                    used = editInfo.cheekIntensity > 0;
                } else if (menuBean.id == 1904) {
                    used = editInfo.foreheadIntensity > 0;
                } else if (menuBean.id == 1906) {
                    used = editInfo.jawIntensity > 0;
                } else if (menuBean.id == 1903) {
                    used = editInfo.mouthIntensity > 0;
                } else if (menuBean.id == 1902) {
                    used = editInfo.noseIntensity > 0;
                }

                if (!hasUsedEffect && !used) {
                    continue;
                }
                hasUsedEffect = true;

                if (!hasProLock && used && menuBean.pro
                        && !BillingManager.getInstance().isVip()) {
                    hasProLock = true;
                    lockReportSuffix = menuBean.innerName;
                }
            }
        }
        return hasUsedEffect;
    }

    private void pushCurrentStep() {
        pushStep();
    }

    private void refreshMenu() {
        applyMenuState(false);
    }

    /**
     * Progress is intensity times max, truncated, e.g. 0.37 with max 100 gives 37. The bar is
     * hidden while no menu is selected.
     */
    private void updateSeekBar() {
        if (selectedMenu == null) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            if (stereoInfo == null) {
                seekBar.setProgress(0, false);
                return;
            }
            float intensity = getIntensity(stereoInfo);
            int curProgress = (int) (intensity * seekBar.getMax());
            seekBar.setProgress(curProgress);
        }
    }

    private void updateUndoRedo() {
        activity.setUndoRedoEnabled(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * reset suppresses the pro-lock flag passed to the activity; the adapter is refreshed only
     * while the panel is showing.
     */
    private void applyMenuState(boolean reset) {
        boolean menuChanged = updateMenuUsage();
        activity.onMenuSelected(14, menuChanged, hasProLock && !reset);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        setRectsVisible(false);
        multiFaceButton.setSelected(false);
        multiFaceButton.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        updateEditedState(false);
    }

    /**
     * 刷新人物并且切换
     *
     * @param previous 切换到之前的步骤。若为null，切换到第0个人物。
     */
    private void switchFace(SegmentStep<StereoEditInfo> previous) {
        // switch to the correct face
        int newFaceIndex = 0;
        // Steps come from this panel's stack, so person is the face selected when the snapshot was
        // pushed.
        if (previous != null) {
            newFaceIndex = previous.person;
        }

        if (newFaceIndex == EditStatus.selectedFace) {
            return;
        }
        // 恢复撤销的时候且不在当前面板，只切换selected face
        if (!isShowing()) {
            EditStatus.selectedFace = newFaceIndex;
            return;
        }
        // 切换人物
        activity.stopVideo();
        activity.saveEditsAndPause();
        EditStatus.selectedFace = newFaceIndex;
        multiFaceButton.setSelected(true);
        updateFaces(player.getCurrentTime());
        // The toast shows a one-based number, e.g. face index 0 is shown as 1; scheduleHideRects
        // then collapses the rectangles shown just above.
        String tip = String.format(getString(R.string.switch_face), newFaceIndex + 1);
        activity.showToast(true, tip);
        scheduleHideRects();
    }

    /**
     * On the page the filter stays enabled for live preview; off the page it is enabled only if at
     * least one segment reports isAdjusted(), and stays off for an empty pool.
     */
    private void updateEditedState(boolean onPage) {
        if (onPage) {
            preview.getStereoFilter().setEnabled(true);
        } else {
            boolean result = false;
            List<EditSegment<StereoEditInfo>> segmentList = SegmentPool.getInstance().getStereoSegmentList();
            for (EditSegment<StereoEditInfo> segment : segmentList) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                StereoEditInfo editInfo = segment.editInfo;
                if (!editInfo.isAdjusted()) {
                    continue;
                }
                result = true;
                break;
            }
            preview.getStereoFilter().setEnabled(result);
        }
    }

    /**
     * setFace(true) is applied on both show and hide; hiding also drops the rectangles so they do
     * not reappear stale on the next show.
     */
    private void setRectsVisible(boolean visible) {
        activity.getOverlayView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getOverlayView().setFace(true);
        if (!visible) {
            activity.getOverlayView().setRects(null);
        }
    }

    @Override
    protected void addPanelView() {
        // -1 is MATCH_PARENT for the width and bottomToBottom = 0 is ConstraintLayout's PARENT_ID,
        // so the panel spans the container width and sits on its bottom edge.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(-1, panelHeight);
        lp.bottomToBottom = 0;
        activity.getPanelContainer().addView(getPanelView(), lp);
    }

    /**
     * Callers must ensure selectedMenu is non-null, as updateSeekBar does; an unknown id reads as
     * 0.
     */
    private float getIntensity(StereoEditInfo stereoEditInfo) {
        switch (selectedMenu.id) {
            case 1900:
                return stereoEditInfo.oneKeyIntensity;
            case 1901:
                return stereoEditInfo.browIntensity;
            case 1902:
                return stereoEditInfo.noseIntensity;
            case 1903:
                return stereoEditInfo.mouthIntensity;
            case 1904:
                return stereoEditInfo.foreheadIntensity;
            case 1905:
                return stereoEditInfo.cheekIntensity;
            case 1906:
                return stereoEditInfo.jawIntensity;
            default:
                return 0f;
        }
    }

    /**
     * Writes the strength into the field chosen by the selected menu and requests a render; it
     * does nothing without a menu or stereoInfo. last marks the end of a user drag and records
     * pendingMenuId.
     */
    private void applyIntensity(float intensity, boolean last) {
        if (selectedMenu == null || stereoInfo == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1900:
                // setAllIntensity runs only when the value differs, so re-applying the same value
                // on touch release does not call it again.
                if (stereoInfo.oneKeyIntensity != intensity) {
                    stereoInfo.setAllIntensity(intensity);
                }
                break;
            case 1901:
                stereoInfo.browIntensity = intensity;
                break;
            case 1902:
                stereoInfo.noseIntensity = intensity;
                break;
            case 1903:
                stereoInfo.mouthIntensity = intensity;
                break;
            case 1904:
                stereoInfo.foreheadIntensity = intensity;
                break;
            case 1905:
                stereoInfo.cheekIntensity = intensity;
                break;
            case 1906:
                stereoInfo.jawIntensity = intensity;
                break;
        }
        if (last) {
            pendingMenuId = selectedMenu.id;
        }
        requestRender();
    }

    /**
     * Skipped while a highlight is showing. The code treats a first value above 1 as several faces
     * (showing the multi-face button) and exactly 0 as no face (tip toast unless detection is
     * still running); exactly 1 or null hides the button and clears the rectangles without a
     * toast.
     */
    private void updateFaces(final long timeUs) {
        if (highlightShowing)
            return;
        float[] coords = FaceDataUtils.getFaceCoords(timeUs);

        boolean hasFace = coords != null && coords[0] > 1;
        boolean nFaces = coords != null && coords[0] == 0;
        activity.showToast(nFaces && !activity.isDetecting(), getString(R.string.no_face_tip));

        ensureFaceRects();

        if (hasFace) {
            reportDetectCount(false);

            multiFaceButton.setVisibility(View.VISIBLE);
            // Rectangles are redrawn only while the overlay is open, so they follow the faces
            // frame by frame.
            if (multiFaceButton.isSelected()) {
                activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
                RectF[] rects = PoseUtils.getBodyRectsDefault(coords);
                activity.getOverlayView().setRects(rects);
            }

            showMultiFaceTip(coords);
        } else {
            hideView(multiFaceButton);
            activity.getOverlayView().setRects(null);
        }
    }

    @Override
    public void onStepChanged(EditStep step) {
        if (step == null || step.editType == 10) {
            if (!isShowing()) {
                restoreSegments((SegmentStep<StereoEditInfo>) step);
                refreshMenu();
                return;
            }
            SegmentStep<StereoEditInfo> currentStep = stepStacker.next();
            restoreSegments(currentStep);
            updateUndoRedo();
            refreshMenu();
            updateSeekBar();
            if (currentStep != null) {
                menuAdapter.selectById(currentStep.menuId, false);
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep current, EditStep prev) {
        if (!isShowing()) {
            // 当前不在这个界面，只恢复数据
            if ((current != null && current.editType == 10)
                    & (prev == null || prev.editType == 10)) {
                restoreSegments((SegmentStep<StereoEditInfo>) prev);
                refreshMenu();
            }
            return;
        }
        // prev() yields null at the bottom of the stack, which restoreSegments treats as resetting
        // every face and switching to face 0.
        SegmentStep<StereoEditInfo> currentStep = stepStacker.prev();
        restoreSegments(currentStep);
        updateUndoRedo();
        refreshMenu();
        updateSeekBar();
        if (currentStep != null) {
            menuAdapter.selectById(currentStep.menuId, false);
        }
    }

    /**
     * Matches pool segments to the step's copies by targetIndex and installs a fresh copy, so the
     * stored snapshot stays untouched for later undo/redo. Example: the step holds faces 0 and 1
     * and the pool has 0, 1 and 2, so face 2 is reset to a blank info.
     */
    private void restoreSegments(SegmentStep<StereoEditInfo> step) {
        List<EditSegment<StereoEditInfo>> segmentList =
                SegmentPool.getInstance().getStereoSegmentList();
        for (EditSegment<StereoEditInfo> segment : segmentList) {
            boolean matched = false;
            if (step != null && step.segments != null) {
                for (EditSegment<StereoEditInfo> stepEsegment : step.segments) {
                    // 每个step，包含每个人的数据的copy
                    if (stepEsegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        matched = true;
                        segment.editInfo = stepEsegment.editInfo.instanceCopy();
                    }
                }
            }
            // 这个人在当前记录步骤中不存在，需要替换为一个未处理的
            if (!matched) {
                int index = segment.editInfo.targetIndex;
                segment.editInfo = new StereoEditInfo();
                segment.editInfo.targetIndex = index;
            }
            // 如果正在编辑的人是当前人物
            if (stereoInfo.targetIndex == segment.editInfo.targetIndex) {
                stereoInfo = segment.editInfo;
            }
        }
        // 切换人物
        switchFace(step);
        // ensureStereoInfo runs after the face switch because the newly selected face may have no
        // segment yet.
        ensureStereoInfo();
        updateEditedState(isShowing());
        requestRender();
    }

    public Tutorials getTutorial() {
        return Tutorials.TOUCH_UP;
    }

    @Override
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Calls for which FrameTimer.toggleSecond() returns true are skipped, and the rest hop to
        // the UI thread, where the state is checked again because it may change before the
        // runnable runs.
        if (FrameTimer.toggleSecond() || !isShowing() || isBusy()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isBusy() || !isShowing()) {
                return;
            }
            updateFaces(positionUs);
        });
    }

    @Override
    public void onPlayTime(long timeUs) {
        if (!isShowing() || isBusy()) {
            return;
        }
    }

    /**
     * Seeks refresh the rectangles on the UI thread for the given time.
     */
    @Override
    public void onTimeChanged(long currentUs) {
        if (isBusy() || !isShowing()) {
            return;
        }
        ThreadUtils.runOnUi(() -> updateFaces(currentUs));
    }

    /**
     * Only while paused; the player's current time is used rather than currentUs.
     */
    @Override
    public void onPlayTimeChanged(long currentUs, int cutTime) {
        if (!isShowing() || player == null || player.isPlaying()) {
            return;
        }
        updateFaces(player.getCurrentTime());
        super.onPlayTimeChanged(currentUs, cutTime);
    }

    /**
     * Runs once, guarded by the EditStatus flag. It pauses playback, shows all face rectangles
     * with the current face selected and a tip, and marks the button selected so the next click
     * hides them.
     */
    private void showMultiFaceTip(float[] coords) {
        if (EditStatus.showedMultiFaceSelect) return;

        EditStatus.setShowedMultiFaceSelect();

        activity.stopVideo();

        activity.saveEditsAndPause();

        activity.getOverlayView().setSelectRect(EditStatus.selectedFace);
        RectF[] rects = PoseUtils.getBodyRectsDefault(coords);
        activity.getOverlayView().setRects(rects);

        showTip(0, getString(R.string.choose_face_tip));

        multiFaceButton.setSelected(true);
    }

    /**
     * The seek bar and multi-face button are the activity's views; the other two buttons and
     * menuView come from this panel's layout.
     */
    AdjustSeekBar seekBar;
    ImageView multiFaceButton;
    ImageView cancelButton, doneButton;
    SmartRecyclerView menuView;

    /**
     * Reflects the last updateMenuUsage run, so it is current only after applyMenuState has been
     * called.
     */
    @Override
    public boolean hasProEffect() {
        return hasProLock;
    }

    @Override
    public void onPreviewStart() {
        if (!isShowing() || isBusy()) {
            return;
        }
    }

    /**
     * On export, sends one event per feature used on any face, deduplicated by menu id across
     * faces, skipping targetIndex >= maxFace, plus a summary event if any fired; returns early if
     * the panel was never initialized or the pool is empty.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        List<EditSegment<StereoEditInfo>> segmentList = SegmentPool.getInstance().getStereoSegmentList();
        List<StereoEditInfo> adjustedInfoList = new ArrayList<>();
        for (EditSegment<StereoEditInfo> segment : segmentList) {
            adjustedInfoList.add(segment.editInfo);
        }
        if (adjustedInfoList.isEmpty()) {
            return;
        }
        List<Integer> stereoReportIds = new ArrayList<>(8);
        int[] faceEdited = new int[DetectSettings.maxFace];
        for (StereoEditInfo stereoEditInfo : adjustedInfoList) {
            int targetIndex = stereoEditInfo.targetIndex;
            if (targetIndex >= DetectSettings.maxFace) {
                continue;
            }
            faceEdited[targetIndex]++;
            if (!stereoReportIds.contains(1900) && stereoEditInfo.oneKeyIntensity > 0) {
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_savewith_face_touchup_auto", "1.0"
                );
                stereoReportIds.add(1900);
            }
            if (!stereoReportIds.contains(1901) && stereoEditInfo.browIntensity > 0) {
                stereoReportIds.add(1901);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_savewith_face_touchup_brow", "1.0"
                );
            }
            if (!stereoReportIds.contains(1902) && stereoEditInfo.noseIntensity > 0) {
                stereoReportIds.add(1902);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_savewith_face_touchup_nose", "1.0"
                );
            }
            if (!stereoReportIds.contains(1903) && stereoEditInfo.mouthIntensity > 0) {
                stereoReportIds.add(1903);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_savewith_face_touchup_lips", "1.0"
                );
            }
            if (!stereoReportIds.contains(1904) && stereoEditInfo.foreheadIntensity > 0) {
                stereoReportIds.add(1904);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_forehead", "1.0"
                );
            }
            if (!stereoReportIds.contains(1905) && stereoEditInfo.cheekIntensity > 0) {
                stereoReportIds.add(1905);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_cheek", "1.0"
                );
            }
            if (!stereoReportIds.contains(1906) && stereoEditInfo.jawIntensity > 0) {
                stereoReportIds.add(1906);
                EventReporter.reportPlainEvent(
                        "manlook_gp",
                        "v_face_touchup_donewith_jaw", "1.0"
                );
            }
        }
        if (!stereoReportIds.isEmpty()) {
            EventReporter.reportPlainEvent(
                    "manlook_gp",
                    "v_savewith_face_touchup", "1.0"
            );
        }
    }

    /*--------------------触屏事件-------------------*/

    @Override
    public void onTouch(MotionEvent event) {
        if (preview == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.getStereoFilter().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            preview.getStereoFilter().setEnabled(true);
        }
    }

    /**
     * Builds a set of event names so each is sent once even when several faces use the same
     * feature; each used feature adds both the plain name and a variant ending in the suffix.
     * Names are collected only while the panel is showing, and events are sent with "1.1".
     */
    @Override
    public void onUnlocked(String suffix) {
        super.onUnlocked(suffix);
        Set<String> unlockEvents = new HashSet<>();
        if (isShowing()) {
            List<EditSegment<StereoEditInfo>> segments = SegmentPool.getInstance().getStereoSegmentList();
            for (EditSegment<StereoEditInfo> segment : segments) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                if (segment.editInfo.oneKeyIntensity > 0) {
                    String origin = "v_paypage_face_touchup_auto_unlock";
                    String detail = origin + "_" + suffix;
                    unlockEvents.add(origin);
                    unlockEvents.add(detail);
                }
                if (segment.editInfo.mouthIntensity > 0) {
                    String origin = "v_paypage_face_touchup_lips_unlock";
                    String detail = origin + "_" + suffix;
                    unlockEvents.add(origin);
                    unlockEvents.add(detail);
                }
                if (segment.editInfo.foreheadIntensity > 0) {
                    String origin = "v_paypage_face_touchup_forehead_unlock";
                    String detail = origin + "_" + suffix;
                    unlockEvents.add(origin);
                    unlockEvents.add(detail);
                }
                if (segment.editInfo.cheekIntensity > 0) {
                    String origin = "v_paypage_face_touchup_cheek_unlock";
                    String detail = origin + "_" + suffix;
                    unlockEvents.add(origin);
                    unlockEvents.add(detail);
                }
                if (segment.editInfo.jawIntensity > 0) {
                    String origin = "v_paypage_face_touchup_jaw_unlock";
                    String detail = origin + "_" + suffix;
                    unlockEvents.add(origin);
                    unlockEvents.add(detail);
                }
            }
        }
        for (String event : unlockEvents) {
            EventReporter.reportPlainEvent("manlook_gp", event, "1.1");
        }
    }
}
