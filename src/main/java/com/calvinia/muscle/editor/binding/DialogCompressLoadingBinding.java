/*
 * Holds the views of a progress dialog whose root is a FrameLayout: the app's own ProgressView, a
 * container, a cancel text view, a tip label and a background view. Both inflate overloads inflate
 * dialog_compress_loading and hand the root to bind. bind resolves the five children in order and
 * throws NullPointerException naming the first one that is absent. Otherwise it builds the binding
 * through the private constructor, which stores the references unchanged.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;
import com.calvinia.muscle.editor.view.ProgressView;

/**
 * This class holds a reference to the views of dialog_compress_loading.xml
 *
 */
public final class DialogCompressLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as the app's own ProgressView, so the view under the progressView id in this layout must
   * be that class; findViewById's generic result is cast on assignment and any other class throws
   * ClassCastException.
   */
  @NonNull
  public final ProgressView progressView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final CustomRegularTextView btnCancel;

  @NonNull
  public final CustomBoldTextView tip;

  @NonNull
  public final View background;

  private DialogCompressLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressView progressView, @NonNull RelativeLayout container,
      @NonNull CustomRegularTextView btnCancel, @NonNull CustomBoldTextView tip,
      @NonNull View background) {
    this.rootView = rootView;
    this.progressView = progressView;
    this.container = container;
    this.btnCancel = btnCancel;
    this.tip = tip;
    this.background = background;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompressLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching requires a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static DialogCompressLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps root as the inflated layout rather than
    // the parent the inflater would return when attaching.
    View root = inflater.inflate(R.layout.dialog_compress_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompressLoadingBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, a layout that lacks tvTip fails with a message ending in tvTip, after
    // progressView, rlContain and tvBtnCancel have resolved and before viewBg is searched.
    missingId: {
      missingId = "progressView";
      ProgressView progressView = rootView.findViewById(R.id.progressView);
      if (progressView == null) {
        break missingId;
      }

      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "tvBtnCancel";
      CustomRegularTextView btnCancel = rootView.findViewById(R.id.tvBtnCancel);
      if (btnCancel == null) {
        break missingId;
      }

      missingId = "tvTip";
      CustomBoldTextView tip = rootView.findViewById(R.id.tvTip);
      if (tip == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; it runs only after all five lookups
      // succeed.
      return new DialogCompressLoadingBinding((FrameLayout) rootView, progressView, container,
          btnCancel, tip, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
