/*
 * Inflates or wraps the subscription info layout and exposes its back image, its top view and a
 * text view beside the RelativeLayout root. Each inflate overload forwards to bind, which searches
 * the three IDs in order and builds the object only when all exist, otherwise throwing
 * NullPointerException with the first missing name.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;

public final class ActivitySubInfoBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ImageView ivBack;

    /**
     * Typed as plain View, so any widget class found under R.id.rlTop passes the typed assignment
     * in bind.
     */
    public final View rlTop;

    public final TextView tvSubInfo;

    private ActivitySubInfoBinding(RelativeLayout rootView, ImageView ivBack, View rlTop,
            TextView tvSubInfo) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.rlTop = rlTop;
        this.tvSubInfo = tvSubInfo;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivitySubInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * addView is called on parent when attachToParent is true, so parent must be non-null in that
     * case.
     */
    public static ActivitySubInfoBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_sub_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySubInfoBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        missingId: {
            // The reported name is the field name, not the resource name: a layout lacking
            // R.id.iv_back yields "Missing required view with ID: ivBack".
            missingId = "ivBack";
            ImageView ivBack = rootView.findViewById(R.id.iv_back);
            if (ivBack == null) {
                break missingId;
            }

            missingId = "rlTop";
            View rlTop = rootView.findViewById(R.id.rlTop);
            if (rlTop == null) {
                break missingId;
            }

            missingId = "tvSubInfo";
            TextView tvSubInfo = rootView.findViewById(R.id.tvSubInfo);
            if (tvSubInfo == null) {
                break missingId;
            }

            return new ActivitySubInfoBinding((RelativeLayout) rootView, ivBack, rlTop, tvSubInfo);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
