/*
 * Wraps the layout R.layout.activity_image_edit in an object that holds typed references to its
 * root and 18 child views. Either inflate overload inflates the layout and hands its top view to
 * bind. bind looks up each child by id in a fixed order, throws a NullPointerException naming the
 * first missing one, and otherwise builds the object through the private constructor. Here the
 * root and rootLayout are XConstraintLayout; the other containers are ConstraintLayout or
 * FrameLayout.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.TransformView;
import com.calvinia.muscle.editor.view.XConstraintLayout;

/**
 * Only bind creates instances, so each public field refers to a view found and checked for null
 * during that call.
 */
public final class ActivityImageEditBinding implements ViewBinding {
  /**
   * This is the inflated top view itself, typed XConstraintLayout. bind casts its argument to that
   * class, so a layout whose top element is of another class fails with ClassCastException.
   */
  @NonNull
  private final XConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  /**
   * This is found under R.id.clRoot and must be an XConstraintLayout for the typed lookup to
   * succeed. bind does not check whether it is the same object as rootView.
   */
  @NonNull
  public final XConstraintLayout rootLayout;

  @NonNull
  public final ConstraintLayout topNav;

  @NonNull
  public final FrameLayout controlLayout;

  @NonNull
  public final ImageView appLogoImage;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnContrast;

  @NonNull
  public final ImageView btnRedo;

  @NonNull
  public final ImageView btnSave;

  @NonNull
  public final ImageView btnUndo;

  @NonNull
  public final ImageView btnVip;

  @NonNull
  public final ImageView multiPersonImage;

  @NonNull
  public final SmartRecyclerView mainMenuRecycler;

  @NonNull
  public final ProView proView;

  @NonNull
  public final SmartRecyclerView subMenuRecycler;

  @NonNull
  public final SurfaceView renderSurface;

  @NonNull
  public final View maskView;

  @NonNull
  public final TransformView transformView;

  /**
   * The arguments are positional, and seven parameters are ImageView. The call in bind has to
   * follow this exact order, or views end up in the wrong fields without any compile error.
   */
  private ActivityImageEditBinding(@NonNull XConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull XConstraintLayout rootLayout,
      @NonNull ConstraintLayout topNav, @NonNull FrameLayout controlLayout,
      @NonNull ImageView appLogoImage, @NonNull ImageView btnBack, @NonNull ImageView btnContrast,
      @NonNull ImageView btnRedo, @NonNull ImageView btnSave, @NonNull ImageView btnUndo,
      @NonNull ImageView btnVip, @NonNull ImageView multiPersonImage,
      @NonNull SmartRecyclerView mainMenuRecycler, @NonNull ProView proView,
      @NonNull SmartRecyclerView subMenuRecycler, @NonNull SurfaceView renderSurface,
      @NonNull View maskView, @NonNull TransformView transformView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.rootLayout = rootLayout;
    this.topNav = topNav;
    this.controlLayout = controlLayout;
    this.appLogoImage = appLogoImage;
    this.btnBack = btnBack;
    this.btnContrast = btnContrast;
    this.btnRedo = btnRedo;
    this.btnSave = btnSave;
    this.btnUndo = btnUndo;
    this.btnVip = btnVip;
    this.multiPersonImage = multiPersonImage;
    this.mainMenuRecycler = mainMenuRecycler;
    this.proView = proView;
    this.subMenuRecycler = subMenuRecycler;
    this.renderSurface = renderSurface;
    this.maskView = maskView;
    this.transformView = transformView;
  }

  @Override
  @NonNull
  public XConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent-generated layout parameters and stays detached until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the returned view is the layout's top view. If the
    // caller asked for attachment, it is added to parent afterwards, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_image_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findViewById searches rootView and its descendants. A view found under one of these ids whose
   * class does not match the variable's type fails with ClassCastException rather than the
   * NullPointerException at the end.
   */
  @NonNull
  public static ActivityImageEditBinding bind(@NonNull View rootView) {
    // Each lookup records its view name so the exception can report which one is missing.
    String missingId;
    // A null result breaks out with missingId naming that lookup. For example, if everything up to
    // ivBtnVip is present but ivMultiPerson is absent, the method throws with "ivMultiPerson", and
    // svRender, viewMask and viewTransform are not searched.
    missingId: {
      missingId = "clBottomBar";
      ConstraintLayout bottomBar = rootView.findViewById(R.id.clBottomBar);
      if (bottomBar == null) {
        break missingId;
      }

      missingId = "clRoot";
      XConstraintLayout rootLayout = rootView.findViewById(R.id.clRoot);
      if (rootLayout == null) {
        break missingId;
      }

      missingId = "clTopNav";
      ConstraintLayout topNav = rootView.findViewById(R.id.clTopNav);
      if (topNav == null) {
        break missingId;
      }

      missingId = "flControl";
      FrameLayout controlLayout = rootView.findViewById(R.id.flControl);
      if (controlLayout == null) {
        break missingId;
      }

      missingId = "ivAppLogo";
      ImageView appLogoImage = rootView.findViewById(R.id.ivAppLogo);
      if (appLogoImage == null) {
        break missingId;
      }

      missingId = "ivBtnBack";
      ImageView btnBack = rootView.findViewById(R.id.ivBtnBack);
      if (btnBack == null) {
        break missingId;
      }

      missingId = "ivBtnContrast";
      ImageView btnContrast = rootView.findViewById(R.id.ivBtnContrast);
      if (btnContrast == null) {
        break missingId;
      }

      missingId = "ivBtnRedo";
      ImageView btnRedo = rootView.findViewById(R.id.ivBtnRedo);
      if (btnRedo == null) {
        break missingId;
      }

      missingId = "ivBtnSave";
      ImageView btnSave = rootView.findViewById(R.id.ivBtnSave);
      if (btnSave == null) {
        break missingId;
      }

      missingId = "ivBtnUndo";
      ImageView btnUndo = rootView.findViewById(R.id.ivBtnUndo);
      if (btnUndo == null) {
        break missingId;
      }

      missingId = "ivBtnVip";
      ImageView btnVip = rootView.findViewById(R.id.ivBtnVip);
      if (btnVip == null) {
        break missingId;
      }

      missingId = "ivMultiPerson";
      ImageView multiPersonImage = rootView.findViewById(R.id.ivMultiPerson);
      if (multiPersonImage == null) {
        break missingId;
      }

      missingId = "proView";
      ProView proView = rootView.findViewById(R.id.proView);
      if (proView == null) {
        break missingId;
      }

      missingId = "rvMainMenus";
      SmartRecyclerView mainMenuRecycler = rootView.findViewById(R.id.rvMainMenus);
      if (mainMenuRecycler == null) {
        break missingId;
      }

      missingId = "rvSubMenus";
      SmartRecyclerView subMenuRecycler = rootView.findViewById(R.id.rvSubMenus);
      if (subMenuRecycler == null) {
        break missingId;
      }

      missingId = "svRender";
      SurfaceView renderSurface = rootView.findViewById(R.id.svRender);
      if (renderSurface == null) {
        break missingId;
      }

      missingId = "viewMask";
      View maskView = rootView.findViewById(R.id.viewMask);
      if (maskView == null) {
        break missingId;
      }

      missingId = "viewTransform";
      TransformView transformView = rootView.findViewById(R.id.viewTransform);
      if (transformView == null) {
        break missingId;
      }

      // This is reached only when all 18 lookups succeeded.
      return new ActivityImageEditBinding((XConstraintLayout) rootView, bottomBar, rootLayout,
          topNav, controlLayout, appLogoImage, btnBack, btnContrast, btnRedo, btnSave, btnUndo,
          btnVip, multiPersonImage, mainMenuRecycler, proView, subMenuRecycler, renderSurface,
          maskView, transformView);
    }
    // This runs only after a break, and it reports the first missing view in lookup order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
