/*
 * Wraps the layout R.layout.panel_edit_legs in an object that holds typed references to its root
 * and six child views. The single inflate method inflates the layout without attaching it,
 * optionally adds it to the given parent, and passes the top view to bind. bind finds each child
 * by id, throws naming the first one missing, and otherwise builds the object through the private
 * constructor.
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

/**
 * Because the constructor is private, instances exist only after bind has found every view.
 */
public final class PanelEditLegsBinding implements ViewBinding {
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
   * The order of the ImageView parameters is cancel, done, then tutorial. bind passes them
   * positionally, so reordering either side without the other swaps buttons silently.
   */
  private PanelEditLegsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout armsPanel, @NonNull ImageView cancelButton,
      @NonNull ImageView doneButton, @NonNull ImageView tutorialButton,
      @NonNull SmartRecyclerView menuRecycler, @NonNull CustomBoldTextView titleText) {
    this.rootView = rootView;
    this.armsPanel = armsPanel;
    this.cancelButton = cancelButton;
    this.doneButton = doneButton;
    this.tutorialButton = tutorialButton;
    this.menuRecycler = menuRecycler;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditLegsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.panel_edit_legs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditLegsBinding bind(@NonNull View rootView) {
    // Each lookup records its view name so the exception can report which one is missing.
    String missingId;
    // The names recorded in missingId are camel case, while the resource ids use underscores. For
    // example, a missing R.id.iv_legs_done is reported as "ivLegsDone", so map the name back to
    // the underscored id when searching the layout.
    missingId: {
      missingId = "clArmsPanel";
      // The panel's container is looked up under R.id.cl_arms_panel, which is the same id used by
      // PanelEditRemodeBinding.
      ConstraintLayout armsPanel = rootView.findViewById(R.id.cl_arms_panel);
      if (armsPanel == null) {
        break missingId;
      }

      missingId = "ivLegsCancel";
      ImageView cancelButton = rootView.findViewById(R.id.iv_legs_cancel);
      if (cancelButton == null) {
        break missingId;
      }

      missingId = "ivLegsDone";
      ImageView doneButton = rootView.findViewById(R.id.iv_legs_done);
      if (doneButton == null) {
        break missingId;
      }

      missingId = "ivLegsTutorial";
      ImageView tutorialButton = rootView.findViewById(R.id.iv_legs_tutorial);
      if (tutorialButton == null) {
        break missingId;
      }

      missingId = "rvLegsMenus";
      SmartRecyclerView menuRecycler = rootView.findViewById(R.id.rv_legs_menus);
      if (menuRecycler == null) {
        break missingId;
      }

      missingId = "tvLegsTitle";
      CustomBoldTextView titleText = rootView.findViewById(R.id.tv_legs_title);
      if (titleText == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout for this cast; each child was already checked for null
      // above.
      return new PanelEditLegsBinding((ConstraintLayout) rootView, armsPanel, cancelButton,
          doneButton, tutorialButton, menuRecycler, titleText);
    }
    // This is reached only by a break, with missingId holding the first view that could not be
    // found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
