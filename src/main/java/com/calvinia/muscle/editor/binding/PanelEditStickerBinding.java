/*
 * Inflates the panel_edit_sticker layout, or wraps a view built from it, and exposes twenty-six
 * checked child views plus the ConstraintLayout root as final fields. Among them are three
 * SmartRecyclerView lists, six AdjustSeekBar sliders and a ScrollView. inflate only inflates and
 * optionally attaches, then hands the layout root to bind. bind builds the binding only if every
 * lookup succeeds, so every public field is non-null once an instance exists. The first missing
 * view ends the search with a NullPointerException naming it.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditStickerBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  public final ConstraintLayout clStickerPanel;

  public final ImageView ivBtnCancel;

  public final ImageView ivBtnDone;

  public final ImageView ivBtnTutorial;

  public final ImageView ivStickerBrighten;

  public final ImageView ivStickerColorTemperature;

  public final ImageView ivStickerEditBlend;

  public final ImageView ivStickerEraser;

  public final ImageView ivStickerHue;

  public final ImageView ivStickerPaint;

  /**
   * Typed as RelativeLayout, while llStickerErase and llStickerReshape below are LinearLayout.
   */
  public final RelativeLayout llStickerEdit;

  public final LinearLayout llStickerErase;

  public final LinearLayout llStickerReshape;

  public final RelativeLayout rlColorTemplate;

  public final RelativeLayout rlHue;

  /**
   * The three SmartRecyclerView fields share a type, so swapping their IDs in the layout would not
   * fail in bind, which checks only presence and type.
   */
  public final SmartRecyclerView rvStickerEditMenus;

  public final SmartRecyclerView rvStickerMenus;

  public final SmartRecyclerView rvStickerTab;

  /**
   * bind checks only that each of the six AdjustSeekBar views exists and has this type, not its
   * range or starting progress.
   */
  public final AdjustSeekBar sbStickerBlur;

  public final AdjustSeekBar sbStickerBrighten;

  public final AdjustSeekBar sbStickerColorTemperature;

  /**
   * Field, ID and message all spell sbStickerEdiBlend, unlike ivStickerEditBlend. A rename means
   * changing the layout ID, this field, the constructor and the missingId string together.
   */
  public final AdjustSeekBar sbStickerEdiBlend;

  public final AdjustSeekBar sbStickerEraser;

  public final AdjustSeekBar sbStickerHue;

  public final ScrollView scrollView;

  public final CustomBoldTextView tvTitle;

  /**
   * Takes the root and twenty-six children in field order. The argument list in bind must keep
   * that order, because many adjacent parameters share a type and a swap would compile but wire
   * the wrong view.
   */
  private PanelEditStickerBinding(ConstraintLayout rootView, ConstraintLayout clStickerPanel,
                                  ImageView ivBtnCancel, ImageView ivBtnDone, ImageView ivBtnTutorial,
                                  ImageView ivStickerBrighten, ImageView ivStickerColorTemperature,
                                  ImageView ivStickerEditBlend, ImageView ivStickerEraser,
                                  ImageView ivStickerHue, ImageView ivStickerPaint,
                                  RelativeLayout llStickerEdit, LinearLayout llStickerErase,
                                  LinearLayout llStickerReshape, RelativeLayout rlColorTemplate,
                                  RelativeLayout rlHue, SmartRecyclerView rvStickerEditMenus,
                                  SmartRecyclerView rvStickerMenus, SmartRecyclerView rvStickerTab,
                                  AdjustSeekBar sbStickerBlur, AdjustSeekBar sbStickerBrighten,
                                  AdjustSeekBar sbStickerColorTemperature,
                                  AdjustSeekBar sbStickerEdiBlend, AdjustSeekBar sbStickerEraser,
                                  AdjustSeekBar sbStickerHue, ScrollView scrollView,
                                  CustomBoldTextView tvTitle) {
    this.rootView = rootView;
    this.clStickerPanel = clStickerPanel;
    this.ivBtnCancel = ivBtnCancel;
    this.ivBtnDone = ivBtnDone;
    this.ivBtnTutorial = ivBtnTutorial;
    this.ivStickerBrighten = ivStickerBrighten;
    this.ivStickerColorTemperature = ivStickerColorTemperature;
    this.ivStickerEditBlend = ivStickerEditBlend;
    this.ivStickerEraser = ivStickerEraser;
    this.ivStickerHue = ivStickerHue;
    this.ivStickerPaint = ivStickerPaint;
    this.llStickerEdit = llStickerEdit;
    this.llStickerErase = llStickerErase;
    this.llStickerReshape = llStickerReshape;
    this.rlColorTemplate = rlColorTemplate;
    this.rlHue = rlHue;
    this.rvStickerEditMenus = rvStickerEditMenus;
    this.rvStickerMenus = rvStickerMenus;
    this.rvStickerTab = rvStickerTab;
    this.sbStickerBlur = sbStickerBlur;
    this.sbStickerBrighten = sbStickerBrighten;
    this.sbStickerColorTemperature = sbStickerColorTemperature;
    this.sbStickerEdiBlend = sbStickerEdiBlend;
    this.sbStickerEraser = sbStickerEraser;
    this.sbStickerHue = sbStickerHue;
    this.scrollView = scrollView;
    this.tvTitle = tvTitle;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * There is no single-argument overload, so callers pass a parent explicitly; that parent may be
   * null when attachToParent is false.
   */
  public static PanelEditStickerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false, so inflate returns the panel root instead of parent, and a
    // non-null parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.panel_edit_sticker, parent, false);
    // parent must be non-null here, or addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PanelEditStickerBinding bind(View rootView) {
    // Leaves the block with the name of the first view that is missing.
    int id;
    String missingId;
    missingId: {
      // Lookups run in field order. If clStickerPanel is present but ivBtnCancel and scrollView
      // are both missing, the exception names only ivBtnCancel, and scrollView is reported only
      // after ivBtnCancel exists.
      id = R.id.clStickerPanel;
      missingId = "clStickerPanel";
      ConstraintLayout clStickerPanel = rootView.findViewById(id);
      if (clStickerPanel == null) {
        break missingId;
      }
      id = R.id.ivBtnCancel;
      missingId = "ivBtnCancel";
      ImageView ivBtnCancel = rootView.findViewById(id);
      if (ivBtnCancel == null) {
        break missingId;
      }

      id = R.id.ivBtnDone;
      missingId = "ivBtnDone";
      ImageView ivBtnDone = rootView.findViewById(id);
      if (ivBtnDone == null) {
        break missingId;
      }

      id = R.id.ivBtnTutorial;
      missingId = "ivBtnTutorial";
      ImageView ivBtnTutorial = rootView.findViewById(id);
      if (ivBtnTutorial == null) {
        break missingId;
      }

      id = R.id.ivStickerBrighten;
      missingId = "ivStickerBrighten";
      ImageView ivStickerBrighten = rootView.findViewById(id);
      if (ivStickerBrighten == null) {
        break missingId;
      }

      id = R.id.ivStickerColorTemperature;
      missingId = "ivStickerColorTemperature";
      ImageView ivStickerColorTemperature = rootView.findViewById(id);
      if (ivStickerColorTemperature == null) {
        break missingId;
      }

      id = R.id.ivStickerEditBlend;
      missingId = "ivStickerEditBlend";
      ImageView ivStickerEditBlend = rootView.findViewById(id);
      if (ivStickerEditBlend == null) {
        break missingId;
      }

      id = R.id.ivStickerEraser;
      missingId = "ivStickerEraser";
      ImageView ivStickerEraser = rootView.findViewById(id);
      if (ivStickerEraser == null) {
        break missingId;
      }

      id = R.id.ivStickerHue;
      missingId = "ivStickerHue";
      ImageView ivStickerHue = rootView.findViewById(id);
      if (ivStickerHue == null) {
        break missingId;
      }

      id = R.id.ivStickerPaint;
      missingId = "ivStickerPaint";
      ImageView ivStickerPaint = rootView.findViewById(id);
      if (ivStickerPaint == null) {
        break missingId;
      }

      // A view found under this ID that is not a RelativeLayout fails the assignment with
      // ClassCastException, not with the missing-view message.
      id = R.id.llStickerEdit;
      missingId = "llStickerEdit";
      RelativeLayout llStickerEdit = rootView.findViewById(id);
      if (llStickerEdit == null) {
        break missingId;
      }

      id = R.id.llStickerErase;
      missingId = "llStickerErase";
      LinearLayout llStickerErase = rootView.findViewById(id);
      if (llStickerErase == null) {
        break missingId;
      }

      id = R.id.llStickerReshape;
      missingId = "llStickerReshape";
      LinearLayout llStickerReshape = rootView.findViewById(id);
      if (llStickerReshape == null) {
        break missingId;
      }

      id = R.id.rlColorTemplate;
      missingId = "rlColorTemplate";
      RelativeLayout rlColorTemplate = rootView.findViewById(id);
      if (rlColorTemplate == null) {
        break missingId;
      }

      id = R.id.rlHue;
      missingId = "rlHue";
      RelativeLayout rlHue = rootView.findViewById(id);
      if (rlHue == null) {
        break missingId;
      }

      id = R.id.rvStickerEditMenus;
      missingId = "rvStickerEditMenus";
      SmartRecyclerView rvStickerEditMenus = rootView.findViewById(id);
      if (rvStickerEditMenus == null) {
        break missingId;
      }

      id = R.id.rvStickerMenus;
      missingId = "rvStickerMenus";
      SmartRecyclerView rvStickerMenus = rootView.findViewById(id);
      if (rvStickerMenus == null) {
        break missingId;
      }

      id = R.id.rvStickerTab;
      missingId = "rvStickerTab";
      SmartRecyclerView rvStickerTab = rootView.findViewById(id);
      if (rvStickerTab == null) {
        break missingId;
      }

      id = R.id.sbStickerBlur;
      missingId = "sbStickerBlur";
      AdjustSeekBar sbStickerBlur = rootView.findViewById(id);
      if (sbStickerBlur == null) {
        break missingId;
      }

      id = R.id.sbStickerBrighten;
      missingId = "sbStickerBrighten";
      AdjustSeekBar sbStickerBrighten = rootView.findViewById(id);
      if (sbStickerBrighten == null) {
        break missingId;
      }

      id = R.id.sbStickerColorTemperature;
      missingId = "sbStickerColorTemperature";
      AdjustSeekBar sbStickerColorTemperature = rootView.findViewById(id);
      if (sbStickerColorTemperature == null) {
        break missingId;
      }

      id = R.id.sbStickerEdiBlend;
      missingId = "sbStickerEdiBlend";
      AdjustSeekBar sbStickerEdiBlend = rootView.findViewById(id);
      if (sbStickerEdiBlend == null) {
        break missingId;
      }

      id = R.id.sbStickerEraser;
      missingId = "sbStickerEraser";
      AdjustSeekBar sbStickerEraser = rootView.findViewById(id);
      if (sbStickerEraser == null) {
        break missingId;
      }

      id = R.id.sbStickerHue;
      missingId = "sbStickerHue";
      AdjustSeekBar sbStickerHue = rootView.findViewById(id);
      if (sbStickerHue == null) {
        break missingId;
      }

      id = R.id.scrollView;
      missingId = "scrollView";
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      // findViewById searches only rootView and its descendants, so a tvTitle elsewhere in the
      // window does not satisfy this lookup.
      id = R.id.tvTitle;
      missingId = "tvTitle";
      CustomBoldTextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned non-null. The ConstraintLayout cast is
      // the last check and throws ClassCastException for any other root type.
      return new PanelEditStickerBinding((ConstraintLayout) rootView, clStickerPanel, ivBtnCancel,
          ivBtnDone, ivBtnTutorial, ivStickerBrighten, ivStickerColorTemperature, ivStickerEditBlend,
          ivStickerEraser, ivStickerHue, ivStickerPaint, llStickerEdit, llStickerErase,
          llStickerReshape, rlColorTemplate, rlHue, rvStickerEditMenus, rvStickerMenus, rvStickerTab,
          sbStickerBlur, sbStickerBrighten, sbStickerColorTemperature, sbStickerEdiBlend,
          sbStickerEraser, sbStickerHue, scrollView, tvTitle);
    }
    // In this layout each missingId equals its resource ID name, so the name in the message can be
    // searched for directly in panel_edit_sticker.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
