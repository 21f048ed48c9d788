/*
 * Keeps a stack of StickerView children over a transformable layer, with at most one selected, and
 * takes every touch itself. Each event goes either to the selected sticker (drag, pinch, mask
 * drawing) or to the base class, which transforms the whole layer. Brush and eraser sizes and
 * feathers are stored here and pushed to every sticker. dispatchDraw overlays a temporary size
 * ring or a feather preview box on the children. On release, a one-finger gesture counts either as
 * a tap, which re-runs hit testing, or as a drag, which reports onStickerMoved. Each sticker
 * copies the listeners when it is added, so set them first.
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

public class RoundStickerLayer extends TransformChildLayout {

    /**
     * Kept in step with the children added by addView, so list order is stacking order: later
     * entries draw on top. getSelectedStickerIndex reports positions in this list.
     */
    private List<StickerView> stickerViews = new ArrayList<>();
    private BaseEditView.DrawControlListener drawControlListener;
    private StickerView.StickerListener stickerListener;
    /**
     * The ring preview treats sizes as diameters. blurRadius copies whichever feather setter ran
     * last and feeds the preview box.
     */
    public float paintRadius, paintBlur, eraserRadius, eraserBlur, blurRadius;
    public boolean blurVisible;
    /**
     * Set by the size setters, and it stays true unless they were asked to hide the ring after 500
     * ms.
     */
    public boolean radiusPreviewVisible;
    private Paint circlePaint;
    /**
     * Chooses which size the ring shows: true after an eraser setter, false after a paint setter.
     */
    private boolean eraserMode;
    // blur view
    private RectF blurRect = new RectF();
    /**
     * A fixed 120 dp square, centred in the layer, that frames the feather preview.
     */
    private int rectWidth = ScreenUtils.dpToPx(120);
    private int rectHeight = ScreenUtils.dpToPx(120);
    private int cornerRadius = ScreenUtils.dpToPx(17);
    private Paint blurPaint = new Paint();
    private Paint whitePaint = new Paint();
    // 单手指处理
    private long lastTouchTime;
    /**
     * Written on finger down in onTouchDown2 and compared on release in onTouchUp2 to tell a tap
     * from a drag.
     */
    private float downX, downY;


    /**
     * The paints must exist before any setter or draw uses circlePaint, so they are set up here.
     */
    public RoundStickerLayer(Context context) {
        super(context);
        bindTransformView();
    }

    /**
     * This is public, so calling it again also puts the sizes back to their defaults through
     * resetRadii.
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
        // Placeholder only: dispatchDraw installs a fresh filter from blurRadius before every
        // preview draw.
        blurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        resetRadii();
    }

    /**
     * Changes only this layer's fields; stickers keep whatever sizes they were last given.
     */
    public void resetRadii() {
        paintRadius = eraserRadius = EditConst.STICKER_DEFAULT;
        paintBlur = eraserBlur = blurRadius = 0.4f;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radiusPreviewVisible) {
            // The feather setters leave circlePaint filled and blurred, so the ring style is
            // restored before every draw.
            circlePaint.setMaskFilter(null);
            circlePaint.setStyle(Paint.Style.STROKE);
            // The stored size is halved as a diameter and then enlarged by 20%: a paintRadius of
            // 50 draws a ring of radius 50 / 2 * 1.2 = 30 px at the layer's centre.
            float radius = (eraserMode ? eraserRadius : paintRadius) / 2 * 1.2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        }
        if (blurVisible) {
            // Centres the box: with a 1080 px wide layer and a 360 px box, left = (1080 - 360) / 2
            // = 360.
            float left = (getWidth() - rectWidth) / 2f;
            float top = (getHeight() - rectHeight) / 2f;
            blurRect.set(left, top, left + rectWidth, top + rectHeight);
            canvas.drawRoundRect(blurRect, cornerRadius, cornerRadius, whitePaint);
            // A feather of 0.4 gives a blur radius of 10 * 0.4 + 1 = 5. The +1 keeps the radius
            // positive at feather 0, which BlurMaskFilter requires.
            blurPaint.setMaskFilter(new BlurMaskFilter(10 * blurRadius + 1, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(left + rectWidth / 2f, top + rectHeight / 2f, ScreenUtils.dpToPx(22), blurPaint);
        }
    }

    /**
     * Returns the first selected sticker in list order, or null when none is selected.
     * selectSticker leaves at most one sticker selected.
     */
    public StickerView getSelectedSticker() {
        for (StickerView view : stickerViews) {
            if (view.isSelected()) {
                return view;
            }
        }
        return null;
    }

    /**
     * -1 stands for no selection.
     */
    public int getSelectedStickerId() {
        StickerView view = getSelectedSticker();
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    public int getStickerId(StickerView view) {
        if (view == null) {
            return -1;
        }
        return view.getId();
    }

    /**
     * Position in stickerViews, or -1 when nothing is selected.
     */
    public int getSelectedStickerIndex() {
        StickerView view = getSelectedSticker();
        if (view == null) {
            return -1;
        }
        return stickerViews.indexOf(view);
    }

    /**
     * Returns the live list itself, so changes made through it skip addView, removeView and
     * release.
     */
    public List<StickerView> getStickerViewList() {
        return stickerViews;
    }

    /**
     * Listeners are attached before addView and the transform helper after it. The view is then
     * sized to the layer's current width and height, which are 0 before this layer is laid out.
     * The cast needs addView to have produced ConstraintLayout.LayoutParams. The new sticker
     * becomes the only selection, with no listener callback.
     */
    public void addSticker(StickerBean sticker, float[] bitmapPts, float[] scaledBmpPts, RectF dstRect,
                           float widthRatio, float heightRatio, boolean mirror) {
        StickerView view = new StickerView(getContext(), sticker, bitmapPts, scaledBmpPts, dstRect, widthRatio, heightRatio);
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
     * Restores a sticker from saved info by the same steps as addSticker, ending with it selected
     * silently.
     */
    public void addStickerFromInfo(RoundStickerInfo.StickerItemInfo sticker) {
        StickerView view = new StickerView(getContext(), sticker);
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
     * Replaces the bean of the oldest sticker (index 0) and selects it silently. Does nothing when
     * there are no stickers or the bean is null.
     */
    public void updateFirstSticker(StickerBean sticker) {
        if (stickerViews.size() == 0 || sticker == null) {
            return;
        }
        StickerView view = stickerViews.get(0);
        view.setBean(sticker);
        selectSticker(view, false);
    }

    /**
     * Walks children from the last added to the first, so the topmost sticker wins where stickers
     * overlap. Every child must be a StickerView or the cast throws. When nothing is hit, the
     * selection is left as it is.
     */
    private void selectStickerAt(MotionEvent e) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            StickerView view = (StickerView) getChildAt(i);
            if (view.hitTest(e)) {
                selectSticker(view, true);
                break;
            }
        }
    }

    /**
     * Passing null, or a view not in the list, deselects every sticker. The listener hears of the
     * change only when notify is true, and it may receive null.
     */
    public void selectSticker(StickerView newSelectedView, boolean notify) {
        for (StickerView view : stickerViews) {
            boolean selected = newSelectedView == view;
            view.setSelected(selected);
        }
        if (stickerListener != null && notify) {
            stickerListener.onStickerClicked(newSelectedView);
        }
    }

    /**
     * The order is: deselect, drop from the list, detach, then release the view.
     */
    public void removeSticker(StickerView view) {
        view.setSelected(false);
        stickerViews.remove(view);
        removeView(view);
        view.release();
    }

    /**
     * Puts the ring in paint mode and shows it. With usePreviewVisible, a callback hides the ring
     * 500 ms later; without it, the ring stays until a later call asks for the hide. Rapid calls
     * each queue a callback, so the ring hides 500 ms after the first call.
     */
    public void setPaintRadius(boolean usePreviewVisible, float paintRadius) {
        this.paintRadius = paintRadius;
        eraserMode = false;
        radiusPreviewVisible = true;
        for (StickerView view : stickerViews) {
            view.setPaintRadius(paintRadius);
        }
        circlePaint.setMaskFilter(null);
        circlePaint.setStyle(Paint.Style.STROKE);
        if (usePreviewVisible) {
            postDelayed(() -> {
                radiusPreviewVisible = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }

    /**
     * Same flow as setPaintRadius, but with eraserMode on, so the ring shows eraserRadius.
     */
    public void setEraserRadius(boolean usePreviewVisible, float eraserRadius) {
        this.eraserRadius = eraserRadius;
        eraserMode = true;
        radiusPreviewVisible = true;
        for (StickerView view : stickerViews) {
            view.setEraserRadius(eraserRadius);
        }
        circlePaint.setMaskFilter(null);
        circlePaint.setStyle(Paint.Style.STROKE);
        if (usePreviewVisible) {
            postDelayed(() -> {
                radiusPreviewVisible = false;
                invalidate();
            }, 500);
        }
        invalidate();
    }

    /**
     * blurRadius takes the paint feather so the preview box shows it. circlePaint becomes a
     * filled, blurred brush; for example, paintBlur 1.0 gives a blur radius of 10 * 1.0 + 1 = 11.
     */
    public void setPaintBlur(boolean visible, float paintBlur) {
        eraserMode = false;
        this.paintBlur = paintBlur;
        blurRadius = paintBlur;
        blurVisible = visible;
        for (StickerView v : stickerViews) {
            v.setPaintBlur(paintBlur);
        }
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setMaskFilter(new BlurMaskFilter(10 * paintBlur + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Eraser counterpart of setPaintBlur; it also switches the ring to show eraserRadius.
     */
    public void setEraserBlur(boolean visible, float eraserBlur) {
        eraserMode = true;
        this.eraserBlur = eraserBlur;
        blurRadius = eraserBlur;
        blurVisible = visible;
        for (StickerView v : stickerViews) {
            v.setEraserBlur(eraserBlur);
        }
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setMaskFilter(new BlurMaskFilter(10 * eraserBlur + 1, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    /**
     * Releases every sticker before dropping the list. removeAllViews also removes any other child
     * of this layer.
     */
    public void clearStickers() {
        for (StickerView view : stickerViews) {
            view.release();
        }
        stickerViews.clear();
        removeAllViews();
    }

    /**
     * Only forwards the flag; each sticker decides what useBitmapPts changes.
     */
    public void setEditMode(boolean useBitmapPts) {
        for (StickerView view : stickerViews) {
            view.setEditMode(useBitmapPts);
        }
    }

    /**
     * 拦截所有触摸事件，由本层处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches directly; they get them only through the forwarding calls
        // below.
        return true;
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        // The base class sees the down first, then the sticker logic runs. Returning true keeps
        // the rest of the gesture coming to this layer.
        super.onTouchDown(e);
        onTouchDown2(e);
        return true;
    }

    @Override
    public void onTouchUp(MotionEvent e) {
        super.onTouchUp(e);
        onTouchUp2(e);
    }

    @Override
    public void onTouchMove(MotionEvent e) {
        // 1个手指移动贴纸
        StickerView view = getSelectedSticker();
        // While the selected sticker reports touching or is drawing a mask, one-finger moves go
        // only to it. Otherwise the base class handles the move and the selected sticker is
        // invalidated.
        if (view != null && (view.isTouching() || view.drawMask)) {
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
        StickerView view = getSelectedSticker();
        // A pinch that starts on a selected sticker that is touching and not drawing is kept from
        // the base class. In every case, the selected sticker is then told of the second finger
        // through onPointerDown.
        if (view != null && view.isTouching() && !view.drawMask) {
        } else {
            super.onSecondPointerDown(e);
        }
        releaseSelected(e);
    }

    // 2个手指移动
    @Override
    public void onTwoPointerMove(MotionEvent e) {
        StickerView view = getSelectedSticker();
        // Two-finger moves go to the sticker's onScale under the same condition as
        // onSecondPointerDown; otherwise they go to the base class.
        if (view != null && view.isTouching() && !view.drawMask) {
            dispatchToSelected(e);
            return;
        }
        super.onTwoPointerMove(e);
        if (view != null) {
            view.invalidate();
        }
    }

    // 单指代码逻辑处理
    private void onTouchDown2(MotionEvent e) {
        // Offers the down to the last selected sticker first. If the sticker does not claim it and
        // a listener is set, the sticker is deselected at once. Then, 350 ms later,
        // onStickerClicked(null) fires unless a tap has selected a sticker in the meantime. With
        // no listener set, the old selection stays.
        lastTouchTime = System.currentTimeMillis();
        downX = e.getX();
        downY = e.getY();
        StickerView lastSelected = getSelectedSticker();
        clearPendingSelection();
        boolean handled = lastSelected != null && lastSelected.onTouchDown3(e);
        if (!handled && lastSelected != null) {
            if (stickerListener != null) {
                lastSelected.setSelected(false);
                postDelayed(() -> {
                    StickerView view = getSelectedSticker();
                    if (view == null) {
                        stickerListener.onStickerClicked(null);
                    }
                }, 350);
            }
        }
    }

    private void onTouchUp2(MotionEvent e) {
        long t = System.currentTimeMillis() - lastTouchTime;
        float dis = GeometryUtils.distance(downX, downY, e.getX(), e.getY());
        // A tap means release within 300 ms and a move of under 10 px. For example, 120 ms and 4
        // px is a tap, while 120 ms and 25 px, or 400 ms and 0 px, is not.
        if (t <= 300 && dis < 10) {
            onTap(e);
        } else {
            StickerView view = getSelectedSticker();
            if (view != null && stickerListener != null) {
                if (view.onTouchUp3(e)) {
                    stickerListener.onStickerMoved(view);
                }
            }
        }
    }

    private void onTap(MotionEvent e) {
        StickerView view = getSelectedSticker();
        // Captured before onTouchUp3 runs, so the check below sees the state from before the
        // release.
        boolean wasTouching = view != null && view.isTouching();
        if (view != null) {
            view.onTouchUp3(e);
        }
        // Hit testing, and with it a possible new selection and listener call, runs only when the
        // tap did not end a sticker gesture.
        if (!wasTouching && (view == null || (getStickerViewList().contains(view)))) {
            selectStickerAt(e);
        }
    }

    private void clearPendingSelection() {
        for (StickerView view : stickerViews) {
        }
    }


    private void dispatchToSelected(MotionEvent e) {
        StickerView view = getSelectedSticker();
        if (view != null) {
            view.onScale(e);
        }
    }

    private void moveSelected(MotionEvent e) {
        StickerView view = getSelectedSticker();
        if (view != null) {
            view.onTouchMove3(e);
        }
    }

    /**
     * Forwards a second-finger down to the selected sticker's onPointerDown; does nothing without
     * a selection.
     */
    private void releaseSelected(MotionEvent e) {
        StickerView view = getSelectedSticker();
        if (view != null) {
            view.onPointerDown(e);
        }
    }

    /**
     * Applies only to stickers added afterwards; existing stickers keep the listener they were
     * given.
     */
    public void setOnDrawControlListener(BaseEditView.DrawControlListener listener) {
        this.drawControlListener = listener;
    }

    public void setOnStickerListener(StickerView.StickerListener listener) {
        stickerListener = listener;
    }
}
