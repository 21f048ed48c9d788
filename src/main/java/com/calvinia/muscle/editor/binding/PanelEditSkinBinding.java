/*
 * Wraps the layout R.layout.panel_edit_image_skin in an object that holds typed references to its
 * root and seven child views. The layout's name differs from the class's name. inflate inflates
 * the layout without attaching it, attaches it to parent only when asked, and passes the top view
 * to bind. bind finds each child by id in order, throws naming the first one missing, and
 * otherwise builds the object through the private constructor.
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
import com.calvinia.muscle.editor.view.skin.SkinColorPaletteView;

/**
 * Only bind constructs instances, so each public field holds a view that was found under its id.
 */
public final class PanelEditSkinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnCancel;

  @NonNull
  public final ImageView btnDone;

  @NonNull
  public final ImageView btnTutorial;

  /**
   * This is found under R.id.view_skin_color_palette and must be a SkinColorPaletteView, or the
   * typed lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final SkinColorPaletteView skinColorPalette;

  @NonNull
  public final SmartRecyclerView skinColorsRecycler;

  @NonNull
  public final ConstraintLayout skinPanel;

  @NonNull
  public final CustomBoldTextView titleText;

  /**
   * The parameter order (skinPanel second, skinColorPalette last) is not the field declaration
   * order. The three ImageView parameters share a type, so bind's positional call must keep
   * cancel, done, tutorial in this sequence.
   */
  private PanelEditSkinBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout skinPanel,
      @NonNull ImageView btnCancel, @NonNull ImageView btnDone, @NonNull ImageView btnTutorial,
      @NonNull SmartRecyclerView skinColorsRecycler, @NonNull CustomBoldTextView titleText,
      @NonNull SkinColorPaletteView skinColorPalette) {
    this.rootView = rootView;
    this.skinPanel = skinPanel;
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
    this.btnTutorial = btnTutorial;
    this.skinColorsRecycler = skinColorsRecycler;
    this.titleText = titleText;
    this.skinColorPalette = skinColorPalette;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelEditSkinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's top view, which bind needs as its
    // root and later returns from getRoot.
    View root = inflater.inflate(R.layout.panel_edit_image_skin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelEditSkinBinding bind(@NonNull View rootView) {
    // Each lookup records its view name so the exception can report which one is missing.
    String missingId;
    // Lookup names are camel case while the resource ids mostly use underscores. For example, a
    // missing R.id.iv_btn_done is reported as "ivBtnDone". The title is the exception: its
    // resource id is already R.id.tvTitle.
    missingId: {
      missingId = "clSkinPanel";
      ConstraintLayout skinPanel = rootView.findViewById(R.id.cl_skin_panel);
      if (skinPanel == null) {
        break missingId;
      }

      missingId = "ivBtnCancel";
      ImageView btnCancel = rootView.findViewById(R.id.iv_btn_cancel);
      if (btnCancel == null) {
        break missingId;
      }

      missingId = "ivBtnDone";
      ImageView btnDone = rootView.findViewById(R.id.iv_btn_done);
      if (btnDone == null) {
        break missingId;
      }

      missingId = "ivBtnTutorial";
      ImageView btnTutorial = rootView.findViewById(R.id.iv_btn_tutorial);
      if (btnTutorial == null) {
        break missingId;
      }

      missingId = "rvSkinColors";
      SmartRecyclerView skinColorsRecycler = rootView.findViewById(R.id.rv_skin_colors);
      if (skinColorsRecycler == null) {
        break missingId;
      }

      missingId = "tvTitle";
      CustomBoldTextView titleText = rootView.findViewById(R.id.tvTitle);
      if (titleText == null) {
        break missingId;
      }

      missingId = "viewSkinColorPalette";
      SkinColorPaletteView skinColorPalette = rootView.findViewById(R.id.view_skin_color_palette);
      if (skinColorPalette == null) {
        break missingId;
      }

      // This is reached only after all seven lookups return non-null views. The layout's top
      // element must be a ConstraintLayout for the cast.
      return new PanelEditSkinBinding((ConstraintLayout) rootView, skinPanel, btnCancel, btnDone,
          btnTutorial, skinColorsRecycler, titleText, skinColorPalette);
    }
    // This runs only after a break, and it names the first view in lookup order that was not
    // found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
