// Stand-in for the framework's SDK start-up step: nothing to start here.
package lib.core.init;

import android.content.Context;

public final class SdkInitializer {

    private SdkInitializer() {
    }

    public static void init(boolean debug, Context context) {
    }
}
