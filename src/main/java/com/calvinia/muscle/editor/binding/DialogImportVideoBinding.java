/*
 * Holds the views of a video import progress dialog whose root is a FrameLayout: a platform
 * ProgressBar, a container, a cancel text view, a tip label and a background view. Both inflate
 * overloads inflate dialog_import_video and pass the root to bind. bind checks the five ids in
 * order and throws with the name of the first one missing. Otherwise the private constructor
 * stores the references, and getRoot returns the root.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

/**
 * This class holds a reference to the views of dialog_import_video.xml
 *
 */
public final class DialogImportVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up under the progressView id, the same id DialogCompressLoadingBinding reads as a
   * ProgressView; in this layout the view under that id must be a ProgressBar or the assignment's
   * cast fails.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final CustomRegularTextView btnCancel;

  @NonNull
  public final CustomBoldTextView tip;

  @NonNull
  public final View background;

  private DialogImportVideoBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull RelativeLayout container,
      @NonNull CustomRegularTextView btnCancel, @NonNull CustomBoldTextView tip,
      @NonNull View background) {
    this.rootView = rootView;
    this.progressBar = progressBar;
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
  public static DialogImportVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent calls addView on parent, so it needs a non-null parent.
   */
  @NonNull
  public static DialogImportVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives the parent for layout params but does not attach, so root is the
    // inflated layout itself.
    View root = inflater.inflate(R.layout.dialog_import_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportVideoBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, when only viewBg is missing, all four earlier lookups succeed and the exception
    // names viewBg.
    missingId: {
      missingId = "progressView";
      ProgressBar progressBar = rootView.findViewById(R.id.progressView);
      if (progressBar == null) {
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

      // The cast to FrameLayout requires the layout's root element to have that type.
      return new DialogImportVideoBinding((FrameLayout) rootView, progressBar, container, btnCancel,
          tip, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
