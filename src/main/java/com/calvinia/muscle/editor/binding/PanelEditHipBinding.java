/*
 * View binding for the panel_edit_hip layout. inflate creates the layout with a parent and passes
 * it to bind. bind looks up six required children by id and throws a NullPointerException naming
 * the first one missing. Only the inflate overload that takes a parent exists.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.prilaren.album.view.SmartRecyclerView;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.view.CustomBoldTextView;

public final class PanelEditHipBinding implements ViewBinding {
    /**
     * This is the root returned by getRoot; bind casts the inflated view to ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * This is bound from id cl_arms_panel inside this hip layout.
     */
    public final ConstraintLayout armsPanel;

    public final ImageView cancelButton;

    public final ImageView doneButton;

    public final ImageView tutorialButton;

    /**
     * This is the panel's menu list, bound from rv_hip_menus as a SmartRecyclerView.
     */
    public final SmartRecyclerView menuList;

    public final CustomBoldTextView titleText;

    /**
     * This constructor is private and called only once all six lookups have returned non-null.
     */
    private PanelEditHipBinding(ConstraintLayout rootView, ConstraintLayout armsPanel,
            ImageView cancelButton, ImageView doneButton, ImageView tutorialButton,
            SmartRecyclerView menuList, CustomBoldTextView titleText) {
        this.rootView = rootView;
        this.armsPanel = armsPanel;
        this.cancelButton = cancelButton;
        this.doneButton = doneButton;
        this.tutorialButton = tutorialButton;
        this.menuList = menuList;
        this.titleText = titleText;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PanelEditHipBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached and added manually when asked, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.panel_edit_hip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * missingName is set before each lookup to the camelCase form of the id, so the exception
     * reports the exact failing id, for example "ivHipDone" for iv_hip_done.
     */
    public static PanelEditHipBinding bind(View rootView) {
        // Name of the first required view that is missing from the layout
        String missingName;
        // A break from this labelled block skips the return and lands on the throw.
        missingId: {
            missingName = "clArmsPanel";
            ConstraintLayout armsPanel = rootView.findViewById(R.id.cl_arms_panel);
            if (armsPanel == null) {
                break missingId;
            }

            missingName = "ivHipCancel";
            ImageView cancelButton = rootView.findViewById(R.id.iv_hip_cancel);
            if (cancelButton == null) {
                break missingId;
            }

            missingName = "ivHipDone";
            ImageView doneButton = rootView.findViewById(R.id.iv_hip_done);
            if (doneButton == null) {
                break missingId;
            }

            missingName = "ivHipTutorial";
            ImageView tutorialButton = rootView.findViewById(R.id.iv_hip_tutorial);
            if (tutorialButton == null) {
                break missingId;
            }

            missingName = "rvHipMenus";
            SmartRecyclerView menuList = rootView.findViewById(R.id.rv_hip_menus);
            if (menuList == null) {
                break missingId;
            }

            missingName = "tvHipTitle";
            CustomBoldTextView titleText = rootView.findViewById(R.id.tv_hip_title);
            if (titleText == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout makes this cast throw ClassCastException.
            return new PanelEditHipBinding((ConstraintLayout) rootView, armsPanel, cancelButton,
                    doneButton, tutorialButton, menuList, titleText);
        }
        // This is reached only by a break. Example: with rv_hip_menus absent, the message ends
        // with "rvHipMenus".
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
