/*
 * Scrolls the video timeline of the linked VideoSeekBar and turns scroll position into playback
 * time, taking the time under the screen centre. A one-finger drag scrolls normally; a second
 * finger records a zoom anchor, each move rescales thumbnailView, and seekTo then scrolls so the
 * anchor stays under the fingers. On lift the time is sent through onTimeSeek, and computeScroll
 * keeps polling until the scroller stops; finishSeek then reloads thumbnails and sends
 * onTimeChanged. touching, awaitingSettle, thumbnailsPending and seekPending carry this state
 * between touch events and scroll frames, and setVideoSeekBar must be called before touches
 * arrive.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.calvinia.muscle.editor.util.GeometryUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    private final PointF focusPoint = new PointF();
    private float speedFactor = 1;
    /**
     * While true, moves go to seekBar instead of scrolling; it is cleared on lift.
     */
    boolean scrollLocked;
    private VideoSeekBar seekBar;
    private GestureDetector gestureDetector;
    private boolean touching;
    private boolean awaitingSettle;
    private boolean seekPending;
    private boolean thumbnailsPending = true;

    public MScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    private float initialSpan;
    /**
     * anchorRatio, anchorPx and baseScrollX are captured at second-finger down and reused by every
     * zoom scroll: new scrollX = newWidth × anchorRatio − anchorPx + baseScrollX.
     */
    private float anchorRatio;
    public float anchorPx;
    public float baseScrollX;
    /**
     * The factor of the latest move step only, not the total for the gesture.
     */
    private float pinchScale;
    public boolean scaling;
    private boolean pinchMoved;

    private void applyPinchZoom(MotionEvent event) {
        float ratio = anchorRatio;
        // Rejects anchors outside the content, and also NaN, since both comparisons are false for
        // NaN.
        if (!(ratio >= 0 && ratio <= 1)) return;

        // autoLoad is a gate shared with seekZoomed and seekNormal. This method runs only while it
        // is true and then clears it; those methods run only while it is false and then set it
        // again, so each zoom step waits for its scroll correction.
        if (!seekBar.thumbnailView.autoLoad) return;
        seekBar.thumbnailView.autoLoad = false;
        seekBar.shadowView.setVisibility(View.VISIBLE);

        float span = GeometryUtils.distance(
                event.getX(0), event.getY(0),
                event.getX(1), event.getY(1)
        );

        // The factor is incremental because initialSpan becomes the current span below: 200 → 220
        // px gives 1.1, and the next step measures from 220.
        pinchScale = span / initialSpan;

        int newWidth = seekBar.thumbnailView.computeZoomWidth(pinchScale);

        // If the view has scrolled past the content's right end, the anchor snaps to that end with
        // ratio 1 and no offset.
        if(seekBar.thumbnailView.getWidth() - getScrollX() < 0){
            anchorPx = 0;
            baseScrollX = 0;
            anchorRatio = 1;
        }

        // When shrinking, the blank area is sized for the new width before the zoom is applied;
        // otherwise it is sized for the current width.
        updateContainerWidth(pinchScale < 1 ? newWidth : seekBar.thumbnailView.getWidth());
        initialSpan = span;
        seekBar.thumbnailView.applyZoom(pinchScale, true);
    }

    private void handleTouchUp(MotionEvent event) {
        touching = false;
        // awaitingSettle lets computeScroll finish the seek once any fling stops.
        awaitingSettle = true;

        // onTimeSeek is sent only when the lift x exceeds the time mark view's height.
        if (event.getX() > seekBar.timeMarkView.getHeight()) {
            seekBar.callback.onTimeSeek(getMidTimeUs());
        }

        // Posted, so the shade is hidden after this event has been handled.
        post(() -> seekBar.shadowView.setVisibility(View.INVISIBLE));
        seekBar.detectProgressView.syncWidthToSeekBar();
        scrollLocked = false;
        scaling = false;
        // Called directly so the settle check runs even when no scroll animation follows.
        computeScroll();
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), this);
    }

    private void finishSeek() {
        // Reached only from notifyIfSettled once the scroller has finished. It re-arms thumbnail
        // loading, reloads the thumbnails, and reports the final time together with seekPending,
        // which is then cleared.
        awaitingSettle = false;
        thumbnailsPending = true;
        seekBar.thumbnailView.reloadThumbs();
        seekBar.callback.onTimeChanged(getMidTimeUs(), seekPending);
        seekPending = false;
    }

    private void notifyProgress() {
        if (seekBar != null && seekBar.callback != null) {
            seekBar.callback.onTimeUpdate(getMidTimeUs());
        }
    }

    public void seekTo(int px) {
        // Takes the zoom-in path when the last step enlarged, and the normal path otherwise; both
        // return at once while autoLoad is true.
        if (pinchScale > 1.0f) {
            seekZoomed(px);
        } else {
            seekNormal(px);
        }
    }

    public void seekZoomed(int px) {
        if (seekBar.thumbnailView.autoLoad) return;
        // Keeps the anchor fixed on screen. Example: baseScrollX 300, anchorRatio 0.5, anchorPx
        // 500 and a new width of 1200 give scrollX 600 − 500 + 300 = 400.
        scrollTo((int) (px * anchorRatio - anchorPx + baseScrollX), 0);
        seekBar.timeMarkView.setThumbnailViewWidth(px);
        notifyProgress();
        seekBar.thumbnailView.autoLoad = true;
    }

    @Override
    public void computeScroll() {
        try {
            super.computeScroll();
            notifyIfSettled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fling(int velocityX) {
        // Velocity is scaled by speedFactor, which defaults to 1.
        super.fling((int) (velocityX * speedFactor));
    }

    public long getMidTimeUs() {
        if (seekBar == null || seekBar.thumbnailView == null) return 0;

        // Finds the content x under the screen centre: a 1080 px screen, margin 40 and scrollX 460
        // give 540 − 40 + 460 = 960. On a 1920 px strip that is 0.5, so a 10 s clip gives
        // 5,000,000 us; the result is clamped to 0..durationUs.
        float marginStart = seekBar.getContainerMargin();
        float centerPx = ScreenUtils.getScreenWidth() / 2f - marginStart + getScrollX();
        float normalizedRatio = centerPx / seekBar.thumbnailView.getWidth();
        long durationUs = seekBar.durationUs;
        return (long) Math.max(Math.min(durationUs * normalizedRatio, durationUs), 0f);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Passes the down event to HorizontalScrollView's own handler and returns its result.
        return super.onTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (seekBar == null) return;

        // A scroll past the content width is pulled back to the right end and fling is called with
        // zero velocity; the parent callback is skipped in that case.
        if (l > seekBar.thumbnailView.getWidth()) {
            scrollTo(seekBar.thumbnailView.getWidth(), 0);
            fling(0);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // HorizontalScrollView sees the event only when the view is not locked and not pinching,
        // so a pinch never scrolls.
        if (!scrollLocked && !scaling) {
            super.onTouchEvent(ev);
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on down means no further events of this gesture arrive here.
                if (seekBar == null) return false;
                handleTouchDown(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (scaling && ev.getPointerCount() == 2 && !scrollLocked) {
                    applyPinchZoom(ev);
                    pinchMoved = true;
                    return seekBar.onTouchEvent(ev);
                }
                if (scrollLocked) {
                    return seekBar.onTouchEvent(ev);
                }
                if (!scaling) {
                    handleLongPress(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
                handleTouchUp(ev);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchMoved = false;
                if (ev.getPointerCount() == 2) {
                    // The anchor is the finger midpoint in content coordinates. Example: fingers
                    // at x 300 and 500, scrollX 200 and margin 40 give 400 + 200 − 40 = 560; on a
                    // 1120 px strip anchorRatio is 0.5 and anchorPx is 560.
                    baseScrollX = (float) getScrollX();
                    float cx = (ev.getX(0) + ev.getX(1)) / 2f;
                    float cy = (ev.getY(0) + ev.getY(1)) / 2f;
                    focusPoint.set(cx, cy);
                    focusPoint.x = focusPoint.x + (float) getScrollX() - seekBar.getContainerMargin();
                    anchorRatio = focusPoint.x / seekBar.thumbnailView.getWidth();
                    anchorPx = anchorRatio * seekBar.thumbnailView.getWidth();
                    initialSpan = GeometryUtils.distance(
                            ev.getX(0), ev.getY(0),
                            ev.getX(1), ev.getY(1)
                    );
                    scaling = true;
                    return super.onTouchEvent(ev);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // scaling stays true until the last finger lifts in handleTouchUp, so the
                // remaining finger does not scroll. The pointer count still includes the finger
                // being lifted, so 2 means one finger is left.
                if (pinchMoved) {
                    seekBar.thumbnailView.refreshZoom();
                }
                if (ev.getPointerCount() == 2) {
                    return false;
                }
                break;
        }
        return gestureDetector.onTouchEvent(ev);
    }

    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    public void setVideoSeekBar(VideoSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    private void updateContainerWidth(int newWidth) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) seekBar.shadowView.getLayoutParams();

        // Predicts the zoomed scrollX, finds where the content ends on screen, and sizes the shade
        // to the gap up to the screen's right edge. Example: width 2000, ratio 0.5, anchorPx 500,
        // base 300 and a 1080 px screen give scrollX 800, an edge at 2000 − 800 + 540 = 1740, and
        // a gap of −660, clamped to 0.
        int scrollX = (int) (newWidth * anchorRatio - anchorPx + baseScrollX);
        int rightEdge = (int) (newWidth - scrollX + ScreenUtils.getScreenWidth() / 2f);
        int padding = ScreenUtils.getScreenWidth() - rightEdge;

        params.width = Math.max(padding, 0);
        seekBar.shadowView.setLayoutParams(params);
    }

    private void handleTouchDown(MotionEvent event) {
        // Settle handling and pending thumbnail reloads are halted while a finger is down;
        // onScrollEnd is sent on every down.
        touching = true;
        awaitingSettle = false;
        thumbnailsPending = false;

        if (seekBar != null) {
            seekBar.callback.onScrollEnd();
        }
    }

    private void handleLongPress(MotionEvent event) {
        // A move reports progress once 300 ms have passed since the down.
        if (event.getEventTime() - event.getDownTime() >= 300) {
            notifyProgress();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so child views keep their touch events.
        return false;
    }

    public boolean isScrollFinished() {
        boolean isFinished = false;
        try {
            // Reads HorizontalScrollView's private mScroller by reflection and asks it isFinished.
            // Any failure is printed and false is returned, in which case notifyIfSettled never
            // reaches finishSeek.
            Field mScrollerField = HorizontalScrollView.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            Object scroller = mScrollerField.get(this);
            Method isFinishedMethod = mScrollerField.getType().getMethod("isFinished");
            isFinishedMethod.setAccessible(true);
            isFinished = (boolean) isFinishedMethod.invoke(scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFinished;
    }

    private void notifyIfSettled() {
        // Runs on each computeScroll; nothing happens while a finger is down or while no callback
        // is set.
        if (seekBar == null || seekBar.callback == null || touching) return;

        if (awaitingSettle) {
            // While the view is settling, progress is reported on every frame unless thumbnails or
            // a seek are pending.
            if (!thumbnailsPending && !seekPending) {
                notifyProgress();
            }
            if (isScrollFinished()) {
                finishSeek();
            }
        }
    }

    void smoothSeekTo(int x) {
        // Scrolls to x with animation, then reloads thumbnails if no finger is down.
        super.smoothScrollTo(x, 0);
        updateThumbnailsIfIdle();
    }

    public void seekNormal(int px) {
        // Uses the same anchor formula as seekZoomed, then applies the new width to thumbnailView;
        // it does nothing while autoLoad is true.
        if (seekBar.thumbnailView.autoLoad) return;

        scrollTo((int) (px * anchorRatio - anchorPx + baseScrollX), 0);
        seekBar.thumbnailView.autoLoad = true;
        seekBar.thumbnailView.applyWidth(px, false);

        notifyProgress();
    }

    private void updateThumbnailsIfIdle() {
        if (touching) return;

        // thumbnailsPending is true initially and after finishSeek, and false from each touch
        // down.
        if (thumbnailsPending && seekBar != null && seekBar.thumbnailView != null) {
            seekBar.thumbnailView.throttledReload();
        }
    }
}
