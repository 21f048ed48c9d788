/*
 * Runs the app's real start twice in one test. The first start must show SplashDialog, reach
 * MainActivity with its home controls shown, and finish the background setup. The second start
 * must reach MainActivity with no dialog at all. NATIVE graphics mode gives AppHost real drawing
 * for its screen pictures.
 */
package com.calvinia.muscle.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.config.ConfigManager;
import com.calvinia.muscle.editor.dialog.SplashDialog;

import org.opencv.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import sdk.common.billing.BillingHelper;

/** The start: App, SplashActivity with its first-run dialog, then the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void aNewUserIsLedFromTheSplashToTheHomeScreenAndASecondStartSkipsTheDialog() {
        // Robolectric creates the application before the test body runs, so its onCreate has
        // already happened here.
        assertNotNull("App.onCreate ran", App.appContext);
        Activity home = AppHost.start();
        // The dialog is checked by type only, not by whether it is still showing.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue("first run shows the splash dialog", first instanceof SplashDialog);
        assertTrue(home instanceof MainActivity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivBtnPro).getVisibility());
        for (int id : new int[]{R.id.rlBtnImportVideo, R.id.rlBtnEnhanceBody, R.id.rlBtnRetouchSelfie, R.id.ivBtnSetting, R.id.displayView}) {
            assertTrue(home.findViewById(id).isShown());
        }
        // What the start leaves behind: the library setup ran (OpenCV's natives load there), the
        // configs are loaded and billing is connected (both on the setup's background thread).
        for (int i = 0; i < 50 && !BillingHelper.getInstance().isServiceAvailable(); i++) AppHost.idle(100);
        assertTrue("library setup done", Core.getNumberOfCPUs() > 0);
        assertNotNull("configs loaded", ConfigManager.getLocalVersion());
        assertTrue("billing connected", BillingHelper.getInstance().isServiceAvailable());

        // Without this reset, the latest dialog would still be the first start's SplashDialog, and
        // the null check below would fail.
        ShadowDialog.reset();
        Activity again = AppHost.start();
        assertTrue(again instanceof MainActivity);
        assertTrue("a second start shows no splash dialog", ShadowDialog.getLatestDialog() == null);
    }
}
