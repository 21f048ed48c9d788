/*
 * Drives the app's activities in a Robolectric test. launch builds each activity through its whole
 * start, records its controller so close can finish it later, and calls show, which prints the
 * screen's texts and saves a numbered picture. follow drains the intents the app has started and
 * launches each in turn; tap and start both end in follow. idle advances the main looper in 100 ms
 * steps with short real sleeps in between, so background threads get time between steps.
 */
package com.calvinia.muscle.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.activity.SplashActivity;
import com.calvinia.muscle.editor.config.BillingManager;

import sdk.common.billing.BillingHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's start under Robolectric as its host: the App of the manifest, then SplashActivity,
 * following each activity that the app starts, printing each screen reached with its visible
 * texts and saving a picture of it under target/screens.
 */
public final class AppHost {
    /**
     * Counts saved pictures across the whole process, giving names such as 01-SplashActivity.png
     * that sort in the order the screens were reached.
     */
    private static int shots;
    /**
     * Filled by launch and read by close, so close works only for an activity that launch started.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    private AppHost() {
    }

    /** Launches SplashActivity and follows the app until no further activity is started. */
    public static Activity start() {
        Activity splash = launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Runs 2000 ms of looper time before following what the splash started.
        idle(2000);
        return follow(splash);
    }

    /** Lets the main looper and background work run for the given time. */
    /** The billing stand-in and BillingManager live on between tests in this process: unpaid again. */
    public static void forgetPurchases() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BillingHelper.class, "owned")).clear();
        // Together with the map cleared above, this resets both pieces of purchase state by field
        // name through reflection, so each name must match the field as declared.
        ReflectionHelpers.setField(BillingManager.getInstance(), "vip", false);
    }

    public static void idle(long millis) {
        // A call for 2000 ms makes 20 steps. Any remainder rounds up to a whole step, so 150 ms
        // runs two steps, or 200 ms of looper time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // idleFor moves only the looper's clock, so a short real sleep lets background
                // threads make progress between steps.
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        // Runs whatever is due at the final clock time, including work posted during the last
        // sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts each activity that was asked for, in turn, and returns the last one reached. */
    public static Activity follow(Activity current) {
        idle(300);
        Intent next;
        // getNextStartedActivity removes each intent it returns. The loop therefore ends once
        // every started intent has been handled, including intents started by the activities
        // launched here.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                // Handed to another app (store page, share sheet, browser): printed, not followed.
                System.out.println("== outside the app: " + next);
                continue;
            }
            // current always ends as the last activity launched; if nothing was started, the
            // argument comes back unchanged.
            current = launch(next);
            idle(300);
        }
        return current;
    }

    /** Clicks a view of the activity's screen and follows what it starts. */
    public static Activity tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + viewId + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        return follow(activity);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // The intent must name a component; follow skips the ones that don't before calling
            // here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            controllers.put(activity, controller);
            show(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's pause, stop and destroy of a finishing screen, as a device runs them after finish(). */
    public static void close(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** Prints the screen's name and visible texts, with the shown dialog's, and saves a picture. */
    public static List<String> show(Activity activity) {
        // Lets layout and posted work settle before the texts are read.
        idle(100);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // Only the latest dialog is examined, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.add("[dialog " + dialog.getClass().getSimpleName() + "]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("   texts: " + texts);
        savePicture(activity.getClass().getSimpleName(), root);
        return texts;
    }

    private static void collectTexts(View view, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group skips its
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void savePicture(String name, View root) {
        // A view that was never laid out has no size to draw.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file.getPath());
        } catch (Exception | LinkageError e) {
            System.out.println("   picture: not drawn (" + e + ")");
        }
    }
}
