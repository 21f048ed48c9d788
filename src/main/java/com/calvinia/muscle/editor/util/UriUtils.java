/*
 * Classifies a string as a content or file URI by a case-sensitive scheme prefix; null or empty
 * input yields false.
 */
package com.calvinia.muscle.editor.util;

import android.text.TextUtils;

public class UriUtils {

    public static boolean isContentOrFileUri(String uriOrPath) {
        boolean is;
        if (TextUtils.isEmpty(uriOrPath)) {
            is = false;
        } else if(uriOrPath.startsWith("content:") || uriOrPath.startsWith("file:")) {
            is = true;
        } else {
            is = false;
        }
        return is;
    }
}
