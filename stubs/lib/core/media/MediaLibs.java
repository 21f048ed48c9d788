// Stand-in for the media framework's native loader: no native media libraries ship here, so it
// does nothing.
package lib.core.media;

import android.content.Context;

public final class MediaLibs {

    private MediaLibs() {
    }

    public static void init(Context context) {
    }
}
