/*
 * Gives typed, non-null access to the beauty panel's views. inflate builds panel_edit_beauty and
 * forwards its root to bind. bind checks six required children in order and returns a binding only
 * when every one is found; otherwise it throws with the first missing name. The private
 * constructor means instances come only from bind.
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

public final class BeautyPanelBinding implements ViewBinding {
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

  private BeautyPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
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
  public static BeautyPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the panel root, not parent, comes back, with parent still used for
    // its layout params; addView attaches it afterwards if requested.
    View root = inflater.inflate(R.layout.panel_edit_beauty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BeautyPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // The name is set before each lookup, so a break reports the view that failed; with
      // ivBtnTutorial and tvTitle both absent, only ivBtnTutorial is named.
      missingId = "clBeautyPanel";
      ConstraintLayout clBeautyPanel = (ConstraintLayout) rootView.findViewById(R.id.cl_beauty_panel);
      if (clBeautyPanel == null) {
        break missingId;
      }

      missingId = "ivBtnCancel";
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

      missingId = "rvBeautyMenus";
      SmartRecyclerView rvBeautyMenus = (SmartRecyclerView) rootView.findViewById(R.id.rv_beauty_menus);
      if (rvBeautyMenus == null) {
        break missingId;
      }

      missingId = "tvTitle";
      // tvTitle is looked up by the same ID in the beauty body, face and beard panels; the search
      // stays within this root.
      CustomBoldTextView tvTitle = (CustomBoldTextView) rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException when the root handed to bind is not a ConstraintLayout.
      return new BeautyPanelBinding((ConstraintLayout) rootView, clBeautyPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, rvBeautyMenus, tvTitle);
    }
    // Reached only by a break; for example, Missing required view with ID: rvBeautyMenus.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
