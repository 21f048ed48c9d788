/*
 * Draws a movable, pinch-resizable detection frame over an image area, built from two nine-patch
 * pieces that sit at the frame's top and bottom edges and stretch to its width. setImageRect must
 * come first: it stores the image bounds, centres the frame and builds upperRect and lowerRect
 * through updateFrameRects, which every later drag or pinch calls again. A gesture that starts
 * inside the frame either drags it with one finger or scales it with two, and each event ends with
 * invalidate so onDraw paints the new rectangles. getDetectRect and getFormatIdentifyRect report
 * the frame relative to the image, first in pixels and then as fractions of the image size.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calvinia.muscle.editor.R;

public class DetectFrameView extends SpotlightOverlayView {

    /**
     * Image bounds in view coordinates. This stays null until setImageRect runs, and
     * updateFrameRects, getDetectRect and getFormatIdentifyRect all dereference it.
     */
    private RectF imageRect;
    /**
     * Frame centre, moved by onDrag. Only the rectangles are clamped to the image, not this point.
     */
    private final PointF center = new PointF(0, 0);
    /**
     * Top piece of the frame. Its height is always width / frameAspect, and lowerRect is its
     * mirror at the frame's bottom edge.
     */
    private final RectF upperRect = new RectF();
    private final RectF lowerRect = new RectF();
    /**
     * Scratch points reused for touch positions so no objects are allocated per event.
     */
    private final PointF firstPoint = new PointF();
    private final PointF secondPoint = new PointF();

    private NinePatch upperFrame;
    private NinePatch lowerFrame;

    private TextView btnDetect;
    private TextView tipText;

    /**
     * Width-to-height ratio of the whole frame: 1 for faces and 0.7 for bodies.
     */
    private float frameRatio = 1f;
    /**
     * Multiplier on the base frame size. onPinch keeps it at 0.1 or more, and updateFrameRects
     * lowers it when the frame would outgrow the image.
     */
    private float scale = 1f;
    /**
     * Width-to-height ratio of the upper piece's bitmap. It keeps both pieces' heights in
     * proportion to the frame width.
     */
    private float frameAspect = 0.5f;
    private boolean scaling;
    private boolean dragging;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Finger distance at the previous pinch step. ACTION_POINTER_DOWN seeds it so the first move
     * has a baseline.
     */
    private float lastPinchDistance;

    /**
     * True only while the current gesture began inside the frame. ACTION_MOVE is ignored
     * otherwise.
     */
    private boolean touchingFrame;

    public DetectFrameView(Activity activity, boolean isFace) {
        super(activity, R.layout.view_image_detect_control);
        initViews(isFace);
    }

    private void initViews(boolean isFace) {
        btnDetect = findViewById(R.id.tvBtnDetect);
        tipText = findViewById(R.id.tvDetectTip);
        loadFrameBitmaps(isFace);
        setClickable(true);
    }

    /**
     * Picks face or body artwork. Both pieces are decoded, but frameAspect is taken from the upper
     * bitmap only, so both pieces are assumed to share its proportions.
     */
    private DetectFrameView loadFrameBitmaps(boolean isFace) {
        if (isFace) {
            Bitmap faceFrameUp = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_up_np);
            Bitmap faceFrameDown = BitmapFactory.decodeResource(getResources(), R.drawable.face_frame_down_np);
            upperFrame = new NinePatch(faceFrameUp, faceFrameUp.getNinePatchChunk(), null);
            lowerFrame = new NinePatch(faceFrameDown, faceFrameDown.getNinePatchChunk(), null);
            // For example, a 200x100 bitmap gives frameAspect 2, so a frame 300px wide gets pieces
            // 150px tall.
            frameAspect = (float) faceFrameUp.getWidth() / faceFrameUp.getHeight();
            frameRatio = 1f;
        } else {
            Bitmap bodyFrameUp = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_up_np);
            Bitmap bodyFrameDown = BitmapFactory.decodeResource(getResources(), R.drawable.body_frame_down_np);
            upperFrame = new NinePatch(bodyFrameUp, bodyFrameUp.getNinePatchChunk(), null);
            lowerFrame = new NinePatch(bodyFrameDown, bodyFrameDown.getNinePatchChunk(), null);
            frameAspect = (float) bodyFrameUp.getWidth() / bodyFrameUp.getHeight();
            frameRatio = 0.7f;
        }
        return this;
    }

    /**
     * Scale changes additively by the relative change in finger distance. If the distance goes
     * from 100 to 110, deltaScale is 1.1 and scale goes from 1.0 to 1.1. Storing the new distance
     * makes each event apply only its own step.
     */
    private void onPinch(MotionEvent event) {
        firstPoint.set(event.getX(), event.getY());
        secondPoint.set(event.getX(1), event.getY(1));
        float pinchDistance = distance(firstPoint, secondPoint);
        float deltaScale = pinchDistance / lastPinchDistance;
        scale = Math.max(0.1f, scale + (deltaScale - 1f));
        lastPinchDistance = pinchDistance;
        updateFrameRects();
    }

    /**
     * Base size is 40% of the image along its limiting side, multiplied by scale and capped to the
     * image. The frame is then placed around the centre and shifted back inside the image bounds
     * without resizing it.
     */
    private void updateFrameRects() {
        float width;
        float height;
        // A 1000x500 image has ratio 2, which is above 0.7, so height is 200 and width is 140. A
        // 300x1000 image has ratio 0.3, so width is 120 and height is about 171.4.
        if (1f * imageRect.width() / imageRect.height() > frameRatio) {
            height = imageRect.height() * 0.4f;
            width = height * frameRatio;
        } else {
            width = imageRect.width() * 0.4f;
            height = width / frameRatio;
        }
        float baseWidth = width;
        float baseHeight = height;
        width *= scale;
        height *= scale;
        // The capped size is written back into scale. Without this, further pinching would keep
        // growing a value the frame can no longer show.
        if (width > imageRect.width()) {
            width = imageRect.width();
            height = width / frameRatio;
            scale = width / baseWidth;
        } else if (height > imageRect.height()) {
            height = imageRect.height();
            width = height * frameRatio;
            scale = height / baseHeight;
        }

        float left = center.x - width * 0.5f;
        float right = left + width;
        float top = center.y - height * 0.5f;
        float bottom = top + height;
        // Each axis is pushed back inside the image while keeping its size, so an edge-to-edge
        // frame stays pinned.
        if (left < imageRect.left) {
            left = imageRect.left;
            right = left + width;
        } else if (right > imageRect.right) {
            right = imageRect.right;
            left = right - width;
        }
        if (top < imageRect.top) {
            top = imageRect.top;
            bottom = top + height;
        } else if (bottom > imageRect.bottom) {
            bottom = imageRect.bottom;
            top = bottom - height;
        }
        // The upper piece hangs from the top and the lower piece rests on the bottom. If the frame
        // is shorter than the two pieces together, they overlap.
        upperRect.set(left, top, right, top + width / frameAspect);
        lowerRect.set(left, bottom - width / frameAspect, right, bottom);
    }

    /**
     * Frees both bitmaps and clears the fields, so onDraw stops drawing after detach.
     */
    private void recycleFrames() {
        if (upperFrame != null && upperFrame.getBitmap() != null && !upperFrame.getBitmap().isRecycled()) {
            upperFrame.getBitmap().recycle();
            upperFrame = null;
        }
        if (lowerFrame != null && lowerFrame.getBitmap() != null && !lowerFrame.getBitmap().isRecycled()) {
            lowerFrame.getBitmap().recycle();
            lowerFrame = null;
        }
    }

    /**
     * Needs setImageRect first. The result is relative to imageRect's top-left in view pixels. It
     * runs down to the lower piece's bottom, capped by the view size.
     */
    public Rect getDetectRect() {
        // Example: image at left 50 and top 100, upper piece at left 150 and top 200 with width
        // 140, lower bottom at 400. This gives a rect of (100, 100, 240, 300).
        int left = (int) Math.max(0, upperRect.left - imageRect.left);
        int top = (int) Math.max(0, upperRect.top - imageRect.top);
        int right = (int) Math.min(getWidth(), left + upperRect.width());
        int bottom = Math.min(getHeight(), (int) (lowerRect.bottom - imageRect.top));
        return new Rect(left, top, right, bottom);
    }

    /**
     * Divides the pixel rect by the image size. With a 1000x500 image, (100, 100, 240, 300)
     * becomes (0.1, 0.2, 0.24, 0.6).
     */
    public RectF getFormatIdentifyRect() {
        Rect rect = getDetectRect();
        float width = 1f * rect.width() / imageRect.width();
        float height = 1f * rect.height() / imageRect.height();
        float left = 1f * rect.left / imageRect.width();
        float top = 1f * rect.top / imageRect.height();
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleFrames();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only once setImageRect has run and while the upper bitmap has not been recycled.
        if (imageRect != null && upperFrame != null && upperFrame.getBitmap() != null && !upperFrame.getBitmap().isRecycled()) {
            upperFrame.draw(canvas, upperRect);
            lowerFrame.draw(canvas, lowerRect);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a press, a hit on the detect button fires its click listener directly and still feeds
        // the frame logic. A hit on a highlight is handed to the superclass instead. Returning
        // true keeps the rest of the gesture coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();
            if (hitButton(touchX, touchY)) {
                btnDetect.callOnClick();
            } else if (hitChild(touchX, touchY)) {
                return super.onTouchEvent(event);
            }
        }
        handleTouch(event);
        return true;
    }

    private boolean hitChild(float touchX, float touchY) {
        // highlights and isInsideHighlight come from SpotlightOverlayView.
        for (Highlight highlight : highlights) {
            if (isInsideHighlight(highlight, touchX, touchY)) {
                return true;
            }
        }
        return false;
    }

    public DetectFrameView setTipText(String tip) {
        tipText.setText(tip);
        return this;
    }

    /**
     * Each call re-centres the frame on the new image but keeps the current scale.
     */
    public DetectFrameView setImageRect(RectF imageRect) {
        this.imageRect = imageRect;
        center.set(imageRect.left + imageRect.width() * 0.5f, imageRect.top + imageRect.height() * 0.5f);
        updateFrameRects();
        return this;
    }

    private void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the frame turns off frame handling for the whole gesture.
                if (!inDetectRect(event.getX(), event.getY())) {
                    touchingFrame = false;
                    return;
                }
                firstPoint.set(event.getX(), event.getY());
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                scaling = false;
                dragging = false;
                touchingFrame = true;
                break;
            // A second finger sets the pinch baseline and clears dragging, so a drag in progress
            // can turn into a pinch. After that, one-finger moves no longer drag until the next
            // press.
            case MotionEvent.ACTION_POINTER_DOWN:
                firstPoint.set(event.getX(), event.getY());
                secondPoint.set(event.getX(1), event.getY(1));
                lastPinchDistance = distance(firstPoint, secondPoint);
                scaling = true;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchingFrame) {
                    return;
                }
                // Exactly one finger drags and exactly two fingers pinch. Moves with three or more
                // fingers are ignored.
                if (event.getPointerCount() == 1 && !scaling) {
                    dragging = true;
                    onDrag(event);
                } else if (event.getPointerCount() == 2 && !dragging) {
                    scaling = true;
                    onPinch(event);
                }
                break;
            default:
                break;
        }
        invalidate();
    }

    private void onDrag(MotionEvent event) {
        // Deltas are measured from the previous event, not from the press, so the frame follows
        // the finger step by step.
        float deltaX = event.getX() - lastTouchX;
        float deltaY = event.getY() - lastTouchY;
        center.set(center.x + deltaX, center.y + deltaY);
        updateFrameRects();
        lastTouchX = event.getX();
        lastTouchY = event.getY();
    }

    /**
     * Hit area runs from the upper piece's top to the lower piece's bottom, which covers the whole
     * frame.
     */
    private boolean inDetectRect(float touchX, float touchY) {
        return upperRect.left <= touchX && upperRect.right >= touchX
                && upperRect.top <= touchY && lowerRect.bottom >= touchY;
    }

    private float distance(PointF a, PointF b) {
        float deltaX = a.x - b.x;
        float deltaY = a.y - b.y;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Uses the button's layout bounds, which are in its parent's coordinates.
     */
    private boolean hitButton(float x, float y) {
        return btnDetect.getLeft() <= x && btnDetect.getRight() >= x
                && btnDetect.getTop() <= y && btnDetect.getBottom() >= y;
    }
}
