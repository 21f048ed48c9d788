// Stand-in for the utils library's second file helper class; the copy is FileUtil's.
package com.prilaren.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean copyFile(File src, File dst) {
        return FileUtil.copyFile(src, dst);
    }
}
