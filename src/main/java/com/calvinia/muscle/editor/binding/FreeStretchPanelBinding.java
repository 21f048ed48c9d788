/*
 * Wraps the free-stretch panel layout as typed view references: inflate builds the view tree and
 * hands its root to bind, which looks up each required child by id and either returns a binding
 * holding all of them or throws naming the first one that is absent. Callers then reach the
 * panel's buttons, menu list and text views through the public final fields, while getRoot returns
 * the top-level layout.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class FreeStretchPanelBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout clFreeStretchPanel;

    @NonNull
    public final ImageView ivBtnCancel;

    @NonNull
    public final ImageView ivBtnDone;

    @NonNull
    public final ImageView ivBtnTutorial;

    @NonNull
    public final SmartRecyclerView rvFreeStretchMenus;

    @NonNull
    public final TextView tvFreeStretchProtectTip;

    @NonNull
    public final CustomBoldTextView tvTitle;

    /**
     * Private so that instances come only from bind, after every child has been found non-null.
     */
    private FreeStretchPanelBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout clFreeStretchPanel, @NonNull ImageView ivBtnCancel,
            @NonNull ImageView ivBtnDone, @NonNull ImageView ivBtnTutorial,
            @NonNull SmartRecyclerView rvFreeStretchMenus,
            @NonNull TextView tvFreeStretchProtectTip, @NonNull CustomBoldTextView tvTitle) {
        this.rootView = rootView;
        this.clFreeStretchPanel = clFreeStretchPanel;
        this.ivBtnCancel = ivBtnCancel;
        this.ivBtnDone = ivBtnDone;
        this.ivBtnTutorial = ivBtnTutorial;
        this.rvFreeStretchMenus = rvFreeStretchMenus;
        this.tvFreeStretchProtectTip = tvFreeStretchProtectTip;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FreeStretchPanelBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root rather than the parent,
        // which is what bind needs; attaching is then done separately with addView.
        View root = inflater.inflate(R.layout.panel_edit_free_stretch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FreeStretchPanelBinding bind(@NonNull View rootView) {
        // Holds the field name of the view being looked up, so a break out of the labeled block
        // reports exactly the lookup that failed.
        String missingId;
        // Lookups run in field order and stop at the first missing view; the return at the end of
        // the block is reached only when all seven children are present.
        missingView: {
            missingId = "clFreeStretchPanel";
            ConstraintLayout clFreeStretchPanel = rootView.findViewById(R.id.cl_free_stretch_panel);
            if (clFreeStretchPanel == null) {
                break missingView;
            }

            missingId = "ivBtnCancel";
            ImageView ivBtnCancel = rootView.findViewById(R.id.iv_btn_cancel);
            if (ivBtnCancel == null) {
                break missingView;
            }

            missingId = "ivBtnDone";
            ImageView ivBtnDone = rootView.findViewById(R.id.iv_btn_done);
            if (ivBtnDone == null) {
                break missingView;
            }

            missingId = "ivBtnTutorial";
            ImageView ivBtnTutorial = rootView.findViewById(R.id.iv_btn_tutorial);
            if (ivBtnTutorial == null) {
                break missingView;
            }

            missingId = "rvFreeStretchMenus";
            SmartRecyclerView rvFreeStretchMenus = rootView.findViewById(R.id.rv_free_stretch_menus);
            if (rvFreeStretchMenus == null) {
                break missingView;
            }

            missingId = "tvFreeStretchProtectTip";
            TextView tvFreeStretchProtectTip = rootView.findViewById(R.id.tv_free_stretch_protect_tip);
            if (tvFreeStretchProtectTip == null) {
                break missingView;
            }

            missingId = "tvTitle";
            CustomBoldTextView tvTitle = rootView.findViewById(R.id.tvTitle);
            if (tvTitle == null) {
                break missingView;
            }

            return new FreeStretchPanelBinding((ConstraintLayout) rootView, clFreeStretchPanel,
                    ivBtnCancel, ivBtnDone, ivBtnTutorial, rvFreeStretchMenus,
                    tvFreeStretchProtectTip, tvTitle);
        }
        // Reached only through a break; for example, a layout lacking iv_btn_done produces
        // "Missing required view with ID: ivBtnDone".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
