/*
 * Shows one time span over a thumbnail strip as a left handle, a middle region and a right handle,
 * and lets the user drag either handle to change it. Times and pixels are converted with time = px
 * / thumbnail width * durationUs. commitDragResult turns handle positions into start and end
 * times, and updateMantleLayout turns times back into positions. A touch-down picks the drag type,
 * moves resize the layout, and up clears the state. Near a screen edge, scrollTimer takes over:
 * ticks scroll the strip and change the times directly. Every move reports a move type through
 * callback.
 */
package com.calvinia.muscle.editor.view.seekbar;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prilaren.utils.PointUtil;
import com.calvinia.muscle.editor.bean.MantleInfoBean;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ScreenUtils;

public class MantleRangeView extends FrameLayout {
    private MantleInfoBean mantleInfoBean;
    private MantleLeftView leftHandle;
    private MantleMidView midRegion;
    private MantleRightView rightHandle;
    /**
     * Set on touch-down from the pressed child and reset to NONE on up; it picks which drag
     * handler a move reaches.
     */
    public DragType dragType = DragType.NONE;
    private float downX;
    private VideoSeekBar videoSeekBar;
    private Callback callback;
    private View pressedView;
    /**
     * Pixels per auto-scroll tick: -10 near the left edge, +10 near the right edge.
     */
    private int scrollStep;
    /**
     * While true, finger moves do not move the handles; scroll ticks change the times instead.
     */
    private boolean scrolling;
    private CountDownTimer scrollTimer;

    protected MantleRangeView() {
        super(null);
    }

    //根据当前控件位置更新mantleInfoBean的起止时间
    private void commitDragResult() {
        // Example for the start time: a 250 px left margin on a 1000 px strip with durationUs
        // 10,000,000 gives 2,500,000. The end time is the right handle's right edge minus two
        // handle widths: a right edge at 800 with a 20 px handle gives 760 px, which is 7,600,000.
        switch (dragType) {
            case LEFT_ICON:
                mantleInfoBean.setStartTime((long) ((float) getLeftMargin() / videoSeekBar.thumbnailView.getWidth()
                        * videoSeekBar.durationUs));
                break;
            case MID_REGION:
                mantleInfoBean.setStartTime((long) ((float) getLeftMargin() / videoSeekBar.thumbnailView.getWidth()
                        * videoSeekBar.durationUs));
                mantleInfoBean.setEndTime((long) ((float) (rightHandle.getRight() - rightHandle.getWidth() * 2) / videoSeekBar.thumbnailView.getWidth()
                        * videoSeekBar.durationUs));
                break;
            case RIGHT_ICON:
                mantleInfoBean.setEndTime((long) ((float) (rightHandle.getRight() - rightHandle.getWidth() * 2) / videoSeekBar.thumbnailView.getWidth()
                        * videoSeekBar.durationUs));
                break;
            default:
                break;
        }
    }

    private void checkEdgeScroll(MotionEvent event) {
        PointF pointF = new PointF(event.getX(), event.getY());
        // Converts the touch into scrollView coordinates, then checks whether it lies within 50 dp
        // of either side of the screen width.
        PointUtil.convertPoint(pointF, this, videoSeekBar.scrollView);
        if (pointF.x < ScreenUtils.dpToPx(50.0F) || ScreenUtils.getScreenWidth() - pointF.x < ScreenUtils.dpToPx(50.0F)) {
            // The timer starts only on entry into an edge zone, so staying in the zone does not
            // restart it.
            if (!scrolling) {
                scrollStep = pointF.x < ScreenUtils.dpToPx(50.0F) ? -10 : 10;
                scrolling = true;

                //开始监听滚动
                scrollTimer.start();
            }
        } else {
            // The bean follows the handles only while the finger is outside both edge zones; each
            // such move commits the current positions.
            commitDragResult();
            //结束监听滚动
            scrolling = false;
            scrollTimer.cancel();
        }
    }

    private void onLeftDrag(MotionEvent event) {
        //监听自动的滚动
        if (event == null) {
            // A null event is a scroll tick. It moves the start by the time of scrollStep pixels:
            // with durationUs 10,000,000, a 1000 px strip and a step of -10, that is -100,000. The
            // start is capped at durationUs.
            getMantleInfoBean().setStartTime(
                    (long) Math.min(getMantleInfoBean().getStartTime() + (float) (videoSeekBar.durationUs * scrollStep) / videoSeekBar.thumbnailView.getWidth(), videoSeekBar.durationUs)
            );
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);
            // The clamps run in order: first the start is kept at least 100,000 below the end,
            // then at least 0. If the end is below 100,000, the first clamp gives a negative start
            // and the second resets it to 0. Either clamp stops the timer.
            if (getMantleInfoBean().getStartTime() > getMantleInfoBean().getEndTime() - 100000) {
                scrollTimer.cancel();
                getMantleInfoBean().setStartTime(getMantleInfoBean().getEndTime() - 100000);
            }
            if (getMantleInfoBean().getStartTime() < 0) {
                getMantleInfoBean().setStartTime(0);
                scrollTimer.cancel();
            }
            updateMantleLayout();

            //重新计算需要绘制的遮罩
            videoSeekBar.invalidateMark();
            return;
        }
        if (!scrolling) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftHandle.getLayoutParams();
            // downX is reset after every move, so each move adds only the change since the
            // previous event.
            lp.leftMargin += Math.round(event.getX() - downX);
            //现在固定效果是至少要显示100000微秒
            float minMarkWidth = (float) 100000 / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth();
            // Keeps the handle between 0 and the right handle minus its own width and
            // minMarkWidth. With the numbers above, minMarkWidth is 100000/10,000,000*1000 = 10
            // px.
            lp.leftMargin = (int) Math.min(Math.max(lp.leftMargin, 0), rightHandle.getLeft() - leftHandle.getWidth() - minMarkWidth);
            leftHandle.setLayoutParams(lp);
        }
        downX = event.getX();
        checkEdgeScroll(event);
    }

    private void dispatchDrag(MotionEvent event) {
        event.getX();
        switch (dragType) {
            case LEFT_ICON:
                onLeftDrag(event);
                break;
            case RIGHT_ICON:
                onRightDrag(event);
                break;
            default:
                break;
        }
        applyMoveType();
    }

    private void onRightDrag(MotionEvent event) {
        //监听自动的滚动
        if (event == null) {
            getMantleInfoBean().setEndTime(
                    (long) Math.min(getMantleInfoBean().getEndTime() + (float) (videoSeekBar.durationUs * scrollStep) / videoSeekBar.thumbnailView.getWidth(), videoSeekBar.durationUs)
            );
            videoSeekBar.scrollView.scrollTo(videoSeekBar.scrollView.getScrollX() + scrollStep, 0);
            if (getMantleInfoBean().getEndTime() < getMantleInfoBean().getStartTime() + 100000) {
                scrollTimer.cancel();
                getMantleInfoBean().setEndTime(getMantleInfoBean().getStartTime() + 100000);
            }
            if (getMantleInfoBean().getEndTime() > videoSeekBar.durationUs) {
                getMantleInfoBean().setEndTime(videoSeekBar.durationUs);
                scrollTimer.cancel();
            }
            updateMantleLayout();

            //重新计算需要绘制的遮罩
            videoSeekBar.invalidateMark();
            return;
        }
        if (!scrolling) {
            // A right drag resizes this whole view rather than moving the right handle, so the
            // right handle follows the view's width.
            RelativeLayout.LayoutParams lp_mrv = (RelativeLayout.LayoutParams) getLayoutParams();
            lp_mrv.width += Math.round(event.getX() - downX);

            float minMarkWidth = (float) 100000 / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth();
            // The lower bound is both handle widths plus the left margin plus minMarkWidth. The
            // upper bound is the strip width plus two right-handle widths.
            lp_mrv.width = (int) Math.min(videoSeekBar.thumbnailView.getWidth() + 2 * rightHandle.getWidth(),
                    Math.max(lp_mrv.width, 2 * leftHandle.getWidth() + ((RelativeLayout.LayoutParams) leftHandle.getLayoutParams()).leftMargin + minMarkWidth));
            setLayoutParams(lp_mrv);
        }
        downX = event.getX();
        checkEdgeScroll(event);
    }

    public void handleMove(MotionEvent event) {
        dispatchDrag(event);
    }

    public void handleUp(MotionEvent event) {
        pressedView = null;
        //終止可能的计时器
        scrollTimer.cancel();
        scrolling = false;
        dragType = DragType.NONE;
    }

    public int getLeftMargin() {
        return ((RelativeLayout.LayoutParams) leftHandle.getLayoutParams()).leftMargin;
    }

    public MantleInfoBean getMantleInfoBean() {
        return mantleInfoBean;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedView = findPressedView(event);
                selectHandle(pressedView, event);
                //检测选择拖动是否为二级handle,如果是不需要接下来的检测
                if (dragType == DragType.LEFT_ICON || dragType == DragType.RIGHT_ICON) {
                    // Consuming the down event when a handle is hit keeps the following moves
                    // coming to this view.
                    return true;
                }
                // For NONE or MID_REGION, dispatchDrag moves nothing; only applyMoveType runs.
                handleMove(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleUp(event);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setDownX(float x) {
        this.downX = x;
    }

    public void setMantleInfoBean(MantleInfoBean mantleInfoBean) {
        this.mantleInfoBean = mantleInfoBean;
        // Color.parseColor throws on a string it cannot parse. All three children get the same
        // color.
        midRegion.setColor(Color.parseColor(mantleInfoBean.getMarkColorBean().getColor()));
        leftHandle.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
        rightHandle.setBackgroundColor(Color.parseColor(getMantleInfoBean().getMarkColorBean().getColor()));
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.videoSeekBar = videoSeekBar;
    }

    private View findPressedView(MotionEvent event) {
        // Handles are tested before the middle region, so a point inside both picks the handle.
        // Bounds are half-open in each child's own coordinates.
        View[] views = {leftHandle, rightHandle, midRegion};
        for (View v : views) {
            if (v == null) {
                continue;
            }
            PointF p = new PointF(event.getX(), event.getY());
            PointUtil.convertPoint(p, this, v);
            if (p.x >= 0 && p.x < v.getWidth() && p.y >= 0 && p.y < v.getHeight()) {
                return v;
            }
        }
        return null;
    }

    //选择需要被拖动的handle
    private void selectHandle(View view, MotionEvent event) {
        // onTouchDown fires on every down, even when no child was hit.
        videoSeekBar.callback.onTouchDown();

        if (pressedView == null) {
            return;
        }

        if (view == leftHandle) {
            dragType = DragType.LEFT_ICON;
            downX = event.getX();

        } else if (view == midRegion) {
            dragType = DragType.MID_REGION;
            getWidth();
            getLeftMargin();

        } else if (view == rightHandle) {
            dragType = DragType.RIGHT_ICON;
            downX = event.getX();
        }
    }

    public enum DragType {
        NONE,
        LEFT_ICON,
        RIGHT_ICON,
        MID_REGION,
    }

    //根据mantleInfoBean的起止时间更新左侧节点位置和整体宽度
    public void updateMantleLayout() {
        // Inverse of commitDragResult. A 2,500,000 start on a 1000 px strip of 10,000,000 gives a
        // 250 px margin. The width is the span in pixels plus twice markOffset plus that margin.
        int leftMargin = (int) ((float) mantleInfoBean.getStartTime() / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth());
        RelativeLayout.LayoutParams lp_leftHandle = (RelativeLayout.LayoutParams) leftHandle.getLayoutParams();
        lp_leftHandle.leftMargin = leftMargin;
        leftHandle.setLayoutParams(lp_leftHandle);

        RelativeLayout.LayoutParams lp_mrv = (RelativeLayout.LayoutParams) getLayoutParams();
        lp_mrv.width = (int) ((float) (mantleInfoBean.getEndTime() - mantleInfoBean.getStartTime()) / videoSeekBar.durationUs * videoSeekBar.thumbnailView.getWidth())
                + videoSeekBar.markOffset * 2 + getLeftMargin();
        setLayoutParams(lp_mrv);
        post(() -> {
        });
    }

    private void applyMoveType() {
        if (callback != null) {
            // NONE and RIGHT_ICON both map to MoveType.RIGHT; nothing changes when callback is
            // null.
            getMantleInfoBean().setMoveType(dragType == DragType.LEFT_ICON ? MantleInfoBean.MoveType.LEFT :
                    dragType == DragType.MID_REGION ? MantleInfoBean.MoveType.MID : MantleInfoBean.MoveType.RIGHT);
            callback.onMantleChanged();
        }
    }

    public interface Callback {
        void onMantleChanged();
    }

    //停止滚动计时器并回收遮罩位图
    public void release() {
        // Nulling the timer makes a second call throw at cancel. The catch swallows that, so the
        // bitmap is recycled only on the first call.
        try {
            scrollTimer.cancel();
            scrollTimer = null;
            ImageUtils.recycleBitmap(getMantleInfoBean().getMarkBitmap());
        } catch (Exception ignored) {
        }
    }
}
