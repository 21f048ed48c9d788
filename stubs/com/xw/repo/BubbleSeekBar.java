// Stand-in for the BubbleSeekBar widget (not served): a SeekBar whose steps are labelled sections.
// The section texts come from a CustomSectionTextArray; the bar gets one step per section, and
// the current section's text is shown as the bar's state description.
package com.xw.repo;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {
    private SparseArray<String> sectionTexts = new SparseArray<>();
    private OnProgressChangedListenerAdapter progressListener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showSectionText();
                if (progressListener != null) {
                    // progressFloat is just the integer progress here, where BubbleSeekBar reports
                    // a fractional value.
                    progressListener.onProgressChanged(BubbleSeekBar.this, progress, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Asks for the section texts; the bar then has one step per text. */
    public void setCustomSectionTextArray(CustomSectionTextArray customizer) {
        // This stub passes getMax() as sectionCount and resets the range to fit the texts, while
        // BubbleSeekBar passes its configured section count and keeps its range.
        SparseArray<String> texts = customizer.onCustomize(getMax(), new SparseArray<>());
        sectionTexts = texts == null ? new SparseArray<>() : texts;
        if (sectionTexts.size() > 0) {
            setMax(sectionTexts.size() - 1);
        }
        showSectionText();
    }

    public void setOnProgressChangedListener(OnProgressChangedListenerAdapter listener) {
        progressListener = listener;
    }

    private void showSectionText() {
        String text = sectionTexts == null ? null : sectionTexts.get(getProgress());
        if (text != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStateDescription(text);
        }
    }

    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }

    public abstract static class OnProgressChangedListenerAdapter {
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }
}
