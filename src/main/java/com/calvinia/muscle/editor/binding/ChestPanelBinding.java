/*
 * Holds the chest editing panel's views as typed, non-null fields. inflate creates
 * panel_edit_chest, adds it to the parent if asked, and hands the root to bind. bind finds six
 * required children one by one and throws at the first absence, naming it; otherwise it builds the
 * binding through the private constructor.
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

public final class ChestPanelBinding implements ViewBinding {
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

  private ChestPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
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
  public static ChestPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Passing false returns the panel's own root instead of parent, while parent still sets its
    // layout params; addView attaches it only when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_edit_chest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChestPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // This lookup uses cl_arms_panel, the same ID the arms and belly panels use, and records
      // clArmsPanel as its name. findViewById only searches under this root, so those other
      // layouts do not affect it.
      missingId = "clArmsPanel";
      ConstraintLayout clArmsPanel = (ConstraintLayout) rootView.findViewById(R.id.cl_arms_panel);
      if (clArmsPanel == null) {
        break missingId;
      }

      // Names are assigned before each lookup so a break carries the missing one; with
      // ivChestTutorial and tvChestTitle both absent, ivChestTutorial is named.
      missingId = "ivChestCancel";
      ImageView ivChestCancel = (ImageView) rootView.findViewById(R.id.iv_chest_cancel);
      if (ivChestCancel == null) {
        break missingId;
      }

      missingId = "ivChestDone";
      ImageView ivChestDone = (ImageView) rootView.findViewById(R.id.iv_chest_done);
      if (ivChestDone == null) {
        break missingId;
      }

      missingId = "ivChestTutorial";
      ImageView ivChestTutorial = (ImageView) rootView.findViewById(R.id.iv_chest_tutorial);
      if (ivChestTutorial == null) {
        break missingId;
      }

      missingId = "rvChestMenus";
      SmartRecyclerView rvChestMenus = (SmartRecyclerView) rootView.findViewById(R.id.rv_chest_menus);
      if (rvChestMenus == null) {
        break missingId;
      }

      missingId = "tvChestTitle";
      CustomBoldTextView tvChestTitle = (CustomBoldTextView) rootView.findViewById(R.id.tv_chest_title);
      if (tvChestTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new ChestPanelBinding((ConstraintLayout) rootView, clArmsPanel, ivChestCancel,
          ivChestDone, ivChestTutorial, rvChestMenus, tvChestTitle);
    }
    // Reached only by a break; for example, Missing required view with ID: rvChestMenus.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
