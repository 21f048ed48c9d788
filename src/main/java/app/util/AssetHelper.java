/*
 * Opens files in the app's assets as descriptors through the application context held by
 * AppContext.
 */
package app.util;

import android.content.res.AssetFileDescriptor;

import app.AppContext;

import java.io.IOException;

/**
 * Opens files packed in the app's assets.
 */
public final class AssetHelper {
    public static final AssetHelper INSTANCE = new AssetHelper();

    private AssetHelper() {
    }

    /**
     * The file must be stored uncompressed for a descriptor to exist.
     */
    public AssetFileDescriptor openFd(String path) throws IOException {
        // The caller owns the returned descriptor and must close it, as both readers of it in the
        // thumbnail code do.
        return AppContext.context.getAssets().openFd(path);
    }
}
