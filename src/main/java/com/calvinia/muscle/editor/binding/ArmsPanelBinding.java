/*
 * Wraps the arms editing panel's views in one object with typed, non-null fields. inflate builds
 * the panel_edit_arms layout, adds it to the parent only when asked, and passes the new root to
 * bind. bind looks up each required child by ID and either returns a binding holding all of them
 * or throws, naming the first one it could not find. The constructor is private, so bind is the
 * single path to an instance, and every field is set once.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class ArmsPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout panel;

  @NonNull
  public final ImageView ivCancel;

  @NonNull
  public final ImageView ivDone;

  @NonNull
  public final ImageView ivTutorial;

  @NonNull
  public final SmartRecyclerView rvMenus;

  @NonNull
  public final CustomBoldTextView tvTitle;

  private ArmsPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
      @NonNull ImageView ivCancel, @NonNull ImageView ivDone, @NonNull ImageView ivTutorial,
      @NonNull SmartRecyclerView rvMenus, @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.panel = panel;
    this.ivCancel = ivCancel;
    this.ivDone = ivDone;
    this.ivTutorial = ivTutorial;
    this.rvMenus = rvMenus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArmsPanelBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's own root rather than parent, while
    // parent still supplies the layout params; the addView below does the attaching instead.
    View root = inflater.inflate(R.layout.panel_edit_arms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArmsPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // The name is stored before each lookup so that a break carries the view that failed; if
      // both ivArmsDone and rvArmsMenus were absent, only ivArmsDone would be reported.
      missingId = "clArmsPanel";
      ConstraintLayout clArmsPanel = (ConstraintLayout) rootView.findViewById(R.id.cl_arms_panel);
      if (clArmsPanel == null) {
        break missingId;
      }

      missingId = "ivArmsCancel";
      ImageView ivArmsCancel = (ImageView) rootView.findViewById(R.id.iv_arms_cancel);
      if (ivArmsCancel == null) {
        break missingId;
      }

      missingId = "ivArmsDone";
      ImageView ivArmsDone = (ImageView) rootView.findViewById(R.id.iv_arms_done);
      if (ivArmsDone == null) {
        break missingId;
      }

      missingId = "ivArmsTutorial";
      ImageView ivArmsTutorial = (ImageView) rootView.findViewById(R.id.iv_arms_tutorial);
      if (ivArmsTutorial == null) {
        break missingId;
      }

      missingId = "rvArmsMenus";
      SmartRecyclerView rvArmsMenus = (SmartRecyclerView) rootView.findViewById(R.id.rv_arms_menus);
      if (rvArmsMenus == null) {
        break missingId;
      }

      missingId = "tvArmsTitle";
      CustomBoldTextView tvArmsTitle = (CustomBoldTextView) rootView.findViewById(R.id.tv_arms_title);
      if (tvArmsTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root given to bind is not a ConstraintLayout.
      return new ArmsPanelBinding((ConstraintLayout) rootView, clArmsPanel, ivArmsCancel,
          ivArmsDone, ivArmsTutorial, rvArmsMenus, tvArmsTitle);
    }
    // Reached only by a break; with tvArmsTitle absent, the message reads Missing required view
    // with ID: tvArmsTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
