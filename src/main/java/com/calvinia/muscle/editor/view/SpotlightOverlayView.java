/*
 * Dims an activity's window, or a chosen container in it, and cuts see-through holes over a list
 * of highlights, each a rectangle, circle or oval. HighlightBuilder and HighlightListBuilder fill
 * Highlight objects from a view, rect, point or list of rects and add them to the overlay. show()
 * attaches the overlay full size to its parent, and onDraw paints the dim color and erases each
 * highlight. A touch down inside a highlight can click the underlying view, notify listeners and
 * dismiss the overlay, while a touch outside every highlight is consumed. dismiss() detaches the
 * overlay, clears the highlights and notifies the OnDismissListener.
 */
package com.calvinia.muscle.editor.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SpotlightOverlayView extends FrameLayout {
    public enum ShapeType {
        Rectangle,
        Circle,
        Oval
    }

    /**
     * For rectangles and ovals, centerX and centerY hold the top-left corner and width and height
     * the full size. For circles they hold the real center, and width is used as the diameter.
     */
    public static class Highlight {
        public ShapeType shape = ShapeType.Rectangle;
        public float centerX;
        public float centerY;
        public float width;
        public float height;
        public View view;
        /**
         * A negative value makes rectangles use 10% of the width as their corner radius.
         */
        public float cornerRadius = -1;
        /**
         * Read as four radii in the order top-left, top-right, bottom-left, bottom-right. When
         * set, it overrides cornerRadius.
         */
        public float[] cornerRadii;
        /**
         * Grows or shrinks the drawn hole around its middle, but not the touch area.
         */
        public float scale = 1f;
        public boolean clickable = true;
        public boolean dismissOnClick = true;
        /**
         * When true, touches inside this highlight are handled as if they landed outside it.
         */
        public boolean ignoreTouch = false;
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnHighlightClickListener {
        void onHighlightClick(View view);
    }

    public interface OnTouchOutsideListener {
        boolean onTouchOutside(float x, float y);
    }

    public static class HighlightBuilder {
        private final Highlight highlight = new Highlight();
        /**
         * Added to the view's screen y position when setView reads it.
         */
        private int padding = 0;

        /**
         * A null view leaves the builder unchanged. The position is read at this call, so the view
         * must already be laid out and on screen.
         */
        public HighlightBuilder setView(View view, ShapeType shape) {
            if (view == null) return this;

            highlight.shape = shape;
            highlight.view = view;
            fillFromView(view, shape, highlight, padding);
            return this;
        }

        public HighlightBuilder setScale(float scale) {
            highlight.scale = scale;
            return this;
        }

        public HighlightBuilder setIgnoreTouch(boolean isIgnore){
            highlight.ignoreTouch = isIgnore;
            return this;
        }

        public HighlightBuilder setRect(RectF rect) {
            highlight.shape = ShapeType.Rectangle;
            fillFromRect(rect, highlight);
            return this;
        }

        /**
         * The radius is stored as both width and height, and drawHighlight halves the width. For
         * example, setCircle(center, 100) cuts a hole of radius 50.
         */
        public HighlightBuilder setCircle(PointF center, float radius) {
            highlight.shape = ShapeType.Circle;
            fillFromPoint(center, radius, highlight);
            return this;
        }

        public HighlightBuilder setRadius(float radius) {
            highlight.cornerRadius = radius;
            return this;
        }

        public HighlightBuilder setDismissOnClick(boolean dismiss) {
            highlight.dismissOnClick = dismiss;
            return this;
        }

        /**
         * Only adds the highlight to the container. show() must still be called to attach the
         * overlay.
         */
        public SpotlightOverlayView into(SpotlightOverlayView container) {
            container.addHighlight(highlight);
            return container;
        }

        public Highlight getHighlight() {
            return highlight;
        }
    }

    /**
     * Turns each RectF into a rectangle highlight with default settings: clickable, scale 1 and a
     * 10%-of-width corner radius.
     */
    public static class HighlightListBuilder {
        private final List<Highlight> rects = new ArrayList<>(5);

        public HighlightListBuilder addRects(List<RectF> rectList) {
            for (RectF rectF : rectList) {
                Highlight item = new Highlight();
                fillFromRect(rectF, item);
                rects.add(item);
            }
            return this;
        }

        public List<Highlight> getHighlights() {
            return rects;
        }
    }

    /**
     * The list is cleared on dismiss, so showing the overlay again needs new highlights.
     */
    protected final List<Highlight> highlights;
    protected int overlayColor;
    protected Paint clearPaint;
    private OnTouchOutsideListener touchOutsideListener;
    private OnDismissListener dismissListener;
    private OnHighlightClickListener highlightClickListener;

    private Activity activity;
    private boolean showing = false;
    private boolean touchable = true;
    private int parentId = 0;
    private ValueAnimator animator;

    public SpotlightOverlayView(Activity activity) {
        this(activity, View.NO_ID);
    }

    /**
     * Creates the overlay for the given activity.
     * @param activity The activity to be dimmed
     * @param layoutId The layout of the container, pass NO_ID if you don't want to set it
     */
    public SpotlightOverlayView(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;
        this.overlayColor = Color.parseColor("#90000000");
        this.highlights = new ArrayList<>(5);
        initViews(activity, layoutId);
        // The overlay must be focusable so keyListener receives key events after show() calls
        // requestFocus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(keyListener);
    }

    private void initViews(Context context, int layoutId) {
        if (layoutId != NO_ID) {
            LayoutInflater.from(context).inflate(layoutId, this);
        }
        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.WHITE);
        this.clearPaint.setStyle(Paint.Style.FILL);
        this.clearPaint.setAntiAlias(true);
        // With DST_OUT, anything drawn with this paint erases the overlay's layer where it draws.
        // Its alpha decides how much is erased, not its color.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // A FrameLayout skips onDraw by default, so this is needed for the dim layer and the holes
        // to be painted.
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * Consumes the BACK key, so back presses neither dismiss the overlay nor reach the activity
     * while it has focus.
     */
    private final OnKeyListener keyListener = (v, keyCode, event) -> {
        // BACK key pressed
        return keyCode == KeyEvent.KEYCODE_BACK;
    };

    private static void fillFromView(View view, ShapeType shape, Highlight container, int padding) {
        int[] location = new int[2];
        // Uses screen coordinates, so the highlight lines up with the view only when the overlay's
        // parent starts at the screen origin.
        view.getLocationOnScreen(location);
        location[1] += padding;
        switch (shape) {
            case Rectangle:
            case Oval:
                container.centerX = location[0];
                container.centerY = location[1];
                container.width = view.getWidth();
                container.height = view.getHeight();
                break;
            case Circle:
                // A circle uses the larger side as its diameter, centered on the view, so the hole
                // covers the whole view.
                float diameter = Math.max(view.getWidth(), view.getHeight());
                container.width = diameter;
                container.height = diameter;
                container.centerX = location[0] + view.getWidth() * 0.5f;
                container.centerY = location[1] + view.getHeight() * 0.5f;
                break;
        }
    }

    private static void fillFromRect(RectF rectF, Highlight container) {
        // The rect's left and top go into the center fields, which hold the top-left corner for
        // rectangle shapes.
        container.centerX = rectF.left;
        container.centerY = rectF.top;
        container.width = rectF.width();
        container.height = rectF.height();
    }

    private static void fillFromPoint(PointF point, float radius, Highlight container) {
        container.centerX = point.x;
        container.centerY = point.y;
        container.width = radius;
        container.height = radius;
    }

    public SpotlightOverlayView show() {
        return show(0);
    }

    public SpotlightOverlayView show(int parentId) {
        this.parentId = parentId;
        // A parentId of 0 means the window's decor view. The -1 layout values are MATCH_PARENT, so
        // the overlay covers the whole parent. parentId is stored so dismiss removes the overlay
        // from the same parent.
        ViewGroup parent = (parentId != 0)? (ViewGroup) activity.findViewById(parentId) : (ViewGroup) activity.getWindow().getDecorView();
        parent.addView(SpotlightOverlayView.this, new ViewGroup.LayoutParams(-1, -1));
        this.showing = true;
        requestFocus();
        return this;
    }

    /**
     * Removes all listeners and clears the reference, so a second call or a later detach does
     * nothing.
     */
    public void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    public void dismiss() {
        this.showing = false;
        // Finds the parent again through the stored parentId. The dismiss listener runs after
        // removal and after the highlights are cleared.
        ViewGroup parent = (parentId != 0)? (ViewGroup) activity.findViewById(parentId) : (ViewGroup) activity.getWindow().getDecorView();
        parent.removeView(SpotlightOverlayView.this);
        clearHighlights();
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.highlights == null) {
            canvas.drawColor(this.overlayColor);
        } else {
            // Drawing into an offscreen layer makes the DST_OUT paint erase only the dim color.
            // Restoring the layer then draws the holed overlay over the content below.
            int saveCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(this.overlayColor);
            for (Highlight container : this.highlights) {
                drawHighlight(canvas, container, null);
            }
            canvas.restoreToCount(saveCount);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While touchable is false, touches are not consumed and pass to the views below.
        if (!touchable) {
            return false;
        }

        // Only a touch down is checked against the highlights. All other actions are consumed, so
        // moves and ups never reach the views below.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return handleTouch(event);
        }
        return true;
    }

    public SpotlightOverlayView addHighlights(List<Highlight> highlights) {
        this.highlights.addAll(highlights);
        return this;
    }

    public SpotlightOverlayView addHighlight(Highlight highlight) {
        this.highlights.add(highlight);
        return this;
    }

    public SpotlightOverlayView setOnTouchOutsideListener(OnTouchOutsideListener listener) {
        this.touchOutsideListener = listener;
        return this;
    }

    public SpotlightOverlayView setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    protected final void drawHighlight(Canvas canvas, Highlight container, Paint paint) {
        Paint actualPaint = (paint == null)? this.clearPaint : paint;
        switch (container.shape) {
            case Circle: {
                // Example: width 80 and scale 1.5 give radius 40 × 1.5 = 60.
                float radius = container.width * 0.5f;
                radius *= container.scale;
                canvas.drawCircle(container.centerX, container.centerY, radius, actualPaint);
                break;
            }
            case Rectangle: {
                // Scaling keeps the rectangle centered on its middle. Example: width 200 and scale
                // 1.2 give an offset of (200 − 240) × 0.5 = −20, so x runs from centerX − 20 to
                // centerX + 220.
                float horizontalOffset = (container.width - container.width * container.scale) * 0.5f;
                float verticalOffset = (container.height - container.height * container.scale) * 0.5f;

                float roundRectStartX = container.centerX + horizontalOffset;
                float roundRectStartY = container.centerY + verticalOffset;
                float roundRectEndX = container.centerX + container.width - horizontalOffset;
                float roundRectEndY = container.centerY + container.height - verticalOffset;

                if (container.cornerRadii == null) {
                    // Without an explicit radius, the radius is 10% of the width, truncated to
                    // int. For example, width 205 gives 20.
                    float rx = (container.cornerRadius >= 0)? (int) container.cornerRadius : (int)(container.width * 0.1f);
                    float ry = rx;
                    canvas.drawRoundRect(roundRectStartX, roundRectStartY, roundRectEndX, roundRectEndY, rx, ry, actualPaint);
                } else {
                    // First erases the whole rectangle with the largest radius. Each corner with a
                    // smaller radius then gets a half-width, half-height rounded rectangle with
                    // its own radius, which erases more of that corner and makes it tighter.
                    float maxRadius = container.cornerRadii[0];
                    for (float radius : container.cornerRadii) {
                        maxRadius = Math.max(maxRadius, radius);
                    }
                    canvas.drawRoundRect(roundRectStartX, roundRectStartY, roundRectEndX, roundRectEndY, maxRadius, maxRadius, actualPaint);

                    float halfWidth = container.width * 0.5f;
                    float halfHeight = container.height * 0.5f;
                    float rx, ry;

                    rx = container.cornerRadii[0];
                    if (rx < maxRadius) {
                        ry = rx;
                        canvas.drawRoundRect(roundRectStartX, roundRectStartY, roundRectStartX + halfWidth, roundRectStartY + halfHeight, rx, ry, actualPaint);
                    }

                    rx = container.cornerRadii[1];
                    if (rx < maxRadius) {
                        ry = rx;
                        canvas.drawRoundRect(roundRectEndX - halfWidth, roundRectStartY, roundRectEndX, roundRectStartY + halfHeight, rx, ry, actualPaint);
                    }

                    rx = container.cornerRadii[2];
                    if (rx < maxRadius) {
                        ry = rx;
                        canvas.drawRoundRect(roundRectStartX, roundRectEndY - halfHeight, roundRectStartX + halfWidth, roundRectEndY, rx, ry, actualPaint);
                    }

                    rx = container.cornerRadii[3];
                    if (rx < maxRadius) {
                        ry = rx;
                        canvas.drawRoundRect(roundRectEndX - halfWidth, roundRectEndY - halfHeight, roundRectEndX, roundRectEndY, rx, ry, actualPaint);
                    }
                }
                break;
            }
            case Oval: {
                // Like a rectangle, the oval uses centerX and centerY as the top-left of its
                // bounds. It ignores scale and corner radii.
                RectF rectF = new RectF(container.centerX, container.centerY, container.centerX + container.width, container.centerY + container.height);
                canvas.drawOval(rectF, actualPaint);
                break;
            }
        }
    }

    /**
     * Returns false to pass the touch down to the views below, and true to consume it.
     */
    private boolean handleTouch(MotionEvent event) {
        if (this.highlights == null) return false;
        for (Highlight container : this.highlights) {
            // Only the first highlight in list order that contains the point is handled.
            if (isInsideHighlight(container, event.getX(), event.getY()) && !container.ignoreTouch) {
                if (container.view != null) {
                    if (container.clickable) {
                        // A clickable highlight with a view runs that view's click listener
                        // directly. If dismissOnClick is true, the overlay closes and the touch is
                        // consumed.
                        container.view.callOnClick();
                        if (this.highlightClickListener != null) {
                            this.highlightClickListener.onHighlightClick(container.view);
                        }
                        if (container.dismissOnClick) {
                            dismiss();
                            return true;
                        }
                    }
                }

                // Even for a hit, the touch-outside listener is asked with raw screen coordinates,
                // and a true answer dismisses the overlay.
                if (this.touchOutsideListener != null && this.touchOutsideListener.onTouchOutside(event.getRawX(), event.getRawY())) {
                    dismiss();
                    return true;
                }
                // not consumed, so the touch reaches the views below the highlight
                return false;
            }
        }

        // A touch outside every highlight is consumed, so the dimmed area blocks the content
        // below.
        return true;
    }

    /**
     * Tests against the highlight's bounding box, not its exact shape, in this view's own
     * coordinates.
     */
    protected boolean isInsideHighlight(Highlight container, float x, float y) {
        float left = 0;
        float top = 0;
        float offset = 0;
        if (container.shape == ShapeType.Circle) {
            left = container.centerX - container.width * 0.5f;
            top = container.centerY - container.height * 0.5f;
        } else {
            left = container.centerX;
            top = container.centerY;
        }

        // Small highlights get a larger hit box. Example: a 20×20 highlight at (100,100) in a 1080
        // px wide overlay has (20+20)/1080 ≈ 0.037 < 0.1, so the offset is 20 and the box spans 80
        // to 120 on both axes.
        if (getWidth() > 0 && (container.width + container.height) / getWidth() < 0.1f) {
            offset = (container.width + container.height) * 0.5f;
        }
        left -= offset;
        top -= offset;
        float right = left + container.width + offset;
        float bottom = top + container.height + offset;
        return (left <= x && right >= x && top <= y && bottom >= y);
    }

    protected int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.625 gives 26.75, which becomes 26.
        return (int) (dp * scale + 0.5f);
    }

    private void clearHighlights() {
        if (this.highlights != null) {
            this.highlights.clear();
        }
    }
}
