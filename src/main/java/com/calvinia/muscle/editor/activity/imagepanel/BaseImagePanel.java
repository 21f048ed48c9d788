/*
 * Base for bottom editing panels in the image editor: it lazily inflates a subclass-supplied view
 * binding into the activity's bottom constraint layout, slides it in or out, and resizes the
 * preview around it. Showing inflates the view, slides it up, then after layout measures the panel
 * and animates the preview down to the surface height minus the panel height. Hiding slides it
 * down and animates the preview back to the full preview height. attach must run before any
 * visibility change, because the height animation reads previewController and multiRenderer.
 * Subclasses react through the empty hook methods.
 */
package com.calvinia.muscle.editor.activity.imagepanel;

import android.animation.ValueAnimator;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.Consumer;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.model.image.RoundStep;
import com.calvinia.muscle.editor.preview.ImagePreviewController;
import com.calvinia.muscle.editor.preview.MultiRenderer;
import com.calvinia.muscle.editor.util.AnimationUtils;
import com.calvinia.muscle.editor.util.ImageMatrixController;
import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * 底部面板基类
 */
public abstract class BaseImagePanel {

    protected ImageEditActivity activity;
    protected ImagePreviewController previewController;
    protected MultiRenderer multiRenderer;
    protected ViewBinding binding;
    protected View rootView;
    /**
     * True only while a show sequence is running; while set, setVisible returns without doing
     * anything.
     */
    protected boolean animating;
    /**
     * The matrix animation for the current height change; it is cancelled and replaced when a new
     * height change starts.
     */
    protected ValueAnimator animator;

    public BaseImagePanel(ImageEditActivity activity) {
        this.activity = activity;
    }

    protected abstract ViewBinding createBinding(LayoutInflater inflater, ViewGroup parent);

    public abstract int getEditType();

    public void onTouchEvent(MotionEvent event) {}

    public void onConfigurationChanged() {}

    public void onResume() {}

    public void onPause() {}

    public void onStart() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onShow() {}

    public void onHide() {}

    public void onStepChanged(RoundStep newStep) {}

    public void onStepsChanged(RoundStep oldStep, RoundStep newStep) {}

    public void onTextChanged(String text) {}

    public void onSaveState() {}

    public void onRestoreState() {}

    public void onKeyDown() {}

    public void onUndo() {}

    public void onRedo() {}

    protected void onViewCreated() {}

    protected void onShowStart() {}

    protected void onShowComplete() {}

    protected void onHidden() {}

    protected void onShown() {}

    public void onReset() {}

    public void onApply() {}

    public void onRelease() {}

    public boolean isEnabled() {
        return true;
    }

    public void onPositionChanged(int position) {}

    /**
     * Called from the hide path of setVisible; by default it resets the editor in the activity.
     */
    protected void onCloseRequest() {
        activity.resetEditor();
    }

    protected void onBackPressed() {
        // 默认行为：关闭面板
        setVisible(false);
    }

    protected void onTouchOutside() {
        // 默认行为：关闭面板
        setVisible(false);
    }

    /**
     * 判断当前Activity已被销毁
     */
    public boolean isActivityGone() {
        // Every deferred callback below checks this, so work scheduled before the activity was
        // torn down is dropped.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * 判断是否可见
     */
    public boolean isVisible() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * 判断Activity已被销毁或面板不可见
     */
    public boolean isInactive() {
        return isActivityGone() || !isVisible();
    }

    /**
     * 关闭
     */
    public void hide() {
        setVisible(false);
    }

    /**
     * 判断是否可取消
     */
    public boolean isCancelable() {
        return true;
    }

    public boolean isBlocking() {
        return false;
    }

    /**
     * The params come from the inflated binding root; the base only pins the panel's bottom to the
     * parent's bottom, and subclasses may override to add constraints.
     */
    protected void addToLayout(ConstraintLayout container, ConstraintLayout.LayoutParams params) {
        params.bottomToBottom = ConstraintSet.PARENT_ID;
        container.addView(rootView, params);
    }

    /**
     * 判断视图是否已被创建
     */
    public boolean isViewCreated() {
        return rootView != null;
    }

    /**
     * 修改可见性
     *
     * @param visible 是否可见
     */
    public void setVisible(boolean visible) {
        setVisible(visible, true);
    }

    /**
     * 修改可见性
     *
     * @param visible 是否可见
     */
    public void setVisible(boolean visible, boolean animate) {
        // The view is inflated before the null check so the first show creates it; hiding never
        // inflates, so hiding a panel that was never shown returns at the next check.
        if (visible) {
            inflateView();
        }
        if (rootView == null || animating) {
            // 视图未创建或动画播放中时不改变
            return;
        }
        if (visible) {
            // 显示面板
            animating = true;
            // 执行向上滑动动画
            slideUp();
            // Intercept stays on for the whole show sequence and is cleared only in the final
            // callback.
            activity.setIntercept(true);
            rootView.setVisibility(View.VISIBLE);
            onShowStart();
            // This callback fires only after the preview matrix animation, the renderer layout
            // update and setEditHeight have all finished.
            adjustHeightAnimated(data -> {  // 执行调整高度动画
                animating = false;
                activity.setIntercept(false);
                onShowComplete();
                onShown();
            });
        } else {
            // 隐藏面板
            // 执行向下滑动动画
            slideDown();
            activity.setIntercept(true);
            rootView.setVisibility(View.GONE);
            onCloseRequest();
            onHidden();
            activity.updateStepButtons();
            expandToScreen(data -> activity.setIntercept(false));  // 扩展高度
        }
    }

    /**
     * 扩展高度至全屏
     *
     * @param callback 动画执行完毕的回调
     */
    private void expandToScreen(Consumer<Boolean> callback) {
        // Hiding restores the preview to the activity's full preview height.
        int screenHeight = activity.getPreviewSize().getHeight();
        animateHeight(screenHeight, data -> {
            runAfterHeightChange(screenHeight, null);
            callback.accept(true);
        });
    }

    private void adjustHeightAnimated(Consumer<Boolean> callback) {
        // Posting defers the measurement until after layout, so getHeight returns the height of
        // the panel just made visible; e.g. surface 1800 px and panel 600 px give a target of 1200
        // px.
        rootView.post(() -> {
            if (isActivityGone()) {
                return;
            }
            int actualHeight = rootView.getHeight();
            int targetHeight = activity.getSurfaceHeight() - actualHeight;
            animateHeight(targetHeight, data -> runAfterHeightChange(targetHeight, callback));
        });
    }

    private void slideDown() {
        AnimationUtils.translateY(rootView, 0, ScreenUtils.dpToPx(150.0F));
    }

    private void slideUp() {
        AnimationUtils.translateY(rootView, ScreenUtils.dpToPx(150.0F), 0);
    }

    /**
     * 高度改变后执行的逻辑
     *
     * @param targetHeight 预览高度
     * @param callback     动画执行完毕的回调
     */
    private void runAfterHeightChange(int targetHeight, Consumer<Boolean> callback) {
        // The callback runs only once the activity has applied the new edit height, and only if
        // the activity still exists.
        activity.setEditHeight(targetHeight, () -> {
            if (isActivityGone()) {
                return;
            }
            if (callback != null) {
                callback.accept(true);
            }
        });
    }

    /**
     * 调整渲染控制器预览高度
     *
     * @param targetHeight 目标高度（px）
     * @param callback     回调
     */
    private void animateHeight(int targetHeight, Consumer<Boolean> callback) {
        // When the preview is already at the target, the callback runs synchronously and no
        // animation is created.
        if (previewController.getPreviewHeight() == targetHeight) {
            if (callback != null) {
                callback.accept(true);
            }
            return;
        }
        ImageMatrixController matrixController = activity.getTouchHandler();
        Size size = previewController.getPreviewSize();
        // The preview size is set to whichever of the two heights is larger while the matrix
        // animates. Shrinking from 1800 to 1200 keeps 1800 and applies 1200 at the end; growing
        // from 1200 to 1800 applies 1800 first.
        boolean directToSize = size.getHeight() > targetHeight;
        if (!directToSize) {
            previewController.setPreviewSize(new Size(size.getWidth(), targetHeight));
        }
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The callback is called with allAnimEnd false on intermediate updates. Each call pushes
        // the current mapped points to the source filter, and only the final call goes on to
        // finish the resize.
        animator = matrixController.animateTo(size.getWidth(), targetHeight, allAnimEnd -> {
            if (isActivityGone()) {
                return;
            }
            multiRenderer.createSourceFilter().queueVertices(matrixController.getMappedPoints());
            if (!allAnimEnd) {
                return;
            }
            if (directToSize) {
                previewController.setPreviewSize(new Size(size.getWidth(), targetHeight));
            }
            animator = null;
            // The viewport is read and the edit is committed on the renderer thread; then control
            // returns to the UI thread for the callback.
            previewController.runOnRenderer(() -> {
                if (isActivityGone()) {
                    return;
                }
                int[] xywh = multiRenderer.createSourceFilter().getViewport();
                matrixController.setLayout(xywh[0], xywh[1], xywh[2], xywh[3], true);
                activity.commitEdit(false);
                activity.runOnUiThread(() -> {
                    if (isActivityGone()) {
                        return;
                    }
                    if (callback != null) {
                        callback.accept(true);
                    }
                });
            });
        });
    }

    /**
     * 附件指定视图控制器
     *
     * @param previewController 视图控制器
     */
    public void attach(ImagePreviewController previewController) {
        this.previewController = previewController;
        // The cast requires the controller's renderer to be a MultiRenderer; any other renderer
        // throws ClassCastException here.
        this.multiRenderer = (MultiRenderer) previewController.getRenderer();
    }

    /**
     * This does nothing when no controller has been attached yet.
     */
    protected void notifyParent() {
        ImagePreviewController parent = previewController;
        if (parent != null) {
            parent.detachSurface();
        }
    }

    public String getString(int resId) {
        AppCompatActivity activity = this.activity;
        // This returns an empty string when no activity is held.
        return activity != null ? activity.getResources().getString(resId) : "";
    }

    /**
     * 创建绑定视图
     */
    private void inflateView() {
        // The view is inflated once; later shows reuse the same root view.
        if (rootView != null) {
            return;
        }
        ConstraintLayout container = activity.getBottomLayout();
        binding = createBinding(LayoutInflater.from(activity), container);
        rootView = binding.getRoot();
        // The root is made clickable so touches on the panel are consumed by it rather than
        // reaching views behind it.
        rootView.setClickable(true);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rootView.getLayoutParams();
        addToLayout(container, params);
        onViewCreated();
    }
}
