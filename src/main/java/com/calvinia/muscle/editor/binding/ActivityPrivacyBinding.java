/*
 * Inflates the activity_privacy layout, or wraps a view built from it, checks that its four child
 * views are present and exposes them with the ConstraintLayout root as final fields. inflate
 * delegates to bind. bind's labeled block breaks out at the first missing view, so the
 * NullPointerException names that view.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;

public final class ActivityPrivacyBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final ImageView ivBack;

  public final TextView tvTitle;

  /**
   * Typed as plain View, so any view type under this ID passes the lookup.
   */
  public final View viewBgTop;

  public final WebView wbView;

  private ActivityPrivacyBinding(ConstraintLayout rootView, ImageView ivBack, TextView tvTitle,
      View viewBgTop, WebView wbView) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
    this.viewBgTop = viewBgTop;
    this.wbView = wbView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityPrivacyBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPrivacyBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching and then calling addView keeps the returned view as the layout
    // root, which bind needs. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityPrivacyBinding bind(View rootView) {
    // Leaves the block with the name of the first view that is missing.
    int id;
    String missingId;
    missingId: {
      id = R.id.ivBack;
      missingId = "ivBack";
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      missingId = "tvTitle";
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.viewBgTop;
      missingId = "viewBgTop";
      View viewBgTop = rootView.findViewById(id);
      if (viewBgTop == null) {
        break missingId;
      }

      id = R.id.wbView;
      missingId = "wbView";
      WebView wbView = rootView.findViewById(id);
      if (wbView == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityPrivacyBinding((ConstraintLayout) rootView, ivBack, tvTitle, viewBgTop,
          wbView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
