/*
 * Shows a three-way picker for whole face, left side or right side, with a layout for each option.
 * A click marks that layout as selected through selectFace and passes its code (1, 2 or 3) to the
 * FaceSelectListener, if one is set. The whole-face option is selected when the view is built,
 * without a callback.
 */
package com.calvinia.muscle.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvinia.muscle.editor.R;

public class HalfFaceSelectView extends FrameLayout {
    private RelativeLayout wholeLayout;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    /**
     * Starts at 0 so that the first selectFace(1) call during setup is not ignored by the early
     * return.
     */
    private int selectedFace;
    private FaceSelectListener callback;

    public HalfFaceSelectView(Context context) {
        this(context, null);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_half_face_select, this);
        wholeLayout = findViewById(R.id.rl_whole);
        leftLayout = findViewById(R.id.rl_left);
        rightLayout = findViewById(R.id.rl_right);
        // The callback fires on every click, even when this option is already selected, because
        // selectFace's early return does not stop the code that follows it.
        wholeLayout.setOnClickListener(v -> {
            selectFace(1);
            if(callback != null){
                callback.onFaceSelected(1);
            }
        });
        leftLayout.setOnClickListener(v -> {
            selectFace(2);
            if(callback != null){
                callback.onFaceSelected(2);
            }
        });
        rightLayout.setOnClickListener(v -> {
            selectFace(3);
            if(callback != null){
                callback.onFaceSelected(3);
            }
        });
        // Selects the whole face by default. Views built from XML reach this through the
        // three-argument constructor.
        selectFace(1);
    }

    public void setCallback(FaceSelectListener callback) {
        this.callback = callback;
    }

    public HalfFaceSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HalfFaceSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    // 1: whole face, 2: left side, 3: right side
    public void selectFace(int friendlyType){
        // Selecting the current option again changes nothing.
        if(selectedFace == friendlyType){
            return;
        }
        selectedFace = friendlyType;
        // Exactly one layout is selected for codes 1 to 3. Any other value clears all three while
        // still storing that value.
        wholeLayout.setSelected(friendlyType == 1);
        leftLayout.setSelected(friendlyType == 2);
        rightLayout.setSelected(friendlyType == 3);
    }

    public interface FaceSelectListener{
        void onFaceSelected(int faceType);
    }
}
