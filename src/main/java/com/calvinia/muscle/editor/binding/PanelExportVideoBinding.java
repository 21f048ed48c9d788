/*
 * Wraps the video export panel, whose root is a FrameLayout, and exposes a ConstraintLayout, an
 * inner FrameLayout, two BubbleSeekBar controls and five bold text views. The three-argument
 * inflate inflates without attaching, adds the root to parent when asked, and hands the root to
 * bind. bind searches the nine IDs in declared order and calls the private constructor only when
 * all are present; the first null result ends the search and becomes a NullPointerException
 * carrying that view's name.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.xw.repo.BubbleSeekBar;

public final class PanelExportVideoBinding implements ViewBinding {
    /**
     * The view bind was given; flMain is looked up separately under R.id.flMain, so the two fields
     * hold the same object only if the root itself carries that ID.
     */
    private final FrameLayout rootView;

    public final ConstraintLayout clContainer;

    public final FrameLayout flMain;

    public final BubbleSeekBar seekBarFrameRate;

    public final BubbleSeekBar seekBarHD;

    public final CustomBoldTextView tvBtnSave;

    public final CustomBoldTextView tvFileSize;

    public final CustomBoldTextView tvHD;

    public final CustomBoldTextView tvTitle;

    public final CustomBoldTextView tvTitleFrameRate;

    private PanelExportVideoBinding(FrameLayout rootView, ConstraintLayout clContainer,
            FrameLayout flMain, BubbleSeekBar seekBarFrameRate, BubbleSeekBar seekBarHD,
            CustomBoldTextView tvBtnSave, CustomBoldTextView tvFileSize, CustomBoldTextView tvHD,
            CustomBoldTextView tvTitle, CustomBoldTextView tvTitleFrameRate) {
        this.rootView = rootView;
        this.clContainer = clContainer;
        this.flMain = flMain;
        this.seekBarFrameRate = seekBarFrameRate;
        this.seekBarHD = seekBarHD;
        this.tvBtnSave = tvBtnSave;
        this.tvFileSize = tvFileSize;
        this.tvHD = tvHD;
        this.tvTitle = tvTitle;
        this.tvTitleFrameRate = tvTitleFrameRate;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * No single-argument overload exists here: pass null with attachToParent false for a detached
     * panel, and a non-null parent whenever attachToParent is true.
     */
    public static PanelExportVideoBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.panel_export_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PanelExportVideoBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        missingId: {
            missingId = "clContainer";
            ConstraintLayout clContainer = rootView.findViewById(R.id.clContainer);
            if (clContainer == null) {
                break missingId;
            }

            missingId = "flMain";
            FrameLayout flMain = rootView.findViewById(R.id.flMain);
            if (flMain == null) {
                break missingId;
            }

            missingId = "seekBarFrameRate";
            // A view under this ID of any class other than BubbleSeekBar makes the typed
            // assignment throw ClassCastException instead of the missing-view error.
            BubbleSeekBar seekBarFrameRate = rootView.findViewById(R.id.seekBarFrameRate);
            if (seekBarFrameRate == null) {
                break missingId;
            }

            missingId = "seekBarHD";
            BubbleSeekBar seekBarHD = rootView.findViewById(R.id.seekBarHD);
            if (seekBarHD == null) {
                break missingId;
            }

            missingId = "tvBtnSave";
            CustomBoldTextView tvBtnSave = rootView.findViewById(R.id.tvBtnSave);
            if (tvBtnSave == null) {
                break missingId;
            }

            missingId = "tvFileSize";
            CustomBoldTextView tvFileSize = rootView.findViewById(R.id.tvFileSize);
            if (tvFileSize == null) {
                break missingId;
            }

            missingId = "tvHD";
            CustomBoldTextView tvHD = rootView.findViewById(R.id.tvHD);
            if (tvHD == null) {
                break missingId;
            }

            missingId = "tvTitle";
            CustomBoldTextView tvTitle = rootView.findViewById(R.id.tvTitle);
            if (tvTitle == null) {
                break missingId;
            }

            missingId = "tvTitleFrameRate";
            CustomBoldTextView tvTitleFrameRate = rootView.findViewById(R.id.tvTitleFrameRate);
            if (tvTitleFrameRate == null) {
                break missingId;
            }

            // Arguments follow the constructor's order; five of them share the CustomBoldTextView
            // type, so swapping two compiles but binds the wrong text view to a field.
            return new PanelExportVideoBinding((FrameLayout) rootView, clContainer, flMain,
                    seekBarFrameRate, seekBarHD, tvBtnSave, tvFileSize, tvHD, tvTitle,
                    tvTitleFrameRate);
        }
        // Example: a layout without seekBarHD passes the first three lookups, stops at the fourth,
        // and reports "Missing required view with ID: seekBarHD" without searching tvBtnSave or
        // anything after it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
