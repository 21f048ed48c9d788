/*
 * Tracks pan and pinch-zoom of content laid out centered in a view. The user transform is kept in
 * imageMatrix, and mappedPoints holds the four content corners after mapping. setLayout must run
 * first to fix the content size, centering offsets and basePoints. Touch handlers then add damped
 * translations and clamped scales, and fitToView or the two animate methods drive imageMatrix
 * through ValueAnimator frames. Mapping methods also pass the corners through the edit matrices
 * held by the shared MatrixPool, and mapPointsWithPool refits displayMatrix from the result;
 * getDisplayScale, isAtOriginalScale and the fit animation read that matrix. The settled flag
 * links touch and animation: every move clears it and freezes a running fit, while
 * TransformListener hears of touch start, pointer counts, matrix changes and settling.
 */
package com.calvinia.muscle.editor.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.core.util.Consumer;

import com.calvinia.muscle.editor.model.image.MatrixPool;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;

import java.util.Arrays;
import java.util.List;

public class ImageMatrixController {
    private int contentWidth;
    private int contentHeight;
    /**
     * Rest position of the content's top-left corner in view coordinates, (view size − content
     * size)/2, which is negative when the content is larger than the view.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Half the view size; drags are limited so that the mapped edges do not cross this point.
     */
    private float viewCenterX;
    private float viewCenterY;

    public int viewWidth;
    public int viewHeight;

    /**
     * Corners of the rest content rectangle as x,y pairs in the order top-left, top-right,
     * bottom-right, bottom-left, so index 0/1 give left/top, 2 gives right and 5 gives bottom. It
     * is null until setLayout or an animate method builds it, which is what hasImage tests.
     */
    private float[] basePoints;
    /**
     * Last mapped corners; most mapping methods replace this array and return it directly, so a
     * returned array is superseded by the next mapping call.
     */
    private float[] mappedPoints;
    private final Matrix inverseImageMatrix = new Matrix();
    /**
     * Maps the rest content onto the last pool-mapped rectangle. Only fitDisplayMatrix writes it,
     * so its scale lags until getMappedPoints or mapPointsWithPool runs again.
     */
    private final Matrix displayMatrix = new Matrix();
    private final Matrix inverseDisplayMatrix = new Matrix();
    /**
     * User pan/zoom, applied to basePoints before any pool matrix.
     */
    private Matrix imageMatrix = new Matrix();
    private boolean clampEdges = false;

    private PointF lastTouch = new PointF();
    private TransformListener listener;
    /**
     * Finger distance from the previous two-pointer event. Zero or negative means there was no
     * previous pinch frame, which makes the next move skip scaling so the zoom does not jump.
     */
    private float lastPinchSpan;

    private float lastTranslateX = 0;
    private float lastTranslateY = 0;
    /**
     * Total translation the fit animation must add, computed by fitToView along with startScale
     * (the display scale when the fit began) and targetScale.
     */
    private float fitDx = 0;
    private float fitDy = 0;
    private float startScale = 0;
    private float targetScale = 0;
    /**
     * True while a fit animation may run; onTouchMove and the animate methods clear it, and the
     * update listener then pauses the animator on its next frame.
     */
    private boolean settled = true;
    private boolean touchEnabled = true;
    /**
     * No method here changes it, so pool matrices are applied wherever this flag is checked.
     */
    private boolean usePoolMatrices = true;
    private boolean singleTouchEnabled = true;
    private boolean pinchEnabled = true;
    public boolean animating;

    public Size getScaledSize() {
        return new Size(getScaledContentWidth(), getScaledHeight());
    }

    public int getScaledContentWidth() {
        return (int) (contentWidth * getPoolScaleX());
    }

    public int getScaledHeight() {
        return (int) (contentHeight * getPoolScaleY());
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Reads displayMatrix, so the answer reflects the last getMappedPoints call; the 0.0005
     * tolerance absorbs float drift.
     */
    public boolean isAtOriginalScale() {
        float[] mValues = new float[9];
        getDisplayMatrix().getValues(mValues);
        return Math.abs(mValues[Matrix.MSCALE_Y] - 1.0) < 0.0005;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public RectF getContentRect() {
        return new RectF(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
    }

    /**
     * Inverts into one shared instance, so callers must copy the result before the next call. If
     * the display matrix is singular, Matrix.invert leaves the previous inverse in place.
     */
    public Matrix getInverseDisplayMatrix() {
        getDisplayMatrix().invert(inverseDisplayMatrix);
        return inverseDisplayMatrix;
    }

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    /**
     * Clearing settled makes a running fit animation pause on its next frame, and onSettled fires
     * at once. The corners are re-mapped from basePoints under an identity imageMatrix, without
     * pool matrices, and the method always returns true.
     */
    public boolean stopAndReset() {
        settled = false;
        if(listener != null) {
            listener.onSettled();
        }
        if (basePoints != null) {
            imageMatrix.reset();
            mappedPoints = basePoints.clone();
            imageMatrix.mapPoints(mappedPoints);
        }
        return true;
    }

    /**
     * fitToView reassigns this each run, so the listeners added in startFitAnimation go onto a
     * fresh animator instead of piling up.
     */
    private ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
    private Animator.AnimatorListener animationEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
            if(listener != null && settled) {
                listener.onSettled();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    private ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float rawValue = (float) animation.getAnimatedValue();
            if(animator.isPaused()) {
                return;
            }
            // A touch that cleared settled freezes the animation where it is rather than fighting
            // the finger.
            if (!settled) {
                animator.pause();
                return;
            }
            // Animated values run from 0 to 100, so value is the eased fraction. dx and dy are the
            // cumulative shift wanted by now, and only the difference from the last frame is
            // posted, so the total equals fitDx,fitDy when value reaches 1.
            float value = rawValue / 100f;
            float dx = fitDx * value;
            float dy = fitDy * value;
            float dx2 = dx - lastTranslateX;
            float dy2 = dy - lastTranslateY;
            imageMatrix.postTranslate(dx2, dy2);
            if(targetScale > 1) {
                // scale is the cumulative zoom wanted, and displayScale/startScale is the zoom
                // already applied as recorded in displayMatrix, so dividing leaves this frame's
                // step. Example: targetScale 2 at value 0.5 gives 1.5; if displayScale is 1.2
                // times startScale, the step is 1.25.
                float scale = 1 + (targetScale - 1) * value;
                float displayScale = getDisplayScale();
                scale /= (displayScale / startScale);
                // The pivot follows the translation made so far, so the zoom stays anchored to the
                // shifted touch point.
                imageMatrix.postScale(scale, scale, lastTouch.x + dx, lastTouch.y + dy);
            }
            mappedPoints = basePoints.clone();
            imageMatrix.mapPoints(mappedPoints);
            if (listener != null) {
                listener.onMatrixChanged();
            }
            lastTranslateX = dx;
            lastTranslateY = dy;
        }
    };

    /**
     * Called by fitToView after fitDx, fitDy and targetScale are set.
     */
    private void startFitAnimation() {
        settled = true;
        // With nothing to move or zoom, settling is reported at once and no animation starts.
        if (fitDx == 0 && fitDy == 0 && !(targetScale > 1)) {
            if(listener != null) {
                listener.onSettled();
            }
            return;
        }
        animator.setDuration(500);
        lastTranslateX = 0;
        lastTranslateY = 0;
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animationUpdateListener);
        animator.start();
        animator.addListener(animationEndListener);
    }

    public void setClampEdges(boolean clampEdges) {
        this.clampEdges = clampEdges;
    }

    public void setLayoutSize(int viewWidth, int viewHeight, int width, int height) {
        setLayout(viewWidth, viewHeight, width, height, false);
    }

    /**
     * Ignored once basePoints exist, unless forceLayout is true. Example: a 1080x1920 view with
     * 1000x800 content gives offsets 40 and 560. imageMatrix is reset, so any user zoom is
     * dropped.
     */
    public void setLayout(int viewWidth, int viewHeight, int width, int height, boolean forceLayout) {
        if (hasImage() && !forceLayout) {
            return;
        }
        this.contentWidth = width;
        this.contentHeight = height;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.offsetX = (viewWidth - width) / 2f;
        this.offsetY = (viewHeight - height) / 2f;
        viewCenterX = viewWidth / 2f;
        viewCenterY = viewHeight / 2f;
        imageMatrix.reset();
        basePoints = new float[]{
                offsetX, offsetY,
                offsetX + width, offsetY,
                offsetX + width, offsetY + height,
                offsetX, offsetY + height
        };
        mappedPoints = basePoints.clone();
    }

    public boolean hasImage() {
        return basePoints != null;
    }

    public Matrix getInverseImageMatrix() {
        imageMatrix.invert(inverseImageMatrix);
        return inverseImageMatrix;
    }

    public Matrix getImageMatrix() {
        return imageMatrix;
    }

    public float[] getMappedPoints() {
        return mapPointsWithPool(true);
    }

    /**
     * Unlike getMappedPoints, this maps a width×height rectangle centered in the view through
     * imageMatrix alone, with no pool matrices, and returns a new array.
     */
    public float[] getCenteredPoints(int width, int height) {
        float dx = (viewWidth - width) / 2f;
        float dy = (viewHeight - height) / 2f;
        float[] result = new float[]{
                dx, dy,
                dx + width, dy,
                dx + width, dy + height,
                dx, dy + height
        };
        imageMatrix.mapPoints(result);
        return result;
    }

    /**
     * Multiplies each pool edit matrix in by preConcat, starting from identity, and reads the
     * MSCALE_Y entry (index 4); with an empty or absent list the result is 1.
     */
    public float getPoolScaleY() {
        Matrix totalMatrix = new Matrix();

        List<RoundBaseInfo.EditMatrix> editMatrices = usePoolMatrices ?
                MatrixPool.getInstance().getMatrixList() : null;
        if (editMatrices != null) {
            for (RoundBaseInfo.EditMatrix editMatrix : editMatrices) {
                totalMatrix.preConcat(editMatrix.matrix);
            }
        }

        float[] m = new float[9];
        totalMatrix.getValues(m);
        return m[4];
    }

    /**
     * Same product as getPoolScaleY, but reads MSCALE_X (index 0).
     */
    public float getPoolScaleX() {
        Matrix totalMatrix = new Matrix();

        List<RoundBaseInfo.EditMatrix> editMatrices = usePoolMatrices ?
                MatrixPool.getInstance().getMatrixList() : null;
        if (editMatrices != null) {
            for (RoundBaseInfo.EditMatrix editMatrix : editMatrices) {
                totalMatrix.preConcat(editMatrix.matrix);
            }
        }

        float[] m = new float[9];
        totalMatrix.getValues(m);
        return m[0];
    }

    /**
     * Equals offsetX + contentWidth/2, which is viewWidth/2 after setLayout; it serves as the
     * pivot and origin for displayMatrix.
     */
    private float getContentCenterX() {
        return (contentWidth + offsetX * 2) / 2f;
    }

    private float getContentCenterY() {
        return (contentHeight + offsetY * 2) / 2f;
    }

    /**
     * Offset that would center the content at its pool-scaled size; e.g. a view 1080 wide with a
     * scaled width of 2000 gives −460.
     */
    public float getCenterOffsetX() {
        return (viewWidth - getScaledContentWidth()) / 2f;
    }

    public float getCenterOffsetY() {
        return (viewHeight - getScaledHeight()) / 2f;
    }

    public float getDisplayScale() {
        float[] mValues = new float[9];
        getDisplayMatrix().getValues(mValues);
        return mValues[Matrix.MSCALE_Y];
    }

    /**
     * Replaces lastTouch with a new PointF, the anchor the next move measures from.
     */
    public void onTouchDown(MotionEvent event) {
        lastTouch = new PointF(event.getX(), event.getY());
        if(listener != null) {
            listener.onTouchStart();
        }
    }

    /**
     * Ignored unless exactly two pointers are down and pinch is on. It stores the span and
     * midpoint so the first two-finger move neither jumps nor zooms from a stale distance.
     */
    public void onTwoPointerDown(MotionEvent event) {
        if (event.getPointerCount() != 2 || !pinchEnabled) {
            return;
        }
        lastPinchSpan = GeometryUtils.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        if (lastTouch != null && event.getPointerCount() == 2) {
            lastTouch.set((event.getX() + event.getX(1)) / 2f, (event.getY() + event.getY(1)) / 2f);
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * settled is cleared before any early return, so even a disabled or ignored move freezes a
     * running fit animation.
     */
    public void onTouchMove(MotionEvent event) {
        settled = false;
        if (!touchEnabled) {
            return;
        }
        // The listener hears the pointer count before any filtering, including counts above two
        // that are otherwise ignored.
        if (listener != null) {
            listener.onPointerCountChanged(event.getPointerCount());
        }
        if (event.getPointerCount() > 2) {
            return;
        }
        if (event.getPointerCount() == 2 && !pinchEnabled) {
            // Dropping the span means a pinch re-enabled later takes its ratio from a fresh frame.
            lastPinchSpan = 0f;
            return;
        }
        if (event.getPointerCount() == 1 && !singleTouchEnabled) {
            return;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        float span = -1f;
        if (event.getPointerCount() == 2) {
            touchX = (event.getX() + event.getX(1)) / 2f;
            touchY = (event.getY() + event.getY(1)) / 2f;
            span = GeometryUtils.distance(event.getX(), event.getY(), event.getX(1), event.getY(1));
        }
        // dx and dy are measured from the previous midpoint or finger, then damped and limited by
        // computeBoundsOffset.
        float dx = touchX - lastTouch.x;
        float dy = touchY - lastTouch.y;
        float[] bounds = computeBoundsOffset(dx, dy);
        dx = bounds[0];
        dy = bounds[1];
        // Pool matrices are applied after imageMatrix, so a screen drag is divided by the pool
        // scale; e.g. a pool scale of 2 turns a 20px drag into a 10-unit shift.
        imageMatrix.postTranslate(dx / getPoolScaleX(), dy / getPoolScaleY());
        mappedPoints = new float[9];
        if (span > 0 && lastPinchSpan > 0) {
            // Example: at a current zoom of 8, a ratio of 1.5 would give 12, so the ratio becomes
            // 1.25. The pivot is the current midpoint.
            float ratio = span / lastPinchSpan;
            float[] mValues = new float[9];
            imageMatrix.getValues(mValues);
            // Keep the zoom between 0.5x and 10x
            if (mValues[Matrix.MSCALE_Y] * ratio > 10f) {
                ratio = 10f / mValues[Matrix.MSCALE_Y];
            }
            if (mValues[Matrix.MSCALE_Y] * ratio < 0.5f) {
                ratio = 0.5f / mValues[Matrix.MSCALE_Y];
            }
            imageMatrix.postScale(ratio, ratio, touchX, touchY);
        }
        mappedPoints = basePoints.clone();
        imageMatrix.mapPoints(mappedPoints);
        lastTouch.set(touchX, touchY);
        // A one-finger move stores −1 here, so no pinch ratio is taken against it.
        lastPinchSpan = span;
    }

    /**
     * Takes a proposed drag and returns the shift to apply. First, an edge that would cross the
     * view center is stopped on it: right 600, center 540 and offsetX −100 give −60. Then the
     * shift is scaled by (1 − factor)², where the factor grows from 0 at the resting bound to 1 at
     * the center.
     */
    private float[] computeBoundsOffset(float offsetX, float offsetY) {
        RectF bounds = getMappedRect();
        if (bounds.right + offsetX < viewCenterX) {
            offsetX = viewCenterX - bounds.right;
        } else if (bounds.left + offsetX > viewCenterX) {
            offsetX = viewCenterX - bounds.left;
        }
        if (bounds.bottom + offsetY < viewCenterY) {
            offsetY = viewCenterY - bounds.bottom;
        } else if (bounds.top + offsetY > viewCenterY) {
            offsetY = viewCenterY - bounds.top;
        }
        // The resting bounds are the layout offsets, raised to at least a quarter of the width and
        // a fifth of the height when clampEdges is on.
        float clampedOffsetX = this.offsetX;
        float clampedOffsetY = this.offsetY;
        if (clampEdges) {
            clampedOffsetX = Math.max(clampedOffsetX, (float) viewWidth / 4);
            clampedOffsetY = Math.max(clampedOffsetY, (float) viewHeight / 5);
        }
        // The further an edge is pulled past its resting bound, the more the drag is damped
        float leftFactor = 0;
        if (bounds.left + offsetX > clampedOffsetX) {
            float threshold = clampedOffsetX;
            leftFactor = (bounds.left + offsetX - threshold) / Math.abs(viewCenterX - threshold);
        }
        // rightFactor keeps leftFactor unless the right edge would sit inside its bound, and only
        // the right and bottom factors reach the result; the factor depends on where the edge
        // lands, not on drag direction. Example: width 1080, bound 40 and center 540 with the left
        // edge landing at 290 give 250/500 = 0.5, so the shift is multiplied by 0.25.
        float maxX = viewWidth - clampedOffsetX;
        float rightFactor = leftFactor;
        if (bounds.right + offsetX < maxX) {
            rightFactor = Math.abs(maxX - (bounds.right + offsetX)) / Math.abs(maxX - viewCenterX);
        }
        float topFactor = 0;
        if (bounds.top + offsetY > clampedOffsetY) {
            float threshold = clampedOffsetY;
            topFactor = (bounds.top + offsetY - threshold) / Math.abs(viewCenterY - threshold);
        }
        float maxY = viewHeight - clampedOffsetY;
        float bottomFactor = topFactor;
        if (bounds.bottom + offsetY < maxY) {
            bottomFactor = Math.abs(maxY - (bounds.bottom + offsetY)) / Math.abs(maxY - viewCenterY);
        }
        float dx = (float) (offsetX * Math.pow(Math.abs(1.0 - rightFactor), 2));
        float dy = (float) (offsetY * Math.pow(Math.abs(1.0 - bottomFactor), 2));
        return new float[]{dx, dy};
    }

    /**
     * Intersects the pool-mapped content with the view and returns null before layout. If the
     * content lies wholly off one side, left may exceed right.
     */
    public RectF getVisibleRect() {
        if (basePoints == null) {
            return null;
        }
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float[] currentMatrixPoints = getMappedPoints();
        float left = Math.max(currentMatrixPoints[0], viewRect.left);
        float top = Math.max(currentMatrixPoints[1], viewRect.top);
        float right = Math.min(currentMatrixPoints[2], viewRect.right);
        float bottom = Math.min(currentMatrixPoints[5], viewRect.bottom);
        return new RectF(left, top, right, bottom);
    }

    public void setTransformListener(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * Builds bounds from corners 0, 1, 2 and 5, which match the true bounds only while the mapping
     * keeps the rectangle axis-aligned. It also refreshes displayMatrix through getMappedPoints.
     */
    public RectF getMappedRect() {
        if (basePoints == null) {
            return null;
        }
        float[] points = getMappedPoints();
        return new RectF(
                points[0],
                points[1],
                points[2],
                points[5]
        );
    }

    /**
     * Like getMappedPoints, but skips the pool entry whose id equals currentEditIndex, ignores
     * usePoolMatrices and leaves displayMatrix alone; pool matrices are applied in list order.
     */
    public float[] mapPointsExcept(int currentEditIndex) {
        if (mappedPoints == null) {
            return null;
        }
        mappedPoints = basePoints.clone();
        imageMatrix.mapPoints(mappedPoints);
        List<RoundBaseInfo.EditMatrix> matrices = MatrixPool.getInstance().getMatrixList();
        if (matrices != null) {
            for (RoundBaseInfo.EditMatrix editMatrix : matrices) {
                if (currentEditIndex == editMatrix.id) {
                    continue;
                }
                editMatrix.matrix.mapPoints(mappedPoints);
            }
        }
        return mappedPoints;
    }

    /**
     * Passing onlyOffset false leaves pool matrices out. Returns null before any layout, since
     * mappedPoints is then null.
     */
    public float[] mapPointsWithPool(boolean onlyOffset) {
        if (mappedPoints == null) {
            return null;
        }
        mappedPoints = basePoints.clone();
        imageMatrix.mapPoints(mappedPoints);
        List<RoundBaseInfo.EditMatrix> matrices = onlyOffset ? MatrixPool.getInstance().getMatrixList() : null;
        if (matrices != null && usePoolMatrices) {
            for (RoundBaseInfo.EditMatrix editMatrix : matrices) {
                editMatrix.matrix.mapPoints(mappedPoints);
            }
        }
        // displayMatrix is refit to this pool-mapped rectangle, so every call can change
        // getDisplayScale.
        RectF destinationRect = new RectF(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[5]);
        fitDisplayMatrix(destinationRect);
        return mappedPoints;
    }

    /**
     * The scale is the mapped width over the pool-scaled content width, taken about the content
     * center, and then that center is moved onto the target's center. Example: content 1000 wide,
     * pool scale 2 and a mapped width of 3000 give 3000/2000 = 1.5, the zoom beyond the pool's own
     * scale.
     */
    private void fitDisplayMatrix(RectF destinationRect) {
        displayMatrix.reset();
        float scale = destinationRect.width() / getScaledContentWidth();
        displayMatrix.postScale(scale, scale, getContentCenterX(), getContentCenterY());
        displayMatrix.postTranslate(destinationRect.centerX() - getContentCenterX(), destinationRect.centerY() - getContentCenterY());
    }

    /**
     * Same as mapPointsExcept, but skips entries whose roundId matches.
     */
    public float[] mapRoundPointsExcept(int currentRoundIndex) {
        if (mappedPoints == null) {
            return null;
        }
        mappedPoints = basePoints.clone();
        imageMatrix.mapPoints(mappedPoints);
        List<RoundBaseInfo.EditMatrix> matrices = MatrixPool.getInstance().getMatrixList();
        if (matrices != null) {
            for (RoundBaseInfo.EditMatrix editMatrix : matrices) {
                if (currentRoundIndex == editMatrix.roundId) {
                    continue;
                }
                editMatrix.matrix.mapPoints(mappedPoints);
            }
        }
        return mappedPoints;
    }

    /**
     * Writes into the caller's rect; before layout it returns false and leaves the rect untouched.
     */
    public boolean getMappedBounds(RectF outBounds) {
        if (basePoints == null) {
            return false;
        }
        float[] points = getMappedPoints();
        outBounds.set(points[0], points[1], points[2], points[5]);
        return true;
    }

    /**
     * Predicts the corners after zooming imageMatrix by targetScale about lastTouch (only when
     * above 1), without pool matrices, and stores them in mappedPoints; imageMatrix itself is not
     * changed.
     */
    private float[] computeScaleOffset(float targetScale) {
        mappedPoints = basePoints.clone();
        Matrix copy = new Matrix(imageMatrix);
        if (targetScale > 1) {
            copy.postScale(targetScale, targetScale, lastTouch.x, lastTouch.y);
        }
        copy.mapPoints(mappedPoints);
        float scale = 1 / targetScale;
        copy.postScale(scale, scale, lastTouch.x, lastTouch.y);
        float clampedOffsetX = this.offsetX;
        float clampedOffsetY = this.offsetY;
        if (clampEdges) {
            clampedOffsetX = Math.max(clampedOffsetX, (float) viewWidth / 4);
            clampedOffsetY = Math.max(clampedOffsetY, (float) viewHeight / 5);
        }
        // An edge inside its bound is pulled back out to it, e.g. left 100 with bound 40 gives
        // −60. When both edges of an axis are inside, the right or bottom correction wins.
        float offsetX = 0;
        if (mappedPoints[0] > clampedOffsetX) {
            offsetX = clampedOffsetX - mappedPoints[0];
        }
        if (mappedPoints[2] < viewWidth - clampedOffsetX) {
            offsetX = viewWidth - clampedOffsetX - mappedPoints[2];
        }
        float offsetY = 0f;
        if (mappedPoints[1] > clampedOffsetY) {
            offsetY = clampedOffsetY - mappedPoints[1];
        }
        if (mappedPoints[5] < viewHeight - clampedOffsetY) {
            offsetY = viewHeight - clampedOffsetY - mappedPoints[5];
        }
        return new float[]{offsetX, offsetY};
    }

    /**
     * If the content is zoomed out below 1, the target undoes it (display 0.5 gives targetScale
     * 2); otherwise targetScale is 1 and only the edge correction animates.
     */
    public void fitToView() {
        if (basePoints == null) {
            return;
        }
        animator.cancel();
        animator = ValueAnimator.ofFloat(0, 100);
        startScale = getDisplayScale();
        targetScale = startScale < 1 ? 1 / startScale : 1;
        float[] dxy = computeScaleOffset(targetScale);
        fitDx = dxy[0];
        fitDy = dxy[1];
        startFitAnimation();
    }

    /**
     * Builds basePoints from the current offsets if they are absent, which also makes hasImage
     * true. The end state is measured by applying it to imageMatrix, reading the mapped rect and
     * display scale, and then restoring the start values. A display scale below 1 falls back to
     * scale 1 on the rest content rectangle.
     */
    public void animateToRect(RectF targetRect, float maxZoom, Consumer<Boolean> callback) {
        if (basePoints == null) {
            basePoints = new float[]{
                    offsetX, offsetY,
                    offsetX + contentWidth, offsetY,
                    offsetX + contentWidth, offsetY + contentHeight,
                    offsetX, offsetY + contentHeight
            };
        }
        if (mappedPoints == null || mappedPoints.length < 9) {
            mappedPoints = new float[9];
        } else {
            Arrays.fill(mappedPoints, 0f);
        }
        float[] start = new float[9];
        imageMatrix.getValues(start);

        RectF startRect = getMappedRect();

        float beginScale = start[Matrix.MSCALE_Y];
        RectF fitRect = getContentRect();

        RectF destinationRect = GeometryUtils.combineRects(targetRect, fitRect);
        // The zoom that fits the combined rectangle inside the rest content, capped by maxZoom.
        float scale = Math.min(Math.min(fitRect.width() / destinationRect.width(), fitRect.height() / destinationRect.height()), maxZoom);
        float dx = destinationRect.centerX() - fitRect.centerX();
        float dy = destinationRect.centerY() - fitRect.centerY();

        imageMatrix.reset();
        imageMatrix.postScale(scale, scale, destinationRect.centerX(), destinationRect.centerY());
        imageMatrix.postTranslate(-dx, -dy);
        mappedPoints = basePoints.clone();
        imageMatrix.mapPoints(mappedPoints);

        RectF endRect = getMappedRect();
        // getMappedRect just refit displayMatrix, so this reads the end state's display scale.
        scale = getDisplayScale();
        imageMatrix.setValues(start);
        if (scale < 1) {
            scale = 1;
            endRect = getContentRect();
        }

        float[] lastPercent = new float[1];
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(400);
        float finalScale = scale;
        RectF finalEndRect = endRect;
        anim.addUpdateListener(valueAnimator -> {
            float percent = (float) valueAnimator.getAnimatedValue();
            // Frames that advance by less than 0.01 are skipped, except the final one, which
            // passes true to the callback.
            if (percent - lastPercent[0] < 0.01f && percent < 1) {
                return;
            }
            lastPercent[0] = percent;
            float endScale = finalScale;
            // Rebuilt from the start values on each frame; this targetScale is local and shadows
            // the field. Example: beginScale 1, finalScale 2 and percent 0.5 give a 1.5 zoom about
            // the start rect's center plus half the center shift.
            float targetScale = beginScale + (endScale - beginScale) * percent;
            float newScale = targetScale / beginScale;
            float endDx = (finalEndRect.centerX() - startRect.centerX()) * percent;
            float endDy = (finalEndRect.centerY() - startRect.centerY()) * percent;

            imageMatrix.reset();
            imageMatrix.setValues(start);
            imageMatrix.postScale(newScale, newScale, startRect.centerX(), startRect.centerY());
            imageMatrix.postTranslate(endDx, endDy);

            mappedPoints = basePoints.clone();
            imageMatrix.mapPoints(mappedPoints);
            if (callback != null) {
                callback.accept(percent >= 1 ? true : false);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pinchEnabled = true;
                anim.removeAllListeners();
                anim.removeAllUpdateListeners();
            }
        });
        // Pinch stays off until the end listener runs, and clearing settled pauses any fit
        // animation.
        pinchEnabled = false;
        settled = false;
        anim.start();
    }

    /**
     * Animates imageMatrix from content fitted to the view size toward content fitted to
     * targetWidth×targetHeight, centered at half the target size. When the target equals the view
     * size, it calls back with true and returns null, so callers must handle null.
     */
    public ValueAnimator animateTo(int targetWidth, int targetHeight, Consumer<Boolean> callback) {
        if (basePoints == null) {
            basePoints = new float[]{
                    offsetX, offsetY,
                    offsetX + contentWidth, offsetY,
                    offsetX + contentWidth, offsetY + contentHeight,
                    offsetX, offsetY + contentHeight
            };
        }
        if (mappedPoints == null || mappedPoints.length < 9) {
            mappedPoints = new float[9];
        } else {
            Arrays.fill(mappedPoints, 0f);
        }

        float[] lastPercent = new float[1];
        float defaultAspect = contentWidth / (float) contentHeight;
        float sx = viewWidth;
        float sy = viewHeight;
        RectF startRect = GeometryUtils.fitRectToAspectExact(sx, sy, defaultAspect);

        float dx = targetWidth - sx;
        float dy = targetHeight - sy;
        if(dx == 0 && dy == 0) {
            if(callback != null) {
                callback.accept(true);
            }
            return null;
        }
        // Starts at 0.2, so the first frame is already a fifth of the way. Example: a 1000×2000
        // view with a 1000×1000 target at t = 1 gives w and h of 1000 and a shift of (0, −500).
        ValueAnimator anim = ValueAnimator.ofFloat(0.2f, 1.0f);
        anim.setDuration(240);
        anim.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            if (Math.abs(t - lastPercent[0]) < 0.01f && t < 1) {
                return;
            }
            lastPercent[0] = t;
            float w = sx + dx * t;
            float h = sy + dy * t;
            RectF destinationRect = GeometryUtils.fitRectToAspectExact(w, h, defaultAspect);
            // Both scales are taken about the view center relative to the view-fitted rect, so x
            // and y are computed separately.
            float scaleX = destinationRect.width() / startRect.width();
            float scaleY = destinationRect.height() / startRect.height();

            float cx = sx / 2f;
            float cy = sy / 2f;

            imageMatrix.reset();
            imageMatrix.postScale(scaleX, scaleY, cx, cy);
            imageMatrix.postTranslate(w / 2 - cx, h / 2 - cy);

            mappedPoints = basePoints.clone();
            imageMatrix.mapPoints(mappedPoints);
            if (callback != null) {
                callback.accept(t >= 1 ? true : false);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pinchEnabled = true;
                anim.removeAllListeners();
                anim.removeAllUpdateListeners();
            }
        });
        anim.start();

        pinchEnabled = false;
        settled = false;
        return anim;
    }

    /**
     * onTouchStart comes from onTouchDown, onPointerCountChanged from each move, and
     * onMatrixChanged from fit frames. onSettled comes when a fit ends or is not needed, and from
     * stopAndReset.
     */
    public interface TransformListener {
        void onPointerCountChanged(int pointerCount);

        void onMatrixChanged();

        void onSettled();

        void onTouchStart();
    }
}
