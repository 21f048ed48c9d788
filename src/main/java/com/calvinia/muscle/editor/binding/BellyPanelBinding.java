/*
 * Binds the belly editing panel's views into typed, non-null fields. inflate builds
 * panel_edit_belly, optionally attaches it, and passes the root to bind. bind looks up six
 * required children in a fixed order and either returns the binding or throws, naming the first
 * one missing. Instances are created only through bind, since the constructor is private.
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

public final class BellyPanelBinding implements ViewBinding {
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

  private BellyPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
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
  public static BellyPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the panel root rather than parent, with parent
    // still giving its layout params; attaching is done by addView below.
    View root = inflater.inflate(R.layout.panel_edit_belly, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BellyPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // The panel is looked up under cl_arms_panel, the ID ArmsPanelBinding also uses, and the
      // reported name is clArmsPanel. Because the search is limited to this root, a view with that
      // ID in the arms layout is never returned here.
      missingId = "clArmsPanel";
      ConstraintLayout clArmsPanel = (ConstraintLayout) rootView.findViewById(R.id.cl_arms_panel);
      if (clArmsPanel == null) {
        break missingId;
      }

      // Each name precedes its lookup, so a break names the failing view; if ivBellyDone and
      // rvBellyMenus were both absent, ivBellyDone is reported.
      missingId = "ivBellyCancel";
      ImageView ivBellyCancel = (ImageView) rootView.findViewById(R.id.iv_belly_cancel);
      if (ivBellyCancel == null) {
        break missingId;
      }

      missingId = "ivBellyDone";
      ImageView ivBellyDone = (ImageView) rootView.findViewById(R.id.iv_belly_done);
      if (ivBellyDone == null) {
        break missingId;
      }

      missingId = "ivBellyTutorial";
      ImageView ivBellyTutorial = (ImageView) rootView.findViewById(R.id.iv_belly_tutorial);
      if (ivBellyTutorial == null) {
        break missingId;
      }

      missingId = "rvBellyMenus";
      SmartRecyclerView rvBellyMenus = (SmartRecyclerView) rootView.findViewById(R.id.rv_belly_menus);
      if (rvBellyMenus == null) {
        break missingId;
      }

      missingId = "tvBellyTitle";
      CustomBoldTextView tvBellyTitle = (CustomBoldTextView) rootView.findViewById(R.id.tv_belly_title);
      if (tvBellyTitle == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root given to bind is a ConstraintLayout.
      return new BellyPanelBinding((ConstraintLayout) rootView, clArmsPanel, ivBellyCancel,
          ivBellyDone, ivBellyTutorial, rvBellyMenus, tvBellyTitle);
    }
    // Reached only through a break; for example, Missing required view with ID: tvBellyTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
