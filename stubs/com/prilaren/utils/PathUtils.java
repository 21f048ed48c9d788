// Stand-in for the utils library's path helpers.
package com.prilaren.utils;

public final class PathUtils {
    private PathUtils() {
    }

    /** The last path segment, e.g. "/a/b/pose.mp4" gives "pose.mp4"; null stays null. */
    public static String getFileName(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
