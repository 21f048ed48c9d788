/*
 * Collects the beard editing panel's views into one object with typed, non-null fields: cancel,
 * done and tutorial buttons, four tool images, three LinearLayouts, three lists, four seek bars
 * and two text views. inflate builds panel_edit_beard and passes its root to bind. bind checks
 * twenty required children in a fixed order and either builds the binding or throws, naming the
 * first missing one. The field names drop the Sticker and Btn parts of the IDs they come from, so
 * ivBrighten holds the view whose ID is ivStickerBrighten.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class BeardPanelBinding implements ViewBinding {
  /**
   * The view given to bind and returned by getRoot; panel is a separate lookup of clStickerPanel
   * beneath it.
   */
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

  /**
   * ivBrighten, ivEditBlend, ivEraser and ivPaint hold the ivSticker views with the same suffix.
   */
  @NonNull
  public final ImageView ivBrighten;

  @NonNull
  public final ImageView ivEditBlend;

  @NonNull
  public final ImageView ivEraser;

  @NonNull
  public final ImageView ivPaint;

  /**
   * llEdit, llErase and llReshape hold the LinearLayouts found under llStickerEdit, llStickerErase
   * and llStickerReshape.
   */
  @NonNull
  public final LinearLayout llEdit;

  @NonNull
  public final LinearLayout llErase;

  @NonNull
  public final LinearLayout llReshape;

  /**
   * rvEditMenus, rvMenus and rvTab come from rvStickerEditMenus, rvStickerMenus and rvStickerTab,
   * in that order.
   */
  @NonNull
  public final SmartRecyclerView rvEditMenus;

  @NonNull
  public final SmartRecyclerView rvMenus;

  @NonNull
  public final SmartRecyclerView rvTab;

  @NonNull
  public final AdjustSeekBar sbBlur;

  @NonNull
  public final AdjustSeekBar sbBrighten;

  /**
   * sbEditBlend is filled from the view whose ID is sbStickerEdiBlend.
   */
  @NonNull
  public final AdjustSeekBar sbEditBlend;

  @NonNull
  public final AdjustSeekBar sbEraser;

  @NonNull
  public final CustomBoldTextView tvTitle;

  @NonNull
  public final CustomRegularTextView tvTransformationTip;

  /**
   * Several parameters share a type: four AdjustSeekBars, three SmartRecyclerViews, seven
   * ImageViews and three LinearLayouts. Their position in the call from bind is therefore the only
   * thing tying each one to its ID, and swapping two of them still compiles but binds the wrong
   * view.
   */
  private BeardPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout panel,
      @NonNull ImageView ivCancel, @NonNull ImageView ivDone, @NonNull ImageView ivTutorial,
      @NonNull ImageView ivBrighten, @NonNull ImageView ivEditBlend, @NonNull ImageView ivEraser,
      @NonNull ImageView ivPaint, @NonNull LinearLayout llEdit, @NonNull LinearLayout llErase,
      @NonNull LinearLayout llReshape, @NonNull SmartRecyclerView rvEditMenus,
      @NonNull SmartRecyclerView rvMenus, @NonNull SmartRecyclerView rvTab,
      @NonNull AdjustSeekBar sbBlur, @NonNull AdjustSeekBar sbBrighten,
      @NonNull AdjustSeekBar sbEditBlend, @NonNull AdjustSeekBar sbEraser,
      @NonNull CustomBoldTextView tvTitle, @NonNull CustomRegularTextView tvTransformationTip) {
    this.rootView = rootView;
    this.panel = panel;
    this.ivCancel = ivCancel;
    this.ivDone = ivDone;
    this.ivTutorial = ivTutorial;
    this.ivBrighten = ivBrighten;
    this.ivEditBlend = ivEditBlend;
    this.ivEraser = ivEraser;
    this.ivPaint = ivPaint;
    this.llEdit = llEdit;
    this.llErase = llErase;
    this.llReshape = llReshape;
    this.rvEditMenus = rvEditMenus;
    this.rvMenus = rvMenus;
    this.rvTab = rvTab;
    this.sbBlur = sbBlur;
    this.sbBrighten = sbBrighten;
    this.sbEditBlend = sbEditBlend;
    this.sbEraser = sbEraser;
    this.tvTitle = tvTitle;
    this.tvTransformationTip = tvTransformationTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BeardPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the panel's own root, not parent; parent is still
    // passed so the root gets layout params matching it, and addView below attaches it when asked.
    View root = inflater.inflate(R.layout.panel_edit_beard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BeardPanelBinding bind(@NonNull View rootView) {
    // Holds the name of the first required view that could not be found.
    String missingId;
    missingId: {
      // Each name is set just before its lookup, so whichever break fires leaves the name of that
      // view; if ivStickerPaint and sbStickerBlur were both absent, the message names
      // ivStickerPaint because it is checked first.
      missingId = "clStickerPanel";
      // findViewById searches rootView and its descendants only, so IDs such as tvTitle that other
      // panels also use cannot return a view from another panel.
      ConstraintLayout clStickerPanel = (ConstraintLayout) rootView.findViewById(R.id.clStickerPanel);
      if (clStickerPanel == null) {
        break missingId;
      }

      missingId = "ivBtnCancel";
      ImageView ivBtnCancel = (ImageView) rootView.findViewById(R.id.ivBtnCancel);
      if (ivBtnCancel == null) {
        break missingId;
      }

      missingId = "ivBtnDone";
      ImageView ivBtnDone = (ImageView) rootView.findViewById(R.id.ivBtnDone);
      if (ivBtnDone == null) {
        break missingId;
      }

      missingId = "ivBtnTutorial";
      ImageView ivBtnTutorial = (ImageView) rootView.findViewById(R.id.ivBtnTutorial);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      missingId = "ivStickerBrighten";
      ImageView ivStickerBrighten = (ImageView) rootView.findViewById(R.id.ivStickerBrighten);
      if (ivStickerBrighten == null) {
        break missingId;
      }

      missingId = "ivStickerEditBlend";
      ImageView ivStickerEditBlend = (ImageView) rootView.findViewById(R.id.ivStickerEditBlend);
      if (ivStickerEditBlend == null) {
        break missingId;
      }

      missingId = "ivStickerEraser";
      ImageView ivStickerEraser = (ImageView) rootView.findViewById(R.id.ivStickerEraser);
      if (ivStickerEraser == null) {
        break missingId;
      }

      missingId = "ivStickerPaint";
      ImageView ivStickerPaint = (ImageView) rootView.findViewById(R.id.ivStickerPaint);
      if (ivStickerPaint == null) {
        break missingId;
      }

      missingId = "llStickerEdit";
      LinearLayout llStickerEdit = (LinearLayout) rootView.findViewById(R.id.llStickerEdit);
      if (llStickerEdit == null) {
        break missingId;
      }

      missingId = "llStickerErase";
      LinearLayout llStickerErase = (LinearLayout) rootView.findViewById(R.id.llStickerErase);
      if (llStickerErase == null) {
        break missingId;
      }

      missingId = "llStickerReshape";
      LinearLayout llStickerReshape = (LinearLayout) rootView.findViewById(R.id.llStickerReshape);
      if (llStickerReshape == null) {
        break missingId;
      }

      missingId = "rvStickerEditMenus";
      SmartRecyclerView rvStickerEditMenus =
          (SmartRecyclerView) rootView.findViewById(R.id.rvStickerEditMenus);
      if (rvStickerEditMenus == null) {
        break missingId;
      }

      missingId = "rvStickerMenus";
      SmartRecyclerView rvStickerMenus = (SmartRecyclerView) rootView.findViewById(R.id.rvStickerMenus);
      if (rvStickerMenus == null) {
        break missingId;
      }

      missingId = "rvStickerTab";
      SmartRecyclerView rvStickerTab = (SmartRecyclerView) rootView.findViewById(R.id.rvStickerTab);
      if (rvStickerTab == null) {
        break missingId;
      }

      missingId = "sbStickerBlur";
      AdjustSeekBar sbStickerBlur = (AdjustSeekBar) rootView.findViewById(R.id.sbStickerBlur);
      if (sbStickerBlur == null) {
        break missingId;
      }

      missingId = "sbStickerBrighten";
      AdjustSeekBar sbStickerBrighten = (AdjustSeekBar) rootView.findViewById(R.id.sbStickerBrighten);
      if (sbStickerBrighten == null) {
        break missingId;
      }

      missingId = "sbStickerEdiBlend";
      AdjustSeekBar sbStickerEdiBlend = (AdjustSeekBar) rootView.findViewById(R.id.sbStickerEdiBlend);
      if (sbStickerEdiBlend == null) {
        break missingId;
      }

      missingId = "sbStickerEraser";
      AdjustSeekBar sbStickerEraser = (AdjustSeekBar) rootView.findViewById(R.id.sbStickerEraser);
      if (sbStickerEraser == null) {
        break missingId;
      }

      missingId = "tvTitle";
      CustomBoldTextView tvTitle = (CustomBoldTextView) rootView.findViewById(R.id.tvTitle);
      if (tvTitle == null) {
        break missingId;
      }

      missingId = "tvTransformationTip";
      // The resource ID here is tv_transformation_tip, while the stored name is
      // tvTransformationTip, so a failure message shows the camel-case form.
      CustomRegularTextView tvTransformationTip =
          (CustomRegularTextView) rootView.findViewById(R.id.tv_transformation_tip);
      if (tvTransformationTip == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException unless the root is a ConstraintLayout; each
      // child cast above throws the same way if a view with a matching ID has another type.
      return new BeardPanelBinding((ConstraintLayout) rootView, clStickerPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, ivStickerBrighten, ivStickerEditBlend, ivStickerEraser,
          ivStickerPaint, llStickerEdit, llStickerErase, llStickerReshape, rvStickerEditMenus,
          rvStickerMenus, rvStickerTab, sbStickerBlur, sbStickerBrighten, sbStickerEdiBlend,
          sbStickerEraser, tvTitle, tvTransformationTip);
    }
    // Reached only through a break; with llStickerErase absent, the message reads Missing required
    // view with ID: llStickerErase.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
