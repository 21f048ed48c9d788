/*
 * Reports whether a path has the content scheme prefix; null gives false.
 */
package app.util;

public final class UriUtil {
    private UriUtil() {
    }

    public static boolean isContentUri(String path) {
        return path != null && path.startsWith("content://");
    }
}
