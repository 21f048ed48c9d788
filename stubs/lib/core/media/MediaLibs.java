// Stand-in for the media framework's native loader: no native media libraries ship here, so it
// only keeps the context for later use.
package lib.core.media;

import android.content.Context;

public final class MediaLibs {
    private static Context context;

    private MediaLibs() {
    }

    public static synchronized void init(Context context) {
        MediaLibs.context = context.getApplicationContext();
    }
}
