/*
 * Returns def when str is null, otherwise str itself, even if empty.
 */
package com.calvinia.muscle.editor.util;

public class StringUtils {
    public static String orDefault(String str, String def) {
        if (str == null) {
            return def;
        }
        return str;
    }
}
