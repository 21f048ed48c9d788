/*
 * Holds the views of a low-storage prompt whose root is a FrameLayout: a container, a title bar,
 * no and yes text views, a tip and a background view. Either inflate overload inflates
 * dialog_storage_low_tip and passes it to bind, which can also wrap an existing root. bind
 * resolves the six children in order and throws, naming the first one absent, or builds the
 * binding with every field set.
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

/**
 * This class holds a reference to the views of dialog_storage_low_tip.xml
 *
 */
public final class DialogStorageLowTipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout container;

  /**
   * Found under rlTitle and typed RelativeLayout, so that view in the layout must be a
   * RelativeLayout.
   */
  @NonNull
  public final RelativeLayout titleBar;

  @NonNull
  public final CustomBoldTextView noButton;

  @NonNull
  public final CustomBoldTextView tip;

  @NonNull
  public final CustomBoldTextView yesButton;

  @NonNull
  public final View background;

  private DialogStorageLowTipBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout container, @NonNull RelativeLayout titleBar,
      @NonNull CustomBoldTextView noButton, @NonNull CustomBoldTextView tip,
      @NonNull CustomBoldTextView yesButton, @NonNull View background) {
    this.rootView = rootView;
    this.container = container;
    this.titleBar = titleBar;
    this.noButton = noButton;
    this.tip = tip;
    this.yesButton = yesButton;
    this.background = background;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStorageLowTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false.
   */
  @NonNull
  public static DialogStorageLowTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by the addView below rather than by the inflater, so root is the inflated
    // layout itself rather than the parent.
    View root = inflater.inflate(R.layout.dialog_storage_low_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStorageLowTipBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, if rlContain and rlTitle resolve but tv_no does not, the message ends in tvNo,
    // and tvTip, tv_yes and viewBg are never looked up.
    missingId: {
      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "rlTitle";
      RelativeLayout titleBar = rootView.findViewById(R.id.rlTitle);
      if (titleBar == null) {
        break missingId;
      }

      missingId = "tvNo";
      CustomBoldTextView noButton = rootView.findViewById(R.id.tv_no);
      if (noButton == null) {
        break missingId;
      }

      missingId = "tvTip";
      CustomBoldTextView tip = rootView.findViewById(R.id.tvTip);
      if (tip == null) {
        break missingId;
      }

      missingId = "tvYes";
      // Reported as tvYes although the id constant is tv_yes, as DialogFailExportTipBinding does
      // for the same id.
      CustomBoldTextView yesButton = rootView.findViewById(R.id.tv_yes);
      if (yesButton == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; any other type throws ClassCastException after all
      // six lookups have passed.
      return new DialogStorageLowTipBinding((FrameLayout) rootView, container, titleBar, noButton,
          tip, yesButton, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
