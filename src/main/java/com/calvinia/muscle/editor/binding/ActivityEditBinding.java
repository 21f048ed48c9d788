/*
 * Wraps the layout R.layout.activity_edit in an object that holds typed references to its root and
 * 27 child views. Callers get an instance from either inflate overload, which inflates the layout
 * and passes its top view to bind, or they call bind on a hierarchy that is already inflated. bind
 * looks up each view by id and checks for null in a fixed order, and it builds the object only
 * when every lookup succeeds. Otherwise it throws and names the first view it could not find.
 * After construction no reference changes: each is set once in the private constructor and read
 * through the public final fields or getRoot.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.CustomRegularTextView;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.TransformView;
import com.calvinia.muscle.editor.view.seekbar.VideoSeekBar;

/**
 * Instances come only from bind, because the constructor is private, so every field holds a view
 * that was checked for null. The views stay owned by their hierarchy; the binding only keeps
 * references to them for as long as the caller holds it.
 */
public final class ActivityEditBinding implements ViewBinding {
  /**
   * This is the layout's top view itself, not a child found by id, and it is exposed through
   * getRoot rather than as a field. bind casts the view it receives to ConstraintLayout, so the
   * layout's top element must be of that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  /**
   * This is found under R.id.clRoot by searching from rootView. bind does not check whether it is
   * the same object as rootView, so the two fields must not be assumed to differ.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ConstraintLayout topNav;

  @NonNull
  public final FrameLayout controlLayout;

  @NonNull
  public final FrameLayout displayLayout;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnContrast;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView btnRedo;

  @NonNull
  public final ImageView btnSave;

  @NonNull
  public final ImageView btnUndo;

  @NonNull
  public final ImageView btnVip;

  /**
   * Both this bar and singleFilterSeekBar are AdjustSeekBar instances but come from different ids
   * (sbBidirectionalFilter and sbSingleFilter), so which field a caller picks decides which
   * on-screen bar it drives.
   */
  @NonNull
  public final AdjustSeekBar bidirectionalFilterSeekBar;

  @NonNull
  public final ImageView multiBodyImage;

  @NonNull
  public final ImageView multiFaceImage;

  @NonNull
  public final SmartRecyclerView mainMenuRecycler;

  @NonNull
  public final CustomRegularTextView playTimeText;

  @NonNull
  public final ProView proView;

  @NonNull
  public final AdjustSeekBar singleFilterSeekBar;

  @NonNull
  public final SmartRecyclerView subMenuRecycler;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final ImageView titleImage;

  @NonNull
  public final View shadowView;

  @NonNull
  public final TransformView transformView;

  @NonNull
  public final VideoSeekBar videoSeekBar;

  @NonNull
  public final CustomRegularTextView videoRateText;

  @NonNull
  public final RelativeLayout videoRateLayout;

  /**
   * The parameter order differs from the field declaration order. Many parameters share a type:
   * there are nine ImageView parameters. A swapped argument in bind would therefore still compile
   * but bind the wrong view, so the call must be kept in step with this list.
   */
  private ActivityEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull ConstraintLayout rootLayout,
      @NonNull ConstraintLayout topNav, @NonNull FrameLayout controlLayout,
      @NonNull FrameLayout displayLayout, @NonNull ImageView btnBack, @NonNull ImageView btnContrast,
      @NonNull ImageView btnPlay, @NonNull ImageView btnRedo, @NonNull ImageView btnSave,
      @NonNull ImageView btnUndo, @NonNull ImageView btnVip,
      @NonNull AdjustSeekBar bidirectionalFilterSeekBar, @NonNull ImageView multiBodyImage,
      @NonNull ImageView multiFaceImage, @NonNull SmartRecyclerView mainMenuRecycler,
      @NonNull CustomRegularTextView playTimeText, @NonNull ProView proView,
      @NonNull AdjustSeekBar singleFilterSeekBar, @NonNull SmartRecyclerView subMenuRecycler,
      @NonNull SurfaceView surfaceView, @NonNull ImageView titleImage, @NonNull View shadowView,
      @NonNull TransformView transformView, @NonNull VideoSeekBar videoSeekBar,
      @NonNull CustomRegularTextView videoRateText, @NonNull RelativeLayout videoRateLayout) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.rootLayout = rootLayout;
    this.topNav = topNav;
    this.controlLayout = controlLayout;
    this.displayLayout = displayLayout;
    this.btnBack = btnBack;
    this.btnContrast = btnContrast;
    this.btnPlay = btnPlay;
    this.btnRedo = btnRedo;
    this.btnSave = btnSave;
    this.btnUndo = btnUndo;
    this.btnVip = btnVip;
    this.bidirectionalFilterSeekBar = bidirectionalFilterSeekBar;
    this.multiBodyImage = multiBodyImage;
    this.multiFaceImage = multiFaceImage;
    this.mainMenuRecycler = mainMenuRecycler;
    this.playTimeText = playTimeText;
    this.proView = proView;
    this.singleFilterSeekBar = singleFilterSeekBar;
    this.subMenuRecycler = subMenuRecycler;
    this.surfaceView = surfaceView;
    this.titleImage = titleImage;
    this.shadowView = shadowView;
    this.transformView = transformView;
    this.videoSeekBar = videoSeekBar;
    this.videoRateText = videoRateText;
    this.videoRateLayout = videoRateLayout;
  }

  /**
   * Returns the same view that was passed to bind, typed as ConstraintLayout because bind has
   * already cast it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout parameters from a parent and is not
   * attached anywhere. The caller places it, for example with setContentView(getRoot()).
   */
  @NonNull
  public static ActivityEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent may be true only when parent is non-null, because the root is then added with
   * parent.addView. If parent is non-null and attachToParent is false, the parent only supplies
   * layout parameters and the caller adds the root itself.
   */
  @NonNull
  public static ActivityEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own top view
    // rather than the parent. When a parent is given, it still generates layout parameters for
    // that view; bind needs the top view to find the children and to use as the root.
    View root = inflater.inflate(R.layout.activity_edit, parent, false);
    // Attaching happens here instead of inside inflate, so the view added to the parent is exactly
    // the one that bind receives.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each findViewById searches rootView and all of its descendants. Assigning the result to a
   * typed variable means a view of an incompatible class under a matching id fails with
   * ClassCastException before the null check. rootView must be a ConstraintLayout because of the
   * cast when the binding is built.
   */
  @NonNull
  public static ActivityEditBinding bind(@NonNull View rootView) {
    // Each lookup records its view name so the exception can report which one is missing.
    String missingId;
    // The labeled block lets any failed lookup jump straight to the throw with missingId still
    // set, skipping the lookups after it. For example, if clBottomBar through ivBtnRedo are all
    // found but ivBtnSave is absent, missingId is "ivBtnSave" when the break runs. The later ids
    // are never searched.
    missingId: {
      missingId = "clBottomBar";
      ConstraintLayout bottomBar = rootView.findViewById(R.id.clBottomBar);
      if (bottomBar == null) {
        break missingId;
      }

      missingId = "clRoot";
      ConstraintLayout rootLayout = rootView.findViewById(R.id.clRoot);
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

      missingId = "flDisplay";
      FrameLayout displayLayout = rootView.findViewById(R.id.flDisplay);
      if (displayLayout == null) {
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

      missingId = "ivBtnPlay";
      ImageView btnPlay = rootView.findViewById(R.id.ivBtnPlay);
      if (btnPlay == null) {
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

      missingId = "ivMultiBody";
      ImageView multiBodyImage = rootView.findViewById(R.id.ivMultiBody);
      if (multiBodyImage == null) {
        break missingId;
      }

      missingId = "ivMultiFace";
      ImageView multiFaceImage = rootView.findViewById(R.id.ivMultiFace);
      if (multiFaceImage == null) {
        break missingId;
      }

      missingId = "ivTitle";
      ImageView titleImage = rootView.findViewById(R.id.ivTitle);
      if (titleImage == null) {
        break missingId;
      }

      missingId = "proView";
      ProView proView = rootView.findViewById(R.id.proView);
      if (proView == null) {
        break missingId;
      }

      missingId = "rlVideoRate";
      RelativeLayout videoRateLayout = rootView.findViewById(R.id.rlVideoRate);
      if (videoRateLayout == null) {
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

      missingId = "sbBidirectionalFilter";
      AdjustSeekBar bidirectionalFilterSeekBar = rootView.findViewById(R.id.sbBidirectionalFilter);
      if (bidirectionalFilterSeekBar == null) {
        break missingId;
      }

      missingId = "sbSingleFilter";
      AdjustSeekBar singleFilterSeekBar = rootView.findViewById(R.id.sbSingleFilter);
      if (singleFilterSeekBar == null) {
        break missingId;
      }

      missingId = "seekBarVideo";
      VideoSeekBar videoSeekBar = rootView.findViewById(R.id.seekBarVideo);
      if (videoSeekBar == null) {
        break missingId;
      }

      missingId = "sfView";
      SurfaceView surfaceView = rootView.findViewById(R.id.sfView);
      if (surfaceView == null) {
        break missingId;
      }

      missingId = "tvPlayTime";
      CustomRegularTextView playTimeText = rootView.findViewById(R.id.tvPlayTime);
      if (playTimeText == null) {
        break missingId;
      }

      missingId = "tvVideoRate";
      CustomRegularTextView videoRateText = rootView.findViewById(R.id.tvVideoRate);
      if (videoRateText == null) {
        break missingId;
      }

      missingId = "viewShadow";
      View shadowView = rootView.findViewById(R.id.viewShadow);
      if (shadowView == null) {
        break missingId;
      }

      missingId = "viewTransform";
      TransformView transformView = rootView.findViewById(R.id.viewTransform);
      if (transformView == null) {
        break missingId;
      }

      // This point is reached only when all 27 lookups returned non-null, so none of the
      // constructor's @NonNull arguments is null here.
      return new ActivityEditBinding((ConstraintLayout) rootView, bottomBar, rootLayout, topNav,
          controlLayout, displayLayout, btnBack, btnContrast, btnPlay, btnRedo, btnSave, btnUndo,
          btnVip, bidirectionalFilterSeekBar, multiBodyImage, multiFaceImage, mainMenuRecycler,
          playTimeText, proView, singleFilterSeekBar, subMenuRecycler, surfaceView, titleImage,
          shadowView, transformView, videoSeekBar, videoRateText, videoRateLayout);
    }
    // Runs only after a break. The message ends with the last name assigned, which is the first
    // view that was missing in lookup order; with the example above it reads "Missing required
    // view with ID: ivBtnSave".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
