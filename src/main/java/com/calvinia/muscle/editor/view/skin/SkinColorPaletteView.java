/*
 * Lets the user pick a colour in HSV. The outer view owns one hsv array that both inner views read
 * when they draw and write when touched. Each touch goes through onUserChange, which redraws both
 * views and passes the new colour to the listener's onColorChanged. setColor fills the same array
 * from an outside colour without calling the listener, and the done button reports getColor() at
 * the moment of the click. The layout stacks the button row, the saturation/brightness field and
 * the hue strip, from top to bottom.
 */
package com.calvinia.muscle.editor.view.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * Colour palette for the skin tone: a saturation/brightness field for the current hue, a hue
 * strip under it, and cancel and done buttons. Every drag reports the colour live; done reports
 * the final colour, cancel asks the caller to go back to the colour from before.
 */
public class SkinColorPaletteView extends LinearLayout {

    /**
     * The video panel names the callbacks onColorChanged, onDone and onCancel; the photo panel
     * names the same three onColorSelected, onColorPreview and onColorReleased. The palette calls
     * the first set, whose defaults pass on to the second.
     */
    public interface PaletteListener {
        /**
         * A listener may override either set of callbacks, but if it overrides onColorChanged,
         * onDone or onCancel without calling the default, the matching second-set method is never
         * called.
         */
        default void onColorChanged(int color) {
            onColorSelected(color);
        }

        default void onDone(int color) {
            onColorPreview(color);
        }

        /**
         * The cancel path carries no colour, so onColorReleased always gets 0 from here.
         */
        default void onCancel() {
            onColorReleased(0);
        }

        default void onColorSelected(int color) {
        }

        default void onColorPreview(int color) {
        }

        default void onColorReleased(int color) {
        }
    }

    /**
     * Hue is in degrees, and saturation and brightness run from 0 to 1. Both inner views read and
     * write this one array, so a change made through either one shows in both on their next draw.
     */
    private final float[] hsv = {0f, 0.5f, 0.8f};
    private PaletteListener listener;
    private final SatValView satValView;
    private final HueView hueView;

    public SkinColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#1C1C1E"));
        int pad = ScreenUtils.dpToPx(16f);
        setPadding(pad, pad / 2, pad, 0);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        TextView cancel = makeButton(context, "\u2715");
        TextView done = makeButton(context, "\u2713");
        // Each button takes half the row by weight. The gravities set below push the cancel text
        // to the left end and the done text to the right end.
        buttons.addView(cancel, new LayoutParams(0, ScreenUtils.dpToPx(36f), 1f));
        buttons.addView(done, new LayoutParams(0, ScreenUtils.dpToPx(36f), 1f));
        cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        done.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
        done.setOnClickListener(v -> {
            // The colour is read when the button is clicked, so it is whatever the last touch or
            // setColor call left in hsv.
            if (listener != null) listener.onDone(getColor());
        });
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        satValView = new SatValView(context);
        LayoutParams fieldParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(140f));
        fieldParams.topMargin = pad / 2;
        addView(satValView, fieldParams);

        hueView = new HueView(context);
        LayoutParams hueParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(28f));
        hueParams.topMargin = pad;
        hueParams.bottomMargin = pad;
        addView(hueView, hueParams);
    }

    private static TextView makeButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        return button;
    }

    public void setColorPaletteListener(PaletteListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Shows color without reporting it.
     */
    public void setColor(int color) {
        // colorToHSV overwrites all three entries of the shared array in place, and only the
        // invalidate calls that follow make both views show the new values.
        Color.colorToHSV(color, hsv);
        satValView.invalidate();
        hueView.invalidate();
    }

    public void setHsvSeekBarMarginBottom(int margin) {
        // The cast relies on the hue strip still having the LinearLayout params it was added with.
        // setLayoutParams then asks for a new layout with the changed margin.
        LayoutParams params = (LayoutParams) hueView.getLayoutParams();
        params.bottomMargin = margin;
        hueView.setLayoutParams(params);
    }

    /**
     * Every touch event of either inner view ends here, so during a drag the listener gets one
     * onColorChanged call per move event.
     */
    private void onUserChange() {
        satValView.invalidate();
        hueView.invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    /**
     * Keeps a touch outside the view, such as a drag past its edge, at the nearest end of the 0 to
     * 1 range.
     */
    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Saturation grows to the right, brightness upwards, for the current hue.
     */
    private class SatValView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        SatValView(Context context) {
            super(context);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(ScreenUtils.dpToPx(2f));
            markPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            rect.set(0, 0, getWidth(), getHeight());
            // The colour of the current hue at full saturation and full brightness, used for the
            // right end of the field.
            int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            // The second pass lays a transparent-to-black ramp over the first, so the bottom edge
            // is black whatever the saturation.
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            // The marker sits where a touch would set the current values, the inverse of the
            // mapping in onTouchEvent. Saturation 0.5 and brightness 0.8 put it at half the width
            // and a fifth of the height down.
            canvas.drawCircle(hsv[1] * getWidth(), (1f - hsv[2]) * getHeight(), ScreenUtils.dpToPx(8f), markPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Stops a scrolling parent from taking the drag away once it has started here.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // Math.max(1, ...) keeps a view of width 0 from dividing by zero. On a 400 by 200 px
            // field, a touch at (100, 50) gives saturation 0.25 and brightness 0.75.
            hsv[1] = clamp(event.getX() / Math.max(1, getWidth()));
            hsv[2] = clamp(1f - event.getY() / Math.max(1, getHeight()));
            onUserChange();
            // Returning true for every event, including the first down, keeps the rest of the
            // gesture coming to this view.
            return true;
        }
    }

    /**
     * Hue from 0 to 360 degrees, left to right.
     */
    private class HueView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HueView(Context context) {
            super(context);
            thumbPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Seven stops, 60 degrees apart, run from 0 to 360. Hue 360 gives the same colour as
            // hue 0, so the strip starts and ends on the same colour.
            int[] colors = new int[7];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            // The bar is a third of the view's height and is centred. The thumb is drawn with a
            // radius of height / 2.5, so it reaches above and below the bar.
            float barHeight = getHeight() / 3f, top = (getHeight() - barHeight) / 2f;
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, top, getWidth(), top + barHeight, barHeight / 2, barHeight / 2, paint);
            canvas.drawCircle(hsv[0] / 360f * getWidth(), getHeight() / 2f, getHeight() / 2.5f, thumbPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // Maps the full width onto 0 to 359.9 degrees. A touch at the middle gives 179.95, and
            // a touch past the right edge is clamped to 359.9.
            hsv[0] = clamp(event.getX() / Math.max(1, getWidth())) * 359.9f;
            onUserChange();
            return true;
        }
    }
}
