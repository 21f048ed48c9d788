/*
 * Wraps the waist panel layout with a ConstraintLayout root and exposes an inner ConstraintLayout,
 * three ImageViews, a SmartRecyclerView and a bold title view. Only the three-argument inflate
 * exists: it inflates without attaching, optionally adds the root to parent, then delegates to
 * bind. bind checks six IDs in a fixed order and either returns a binding whose final fields are
 * all non-null or throws NullPointerException naming the first absent view.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditWaistBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ConstraintLayout clSlimPanel;

    public final ImageView ivBtnCancel;

    public final ImageView ivBtnDone;

    public final ImageView ivBtnTutorial;

    public final SmartRecyclerView rvSlimMenus;

    public final CustomBoldTextView tvTitle;

    private PanelEditWaistBinding(ConstraintLayout rootView, ConstraintLayout clSlimPanel,
            ImageView ivBtnCancel, ImageView ivBtnDone, ImageView ivBtnTutorial,
            SmartRecyclerView rvSlimMenus, CustomBoldTextView tvTitle) {
        this.rootView = rootView;
        this.clSlimPanel = clSlimPanel;
        this.ivBtnCancel = ivBtnCancel;
        this.ivBtnDone = ivBtnDone;
        this.ivBtnTutorial = ivBtnTutorial;
        this.rvSlimMenus = rvSlimMenus;
        this.tvTitle = tvTitle;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PanelEditWaistBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent supplies layout parameters only; passing true here would make inflate return
        // parent itself, and the ConstraintLayout cast in bind would then apply to parent instead
        // of the panel root.
        View root = inflater.inflate(R.layout.panel_edit_waist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can also be called directly on a tree inflated elsewhere; rootView must itself be a
     * ConstraintLayout, and that cast happens only after all six lookups succeed.
     */
    public static PanelEditWaistBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        missingId: {
            missingId = "clSlimPanel";
            ConstraintLayout clSlimPanel = rootView.findViewById(R.id.cl_slim_panel);
            if (clSlimPanel == null) {
                break missingId;
            }

            missingId = "ivBtnCancel";
            ImageView ivBtnCancel = rootView.findViewById(R.id.iv_btn_cancel);
            if (ivBtnCancel == null) {
                break missingId;
            }

            missingId = "ivBtnDone";
            ImageView ivBtnDone = rootView.findViewById(R.id.iv_btn_done);
            if (ivBtnDone == null) {
                break missingId;
            }

            missingId = "ivBtnTutorial";
            ImageView ivBtnTutorial = rootView.findViewById(R.id.iv_btn_tutorial);
            if (ivBtnTutorial == null) {
                break missingId;
            }

            missingId = "rvSlimMenus";
            SmartRecyclerView rvSlimMenus = rootView.findViewById(R.id.rv_slim_menus);
            if (rvSlimMenus == null) {
                break missingId;
            }

            missingId = "tvTitle";
            // This is the only camelCase resource ID here, the other five being snake_case; the ID
            // the layout declares must match R.id.tvTitle exactly, or bind stops at this step and
            // reports "tvTitle".
            CustomBoldTextView tvTitle = rootView.findViewById(R.id.tvTitle);
            if (tvTitle == null) {
                break missingId;
            }

            return new PanelEditWaistBinding((ConstraintLayout) rootView, clSlimPanel, ivBtnCancel,
                    ivBtnDone, ivBtnTutorial, rvSlimMenus, tvTitle);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
