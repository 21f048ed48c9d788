/*
 * Holds the views of a plain loading dialog whose root is a FrameLayout: a container, a cancel
 * TextView, a background view and a ProgressBar. Either inflate overload inflates dialog_loading
 * and passes the root to bind, which resolves the four children in order. If one is absent, bind
 * throws NullPointerException naming it. Otherwise it builds the binding with every field set.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;

/**
 * This class holds a reference to the views of dialog_loading.xml
 *
 */
public final class DialogLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout container;

  /**
   * A platform TextView, unlike the custom text views the other dialogs here use for their cancel
   * labels.
   */
  @NonNull
  public final TextView cancelText;

  @NonNull
  public final View background;

  @NonNull
  public final ProgressBar loadingBar;

  private DialogLoadingBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout container,
      @NonNull TextView cancelText, @NonNull View background, @NonNull ProgressBar loadingBar) {
    this.rootView = rootView;
    this.container = container;
    this.cancelText = cancelText;
    this.background = background;
    this.loadingBar = loadingBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false.
   */
  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately with addView so root stays the inflated layout rather than the
    // parent.
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // Two lookups use underscore ids, tv_cancel and view_loading, but report the camelCase names
    // tvCancel and viewLoading; for example, a layout without view_loading fails with a message
    // ending in viewLoading.
    missingId: {
      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "tvCancel";
      TextView cancelText = rootView.findViewById(R.id.tv_cancel);
      if (cancelText == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      missingId = "viewLoading";
      ProgressBar loadingBar = rootView.findViewById(R.id.view_loading);
      if (loadingBar == null) {
        break missingId;
      }

      // rootView must be a FrameLayout; any other root type throws ClassCastException after all
      // four lookups have passed.
      return new DialogLoadingBinding((FrameLayout) rootView, container, cancelText, background,
          loadingBar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
