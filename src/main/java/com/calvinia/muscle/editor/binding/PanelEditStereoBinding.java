/*
 * Inflates the panel_edit_stereo layout into a ConstraintLayout root, or wraps a view built from
 * it, and exposes six checked child views as final fields. Only the three-argument inflate exists,
 * so callers always pass the parent and say whether to attach. parent may be null only when
 * attachToParent is false. bind finds each view in field order and throws a NullPointerException
 * naming the first missing one.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditStereoBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final ConstraintLayout clStereoPanel;

  public final ImageView ivBtnCancel;

  public final ImageView ivBtnDone;

  public final ImageView ivBtnTutorial;

  /**
   * The layout must declare a SmartRecyclerView or subclass under rv_stereo_menus, or the
   * assignment in bind throws ClassCastException.
   */
  public final SmartRecyclerView rvStereoMenus;

  public final CustomBoldTextView tvTitle;

  private PanelEditStereoBinding(ConstraintLayout rootView, ConstraintLayout clStereoPanel,
                                 ImageView ivBtnCancel, ImageView ivBtnDone, ImageView ivBtnTutorial,
                                 SmartRecyclerView rvStereoMenus, CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.clStereoPanel = clStereoPanel;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.ivBtnTutorial = ivBtnTutorial;
    this.rvStereoMenus = rvStereoMenus;
    this.tvTitle = tvTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PanelEditStereoBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.panel_edit_stereo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PanelEditStereoBinding bind(View rootView) {
    // Leaves the block with the name of the first view that is missing.
    int id;
    String missingId;
    missingId: {
      // The resource IDs here are snake_case, but missingId holds the field name. A failure
      // reporting clStereoPanel therefore means R.id.cl_stereo_panel was not found. tvTitle is the
      // only lookup whose ID matches its field name.
      id = R.id.cl_stereo_panel;
      missingId = "clStereoPanel";
      ConstraintLayout clStereoPanel = rootView.findViewById(id);
      if (clStereoPanel == null) {
        break missingId;
      }

      id = R.id.iv_btn_cancel;
      missingId = "ivBtnCancel";
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.iv_btn_done;
      missingId = "ivBtnDone";
      ImageView ivBtnDone = rootView.findViewById(id);
      if (ivBtnDone == null) {
        break missingId;
      }

      id = R.id.iv_btn_tutorial;
      missingId = "ivBtnTutorial";
      ImageView ivBtnTutorial = rootView.findViewById(id);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      id = R.id.rv_stereo_menus;
      missingId = "rvStereoMenus";
      SmartRecyclerView rvStereoMenus = rootView.findViewById(id);
      if (rvStereoMenus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      missingId = "tvTitle";
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all six lookups succeed, so a wrong root
      // type surfaces here as ClassCastException.
      return new PanelEditStereoBinding((ConstraintLayout) rootView, clStereoPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, rvStereoMenus, tvTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
