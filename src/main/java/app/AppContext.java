/*
 * Exposes one static Context, copied from App.appContext when this class is first initialised;
 * later changes there are not seen.
 */
package app;

import android.content.Context;

import com.calvinia.muscle.editor.App;

/**
 * The application context for the app.* libraries; it is the one App sets up in onCreate, read
 * when this class is first used.
 */
public final class AppContext {
    public static final Context context = App.appContext;

    private AppContext() {
    }
}
