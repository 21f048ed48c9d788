/*
 * Runs the photo editing screen. It reads the media and the optional starting feature from the
 * launch Intent, builds a main menu and a sub-menu, and creates one editing panel per menu id. It
 * also starts an ImagePreviewController that draws through a MultiRenderer onto the SurfaceView.
 * Once the image loads, the preview listener attaches the panels to the engine and selects the
 * first menu. Once the viewport is ready, it sets the pan/zoom bounds and removes the mask and
 * loading dialog. Touches on transformView drive an ImageMatrixController, whose mapped points are
 * queued as vertices on the renderer's source filter, while the open panel (currentFeature) gets
 * gesture callbacks. A shared StepStacker backs undo and redo, and EventBus purchase events
 * refresh the panels and the pro popup.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BaseLaunchActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.TutorialActivity;
import com.calvinia.muscle.editor.adapter.MenuAdapter;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.TutorialBean;
import com.calvinia.muscle.editor.bean.Tutorials;
import com.calvinia.muscle.editor.binding.ActivityImageEditBinding;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.config.EventReporter;
import com.calvinia.muscle.editor.config.SizeCalculator;
import com.calvinia.muscle.editor.config.StickerConfigs;
import com.calvinia.muscle.editor.config.TutorialConfigs;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.dialog.ResourceLoader;
import com.calvinia.muscle.editor.dialog.TutorialDialog;
import com.calvinia.muscle.editor.event.BuySuccessEvent;
import com.calvinia.muscle.editor.event.VipChangeEvent;
import com.calvinia.muscle.editor.helper.ActivityHistory;
import com.calvinia.muscle.editor.helper.ListHelper;
import com.calvinia.muscle.editor.helper.PaywallManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.model.IdGenerator;
import com.calvinia.muscle.editor.model.StepStacker;
import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.preview.ImagePreviewController;
import com.calvinia.muscle.editor.preview.MultiRenderer;
import com.calvinia.muscle.editor.preview.PreviewListener;
import com.calvinia.muscle.editor.util.ActionThrottle;
import com.calvinia.muscle.editor.util.ActivityInitializer;
import com.calvinia.muscle.editor.util.FrameTimer;
import com.calvinia.muscle.editor.util.ImageMatrixController;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.ToastUtils;
import com.calvinia.muscle.editor.util.UriUtils;
import com.calvinia.muscle.editor.util.ImageLoader;
import com.calvinia.muscle.editor.view.GestureLayout;
import com.calvinia.muscle.editor.view.ProView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 修图页
 */
public class ImageEditActivity extends BaseLaunchActivity {

    /**
     * start() writes these extra keys and readIntentExtras() reads them, so both sides must keep
     * using the same constants.
     */
    private static final String INTENT_MEDIA = "editMedia";
    private static final String INTENT_FEATURE = "featureIntent";

    /**
     * Counted up by incrementCounter each time a panel is opened through selectFeature. It is
     * never reset here and is read through getEditCount.
     */
    private int editCounter;
    /**
     * The open panel, or null while the main toolbar is showing. selectFeature sets it and
     * resetEditor clears it. Back, undo, redo and the contrast button hand their work to this
     * panel first whenever it is non-null.
     */
    private BaseImagePanel currentFeature;
    //退出提示对话框
    private ConfirmDialog confirmDialog;
    //是否已经完成初始化
    private boolean initialized = false;
    /**
     * Keyed by menu id. getFeature throws for an id with no entry, so every id that
     * onMenuSelected, onMenuItemSelected or the pay-page loggers can look up must be registered in
     * registerFeatures.
     */
    private final Map<Integer, BaseImagePanel> panelMap = new ArrayMap<>(16);
    /**
     * Helper holders. findFeature looks them up by exact class, and they are bound, detached and
     * released together with the panels.
     */
    private final List<EditPanelHolder> panels = new ArrayList<>(5);

    /**
     * Filled by ListHelper.loadMenus. Each top-level entry either opens a panel directly or
     * carries subMenuBeans that fill subMenuItems' adapter when it is selected.
     */
    private final List<MenuBean> menuItems = new ArrayList<>(5);
    private final List<MenuBean> subMenuItems = new ArrayList<>(16);
    private MenuAdapter menuAdapter;
    private MenuAdapter subMenuAdapter;

    /**
     * Shared edit history. Panels add steps through pushStep. onBackPressed checks whether it is
     * empty to choose between exiting at once and asking for confirmation.
     */
    private final StepStacker<RoundStep> steps = new StepStacker<>();
    /**
     * Holds the user's pan/zoom state. Its getMappedPoints output is the vertex set queued on the
     * source filter after every change.
     */
    private final ImageMatrixController matrixTransformer = new ImageMatrixController();

    private ActivityImageEditBinding binding;
    /**
     * Engine callbacks are moved onto the UI thread. The isGone check drops any that arrive after
     * the activity has gone, so views are not touched then.
     */
    private final PreviewListener editorListener = new PreviewListener() {
        @Override
        public void onImageLoaded(boolean success) {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) {
                    return;
                }
                // A failed load shows a toast and leaves through onBackPressed, so the usual
                // throttle and the step and panel checks still decide how the screen closes.
                if (!success) {
                    //打开失败信息
                    ToastUtils.show(getString(R.string.image_read_err_tip));
                    ImageEditActivity.this.onBackPressed();
                } else {
                    // onImageInitialized binds the holders and panels to the engine before it
                    // selects the initial menu, so any panel the selection opens already has the
                    // engine.
                    onImageInitialized();
                }
            });
        }

        @Override
        public void onViewportReady() {
            ThreadUtils.runOnUi(() -> {
                if (isGone()) {
                    return;
                }
                // The effect level is set on the renderer before onPreviewReady reads the viewport
                // to size the transform bounds.
                applyDetectSettings();
                onPreviewReady();
                //移除遮罩
                binding.rootLayout.removeView(binding.maskView);
                dismissLoader();
            });
        }

        @Override
        public void onPreviewUpdated() { }
    };
    private ImagePreviewController editEngine;
    private MultiRenderer editSession;

    /**
     * Bridges ImageMatrixController gesture phases to the open panel and to the renderer's overlay
     * layer.
     */
    private final ImageMatrixController.TransformListener transformListener = new ImageMatrixController.TransformListener() {
        @Override
        public void onTouchStart() {
            if (currentFeature != null) {
                currentFeature.onResume();
            }
        }

        @Override
        public void onSettled() {
            // When a gesture settles, the panel applies its work and the layer that
            // touchListener.onTouchDown showed is hidden again.
            if (currentFeature != null) {
                currentFeature.onApply();
            }
            if (editSession != null) {
                editSession.setLayerVisible(false);
            }
        }

        @Override
        public void onMatrixChanged() {
            if (editSession != null) {
                // Every matrix change re-queues the mapped points so the rendered image follows
                // the transform. The panel is reset only when a renderer exists.
                editSession.createSourceFilter().queueVertices(matrixTransformer.getMappedPoints());
                if (currentFeature != null) {
                    currentFeature.onReset();
                }
            }
        }

        @Override
        public void onPointerCountChanged(int count) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Extras must be read before initEditor, which uses editMedia.
        // Menus and panels must exist before resetEditState selects menu id 2. initialized is set
        // last, so menu selections made during setup skip the analytics events that onMenuSelected
        // and logMenuEntry guard with it.
        super.onCreate(savedInstanceState);
        ActivityInitializer.init(this);
        binding = ActivityImageEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        resetEditorIds();
        readIntentExtras();
        //初始化界面元素
        initView();
        //主/子功能项初始化
        initMenus();
        //初始化所有功能入口
        initPanels();
        //初始化所有功能
        registerFeatures();
        //初始化编辑引擎
        initEditor();
        //重置撤销/重做状态
        resetEditState();
        //添加订阅事件
        EventBus.getDefault().register(this);
        //标志已完成初始化
        initialized = true;
        //进入修图页埋点
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_enter","1.1");
    }

    /**
     * Clears the static loader, id and status state so a new editing session does not inherit it.
     * resetEditState resets the first two again later.
     */
    private void resetEditorIds() {
        ImageLoader.reset();
        IdGenerator.reset();
        EditStatus.reset();
    }

    private void readIntentExtras() {
        // editMedia is dereferenced in initEditor, onMenuItemSelected and isUsingModel, so the
        // launching Intent has to carry it. featureIntent may be null, and selectInitialMenu
        // handles that case.
        editMedia = (ImageEditMedia) getIntent().getParcelableExtra(INTENT_MEDIA);
        featureIntent = (FeatureIntent) getIntent().getParcelableExtra(INTENT_FEATURE);
    }

    private void initEditor() {
        // The loader dialog stays up until onViewportReady or onDestroy dismisses it.
        initLoader();
        editEngine = new ImagePreviewController();
        editSession = new MultiRenderer();
        // Textures are capped at the size SizeCalculator reports, and auto-fit is off because
        // matrixTransformer controls the placement.
        editEngine.setMaxSize(SizeCalculator.maxTextureSize());
        editEngine.setAutoFit(false);
        editEngine.bindSurfaceView(binding.renderSurface);
        editEngine.setRenderer(editSession, true);
        editEngine.setListener(editorListener);
        // Content and file URIs load through the application context. Any other string is treated
        // as a file-system path.
        if (UriUtils.isContentOrFileUri(editMedia.editUri)) {
            editEngine.loadFromUri(getApplicationContext(), editMedia.buildEditUri());
        } else {
            editEngine.loadFromPath(editMedia.editUri);
        }
        // The preview size depends on measured views. If layout has not finished yet,
        // updatePreviewSize keeps retrying every 20 ms.
        updatePreviewSize();
    }

    /**
     * 初始化界面元素和事件
     */
    private void initView() {
        //专业版按钮是否可用
        binding.btnVip.setVisibility(BillingManager.getInstance().isVip() ? View.INVISIBLE : View.VISIBLE);
        //绑定点击和触摸事件
        bindClickListeners();
        // Routes transformView touches into touchListener and matrix phase callbacks into
        // transformListener.
        bindTouchListeners();
    }

    private void initMenus() {
        //初始化主/子功能列表
        ListHelper.loadMenus(menuItems, subMenuItems);
        //功能列表
        menuAdapter = new MenuAdapter();
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowProBadge(false);
        menuAdapter.setShowUsed(false);
        menuAdapter.setFitWidth(false);
        // Fits four main-menu items across the screen less 50dp. For example, a 1080 px screen at
        // density 3 loses 150 px, and (1080 − 150) / 4 = 232.5, which is cast to 232 px per item.
        menuAdapter.setItemWidth((int)((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0f)) / 4.0f));
        menuAdapter.setWithIcon(false);
        menuAdapter.setData(menuItems);
        menuAdapter.setOnItemSelectListener((position, item, fromUser) -> ImageEditActivity.this.onMenuSelected(position, item, fromUser));
        // Change animations are turned off for both lists, so updating the selection does not
        // crossfade the items.
        binding.mainMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.mainMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.mainMenuRecycler.setAdapter(menuAdapter);
        //子功能列表
        subMenuAdapter = new MenuAdapter();
        subMenuAdapter.setItemMargin(0);
        // Pro items stay selectable and show a badge here. Billing is checked in
        // onMenuItemSelected, not in the adapter.
        subMenuAdapter.setProUsable(true);
        subMenuAdapter.setShowProBadge(true);
        subMenuAdapter.setFitWidth(true);
        // About five and a half sub-menu items fit across. On a 1080 px screen, 1080 / 5.5 ≈ 196
        // px each.
        subMenuAdapter.setItemWidth((int)(ScreenUtils.getScreenWidth() / 5.5f));
        subMenuAdapter.setOnItemSelectListener((position, item, fromUser) -> ImageEditActivity.this.onMenuItemSelected(position, item, fromUser));
        binding.subMenuRecycler.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) binding.subMenuRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        binding.subMenuRecycler.setAdapter(subMenuAdapter);
    }

    private void initPanels() {
        // findFeature compares classes exactly, so a subclass of these holders would not be found
        // by getFaceFeature or getBodyFeature.
        panels.add(new SkinAnalyzer(this));
        panels.add(new ImageSaver(this));
    }

    private void registerFeatures() {
        //键为功能菜单id
        panelMap.put(24, new FaceReshapePanel(this));
        panelMap.put(7, new FaceBeautyPanel(this));
        panelMap.put(14, new FaceTouchUpPanel(this));
        panelMap.put(40, new ArmsPanel(this));
        panelMap.put(42, new BeautyBodyPanel(this));
        panelMap.put(8, new WaistSlimPanel(this));
        panelMap.put(39, new FreeStretchPanel(this));
        panelMap.put(34, new SkinPanel(this));
        // One panel class is registered twice with different sticker types. onMenuItemSelected
        // also checks ids 1001 and 1002 to pick a billing entrance.
        panelMap.put(1001, new StickerEditPanel(this, StickerConfigs.StickerType.ABS));
        panelMap.put(1002, new StickerEditPanel(this, StickerConfigs.StickerType.PECTORALS));
        panelMap.put(20, new TattooPanel(this));
        panelMap.put(13, new ChestEditPanel(this));
        panelMap.put(16, new BellyPanel(this));
        panelMap.put(10, new LegsEditPanel(this));
        panelMap.put(11, new HipEditPanel(this));
        panelMap.put(48, new BeardPanel(this));
        panelMap.put(4101, new ReshapeEditPanel(this, 1));
        panelMap.put(4102, new ReshapeEditPanel(this, 0));
        panelMap.put(5, new FilterEditPanel(this));
        panelMap.put(6, new ToneEditPanel(this));
    }

    /**
     * The cast is valid because initEditor installed a MultiRenderer as the engine's renderer.
     */
    private void applyDetectSettings() {
        ((MultiRenderer) editEngine.getRenderer()).setEffectLevel(DetectSettings.maxBody);
    }

    /**
     * 设置初始选中的功能
     */
    private void selectInitialMenu() {
        // With no intent, or a menuId of 0, the default is 1. A top-level match selects that menu.
        // A sub-menu match selects its parent first and then the child. For example, a
        // featureIntent with menuId 1001 under parent P selects P, then item 1001. With no match,
        // the selection made in resetEditState stays.
        int featureId = featureIntent == null || featureIntent.menuId == 0 ? 1 : featureIntent.menuId;
        for (MenuBean menu : menuItems) {
            if (menu.id == featureId) {
                menuAdapter.selectItem(menu);
                return;
            }
            if (menu.subMenuBeans != null) {
                for (MenuBean subMenu : menu.subMenuBeans) {
                    if (subMenu.id == featureId) {
                        menuAdapter.selectItem(menu);
                        subMenuAdapter.selectItem(subMenu);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Runs at the end of onCreate. It syncs the undo/redo buttons with the step stack and
     * preselects menu id 2.
     */
    private void resetEditState() {
        ImageLoader.reset();
        IdGenerator.reset();
        updateStepButtons();
        setMenuMode();
    }

    private void setMenuMode() {
        menuAdapter.trySelectById(2);
    }

    /**
     * Called on the UI thread only after a successful load. It binds the holders and panels to the
     * engine, opens the first menu, then calls onDetach on the holders.
     */
    private void onImageInitialized() {
        attachPanels();
        attachFeatures();
        selectInitialMenu();
        refreshPanels();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindContrastListener() {
        // Touches are consumed and ignored until the engine is ready. The button stays pressed
        // until ACTION_UP, and panels read that state through isContrastPressed.
        binding.btnContrast.setOnTouchListener((v, event) -> {
            if (editEngine == null || !editEngine.isReady()) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_contrast", "1.1");
            }
            binding.btnContrast.setPressed(event.getAction() != MotionEvent.ACTION_UP);
            //有打开的功能时交给功能处理
            if (currentFeature != null) {
                currentFeature.onTouchEvent(event);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editEngine.showOriginal(true, getContrastMatrix(true));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                editEngine.showOriginal(false, getContrastMatrix(false));
            }

            return true;
        });
    }

    /**
     * For the original view, the image's original size is fitted into previewSize and centred,
     * ignoring the user's zoom. On release, the current mapped points bring back the user's
     * transform.
     */
    private float[] getContrastMatrix(boolean original) {
        if(original) {
            Size originalSize = editEngine.getOriginalSize();
            Size targetSize = editSession.createSourceFilter().computeFitSize(previewSize.getWidth(), previewSize.getHeight(), originalSize.getWidth(), originalSize.getHeight());
            return matrixTransformer.getCenteredPoints(targetSize.getWidth(), targetSize.getHeight());
        } else {
            return matrixTransformer.getMappedPoints();
        }
    }

    /**
     * 绑定常用事件
     */
    private void bindClickListeners() {
        //返回
        binding.btnBack.setOnClickListener(v -> onBackPressed());
        //撤销
        binding.btnUndo.setOnClickListener(v -> onUndoClicked());
        //重做
        binding.btnRedo.setOnClickListener(v -> onRedoClicked());
        //保存
        binding.btnSave.setOnClickListener(v -> onSaveClicked());
        //去专业版
        binding.btnVip.setOnClickListener(v -> openBillingPage());
        //弹出购买页
        binding.proView.setCallBack(this::openBillingForFace);
        //突出显示原图/对比
        bindContrastListener();
    }


    /**
     * The matrix controller's listener must be set for onSettled and onMatrixChanged to reach the
     * panel and the renderer.
     */
    private void bindTouchListeners() {
        binding.transformView.setOnTouchListener(touchListener);
        matrixTransformer.setTransformListener(transformListener);
    }

    /**
     * GestureLayout callbacks feeding matrixTransformer. dragEnabled, touching and firstMove on
     * transformView carry the gesture state between these calls.
     */
    private final GestureLayout.TouchListener touchListener = new GestureLayout.TouchListener() {

        @Override
        public void onTouchDown(MotionEvent event){
            //显示预览图
            if (editSession != null) {
                // The overlay layer is shown on every touch down, and transformListener.onSettled
                // hides it.
                editSession.setLayerVisible(true);
            }
            matrixTransformer.onTwoPointerDown(event);
        }

        @Override
        public void onSecondPointerDown(MotionEvent event) {
            // A second pointer refits the image and pauses the panel. Clearing touching and
            // firstMove makes the next onTwoPointerMove start a new gesture.
            matrixTransformer.fitToView();
            if (currentFeature != null) {
                currentFeature.onPause();
            }
            binding.transformView.touching = false;
            binding.transformView.firstMove = false;
        }

        @Override
        public void onTouchMove(MotionEvent event) {
            // Two pointers during a move turn drag off until onTwoPointerMove turns it back on.
            if (event.getPointerCount() == 2) {
                binding.transformView.dragEnabled = false;
            }
        }

        @Override
        public boolean onTwoPointerMove(MotionEvent event) {
            if (editSession == null) {
                return false;
            }
            // A disabled panel blocks the whole gesture, and false is returned before any state
            // changes.
            if (currentFeature != null && !currentFeature.isEnabled()) {
                return false;
            }
            if(currentFeature != null) {
                currentFeature.onStop();
            }
            // Bounds are taken lazily from the renderer viewport if the matrix controller does not
            // yet have an image.
            if (!matrixTransformer.hasImage()) {
                int[] point = editSession.createSourceFilter().getViewport();
                matrixTransformer.setLayoutSize(point[0], point[1], point[2], point[3]);
            }
            matrixTransformer.onTouchDown(event);
            // These flags let onSecondPointerUp apply moves and let onStart fire once for the
            // gesture.
            binding.transformView.dragEnabled = true;
            binding.transformView.touching = true;
            binding.transformView.firstMove = true;
            return true;
        }

        @Override
        public void onSecondPointerUp(MotionEvent event) {
            if(binding.transformView.dragEnabled && editSession != null) {
                // Events arriving within one frame interval are dropped, so at most one vertex
                // update is queued per frame.
                if (FrameTimer.isTickThrottled(FrameTimer.getFrameIntervalMillis())) {
                    return;
                }
                if (editSession != null) {
                    editSession.setLayerVisible(true);
                }
                // firstMove makes onStart fire only once per gesture. It is set again in
                // onTwoPointerMove.
                if (binding.transformView.firstMove) {
                    if (currentFeature != null) {
                        binding.transformView.firstMove = false;
                        currentFeature.onStart();
                    }
                }
                matrixTransformer.onTouchMove(event);
                editSession.createSourceFilter().queueVertices(matrixTransformer.getMappedPoints());
            }

        }

        @Override
        public void onTouchUp(MotionEvent event) {
            // Same move path as onSecondPointerUp, but it does not need dragEnabled, and it checks
            // editEngine rather than editSession.
            if (editEngine == null) {
                return;
            }
            if (FrameTimer.isTickThrottled(FrameTimer.getFrameIntervalMillis())) {
                return;
            }
            if (binding.transformView.firstMove) {
                if (currentFeature != null) {
                    binding.transformView.firstMove = false;
                    currentFeature.onStart();
                }
            }
            matrixTransformer.onTouchMove(event);
            editSession.createSourceFilter().queueVertices(matrixTransformer.getMappedPoints());
        }
    };

    /**
     * Panels call this to drive the buttons while they own undo/redo. updateStepButtons calls it
     * for the shared stack.
     */
    public void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnabled) {
        binding.btnUndo.setEnabled(undoEnabled);
        binding.btnRedo.setEnabled(redoEnabled);
    }


    /**
     * 在步骤栈中前进一步
     */
    private void undo() {
        // Reached from the redo button through onRedoClicked. An open panel keeps its own history
        // and takes the call.
        if (currentFeature != null) {
            currentFeature.onUndo();
            return;
        }
        // next() moves forward in the stack, and null means there is nothing ahead. Only panels
        // whose getEditType equals the step's editType get onStepChanged.
        RoundStep current = steps.next();
        if (current == null) {
            return;
        }
        for (BaseImagePanel feature : panelMap.values()) {
            if (feature.getEditType() == current.editType) {
                feature.onStepChanged(current);
            }
        }
        updateStepButtons();
    }

    /**
     * 在步骤栈中回退一步
     */
    private void redo() {
        // Reached from the undo button through onUndoClicked. An open panel handles it first.
        if (currentFeature != null) {
            currentFeature.onRedo();
            return;
        }
        // The current step is read before prev() moves back. Panels receive the step being left
        // and the one now current, and a null current means the stack is empty.
        RoundStep current = steps.peekCurrent();
        RoundStep prev = steps.prev();
        if (current == null) {
            return;
        }
        for (BaseImagePanel feature : panelMap.values()) {
            if (current.editType == feature.getEditType()) {
                // Panels are matched by comparing getEditType() with the step's editType, so a
                // step reaches only the panel whose edit type it recorded.
                feature.onStepsChanged(current, prev);
            }
        }
        updateStepButtons();
    }

    /**
     * 返回到退出提示
     */
    @Override
    public void onBackPressed() {
        // A second press within 200 ms is ignored.
        if (ActionThrottle.checkWithin(200L)) {
            return;
        }
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_back", "1.1");
        // Priority order: an open panel is hidden first, an empty history exits at once, and
        // otherwise the discard dialog is shown.
        if (currentFeature != null) {
            currentFeature.hide();
            return;
        }
        if (steps.empty()) {
            exitToAlbum();
            return;
        }
        confirmDiscard();
    }

    /**
     * 未保存就退出
     */
    private void exitToAlbum() {
        //不是任务栈根时直接关闭，否则回到相册页
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // At the task root, the album is opened before finishing, so the task keeps a screen.
        AlbumActivity.openAlbumWithDefaultType(this, null);
        finish();
        overridePendingTransition(R.anim.x_right_in, R.anim.x_left_out);
    }

    private void confirmDiscard() {
        // Pressing back while the dialog is showing closes it instead of stacking another one.
        if(confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.close();
            return;
        }
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setNegativeText(getString(R.string.no));
        confirmDialog.setPositiveText(getString(R.string.yes));
        confirmDialog.setMessage(getString(R.string.are_you_sure_to_discard_all_change));
        confirmDialog.setOutsideCancelable(true);
        confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                confirmDialog.close();
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_back_close", "1.1");
            }

            @Override
            public void onConfirm() {
                confirmDialog.close();
                //返回上一页
                steps.clear();
                ImageEditActivity.this.onBackPressed();
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_back_yes", "1.1");
            }
        });
        confirmDialog.show();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_back_popup", "1.1");
    }

    /**
     * Returns false only for a null tutorial and true once the dialog is shown.
     */
    public boolean showTutorialDialog(TutorialBean tutorialBean) {
        if (tutorialBean == null) {
            return false;
        }
        TutorialDialog dialog = new TutorialDialog(this);
        dialog.setTutorial(tutorialBean);
        dialog.setOnItemClickListener((item, position) -> {
        });
        dialog.showDialog();
        dialog.setOnCloseListener(value -> {
        });
        return true;
    }

    /**
     * Hides the toolbar and makes the panel current. incrementCounter also shows or hides
     * undo/redo according to whether the panel is cancelable. resetEditor undoes these changes.
     */
    public void selectFeature(BaseImagePanel panel) {
        incrementCounter(panel.isCancelable());
        setToolbarVisible(false);
        panel.setVisible(true);
        currentFeature = panel;
    }

    @SuppressWarnings("unchecked")
    private <T> T getFeature(int featureId) {
        BaseImagePanel feature = panelMap.get(featureId);
        if (feature == null) {
            throw new IllegalArgumentException("?");
        }
        return (T) feature;
    }

    /**
     * Returns the entry itself if it is top-level, its parent if it is a sub-menu item, and null
     * if neither matches.
     */
    private MenuBean findParentMenu(MenuBean current) {
        for (MenuBean menu : menuItems) {
            if(menu.id == current.id){
                return menu;
            }
            if (menu.subMenuBeans == null) {
                continue;
            }
            for (MenuBean subMenu : menu.subMenuBeans) {
                if (subMenu.id == current.id) {
                    return menu;
                }
            }
        }
        return null;
    }

    private void logMenuEntry(MenuBean current) {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_enter","1.1");
        //获取功能项对应的父功能项
        MenuBean menu = findParentMenu(current);
        // Only after setup. A parent id of 2 logs under the face event name and 1 under the body
        // event name, and other parents log nothing extra.
        if(initialized) {
            if(menu != null && menu.id == 2) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_face_" + current.innerName, "1.1");
            } else if(menu != null && menu.id == 1) {
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_body_"+ current.innerName, "1.1");
            }
        }
    }

    ImageMatrixController getTouchHandler() {
        return matrixTransformer;
    }

    public int getEditCount() {
        return editCounter;
    }

    public RoundStep getCurrentStep() {
        return steps.getCurrent();
    }

    FrameLayout getFrame() {
        return binding.controlLayout;
    }

    /**
     * Called after the holders are bound and the initial menu is selected.
     */
    private void refreshPanels() {
        for (EditPanelHolder holder : panels) {
            holder.onDetach();
        }
    }

    private void attachFeatures() {
        for (BaseImagePanel item : panelMap.values()) {
            item.attach(editEngine);
        }
    }

    private void attachPanels() {
        for (EditPanelHolder panel : panels) {
            panel.bindProcessor(editEngine);
        }
    }

    /**
     * Returns the count after incrementing, so the first call returns 1.
     */
    public int incrementCounter(boolean undoRedoAvailable) {
        binding.btnUndo.setVisibility(undoRedoAvailable ? View.VISIBLE : View.INVISIBLE);
        binding.btnRedo.setVisibility(undoRedoAvailable ? View.VISIBLE : View.INVISIBLE);
        return ++editCounter;
    }

    SkinAnalyzer getFaceFeature() {
        return findFeature(SkinAnalyzer.class);
    }

    ImageSaver getBodyFeature() {
        return findFeature(ImageSaver.class);
    }

    /**
     * Uses billing entrance 8, and the refresh after it reports the non-VIP pay-page events.
     */
    public void openVipBilling() {
        openBillingAndRefresh(8, false);
    }

    /**
     * Every registered panel gets onHide after a save, visible or not.
     */
    void onSaveSuccess() {
        for (BaseImagePanel item : panelMap.values()) {
            item.onHide();
        }
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_save_success", "1.1");
    }

    /**
     * Counterpart of selectFeature. It also closes the pro popup if it is still open.
     */
    void resetEditor() {
        setToolbarVisible(true);
        currentFeature = null;
        if (getProView().isPopupShowing()) {
            getProView().hidePopup();
        }
    }

    void setIntercept(boolean intercept) {
        binding.rootLayout.setIntercept(intercept);
    }

    void resizeContent() {
        setEditHeight(binding.renderSurface.getHeight(), null);
    }

    /**
     * If the height already matches, only onFinish is posted. Otherwise the width is matched to
     * the surface width and the new height applied. onFinish is posted to the view's queue, so it
     * runs after this call returns.
     */
    void setEditHeight(int height, Runnable onFinish) {
        if (binding.controlLayout.getHeight() == height) {
            if (onFinish != null) {
                binding.controlLayout.post(onFinish);
            }
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.controlLayout.getLayoutParams();
        params.width = binding.renderSurface.getWidth();
        params.height = height;
        binding.controlLayout.setLayoutParams(params);
        if (onFinish != null) {
            binding.controlLayout.post(onFinish);
        }
    }

    void openTutorial(Tutorials tutorial) {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_tutorial", "1.1");
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_subpage_tutorial_" + tutorial.getEvent(), "1.1");
        // indexOf gives -1 when the tutorial is not in the visible list, and that value is still
        // sent as INTENT_TYPE.
        TutorialBean tutorialBean = TutorialConfigs.findTutorial(tutorial);
        int position = TutorialConfigs.visibleTutorials().indexOf(tutorialBean);
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("INTENT_TYPE", position);
        intent.putExtra("ENTER_TYPE", 1);
        startActivity(intent);
        overridePendingTransition(R.anim.y_bottom_in, R.anim.none);
    }

    ConstraintLayout getBottomLayout() {
        return binding.bottomBar;
    }

    private void updatePreviewSize() {
        if (binding.bottomBar.getHeight() > 0 && binding.renderSurface.getHeight() > 0) {
            // The preview is the surface minus the bottom bar. For example, a 1080×1900 surface
            // with a 400 px bar gives 1080×1500.
            previewSize = new Size(binding.renderSurface.getWidth(), binding.renderSurface.getHeight() - binding.bottomBar.getHeight());
            editEngine.setPreviewSize(previewSize);
        } else {
            //布局尚未完成，稍后重试
            ThreadUtils.runOnUiDelayed(() -> {
                if (isGone()) {
                    return;
                }
                updatePreviewSize();
            }, 20L);
        }
    }

    SurfaceView getSurfaceView() {
        return binding.renderSurface;
    }

    Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Bounds must exist before resizeContent sizes the control layout over the surface.
     */
    private void onPreviewReady() {
        initTransformBounds();
        resizeContent();
    }

    private void initTransformBounds() {
        int[] bounds = editSession.createSourceFilter().getViewport();
        matrixTransformer.setLayoutSize(bounds[0], bounds[1], bounds[2], bounds[3]);
        // Resets the matrix so the preview starts from the fitted position.
        commitCurrentEdit();
    }

    public void commitCurrentEdit() {
        // Passing true also lets the open panel run its onConfigurationChanged.
        commitEdit(true);
    }

    /**
     * Runs on VIP change. The VIP button is hidden with GONE here but INVISIBLE elsewhere,
     * sub-menu badges are redrawn, and each panel gets onSaveState.
     */
    private void refreshVipState() {
        binding.btnVip.setVisibility(BillingManager.getInstance().isVip() ? View.GONE : View.VISIBLE);
        subMenuAdapter.notifyDataSetChanged();
        for (BaseImagePanel item : panelMap.values()) {
            item.onSaveState();
        }
    }

    private ImageEditMedia editMedia;

    /**
     * Guards release(), which both onPause (when finishing) and onDestroy call.
     */
    private boolean released;
    private FeatureIntent featureIntent;

    /**
     * Records the class in ActivityHistory after launching.
     */
    public static void start(Activity activity, ImageEditMedia editMedia, FeatureIntent featureIntent) {
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra(INTENT_MEDIA, editMedia);
        intent.putExtra(INTENT_FEATURE, featureIntent);
        activity.startActivity(intent);
        ActivityHistory.add(ImageEditActivity.class);
    }

    /**
     * Stays 0×0 until updatePreviewSize finds measured views, and getContrastMatrix reads it.
     */
    private Size previewSize = new Size(0, 0);
    private ResourceLoader loader;

    /**
     * Reuses an existing loader if there is one and shows it.
     */
    public void initLoader() {
        if (loader == null) {
            loader = new ResourceLoader(this);
        }
        loader.showDialog();
    }

    public void dismissLoader() {
        // The loader is dropped only after it is dismissed, so the next initLoader creates a new
        // one. A loader that is not showing is kept.
        if (loader != null && loader.isDialogShowing()) {
            loader.dismissDialog();
            loader = null;
        }
    }

    @Override
    protected void onDestroy() {
        //先把loading关闭
        dismissLoader();
        super.onDestroy();
        // Panels get onShow here, then release() frees the engine unless onPause already did.
        pauseFeatures();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the engine and panels are released early in onPause, and the released
        // flag makes onDestroy's call do nothing.
        if(isFinishing()) {
            release();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeFeatures();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopFeatures();
    }

    /**
     * Each panel's onShow runs from onDestroy.
     */
    private void pauseFeatures(){
        for (BaseImagePanel item : panelMap.values()) {
            item.onShow();
        }
    }

    /**
     * Panels get onRestoreState first, then holders get onRelease.
     */
    private void releaseFeatures() {
        for (BaseImagePanel item : panelMap.values()) {
            item.onRestoreState();
        }
        for (EditPanelHolder holder : panels) {
            holder.onRelease();
        }
    }

    /**
     * Each panel's onKeyDown runs on every resume.
     */
    private void resumeFeatures(){
        for (BaseImagePanel item : panelMap.values()) {
            item.onKeyDown();
        }
    }

    /**
     * Each panel's onDestroy runs on every stop, not only at the end.
     */
    private void stopFeatures(){
        for (BaseImagePanel item : panelMap.values()) {
            item.onDestroy();
        }
    }

    /**
     * VIP users never see the popup. With no panel open, nothing changes. Otherwise the popup
     * shows, once and with an event, while a visible panel is blocking, and hides when none is.
     */
    public void updateProPopup() {
        //已是会员，隐藏专业版弹窗
        if(BillingManager.getInstance().isVip()){
            if(binding.proView.isPopupShowing()){
                binding.proView.hidePopup();
            }
            return;
        }
        //未选择功能
        if (currentFeature == null) {
            return;
        }
        //当前项是不是专业版
        boolean show = hasPendingPurchase();
        if (show && !binding.proView.isPopupShowing()) {
            EventReporter.reportVersionEvent("manlook_gp_photo", "p_subpage_popup","1.0");
            binding.proView.showPopup();
        } else if (!show) {
            binding.proView.hidePopup();
        }
    }

    /**
     * True as soon as any visible panel reports isBlocking.
     */
    private boolean hasPendingPurchase() {
        for (BaseImagePanel item : panelMap.values()) {
            if (item.isVisible() && item.isBlocking() ) {
                return true;
            }
        }
        return false;
    }

    //处理事件订阅，支付成功后应用资源
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipBuySuccess(BuySuccessEvent event) {
        // Only successful purchases are applied, and the event's key is passed on to the panels.
        if (event == null) return;
        if (event.isSuccess()) {
            applyUnlock(event.getKey());
        }
    }

    //订阅VIP状态发生改变事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpdate(VipChangeEvent event) {
        refreshVipState();
    }

    /**
     * A menu with sub-menus loads its list, scrolls it to the start, tells every panel the menu id
     * and returns true. Any other menu opens the panel registered under its id and returns false.
     */
    private boolean onMenuSelected(int position, MenuBean item, boolean fromUser) {
        if (initialized) {
            EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_" + item.innerName, "1.1");
        }
        if (item.hasSubMenus()) {
            subMenuAdapter.setData(item.subMenuBeans);
            binding.subMenuRecycler.scrollToPosition(0);
            setFeatureSelection(item.id);
            return true;
        }
        BaseImagePanel feature = getFeature(item.id);
        selectFeature(feature);
        return false;
    }

    private boolean onMenuItemSelected(int position, MenuBean menu, boolean fromUser) {
        // Items that need billing, for non-VIP users not using a model, open billing instead of a
        // panel. Ids 1001 and 1002 use entrances 11 and 12, and all others use openVipBilling.
        if (menu.needToBilling && !BillingManager.getInstance().isVip() && !editMedia.useModel) {
            if (menu.id == 1001) {
                openBillingAndRefresh(11, false);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_body_abs", "1.0");
            } else if (menu.id == 1002) {
                openBillingAndRefresh(12, false);
                EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_body_chest", "1.0");
            } else {
                openVipBilling();
            }
            return false;
        }
        BaseImagePanel feature = getFeature(menu.id);
        selectFeature(feature);
        logMenuEntry(menu);
        return false;
    }

    /**
     * Always refreshes with isVip false, so the non-popup pay-page events are logged.
     */
    public void openBillingFor(int entrance) {
        BillingActivity.startWithEnterType(this, entrance);
        applyAllFeatures(false);
    }

    public void openBillingAndRefresh(int entrance, boolean isVip) {
        BillingActivity.startWithEnterType(this, entrance);
        applyAllFeatures(isVip);
    }

    boolean isUsingModel() {
        return editMedia.useModel;
    }


    /**
     * Only panels whose views are created and visible get onConfigurationChanged. Then the
     * pay-page events are logged.
     */
    public void applyAllFeatures(boolean isVip) {
        for (Integer integer : panelMap.keySet()) {
            BaseImagePanel basePanel = panelMap.get(integer);
            if (basePanel != null && basePanel.isViewCreated() && basePanel.isVisible()) {
                basePanel.onConfigurationChanged();
            }
        }
        logPayPages(isVip);
    }

    /**
     * Every panel with a created view gets the key, whether visible or not.
     */
    public void applyUnlock(String key) {
        for (Integer integer : panelMap.keySet()) {
            BaseImagePanel basePanel = panelMap.get(integer);
            if (basePanel != null && basePanel.isViewCreated()) {
                basePanel.onTextChanged(key);
            }
        }
        logUnlockedPayPages(key);
    }

    public void openBillingForFace() {
        openBillingAndRefresh(9, true);
    }

    /**
     * Every panel is told the selected top-level menu id, not only the matching one.
     */
    private void setFeatureSelection(int featureId) {
        for (BaseImagePanel item : panelMap.values()) {
            item.onPositionChanged(featureId);
        }
    }

    /**
     * Undo is enabled when the stack has a current step, and redo when there is a step ahead.
     */
    public void updateStepButtons() {
        setUndoRedoEnabled(steps.hasCurrent(), steps.hasNext());
    }

    public void setToolbarVisible(boolean visible) {
        binding.mainMenuRecycler.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.subMenuRecycler.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.btnBack.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.btnSave.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.appLogoImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // The VIP button is shown only for non-VIP users while the toolbar is visible.
        binding.btnVip.setVisibility(BillingManager.getInstance().isVip() || !visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * 释放资源
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        // Unregistering first stops bus events from reaching panels that are being released.
        EventBus.getDefault().unregister(this);
        releaseFeatures();
        if (editEngine != null) {
            editEngine.release();
            editEngine = null;
        }
        // Pools are cleared last, after the panels and the engine have let go of them.
        RoundPool.getInstance().clear();
        MatrixPool.getInstance().clear();
    }

    ActivityImageEditBinding getBinding() {
        return binding;
    }

    ProView getProView() {
        return binding.proView;
    }

    ImageView getImageView() {
        return binding.multiPersonImage;
    }

    ImageEditMedia getEditMedia() {
        return editMedia;
    }

    ConstraintLayout getContentLayout() {
        return binding.rootLayout;
    }

    boolean isContrastPressed() {
        return binding.btnContrast.isPressed();
    }

    int getSurfaceHeight() {
        return binding.renderSurface.getHeight();
    }

    /**
     * Returns the screen y coordinate of the top of the surface.
     */
    int getSurfaceScreenY() {
        final int[] location = new int[2];
        binding.renderSurface.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Mapped points from mapPointsExcept for the given feature id.
     */
    public float[] getEditMatrix(int featureId) {
        return  matrixTransformer.mapPointsExcept(featureId);
    }

    public void applyMatrixFor(int featureId) {
        if (editSession == null) {
            return;
        }
        // Queues the same points as getEditMatrix on the renderer. Before a renderer exists, this
        // does nothing.
        float[] points = matrixTransformer.mapPointsExcept(featureId);
        editSession.createSourceFilter().queueVertices(points);
    }

    /**
     * Top-level menus without sub-menus log when their panel is blocking. Sub-menu items log only
     * when their panel is both blocking and visible. For parent A and child B, vip true logs
     * p_paypage_A_B_popup and false logs p_paypage_A_B.
     */
    private void logPayPages(boolean vip) {
        for (MenuBean menu : menuItems) {
            if (menu.subMenuBeans == null) {
                // getFeature throws for an unregistered id, so this loop needs a panel for each
                // such menu.
                BaseImagePanel feature = getFeature(menu.id);
                if (!feature.isBlocking()) {
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s", menu.innerName), "1.1");
                continue;
            }
            for (MenuBean subMenu : menu.subMenuBeans) {
                BaseImagePanel feature = getFeature(subMenu.id);
                if (!feature.isBlocking() || !feature.isVisible()) {
                    continue;
                }
                if (vip) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s_%s_popup", menu.innerName, subMenu.innerName), "1.1");
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s_%s", menu.innerName, subMenu.innerName), "1.1");
            }
        }
    }

    private void logUnlockedPayPages(String key) {
        for (MenuBean menu : menuItems) {
            if (menu.subMenuBeans == null) {
                // Same scan as logPayPages, with the purchase key added to each event name.
                BaseImagePanel feature = getFeature(menu.id);
                if (!feature.isBlocking()) {
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s_unlock_%s", menu.innerName, key), "1.1");
                continue;
            }
            for (MenuBean subMenu : menu.subMenuBeans) {
                BaseImagePanel feature = getFeature(subMenu.id);
                if (!feature.isBlocking() || !feature.isVisible()) {
                    continue;
                }
                EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s_%s_unlock_%s", menu.innerName, subMenu.innerName, key), "1.1");
                // The extra popup event applies only when the paywall was entered with type 9, the
                // entrance that openBillingForFace uses.
                if (PaywallManager.getInstance().getEnterType() == 9 && feature.isVisible()) {
                    EventReporter.reportPlainEvent("manlook_gp_photo", String.format("p_paypage_%s_%s_popup_unlock_%s", menu.innerName, subMenu.innerName, key), "1.1");
                }
            }
        }
    }

    /**
     * Does nothing until the renderer is initialized. It resets the matrix and re-queues the
     * fitted points, and with stop true it calls the open panel's onConfigurationChanged.
     */
    public void commitEdit(boolean stop) {
        if (editSession == null || !editSession.isInitialized()) {
            return;
        }
        matrixTransformer.stopAndReset();
        editSession.createSourceFilter().queueVertices(matrixTransformer.getMappedPoints());
        if (currentFeature != null && stop) {
            currentFeature.onConfigurationChanged();
        }
    }

    /**
     * Buckets the output size; in every bucket above the smallest, both sides must pass the bound.
     * For example, 1000×1500 has both sides at least 720 but not both above 1080, so it logs
     * photo_export_720p1080p.
     */
    private void logExportSize() {
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_save", "1.1");
        if (editEngine.getOutputSize().getWidth() >= 720 && editEngine.getOutputSize().getHeight() >= 720) {
            if (editEngine.getOutputSize().getWidth() > 1080 && editEngine.getOutputSize().getHeight() > 1080) {
                if (editEngine.getOutputSize().getWidth() > 1920 && editEngine.getOutputSize().getHeight() > 1920) {
                    if (editEngine.getOutputSize().getWidth() > 2560 && editEngine.getOutputSize().getHeight() > 2560) {
                        if (editEngine.getOutputSize().getWidth() <= 3840 || editEngine.getOutputSize().getHeight() <= 3840) {
                            EventReporter.reportPlainEvent("manlook_gp_photo", "photo_export_2560p4k", "1.1");
                        }
                    } else {
                        EventReporter.reportPlainEvent("manlook_gp_photo", "photo_export_1920p2560p", "1.1");
                    }
                } else {
                    EventReporter.reportPlainEvent("manlook_gp_photo", "photo_export_1080p1920p", "1.1");
                }
            } else {
                EventReporter.reportPlainEvent("manlook_gp_photo", "photo_export_720p1080p", "1.1");
            }
        } else {
            EventReporter.reportPlainEvent("manlook_gp_photo", "photo_export_720less", "1.1");
        }
    }

    /**
     * A 500 ms throttle. Saving goes through the ImageSaver holder, which findFeature must locate.
     */
    private void onSaveClicked() {
        if (ActionThrottle.checkWithin(500L)) {
            return;
        }
        getBodyFeature().save();
        logExportSize();
    }

    /**
     * The undo button runs redo(), which steps back through prev().
     */
    private void onUndoClicked() {
        if (ActionThrottle.checkWithin(400L)) {
            return;
        }
        redo();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_retreat", "1.1");
    }

    /**
     * The redo button runs undo(), which steps forward through next().
     */
    private void onRedoClicked() {
        if (ActionThrottle.checkWithin(400L)) {
            return;
        }
        undo();
        EventReporter.reportPlainEvent("manlook_gp_photo", "p_editpage_restore", "1.1");
    }

    private void openBillingPage() {
        BillingActivity.startWithEnterType(this, 7);
    }

    /**
     * Matches on exact class with an unchecked cast, and throws if no holder matches.
     */
    private <T> T findFeature(Class<? extends EditPanelHolder> type) {
        for (EditPanelHolder holder : panels) {
            if (holder.getClass() == type) {
                return (T) holder;
            }
        }
        throw new IllegalArgumentException("?");
    }

    /**
     * Does not refresh the buttons. Callers use updateStepButtons to bring undo/redo in line with
     * the stack.
     */
    public void pushStep(RoundStep step) {
        steps.push(step);
    }
}
