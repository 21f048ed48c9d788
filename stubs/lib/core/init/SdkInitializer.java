// Stand-in for the framework's SDK start-up step: records that start-up ran and in which mode.
package lib.core.init;

import android.content.Context;

public final class SdkInitializer {
    private static Context context;
    private static boolean debug;

    private SdkInitializer() {
    }

    public static synchronized void init(boolean debug, Context context) {
        SdkInitializer.debug = debug;
        SdkInitializer.context = context.getApplicationContext();
    }
}
