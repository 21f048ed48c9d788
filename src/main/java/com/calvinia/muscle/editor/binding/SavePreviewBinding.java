/*
 * Wraps the R.layout.activity_save_preview layout, whose root is a RelativeLayout, and exposes
 * sixteen of its views: eight RelativeLayouts, a FrameLayout, four ImageViews and three text
 * views. Both inflate overloads end in bind; the one-argument form gets there by passing a null
 * parent and no attachment. bind searches the sixteen IDs in a fixed order and builds the object
 * only if all are found, so every public field of a returned binding is non-null. A missing view
 * ends the search at once and is reported by its field name in a NullPointerException.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class SavePreviewBinding implements ViewBinding {
    private final RelativeLayout rootView;

    /**
     * Looked up under R.id.ad_layout, the only snake_case ID in this binding, so the name in an
     * error, "adLayout", differs from the ID to look for in the layout.
     */
    public final RelativeLayout adLayout;

    public final FrameLayout flBtnPlay;

    public final ImageView ivBtnBack;

    public final ImageView ivBtnHome;

    public final ImageView ivBtnSave;

    public final ImageView ivPlayIcon;

    public final RelativeLayout rlBtnIns;

    public final RelativeLayout rlBtnNext;

    public final RelativeLayout rlBtnSave;

    public final RelativeLayout rlBtnShare;

    public final RelativeLayout rlBtnWhatsapp;

    public final RelativeLayout rlContain;

    public final RelativeLayout rlShowCenter;

    public final CustomBoldTextView tvBtnRemoveWaterMask;

    public final CustomRegularTextView tvBtnSave;

    public final CustomRegularTextView tvNext;

    /**
     * Private, and bind is its only caller, passing sixteen views that are already null-checked,
     * so code reading these fields needs no null checks.
     */
    private SavePreviewBinding(RelativeLayout rootView, RelativeLayout adLayout,
            FrameLayout flBtnPlay, ImageView ivBtnBack, ImageView ivBtnHome, ImageView ivBtnSave,
            ImageView ivPlayIcon, RelativeLayout rlBtnIns, RelativeLayout rlBtnNext,
            RelativeLayout rlBtnSave, RelativeLayout rlBtnShare, RelativeLayout rlBtnWhatsapp,
            RelativeLayout rlContain, RelativeLayout rlShowCenter,
            CustomBoldTextView tvBtnRemoveWaterMask, CustomRegularTextView tvBtnSave,
            CustomRegularTextView tvNext) {
        this.rootView = rootView;
        this.adLayout = adLayout;
        this.flBtnPlay = flBtnPlay;
        this.ivBtnBack = ivBtnBack;
        this.ivBtnHome = ivBtnHome;
        this.ivBtnSave = ivBtnSave;
        this.ivPlayIcon = ivPlayIcon;
        this.rlBtnIns = rlBtnIns;
        this.rlBtnNext = rlBtnNext;
        this.rlBtnSave = rlBtnSave;
        this.rlBtnShare = rlBtnShare;
        this.rlBtnWhatsapp = rlBtnWhatsapp;
        this.rlContain = rlContain;
        this.rlShowCenter = rlShowCenter;
        this.tvBtnRemoveWaterMask = tvBtnRemoveWaterMask;
        this.tvBtnSave = tvBtnSave;
        this.tvNext = tvNext;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent with no attachment, so the root comes back without a parent and without
     * layout parameters generated from a container.
     */
    public static SavePreviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation itself never attaches, which keeps the inflater's return value equal to the layout
     * root that bind casts; when attachToParent is true the root is added with addView afterwards,
     * so parent must be non-null then.
     */
    public static SavePreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_save_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a RelativeLayout holding all sixteen IDs; the cast happens only at the
     * constructor call, after every lookup has passed.
     */
    public static SavePreviewBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        missingId: {
            missingId = "adLayout";
            RelativeLayout adLayout = rootView.findViewById(R.id.ad_layout);
            if (adLayout == null) {
                break missingId;
            }

            missingId = "flBtnPlay";
            FrameLayout flBtnPlay = rootView.findViewById(R.id.flBtnPlay);
            if (flBtnPlay == null) {
                break missingId;
            }

            missingId = "ivBtnBack";
            ImageView ivBtnBack = rootView.findViewById(R.id.ivBtnBack);
            if (ivBtnBack == null) {
                break missingId;
            }

            missingId = "ivBtnHome";
            ImageView ivBtnHome = rootView.findViewById(R.id.ivBtnHome);
            if (ivBtnHome == null) {
                break missingId;
            }

            missingId = "ivBtnSave";
            ImageView ivBtnSave = rootView.findViewById(R.id.ivBtnSave);
            if (ivBtnSave == null) {
                break missingId;
            }

            missingId = "ivPlayIcon";
            ImageView ivPlayIcon = rootView.findViewById(R.id.ivPlayIcon);
            if (ivPlayIcon == null) {
                break missingId;
            }

            missingId = "rlBtnIns";
            RelativeLayout rlBtnIns = rootView.findViewById(R.id.rlBtnIns);
            if (rlBtnIns == null) {
                break missingId;
            }

            missingId = "rlBtnNext";
            RelativeLayout rlBtnNext = rootView.findViewById(R.id.rlBtnNext);
            if (rlBtnNext == null) {
                break missingId;
            }

            missingId = "rlBtnSave";
            RelativeLayout rlBtnSave = rootView.findViewById(R.id.rlBtnSave);
            if (rlBtnSave == null) {
                break missingId;
            }

            missingId = "rlBtnShare";
            RelativeLayout rlBtnShare = rootView.findViewById(R.id.rlBtnShare);
            if (rlBtnShare == null) {
                break missingId;
            }

            missingId = "rlBtnWhatsapp";
            RelativeLayout rlBtnWhatsapp = rootView.findViewById(R.id.rlBtnWhatsapp);
            if (rlBtnWhatsapp == null) {
                break missingId;
            }

            missingId = "rlContain";
            RelativeLayout rlContain = rootView.findViewById(R.id.rlContain);
            if (rlContain == null) {
                break missingId;
            }

            missingId = "rlShowCenter";
            RelativeLayout rlShowCenter = rootView.findViewById(R.id.rlShowCenter);
            if (rlShowCenter == null) {
                break missingId;
            }

            missingId = "tvBtnRemoveWaterMask";
            // The view under this ID must be a CustomBoldTextView, while tvBtnSave and tvNext
            // below must be CustomRegularTextView; a mismatch throws ClassCastException from the
            // typed assignment, not the missing-view error.
            CustomBoldTextView tvBtnRemoveWaterMask = rootView.findViewById(R.id.tvBtnRemoveWaterMask);
            if (tvBtnRemoveWaterMask == null) {
                break missingId;
            }

            missingId = "tvBtnSave";
            CustomRegularTextView tvBtnSave = rootView.findViewById(R.id.tvBtnSave);
            if (tvBtnSave == null) {
                break missingId;
            }

            missingId = "tvNext";
            CustomRegularTextView tvNext = rootView.findViewById(R.id.tvNext);
            if (tvNext == null) {
                break missingId;
            }

            // Eight arguments share the RelativeLayout type, so this order must match the
            // constructor exactly; a swap still compiles and silently binds the wrong view.
            return new SavePreviewBinding((RelativeLayout) rootView, adLayout, flBtnPlay, ivBtnBack,
                    ivBtnHome, ivBtnSave, ivPlayIcon, rlBtnIns, rlBtnNext, rlBtnSave, rlBtnShare,
                    rlBtnWhatsapp, rlContain, rlShowCenter, tvBtnRemoveWaterMask, tvBtnSave,
                    tvNext);
        }
        // Example: if rlBtnWhatsapp is absent, the ten views found before it are dropped, the
        // remaining five are never searched, and the message is "Missing required view with ID:
        // rlBtnWhatsapp".
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
