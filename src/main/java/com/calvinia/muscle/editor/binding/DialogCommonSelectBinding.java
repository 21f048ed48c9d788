/*
 * Holds the views of a two-button choice dialog: a root RelativeLayout, an inner container, a
 * title, a message, cancel and OK text views, and a background view, each stored once in a final
 * field. Either inflate overload inflates dialog_common_select and passes its root to bind, and
 * bind also accepts a view that was inflated elsewhere. bind looks up the six children in a fixed
 * order and stops at the first one that is absent. The private constructor runs only after every
 * lookup has returned non-null, so each field of a returned binding is set.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

/**
 * This class holds a reference to the views of dialog_common_select.xml
 *
 */
public final class DialogCommonSelectBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final CustomRegularTextView btnCancel;

  @NonNull
  public final CustomRegularTextView btnOk;

  @NonNull
  public final CustomRegularTextView message;

  @NonNull
  public final CustomBoldTextView title;

  /**
   * Found under viewBg; the other dialog bindings here look up the same viewBg and rlContain ids,
   * each inside its own layout.
   */
  @NonNull
  public final View background;

  private DialogCommonSelectBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull CustomRegularTextView btnCancel,
      @NonNull CustomRegularTextView btnOk, @NonNull CustomRegularTextView message,
      @NonNull CustomBoldTextView title, @NonNull View background) {
    this.rootView = rootView;
    this.container = container;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.message = message;
    this.title = title;
    this.background = background;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCommonSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since attaching calls parent.addView.
   */
  @NonNull
  public static DialogCommonSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView separately means the method works on the
    // dialog's own root, while the parent still supplies its layout params.
    View root = inflater.inflate(R.layout.dialog_common_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCommonSelectBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    // For example, if rlContain and tvBtnCancel resolve but tvBtnOk does not, the break leaves
    // with missingId set to tvBtnOk, and tvMessage, tvTitle and viewBg are never searched.
    missingId: {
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

      missingId = "tvBtnOk";
      CustomRegularTextView btnOk = rootView.findViewById(R.id.tvBtnOk);
      if (btnOk == null) {
        break missingId;
      }

      missingId = "tvMessage";
      CustomRegularTextView message = rootView.findViewById(R.id.tvMessage);
      if (message == null) {
        break missingId;
      }

      missingId = "tvTitle";
      // The generic findViewById result is cast to the declared type on assignment, so a view of
      // another class under tvTitle throws ClassCastException instead of returning null.
      CustomBoldTextView title = rootView.findViewById(R.id.tvTitle);
      if (title == null) {
        break missingId;
      }

      missingId = "viewBg";
      View background = rootView.findViewById(R.id.viewBg);
      if (background == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, because it becomes the root returned by getRoot.
      return new DialogCommonSelectBinding((RelativeLayout) rootView, container, btnCancel, btnOk,
          message, title, background);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
