/*
 * Binds the face editing panel's views into typed, non-null fields, including two lists: rvMenus
 * from rv_face_menus and rvTab from rv_face_tab. inflate builds panel_edit_face and passes its
 * root to bind. bind checks seven required children in a fixed order and either builds the binding
 * or throws, naming the first one missing.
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

public final class FacePanelBinding implements ViewBinding {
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
  public final SmartRecyclerView rvTab;

  @NonNull
  public final CustomBoldTextView tvTitle;

  private FacePanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
      @NonNull ImageView ivCancel, @NonNull ImageView ivDone, @NonNull ImageView ivTutorial,
      @NonNull SmartRecyclerView rvMenus, @NonNull SmartRecyclerView rvTab,
      @NonNull CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.panel = panel;
    this.ivCancel = ivCancel;
    this.ivDone = ivDone;
    this.ivTutorial = ivTutorial;
    this.rvMenus = rvMenus;
    this.rvTab = rvTab;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FacePanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the panel root, not parent, though parent
    // still decides its layout params; addView attaches it when requested.
    View root = inflater.inflate(R.layout.panel_edit_face, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FacePanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // Each name is stored before its lookup, so a break keeps the failing view; if rvFaceMenus
      // and rvFaceTab were both absent, rvFaceMenus is reported.
      missingId = "clFacePanel";
      ConstraintLayout clFacePanel = (ConstraintLayout) rootView.findViewById(R.id.cl_face_panel);
      if (clFacePanel == null) {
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

      missingId = "rvFaceMenus";
      SmartRecyclerView rvFaceMenus = (SmartRecyclerView) rootView.findViewById(R.id.rv_face_menus);
      if (rvFaceMenus == null) {
        break missingId;
      }

      // rvMenus and rvTab share a type, so only their position in the constructor call below
      // decides which field gets rv_face_menus and which gets rv_face_tab.
      missingId = "rvFaceTab";
      SmartRecyclerView rvFaceTab = (SmartRecyclerView) rootView.findViewById(R.id.rv_face_tab);
      if (rvFaceTab == null) {
        break missingId;
      }

      missingId = "tvTitle";
      CustomBoldTextView tvTitle = (CustomBoldTextView) rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root given to bind is a ConstraintLayout.
      return new FacePanelBinding((ConstraintLayout) rootView, clFacePanel, ivBtnCancel, ivBtnDone,
          ivBtnTutorial, rvFaceMenus, rvFaceTab, tvTitle);
    }
    // Reached only through a break; for example, Missing required view with ID: rvFaceTab.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
