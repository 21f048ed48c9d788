/*
 * Decides from the process name whether this is the app's main process, and gives the answer to
 * the single callback before returning.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Application;
import android.os.Build;

import com.calvinia.muscle.editor.App;

/**
 * The first step of the app's start, run from App.onCreate once the context and storage are set:
 * it works out whether this is the app's main process and then calls back at once, on the calling
 * thread, so the libraries are set up before any screen opens.
 */
public class StartupHelper {

    public static void init(StartupCallback callback) {
        boolean mainProcess = true;
        // Application.getProcessName exists only from API 28; below that, or before App.appContext
        // is set, the process is taken as the main one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && App.appContext != null) {
            String name = Application.getProcessName();
            // A null name also counts as main, and any name other than the package name counts as
            // secondary.
            mainProcess = name == null || name.equals(App.appContext.getPackageName());
        }
        callback.onStartupDone(mainProcess);
    }

    public interface StartupCallback {
        /** mainProcess: false in a secondary process of the app. */
        void onStartupDone(boolean mainProcess);
    }
}
