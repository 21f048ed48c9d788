/*
 * Manages a stack of StickerView2 children over a transformable layer, keeping at most one
 * selected and intercepting every touch. Each event goes either to the selected sticker, for
 * drags, pinches and mask drawing, or to the base class, which transforms the layer as a whole.
 * Brush and eraser sizes and feathers are stored here and copied to every sticker. dispatchDraw
 * overlays a short-lived size ring or a feather preview box on the children. Releasing one finger
 * counts either as a tap, which hit-tests for a new selection, or as a drag, which reports
 * onStickerDrag. Stickers copy the listeners when added, so set them first.
 */
package com.calvinia.muscle.editor.view.sticker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvinia.muscle.editor.bean.StickerBean;
import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.model.EditConst;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.util.ScreenUtils;
import com.calvinia.muscle.editor.view.TransformChildLayout;
import com.calvinia.muscle.editor.view.brush.BaseEditView;

import java.util.ArrayList;
import java.util.List;

public class StickerLayer extends TransformChildLayout {

    /**
     * List order matches the order the children were added, so later entries draw on top. The
     * selected index is taken from this list.
     */
    private List<StickerView2> stickerViews = new ArrayList<>();
    private BaseEditView.DrawControlListener drawControlListener;
    private StickerView2.StickerListener stickerListener;
    // 笔刷半径
    public float paintRadius, paintBlur, eraserRadius, eraserBlur, blurRadius;
    /**
     * Shows the feather preview box; it is set by the feather setters.
     */
    public boolean blurVisible;
    // 预览笔刷半径
    public boolean radiusPreviewVisible;
    private Paint circlePaint;
    /**
     * True after an eraser setter and false after a paint setter; selects which size the ring
     * shows.
     */
    private boolean eraserMode;
    // blur view
    private RectF blurRect = new RectF();
    /**
     * A 120 dp square centred in the layer that frames the feather preview.
     */
    private int rectWidth = ScreenUtils.dpToPx(120);
    private int rectHeight = ScreenUtils.dpToPx(120);
    private int cornerRadius = ScreenUtils.dpToPx(17);
    private Paint blurPaint = new Paint();
    private Paint whitePaint = new Paint();
    // 单手指处理
    private long lastTouchTime;
    /**
     * Down time and position, compared on release to tell a tap from a drag.
     */
    private float downX, downY;

    /**
     * Sets up the paints before anything can draw with circlePaint.
     */
    public StickerLayer(Context context) {
        super(context);
        bindTransformView();
    }

    /**
     * This is public, and calling it again also returns the sizes to their defaults.
     */
    public void bindTransformView() {
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeWidth(5);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#ffffff"));
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);
        blurPaint.setAntiAlias(true);
        blurPaint.setColor(Color.GRAY);
        // Replaced each time the preview box is drawn.
        blurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        resetRadii();
    }

    /**
     * Changes only this layer's fields; stickers keep the sizes they were last given.
     */
    public void resetRadii() {
        paintRadius = eraserRadius = EditConst.STICKER_DEFAULT;
        paintBlur = eraserBlur = blurRadius = 0.4f;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radiusPreviewVisible) {
            // The feather setters leave circlePaint filled and blurred, so the stroke style is
            // restored before each ring.
            circlePaint.setMaskFilter(null);
            circlePaint.setStyle(Paint.Style.STROKE);
            // For example, with eraserMode on and eraserRadius 80, the ring has radius 80 / 2 *
            // 1.2 = 48 px at the layer's centre.
            float radius = (eraserMode ? eraserRadius : paintRadius) / 2 * 1.2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        }
        if (blurVisible) {
            // Centring: a 1920 px tall layer and a 360 px box give top = (1920 - 360) / 2 = 780.
            float left = (getWidth() - rectWidth) / 2f;
            float top = (getHeight() - rectHeight) / 2f;
            blurRect.set(left, top, left + rectWidth, top + rectHeight);
            canvas.drawRoundRect(blurRect, cornerRadius, cornerRadius, whitePaint);
            // The +1 keeps the blur radius positive at feather 0 (it becomes 1), which
            // BlurMaskFilter needs; feather 0.4 gives 5.
            blurPaint.setMaskFilter(new BlurMaskFilter(10 * blurRadius + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(left + rectWidth / 2f, top + rectHeight / 2f, ScreenUtils.dpToPx(22), blurPaint);
        }
    }

    /**
     * Returns the first selected view in list order, or null. Selection is kept to at most one
     * view.
     */
    public StickerView2 getSelectedSticker() {
        for (StickerView2 view : stickerViews) {
            if (view.isSelected()) {
                return view;
            }
        }
        return null;
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedStickerId() {
        StickerView2 view = getSelectedSticker();
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    public int getStickerId(StickerView2 view) {
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    /**
     * Index within stickerViews, or -1 without a selection.
     */
    public int getSelectedStickerIndex() {
        StickerView2 view = getSelectedSticker();
        if (view == null) {
            return -1;
        }
        return stickerViews.indexOf(view);
    }

    /**
     * Hands out the live list, so edits through it bypass addView, removeView and release.
     */
    public List<StickerView2> getStickerViewList() {
        return stickerViews;
    }

    /**
     * Builds a sticker from a bean and gives it the current listeners before adding it, and the
     * transform helper after. It is then sized to this layer, which is 0 x 0 before layout. The
     * params cast needs addView to have produced ConstraintLayout.LayoutParams. The sticker ends
     * as the sole selection, with no callback.
     */
    public void addSticker(StickerBean sticker) {
        StickerView2 view = new StickerView2(getContext(), sticker);
        stickerViews.add(view);
        view.setOnStickerListener(stickerListener);
        view.setOnDrawControlListener(drawControlListener);
        addView(view);
        view.setTransformHelper(transformHelper);
        // 设置大小
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        view.setLayoutParams(params);
        selectSticker(view, false);
    }

    /**
     * Restores a saved sticker by the same steps as addSticker.
     */
    public void addStickerFromInfo(RoundStickerInfo.StickerItemInfo sticker) {
        StickerView2 view = new StickerView2(getContext(), sticker);
        stickerViews.add(view);
        view.setOnStickerListener(stickerListener);
        view.setOnDrawControlListener(drawControlListener);
        addView(view);
        view.setTransformHelper(transformHelper);
        // 设置大小
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        view.setLayoutParams(params);
        selectSticker(view, false);
    }

    /**
     * Swaps the bean on the oldest sticker and selects it silently. Does nothing for an empty list
     * or a null bean.
     */
    public void updateFirstSticker(StickerBean sticker) {
        if (stickerViews.size() == 0 || sticker == null) {
            return;
        }
        StickerView2 view = stickerViews.get(0);
        view.setStickerBean(sticker);
        selectSticker(view, false);
    }

    /**
     * Checks the last child first, so the topmost sticker wins an overlap. Every child must be a
     * StickerView2 for the cast to hold. A miss leaves the selection unchanged.
     */
    private void selectStickerAt(MotionEvent e) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            StickerView2 view = (StickerView2) getChildAt(i);
            if (view.containsTouch(e)) {
                selectSticker(view, true);
                break;
            }
        }
    }

    /**
     * Passing null, or a view outside the list, leaves nothing selected. onStickerAttached fires
     * only when notify is set, and it may receive null.
     */
    public void selectSticker(StickerView2 newSelectedView, boolean notify) {
        for (StickerView2 view : stickerViews) {
            boolean selected = newSelectedView == view;
            view.setSelected(selected);
        }
        if (stickerListener != null && notify) {
            stickerListener.onStickerAttached(newSelectedView);
        }
    }

    /**
     * The order is: deselect, unlist, detach, and only then release.
     */
    public void removeSticker(StickerView2 view) {
        view.setSelected(false);
        stickerViews.remove(view);
        removeView(view);
        view.release();
    }

    // 笔刷半径
    public void setPaintRadius(boolean usePreviewVisible, float paintRadius) {
        this.paintRadius = paintRadius;
        eraserMode = false;
        radiusPreviewVisible = true;
        for (StickerView2 view : stickerViews) {
            view.setPaintRadius(paintRadius);
        }
        circlePaint.setMaskFilter(null);
        circlePaint.setStyle(Paint.Style.STROKE);
        if (usePreviewVisible) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    radiusPreviewVisible = false;
                    invalidate();
                }
            }, 500);
        }
        invalidate();
    }

    // 橡皮擦半径
    public void setEraserRadius(boolean usePreviewVisible, float eraserRadius) {
        this.eraserRadius = eraserRadius;
        eraserMode = true;
        radiusPreviewVisible = true;
        for (StickerView2 view : stickerViews) {
            view.setEraserRadius(eraserRadius);
        }
        circlePaint.setMaskFilter(null);
        circlePaint.setStyle(Paint.Style.STROKE);
        if (usePreviewVisible) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    radiusPreviewVisible = false;
                    invalidate();
                }
            }, 500);
        }
        invalidate();
    }

    // 笔刷羽化
    public void setPaintBlur(boolean visible, float paintBlur) {
        eraserMode = false;
        this.paintBlur = paintBlur;
        blurRadius = paintBlur;
        blurVisible = visible;
        for (StickerView2 v : stickerViews) {
            v.setPaintBlur(paintBlur);
        }
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setMaskFilter(new BlurMaskFilter(10 * paintBlur + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    // 橡皮羽化
    public void setEraserBlur(boolean visible, float eraserBlur) {
        eraserMode = true;
        this.eraserBlur = eraserBlur;
        blurRadius = eraserBlur;
        blurVisible = visible;
        for (StickerView2 v : stickerViews) {
            v.setEraserBlur(eraserBlur);
        }
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setMaskFilter(new BlurMaskFilter(10 * eraserBlur + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Releases each sticker, then empties the list. removeAllViews takes every child, sticker or
     * not.
     */
    public void clearStickers() {
        for (StickerView2 view : stickerViews) {
            view.release();
        }
        stickerViews.clear();
        removeAllViews();
    }

    /**
     * Forwarded unchanged; what useBitmapPts means is up to each sticker.
     */
    public void setEditMode(boolean useBitmapPts) {
        for (StickerView2 view : stickerViews) {
            view.setEditMode(useBitmapPts);
        }
    }

    /**
     * 拦截所有触摸事件，由本层处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never get touches directly; each one arrives through the forwarding calls
        // below.
        return true;
    }

    // 单个手指
    @Override
    public boolean onTouchDown(MotionEvent e) {
        super.onTouchDown(e);
        onTouchDown4(e);
        return true;
    }

    // 离开屏幕
    @Override
    public void onTouchUp(MotionEvent e) {
        super.onTouchUp(e);
        onTouchUp4(e);
    }

    // 手指移动
    @Override
    public void onTouchMove(MotionEvent e) {
        // 1个手指移动贴纸
        StickerView2 view = getSelectedSticker();
        // One-finger moves belong to the selected sticker while it is active or drawing a mask.
        // Otherwise the base class moves the layer and the sticker is invalidated.
        if (view != null && (view.isActive() || view.drawMask)) {
            moveSelected(e);
            return;
        }
        super.onTouchMove(e);
        if (view != null) {
            view.invalidate();
        }
    }

    // 2个手指
    @Override
    public void onSecondPointerDown(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        // When the selected sticker is active and not drawing, the second finger is hidden from
        // the base class so the pinch stays on the sticker. Either way, the sticker receives
        // onSecondPointerDown2.
        if (view != null && view.isActive() && !view.drawMask) {
        } else {
            super.onSecondPointerDown(e);
        }
        releaseSelected(e);
    }

    // 2个手指移动
    @Override
    public void onTwoPointerMove(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        // Same condition as for the second-finger down: pinch moves go to onPinchScale, otherwise
        // to the base class.
        if (view != null && view.isActive() && !view.drawMask) {
            dispatchToSelected(e);
            return;
        }
        super.onTwoPointerMove(e);
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * The last selected sticker gets first claim on the down. If it does not claim it and a
     * listener is set, it is deselected at once, and onStickerAttached(null) follows 350 ms later
     * unless a tap selected a sticker in between. Without a listener, the selection stays.
     */
    private void onTouchDown4(MotionEvent e) {
        lastTouchTime = System.currentTimeMillis();
        downX = e.getX();
        downY = e.getY();
        StickerView2 lastSelected = getSelectedSticker();
        clearSelection();
        boolean handled = lastSelected != null && lastSelected.onTouchDown5(e);
        if (!handled && lastSelected != null) {
            if (stickerListener != null) {
                lastSelected.setSelected(false);
                postDelayed(() -> {
                    StickerView2 view = getSelectedSticker();
                    if (view == null) {
                        stickerListener.onStickerAttached(null);
                    }
                }, 350);
            }
        }
    }

    private void onTouchUp4(MotionEvent e) {
        long t = System.currentTimeMillis() - lastTouchTime;
        float dis = GeometryUtils.distance(downX, downY, e.getX(), e.getY());
        // Tap threshold: at most 300 ms and under 10 px. So 250 ms with 6 px is a tap, while 250
        // ms with 15 px is a drag.
        if (t <= 300 && dis < 10) {
            onTap(e);
        } else {
            // A drag ends on the selected sticker. onStickerDrag is reported only when a listener
            // is set and onTouchUp5 returns true.
            StickerView2 view = getSelectedSticker();
            if (view != null && stickerListener != null) {
                if (view.onTouchUp5(e)) {
                    stickerListener.onStickerDrag(view);
                }
            }
        }
    }

    private void onTap(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        boolean wasTouching = view != null && view.isActive();
        // A sticker drawing a mask counts as touching too, so a short tap while drawing never
        // changes the selection.
        boolean wasDrawing = view != null && view.drawMask;
        if (wasTouching || wasDrawing) {
            wasTouching = true;
        }
        // The sticker gets its up event before hit testing, with the earlier state already
        // captured.
        if (view != null) {
            view.onTouchUp5(e);
        }
        // Hit testing, and its onStickerAttached call, runs only when the tap did not end an
        // active or drawing gesture.
        if (!wasTouching && (view == null || (getStickerViewList().contains(view)))) {
            selectStickerAt(e);
        }
    }

    private void clearSelection() {
        for (StickerView2 view : stickerViews) {
        }
    }


    private void dispatchToSelected(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        if (view != null) {
            view.onPinchScale(e);
        }
    }

    private void moveSelected(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        if (view != null) {
            view.onMove(e);
        }
    }

    /**
     * Passes a second-finger down to the selected sticker; nothing happens without a selection.
     */
    private void releaseSelected(MotionEvent e) {
        StickerView2 view = getSelectedSticker();
        if (view != null) {
            view.onSecondPointerDown2(e);
        }
    }

    /**
     * Stickers added from now on get this listener; existing ones keep theirs.
     */
    public void setOnDrawControlListener(BaseEditView.DrawControlListener listener) {
        this.drawControlListener = listener;
    }

    public void setOnStickerListener(StickerView2.StickerListener listener) {
        stickerListener = listener;
    }

    /**
     * Selects the sticker with the largest lastUpdateTime and notifies the listener. The
     * comparison is strict and starts at 0, so on a tie the earlier sticker in the list wins. If
     * every time is 0 or the list is empty, nothing changes. For example, times 5, 9, 9 pick the
     * second sticker.
     */
    public void selectMostRecent() {
        StickerView2 mostRecent = null;
        long highestTime = 0;

        for (StickerView2 sticker : stickerViews) {
            if (sticker.lastUpdateTime > highestTime) {
                highestTime = sticker.lastUpdateTime;
                mostRecent = sticker;
            }
        }
        if (mostRecent != null) {
            selectSticker(mostRecent, true);
        }
    }
}
