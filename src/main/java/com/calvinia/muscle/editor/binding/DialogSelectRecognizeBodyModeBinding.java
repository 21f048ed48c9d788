/*
 * Holds the views of a dialog that chooses between single-body and multi-body recognition. Its
 * root is a RelativeLayout holding two selector images, two mode rows, a close image, an OK text
 * view, a container and a background view. Both inflate overloads inflate
 * dialog_select_recognize_body_mode and pass the root to bind. bind checks eight ids in a fixed
 * order and either throws, naming the first one missing, or builds the binding through the private
 * constructor with all eight references set. No field is reassigned after construction.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

/**
 * This class holds a reference to the views of dialog_select_recognize_body_mode.xml
 *
 */
public final class DialogSelectRecognizeBodyModeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The image under btnMultiSelector; it is paired with singleSelector, one for each mode row.
   */
  @NonNull
  public final ImageView multiSelector;

  @NonNull
  public final ImageView singleSelector;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final RelativeLayout container;

  /**
   * The row for multi-body mode, found under rlMultiBodyMode; singleBodyMode below is the matching
   * row for single-body mode.
   */
  @NonNull
  public final RelativeLayout multiBodyMode;

  @NonNull
  public final RelativeLayout singleBodyMode;

  @NonNull
  public final CustomRegularTextView okButton;

  @NonNull
  public final View background;

  private DialogSelectRecognizeBodyModeBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView multiSelector, @NonNull ImageView singleSelector,
      @NonNull ImageView closeButton, @NonNull RelativeLayout container,
      @NonNull RelativeLayout multiBodyMode, @NonNull RelativeLayout singleBodyMode,
      @NonNull CustomRegularTextView okButton, @NonNull View background) {
    this.rootView = rootView;
    this.multiSelector = multiSelector;
    this.singleSelector = singleSelector;
    this.closeButton = closeButton;
    this.container = container;
    this.multiBodyMode = multiBodyMode;
    this.singleBodyMode = singleBodyMode;
    this.okButton = okButton;
    this.background = background;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectRecognizeBodyModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static DialogSelectRecognizeBodyModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView keeps root as this layout's root, so bind can
    // search inside it.
    View root = inflater.inflate(R.layout.dialog_select_recognize_body_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectRecognizeBodyModeBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, if both selector images are found but iv_cancel is absent, missingId is
    // ivCancel at the break, and the remaining five ids are never searched.
    missingId: {
      missingId = "btnMultiSelector";
      ImageView multiSelector = rootView.findViewById(R.id.btnMultiSelector);
      if (multiSelector == null) {
        break missingId;
      }

      missingId = "btnSingleSelector";
      ImageView singleSelector = rootView.findViewById(R.id.btnSingleSelector);
      if (singleSelector == null) {
        break missingId;
      }

      missingId = "ivCancel";
      // The id constant is iv_cancel, while the reported name is ivCancel;
      // DialogFailExportTipBinding reads a different id, ivCancel, into its own closeButton.
      ImageView closeButton = rootView.findViewById(R.id.iv_cancel);
      if (closeButton == null) {
        break missingId;
      }

      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "rlMultiBodyMode";
      RelativeLayout multiBodyMode = rootView.findViewById(R.id.rlMultiBodyMode);
      if (multiBodyMode == null) {
        break missingId;
      }

      missingId = "rlSingleBodyMode";
      RelativeLayout singleBodyMode = rootView.findViewById(R.id.rlSingleBodyMode);
      if (singleBodyMode == null) {
        break missingId;
      }

      missingId = "tvBtnOk";
      CustomRegularTextView okButton = rootView.findViewById(R.id.tvBtnOk);
      if (okButton == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout; the cast runs only after all eight lookups succeed, so
      // a wrong root type throws ClassCastException, not NullPointerException.
      return new DialogSelectRecognizeBodyModeBinding((RelativeLayout) rootView, multiSelector,
          singleSelector, closeButton, container, multiBodyMode, singleBodyMode, okButton,
          background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
