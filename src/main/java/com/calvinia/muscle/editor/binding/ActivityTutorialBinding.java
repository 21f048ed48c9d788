/*
 * Bundles the tutorial screen's root ConstraintLayout with its cancel image, top bar and tutorial
 * RecyclerView, so callers reach these views through final fields instead of repeated lookups.
 * Both inflate overloads end in bind, which resolves each child by id and then either builds the
 * instance through the private constructor or throws with the name of the first view it could not
 * find.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;

/**
 * This class holds a reference to the views of activity_tutorial.xml
 *
 */
public final class ActivityTutorialBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the view it receives to that type; getRoot
   * returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final RelativeLayout navTop;

  @NonNull
  public final RecyclerView tutorialList;

  private ActivityTutorialBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnCancel,
      @NonNull RelativeLayout navTop, @NonNull RecyclerView tutorialList) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.navTop = navTop;
    this.tutorialList = tutorialList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params from a container and is left
   * unattached.
   */
  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so the inflater can build layout params from it without
    // attaching; attaching by hand afterwards keeps root as the inflated layout rather than the
    // parent. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTutorialBinding bind(@NonNull View rootView) {
    // The name of each view is noted before its lookup, so the first missing one is reported.
    String missingId;
    missingId: {
      missingId = "ivBtnCancel";
      ImageView btnCancel = rootView.findViewById(R.id.ivBtnCancel);
      if (btnCancel == null) {
        break missingId;
      }

      missingId = "rlNavTop";
      RelativeLayout navTop = rootView.findViewById(R.id.rlNavTop);
      if (navTop == null) {
        break missingId;
      }

      missingId = "rvTutorial";
      // The id constant is rv_tutorial but the reported name is rvTutorial, so an error message
      // shows the camelCase form, not the resource name as written.
      RecyclerView tutorialList = rootView.findViewById(R.id.rv_tutorial);
      if (tutorialList == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout; any other type throws ClassCastException here,
      // after all three lookups have succeeded.
      return new ActivityTutorialBinding((ConstraintLayout) rootView, btnCancel, navTop,
          tutorialList);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
