/*
 * Inflates the activity_main layout, or wraps a view already built from it, and exposes its
 * FrameLayout root and fourteen child views as typed final fields. Both inflate overloads end in
 * bind, and bind is the only caller of the private constructor. An instance therefore exists only
 * once every required view has been found. bind looks the views up in field order and stops at the
 * first missing one, throwing a NullPointerException that names it.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.MainDisplayView;

public final class ActivityMainBinding implements ViewBinding {

  private final FrameLayout rootView;

  /**
   * bind casts explicitly to MainDisplayView, so a different view type under this ID throws
   * ClassCastException instead of the missing-view NullPointerException.
   */
  public final MainDisplayView displayView;

  public final ImageView ivBtnPro;

  public final ImageView ivBtnSetting;

  public final ImageView ivTitle;

  public final RelativeLayout rlBtnEnhanceBody;

  public final RelativeLayout rlBtnImportVideo;

  public final RelativeLayout rlBtnRetouchSelfie;

  public final CustomBoldTextView tvBody;

  public final CustomBoldTextView tvBodyBeauty;

  /**
   * This is a plain TextView, so any TextView is accepted here, while the other tv fields must be
   * CustomBoldTextView or a subclass.
   */
  public final TextView tvDebugBtn;

  public final CustomBoldTextView tvEnhance;

  public final CustomBoldTextView tvFaceBeauty;

  public final CustomBoldTextView tvRetouch;

  public final CustomBoldTextView tvSelfie;

  /**
   * Only bind calls this constructor, and only after every lookup returned non-null, so all public
   * fields stay non-null for the life of the binding.
   */
  private ActivityMainBinding(FrameLayout rootView, MainDisplayView displayView, ImageView ivBtnPro,
                              ImageView ivBtnSetting, ImageView ivTitle,
                              RelativeLayout rlBtnEnhanceBody, RelativeLayout rlBtnImportVideo,
                              RelativeLayout rlBtnRetouchSelfie, CustomBoldTextView tvBody,
                              CustomBoldTextView tvBodyBeauty, TextView tvDebugBtn,
                              CustomBoldTextView tvEnhance, CustomBoldTextView tvFaceBeauty,
                              CustomBoldTextView tvRetouch, CustomBoldTextView tvSelfie) {
    this.rootView = rootView;
    this.displayView = displayView;
    this.ivBtnPro = ivBtnPro;
    this.ivBtnSetting = ivBtnSetting;
    this.ivTitle = ivTitle;
    this.rlBtnEnhanceBody = rlBtnEnhanceBody;
    this.rlBtnImportVideo = rlBtnImportVideo;
    this.rlBtnRetouchSelfie = rlBtnRetouchSelfie;
    this.tvBody = tvBody;
    this.tvBodyBeauty = tvBodyBeauty;
    this.tvDebugBtn = tvDebugBtn;
    this.tvEnhance = tvEnhance;
    this.tvFaceBeauty = tvFaceBeauty;
    this.tvRetouch = tvRetouch;
    this.tvSelfie = tvSelfie;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent and no attachment, the root gets no layout params from a parent, and the caller
   * must add getRoot() to a window or parent itself.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout root rather than parent, which
    // bind needs; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Leaves the block with the name of the first view that is missing.
    int id;
    String missingId;
    missingId: {
      // Each step sets the name before its lookup, so at the break missingId already holds the
      // view not found. If displayView and ivBtnPro exist but ivBtnSetting does not, the message
      // ends in ivBtnSetting.
      id = R.id.displayView;
      missingId = "displayView";
      MainDisplayView displayView = (MainDisplayView) rootView.findViewById(id);
      if (displayView == null) {
        break missingId;
      }

      id = R.id.ivBtnPro;
      missingId = "ivBtnPro";
      ImageView ivBtnPro = rootView.findViewById(id);
      if (ivBtnPro == null) {
        break missingId;
      }

      id = R.id.ivBtnSetting;
      missingId = "ivBtnSetting";
      ImageView ivBtnSetting = rootView.findViewById(id);
      if (ivBtnSetting == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      missingId = "ivTitle";
      ImageView ivTitle = rootView.findViewById(id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.rlBtnEnhanceBody;
      missingId = "rlBtnEnhanceBody";
      RelativeLayout rlBtnEnhanceBody = rootView.findViewById(id);
      if (rlBtnEnhanceBody == null) {
        break missingId;
      }

      id = R.id.rlBtnImportVideo;
      missingId = "rlBtnImportVideo";
      RelativeLayout rlBtnImportVideo = rootView.findViewById(id);
      if (rlBtnImportVideo == null) {
        break missingId;
      }

      id = R.id.rlBtnRetouchSelfie;
      missingId = "rlBtnRetouchSelfie";
      RelativeLayout rlBtnRetouchSelfie = rootView.findViewById(id);
      if (rlBtnRetouchSelfie == null) {
        break missingId;
      }

      id = R.id.tvBody;
      missingId = "tvBody";
      CustomBoldTextView tvBody = rootView.findViewById(id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tvBodyBeauty;
      missingId = "tvBodyBeauty";
      CustomBoldTextView tvBodyBeauty = rootView.findViewById(id);
      if (tvBodyBeauty == null) {
        break missingId;
      }

      id = R.id.tvDebugBtn;
      missingId = "tvDebugBtn";
      TextView tvDebugBtn = rootView.findViewById(id);
      if (tvDebugBtn == null) {
        break missingId;
      }

      id = R.id.tvEnhance;
      missingId = "tvEnhance";
      CustomBoldTextView tvEnhance = rootView.findViewById(id);
      if (tvEnhance == null) {
        break missingId;
      }

      id = R.id.tvFaceBeauty;
      missingId = "tvFaceBeauty";
      CustomBoldTextView tvFaceBeauty = rootView.findViewById(id);
      if (tvFaceBeauty == null) {
        break missingId;
      }

      id = R.id.tvRetouch;
      missingId = "tvRetouch";
      CustomBoldTextView tvRetouch = rootView.findViewById(id);
      if (tvRetouch == null) {
        break missingId;
      }

      id = R.id.tvSelfie;
      missingId = "tvSelfie";
      CustomBoldTextView tvSelfie = rootView.findViewById(id);
      if (tvSelfie == null) {
        break missingId;
      }

      // Even after all fourteen lookups succeed, this cast throws ClassCastException if the root
      // is not a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, displayView, ivBtnPro, ivBtnSetting,
          ivTitle, rlBtnEnhanceBody, rlBtnImportVideo, rlBtnRetouchSelfie, tvBody, tvBodyBeauty,
          tvDebugBtn, tvEnhance, tvFaceBeauty, tvRetouch, tvSelfie);
    }
    // Reached only through a break; findViewById searches only rootView and its descendants, so a
    // view outside this tree counts as missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
