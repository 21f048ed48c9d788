/*
 * Reads the app's version name through the package manager, using the application context.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calvinia.muscle.editor.App;

public class AppUtils {

    /**
     * The versionName of this package from the package manager, or "" when it cannot be read.
     */
    public static String getVersionName() {
        // App.appContext must already be set, so this cannot run before the application has
        // initialised it.
        Context context = App.appContext;
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing versionName is turned into an empty string, just like a lookup failure, so
            // callers never get null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
