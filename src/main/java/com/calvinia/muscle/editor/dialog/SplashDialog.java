/*
 * Builds the splash at runtime from the app's own icon and label, with a white root over a black
 * full-screen theme. show posts a timeout to the main looper. The timeout and a tap both lead to
 * finish, where a flag makes only the first one count.
 */
package com.calvinia.muscle.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinia.muscle.editor.util.ScreenUtils;

/**
 * The first-run splash: the app's icon and name on white. It tells the listener onStart when
 * shown and onFinish once, after SHOW_MS or at a tap, whichever comes first, then closes.
 * There is no layout file for it, so the views are built here.
 */
public class SplashDialog extends Dialog {
    private static final long SHOW_MS = 1500L;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread, where dismiss and the
     * listener are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SplashDialogListener listener;
    private boolean finished;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
        ApplicationInfo info = context.getApplicationInfo();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
        int size = ScreenUtils.dpToPx(88);
        root.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setText(info.loadLabel(context.getPackageManager()));
        name.setTextColor(Color.BLACK);
        name.setTextSize(22);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        // A tap ends the splash early by the same path the timeout takes.
        root.setOnClickListener(v -> finish());
        setContentView(root);
    }

    public void setListener(SplashDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // onStart runs after the window is shown and before the timeout is posted.
        if (listener != null) {
            listener.onStart();
        }
        handler.postDelayed(this::finish, SHOW_MS);
    }

    private void finish() {
        // Whichever of the tap and the timeout comes second returns here. The flag is never reset,
        // so onFinish runs at most once for each instance.
        if (finished) {
            return;
        }
        finished = true;
        // After a tap, this removes the pending timeout so no delayed call stays queued.
        handler.removeCallbacksAndMessages(null);
        // The dialog is dismissed only if still showing, but onFinish runs even when something
        // else already closed it.
        if (isShowing()) {
            dismiss();
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    public interface SplashDialogListener {
        void onStart();

        void onFinish();
    }
}
