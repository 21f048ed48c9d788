/*
 * Hosts a single tutorial card in a full-screen translucent dialog, borrowing TutorialAdapter's
 * view holder so the card is inflated and bound by that adapter. setTutorial rebuilds the card and
 * may be called again while the dialog shows, and showDialog shows it only once. The dismiss
 * listener set in the constructor is the one place that reports a close, whichever way the dialog
 * ended.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvinia.muscle.editor.adapter.TutorialAdapter;
import com.calvinia.muscle.editor.bean.TutorialBean;

/**
 * Shows one tutorial card (item_tutorial, bound by TutorialAdapter) over a dimmed background.
 * A tap on the card reports it to the item listener; a tap beside it or the back key closes the
 * dialog, and every close is reported to the close listener.
 */
public class TutorialDialog extends Dialog {
    private final FrameLayout root;
    /**
     * Read by the dismiss listener, so onClose receives the tutorial set last, or null.
     */
    private TutorialBean tutorial;
    private OnItemClickListener itemClickListener;
    private OnCloseListener closeListener;

    public TutorialDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        root = new FrameLayout(context);
        root.setBackgroundColor(0x99000000);
        // The root fills the screen, so a tap on the dim area dismisses the dialog. The card has
        // its own click listener, so taps on the card do not reach here.
        root.setOnClickListener(v -> dismiss());
        setContentView(root);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(d -> {
            if (closeListener != null) {
                closeListener.onClose(tutorial);
            }
        });
    }

    public void setTutorial(TutorialBean tutorial) {
        this.tutorial = tutorial;
        // Drops the previous card. With null the dialog shows only the dim background.
        root.removeAllViews();
        if (tutorial == null) {
            return;
        }
        TutorialAdapter.TutorialViewHolder holder = (TutorialAdapter.TutorialViewHolder)
                new TutorialAdapter().onCreateViewHolder(root, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(holder.itemView, lp);
        holder.bind(tutorial);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(tutorial, 0);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public void showDialog() {
        if (!isShowing()) {
            show();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TutorialBean item, int position);
    }

    public interface OnCloseListener {
        void onClose(TutorialBean tutorial);
    }
}
