/*
 * Wraps the tone panel layout, whose root is a ConstraintLayout, and exposes an inner
 * ConstraintLayout, two ImageViews and a SmartRecyclerView. Unlike ActivitySettingBinding there is
 * only the three-argument inflate, so callers always state a parent and an attachment choice, and
 * parent may be null only when attachToParent is false. bind looks the four views up in order and
 * constructs the object only when none is missing.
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

public final class PanelEditToneBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ConstraintLayout clTonePanel;

    public final ImageView ivBtnCancel;

    public final ImageView ivBtnDone;

    public final SmartRecyclerView rvToneMenus;

    private PanelEditToneBinding(ConstraintLayout rootView, ConstraintLayout clTonePanel,
            ImageView ivBtnCancel, ImageView ivBtnDone, SmartRecyclerView rvToneMenus) {
        this.rootView = rootView;
        this.clTonePanel = clTonePanel;
        this.ivBtnCancel = ivBtnCancel;
        this.ivBtnDone = ivBtnDone;
        this.rvToneMenus = rvToneMenus;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PanelEditToneBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToParent false keeps the returned view equal to the panel's own
        // root; addView below attaches it when requested, so bind receives the same root either
        // way.
        View root = inflater.inflate(R.layout.panel_edit_tone, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PanelEditToneBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        missingId: {
            missingId = "clTonePanel";
            // Names reported on failure are camelCase field names, while the IDs searched are
            // snake_case, so an error naming "clTonePanel" points at R.id.cl_tone_panel.
            ConstraintLayout clTonePanel = rootView.findViewById(R.id.cl_tone_panel);
            if (clTonePanel == null) {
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

            missingId = "rvToneMenus";
            SmartRecyclerView rvToneMenus = rootView.findViewById(R.id.rv_tone_menus);
            if (rvToneMenus == null) {
                break missingId;
            }

            return new PanelEditToneBinding((ConstraintLayout) rootView, clTonePanel, ivBtnCancel,
                    ivBtnDone, rvToneMenus);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
