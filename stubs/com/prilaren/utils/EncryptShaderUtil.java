// Stand-in for the utils library's loader of protected shader and image resources. Nothing is
// decoded here: files are read as they are stored, and a file that is not a plain image gives null.
package com.prilaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class EncryptShaderUtil {
    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    private EncryptShaderUtil() {
    }

    /** The image at a full file path, or null when it is missing or not a readable image. */
    public Bitmap getImageFromFullPath(String path) {
        if (path == null || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
