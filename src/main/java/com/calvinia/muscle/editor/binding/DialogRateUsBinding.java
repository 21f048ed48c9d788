/*
 * Holds the views of a rating prompt whose root is a FrameLayout: a container, a later text view,
 * a rate text view, a tip, a title and a background view. Both inflate overloads inflate
 * dialog_rate_us and hand the result to bind. bind looks the six children up in a fixed order and
 * throws at the first one that is absent. Only after all six are found does it call the private
 * constructor, so a returned binding has each field set.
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

/**
 * This class holds a reference to the views of dialog_rate_us.xml
 *
 */
public final class DialogRateUsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout container;

  /**
   * The buttons are text views, regular weight for later and bold for rate, so their click
   * handling is attached to these text views.
   */
  @NonNull
  public final CustomRegularTextView laterButton;

  @NonNull
  public final CustomBoldTextView rateUsButton;

  /**
   * Typed CustomRegularTextView, while other bindings here read the tvTip id as
   * CustomBoldTextView; each layout's tvTip must match its own binding's type, or the cast on
   * assignment throws ClassCastException.
   */
  @NonNull
  public final CustomRegularTextView tip;

  @NonNull
  public final CustomBoldTextView title;

  @NonNull
  public final View background;

  private DialogRateUsBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout container,
      @NonNull CustomRegularTextView laterButton, @NonNull CustomBoldTextView rateUsButton,
      @NonNull CustomRegularTextView tip, @NonNull CustomBoldTextView title,
      @NonNull View background) {
    this.rootView = rootView;
    this.container = container;
    this.laterButton = laterButton;
    this.rateUsButton = rateUsButton;
    this.tip = tip;
    this.title = title;
    this.background = background;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRateUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true calls addView on parent, so it needs a non-null parent.
   */
  @NonNull
  public static DialogRateUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params; attaching is left to the explicit
    // addView below, so root is the layout's own root view.
    View root = inflater.inflate(R.layout.dialog_rate_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRateUsBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, if rlContain and tvLater resolve but tvRateUs is absent, the exception names
    // tvRateUs, and tvTip, tvTitle and viewBg are skipped.
    missingId: {
      missingId = "rlContain";
      RelativeLayout container = rootView.findViewById(R.id.rlContain);
      if (container == null) {
        break missingId;
      }

      missingId = "tvLater";
      CustomRegularTextView laterButton = rootView.findViewById(R.id.tvLater);
      if (laterButton == null) {
        break missingId;
      }

      missingId = "tvRateUs";
      CustomBoldTextView rateUsButton = rootView.findViewById(R.id.tvRateUs);
      if (rateUsButton == null) {
        break missingId;
      }

      missingId = "tvTip";
      CustomRegularTextView tip = rootView.findViewById(R.id.tvTip);
      if (tip == null) {
        break missingId;
      }

      missingId = "tvTitle";
      CustomBoldTextView title = rootView.findViewById(R.id.tvTitle);
      if (title == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // The cast requires dialog_rate_us to have a FrameLayout root.
      return new DialogRateUsBinding((FrameLayout) rootView, container, laterButton, rateUsButton,
          tip, title, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
