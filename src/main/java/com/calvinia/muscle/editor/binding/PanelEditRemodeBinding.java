/*
 * Wraps the layout R.layout.panel_edit_remode in an object that holds typed references to its root
 * and seven child views. The single inflate method inflates the layout without attaching it,
 * attaches it to parent only on request, and hands the top view to bind. bind checks each lookup
 * for null in order and throws naming the first missing view; otherwise it passes all of them to
 * the private constructor.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

/**
 * Because the constructor is private, every instance comes from a bind call in which every field's
 * view was found.
 */
public final class PanelEditRemodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout armsPanel;

  @NonNull
  public final ImageView cancelButton;

  @NonNull
  public final ImageView doneButton;

  @NonNull
  public final SmartRecyclerView menuRecycler;

  @NonNull
  public final ImageView tutorialButton;

  @NonNull
  public final CustomBoldTextView titleText;

  /**
   * This is the only view this panel adds beyond the set held by PanelEditLegsBinding. It is
   * looked up under R.id.tv_tips, whose id has no remode prefix.
   */
  @NonNull
  public final CustomRegularTextView tipsText;

  /**
   * titleText and tipsText are different custom text classes (bold and regular), so swapping them
   * in the call would not compile. The three ImageView buttons, however, share a type and depend
   * only on argument order.
   */
  private PanelEditRemodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout armsPanel, @NonNull ImageView cancelButton,
      @NonNull ImageView doneButton, @NonNull ImageView tutorialButton,
      @NonNull SmartRecyclerView menuRecycler, @NonNull CustomBoldTextView titleText,
      @NonNull CustomRegularTextView tipsText) {
    this.rootView = rootView;
    this.armsPanel = armsPanel;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menuRecycler = menuRecycler;
    this.titleText = titleText;
    this.tipsText = tipsText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditRemodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own top view, which bind and getRoot
    // need. A non-null parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.panel_edit_remode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditRemodeBinding bind(@NonNull View rootView) {
    // Each lookup records its view name so the exception can report which one is missing.
    String missingId;
    // Each failed lookup breaks out with its camel-case name. For example, a missing
    // R.id.rv_remode_menus ends the search at "rvRemodeMenus", and tvRemodeTitle and tvTips are
    // never looked up.
    missingId: {
      missingId = "clArmsPanel";
      // The container id R.id.cl_arms_panel is the same one used by PanelEditLegsBinding, and the
      // result goes into the field armsPanel here as well.
      ConstraintLayout armsPanel = rootView.findViewById(R.id.cl_arms_panel);
      if (armsPanel == null) {
        break missingId;
      }

      missingId = "ivRemodeCancel";
      ImageView cancelButton = rootView.findViewById(R.id.iv_remode_cancel);
      if (cancelButton == null) {
        break missingId;
      }

      missingId = "ivRemodeDone";
      ImageView doneButton = rootView.findViewById(R.id.iv_remode_done);
      if (doneButton == null) {
        break missingId;
      }

      missingId = "ivRemodeTutorial";
      ImageView tutorialButton = rootView.findViewById(R.id.iv_remode_tutorial);
      if (tutorialButton == null) {
        break missingId;
      }

      missingId = "rvRemodeMenus";
      SmartRecyclerView menuRecycler = rootView.findViewById(R.id.rv_remode_menus);
      if (menuRecycler == null) {
        break missingId;
      }

      missingId = "tvRemodeTitle";
      CustomBoldTextView titleText = rootView.findViewById(R.id.tv_remode_title);
      if (titleText == null) {
        break missingId;
      }

      missingId = "tvTips";
      CustomRegularTextView tipsText = rootView.findViewById(R.id.tv_tips);
      if (tipsText == null) {
        break missingId;
      }

      // This is reached only after all seven lookups succeed. The cast requires the layout's top
      // element to be a ConstraintLayout.
      return new PanelEditRemodeBinding((ConstraintLayout) rootView, armsPanel, cancelButton,
          doneButton, tutorialButton, menuRecycler, titleText, tipsText);
    }
    // The message carries the last name assigned before the break, which is the first view missing
    // in lookup order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
