/*
 * Shows toasts from any thread by posting the work to the main thread through ThreadUtils. One
 * Toast, built by SafeToast with empty text, is created lazily and reused. Each new message
 * replaces the text and duration of that same toast.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.widget.Toast;

import com.calvinia.muscle.editor.App;

import support.widget.toast.safe.SafeToast;

public class ToastUtils {
    private static Toast toast;
    private static final Context context = App.appContext;

    public static Toast createToast() {
        return SafeToast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static void show(final int resId) {
        show(resId, Toast.LENGTH_SHORT);
    }

    public static void show(final int resId, final int duration) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created here, on the main thread, the first time any show runs; later calls
                    // reuse it.
                    if (toast == null) {
                        toast = createToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(resId);
                    toast.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void show(final CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(final CharSequence text, final int duration) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = createToast();
                    }
                    toast.setDuration(duration);
                    toast.setText(text);
                    toast.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
