/*
 * View binding for the billing layout. inflate creates the layout, then bind looks up every
 * required child by id and keeps them in final public fields. The month, year and permanent plans
 * each have a button, border, selector, text and discount view. bind throws a NullPointerException
 * naming the first id it cannot find, so a binding object always holds non-null views.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.BillingDisplayView;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class ActivityBillingBinding implements ViewBinding {
    /**
     * This is the layout's root, returned by getRoot; bind requires it to be a RelativeLayout.
     */
    private final RelativeLayout rootView;

    /**
     * This is the layout's BillingDisplayView, bound from id displayView.
     */
    public final BillingDisplayView billingView;

    public final ImageView cancelButton;

    /**
     * The border images follow the plan naming used by the other per-plan fields: the month,
     * permanent and year fields belong together.
     */
    public final ImageView monthBorder;

    public final ImageView permanentBorder;

    public final ImageView yearBorder;

    public final ImageView monthSelector;

    public final ImageView permanentSelector;

    public final ImageView yearSelector;

    /**
     * These are the tappable containers for the three plans, bound from the rlBtn ids.
     */
    public final RelativeLayout monthButton;

    public final RelativeLayout permanentButton;

    public final RelativeLayout yearButton;

    public final RelativeLayout topNav;

    public final CustomBoldTextView billingMessage;

    public final CustomBoldTextView continueButton;

    /**
     * The discount texts are bound from ids spelled tvDiscord...; the field names differ from
     * those ids.
     */
    public final CustomBoldTextView monthDiscount;

    public final CustomBoldTextView permanentDiscount;

    public final CustomBoldTextView yearDiscount;

    public final CustomBoldTextView monthText;

    public final CustomBoldTextView permanentText;

    public final CustomBoldTextView yearText;

    /**
     * This constructor is reachable only through bind, after every lookup has returned non-null.
     */
    private ActivityBillingBinding(RelativeLayout rootView, BillingDisplayView billingView,
            ImageView cancelButton, ImageView monthBorder, ImageView permanentBorder,
            ImageView yearBorder, ImageView monthSelector, ImageView permanentSelector,
            ImageView yearSelector, RelativeLayout monthButton, RelativeLayout permanentButton,
            RelativeLayout yearButton, RelativeLayout topNav, CustomBoldTextView billingMessage,
            CustomBoldTextView continueButton, CustomBoldTextView monthDiscount,
            CustomBoldTextView permanentDiscount, CustomBoldTextView yearDiscount,
            CustomBoldTextView monthText, CustomBoldTextView permanentText,
            CustomBoldTextView yearText) {
        this.rootView = rootView;
        this.billingView = billingView;
        this.cancelButton = cancelButton;
        this.monthBorder = monthBorder;
        this.permanentBorder = permanentBorder;
        this.yearBorder = yearBorder;
        this.monthSelector = monthSelector;
        this.permanentSelector = permanentSelector;
        this.yearSelector = yearSelector;
        this.monthButton = monthButton;
        this.permanentButton = permanentButton;
        this.yearButton = yearButton;
        this.topNav = topNav;
        this.billingMessage = billingMessage;
        this.continueButton = continueButton;
        this.monthDiscount = monthDiscount;
        this.permanentDiscount = permanentDiscount;
        this.yearDiscount = yearDiscount;
        this.monthText = monthText;
        this.permanentText = permanentText;
        this.yearText = yearText;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * This overload passes a null parent and no attaching. With a null parent the inflater does
     * not create layout params for the root from its layout attributes.
     */
    public static ActivityBillingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityBillingBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached and then added by hand. A true attachToParent
        // therefore needs a non-null parent, or addView throws.
        View root = inflater.inflate(R.layout.activity_billing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step assigns missingName before its lookup, so when a check breaks out, missingName
     * names exactly the id that failed. In this layout the names match the R.id names as written.
     */
    public static ActivityBillingBinding bind(View rootView) {
        // Name of the first required view that is missing from the layout
        String missingName;
        // The labelled block lets any failed lookup jump straight past the return to the throw
        // below.
        missingId: {
            missingName = "displayView";
            BillingDisplayView billingView = rootView.findViewById(R.id.displayView);
            if (billingView == null) {
                break missingId;
            }

            missingName = "ivBtnCancel";
            ImageView cancelButton = rootView.findViewById(R.id.ivBtnCancel);
            if (cancelButton == null) {
                break missingId;
            }

            missingName = "ivSelectBorderMonth";
            ImageView monthBorder = rootView.findViewById(R.id.ivSelectBorderMonth);
            if (monthBorder == null) {
                break missingId;
            }

            missingName = "ivSelectBorderPermanent";
            ImageView permanentBorder = rootView.findViewById(R.id.ivSelectBorderPermanent);
            if (permanentBorder == null) {
                break missingId;
            }

            missingName = "ivSelectBorderYear";
            ImageView yearBorder = rootView.findViewById(R.id.ivSelectBorderYear);
            if (yearBorder == null) {
                break missingId;
            }

            missingName = "ivSelectorMonth";
            ImageView monthSelector = rootView.findViewById(R.id.ivSelectorMonth);
            if (monthSelector == null) {
                break missingId;
            }

            missingName = "ivSelectorPermanent";
            ImageView permanentSelector = rootView.findViewById(R.id.ivSelectorPermanent);
            if (permanentSelector == null) {
                break missingId;
            }

            missingName = "ivSelectorYear";
            ImageView yearSelector = rootView.findViewById(R.id.ivSelectorYear);
            if (yearSelector == null) {
                break missingId;
            }

            missingName = "rlBtnMonth";
            RelativeLayout monthButton = rootView.findViewById(R.id.rlBtnMonth);
            if (monthButton == null) {
                break missingId;
            }

            missingName = "rlBtnPermanent";
            RelativeLayout permanentButton = rootView.findViewById(R.id.rlBtnPermanent);
            if (permanentButton == null) {
                break missingId;
            }

            missingName = "rlBtnYear";
            RelativeLayout yearButton = rootView.findViewById(R.id.rlBtnYear);
            if (yearButton == null) {
                break missingId;
            }

            missingName = "rlTopNav";
            RelativeLayout topNav = rootView.findViewById(R.id.rlTopNav);
            if (topNav == null) {
                break missingId;
            }

            missingName = "tvBillingMessage";
            CustomBoldTextView billingMessage = rootView.findViewById(R.id.tvBillingMessage);
            if (billingMessage == null) {
                break missingId;
            }

            missingName = "tvBtnContinue";
            CustomBoldTextView continueButton = rootView.findViewById(R.id.tvBtnContinue);
            if (continueButton == null) {
                break missingId;
            }

            missingName = "tvDiscordMonth";
            CustomBoldTextView monthDiscount = rootView.findViewById(R.id.tvDiscordMonth);
            if (monthDiscount == null) {
                break missingId;
            }

            missingName = "tvDiscordPermanent";
            CustomBoldTextView permanentDiscount = rootView.findViewById(R.id.tvDiscordPermanent);
            if (permanentDiscount == null) {
                break missingId;
            }

            missingName = "tvDiscordYear";
            CustomBoldTextView yearDiscount = rootView.findViewById(R.id.tvDiscordYear);
            if (yearDiscount == null) {
                break missingId;
            }

            missingName = "tvMonth";
            CustomBoldTextView monthText = rootView.findViewById(R.id.tvMonth);
            if (monthText == null) {
                break missingId;
            }

            missingName = "tvPermanent";
            CustomBoldTextView permanentText = rootView.findViewById(R.id.tvPermanent);
            if (permanentText == null) {
                break missingId;
            }

            missingName = "tvYear";
            CustomBoldTextView yearText = rootView.findViewById(R.id.tvYear);
            if (yearText == null) {
                break missingId;
            }

            // The root must be a RelativeLayout or this cast throws ClassCastException, even when
            // every child was found.
            return new ActivityBillingBinding((RelativeLayout) rootView, billingView, cancelButton,
                    monthBorder, permanentBorder, yearBorder, monthSelector, permanentSelector,
                    yearSelector, monthButton, permanentButton, yearButton, topNav, billingMessage,
                    continueButton, monthDiscount, permanentDiscount, yearDiscount, monthText,
                    permanentText, yearText);
        }
        // This runs only after a break. Example: if ivSelectorYear is absent, the message is
        // "Missing required view with ID: ivSelectorYear", and the seven views already found are
        // discarded.
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
