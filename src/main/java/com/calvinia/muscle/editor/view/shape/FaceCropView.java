/*
 * Keeps the band, the manual circles and the auto rects as content fractions, and maps them to
 * pixels through content, the fitted picture rect set by setSize or setAdjustRect. A size must be
 * set first: while content is empty nothing is drawn and every touch is refused. onTouchEvent
 * picks a drag mode on the down event with findDragMode, then applies each move step through
 * applyDrag, which keeps the band inside 0..1 and at least MIN_BAND wide. Manual circles are
 * placed by layoutManualCircles, which the add and canAdd methods both call, so those methods
 * change the circles as well as report. Panels hear of each gesture through the ControlListener
 * and read the result back through the getters.
 */
package com.calvinia.muscle.editor.view.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.calvinia.muscle.editor.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the free-stretch tool. Two lines mark the band that is stretched: horizontal lines
 * (top, bottom) when the stretch is vertical, vertical lines (left, right) otherwise. Up to three
 * manual circles protect areas from the stretch; auto circles frame the detected people. All
 * positions are fractions (0..1) of the content, the picture as shown, which is centred in the
 * view; manual radii are fractions of the content width.
 * Touches: a line moves that edge, the inside of a circle moves the circle, its rim resizes it,
 * the rest of the band moves the whole band. Touches elsewhere go through.
 */
public class FaceCropView extends View {

    /**
     * Panels name the three steps of a gesture in one of two ways; the view calls onTouchDown,
     * onTouchMove and onTouchUp, whose defaults pass on to the other names.
     */
    public interface ControlListener {
        /**
         * Overriding an onTouch method stops its forward, so the matching onControl method then
         * runs only if the override calls it.
         */
        default void onTouchDown() {
            onControlStart();
        }

        default void onTouchMove() {
            onControlMove();
        }

        default void onTouchUp() {
            onControlEnd();
        }

        default void onControlStart() {
        }

        default void onControlMove() {
        }

        default void onControlEnd() {
        }
    }

    /**
     * Cap applied by setManualCircles; the add methods lay out at most three circles.
     */
    private static final int MAX_MANUAL = 3;
    /**
     * Smallest band, as a content fraction, that line drags leave; a band set through
     * setLineNormalizeRectF is not held to it.
     */
    private static final float MIN_BAND = 0.05f;
    /**
     * The part a gesture holds, chosen on the down event and kept until up or cancel.
     */
    private static final int DRAG_NONE = 0, DRAG_LINE_START = 1, DRAG_LINE_END = 2, DRAG_BAND = 3,
            DRAG_CIRCLE = 4, DRAG_RADIUS = 5;

    /**
     * Sizes from setSize; getWidth and getHeight are 0 before layout, so viewWidth() and
     * viewHeight() fall back to these until then.
     */
    private int viewWidth, viewHeight;
    /**
     * Pixel rect of the picture as shown, starting empty.
     */
    private final RectF content = new RectF();
    /**
     * In vertical mode only top and bottom are read and written, otherwise only left and right.
     */
    private final RectF band = new RectF(0.3f, 0.55f, 0.7f, 0.85f);
    /**
     * Index i of the centres goes with index i of the radii; the two lists are always cleared and
     * filled together, so they keep the same length.
     */
    private final List<PointF> manualCenters = new ArrayList<>();
    private final List<Float> manualRadii = new ArrayList<>();
    private RectF[] autoRects;
    private boolean vertical = true;
    private boolean autoOn;
    private boolean showAutoCircle;
    /**
     * With this on, the auto circles show for the length of a touch even when showAutoCircle is
     * off.
     */
    private boolean showAutoCircleWhenTouch = true;
    private boolean showLine = true;
    private boolean showManualCircle = true;
    private boolean manualActive = true;
    private boolean stretching;
    private boolean touching;
    private ControlListener controlListener;

    private int dragMode = DRAG_NONE;
    /**
     * Index into the manual lists of the circle being moved or resized; read only in DRAG_CIRCLE
     * and DRAG_RADIUS.
     */
    private int dragCircle = -1;
    /**
     * Position of the previous event, so each move applies only the step since then.
     */
    private float lastX, lastY;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint autoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A line is hit within this distance, a circle's rim within half of it, and the content's hit
     * area is widened by it.
     */
    private final float touchSlop = ScreenUtils.dpToPx(20f);
    /**
     * Smallest circle radius in pixels, both when laying out new circles and when dragging a rim.
     */
    private final float minRadiusPx = ScreenUtils.dpToPx(18f);

    public FaceCropView(Context context) {
        super(context);
        float stroke = ScreenUtils.dpToPx(1.5f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(stroke);
        linePaint.setColor(Color.WHITE);
        // Dashes five stroke widths long with gaps of three, e.g. a 1.5dp stroke gives 7.5dp
        // dashes.
        linePaint.setPathEffect(new DashPathEffect(new float[]{stroke * 5, stroke * 3}, 0));
        bandPaint.setColor(Color.parseColor("#265272FD"));
        handlePaint.setColor(Color.parseColor("#5272FD"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(stroke);
        circlePaint.setColor(Color.WHITE);
        autoPaint.setStyle(Paint.Style.STROKE);
        autoPaint.setStrokeWidth(stroke);
        autoPaint.setColor(Color.parseColor("#5272FD"));
    }

    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * View size and the size of the picture; the content is the picture fitted into the view.
     */
    public void setSize(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The view size is stored before this check; with any size at zero or below the content
        // keeps its old rect.
        if (viewWidth <= 0 || viewHeight <= 0 || renderWidth <= 0 || renderHeight <= 0) {
            return;
        }
        // Fit-inside scale, the smaller ratio, keeps the whole picture visible; e.g. a 1080x1920
        // view and a 1000x1000 picture give min(1.08, 1.92) = 1.08 and content 1080x1080.
        float scale = Math.min(viewWidth / (float) renderWidth, viewHeight / (float) renderHeight);
        setContentSize(renderWidth * scale, renderHeight * scale);
    }

    public void setSizes(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        setSize(viewWidth, viewHeight, renderWidth, renderHeight);
    }

    private void setContentSize(float width, float height) {
        // Centres the content in the view, using the laid-out size when there is one.
        float left = (viewWidth() - width) / 2f, top = (viewHeight() - height) / 2f;
        content.set(left, top, left + width, top + height);
        invalidate();
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : viewWidth;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : viewHeight;
    }

    /**
     * The content after a stretch: width and height in pixels, and the band within it.
     */
    public void setAdjustRect(float width, float height, RectF bandRect) {
        // The content is re-centred at the new size; the band is kept unless a new one is given.
        setContentSize(width, height);
        if (bandRect != null) {
            setLineNormalizeRectF(bandRect);
        }
    }

    /**
     * Width and height of the content in pixels.
     */
    public float[] getNormalizeSize() {
        return new float[]{content.width(), content.height()};
    }

    public void setLineNormalizeRectF(RectF rect) {
        // sort swaps reversed edges so top <= bottom and left <= right, which the hit test and the
        // clamps in applyDrag rely on.
        band.set(rect);
        band.sort();
        invalidate();
    }

    public RectF getLineNormalizeRectF() {
        // A copy, so a caller that changes it does not move the band.
        return new RectF(band);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        invalidate();
    }

    /**
     * Whether the content is a photo (true) or a video frame (false); both are drawn alike.
     */
    public void setImage(boolean image) {
    }

    public void setAutoOn(boolean autoOn) {
        this.autoOn = autoOn;
        invalidate();
    }

    public void setShowAutoCircle(boolean show) {
        showAutoCircle = show;
        invalidate();
    }

    public void setShowAutoCircleWhenTouch(boolean show) {
        showAutoCircleWhenTouch = show;
        invalidate();
    }

    public void setShowLine(boolean show) {
        showLine = show;
        invalidate();
    }

    public void hideLine() {
        setShowLine(false);
    }

    public void setShowManualCircle(boolean show) {
        showManualCircle = show;
        invalidate();
    }

    /**
     * Inactive, the manual circles are dropped (they are kept by the caller) and cannot be touched.
     */
    public void setManualActive(boolean active) {
        manualActive = active;
        if (!active) {
            // Clearing here drops the view's circles; a panel that turns them back on must pass
            // them in again with setManualCircles.
            clearManualCircles(true);
        }
    }

    /**
     * The photo panel sets this while the stretch itself is dragged on the seek bar (true) and
     * clears it on release; meanwhile the lines and circles hold still and touches go through.
     */
    public void setStretching(boolean stretching) {
        // No redraw is asked for, since onDraw does not read this; onTouchEvent returns false
        // while it is set.
        this.stretching = stretching;
    }

    /**
     * Detected people as fractions of the content; null for none.
     */
    public void setAutoCircleRectFs(RectF[] rects) {
        // The array is kept as given, not copied.
        autoRects = rects;
        invalidate();
    }

    /**
     * Indexes of the detected people lying wholly inside the band.
     */
    public List<Integer> getAutoFaceIndexs() {
        List<Integer> indexes = new ArrayList<>();
        if (autoRects == null) {
            return indexes;
        }
        // Only the band's axis limits the test; across it the area spans the whole content, so a
        // person need only fit between the two lines.
        RectF area = vertical ? new RectF(0f, band.top, 1f, band.bottom) : new RectF(band.left, 0f, band.right, 1f);
        for (int i = 0; i < autoRects.length; i++) {
            RectF r = autoRects[i];
            // Containment counts touching edges as inside; null entries are skipped but keep their
            // index.
            if (r != null && area.left <= r.left && area.right >= r.right && area.top <= r.top && area.bottom >= r.bottom) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public boolean hasFaceInArea() {
        return !getAutoFaceIndexs().isEmpty();
    }

    // ---------------- manual circles

    public void setManualCircles(List<PointF> centers, List<Float> radii) {
        manualCenters.clear();
        manualRadii.clear();
        // Takes the shorter list and at most MAX_MANUAL entries, so extras in either list are
        // dropped; a null list leaves no circles.
        int count = centers == null || radii == null ? 0 : Math.min(centers.size(), radii.size());
        for (int i = 0; i < count && i < MAX_MANUAL; i++) {
            // Centres are copied, so later edits to the caller's points do not move the circles.
            manualCenters.add(new PointF(centers.get(i).x, centers.get(i).y));
            manualRadii.add(radii.get(i));
        }
        invalidate();
    }

    public List<PointF> getManualCenters() {
        List<PointF> list = new ArrayList<>();
        for (PointF p : manualCenters) {
            list.add(new PointF(p.x, p.y));
        }
        return list;
    }

    public List<Float> getManualRadiis() {
        return new ArrayList<>(manualRadii);
    }

    /**
     * The redraw flag lets a caller clear quietly while more changes follow.
     */
    public void clearManualCircles(boolean redraw) {
        manualCenters.clear();
        manualRadii.clear();
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Ends the flash of the auto circles and any gesture in progress.
     */
    public void clearCircles() {
        showAutoCircle = false;
        touching = false;
        dragMode = DRAG_NONE;
        invalidate();
    }

    public void resetView() {
        // Same defaults as the field initializers; vertical, autoOn, stretching,
        // showAutoCircleWhenTouch and the content rect keep their values.
        band.set(0.3f, 0.55f, 0.7f, 0.85f);
        clearManualCircles(false);
        autoRects = null;
        showAutoCircle = false;
        showLine = true;
        showManualCircle = true;
        manualActive = true;
        touching = false;
        dragMode = DRAG_NONE;
        invalidate();
    }

    /**
     * Lays out count circles side by side along the band, each as large as the band and its share
     * of the length allow. Returns false, changing nothing, when the circles would be too small.
     */
    private boolean layoutManualCircles(int count) {
        if (content.isEmpty()) {
            return false;
        }
        // Band edges in pixels; across the band's axis it spans the whole content.
        float bandLeft = vertical ? content.left : content.left + band.left * content.width();
        float bandRight = vertical ? content.right : content.left + band.right * content.width();
        float bandTop = vertical ? content.top + band.top * content.height() : content.top;
        float bandBottom = vertical ? content.top + band.bottom * content.height() : content.bottom;
        float along = vertical ? bandRight - bandLeft : bandBottom - bandTop;
        float across = vertical ? bandBottom - bandTop : bandRight - bandLeft;
        // Each circle gets 40% of the band's thickness or of its share of the length, whichever is
        // smaller; e.g. a 900px-long, 300px-thick band with two circles gives min(120, 180) =
        // 120px.
        float radius = Math.min(across * 0.4f, along / count * 0.4f);
        if (radius < minRadiusPx) {
            return false;
        }
        manualCenters.clear();
        manualRadii.clear();
        for (int i = 0; i < count; i++) {
            // Centres sit at (i+1)/(count+1) of the length, evenly spaced with equal margins, e.g.
            // 1/3 and 2/3 for two circles.
            float t = (i + 1f) / (count + 1f);
            float x = vertical ? bandLeft + along * t : (bandLeft + bandRight) / 2f;
            float y = vertical ? (bandTop + bandBottom) / 2f : bandTop + along * t;
            // Stored as content fractions, the radius as a fraction of the width, matching how
            // onDraw and findDragMode scale them back.
            manualCenters.add(new PointF((x - content.left) / content.width(), (y - content.top) / content.height()));
            manualRadii.add(radius / content.width());
        }
        // Any successful layout replaces all earlier circles and makes them touchable again.
        manualActive = true;
        invalidate();
        return true;
    }

    public boolean addManualCircleOne() {
        return layoutManualCircles(1);
    }

    public boolean addManualCircleTwo() {
        // A second circle is only offered after exactly one; the layout then respaces both, so any
        // move or resize of the first is lost.
        return manualCenters.size() == 1 && layoutManualCircles(2);
    }

    public boolean addManualCircleThree() {
        return manualCenters.size() == 2 && layoutManualCircles(3);
    }

    public boolean canAddCircle() {
        // This lays the circle out when it succeeds, just as addManualCircleOne does.
        return addManualCircleOne();
    }

    public boolean canAddSecondCircle() {
        return addManualCircleTwo();
    }

    public boolean canAddThirdCircle() {
        return addManualCircleThree();
    }

    // ---------------- drawing

    private float toX(float fx) {
        return content.left + fx * content.width();
    }

    private float toY(float fy) {
        return content.top + fy * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (content.isEmpty()) {
            return;
        }
        if (showLine) {
            // Handle dots sit at the middle of each line.
            float handle = ScreenUtils.dpToPx(5f);
            if (vertical) {
                float top = toY(band.top), bottom = toY(band.bottom);
                canvas.drawRect(content.left, top, content.right, bottom, bandPaint);
                canvas.drawLine(content.left, top, content.right, top, linePaint);
                canvas.drawLine(content.left, bottom, content.right, bottom, linePaint);
                canvas.drawCircle(content.centerX(), top, handle, handlePaint);
                canvas.drawCircle(content.centerX(), bottom, handle, handlePaint);
            } else {
                float left = toX(band.left), right = toX(band.right);
                canvas.drawRect(left, content.top, right, content.bottom, bandPaint);
                canvas.drawLine(left, content.top, left, content.bottom, linePaint);
                canvas.drawLine(right, content.top, right, content.bottom, linePaint);
                canvas.drawCircle(left, content.centerY(), handle, handlePaint);
                canvas.drawCircle(right, content.centerY(), handle, handlePaint);
            }
        }
        if (showManualCircle) {
            for (int i = 0; i < manualCenters.size(); i++) {
                PointF c = manualCenters.get(i);
                canvas.drawCircle(toX(c.x), toY(c.y), manualRadii.get(i) * content.width(), circlePaint);
            }
        }
        // Auto circles show when flashed on, or during a touch if showAutoCircleWhenTouch allows
        // it, and only while autoOn is set.
        boolean showAuto = showAutoCircle || (touching && showAutoCircleWhenTouch);
        if (autoOn && showAuto && autoRects != null) {
            RectF oval = new RectF();
            for (RectF r : autoRects) {
                if (r == null) continue;
                // Each auto rect is drawn as the oval inscribed in it.
                oval.set(toX(r.left), toY(r.top), toX(r.right), toY(r.bottom));
                canvas.drawOval(oval, autoPaint);
            }
        }
    }

    // ---------------- touch

    private int findDragMode(float x, float y) {
        // Circles are tested before the band, last added first, so a circle over a line takes the
        // touch; the rim test comes first so a touch near the edge resizes rather than moves.
        if (manualActive && showManualCircle) {
            for (int i = manualCenters.size() - 1; i >= 0; i--) {
                PointF c = manualCenters.get(i);
                float r = manualRadii.get(i) * content.width();
                float d = (float) Math.hypot(x - toX(c.x), y - toY(c.y));
                if (Math.abs(d - r) < touchSlop / 2f) {
                    dragCircle = i;
                    return DRAG_RADIUS;
                }
                if (d < r) {
                    dragCircle = i;
                    return DRAG_CIRCLE;
                }
            }
        }
        RectF reach = new RectF(content);
        // Widens the hit area by the slop so a line on the content edge can still be grabbed from
        // just outside.
        reach.inset(-touchSlop, -touchSlop);
        if (!reach.contains(x, y)) {
            return DRAG_NONE;
        }
        float start = vertical ? toY(band.top) : toX(band.left);
        float end = vertical ? toY(band.bottom) : toX(band.right);
        float pos = vertical ? y : x;
        // When both lines are in reach the nearer wins, ties going to the start; e.g. with a 60px
        // slop, start at 500 and end at 540, a touch at 525 is 25 from the start and 15 from the
        // end, so the end line is taken.
        if (Math.abs(pos - start) < touchSlop && Math.abs(pos - start) <= Math.abs(pos - end)) {
            return DRAG_LINE_START;
        }
        if (Math.abs(pos - end) < touchSlop) {
            return DRAG_LINE_END;
        }
        // Strictly between the lines and near neither, the touch moves the whole band.
        if (pos > start && pos < end) {
            return DRAG_BAND;
        }
        return DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stretching || content.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = findDragMode(x, y);
                if (dragMode == DRAG_NONE) {
                    // Returning false on the down event means the rest of this gesture is not
                    // delivered here, so it goes through to views beneath.
                    return false;
                }
                // touching lets onDraw show the auto circles while the finger is down.
                touching = true;
                lastX = x;
                lastY = y;
                invalidate();
                if (controlListener != null) {
                    controlListener.onTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                applyDrag(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                if (controlListener != null) {
                    controlListener.onTouchMove();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                dragMode = DRAG_NONE;
                touching = false;
                invalidate();
                if (controlListener != null) {
                    controlListener.onTouchUp();
                }
                return true;
        }
        // Other actions, such as a second finger, are taken without effect.
        return true;
    }

    private void applyDrag(float x, float y) {
        // Steps become content fractions so the band and centres follow the finger at any content
        // size.
        float dx = (x - lastX) / content.width();
        float dy = (y - lastY) / content.height();
        float d = vertical ? dy : dx;
        float start = vertical ? band.top : band.left;
        float end = vertical ? band.bottom : band.right;
        switch (dragMode) {
            case DRAG_LINE_START:
                // The start line stays within 0 and MIN_BAND short of the end; e.g. with the end
                // at 0.85, a start at 0.78 dragged by +0.1 is held at 0.80.
                start = Math.max(0f, Math.min(end - MIN_BAND, start + d));
                break;
            case DRAG_LINE_END:
                end = Math.min(1f, Math.max(start + MIN_BAND, end + d));
                break;
            case DRAG_BAND:
                // The step is clamped so neither edge leaves 0..1 and the band keeps its width.
                d = Math.max(-start, Math.min(1f - end, d));
                start += d;
                end += d;
                break;
            case DRAG_CIRCLE: {
                PointF c = manualCenters.get(dragCircle);
                // Centres are clamped to the content but radii are not, so a circle may reach past
                // the edge.
                c.set(Math.max(0f, Math.min(1f, c.x + dx)), Math.max(0f, Math.min(1f, c.y + dy)));
                // Circle drags return here so the band write-back below is skipped.
                return;
            }
            case DRAG_RADIUS: {
                PointF c = manualCenters.get(dragCircle);
                float r = (float) Math.hypot(x - toX(c.x), y - toY(c.y));
                // The rim follows the finger's distance from the centre, never below minRadiusPx,
                // stored as a fraction of the content width.
                manualRadii.set(dragCircle, Math.max(minRadiusPx, r) / content.width());
                return;
            }
        }
        // Only the edges of the active axis are written back; the other pair keeps its values.
        if (vertical) {
            band.top = start;
            band.bottom = end;
        } else {
            band.left = start;
            band.right = end;
        }
    }
}
