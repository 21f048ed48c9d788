// Stand-in for the ad SDK: no ad network here, so init does nothing.
package lib.core;

import android.content.Context;

public final class AdSdk {

    private AdSdk() {
    }

    public static void init(Context context, AdConfig config) {
    }
}
