/*
 * View binding for the image filter panel layout. inflate creates the layout with a parent and
 * passes it to bind. bind finds eight required children by id and wraps them with the
 * ConstraintLayout root in final fields. The first missing id stops the lookups, and a
 * NullPointerException names it.
 */
package com.calvinia.muscle.editor.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.calvinia.muscle.editor.R;

public final class PanelEditImageFilterBinding implements ViewBinding {
    /**
     * This is the root returned by getRoot, which must be a ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    /**
     * This container is bound from btn_filter_none, and its icon is the separate noneFilterIcon
     * field.
     */
    public final RelativeLayout noneFilterButton;

    public final ConstraintLayout filterLayout;

    public final ConstraintLayout filterPanel;

    public final ImageView cancelButton;

    public final ImageView doneButton;

    public final ImageView noneFilterIcon;

    /**
     * There are two lists: filterList is bound from rv_filter and filterTabList from
     * rv_filter_tab.
     */
    public final RecyclerView filterList;

    public final RecyclerView filterTabList;

    /**
     * This constructor is private; instances come only from bind after every lookup has succeeded.
     */
    private PanelEditImageFilterBinding(ConstraintLayout rootView,
            RelativeLayout noneFilterButton, ConstraintLayout filterLayout,
            ConstraintLayout filterPanel, ImageView cancelButton, ImageView doneButton,
            ImageView noneFilterIcon, RecyclerView filterList, RecyclerView filterTabList) {
        this.rootView = rootView;
        this.noneFilterButton = noneFilterButton;
        this.filterLayout = filterLayout;
        this.filterPanel = filterPanel;
        this.cancelButton = cancelButton;
        this.doneButton = doneButton;
        this.noneFilterIcon = noneFilterIcon;
        this.filterList = filterList;
        this.filterTabList = filterTabList;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static PanelEditImageFilterBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is inflated unattached and added by hand afterwards, so attachToParent true
        // with a null parent throws in addView.
        View root = inflater.inflate(R.layout.panel_edit_image_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets missingName before its lookup to the id in camelCase, for example
     * "btnFilterNone" for btn_filter_none. A break therefore reports the id that failed.
     */
    public static PanelEditImageFilterBinding bind(View rootView) {
        // Name of the first required view that is missing from the layout
        String missingName;
        // Breaking out of the labelled block bypasses the return and reaches the throw.
        missingId: {
            missingName = "btnFilterNone";
            RelativeLayout noneFilterButton = rootView.findViewById(R.id.btn_filter_none);
            if (noneFilterButton == null) {
                break missingId;
            }

            missingName = "clFilter";
            ConstraintLayout filterLayout = rootView.findViewById(R.id.cl_filter);
            if (filterLayout == null) {
                break missingId;
            }

            missingName = "clFilterPanel";
            ConstraintLayout filterPanel = rootView.findViewById(R.id.cl_filter_panel);
            if (filterPanel == null) {
                break missingId;
            }

            // The cancel and done buttons here come from iv_btn_cancel and iv_btn_done.
            missingName = "ivBtnCancel";
            ImageView cancelButton = rootView.findViewById(R.id.iv_btn_cancel);
            if (cancelButton == null) {
                break missingId;
            }

            missingName = "ivBtnDone";
            ImageView doneButton = rootView.findViewById(R.id.iv_btn_done);
            if (doneButton == null) {
                break missingId;
            }

            missingName = "ivFilterNone";
            ImageView noneFilterIcon = rootView.findViewById(R.id.iv_filter_none);
            if (noneFilterIcon == null) {
                break missingId;
            }

            missingName = "rvFilter";
            RecyclerView filterList = rootView.findViewById(R.id.rv_filter);
            if (filterList == null) {
                break missingId;
            }

            missingName = "rvFilterTab";
            RecyclerView filterTabList = rootView.findViewById(R.id.rv_filter_tab);
            if (filterTabList == null) {
                break missingId;
            }

            // If the root is not a ConstraintLayout, this cast throws ClassCastException even when
            // all the children exist.
            return new PanelEditImageFilterBinding((ConstraintLayout) rootView, noneFilterButton,
                    filterLayout, filterPanel, cancelButton, doneButton, noneFilterIcon, filterList,
                    filterTabList);
        }
        // This is reached only by a break. Example: if rv_filter_tab is missing, the message ends
        // with "rvFilterTab" and the seven views found before it are dropped.
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
