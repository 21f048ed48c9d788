/*
 * Inflates the settings layout, or wraps an already inflated one, and exposes twenty-one of its
 * child views as public final fields beside the FrameLayout root. Both inflate overloads end in
 * bind, which looks every view up by resource ID in a fixed order and only then calls the private
 * constructor, so an instance exists only when all twenty-one views were found. The first lookup
 * that returns null stops the sequence and surfaces as a NullPointerException naming that view.
 * Nothing is cached or shared, and each call builds a fresh object over the given view tree.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;
import com.calvinia.muscle.editor.view.CustomRegularTextView;

public final class ActivitySettingBinding implements ViewBinding {
    /**
     * Holds the exact view passed to bind, narrowed to FrameLayout; getRoot hands this back, never
     * any parent it was later added to.
     */
    private final FrameLayout rootView;

    public final ImageView ivBtnCancel;

    public final ImageView ivBtnCopyEmail;

    public final LinearLayout llDebug;

    public final RelativeLayout rlBtnContactUs;

    public final RelativeLayout rlBtnMaxBodies;

    public final RelativeLayout rlBtnMaxFaces;

    public final RelativeLayout rlBtnPrivacyPolicy;

    public final RelativeLayout rlBtnRate;

    public final RelativeLayout rlBtnShare;

    public final RelativeLayout rlBtnTutorials;

    public final RelativeLayout rlBtnUpdateToPro;

    public final RelativeLayout rlBtnVideoBody;

    public final RelativeLayout rlConsume;

    public final RelativeLayout rlNavTop;

    public final RelativeLayout rlSubscribe;

    public final CustomRegularTextView tvAppName;

    public final CustomRegularTextView tvBodyMode;

    public final CustomRegularTextView tvMaxBodies;

    public final CustomRegularTextView tvMaxFaces;

    public final CustomBoldTextView tvTitlePro;

    public final CustomRegularTextView tvVersion;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument
     * before this runs.
     */
    private ActivitySettingBinding(FrameLayout rootView, ImageView ivBtnCancel,
            ImageView ivBtnCopyEmail, LinearLayout llDebug, RelativeLayout rlBtnContactUs,
            RelativeLayout rlBtnMaxBodies, RelativeLayout rlBtnMaxFaces,
            RelativeLayout rlBtnPrivacyPolicy, RelativeLayout rlBtnRate, RelativeLayout rlBtnShare,
            RelativeLayout rlBtnTutorials, RelativeLayout rlBtnUpdateToPro,
            RelativeLayout rlBtnVideoBody, RelativeLayout rlConsume, RelativeLayout rlNavTop,
            RelativeLayout rlSubscribe, CustomRegularTextView tvAppName,
            CustomRegularTextView tvBodyMode, CustomRegularTextView tvMaxBodies,
            CustomRegularTextView tvMaxFaces, CustomBoldTextView tvTitlePro,
            CustomRegularTextView tvVersion) {
        this.rootView = rootView;
        this.ivBtnCancel = ivBtnCancel;
        this.ivBtnCopyEmail = ivBtnCopyEmail;
        this.llDebug = llDebug;
        this.rlBtnContactUs = rlBtnContactUs;
        this.rlBtnMaxBodies = rlBtnMaxBodies;
        this.rlBtnMaxFaces = rlBtnMaxFaces;
        this.rlBtnPrivacyPolicy = rlBtnPrivacyPolicy;
        this.rlBtnRate = rlBtnRate;
        this.rlBtnShare = rlBtnShare;
        this.rlBtnTutorials = rlBtnTutorials;
        this.rlBtnUpdateToPro = rlBtnUpdateToPro;
        this.rlBtnVideoBody = rlBtnVideoBody;
        this.rlConsume = rlConsume;
        this.rlNavTop = rlNavTop;
        this.rlSubscribe = rlSubscribe;
        this.tvAppName = tvAppName;
        this.tvBodyMode = tvBodyMode;
        this.tvMaxBodies = tvMaxBodies;
        this.tvMaxFaces = tvMaxFaces;
        this.tvTitlePro = tvTitlePro;
        this.tvVersion = tvVersion;
    }

    /**
     * The return type is narrowed from View to FrameLayout, so callers can use layout-specific
     * methods without casting.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attachment, so the root comes back detached and without layout
     * parameters generated from any container.
     */
    public static ActivitySettingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is handed to the inflater even when not attaching, so the root's layout parameters
     * are generated from it; attaching is done separately through addView, so parent must be
     * non-null whenever attachToParent is true.
     */
    public static ActivitySettingBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // false keeps inflate returning the layout's own root; passing true would make it return
        // parent instead, which bind would then search and cast.
        View root = inflater.inflate(R.layout.activity_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any view tree, not only one from inflate, as long as rootView is a FrameLayout
     * containing all twenty-one IDs; a root of another type fails with ClassCastException, but
     * only at the constructor call after every lookup has succeeded.
     */
    public static ActivitySettingBinding bind(View rootView) {
        // Each lookup records the name reported if that view is missing.
        String missingId;
        // A full pass reaches the return inside this labeled block, while any break jumps past it
        // to the throw, so the throw runs only when a view is missing.
        missingId: {
            missingId = "ivBtnCancel";
            // findViewById is generic, so this assignment casts its result; a view with this ID
            // but a different class throws ClassCastException instead of reaching the null check.
            ImageView ivBtnCancel = rootView.findViewById(R.id.ivBtnCancel);
            if (ivBtnCancel == null) {
                break missingId;
            }

            missingId = "ivBtnCopyEmail";
            ImageView ivBtnCopyEmail = rootView.findViewById(R.id.ivBtnCopyEmail);
            if (ivBtnCopyEmail == null) {
                break missingId;
            }

            // Worked case: if only llDebug is absent, the two ImageViews found above are
            // discarded, no later ID is searched, and the message reads "Missing required view
            // with ID: llDebug".
            missingId = "llDebug";
            LinearLayout llDebug = rootView.findViewById(R.id.llDebug);
            if (llDebug == null) {
                break missingId;
            }

            missingId = "rlBtnContactUs";
            RelativeLayout rlBtnContactUs = rootView.findViewById(R.id.rlBtnContactUs);
            if (rlBtnContactUs == null) {
                break missingId;
            }

            missingId = "rlBtnMaxBodies";
            RelativeLayout rlBtnMaxBodies = rootView.findViewById(R.id.rlBtnMaxBodies);
            if (rlBtnMaxBodies == null) {
                break missingId;
            }

            missingId = "rlBtnMaxFaces";
            RelativeLayout rlBtnMaxFaces = rootView.findViewById(R.id.rlBtnMaxFaces);
            if (rlBtnMaxFaces == null) {
                break missingId;
            }

            missingId = "rlBtnPrivacyPolicy";
            RelativeLayout rlBtnPrivacyPolicy = rootView.findViewById(R.id.rlBtnPrivacyPolicy);
            if (rlBtnPrivacyPolicy == null) {
                break missingId;
            }

            missingId = "rlBtnRate";
            RelativeLayout rlBtnRate = rootView.findViewById(R.id.rlBtnRate);
            if (rlBtnRate == null) {
                break missingId;
            }

            missingId = "rlBtnShare";
            RelativeLayout rlBtnShare = rootView.findViewById(R.id.rlBtnShare);
            if (rlBtnShare == null) {
                break missingId;
            }

            missingId = "rlBtnTutorials";
            RelativeLayout rlBtnTutorials = rootView.findViewById(R.id.rlBtnTutorials);
            if (rlBtnTutorials == null) {
                break missingId;
            }

            missingId = "rlBtnUpdateToPro";
            RelativeLayout rlBtnUpdateToPro = rootView.findViewById(R.id.rlBtnUpdateToPro);
            if (rlBtnUpdateToPro == null) {
                break missingId;
            }

            missingId = "rlBtnVideoBody";
            RelativeLayout rlBtnVideoBody = rootView.findViewById(R.id.rlBtnVideoBody);
            if (rlBtnVideoBody == null) {
                break missingId;
            }

            missingId = "rlConsume";
            RelativeLayout rlConsume = rootView.findViewById(R.id.rlConsume);
            if (rlConsume == null) {
                break missingId;
            }

            missingId = "rlNavTop";
            RelativeLayout rlNavTop = rootView.findViewById(R.id.rlNavTop);
            if (rlNavTop == null) {
                break missingId;
            }

            missingId = "rlSubscribe";
            RelativeLayout rlSubscribe = rootView.findViewById(R.id.rlSubscribe);
            if (rlSubscribe == null) {
                break missingId;
            }

            missingId = "tvAppName";
            CustomRegularTextView tvAppName = rootView.findViewById(R.id.tvAppName);
            if (tvAppName == null) {
                break missingId;
            }

            missingId = "tvBodyMode";
            CustomRegularTextView tvBodyMode = rootView.findViewById(R.id.tvBodyMode);
            if (tvBodyMode == null) {
                break missingId;
            }

            missingId = "tvMaxBodies";
            CustomRegularTextView tvMaxBodies = rootView.findViewById(R.id.tvMaxBodies);
            if (tvMaxBodies == null) {
                break missingId;
            }

            missingId = "tvMaxFaces";
            CustomRegularTextView tvMaxFaces = rootView.findViewById(R.id.tvMaxFaces);
            if (tvMaxFaces == null) {
                break missingId;
            }

            missingId = "tvTitlePro";
            CustomBoldTextView tvTitlePro = rootView.findViewById(R.id.tvTitlePro);
            if (tvTitlePro == null) {
                break missingId;
            }

            missingId = "tvVersion";
            CustomRegularTextView tvVersion = rootView.findViewById(R.id.tvVersion);
            if (tvVersion == null) {
                break missingId;
            }

            // Arguments must follow the constructor's parameter order; twelve of them are
            // RelativeLayouts, so swapping two would still compile and silently wire the wrong
            // view to a field.
            return new ActivitySettingBinding((FrameLayout) rootView, ivBtnCancel, ivBtnCopyEmail,
                    llDebug, rlBtnContactUs, rlBtnMaxBodies, rlBtnMaxFaces, rlBtnPrivacyPolicy,
                    rlBtnRate, rlBtnShare, rlBtnTutorials, rlBtnUpdateToPro, rlBtnVideoBody,
                    rlConsume, rlNavTop, rlSubscribe, tvAppName, tvBodyMode, tvMaxBodies,
                    tvMaxFaces, tvTitlePro, tvVersion);
        }
        // Only the first missing view is named, so after adding it a rerun may report another;
        // missingId is assigned before every break, so concat always receives a non-null name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
