/*
 * Shows a horizontal strip of video thumbnails with two draggable crop handles and a playhead, and
 * stores each position as a fraction from 0 to 1 of the thumbnail space. loadVideo builds the
 * media source on a background thread, then on the UI thread frees any earlier pool and client,
 * creates new ones, and calls extractFrames. extractFrames sizes the padding, adds one ImageView
 * per thumbnail and requests frames, and its listener fills those views. dispatchDraw paints the
 * handles, borders, playhead and dimmed edges over the children. Touch down picks which pole to
 * drag; move and up update it within clamps and notify the listener.
 */
package com.calvinia.muscle.editor.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import lib.core.media.data.info.MediaSource;
import app.media.MediaType2;
import app.thumb.ThumbClient;
import app.thumb.pool.ThumbPool;
import app.thumb.ThumbSlot;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.util.List;

public class VideoCropTimeView extends LinearLayout {
    /**
     * Minimum crop length, in the same unit as the duration passed to loadVideo.
     */
    private long minCropDuration = 1000000L;
    /**
     * startPole, endPole and playPole are fractions of getAllThumbWidth; moveSelection keeps the
     * playhead between the two handles.
     */
    private float startPole = 0.0F;
    private float endPole = 1.0F;
    private float playPole = 0.0F;
    private Paint paint;
    private Drawable cutLeftIcon;
    private Drawable cutRightIcon;
    private Drawable videoBarIcon;
    private ThumbPool frameExtractor;
    private ThumbClient frameLoader;
    private List<ThumbSlot> frames;
    private CropChangedListener cropListener;
    /**
     * Minimum gap between the handles as a fraction; it stays zero until extractFrames runs, so
     * before that the handles may meet.
     */
    private float minCropFraction = 0.0F;
    /**
     * -1 means no drag; handleDown sets a POLE_* value and handleUp resets it.
     */
    private int dragPole = -1;
    private static final int POLE_START = 1;
    private static final int POLE_END = 2;
    private static final int POLE_PLAY = 3;

    public VideoCropTimeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public VideoCropTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        cutLeftIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_cut_left, null);
        cutRightIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_cut_right, null);
        videoBarIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.crop_icon_video_bar, null);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#5272FD"));
    }

    /**
     * Lets async callbacks skip work once an Activity host is finishing; a context that is not an
     * Activity never counts as destroyed.
     */
    private boolean isHostDestroyed() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    /**
     * Bitmaps are detached from every child before recycling, so no view keeps drawing a recycled
     * frame; this relies on addThumbViews adding only ImageViews.
     */
    private void releaseFrames() {
        if (frames == null) {
            return;
        }

        for (int i = 0; i < this.getChildCount(); i++) {
            ((ImageView) this.getChildAt(i)).setImageBitmap(null);
        }

        this.frameExtractor.recycle(frames);
        this.frames = null;
    }

    /**
     * Space left after one handle width on each side, e.g. width 1000 and handle 40 gives 920.
     */
    private int getAllThumbWidth() {
        int poleWidth = this.getPoleWith();
        return this.getWidth() - poleWidth * 2;
    }

    /**
     * Scales the left icon's aspect ratio to the view height, e.g. a 30x90 icon in a 120 px view
     * gives 40.
     */
    private int getPoleWith() {
        float aspect = ((float) cutLeftIcon.getIntrinsicWidth()) / cutLeftIcon.getIntrinsicHeight();
        return (int) (aspect * this.getHeight());
    }

    /**
     * dpToPx(0) is 0, so this equals the view height.
     */
    private int getThumbHeight() {
        return this.getHeight() - this.dpToPx(0.0F);
    }

    /**
     * Thumbnails are square, with the view height on each side.
     */
    private int getThumbWidth() {
        return this.getHeight();
    }

    /**
     * View sizes are read only when the posted callback runs, and the host is checked both before
     * posting and on the UI thread because it can finish in between.
     */
    public void loadVideo(String videoPath, long durationUs) {
        androidx.core.util.Consumer<MediaSource> onLoaded = (androidx.core.util.Consumer<MediaSource>) job -> {
            // A clip loaded before gives back its pool, client and thumbnail views first.
            release();
            removeAllViews();
            this.frameExtractor = new ThumbPool();
            // The second argument is the pixel count of one thumbnail.
            this.frameExtractor.init(1, VideoCropTimeView.this.getThumbWidth() * VideoCropTimeView.this.getThumbHeight());
            this.frameLoader = this.frameExtractor.createClient(job);
            extractFrames(durationUs);
        };
        ThreadUtils.runBackground(() -> {
            MediaSource job = new MediaSource(MediaType2.VIDEO, videoPath, videoPath);
            if (isHostDestroyed()) {
                return;
            }
            post(() -> {
                if (isHostDestroyed()) {
                    return;
                }
                onLoaded.accept(job);
            });
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the handles and overlays land on top of the thumbnails.
        super.dispatchDraw(canvas);
        this.drawContent(canvas);
    }

    public double getEndPole() {
        return (double) this.endPole;
    }

    public double getStartPole() {
        return (double) this.startPole;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Always returning true keeps the MOVE and UP events of a gesture coming here;
        // ACTION_CANCEL falls to default and leaves dragPole as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.handleDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                this.handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                this.handleUp(event);
                break;
            default:
                break;
        }

        return true;
    }

    public void setCropChangedListener(CropChangedListener listener) {
        this.cropListener = listener;
    }

    /**
     * Does not redraw; the new handle shows on the next draw.
     */
    public void setEndPole(float endPole) {
        this.endPole = endPole;
    }

    /**
     * Takes effect only at the next extractFrames, where minCropFraction is derived.
     */
    public void setMinCropDuration(int minCropDuration) {
        this.minCropDuration = (long) minCropDuration;
    }

    public void setPlayPole(float playPole) {
        this.playPole = playPole;
        this.invalidate();
    }

    public void setStartPole(float startPole) {
        this.startPole = startPole;
    }

    /**
     * The hit zone is the handle width left of startX, where cutLeftIcon is drawn.
     */
    private boolean isTouchingStart(float x, float y) {
        float startX = (float) this.getPoleWith() + this.startPole * (float) this.getAllThumbWidth();
        return x >= startX - (float) this.getPoleWith() && x <= startX;
    }

    private void handleUp(MotionEvent event) {
        this.moveSelection(event, true);
        this.dragPole = -1;
    }

    /**
     * Covers the span between the inner handle edges; handleDown checks the handles first, so at x
     * equal to startX the start handle wins.
     */
    private boolean isInSelection(float x, float y) {
        float poleWidth = (float) this.getPoleWith();
        float startX = poleWidth + this.startPole * (float) this.getAllThumbWidth();
        float endX = poleWidth + this.endPole * (float) this.getAllThumbWidth();
        return x >= startX && x <= endX;
    }

    private void extractFrames(long durationUs) {
        if (frameLoader == null) {
            return;
        }

        int poleWidth = this.getPoleWith();
        // The padding makes the first child start at fraction 0 and the last end near fraction 1.
        this.setPadding(poleWidth, 0, poleWidth, 0);
        int thumbSpaceWidth = this.getAllThumbWidth();
        // For example, 920 / 120 = 7.67 rounds to 8 thumbnails, and the frames are spaced
        // durationUs / 8 apart.
        int frameCount = Math.round((float) thumbSpaceWidth / (float) this.getThumbWidth());
        long step = durationUs / (long) frameCount;
        // The width terms cancel, leaving minCropDuration / durationUs; e.g. 1,000,000 over
        // 10,000,000 gives 0.1, and the result is capped at 1.
        minCropFraction = Math.min((((float) minCropDuration) / durationUs) * thumbSpaceWidth / thumbSpaceWidth, 1.0F);
        addThumbViews(frameCount);

        // Each delivery first releases the previous frames, then keeps the new list so the next
        // release can recycle it.
        this.frameLoader.setListener(frames -> {
            if (isHostDestroyed()) {
                return;
            }
            this.releaseFrames();
            this.frames = frames;
            int count = this.getChildCount();

            // spread the decoded frames evenly over the thumbnail views
            for (int i = 0; i < count; i++) {
                // Maps a view index to a frame index; with 8 views and 4 frames, i = 3 gives 1.5,
                // which truncates to 1, so a short list reuses frames.
                int framePosition = (int) ((float) i / count * frames.size());
                ImageView childAt = (ImageView) this.getChildAt(i);
                childAt.setRotation(frames.get(framePosition).getRotation());
                childAt.setImageBitmap(frames.get(framePosition).getBitmap());
            }
        });
        // Requests frames from 0 to durationUs, one every step.
        this.frameLoader.update(0L, durationUs, step);
    }

    private void handleMove(MotionEvent event) {
        this.moveSelection(event, false);
        // Only a move redraws here; setPlayPole and later moves repaint the rest.
        this.invalidate();
    }

    private void addThumbViews(int count) {
        int width = this.getThumbWidth();
        int height = this.getThumbHeight();

        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams layoutParams = new LayoutParams(width, height);
            this.addView(imageView, layoutParams);
        }

    }

    /**
     * frames are recycled through frameExtractor before the pool itself is released; loadVideo
     * also calls this before it builds a new pool.
     */
    public void release() {
        this.releaseFrames();
        if (frameLoader != null) {
            frameLoader.release();
            frameLoader = null;
        }

        if (frameExtractor != null) {
            frameExtractor.release();
            frameExtractor = null;
        }
    }

    private int dpToPx(float dp) {
        float density = this.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Each x position is poleWidth plus a fraction times the thumbnail space; the left icon sits
     * just before the start and the right icon just after the end.
     */
    private void drawContent(Canvas canvas) {
        float poleWidth = (float) getPoleWith();
        float thumbHeight = (float) getThumbHeight();
        float x = poleWidth + startPole * getAllThumbWidth();
        float y = getHeight() * 0.5f - 0.5f * thumbHeight;
        cutLeftIcon.setBounds((int) (x - getPoleWith()), (int) y, (int) x, (int) (y + thumbHeight));
        cutLeftIcon.draw(canvas);
        x = poleWidth + endPole * getAllThumbWidth();
        y = getHeight() * 0.5f - 0.5f * thumbHeight;
        cutRightIcon.setBounds((int) x, (int) y, (int) (x + getPoleWith()), (int) (y + thumbHeight));
        cutRightIcon.draw(canvas);
        paint.setColor(Color.parseColor("#5272FD"));
        float startLineX = poleWidth + startPole * (float) getAllThumbWidth();
        float endLineX = poleWidth + endPole * (float) getAllThumbWidth();
        float lineY = getHeight() * 0.5f - 0.5f * thumbHeight;
        // Top and bottom bars, each 3 dp thick, join the handles across the selection.
        canvas.drawRect(startLineX, lineY, endLineX, lineY + (float) dpToPx(3), paint);
        startLineX = poleWidth + startPole * (float) getAllThumbWidth();
        endLineX = poleWidth + endPole * (float) getAllThumbWidth();
        lineY = getHeight() * 0.5f + 0.5f * thumbHeight;
        canvas.drawRect(startLineX, lineY - (float) dpToPx(3), endLineX, lineY, paint);
        x = poleWidth + (float)getAllThumbWidth() * playPole;
        // The playhead width follows the bar icon's aspect ratio at full view height, and the bar
        // is centred on the play x.
        float lineW = (float) videoBarIcon.getIntrinsicWidth() / videoBarIcon.getIntrinsicHeight() * getHeight();
        float lineX = x - lineW * 0.5F;
        y = getHeight() * 0F;
        videoBarIcon.setBounds((int) lineX, (int) y, (int) (lineX + lineW), getHeight());
        videoBarIcon.draw(canvas);
        // Translucent white covers the areas outside the outer edges of both handles.
        this.paint.setColor(Color.parseColor("#80FFFFFF"));
        canvas.drawRect(0.0F, 0.0F, poleWidth + startPole * (float) this.getAllThumbWidth() - (float) getPoleWith(), (float) this.getHeight(), this.paint);
        canvas.drawRect(poleWidth + endPole * (float) getAllThumbWidth() + (float) getPoleWith(), 0.0F, (float) this.getWidth(), getHeight(), this.paint);
    }

    /**
     * The hit zone is the handle width right of endX, matching cutRightIcon.
     */
    private boolean isTouchingEnd(float x, float y) {
        float endX = (float) this.getPoleWith() + this.endPole * (float) this.getAllThumbWidth();
        return x >= endX && x <= endX + (float) this.getPoleWith();
    }

    private void handleDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (this.isTouchingStart(x, y)) {
            this.dragPole = POLE_START;
        } else if (this.isTouchingEnd(x, y)) {
            this.dragPole = POLE_END;
        } else if (this.isInSelection(x, y)) {
            this.dragPole = POLE_PLAY;
        }

        // The listener hears every touch down, even one that misses both handles and the
        // selection.
        if (this.cropListener != null) {
            this.cropListener.onCropTouchDown();
        }
    }

    private void moveSelection(MotionEvent event, boolean isUp) {
        float poleWidth = (float) getPoleWith();
        float fraction = (event.getX() - poleWidth) / (float) this.getAllThumbWidth();
        switch (this.dragPole) {
            case POLE_PLAY:
                this.playPole = fraction;
                break;
            case POLE_END:
                this.endPole = fraction;
                // The end handle stays in [startPole + minCropFraction, 1]; with start 0.2 and a
                // gap of 0.1, dragging to 0.25 gives 0.3.
                this.endPole = androidx.core.math.MathUtils.clamp(fraction, startPole + minCropFraction, 1.0F);
                break;
            case POLE_START:
                this.startPole = fraction;
                // The start handle stays in [0, endPole - minCropFraction].
                this.startPole = androidx.core.math.MathUtils.clamp(fraction, 0.0F, endPole - minCropFraction);
                break;
            default:
                // With no pole chosen, nothing changes and the listener is not called.
                return;
        }

        // Moving a handle past the playhead pushes the playhead along with it.
        this.playPole = androidx.core.math.MathUtils.clamp(this.playPole, this.startPole, this.endPole);
        if (this.cropListener != null) {
            // pole is a POLE_* value, and isUp is true only when called from handleUp.
            this.cropListener.onCropChanged(this.dragPole, this.playPole, this.startPole, this.endPole, isUp);
        }
    }

    /**
     * currentTime, startTime and endTime receive the 0..1 fractions, not times; the receiver
     * scales them by the duration.
     */
    public interface CropChangedListener {
        void onCropTouchDown();

        void onCropChanged(int pole, float currentTime, float startTime, float endTime, boolean isUp);
    }
}
