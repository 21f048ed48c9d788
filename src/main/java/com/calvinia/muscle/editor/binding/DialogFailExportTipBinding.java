/*
 * Holds the views of an export-failure notice whose root is a FrameLayout: a close image, an icon,
 * a container, a tip label, a yes label and a background view. Either inflate overload inflates
 * dialog_fail_export_tip and passes the result to bind. bind can also wrap a root inflated
 * elsewhere. It searches the six ids in a fixed order and either throws, naming the first absent
 * one, or builds the binding with every field set.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

/**
 * This class holds a reference to the views of dialog_fail_export_tip.xml
 *
 */
public final class DialogFailExportTipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up under ivCancel; the field name differs from the id, so search for the id when
   * matching this field to the layout.
   */
  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final CustomBoldTextView tip;

  @NonNull
  public final CustomBoldTextView yesButton;

  @NonNull
  public final View background;

  private DialogFailExportTipBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView closeButton, @NonNull ImageView icon, @NonNull RelativeLayout container,
      @NonNull CustomBoldTextView tip, @NonNull CustomBoldTextView yesButton,
      @NonNull View background) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.icon = icon;
    this.container = container;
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
  public static DialogFailExportTipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only for layout params unless attachToParent is true, and in that case it must
   * be non-null.
   */
  @NonNull
  public static DialogFailExportTipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here and the view is added by hand afterwards, so root stays the inflated
    // layout and bind can search inside it.
    View root = inflater.inflate(R.layout.dialog_fail_export_tip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFailExportTipBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, if ivCancel, ivIcon and rlContain resolve but tvTip is absent, the message ends
    // in tvTip, and tv_yes and viewBg are never looked up.
    missingId: {
      missingId = "ivCancel";
      ImageView closeButton = rootView.findViewById(R.id.ivCancel);
      if (closeButton == null) {
        break missingId;
      }

      missingId = "ivIcon";
      ImageView icon = rootView.findViewById(R.id.ivIcon);
      if (icon == null) {
        break missingId;
      }

      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "tvTip";
      CustomBoldTextView tip = rootView.findViewById(R.id.tvTip);
      if (tip == null) {
        break missingId;
      }

      missingId = "tvYes";
      // The id constant is tv_yes, while the reported name is tvYes.
      CustomBoldTextView yesButton = rootView.findViewById(R.id.tv_yes);
      if (yesButton == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // A root of a type other than FrameLayout throws ClassCastException here, not
      // NullPointerException.
      return new DialogFailExportTipBinding((FrameLayout) rootView, closeButton, icon, container,
          tip, yesButton, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
