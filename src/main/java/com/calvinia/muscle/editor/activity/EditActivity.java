/*
 * Runs the video editing screen. It loads the chosen media into a VideoPlayer, builds a two-level
 * menu whose items open edit panels, and sends player, touch and billing events to whichever panel
 * is open. Setup follows a fixed order: onCreate reads the intent and starts the player, and only
 * when the player reports it is prepared are the preview size, panels and initial menu built.
 * After that, onReady applies the crop and the play range. Steps pushed through pushStep go onto
 * one stack that drives undo and redo. Saving hands the player to ExportHelper and then opens the
 * save preview, and release tears everything down once.
 */
package com.calvinia.muscle.editor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.UserStats;
import com.calvinia.muscle.editor.activity.beauty.BaseController;
import com.calvinia.muscle.editor.activity.beauty.BeautyBodyPanel;
import com.calvinia.muscle.editor.activity.beauty.BeautyPanel;
import com.calvinia.muscle.editor.activity.beauty.BellyPanel;
import com.calvinia.muscle.editor.activity.beauty.ChestEditPanel;
import com.calvinia.muscle.editor.activity.beauty.DetectPanel;
import com.calvinia.muscle.editor.activity.beauty.EditPanel;
import com.calvinia.muscle.editor.activity.beauty.FaceTouchUpPanel;
import com.calvinia.muscle.editor.activity.beauty.FaceReshapePanel;
import com.calvinia.muscle.editor.activity.beauty.FilterEditPanel;
import com.calvinia.muscle.editor.activity.beauty.FreeStretchPanel;
import com.calvinia.muscle.editor.activity.beauty.HipEditPanel;
import com.calvinia.muscle.editor.activity.beauty.LegsSlimPanel;
import com.calvinia.muscle.editor.activity.beauty.SeekBarController;
import com.calvinia.muscle.editor.activity.beauty.SkinPanel;
import com.calvinia.muscle.editor.activity.beauty.ToneEditPanel;
import com.calvinia.muscle.editor.activity.beauty.WaistPanel;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.binding.ActivityEditBinding;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.EditSession;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.config.TutorialConfigs;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.facedata.VideoDetectManager;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.dialog.LoadingDialog;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.helper.ActivityHistory;
import com.calvinia.muscle.editor.helper.ExportHelper;
import com.calvinia.muscle.editor.helper.ListUtils;
import com.calvinia.muscle.editor.helper.PaywallManager;
import com.calvinia.muscle.editor.helper.SaveAdHelper;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.AnimationUtils;
import com.calvinia.muscle.editor.util.DeviceInfo;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ImageMatrixController;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.util.ImageLoader;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.video.player.PlayerCallback;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ExportSettingsView;
import com.calvinia.muscle.editor.view.GestureLayout;
import com.calvinia.muscle.editor.view.OverlayView;
import com.calvinia.muscle.editor.view.TipToast;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditActivity extends BaseLaunchActivity {

    private ActivityEditBinding binding;
    private SurfaceView surfaceView;
    private VideoPlayer player;

    /**
     * Read once from the "editMedia" extra. Its editUri, cropRect, start and end times and
     * useModel flag control loading, cropping, the play range and the paywall checks below.
     */
    private VideoEditMedia media;// 视频编辑参数
    /**
     * May be null. Only its menuId is read, to pick the menu selected at start, and a value of 0
     * keeps the default.
     */
    private FeatureIntent featureIntent;

    private OverlayView overlayView;
    /**
     * Created on first use and left attached to the root layout afterwards, so later openings
     * reuse the same view.
     */
    private ExportSettingsView resolutionPopup; // 720p 1080p 2K 4K

    // menu
    private final List<MenuBean> menuBeans = new ArrayList<>(4); // 一级菜单
    private final List<MenuBean> subMenuBeans = new ArrayList<>(18); // 二级菜单
    private MenuAdapter menuAdapter; // 主目录
    private MenuAdapter subMenuAdapter; // 二级目录

    // panel
    private final List<EditPanel> panels = new ArrayList<>(16); // 二级菜单面板
    /**
     * Controllers that are not opened from the menu. Unlike the entries in panels, each one gets
     * init() called right after setPlayer in initPanels.
     */
    private final List<BaseController> toolPanels = new ArrayList<>(3);
    private SeekBarController seekBarController; // 时间轴
    private DetectPanel playbackController; // playback
    /**
     * Null while the top-level screen is shown. Whenever it is set, undo, redo, back, contrast
     * touches and playback callbacks go to this panel instead of the global handling.
     */
    private EditPanel activePanel; // 当前子面板
    private FaceReshapePanel faceReshapePanel; // 脸型
    private ToneEditPanel toneEditPanel; // edit params
    private FilterEditPanel filterEditPanel; // filter
    private BeautyPanel beautyPanel; // face retouch
    private FaceTouchUpPanel touchUpPanel; // touch up
    private BeautyBodyPanel beautyBodyPanel; // body auto
    private WaistPanel waistPanel; // body slim
    private ChestEditPanel musclePanel; // muscle
    private BellyPanel bellyPanel; // belly
    private HipEditPanel hipEditPanel; // hip
    private LegsSlimPanel legsSlimPanel; // legs
    private SkinPanel skinPanel; // skin
    private FreeStretchPanel heightPanel; // 身高

    // save & undo & redo
    private final StepStacker<EditStep> editSteps = new StepStacker<>(); // undo-redo

    /**
     * Cached VIP state, set in readIntentExtras and refreshed by refreshVipState. Several checks
     * below ask BillingManager directly instead of reading this field.
     */
    private boolean isVip;
    /**
     * Makes release run its teardown once, even though it is called from onPause when finishing
     * and again from onDestroy.
     */
    private boolean released;
    /**
     * Token for pending play requests. startVideo captures a new value, and waitForPlayback keeps
     * polling only while the value is unchanged. setPlaying increments it, so any pause cancels a
     * play that is still waiting for a seek to end.
     */
    private int playRequestId;

    /**
     * Shown from onCreate and set to null after the first hide, so later dismissLoading calls do
     * nothing.
     */
    private LoadingDialog loadingDialog; // loading

    /**
     * Holds the pan and zoom matrix of the preview. Touch events feed it, and its matrix is copied
     * into the renderer's transform helper.
     */
    final ImageMatrixController touchHelper = new ImageMatrixController();

    /**
     * Starts at 1x1 so callers that run before computePreviewSize get a non-zero size. It is
     * replaced once the player is prepared.
     */
    private Size previewSize = new Size(1, 1);

    // export settings
    private int exportHeight = 1080;
    /**
     * Within this class these export values only set the resolution label and the names of the
     * save analytics events. The popup maps its choices to the heights 720, 1080, 2560 and 4096.
     */
    private int exportFrameRate = 30;

    /**
     * Wires the top and bottom bar buttons. It reads isVip, so it must run after readIntentExtras.
     * The two trailing calls set the resolution label and the starting enabled state of undo and
     * redo.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initClickListeners() {
        binding.btnBack.setOnClickListener(v -> onBackPressed()); // 返回按钮
        binding.btnVip.setVisibility(isVip ? View.INVISIBLE : View.VISIBLE); // PRO 按钮
        binding.btnVip.setOnClickListener(v -> {
            BillingActivity.startWithEnterType(this, 4);
        });
        binding.videoRateLayout.setOnClickListener(v -> { // 导出设置
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_saveparams", "1.0");
            showResolutionPopup();
        });
        binding.btnSave.setOnClickListener(v -> { // 保存按钮
            saveVideo();
        });
        binding.btnUndo.setOnClickListener(v -> onUndoClick()); // 撤销按钮
        binding.btnRedo.setOnClickListener(v -> onRedoClick()); // 重做按钮
        binding.btnPlay.setOnClickListener(v -> { // 播放按钮
            onPlayClick();
        });
        // Returning true consumes the down event. That keeps this view receiving the move and up
        // events that onContrastTouch needs to switch the original view off again.
        binding.btnContrast.setOnTouchListener((v, event) -> { // CONTRAST 按钮
            onContrastTouch(event);
            return true;
        });
        // Tapping the pro banner opens billing with the sdk flag set. That flag lets
        // logPayPageViews add the popup variants of the pay page events.
        binding.proView.setCallBack(() -> {
            openBillingWithRefresh(6, true);
        });

        updateResolutionText();
        refreshUndoRedo();
    }

    /**
     * The extra keys must match the ones written by openEditor. VIP state is sampled here, before
     * any view is configured.
     */
    private void readIntentExtras() {
        isVip = BillingManager.getInstance().isVip();

        media = getIntent().getParcelableExtra("editMedia");
        featureIntent = getIntent().getParcelableExtra("featureIntent");
    }

    /**
     * Results come back through playerCallback, whose onPrepared continues the setup. Content and
     * file URIs are loaded through loadFromUri with the URI from buildEditUri, and any other
     * editUri is passed on as a file path.
     */
    private void startPlayer() {
        surfaceView = binding.surfaceView;
        player = new VideoPlayer();
        player.setSurfaceView(surfaceView);
        player.setCallback(playerCallback);
        player.setRenderer(new EditPreview(), true);
        if (UriUtils.isContentOrFileUri(media.editUri)) {
            player.loadFromUri(this, media.buildEditUri());
        } else {
            player.loadFromPath(media.editUri);
        }
    }

    /**
     * Fits the video's aspect ratio, after cropping, inside displayLayout. Example: a 1920x1080
     * video cropped to half its width gives f = 960/1080 ≈ 0.889. In a 1080x1500 layout the layout
     * ratio 0.72 is not greater than f, so the width stays 1080 and the height becomes 1080/0.889
     * ≈ 1215.
     */
    private void computePreviewSize() {
        // 视频大小
        Size v = player.getVideoSize();
        float f = (float) v.getWidth() / v.getHeight();
        // 裁剪画布大小
        if (media.cropRect != null) {
            // cropRect holds fractions of the frame, so the cropped aspect ratio is (width × crop
            // width) / (height × crop height).
            f = (v.getWidth() * media.cropRect.width()) / (v.getHeight() * media.cropRect.height());
        }
        // 缩放画布大小
        float preview = (float) binding.displayLayout.getWidth() / binding.displayLayout.getHeight();
        int w = binding.displayLayout.getWidth();
        int h = (int) (w / f);
        // A layout relatively wider than the video is fitted by height instead. Example: an
        // uncropped 16:9 video (f ≈ 1.778) in a 1080x500 layout (ratio 2.16) gives a height of 500
        // and a width of 888.
        if (preview > f) {
            h = binding.displayLayout.getHeight();
            w = (int) (h * f);
        }
        // 画布大小
        previewSize = new Size(w, h);
    }

    private void initMenus() {
        // 配置两级菜单
        ListUtils.fillMenus(menuBeans, subMenuBeans);
        // 配置一级RV
        // adapter
        menuAdapter = new MenuAdapter();
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowProBadge(false);
        menuAdapter.setShowUsed(false);
        menuAdapter.setFitWidth(false);
        // Items are sized so four fit across the screen width minus 50 dp. On a 1080 px screen
        // where 50 dp is 150 px, that gives (1080 − 150) / 4 = 232 px per item.
        menuAdapter.setItemWidth((int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0F)) / 4.0F));
        menuAdapter.setWithIcon(false);
        menuAdapter.setData(menuBeans);
        menuAdapter.setOnItemSelectListener(this::onMainMenuClick);
        // rv
        binding.mainMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.mainMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.mainMenuRecycler.setAdapter(menuAdapter);
        // 配置二级RV
        // adapter
        subMenuAdapter = new MenuAdapter();
        subMenuAdapter.setItemMargin(0);
        subMenuAdapter.setProUsable(true);
        subMenuAdapter.setShowProBadge(true);
        subMenuAdapter.setFitWidth(true);
        // Each sub item is 1/5.5 of the screen width, for example 196 px on a 1080 px screen.
        subMenuAdapter.setItemWidth((int) (ScreenUtils.getScreenWidth() / 5.5F));
        subMenuAdapter.setOnItemSelectListener(this::onSubMenuClick);
        // rv
        binding.subMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.mainMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.subMenuRecycler.setAdapter(subMenuAdapter);
    }

    /**
     * Runs from onPrepared, after the player exists, so every panel receives the player through
     * setPlayer. The order of the add calls fixes the order in which later broadcasts such as VIP
     * changes, step changes, menu changes and release reach the panels.
     */
    private void initPanels() {
        toneEditPanel = new ToneEditPanel(this);
        panels.add(toneEditPanel);

        filterEditPanel = new FilterEditPanel(this);
        panels.add(filterEditPanel);

        faceReshapePanel = new FaceReshapePanel(this);
        panels.add(faceReshapePanel);

        beautyPanel = new BeautyPanel(this);
        panels.add(beautyPanel);

        touchUpPanel = new FaceTouchUpPanel(this);
        panels.add(touchUpPanel);

        beautyBodyPanel = new BeautyBodyPanel(this);
        panels.add(beautyBodyPanel);

        waistPanel = new WaistPanel(this);
        panels.add(waistPanel);

        musclePanel = new ChestEditPanel(this);
        panels.add(musclePanel);

        bellyPanel = new BellyPanel(this);
        panels.add(bellyPanel);

        hipEditPanel = new HipEditPanel(this);
        panels.add(hipEditPanel);

        legsSlimPanel = new LegsSlimPanel(this);
        panels.add(legsSlimPanel);

        skinPanel = new SkinPanel(this);
        panels.add(skinPanel);

        heightPanel = new FreeStretchPanel(this);
        panels.add(heightPanel);

        for (EditPanel panel : panels) {
            panel.setPlayer(player);
        }

        seekBarController = new SeekBarController(this);
        toolPanels.add(seekBarController);

        playbackController = new DetectPanel(this);
        toolPanels.add(playbackController);

        for (BaseController panel : toolPanels) {
            panel.setPlayer(player);
            panel.init();
        }
    }

    /**
     * Picks menu id 1 unless the feature intent names a non-zero id. A match among top-level items
     * selects that item and stops. A match among a top item's children selects both the parent and
     * the child in their adapters.
     */
    private void selectInitialMenu() {
        int menuId = 1; // body
        if (featureIntent != null && featureIntent.menuId != 0) {
            menuId = featureIntent.menuId;
        }
        for (MenuBean mainMenuBean : menuBeans) {
            if (mainMenuBean.id == menuId) { // 一级菜单项
                menuAdapter.selectItem(mainMenuBean);
                return;
            }
            if (mainMenuBean.subMenuBeans == null) {
                return;
            }
            for (MenuBean menuBean : mainMenuBean.subMenuBeans) { // 二级菜单项
                if (menuBean.id == menuId) {
                    menuAdapter.selectItem(mainMenuBean);
                    subMenuAdapter.selectItem(menuBean);
                    break;
                }
            }
        }
    }

    public PlayerCallback playerCallback = new PlayerCallback() {
        // Continues the setup begun in startPlayer. A failed load shows the decoder error and
        // leaves through handleBack. On success, computePreviewSize runs before initPanels, so
        // getPreviewSize already returns the fitted size while the panels are constructed.
        @Override
        public void onPrepared(boolean loaded) {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                if (!loaded) {
                    ToastUtils.show(getString(R.string.decoder_err_tip));
                    handleBack();
                } else {
                    computePreviewSize();
                    initPanels();
                    selectInitialMenu();
                }
            });
        }

        @Override
        public void onError() {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                ToastUtils.show(getString(R.string.decoder_err_tip));
                handleBack();
            });
        }

        // Sets the play range and crop, then seeks to the media start. After 200 ms it hides the
        // shadow view and the loading dialog opened in onCreate.
        @Override
        public void onReady() {
            if (isDestroyed()) return;
            applyCrop();
            player.seekTo(media.startTimeUs, true);
            ThreadUtils.runOnUiDelayed(() -> {
                if (isDestroyed()) return;
                binding.shadowView.setVisibility(View.GONE);
                dismissLoading();
            }, 200L);
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onContextShutdown() {
            Log.d("EditActivity", "onContextShutdown: ");
        }

        // Forwards progress to the timeline controller and, if a panel is open, to that panel, on
        // the main thread and only while the activity is not gone.
        @Override
        public void onProgress(long positionUs, long durationUs, long startUs, long endUs) {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                seekBarController.onPlaybackProgress(positionUs, durationUs, startUs, endUs);
                if (activePanel != null) {
                    activePanel.onPlaybackProgress(positionUs, durationUs, startUs, endUs);
                }
            });
        }

        @Override
        public void onFrameUpdate(long frameUs, long startUs, long positionUs, long endUs, long durationUs) {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                // seekBarController stays null until onPrepared has run initPanels, so frames
                // reported before that skip it.
                if (seekBarController != null) {
                    seekBarController.onPlaybackProgress(frameUs, startUs, positionUs, endUs, durationUs);
                }
                if (activePanel != null) {
                    activePanel.onPlaybackProgress(frameUs, startUs, positionUs, endUs, durationUs);
                }
                // Keeps the detection manager aligned with the time of each rendered frame.
                VideoDetectManager.getInstance().seekTo(frameUs);
            });
        }

        // Gives the open panel the current player time and switches the play button back to its
        // stopped look.
        @Override
        public void onPlayPaused() {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                if (activePanel != null) {
                    activePanel.onPlayTime(player.getCurrentTimeUs());
                }
                setPlayButton(false);
            });
        }

        @Override
        public void onPlayResumed() {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) return;
                if (activePanel != null) {
                    activePanel.onPreviewStart();
                }
            });
        }
    };

    /**
     * Two listeners work together. GestureLayout events feed touchHelper and push its matrix into
     * the renderer. touchHelper's TransformListener then reports gesture start, change, pointer
     * count and settle back to the open panel and the renderer.
     */
    private void initTouchListeners() {
        binding.transformView.setOnTouchListener(new GestureLayout.TouchListener() {
            @Override
            public void onTouchDown(MotionEvent event) {
                // Any touch on the preview first puts the renderer in gesture mode and pauses
                // playback.
                pausePreviewForEdit();
                touchHelper.onTouchDown(event);
            }

            @Override
            public void onTouchMove(MotionEvent event) {
                // Two moving fingers switch dragging off. Only onTwoPointerMove switches it back
                // on, so onSecondPointerUp ignores events until then.
                if (event.getPointerCount() == 2) {
                    binding.transformView.dragEnabled = false;
                }
            }

            @Override
            public void onSecondPointerDown(MotionEvent event) {
                if (null == player) return;
                touchHelper.fitToView();
            }

            @Override
            public boolean onTwoPointerMove(MotionEvent event) {
                if (null == player) return false;
                EditPreview editPreview = player.getRenderer() instanceof EditPreview ? (EditPreview) player.getRenderer() : null;
                if (null == editPreview) return false;
                // When the open panel refuses transforms, this returns false before anything
                // changes. Otherwise the panel is told that a gesture starts.
                if (null != activePanel && !activePanel.canTransform()) return false;
                if (null != activePanel) {
                    activePanel.onGestureStart();
                }
                // gesture
                touchHelper.onTwoPointerDown(event);
                // crop bound
                int[] crop = editPreview.getTransformHelper().getCropBounds();
                // The four crop bounds reported by the renderer's transform helper are passed in
                // order as touchHelper's layout size.
                touchHelper.setLayoutSize(crop[0], crop[1], crop[2], crop[3]);
                binding.transformView.dragEnabled = true;
                return true;
            }

            @Override
            public void onSecondPointerUp(MotionEvent event) {
                if (null == player) return;
                EditPreview editPreview = player.getRenderer() instanceof EditPreview ? (EditPreview) player.getRenderer() : null;
                if (null == editPreview) return;
                // Events that arrive while FrameTimer reports the frame interval as throttled are
                // dropped without updating the matrix.
                if (FrameTimer.isTickThrottled(FrameTimer.getFrameIntervalMillis()))
                    return; // frame
                if (!binding.transformView.dragEnabled) return;
                pausePreviewForEdit();
                // drag
                touchHelper.onTouchMove(event);
                editPreview.getTransformHelper().setPreviewMatrix(touchHelper.getImageMatrix());
            }

            @Override
            public void onTouchUp(MotionEvent event) {
                if (null == player) return;
                EditPreview editPreview = player.getRenderer() instanceof EditPreview ? (EditPreview) player.getRenderer() : null;
                if (null == editPreview) return;
                if (FrameTimer.isTickThrottled(FrameTimer.getFrameIntervalMillis()))
                    return; // frame
                // An up event with more than two pointers down is ignored.
                if (event.getPointerCount() > 2) {
                    return;
                }
                // drag
                touchHelper.onTouchMove(event);
                editPreview.getTransformHelper().setPreviewMatrix(touchHelper.getImageMatrix());
            }
        });

        touchHelper.setTransformListener(new ImageMatrixController.TransformListener() {
            // When the gesture settles, the panel is told the matrix change ended and the renderer
            // leaves the gesture mode set by pausePreviewForEdit.
            @Override
            public void onSettled() {
                if (null != activePanel)
                    activePanel.onMatrixEnd();
                if (null != player && player.getRenderer() instanceof EditPreview) {
                    EditPreview editPreview = (EditPreview) player.getRenderer();
                    editPreview.setGestureActive(false);
                }
            }

            @Override
            public void onTouchStart() {
                if (null != activePanel)
                    activePanel.onMatrixBegin();
            }

            @Override
            public void onMatrixChanged() {
                if (null != player && player.getRenderer() instanceof EditPreview) {
                    EditPreview editPreview = (EditPreview) player.getRenderer();
                    editPreview.getTransformHelper().setPreviewMatrix(touchHelper.getImageMatrix());
                    if (null != activePanel)
                        activePanel.onMatrixChanged();
                }
            }

            @Override
            public void onPointerCountChanged(int touchType) {
                if (null != activePanel) {
                    activePanel.onMatrixModeChanged(touchType);
                }
            }
        });
    }

    /**
     * The play range is always set. A crop also sets the output size to the cropped pixel area: a
     * 1920x1080 frame with crop fractions 0.5 × 1.0 outputs 960x1080. saveVideo later reads this
     * output size as the export size.
     */
    private void applyCrop() {
        player.setPlayRange(media.startTimeUs, media.endTimeUs);
        if (media.cropRect != null) {
            Size s = player.getVideoSize();
            int w = (int) (s.getWidth() * media.cropRect.width());
            int h = (int) (s.getHeight() * media.cropRect.height());
            // The renderer is the EditPreview installed in startPlayer.
            EditPreview editPreview = (EditPreview) player.getRenderer();
            editPreview.getCropFilter().setCropRect(media.cropRect); // 裁剪每帧内容
            player.setOutputSize(w, h); // 设置输出宽高
            player.requestRender();
        }
    }

    /**
     * Re-reads VIP from BillingManager and hides the PRO button for VIP users. It then lets each
     * panel react, redraws both menus and closes the pro popup when VIP.
     */
    private void refreshVipState() {
        isVip = BillingManager.getInstance().isVip();
        binding.btnVip.setVisibility(isVip ? View.INVISIBLE : View.VISIBLE); // PRO
        for (EditPanel panel : panels) {
            panel.onVipChanged();
        }
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
        if (subMenuAdapter != null) {
            subMenuAdapter.notifyDataSetChanged();
        }
        if (isVip) {
            binding.proView.hidePopup();
        }
    }

    /**
     * With a panel open, the panel handles redo itself and receives null. Otherwise the stack
     * advances, every panel receives the step returned by next(), and the buttons are refreshed.
     */
    private void redo() {
        if (null != activePanel) {
            activePanel.onStepChanged(null);
        } else {
            EditStep step = editSteps.next();
            for (EditPanel panel : panels) {
                panel.onStepChanged(step);
            }
            refreshUndoRedo();
        }
    }

    /**
     * The current step, and the step peekPrev returns for the same edit type, are both read before
     * prev() moves the stack. Every panel then receives the pair. When there is no current step,
     * both values are null.
     */
    private void undo() {
        if (null != activePanel) {
            activePanel.onStepReplaced(null, null);
        } else {
            EditStep current = editSteps.peekCurrent();
            EditStep prev = current == null ? null : editSteps.peekPrev(current.editType);
            editSteps.prev();
            for (EditPanel panel : panels) {
                panel.onStepReplaced(current, prev);
            }
            refreshUndoRedo();
        }
    }

    /**
     * Ignored when ActionThrottle reports an action within the last 200 ms, or when the player is
     * not prepared yet. The button's selected state means the video is playing.
     */
    private void onPlayClick() {
        if (ActionThrottle.checkWithin(200L)) return;
        if (null == player || !player.isPrepared()) return;
        if (binding.btnPlay.isSelected()) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_stop", "1.0");
            stopVideo();
        } else {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_play", "1.0");
            startVideo();
        }
    }

    /**
     * The analytics event is sent only when the button is enabled, but redo() runs either way.
     */
    private void onRedoClick() {
        if (!ActionThrottle.tryAcquire(400L)) return;
        if (binding.btnRedo.isEnabled()) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_restore", "1.0");
        }
        redo();
    }

    private void onUndoClick() {
        if (!ActionThrottle.tryAcquire(400L)) return;
        if (binding.btnUndo.isEnabled()) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_retreat", "1.0");
        }
        undo();
    }

    /**
     * Calls playbackController.applyDefault, pauses playback and logs the save. The output size
     * set by applyCrop becomes the export size, and non-VIP users get a watermark. EditSession
     * receives the source URI, the decoder format, the surface, the player and the callback before
     * ExportHelper starts.
     */
    private void saveVideo() {
        if (null == player || !player.isPrepared()) return;
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save", "1.0");
        playbackController.applyDefault();

        // 停止播放
        player.pause();

        reportSaveEvents();

        VideoDetectManager.getInstance();
        Size size = player.getOutputSize();
        final int width = size.getWidth(), height = size.getHeight();
        boolean useWatermark = !BillingManager.getInstance().isVip();
        EditSession.getInstance().setup(media.originalUri, width, height, player.getDecoder().getFormat(), surfaceView, player, playerCallback);
        new ExportHelper().exportVideo(this, useWatermark, new ExportHelper.ExportCallback() {
            @Override
            public void onProgress(int error) {
                ToastUtils.show("export error");
            }

            @Override
            public void onFinished(String videoPath) {
                ThreadUtils.runOnUi(() -> {
                    openSavePreview(videoPath, width, height);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                });
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save_success", "1.0");
                EventReporter.reportPlainEvent("manlook_gp", "video_export_" + DeviceInfo.getTotalRamGb() + "g_success", "1.0");
            }
        });
    }

    /**
     * Event names are built from the export settings. For example, height 1080 at 30 fps gives
     * v_editpage_savewith_res_1080, v_editpage_savewith_frame_30 and video_export_1080p. After
     * logging, each panel's onSave is called.
     */
    private void reportSaveEvents() {
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_save", "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_savewith_res_" + exportHeight, "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_savewith_frame_" + exportFrameRate, "1.0");
        if (exportHeight == 720) {
            EventReporter.reportPlainEvent("manlook_gp", "video_export_720p", "1.0");
        } else if (exportHeight == 1080) {
            EventReporter.reportPlainEvent("manlook_gp", "video_export_1080p", "1.0");
        } else if (exportHeight == 2560) {
            EventReporter.reportPlainEvent("manlook_gp", "video_export_2k", "1.0");
        } else if (exportHeight == 4096) {
            EventReporter.reportPlainEvent("manlook_gp", "video_export_4k", "1.0");
        }
        EventReporter.reportPlainEvent("manlook_gp", "video_export_" + DeviceInfo.getTotalRamGb() + "g", "1.0");
        for (EditPanel panel : panels) {
            panel.onSave();
        }
    }

    /**
     * Shown by handleBack when the step stack is not empty. Confirming clears the stack before
     * calling onBackPressed, so the repeated handleBack finds the stack empty and leaves the
     * screen. Declining only closes the dialog.
     */
    private void showDiscardDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setNegativeText(getString(R.string.no));
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setMessage(getString(R.string.are_you_sure_to_discard_all_change));
        dialog.setOutsideCancelable(true);
        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onNegative() {
                dialog.close();
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_back_close", "1.0");
            }

            @Override
            public void onPositive() {
                dialog.close();
                editSteps.clear();
                onBackPressed();
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_back_yes", "1.0");
            }
        });
        dialog.show();
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_back_popup", "1.0");
    }

    private void showResolutionPopup() {
        if (null == player) return;
        // Created once and added to the root layout at full size, since -1 is MATCH_PARENT. Later
        // calls only show it again.
        if (resolutionPopup == null) {
            resolutionPopup = new ExportSettingsView(this);
            resolutionPopup.setData(player);
            resolutionPopup.setCallBack(new ExportSettingsView.ExportCallback() {
                @Override
                public void onParamsChanged(String resolution, int frameRate) {
                    // An unrecognised resolution string keeps the previous height, while the frame
                    // rate is still updated.
                    exportFrameRate = frameRate;
                    if ("720p".equals(resolution)) {
                        exportHeight = 720;
                    } else if ("1080p".equals(resolution)) {
                        exportHeight = 1080;
                    } else if ("2K".equals(resolution)) {
                        exportHeight = 2560;
                    } else if ("4K".equals(resolution)) {
                        exportHeight = 4096;
                    }
                    updateResolutionText();
                }

                @Override
                public void onCancel() {
                    saveVideo();
                }
            });
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(-1, -1);
            params.startToStart = 0;
            binding.rootLayout.addView(resolutionPopup, params);
        }
        resolutionPopup.show();
    }

    /**
     * Heights other than the four known values leave the label as it was.
     */
    private void updateResolutionText() {
        if (exportHeight == 720) {
            binding.videoRateText.setText("720P");
        } else if (exportHeight == 1080) {
            binding.videoRateText.setText("1080P");
        } else if (exportHeight == 2560) {
            binding.videoRateText.setText("2K");
        } else if (exportHeight == 4096) {
            binding.videoRateText.setText("4K");
        }
    }

    // 身体检测面板的时间轴
    private void showBodySeekBar() {
        // Switches the timeline to body marks and starts body detection. showFaceSeekBar does the
        // same for faces, and each panel opened from onSubMenuClick calls one of the two.
        getSeekBarController().onDetectTypeChanged(VideoSeekBar.DetectType.BODY);
        VideoDetectManager.getInstance().startBodyDetection();
    }

    // 人脸检测面板的时间轴
    private void showFaceSeekBar() {
        getSeekBarController().onDetectTypeChanged(VideoSeekBar.DetectType.FACE);
        VideoDetectManager.getInstance().startFaceDetection();
    }

    /**
     * Unregisters from EventBus, releases every panel and controller, then pauses and frees the
     * player. It resets the shared SegmentPool, EditSession and VideoDetectManager and clears the
     * media cache on a background thread. Setting player to null turns later calls guarded by null
     * checks into no-ops.
     */
    private void release() {
        if (released) return;
        released = true;
        EventBus.getDefault().unregister(this);
        for (EditPanel panel : panels) {
            panel.release();
        }
        for (BaseController panel : toolPanels) {
            panel.release();
        }
        if (null != player) {
            player.pause();
            player.release();
            player = null;
        }
        SegmentPool.getInstance().clear();
        EditSession.getInstance().reset();
        VideoDetectManager.getInstance().release();
        ThreadUtils.runInBackground(MediaFiles::clearCache);
    }

    /**
     * Takes a new request id and plays once the player stops seeking. A stop in between changes
     * the id, and the waiting play is dropped.
     */
    private void startVideo() {
        final int previewStepId = ++playRequestId;
        waitForPlayback(previewStepId, o -> {
            player.play();
            setPlayButton(true);
        });
    }

    /**
     * Puts the renderer in gesture mode and pauses through setPlaying(true), which also moves
     * detection to the current time.
     */
    private void pausePreviewForEdit() {
        if (null == player || !(player.getRenderer() instanceof EditPreview)) return;
        EditPreview preview = (EditPreview) player.getRenderer();
        preview.setGestureActive(true);
        setPlaying(true);
    }

    /**
     * The exit transition is applied after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        EventBus.getDefault().unregister(this);
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    public TextView getToastView() {
        return toastView;
    }

    /**
     * Setting the field to null after hiding makes every later call return without doing anything.
     */
    public void dismissLoading() {
        if (null != loadingDialog && loadingDialog.isLoadingShown()) {
            loadingDialog.hideLoading();
            loadingDialog = null;
        }
    }

    /**
     * Back presses within 500 ms of a throttled action are ignored. An open panel gets its own
     * back handling; otherwise handleBack runs.
     */
    @Override
    public void onBackPressed() {
        if (ActionThrottle.checkWithin(500L)) return;
        if (null != activePanel) { // 二级面板
            activePanel.onBack();
        } else { // 一级界面
            handleBack();
        }
    }

    /**
     * The order matters. The loading dialog appears first. Intent extras are read before the
     * listeners use isVip and before startPlayer uses media. The static edit stores are cleared
     * before any panel can write to them, and EventBus registration comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ActivityInitializer.setup(this);

        initLoading();
        readIntentExtras();
        resetEditState();

        initClickListeners();
        initMenus();
        initTouchListeners();

        startPlayer();

        EventBus.getDefault().register(this);
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_enter", "1.0");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Releasing here when the activity is finishing frees the player before onDestroy. The
     * released flag turns the second call into a no-op.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback is paused whenever the screen stops being visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopVideo();
    }

    /**
     * Only a successful purchase unlocks anything, and the event key is passed on as the unlock
     * source.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        if (event == null) return;
        if (event.isSuccess()) {
            onUnlocked(event.getKey());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        refreshVipState();
    }

    public void onEditChanged(boolean hasEdit) {
    }

    public boolean isContrastPressed() {
        return binding.btnContrast.isPressed();
    }

    public boolean isPlayerReady() {
        return null != player && player.isReady();
    }

    /**
     * Closes the open panel without applying its edits. Calls within 800 ms of a throttled action
     * are ignored.
     */
    public void onSubPageBack() {
        if (ActionThrottle.checkWithin(800L)) return;
        closeSubPanel(false);
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_back", "1.0");
    }

    public void stopVideo() {
        setPlaying(false);
    }

    /**
     * While the pro popup is showing and the media is not in model mode, billing opens instead and
     * the panel stays open. Otherwise the panel closes with its edits applied.
     */
    public void onSubPageDone() {
        if (ActionThrottle.checkWithin(800L)) return;
        // 面板是否被锁
        if (binding.proView.isShowing() && !media.useModel) {
            showBilling(5);
            return;
        }
        // 关闭面板
        closeSubPanel(true);
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_done", "1.0");
    }

    /**
     * Clears static editing state that lives outside this activity: the image loader, the edit
     * status, the id counter and the stored detection data.
     */
    public void resetEditState() {
        ImageLoader.reset();
        EditStatus.reset();
        IdGenerator.reset();
        DetectDataStore.getInstance().clearAll();
    }

    /**
     * Calls touchHelper.stopAndReset, copies the resulting matrix into the renderer's transform
     * helper and tells the open panel its edits are applied. saveEditsAndPause does the same steps
     * but first locks touches on the transform view.
     */
    public void saveEditsOnTouchUp() {
        if (player != null && player.getRenderer() instanceof EditPreview) {
            touchHelper.stopAndReset();
            EditPreview preview = (EditPreview) player.getRenderer();
            preview.getTransformHelper().applyMatrix(touchHelper.getImageMatrix());
        }
        if (activePanel != null) {
            activePanel.onEditApplied();
        }
    }

    public void saveEditsAndPause() {
        if (player != null && player.getRenderer() instanceof EditPreview) {
            binding.transformView.lockTouch();
            touchHelper.stopAndReset();
            EditPreview preview = (EditPreview) player.getRenderer();
            preview.getTransformHelper().applyMatrix(touchHelper.getImageMatrix());
        }
        if (activePanel != null) {
            activePanel.onEditApplied();
        }
    }

    public void initLoading() {
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.showLoading();
    }

    /**
     * Undo is enabled while the stack has a current step, and redo while it has a next step.
     */
    public void refreshUndoRedo() {
        setUndoRedoEnabled(editSteps.hasCurrent(), editSteps.hasNext());
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public ImageView getMultiBodyButton() {
        return binding.multiBodyImage;
    }

    public ImageView getMultiFaceButton() {
        return binding.multiFaceImage;
    }

    /**
     * Built on the first call, with the preview size at that moment, and centred in displayLayout.
     * A call made before onPrepared would build it at the 1x1 default size.
     */
    public OverlayView getOverlayView() {
        if (null == overlayView) {
            overlayView = new OverlayView(this);
            overlayView.setViewSize(previewSize.getWidth(), previewSize.getHeight());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewSize.getWidth(), previewSize.getHeight());
            lp.gravity = Gravity.CENTER;
            binding.displayLayout.addView(overlayView, lp);
        }
        return overlayView;
    }

    public AdjustSeekBar getSingleSeekBar() {
        return binding.singleFilterSeekBar;
    }

    public boolean isPlaying() {
        return null != player && player.isPlaying();
    }

    public boolean isSeeking() {
        return null != player && player.isSeeking();
    }

    public boolean isDetecting() {
        return binding.videoSeekBar.isDetecting;
    }

    /**
     * While a panel control is dragged, playback stops and the play button and the preview
     * gestures are blocked.
     */
    public void setSeekBarTouching(boolean touching) {
        if (touching) stopVideo();
        binding.btnPlay.setEnabled(!touching);
        binding.transformView.setEnabled(!touching);
    }

    public ImageMatrixController getTouchHelper() {
        return touchHelper;
    }

    /**
     * Children are searched first, so a child id returns its parent from findTopMenu together with
     * the child. A top-level id returns that item with a null child. An unknown id returns null,
     * which onMenuSelected ignores.
     */
    private Pair<MenuBean, MenuBean> findMenuPair(int menuId) {
        // 二级菜单
        for (MenuBean subMenuBean : subMenuBeans) {
            if (subMenuBean.id == menuId) {
                return Pair.create(findTopMenu(subMenuBean), subMenuBean);
            }
        }
        // 一级菜单
        for (MenuBean bean : menuBeans) {
            if (bean.id == menuId) {
                return Pair.create(bean, null);
            }
        }
        return null;
    }

    private void showBilling(int from) {
        openBillingWithRefresh(from, false);
    }

    private void notifyPanelsMenuId(int menuId) {
        for (EditPanel panel : panels) {
            panel.onMenuChanged(menuId);
        }
    }

    /**
     * Restores the normal play icon and the enabled state that waitForPlayback may have replaced
     * with the loading animation. Selected means playing.
     */
    private void setPlayButton(boolean isPlaying) {
        binding.btnPlay.setImageResource(R.drawable.selector_icon_video_play);
        binding.btnPlay.setEnabled(true);
        binding.btnPlay.setSelected(isPlaying);
    }

    /** 二级子菜单项 */
    private boolean onSubMenuClick(int pos, MenuBean menuBean, boolean isPro) {
        // Returns false on every path. Clicks are ignored while any panel shows its pro tip.
        // Locked items open billing for non-VIP users unless the media is in model mode, and ids
        // listed in needsBilling may be taken by the detection controller. Otherwise the item
        // scrolls to the middle after 80 ms and its panel opens with the body or face timeline.
        for (EditPanel panel : panels) {
            if (panel != null && panel.isProTipShown())
                return false;
        }
        findTopMenu(menuBean);
        if (menuBean.needToBilling && !BillingManager.getInstance().isVip() && !media.useModel) {
            showBilling(5);
            return false;
        }
        if (needsBilling(menuBean)) return false;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isGone()) return;
            binding.subMenuRecycler.smoothScrollToMiddle(pos);
        }, 80L);
        switch (menuBean.id) {
            // 人脸
            case 7:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_face_retouch", "1.0");
                enterSubPanel(beautyPanel, true);
                showFaceSeekBar();
                break;
            case 14:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_face_touchup", "1.0");
                enterSubPanel(touchUpPanel, true);
                showFaceSeekBar();
                break;
            case 24:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_face_reshape", "1.0");
                enterSubPanel(faceReshapePanel, true);
                showFaceSeekBar();
                break;
            // 身体
            case 34:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_skin", "1.0");
                enterSubPanel(skinPanel, true);
                showBodySeekBar();
                break;
            case 42:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_auto", "1.0");
                enterSubPanel(beautyBodyPanel, true);
                showBodySeekBar();
                break;
            // 身高
            case 39:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_height", "1.0");
                enterSubPanel(heightPanel, true);
                showFaceSeekBar();
                break;
            // 腹部
            case 8:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_slim", "1.0");
                enterSubPanel(waistPanel, true);
                showBodySeekBar();
                break;
            case 16:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_belly", "1.0");
                enterSubPanel(bellyPanel, true);
                showBodySeekBar();
                break;
            case 13:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_muscle", "1.0");
                enterSubPanel(musclePanel, true);
                showBodySeekBar();
                break;
            // 臀部
            case 11:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_hip", "1.0");
                enterSubPanel(hipEditPanel, true);
                showBodySeekBar();
                break;
            // 腿部
            case 10:
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body_legs", "1.0");
                enterSubPanel(legsSlimPanel, true);
                showBodySeekBar();
                break;
            default:
                break;
        }
        return false;
    }

    private boolean needsBilling(MenuBean menuBean) {
        // Only ids 16, 13, 11, 10, 8 and 42 go to playbackController.addTask. Its result decides
        // whether the click stops here, and the action passed in selects the same item again.
        List<Integer> list = Arrays.asList(16, 13, 11, 10, 8, 42);
        if (!list.contains(menuBean.id)) return false;
        return playbackController.addTask(() -> subMenuAdapter.selectItem(menuBean));
    }

    /**
     * Does nothing when no panel is open or the open panel reports it is busy. The sub menu slides
     * back down from above while the panel slides down by its own height, and onSubPageClosed runs
     * when the slide ends.
     */
    private void closeSubPanel(boolean applyEdits) {
        if (null == activePanel) return;
        if (activePanel.isBusy()) return;
        binding.proView.hidePopup();
        binding.subMenuRecycler.setVisibility(View.VISIBLE);
        AnimationUtils.translateY(binding.subMenuRecycler, -binding.subMenuRecycler.getHeight(), 0);
        AnimationUtils.translateYWithListener(activePanel.getPanelView(), 0, activePanel.getPanelHeight(), new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onSubPageClosed(applyEdits);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The extra keys must match readIntentExtras. The class is also pushed onto ActivityHistory
     * after the start.
     */
    public static void openEditor(Activity launchActivity, VideoEditMedia media,
                                  FeatureIntent featureIntent) {
        Intent intent = new Intent(launchActivity, EditActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("featureIntent", featureIntent);
        launchActivity.startActivity(intent);
        launchActivity.overridePendingTransition(R.anim.x_in, R.anim.none);
        ActivityHistory.push(EditActivity.class);
    }

    public void setBottomButtons(boolean visible) {
        binding.btnUndo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.btnRedo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public VideoEditMedia getMedia() {
        return media;
    }

    /**
     * Top items without children look up their panel through findPanelById, which only knows id 5.
     * Items with children use findPanelByMenuId for each child. Events fire only for panels with a
     * pro effect, named v_paypage_<parent>_<child>, and get a _popup variant when sdk is set and
     * the pro tip is shown.
     */
    private void logPayPageViews(boolean sdk) {
        for (MenuBean mainMenu : menuBeans) {
            if (mainMenu.subMenuBeans == null) { // 没有二级目录
                EditPanel panel = findPanelById(mainMenu.id);
                if (panel != null && panel.hasProEffect()) {
                    EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s", mainMenu.innerName), "1.1");
                    if (sdk && panel.isProTipShown()) {
                        EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_popup", mainMenu.innerName), "1.1");
                    }
                }
            } else { // 有二级目录
                for (MenuBean subMenu : mainMenu.subMenuBeans) {
                    EditPanel panel = findPanelByMenuId(subMenu.id);
                    if (panel != null && panel.hasProEffect()) {
                        EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_%s", mainMenu.innerName, subMenu.innerName), "1.1");
                        if (sdk && panel.isProTipShown()) {
                            EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_%s_popup", mainMenu.innerName, subMenu.innerName), "1.1");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for any id not listed here, including ids 5 and 6, which open from the top
     * menu.
     */
    public EditPanel findPanelByMenuId(int menuId) {
        switch (menuId) {
            case 7:
                return beautyPanel;
            case 8:
                return waistPanel;
            case 10:
                return legsSlimPanel;
            case 11:
                return hipEditPanel;
            case 13:
                return musclePanel;
            case 14:
                return touchUpPanel;
            case 16:
                return bellyPanel;
            case 24:
                return faceReshapePanel;
            case 34:
                return skinPanel;
            case 39:
                return heightPanel;
            case 42:
                return beautyBodyPanel;
        }
        return null;
    }

    /**
     * activePanel is assigned before the animations start, because the slide listener reads it in
     * onAnimationStart. The sub menu slides up and becomes invisible at the end, while the panel
     * rises from its own height. saveEditsAndPause then commits the current matrix.
     */
    private void enterSubPanel(EditPanel panel, boolean showDone) {
        stopVideo();
        panel.setActive(true);
        setBottomButtons(showDone);
        activePanel = panel;
        AnimationUtils.translateYWithListener(binding.subMenuRecycler, 0, -binding.subMenuRecycler.getHeight(), new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                activePanel.getPanelView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                binding.subMenuRecycler.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        AnimationUtils.translateY(panel.getPanelView(), activePanel.getPanelHeight(), 0);
        saveEditsAndPause();
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_enter", "1.0");
    }

    private void openSavePreview(String path, int width, int height) {
        Intent intent = new Intent(this, SavePreviewActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("isVideo", true);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        this.startActivity(intent);
        int times = UserStats.incrementUserSaveTime();
        // Every second save by a non-VIP user also shows an ad: counts 2, 4 and 6 do, counts 1, 3
        // and 5 do not.
        if (times % 2 == 0 && !BillingManager.getInstance().isVip()) {
            SaveAdHelper.showSaveAd(this);
            EventReporter.reportPlainEvent("manlook_gp", "saveads_popup", "1.0");
        }
    }

    /**
     * Returns the top item whose own id or a child's id matches, or null when none does.
     */
    private MenuBean findTopMenu(MenuBean menuBean) {
        for (MenuBean mainMenuBean : menuBeans) {
            if (mainMenuBean.id == menuBean.id) {
                return mainMenuBean;
            }
            if (mainMenuBean.subMenuBeans != null) {
                for (MenuBean subMenuBean : mainMenuBean.subMenuBeans) {
                    if (subMenuBean.id == menuBean.id) {
                        return mainMenuBean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With a panel open, the panel handles the event. Otherwise the renderer shows the unedited
     * frame from the down event until the up event.
     */
    public void onContrastTouch(MotionEvent event) {
        if (null == player || null == player.getRenderer()) return;
        binding.btnContrast.setPressed(event.getAction() != MotionEvent.ACTION_UP);
        if (activePanel != null) {
            activePanel.onTouch(event);
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EventReporter.reportPlainEvent("manlook_gp", "v_editpage_contrast", "1.0");
                player.getRenderer().setShowOriginal(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                player.getRenderer().setShowOriginal(false);
            }
        }
    }

    public void onTimeChanged(long us) {
        if (null != activePanel) {
            activePanel.onTimeChanged(us);
        }
    }

    private TextView toastView;
    private TipToast tipView;

    /**
     * The vertical offset is computed only when the view is first built, from the bottom bar's
     * screen position minus 10 dp.
     */
    public void showTipToast(boolean show, String text) {
        if (tipView == null) {
            tipView = new TipToast(this);
            int[] pos = new int[2];
            binding.bottomBar.getLocationOnScreen(pos);
            float bottomMargin = pos[1] - ScreenUtils.dpToPx(10.0F);
            tipView.setOffsetY((int) bottomMargin);
        }
        tipView.show(text, 500L);
    }

    public void onPlayTime(long playUs) {
        if (activePanel != null) {
            activePanel.onPlayTimeChanged(playUs, 0);
        }
    }

    /**
     * Items with children fill the sub menu, scroll it to the start, tell the panels the menu id
     * and return true. Otherwise id 6 opens the tone panel, id 5 opens the filter panel, and false
     * is returned.
     */
    private boolean onMainMenuClick(int position, MenuBean menuBean, boolean isPro) {
        if (menuBean.id == 1) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_body", "1.0");
        } else if (menuBean.id == 2) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_face", "1.0");
        } else if (menuBean.id == 5) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_filter", "1.0");
        } else if (menuBean.id == 6) {
            EventReporter.reportPlainEvent("manlook_gp", "v_editpage_editparams", "1.0");
        }
        if (menuBean.hasSubMenus()) {
            subMenuAdapter.setData(menuBean.subMenuBeans);
            binding.subMenuRecycler.scrollToPosition(0);
            notifyPanelsMenuId(menuBean.id);
            return true;
        }
        switch (menuBean.id) {
            case 6:
                enterSubPanel(toneEditPanel, true);
                break;
            case 5:
                enterSubPanel(filterEditPanel, true);
                break;
            default:
                break;
        }
        return false;
    }

    public SeekBarController getSeekBarController() {
        return seekBarController;
    }

    /**
     * Unsaved steps ask for confirmation first. When this activity is the root of its task, the
     * album screen is started before finishing.
     */
    public void handleBack() {
        EventReporter.reportPlainEvent("manlook_gp", "v_editpage_back", "1.0");
        if (!editSteps.empty()) {
            showDiscardDialog();
        } else if (isTaskRoot()) {
            AlbumActivity.openAlbumWithDefaultType(this, null);
            finish();
        } else {
            finish();
        }
    }

    public ViewGroup getPanelContainer() {
        return binding.bottomBar;
    }

    public FrameLayout getFrameContainer() {
        return binding.controlLayout;
    }

    /**
     * @param applyEdits: 确定当前子面板，是否应用编辑；
     */
    public void onSubPageClosed(boolean applyEdits) {
        refreshUndoRedo();
        saveEditsAndPause();
        setBottomButtons(true);
        // A null detect type clears the body or face timeline chosen when the panel opened.
        getSeekBarController().onDetectTypeChanged((VideoSeekBar.DetectType) null);
        if (null != activePanel) {
            activePanel.getPanelView().setVisibility(View.GONE);
            // onDone or onCancel runs before setActive(false) and before activePanel is cleared,
            // so the panel is still active while it applies or discards its edits.
            if (applyEdits) {
                activePanel.onDone();
            } else {
                activePanel.onCancel();
            }
            activePanel.setActive(false);
            activePanel = null;
        }
    }

    /**
     * Only panels that report being opened receive onUnlocked. Logging afterwards covers all
     * menus.
     */
    public void onUnlocked(String from) {
        for (EditPanel panel : panels) {
            if (panel != null && panel.isOpened()) {
                panel.onUnlocked(from);
            }
        }
        logUnlockEvents(from);
    }

    private void openBillingWithRefresh(int from, boolean sdk) {
        BillingActivity.startWithEnterType(this, from);
        refreshPanels(sdk);
    }

    /**
     * Always pauses and resets the play button, and incrementing playRequestId cancels any play
     * still waiting in waitForPlayback. The argument only decides whether the detection controller
     * is moved to the current time.
     */
    public void setPlaying(boolean playing) {
        if (null == player) return;
        playRequestId++;
        player.pause();
        setPlayButton(false);
        if (playing) {
            playbackController.seekDetect(player.getCurrentTimeUs());
        }
    }

    /**
     * Every pushed step refreshes the undo and redo buttons.
     */
    public void pushStep(EditStep step) {
        editSteps.push(step);
        refreshUndoRedo();
    }

    public EditStep peekStep(int editType) {
        return editSteps.peekCurrent(editType);
    }

    public void refreshPanels(boolean sdk) {
        for (EditPanel panel : panels) {
            if (panel != null && panel.isOpened()) {
                panel.onBillingOpen();
            }
        }
        logPayPageViews(sdk);
    }

    public AdjustSeekBar getBidirectionalSeekBar() {
        return binding.bidirectionalFilterSeekBar;
    }

    public void setUndoRedoEnabled(boolean undo, boolean redo) {
        binding.btnUndo.setEnabled(undo);
        binding.btnRedo.setEnabled(redo);
    }

    /**
     * Polls every 40 ms until the player stops seeking, then runs the callback. The first wait
     * disables the play button and shows the loading animation. Example: startVideo takes id 5, a
     * stop raises it to 6, and the next poll sees 6 ≠ 5 and stops, so play never starts.
     */
    private void waitForPlayback(int stepId, Consumer<Object> callback) {
        if (!player.isSeeking()) {
            callback.accept(null);
            return;
        }
        if (binding.btnPlay.isEnabled()) {
            binding.btnPlay.setEnabled(false);
            binding.btnPlay.setImageResource(R.drawable.anim_play_loading);
        }
        ThreadUtils.runOnUiDelayed(() -> {
            if (isGone()) return;
            if (playRequestId == stepId)
                waitForPlayback(stepId, callback);
        }, 40L);
    }

    /**
     * The third argument is passed through as updateMenuUsed's pro flag.
     */
    public void onMenuSelected(int menuId, boolean used, boolean isLocked) {
        Pair<MenuBean, MenuBean> pair = findMenuPair(menuId);
        if (pair != null) {
            updateMenuUsed(pair.first, pair.second, used, isLocked);
        }
    }

    public void showToast(boolean show, String text) {
        showToastAt(show, ScreenUtils.dpToPx(50.0F), text);
    }

    /**
     * The top item counts as used when this change marks it used or when isSubMenusUsedPro reports
     * true. The pro popup appears only for locked changes made while a panel is open; otherwise it
     * is hidden.
     */
    private void updateMenuUsed(MenuBean topMenu, MenuBean subMenu, boolean used, boolean isPro) {
        if (null == topMenu) return;
        if (subMenu != null) {
            subMenu.used = used;
        }
        topMenu.used = used || topMenu.isSubMenusUsedPro();
        menuAdapter.notifyDataSetChanged();
        subMenuAdapter.notifyDataSetChanged();
        if (isPro && activePanel != null) {
            EventReporter.reportPlainEvent("manlook_gp", "v_subpage_popup", "1.0");
            binding.proView.showPopup();
        } else {
            binding.proView.hidePopup();
        }
    }

    /**
     * The toast is a TextView in the window's decor view, anchored at the bottom. Its margin is
     * the distance from the bottom bar's top to the window bottom plus bottomMargin, so a 2400 px
     * window, a bar top at 2000 and 150 extra give 550. On reuse, the stored margin is compared
     * with the current distance, and a mismatch removes the view and rebuilds it through a
     * recursive call.
     */
    public void showToastAt(boolean show, int bottomMargin, String text) {
        if (isGone()) return;
        int[] pos = new int[2];
        binding.bottomBar.getLocationOnScreen(pos);
        if (toastView == null) {
            toastView = new TextView(this);
            toastView.setTextColor(Color.parseColor("#FF49494B"));
            toastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
            int vertical = ScreenUtils.dpToPx(10.0F);
            int horizontal = ScreenUtils.dpToPx(15.0F);
            toastView.setPadding(horizontal, vertical, horizontal, vertical);
            toastView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.bg_toast_light);
            FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            binding.bottomBar.getLocationOnScreen(pos);
            int margin = frameLayout.getHeight() - pos[1] + bottomMargin;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = margin;
            lp.setMarginStart(ScreenUtils.dpToPx(50.0F));
            lp.setMarginEnd(ScreenUtils.dpToPx(50.0F));
            frameLayout.addView(toastView, lp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toastView.getLayoutParams();
            FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
            if (lp.bottomMargin != frameLayout.getHeight() - pos[1]) {
                frameLayout.removeView(toastView);
                toastView = null;
                showToastAt(show, bottomMargin, text);
                return;
            }
        }
        // Empty text hides the toast just as show = false does.
        boolean visible = show & !TextUtils.isEmpty(text);
        if (visible) {
            toastView.setText(text);
        }
        toastView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Follows logPayPageViews but for unlocks: the unlock source is appended to every event name.
     * For children, only panels showing their pro tip are logged, and the popup variants depend on
     * the paywall's enter type being 6.
     */
    private void logUnlockEvents(String from) {
        for (MenuBean mainMenu : menuBeans) {
            if (mainMenu.subMenuBeans == null) { // 没有二级目录
                EditPanel panel = findPanelById(mainMenu.id);
                if (panel != null && panel.hasProEffect()) {
                    EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_unlock_%s", mainMenu.innerName, from), "1.1");
                    if (PaywallManager.getInstance().getEnterType() == 6 && panel.isProTipShown()) {
                        EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_popup_unlock_%s", mainMenu.innerName, from), "1.1");
                    }
                }
            } else { // 有二级目录
                for (MenuBean subMenu : mainMenu.subMenuBeans) {
                    if (!findPanelByMenuId(subMenu.id).isProTipShown()) {
                        continue;
                    }
                    EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_%s_unlock_%s", mainMenu.innerName, subMenu.innerName, from), "1.1");
                    if (PaywallManager.getInstance().getEnterType() == 6) {
                        EventReporter.reportPlainEvent("manlook_gp", String.format("v_paypage_%s_%s_popup_unlock_%s", mainMenu.innerName, subMenu.innerName, from), "1.1");
                    }
                }
            }
        }
    }

    /**
     * Only id 5 maps to a panel; every other id gives null.
     */
    public EditPanel findPanelById(int id) {
        if (id == 5) {
            return filterEditPanel; // 滤镜
        }
        return null;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Posted work checks this so nothing runs once the activity is finishing or destroyed.
     */
    @Override
    public boolean isGone() {
        return isDestroyed() || isFinishing();
    }

    public void seekPlayer(long us, boolean precise) {
        if (null == player) return;
        player.seekTo(us, precise);
    }

    /**
     * The tutorial's position in the visible list is sent as INTENT_TYPE. With no tutorial the
     * position is 0, and a tutorial that is not in that list gets indexOf's -1.
     */
    public void openTutorial(Tutorials tutorial, String from) {
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_tutorial", "1.0");
        EventReporter.reportPlainEvent("manlook_gp", "v_subpage_tutorial_" + from, "1.0");
        stopVideo();
        // 跳转教程
        int index = 0;
        if (tutorial != null) {
            TutorialBean tb = TutorialConfigs.findTutorial(tutorial);
            index = TutorialConfigs.visibleTutorials().indexOf(tb);
        }
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("INTENT_TYPE", index);
        startActivity(intent);
        overridePendingTransition(R.anim.y_in, R.anim.none);
    }
}
