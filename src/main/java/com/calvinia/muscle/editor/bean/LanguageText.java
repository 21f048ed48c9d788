/*
 * Gives the bean classes one place that reads the app language and chooses localized config text.
 */
package com.calvinia.muscle.editor.bean;

import android.text.TextUtils;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.R;

import java.util.Map;

/**
 * Picks the text for the app's language (the code in R.string.language, such as "cn" or "de")
 * from a config's localized names, falling back to the default text.
 */
final class LanguageText {
    private LanguageText() {
    }

    static String language() {
        // Any runtime failure while reading the resource yields "en" instead of an exception.
        try {
            return App.appContext.getString(R.string.language);
        } catch (RuntimeException e) {
            return "en";
        }
    }

    static String pick(Map<String, String> localized, String fallback) {
        if (localized != null) {
            String text = localized.get(language());
            // An empty string counts as missing: a map holding "de" mapped to "" still returns the
            // fallback when the language is German.
            if (!TextUtils.isEmpty(text)) return text;
        }
        return fallback;
    }
}
