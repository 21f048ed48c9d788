// Stand-in for the ad SDK: no ad network here, so init only records the configuration it was given.
package lib.core;

import android.content.Context;

public final class AdSdk {
    private static Context context;
    private static AdConfig config;

    private AdSdk() {
    }

    public static synchronized void init(Context context, AdConfig config) {
        AdSdk.context = context.getApplicationContext();
        AdSdk.config = config;
    }
}
