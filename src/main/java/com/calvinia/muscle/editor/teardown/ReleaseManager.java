/*
 * Starts and stops a set of four native-resource releasers as a singleton: start creates them, and
 * stop hands the current set to a background thread that releases them in a fixed order. Calling
 * start twice, or stop twice, without the other in between does nothing because of the active
 * flag.
 */
package com.calvinia.muscle.editor.teardown;

import com.calvinia.muscle.editor.bitmap.BackgroundExecutor;
import com.calvinia.muscle.editor.teardown.modules.FlagReleaser;
import com.calvinia.muscle.editor.teardown.modules.IrisReleaser;
import com.calvinia.muscle.editor.teardown.modules.StaticReleaser;
import com.calvinia.muscle.editor.teardown.modules.VnnReleaser;
import com.calvinia.muscle.editor.util.DebugLog;

public class ReleaseManager {
    private FlagReleaser flagReleaser;
    private IrisReleaser irisReleaser;
    private VnnReleaser vnnReleaser;
    private StaticReleaser staticReleaser;
    private volatile boolean active = false;

    private static class SingletonHolder {
        private static final ReleaseManager instance = new ReleaseManager();
    }

    public static ReleaseManager getInstance() { return SingletonHolder.instance; }

    private ReleaseManager() {
    }

    public void start() {
        if (active) {
            return;
        }
        active = true;

        flagReleaser = new FlagReleaser();
        irisReleaser = new IrisReleaser();
        vnnReleaser = new VnnReleaser();
        staticReleaser = new StaticReleaser();
    }

    public void stop() {
        if (!active) {
            return;
        }
        active = false;

        // Copied to locals and the fields cleared before the background task runs, so a later
        // start can create a fresh set while the old one is still being released.
        FlagReleaser tmpFlag = flagReleaser;
        IrisReleaser tmpIris = irisReleaser;
        VnnReleaser tmpVnn = vnnReleaser;
        StaticReleaser tmpStatic = staticReleaser;

        flagReleaser = null;
        irisReleaser = null;
        vnnReleaser = null;
        staticReleaser = null;

        BackgroundExecutor.execute(() -> {
            // One try covers all four calls, so an exception from one releaser skips those after
            // it; the error is only logged.
            try {
                tmpFlag.release();
                tmpIris.release();
                tmpVnn.release();
                tmpStatic.release();
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        });
    }
}
