// Stand-in for the shared base Application class of the app's framework: a plain Application.
package base.app;

import android.app.Application;

public class BaseApplication extends Application {
}
