/*
 * Draws a dimmed overlay over an image with a rounded cut-out and a pair of top and bottom bar
 * bitmaps for each of a set of rectangles, and lets the user pick one by tapping it. setRects
 * turns rectangles given as fractions of frameRect into frame-space rectangles through
 * clearHighlights. onDraw and selectRectAt both place those rectangles on screen by offsetting
 * them by frameRect's corner and mapping them through transformMatrix. A touch-down that lands on
 * a rectangle reports its index to RectSelectListener and dismisses the overlay. When touch
 * forwarding is enabled, any other touch is copied, transformed and passed on to
 * TouchHandleListener. The eight bitmaps are decoded in the constructor and recycled when the view
 * is detached.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class FrameSelectView extends SpotlightOverlayView {
    private Bitmap faceUpSelectedBitmap, faceDownSelectedBitmap;
    private Bitmap faceUpBitmap, faceDownBitmap;
    private Bitmap bodyUpSelectedBitmap, bodyDownSelectedBitmap;
    private Bitmap bodyUpBitmap, bodyDownBitmap;
    /**
     * Rectangles in fractions of frameRect's size, kept by reference and read only when setRects
     * calls clearHighlights.
     */
    private RectF[] rects;
    /**
     * Shared scratch rectangles: clearHighlights, onDraw and selectRectAt each overwrite them, so
     * none of them holds a value between calls.
     */
    private final RectF upperRect = new RectF();
    private final RectF lowerRect = new RectF();
    private final RectF tempRect = new RectF();
    /**
     * Frame-space rectangles built by clearHighlights, one per entry of rects and in the same
     * order, so an index here is the index passed to onSelect.
     */
    private final List<RectF> frameRects = new ArrayList<>(5);
    /**
     * -1 matches no index, so no rectangle draws the selected bitmaps.
     */
    private int selectedIndex = -1;
    /**
     * faceType chooses between the face and body bitmap sets. detached makes clearHighlights build
     * nothing after the bitmaps have been recycled.
     */
    private boolean faceType = false, detached;
    // 框选区域，各矩形按其尺寸缩放并按其左上角偏移
    private final RectF frameRect = new RectF(0f, 1f, 0f, 1f);
    /**
     * Maps frame-space rectangles to the coordinates used for drawing and for hit testing against
     * raw touch positions.
     */
    private final Matrix transformMatrix = new Matrix();
    /**
     * When set, drawing is clipped to it, and touches outside it never select a rectangle.
     */
    private RectF validRect;
    private TouchHandleListener handleTouchListener;
    private RectSelectListener rectSelectListener;
    /**
     * Set once a touch-down selects a rectangle, and from then on onTouchEvent forwards no events
     * to the listener.
     */
    private boolean handlingTouch;
    private boolean touchEnabled;

    public FrameSelectView(Activity ctx) {
        super(ctx);
        // This is the only place the bitmaps are decoded. After recycleBitmaps nulls them, onDraw
        // returns early and clearHighlights builds nothing.
        loadBitmaps();
    }

    // 将位置转换到父布局的坐标系
    private void offsetToFrame(RectF rect) {
        rect.offset(frameRect.left, frameRect.top);
    }

    private void clearHighlights() {
        frameRects.clear();
        if (rects == null || detached || faceUpSelectedBitmap == null) {
            return;
        }
        for (int i = 0; i < rects.length; i++) {
            // `left` holds the scaled width. Example with rects[i] = (0.2, 0.1, 0.6, 0.9) and a
            // 1000×2000 frameRect: left = 400, x = 200, y0 = 200, y1 = 1800.
            float left = rects[i].width() * frameRect.width();
            float x = rects[i].left * frameRect.width();
            float y0 = rects[i].top * frameRect.height();
            float y1 = rects[i].bottom * frameRect.height();
            Bitmap upper = selectedIndex == i
                    ? (faceType ? faceUpSelectedBitmap : bodyUpSelectedBitmap)
                    : (faceType ? faceUpBitmap : bodyUpBitmap);
            // The bar height follows from the bitmap's aspect ratio at the rectangle's width. A
            // 400×100 bitmap gives an aspect of 4, so the bar is 100 high and upperRect becomes
            // (200, 200, 600, 300).
            float aspect = (float) upper.getWidth() / upper.getHeight();
            float upperHeight = left / aspect;
            upperRect.left = x;
            upperRect.top = y0;
            upperRect.right = x + left;
            upperRect.bottom = Math.min(frameRect.height(), upperRect.top + upperHeight);
            Bitmap lower = selectedIndex == i
                    ? (faceType ? faceDownSelectedBitmap : bodyDownSelectedBitmap)
                    : (faceType ? faceDownBitmap : bodyDownBitmap);
            aspect = (float) lower.getWidth() / lower.getHeight();
            float lowerH = left / aspect;
            lowerRect.left = x;
            // The lower bar sits on the rectangle's bottom, clamped to the frame height. In the
            // example the bottom is min(2000, 1800) = 1800, so with a bar 100 high the top is
            // 1700.
            lowerRect.bottom = Math.min(frameRect.height(), y1);
            lowerRect.right = upperRect.right;
            lowerRect.top = lowerRect.bottom - lowerH;
            // Keeps the lower bar from starting above the upper bar's top, then keeps the upper
            // bar from reaching below the lower bar's bottom, so short rectangles stay ordered.
            lowerRect.top = Math.max(upperRect.top, lowerRect.top);
            upperRect.bottom = Math.min(lowerRect.bottom, upperRect.bottom);
            // 需要根据的底杠的大小调整上下杠居中
            float offset = ScreenUtils.dpToPx(faceType ? 5f : 15f);
            // Only the body set is recentred here, with a 15 dp gap. If the bars come closer than
            // that, each pulls back by half the gap from the midpoint of their centres.
            if (lowerRect.top - upperRect.bottom < offset && !faceType) {
                float midY = (upperRect.centerY() + lowerRect.centerY()) / 2f;
                float midX = (upperRect.centerX() + lowerRect.centerX()) / 2f;
                upperRect.bottom = midY - offset / 2f;
                lowerRect.top = midY + offset / 2f;
                upper = selectedIndex == i
                        ? bodyUpSelectedBitmap
                        : bodyUpBitmap;
                // Once recentred, the upper bar is narrower, so its width is recomputed from its
                // new height and the body bitmap's aspect and centred on midX. The lower bar takes
                // the same left and right.
                float upperW = upperRect.height() * ((float) upper.getWidth() / upper.getHeight());
                upperRect.left = midX - upperW / 2f;
                upperRect.right = midX + upperW / 2f;
                lowerRect.left = upperRect.left;
                lowerRect.right = upperRect.right;
            }
            // The stored rectangle runs from the upper bar's top-left to the lower bar's
            // bottom-right. In the example that is (200, 200, 600, 1800).
            frameRects.add(new RectF(upperRect.left, upperRect.top, lowerRect.right, lowerRect.bottom));
        }
    }

    private void loadBitmaps() {
        faceUpSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up_selected);
        faceDownSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down_selected);
        faceUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up);
        faceDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down);
        bodyUpSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up_selected);
        bodyDownSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down_selected);
        bodyUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up);
        bodyDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down);
    }

    private void dispatchTouch(MotionEvent event) {
        // A move with two or more pointers goes to the multi-touch callback. Every other listed
        // action goes to its own forwarding method, and unlisted actions are dropped.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                dispatchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    dispatchMultiMove(event);
                } else {
                    dispatchMove(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dispatchPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dispatchPointerUp(event);
                break;
        }
    }

    public void dispatchMove(MotionEvent event) {
        if (handleTouchListener != null) {
            // The copy is transformed by the view's own matrix and recycled as soon as the
            // listener returns, so listeners must not keep the event they receive.
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onTouchMove(tmpEvent);
            tmpEvent.recycle();
        }
    }

    public void dispatchPointerDown(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onPointerDown(tmpEvent);
            tmpEvent.recycle();
        }
    }

    public void dispatchMultiMove(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onMultiTouchMove(tmpEvent);
            tmpEvent.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is set before the bitmaps are recycled, so a later clearHighlights call returns
        // before it can read a recycled bitmap.
        detached = true;
        super.onDetachedFromWindow();
        recycleBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frameRects == null || bodyUpSelectedBitmap == null || bodyUpSelectedBitmap.isRecycled()) {
            return;
        }
        // The overlay colour and the clearPaint shapes go into a separate layer, which
        // restoreToCount composites onto the canvas at the end.
        int sc = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(overlayColor);
        canvas.save();
        if (validRect != null) {
            canvas.clipRect(validRect);
        }
        for (int i = 0; i < frameRects.size(); i++) {
            RectF rect = frameRects.get(i);
            // Body inset: width shrinks by 8%, height shrinks by 8% of the width, and the corner
            // radius is 5% of the shorter side. A 400×1600 rectangle gives w = 368, h = 1568, r =
            // 20.
            float w = rect.width() - rect.width() * 0.08f;
            float h = rect.height() - rect.width() * 0.08f;
            float r = 0.05f * Math.min(rect.width(), rect.height());
            // Face inset: both sides shrink by 5% of their own length, and the radius is 5% of the
            // width.
            if (faceType) {
                w = rect.width() - rect.width() * 0.05f;
                h = rect.height() - rect.height() * 0.05f;
                r = 0.05f * rect.width();
            }
            // The left edge sits 0.49 of w from the centre, and the right edge 0.5 of w less 1 dp.
            float startX = rect.centerX() - w * 0.49f;
            float endX = rect.centerX() + w * 0.5f - dpToPx(1f);
            float startY = rect.centerY() - h * 0.5f;
            float endY = rect.centerY() + h * 0.5f;
            tempRect.set(startX, startY, endX, endY);
            offsetToFrame(tempRect);
            transformMatrix.mapRect(tempRect);
            canvas.drawRoundRect(tempRect, r, r, clearPaint);
        }
        canvas.restore();
        canvas.save();
        if (validRect != null) {
            canvas.clipRect(validRect);
        }
        // The bars are laid out again from the stored rectangle's width and the current bitmaps'
        // aspect ratios: one at its top, one at its bottom. These heights can differ from the ones
        // clearHighlights used when the rectangle was recentred.
        for (int i = 0; i < frameRects.size(); i++) {
            RectF rect = frameRects.get(i);
            Bitmap upper = selectedIndex == i ? (faceType ? faceUpSelectedBitmap : bodyUpSelectedBitmap) : (faceType ? faceUpBitmap : bodyUpBitmap);
            float aspect = (float) upper.getWidth() / upper.getHeight();
            float upperH = rect.width() / aspect;
            upperRect.set(rect.left, rect.top, rect.right, rect.top + upperH);
            offsetToFrame(upperRect);
            transformMatrix.mapRect(upperRect);
            canvas.drawBitmap(upper, null, upperRect, null);
            Bitmap lower = selectedIndex == i ? (faceType ? faceDownSelectedBitmap : bodyDownSelectedBitmap) : (faceType ? faceDownBitmap : bodyDownBitmap);
            aspect = (float) lower.getWidth() / lower.getHeight();
            float lowerH = rect.width() / aspect;
            lowerRect.set(rect.left, rect.bottom - lowerH, rect.right, rect.bottom);
            offsetToFrame(lowerRect);
            transformMatrix.mapRect(lowerRect);
            canvas.drawBitmap(lower, null, lowerRect, null);
        }
        canvas.restore();
        // After the clipped frames, each inherited highlight is drawn without the validRect clip.
        for (Highlight highlight : highlights) {
            drawHighlight(canvas, highlight, null);
        }
        canvas.restoreToCount(sc);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are hit-tested against the mapped rectangles. A hit consumes the
        // whole gesture, which is never forwarded.
        if (event.getAction() == MotionEvent.ACTION_DOWN && selectRectAt(event.getRawX(), event.getRawY())) {
            handlingTouch = true;
            return true;
        }
        if (!handlingTouch && touchEnabled) {
            this.dispatchTouch(event);
        }
        return super.onTouchEvent(event);
    }

    public void setEnableTouchListen(boolean enable) {
        this.touchEnabled = enable;
    }

    public void setFaceType(boolean faceType) {
        this.faceType = faceType;
    }

    public void setFrameRect(RectF rect) {
        this.frameRect.set(rect);
    }

    public void setHandleTouchListener(TouchHandleListener handleTouchListener) {
        this.handleTouchListener = handleTouchListener;
    }

    public void setRectSelectListener(RectSelectListener rectSelectListener) {
        this.rectSelectListener = rectSelectListener;
    }

    /**
     * Geometry is rebuilt only here, so frameRect, faceType and selectedIndex should be set before
     * this call. A later change alters the bitmaps drawn but not the stored rectangles.
     */
    public void setRects(RectF[] rects) {
        this.rects = rects;
        clearHighlights();
        invalidate();
    }

    public void setSelectRectIndex(int index) {
        // Re-selecting the current index skips the redraw. A different index changes only the
        // bitmaps chosen, not the rectangle sizes.
        if (selectedIndex == index) return;
        selectedIndex = index;
        invalidate();
    }

    public void setTransformMatrix(Matrix matrix) {
        // Null resets to identity. Otherwise the values are copied, so later changes to the
        // caller's matrix have no effect until it is set again.
        if (matrix == null) this.transformMatrix.reset();
        else this.transformMatrix.set(matrix);
        invalidate();
    }

    public void setValidRect(RectF validRect) {
        // The reference is stored as given, so changes the caller makes to this RectF apply to
        // clipping and hit tests from the next draw or touch on.
        this.validRect = validRect;
    }

    private boolean selectRectAt(float x, float y) {
        if (frameRects == null)
            return false;
        for (int i = 0; i < frameRects.size(); i++) {
            if (validRect != null && !validRect.contains(x, y)) {
                continue;
            }
            RectF rect = frameRects.get(i);
            tempRect.set(rect);
            offsetToFrame(tempRect);
            transformMatrix.mapRect(tempRect);
            // Rectangles are tested in index order, so where two overlap the lower index wins. A
            // hit reports the index and then dismisses the overlay.
            if (tempRect.contains(x, y)) {
                if (rectSelectListener != null) {
                    rectSelectListener.onSelect(i);
                }
                dismiss();
                return true;
            }
        }
        return false;
    }

    private void recycleBitmaps() {
        if (faceUpSelectedBitmap != null && !faceUpSelectedBitmap.isRecycled()) {
            faceUpSelectedBitmap.recycle();
            faceUpSelectedBitmap = null;
        }
        if (faceDownSelectedBitmap != null && !faceDownSelectedBitmap.isRecycled()) {
            faceDownSelectedBitmap.recycle();
            faceDownSelectedBitmap = null;
        }
        if (faceDownBitmap != null && !faceDownBitmap.isRecycled()) {
            faceDownBitmap.recycle();
            faceDownBitmap = null;
        }
        if (faceUpBitmap != null && !faceUpBitmap.isRecycled()) {
            faceUpBitmap.recycle();
            faceUpBitmap = null;
        }
        if (bodyUpSelectedBitmap != null && !bodyUpSelectedBitmap.isRecycled()) {
            bodyUpSelectedBitmap.recycle();
            bodyUpSelectedBitmap = null;
        }
        if (bodyDownSelectedBitmap != null && !bodyDownSelectedBitmap.isRecycled()) {
            bodyDownSelectedBitmap.recycle();
            bodyDownSelectedBitmap = null;
        }
        if (bodyUpBitmap != null && !bodyUpBitmap.isRecycled()) {
            bodyUpBitmap.recycle();
            bodyUpBitmap = null;
        }
        if (bodyDownBitmap != null && !bodyDownBitmap.isRecycled()) {
            bodyDownBitmap.recycle();
            bodyDownBitmap = null;
        }
    }

    public void dispatchUp(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onTouchUp(tmpEvent);
            tmpEvent.recycle();
        }
    }

    /**
     * The down event is forwarded only when a listener is set, but true is returned either way.
     */
    public boolean handleTouch(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onTouchDown(tmpEvent);
            tmpEvent.recycle();
            return true;
        }
        return true;
    }

    public void dispatchPointerUp(MotionEvent event) {
        if (handleTouchListener != null) {
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            tmpEvent.transform(getMatrix());
            handleTouchListener.onPointerUp(tmpEvent);
            tmpEvent.recycle();
        }
    }

    public interface TouchHandleListener {
        void onTouchDown(MotionEvent event);
        void onTouchMove(MotionEvent event);
        void onTouchUp(MotionEvent event);
        void onPointerDown(MotionEvent event);
        void onMultiTouchMove(MotionEvent event);
        void onPointerUp(MotionEvent event);
    }

    public interface RectSelectListener {
        void onSelect(int index);
    }
}
