/*
 * Keeps two static lists under the class lock. activities is filled and emptied only by the
 * lifecycle callbacks that init registers, so it stays empty until init has run. launches grows
 * through record and its aliases and is capped. The finish methods only read activities and call
 * finish, and leave removal to the destroy callback.
 */
package com.calvinia.muscle.editor.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities in the order they were created (through the Application's
 * lifecycle callbacks, from init on) so that a screen can close everything above or beside
 * another one. It also records which editor screens were launched, newest last.
 */
public class ActivityHistory {
    /**
     * Cap on launches; once it is passed, the oldest record is dropped.
     */
    private static final int MAX_LAUNCHES = 20;
    private static final List<Activity> activities = new ArrayList<>();
    private static final List<Class<? extends Activity>> launches = new ArrayList<>();
    private static Application registered;

    public static synchronized void init(Application application) {
        // Once per Application: a new one (a restarted process) starts with no open activities.
        if (registered == application) {
            return;
        }
        registered = application;
        // Drops activities tracked for an earlier Application before tracking starts for the new
        // one.
        activities.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Lifecycle callbacks arrive on the main thread, so the lock is taken here as
                // well, keeping them in step with the static methods called from any thread.
                synchronized (ActivityHistory.class) {
                    activities.add(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (ActivityHistory.class) {
                    // Activity does not override equals, so this removes exactly this instance.
                    activities.remove(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Records that a screen of this class was launched. */
    public static synchronized void record(Class<? extends Activity> cls) {
        launches.add(cls);
        // The 21st record removes the entry at index 0, keeping the newest twenty in launch order.
        if (launches.size() > MAX_LAUNCHES) {
            launches.remove(0);
        }
    }

    public static void push(Class<? extends Activity> cls) {
        record(cls);
    }

    public static void add(Class<? extends Activity> cls) {
        record(cls);
    }

    /**
     * Finishes every open activity created after the newest one of class cls. When none of that
     * class is open, nothing is finished.
     */
    public static synchronized void finishUntil(Class<? extends Activity> cls) {
        int index = -1;
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Classes must match exactly, so an instance of a subclass of cls is not a match.
            if (activities.get(i).getClass() == cls) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        // Copies the tail first, because the destroy callback removes entries from activities and
        // would otherwise change the list being walked.
        for (Activity activity : new ArrayList<>(activities.subList(index + 1, activities.size()))) {
            // Activities that are already finishing are skipped, so finish is never requested
            // twice.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Finishes every open activity that is not of class cls. */
    public static synchronized void finishAllExcept(Class<? extends Activity> cls) {
        // Same copy-before-finish as in finishUntil; every instance of cls stays open, however
        // many there are.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() != cls && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
