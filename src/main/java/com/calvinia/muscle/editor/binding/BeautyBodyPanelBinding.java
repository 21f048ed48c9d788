/*
 * Binds the body beauty panel's views. The panel_edit_beauty_body layout is inflated, optionally
 * added to the parent, and its root handed to bind, which finds seven required children by ID in a
 * fixed order. If all seven are present it returns a binding with typed, non-null fields;
 * otherwise it throws, naming the first absent view. Besides the bold title, it exposes tvTips, a
 * plain TextView found under tv_beauty_body_tips.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class BeautyBodyPanelBinding implements ViewBinding {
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
  public final TextView tvTips;

  @NonNull
  public final CustomBoldTextView tvTitle;

  private BeautyBodyPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
      @NonNull ImageView ivCancel, @NonNull ImageView ivDone, @NonNull ImageView ivTutorial,
      @NonNull SmartRecyclerView rvMenus, @NonNull TextView tvTips,
      @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.panel = panel;
    this.ivCancel = ivCancel;
    this.ivDone = ivDone;
    this.ivTutorial = ivTutorial;
    this.rvMenus = rvMenus;
    this.tvTips = tvTips;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BeautyBodyPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the panel root, not parent, while parent still
    // shapes its layout params; attaching happens by hand below only when attachToParent is true.
    View root = inflater.inflate(R.layout.panel_edit_beauty_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BeautyBodyPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // Names are assigned before each lookup so a break leaves the failing one; if ivBtnDone and
      // tvBeautyBodyTips were both absent, ivBtnDone is reported since it is checked earlier.
      missingId = "clBeautyBodyPanel";
      ConstraintLayout clBeautyBodyPanel =
          (ConstraintLayout) rootView.findViewById(R.id.cl_beauty_body_panel);
      if (clBeautyBodyPanel == null) {
        break missingId;
      }

      missingId = "ivBtnCancel";
      // iv_btn_cancel, iv_btn_done and iv_btn_tutorial are also looked up by BeautyPanelBinding
      // and FacePanelBinding; each search is limited to its own root, so the panels do not pick up
      // each other's views.
      ImageView ivBtnCancel = (ImageView) rootView.findViewById(R.id.iv_btn_cancel);
      if (ivBtnCancel == null) {
        break missingId;
      }

      missingId = "ivBtnDone";
      ImageView ivBtnDone = (ImageView) rootView.findViewById(R.id.iv_btn_done);
      if (ivBtnDone == null) {
        break missingId;
      }

      missingId = "ivBtnTutorial";
      ImageView ivBtnTutorial = (ImageView) rootView.findViewById(R.id.iv_btn_tutorial);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      missingId = "rvBeautyBodyMenus";
      SmartRecyclerView rvBeautyBodyMenus =
          (SmartRecyclerView) rootView.findViewById(R.id.rv_beauty_body_menus);
      if (rvBeautyBodyMenus == null) {
        break missingId;
      }

      missingId = "tvBeautyBodyTips";
      TextView tvBeautyBodyTips = (TextView) rootView.findViewById(R.id.tv_beauty_body_tips);
      if (tvBeautyBodyTips == null) {
        break missingId;
      }

      missingId = "tvTitle";
      CustomBoldTextView tvTitle = (CustomBoldTextView) rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new BeautyBodyPanelBinding((ConstraintLayout) rootView, clBeautyBodyPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, rvBeautyBodyMenus, tvBeautyBodyTips, tvTitle);
    }
    // Reached only through a break; for example, Missing required view with ID: rvBeautyBodyMenus.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
