/*
 * View binding for the crop screen layout, whose root is an XConstraintLayout. inflate creates the
 * layout and hands it to bind. bind finds each required child by id in a fixed order and builds
 * the binding only when all thirteen exist. Otherwise it throws a NullPointerException naming the
 * first one missing.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.RoundConstraintLayout;
import com.calvinia.muscle.editor.view.VideoCropFrameView;
import com.calvinia.muscle.editor.view.VideoCropTimeView;
import com.calvinia.muscle.editor.view.XConstraintLayout;

public final class ActivityCropBinding implements ViewBinding {
    /**
     * This is the layout root, returned by getRoot; bind requires it to be an XConstraintLayout.
     */
    private final XConstraintLayout rootView;

    public final RoundConstraintLayout cropBar;

    public final RoundConstraintLayout proBanner;

    public final ImageView backButton;

    public final ImageView playButton;

    public final ImageView proButton;

    public final LinearLayout ratioLayout;

    /**
     * This SurfaceView is bound from sv_render.
     */
    public final SurfaceView renderView;

    public final TextView durationText;

    public final TextView importText;

    public final TextView proTipText;

    /**
     * These are the two custom crop views, bound from view_crop_time and view_frame_crop.
     */
    public final VideoCropTimeView cropTimeView;

    public final VideoCropFrameView frameCropView;

    public final View separatorView;

    /**
     * This constructor is private; bind calls it only after all lookups succeed.
     */
    private ActivityCropBinding(XConstraintLayout rootView, RoundConstraintLayout cropBar,
            RoundConstraintLayout proBanner, ImageView backButton, ImageView playButton,
            ImageView proButton, LinearLayout ratioLayout, SurfaceView renderView,
            TextView durationText, TextView importText, TextView proTipText,
            VideoCropTimeView cropTimeView, VideoCropFrameView frameCropView,
            View separatorView) {
        this.rootView = rootView;
        this.cropBar = cropBar;
        this.proBanner = proBanner;
        this.backButton = backButton;
        this.playButton = playButton;
        this.proButton = proButton;
        this.ratioLayout = ratioLayout;
        this.renderView = renderView;
        this.durationText = durationText;
        this.importText = importText;
        this.proTipText = proTipText;
        this.cropTimeView = cropTimeView;
        this.frameCropView = frameCropView;
        this.separatorView = separatorView;
    }

    @Override
    public XConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * This overload passes no parent, so the root's layout attributes are not turned into layout
     * params during inflation.
     */
    public static ActivityCropBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCropBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is inflated unattached and added afterwards, so attachToParent true with a
        // null parent fails in addView.
        View root = inflater.inflate(R.layout.activity_crop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The error names are the snake_case ids in camelCase, for example "clCropBar" for
     * cl_crop_bar. Each is assigned just before its lookup, so a break always reports the id that
     * failed.
     */
    public static ActivityCropBinding bind(View rootView) {
        // Name of the first required view that is missing from the layout
        String missingName;
        // Breaking out of this labelled block skips the return and reaches the throw.
        missingId: {
            missingName = "clCropBar";
            RoundConstraintLayout cropBar = rootView.findViewById(R.id.cl_crop_bar);
            if (cropBar == null) {
                break missingId;
            }

            missingName = "clProBanner";
            RoundConstraintLayout proBanner = rootView.findViewById(R.id.cl_pro_banner);
            if (proBanner == null) {
                break missingId;
            }

            missingName = "ivBack";
            ImageView backButton = rootView.findViewById(R.id.iv_back);
            if (backButton == null) {
                break missingId;
            }

            missingName = "ivPlay";
            ImageView playButton = rootView.findViewById(R.id.iv_play);
            if (playButton == null) {
                break missingId;
            }

            missingName = "ivProButton";
            ImageView proButton = rootView.findViewById(R.id.iv_pro_button);
            if (proButton == null) {
                break missingId;
            }

            missingName = "llRatio";
            LinearLayout ratioLayout = rootView.findViewById(R.id.ll_ratio);
            if (ratioLayout == null) {
                break missingId;
            }

            missingName = "svRender";
            SurfaceView renderView = rootView.findViewById(R.id.sv_render);
            if (renderView == null) {
                break missingId;
            }

            missingName = "tvCropDuration";
            TextView durationText = rootView.findViewById(R.id.tv_crop_duration);
            if (durationText == null) {
                break missingId;
            }

            missingName = "tvImport";
            TextView importText = rootView.findViewById(R.id.tv_import);
            if (importText == null) {
                break missingId;
            }

            missingName = "tvProTip";
            TextView proTipText = rootView.findViewById(R.id.tv_pro_tip);
            if (proTipText == null) {
                break missingId;
            }

            missingName = "viewCropTime";
            VideoCropTimeView cropTimeView = rootView.findViewById(R.id.view_crop_time);
            if (cropTimeView == null) {
                break missingId;
            }

            missingName = "viewFrameCrop";
            VideoCropFrameView frameCropView = rootView.findViewById(R.id.view_frame_crop);
            if (frameCropView == null) {
                break missingId;
            }

            // The separator is a plain View, so any view type under view_separate satisfies the
            // lookup.
            missingName = "viewSeparate";
            View separatorView = rootView.findViewById(R.id.view_separate);
            if (separatorView == null) {
                break missingId;
            }

            // If the root is not an XConstraintLayout, this cast throws ClassCastException even
            // though all the children were found.
            return new ActivityCropBinding((XConstraintLayout) rootView, cropBar, proBanner,
                    backButton, playButton, proButton, ratioLayout, renderView, durationText,
                    importText, proTipText, cropTimeView, frameCropView, separatorView);
        }
        // This is reached only through a break. Example: if tv_import is missing, the message ends
        // with "tvImport", after eight earlier views were found.
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
