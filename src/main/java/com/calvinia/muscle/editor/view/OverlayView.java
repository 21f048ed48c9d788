/*
 * Holds normalized rects and converts them to view pixels through toView. toView multiplies by the
 * laid-out size or, before layout, by the size given to setViewSize. onDraw, the tap lookup in
 * findRect and getFormatRects all use this same conversion, so what is drawn is what gets hit.
 * Touches arrive two ways: directly through onTouchEvent, which reports on ACTION_UP, and through
 * handleOutsideTouch with raw screen coordinates, which it shifts by its own screen position.
 * Where rects overlap, the one earliest in the array wins.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames every detected face or body over the video preview so the user can pick one. Rects come
 * in as fractions (0..1) of the view; the selected one is drawn solid, the others dashed. A tap
 * reports the index of the rect under it, or -1 for none. With no rects the view lets touches
 * through.
 */
public class OverlayView extends View {

    public interface RectSelectListener {
        void onRectSelect(int index);
    }

    /**
     * The caller's array is read in place, and null entries are skipped everywhere.
     */
    private RectF[] rects;
    /**
     * -1 selects none; an index past the end of the array also leaves every rect dashed.
     */
    private int selectedIndex = -1;
    private boolean face;
    /**
     * Fallback size for before layout, while getWidth() and getHeight() are still 0.
     */
    private int viewWidth;
    private int viewHeight;
    private RectSelectListener rectSelectListener;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rect reused by onDraw and findRect so no RectF is allocated per frame.
     */
    private final RectF drawRect = new RectF();

    public OverlayView(Context context) {
        super(context);
        float stroke = ScreenUtils.dpToPx(1.5f);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(stroke * 1.5f);
        selectedPaint.setColor(Color.parseColor("#5272FD"));
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setStrokeWidth(stroke);
        normalPaint.setColor(Color.WHITE);
        // Dashes and gaps scale with the stroke width, so the pattern keeps its proportions at any
        // density.
        normalPaint.setPathEffect(new DashPathEffect(new float[]{stroke * 4, stroke * 3}, 0));
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        invalidate();
    }

    /**
     * null clears the frames.
     */
    public void setRects(RectF[] rects) {
        this.rects = rects;
        invalidate();
    }

    public void setSelectRect(int index) {
        selectedIndex = index;
        invalidate();
    }

    /**
     * Faces are framed with ovals, bodies with rounded rects.
     */
    public void setFace(boolean face) {
        this.face = face;
        invalidate();
    }

    public void setRectSelectListener(RectSelectListener listener) {
        this.rectSelectListener = listener;
    }

    private int width() {
        return getWidth() > 0 ? getWidth() : viewWidth;
    }

    private int height() {
        return getHeight() > 0 ? getHeight() : viewHeight;
    }

    private void toView(RectF normalized, RectF out) {
        // Example: in a 1080 x 1920 view, a rect with left 0.25 and top 0.5 gets left 270 px and
        // top 960 px.
        out.set(normalized.left * width(), normalized.top * height(),
                normalized.right * width(), normalized.bottom * height());
    }

    /**
     * The frames in screen pixels, for highlighting them elsewhere on screen.
     */
    public List<RectF> getFormatRects() {
        List<RectF> list = new ArrayList<>();
        if (rects == null) {
            return list;
        }
        int[] location = new int[2];
        // Offset by the view's screen position so the rects line up with other screen coordinates.
        getLocationOnScreen(location);
        for (RectF rect : rects) {
            if (rect == null) continue;
            // A new RectF for each entry, unlike drawRect, because the caller keeps the list.
            RectF out = new RectF();
            toView(rect, out);
            out.offset(location[0], location[1]);
            list.add(out);
        }
        return list;
    }

    private int findRect(float x, float y) {
        if (rects == null) {
            return -1;
        }
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] == null) continue;
            toView(rects[i], drawRect);
            // When rects overlap, the first match by index wins.
            if (drawRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A touch in screen coordinates that another view did not take. Returns true when it hit a
     * frame, after reporting that frame.
     */
    public boolean handleOutsideTouch(float rawX, float rawY) {
        // Ignored while hidden or when there are no rects; an empty array passes this check, but
        // findRect then finds nothing and this returns false.
        if (rects == null || getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Converts screen coordinates to view coordinates by subtracting where the view sits on
        // screen.
        int index = findRect(rawX - location[0], rawY - location[1]);
        if (index < 0) {
            return false;
        }
        if (rectSelectListener != null) {
            rectSelectListener.onRectSelect(index);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rects == null) {
            return;
        }
        float corner = ScreenUtils.dpToPx(6f);
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] == null) continue;
            toView(rects[i], drawRect);
            Paint paint = i == selectedIndex ? selectedPaint : normalPaint;
            if (face) {
                canvas.drawOval(drawRect, paint);
            } else {
                canvas.drawRoundRect(drawRect, corner, corner, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no rects it returns false, so touches pass to the views below.
        if (rects == null || rects.length == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (rectSelectListener != null) {
                // A tap that misses every frame still reports, with -1.
                rectSelectListener.onRectSelect(findRect(event.getX(), event.getY()));
            }
        }
        // Consumes every event while rects exist, so DOWN is taken and the matching UP arrives.
        return true;
    }
}
