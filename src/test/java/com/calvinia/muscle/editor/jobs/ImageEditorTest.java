/*
 * Robolectric tests open the photo editor from home through the album. They drive the Adjust panel
 * with undo and redo, the body-detection tip and saving, then check the save preview's buttons and
 * the rate dialog. setUp installs device media and writes a 600×800 photo before each test. Tests
 * that save register free storage first, while the storage-error test registers none. Helpers tap
 * with a wall-clock pause for the button throttle, drag the seek bar, and search the view tree for
 * the shown seek bar or a menu cell by its text.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.config.MediaFiles;
import com.calvinia.muscle.editor.dialog.RateDialog;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The photo editor from the app's start, an edit undone and redone, and saving to the
 * gallery with the save preview's buttons. The preview is GL, which the host runs as no-ops: the
 * saved pixels come from a GL readback (GlUtil.readBitmap) and are blank here; sizes and files are
 * the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    /** Main-menu position of "Adjust" (Body, Face, Filter, Adjust; the main menu shows icons only). */
    private static final int ADJUST = 3;

    /**
     * Runs before every test, so each test can pick me.jpg in the album.
     */
    @Before
    public void setUp() throws Exception {
        DeviceMedia.install();
        DeviceMedia.writePhoto("me.jpg", 600, 800);
    }

    private static void deviceHasFreeStorage() {
        // Registers 1 << 20 (1,048,576) blocks with 1 << 19 (524,288) free and available, so half
        // the storage reads as free. Without this call the app sees no free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void anEditIsUndoneRedoneAcrossPanelsAndSavedAtThePhotosSize() throws Exception {
        deviceHasFreeStorage();
        Activity editor = openEditor();
        // The edit size is kept so that the saved file's dimensions can be compared with it after
        // saving.
        ImageEditMedia media = editor.getIntent().getParcelableExtra("editMedia");
        View undo = editor.findViewById(R.id.ivBtnUndo);
        View redo = editor.findViewById(R.id.ivBtnRedo);

        // Holding the compare button shows the original while pressed.
        View compare = editor.findViewById(R.id.ivBtnContrast);
        // A press with no release must leave the button pressed, and the release must clear it.
        touch(compare, MotionEvent.ACTION_DOWN);
        assertTrue(compare.isPressed());
        touch(compare, MotionEvent.ACTION_UP);
        assertFalse(compare.isPressed());

        tapItem(editor.findViewById(R.id.rvMainMenus), ADJUST);
        // Searches the whole window for the seek bar that is shown now. Returns null if the Adjust
        // panel did not open.
        AdjustSeekBar bar = shownSeekBar(editor.getWindow().getDecorView());
        int before = bar.getProgress();
        // Drags to 95% of the bar's width; for a 1000 px bar the finger ends at x = 950.
        drag(bar, 0.95f);
        int changed = bar.getProgress();
        assertTrue(changed != before && undo.isEnabled());
        tap(undo);
        // Undo inside the panel puts the bar back to the exact earlier progress, and redo restores
        // the dragged value.
        assertEquals(before, bar.getProgress());
        assertTrue(redo.isEnabled());
        tap(redo);
        assertEquals(changed, bar.getProgress());

        tap(editor.findViewById(R.id.iv_btn_done));
        assertFalse("the panel closes", bar.isShown());
        assertTrue(editor.findViewById(R.id.ivBtnSave).isShown());
        // Back on the editor, undo and redo step through the panels' rounds.
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        tap(undo);
        // The whole panel round counts as one step: one undo disables undo, and one redo brings it
        // back.
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        tap(redo);
        assertTrue(undo.isEnabled() && !redo.isEnabled());

        tap(editor.findViewById(R.id.ivBtnSave));
        AppHost.idle(3000);
        Activity preview = AppHost.follow(editor);
        assertTrue(preview instanceof SavePreviewActivity);
        File saved = new File(preview.getIntent().getStringExtra("path"));
        // The saved file must sit directly in the app's DCIM folder.
        assertEquals(new File(MediaFiles.dcimDir), saved.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image header, so the size is checked without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(media.editWidth, bounds.outWidth);
        assertEquals(media.editHeight, bounds.outHeight);
        ViewGroup shown = preview.findViewById(R.id.rlContain);
        assertTrue("the preview shows the saved image", shown.getChildAt(0) instanceof ImageView);
    }

    /**
     * No deviceHasFreeStorage call: the storage check fails when Done is tapped.
     */
    @Test
    public void withNoFreeStorageConfirmingAnEditShowsTheStorageErrorAndKeepsThePanel() throws Exception {
        Activity editor = openEditor();
        tapItem(editor.findViewById(R.id.rvMainMenus), ADJUST);
        AdjustSeekBar bar = shownSeekBar(editor.getWindow().getDecorView());
        drag(bar, 0.95f);
        tap(editor.findViewById(R.id.iv_btn_done));
        assertEquals(editor.getString(R.string.image_save_storage_error), ShadowToast.getTextOfLatestToast());
        // The panel stays open, so the edit is not lost when the save fails.
        assertTrue(bar.isShown());
    }

    @Test
    public void aBodyFeatureRunsBodyDetectionAndWhenNobodyIsFoundOffersToDetectInABox() throws Exception {
        Activity editor = openEditor();
        // The cell is found by its visible label "Slim", so it does not depend on its position in
        // the sub-menu.
        tap(find(editor.findViewById(R.id.rvSubMenus), "Slim"));
        String noBody = editor.getString(R.string.no_body_tip);
        // The detectors are stand-ins that find nobody in the picture.
        assertTrue(AlbumImportTest.texts(editor.getWindow().getDecorView()).contains(noBody));
        View detectAgain = editor.getWindow().getDecorView().findViewById(R.id.tvBtnDetect);
        // The tip offers a "detect again" button that must be visible on screen.
        assertTrue(detectAgain.isShown());
        tap(detectAgain);
        // Detecting again still finds nobody, and the tip stays.
        assertTrue(AlbumImportTest.texts(editor.getWindow().getDecorView()).contains(noBody));
    }

    @Test
    public void theSavePreviewsButtonsShareGoHomeOrOnAndAskForProToRemoveTheWatermark() throws Exception {
        deviceHasFreeStorage();
        Activity editor = openEditor();
        tap(editor.findViewById(R.id.ivBtnSave));
        AppHost.idle(3000);
        Activity preview = AppHost.follow(editor);
        assertTrue(preview instanceof SavePreviewActivity);
        // Without Pro the preview offers to remove the watermark.
        assertTrue(preview.findViewById(R.id.tvBtnRemoveWaterMask).isShown());

        preview.findViewById(R.id.rlBtnShare).performClick();
        // The general share goes through the system chooser.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // Instagram is not installed: the app says so; WhatsApp is, and gets the picture.
        preview.findViewById(R.id.rlBtnIns).performClick();
        assertEquals("Unable to find application to perform this action", ShadowToast.getTextOfLatestToast());
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        // Registers an activity in the WhatsApp package that accepts an image send, so the app's
        // package-targeted intent now resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        preview.findViewById(R.id.rlBtnWhatsapp).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The picture travels as an EXTRA_STREAM.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.tvBtnRemoveWaterMask).performClick();
        assertTrue(AppHost.follow(preview) instanceof BillingActivity);

        preview.findViewById(R.id.ivBtnBack).performClick();
        // Back only finishes the preview. The editor below it stays open.
        assertTrue("back returns to the editor", preview.isFinishing());

        // The first preview is finishing, so a new one is started from a copy of its intent for
        // each remaining button.
        Activity next = AppHost.follow(launchPreviewAgain(preview));
        assertTrue("next opens the album for another photo", AppHost.tap(next, R.id.rlBtnNext) instanceof AlbumActivity);
        Activity home = launchPreviewAgain(preview);
        assertTrue(AppHost.tap(home, R.id.ivBtnHome) instanceof MainActivity);
    }

    private static Activity launchPreviewAgain(Activity preview) {
        // The copy keeps the original intent's extras, such as the saved path.
        return AppHost.launch(new Intent(preview.getIntent()));
    }

    private static Activity openEditor() {
        // Starts from the home screen and taps enhance body, which opens the album; picking me.jpg
        // there opens the editor.
        Activity editor = DeviceMedia.pick(AppHost.tap(AppHost.start(), R.id.rlBtnEnhanceBody), "me.jpg");
        assertTrue(editor instanceof ImageEditActivity);
        return editor;
    }

    /**
     * Taps like a user: the app's buttons drop taps that come within 200-500 ms of the last one
     * (ActionThrottle reads the wall clock), so each tap waits that long first.
     */
    private static void tap(View view) throws InterruptedException {
        // 550 ms is above the 500 ms upper bound of the throttle window.
        Thread.sleep(550);
        view.performClick();
        // Gives the click's work 1.5 s of looper time before the next step.
        AppHost.idle(1500);
    }

    private static void tapItem(RecyclerView list, int position) throws InterruptedException {
        // Throws if the position has no bound view holder.
        tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static View find(View view, String text) {
        // Matches the exact text of a TextView, then climbs to the RecyclerView's direct child so
        // the click lands on the whole cell. The text must sit inside a RecyclerView.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            View cell = view;
            while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
            return cell;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // One event at the view's center, whose downTime equals its eventTime.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static void drag(View bar, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down at the bar's center, one move to the target fraction of the width and up at the
        // same spot. The 500 ms idle lets the progress and undo state update.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
        AppHost.idle(500);
    }

    private static AdjustSeekBar shownSeekBar(View view) {
        // Depth-first in child order, and only a bar that is actually shown counts. Hidden bars in
        // other panels are skipped.
        if (view instanceof AdjustSeekBar && view.isShown()) return (AdjustSeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdjustSeekBar found = shownSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theSecondAndFifthSaveAskForARatingLaterClosesItAndRateOpensTheStorePage() throws Exception {
        // The app's stores outlive a test in this JVM: the other tests' saves are forgotten, as for a new user.
        MMKV.mmkvWithID("user_data").putInt("save_work_time", 0).putBoolean("user_rate_us", false);
        deviceHasFreeStorage();
        Activity editor = openEditor();
        for (int save = 1; save <= 5; save++) {
            // Clears the record of earlier dialogs, so getLatestDialog sees only what this save
            // opened; it is null when none opened.
            ShadowDialog.reset();
            tap(editor.findViewById(R.id.ivBtnSave));
            AppHost.idle(3000);
            Activity preview = AppHost.follow(editor);
            assertTrue(preview instanceof SavePreviewActivity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The first argument is true only on saves 2 and 5, so every other save must show no
            // visible RateDialog.
            assertEquals("rate dialog on save " + save, save == 2 || save == 5, dialog instanceof RateDialog && dialog.isShowing());
            if (save == 2) {
                dialog.findViewById(R.id.tvLater).performClick();
                assertFalse("later closes it", dialog.isShowing());
                // Later only dismisses the dialog; it starts no activity.
                assertEquals("and opens nothing", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            } else if (save == 5) {
                dialog.findViewById(R.id.tvRateUs).performClick();
                assertFalse("rate closes it", dialog.isShowing());
                Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals("and opens the store page", "market://details?id=" + preview.getPackageName(), store.getDataString());
            }
            // Goes back to the same editor, so the next round saves from it again.
            tap(preview.findViewById(R.id.ivBtnBack));
            assertTrue("back returns to the editor", preview.isFinishing());
        }
    }
}
