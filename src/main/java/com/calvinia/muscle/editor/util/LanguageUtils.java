/*
 * Maps the app's language string resource to a numeric language ID. The IDs do not follow the
 * order of the cases, and any unlisted code gives -1.
 */
package com.calvinia.muscle.editor.util;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.R;

public class LanguageUtils {

    public static int getLanguageId() {
        switch (App.appContext.getString(R.string.language)) {
            case "en": return 1;
            case "cn": return 2;
            case "hk": return 3;
            case "tw": return 8;
            case "de": return 4;
            case "es": return 6;
            case "fr": return 9;
            case "it": return 11;
            case "jp": return 12;
            case "ko": return 7;
            case "pt": return 5;
            case "ru": return 10;
            default: return -1;
        }
    }
}
