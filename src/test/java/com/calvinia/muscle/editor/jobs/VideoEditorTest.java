/*
 * Robolectric tests of the video editor, reached through VideoCropTest's crop screen with a clip
 * that test generates. editsWithUndoRedo chains openPanel, changeControl and the panel's Done
 * button. It then checks that EditActivity.peekStep holds a step for the edit type, that undo
 * clears it, and that redo brings back the same object. Private fields such as activePanel and
 * player are read by reflection through field. drawsThePanelsEdit checks that the preview's render
 * stages draw each panel's segment. The Muxed shadow, enabled by one test's Config, records muxer
 * tracks and sample times in static collections that nothing here clears.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.dialog.SaveFailDialog;
import com.calvinia.muscle.editor.facedata.DetectCache;
import com.calvinia.muscle.editor.facedata.DetectDataStore;
import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.shape.ColorPickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowStatFs;

import sdk.common.billing.BillingHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The video editor, reached from the app's start with a short video that the test makes: each
 * panel opens from the editor's menus, a change of its control is kept as an edit step on Done,
 * and the editor's undo and redo buttons step it back and forth.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoCropTest.Samples.class, qualifiers = "w411dp-h891dp")
public class VideoEditorTest {

    @After
    public void forgetPurchases() {
        // Runs after every test, so the purchase recorded in the pipeline test comes before the
        // next test's Pro checks.
        AppHost.forgetPurchases();
    }

    @Test
    public void autoBeautyBody() throws IOException {
        // Each number is the edit type that the panel's step is stored under, as peekStep reads
        // it; the strings are the menu texts tapped in order.
        editsWithUndoRedo(40, "Body", "Auto");
    }

    @Test
    public void height() throws IOException {
        editsWithUndoRedo(37, "Body", "Height");
    }

    @Test
    public void waist() throws IOException {
        editsWithUndoRedo(3, "Body", "Slim");
    }

    @Test
    public void belly() throws IOException {
        editsWithUndoRedo(23, "Body", "Belly");
    }

    @Test
    public void muscle() throws IOException {
        editsWithUndoRedo(12, "Body", "Muscle");
    }

    @Test
    public void hip() throws IOException {
        editsWithUndoRedo(13, "Body", "Hip");
    }

    @Test
    public void legs() throws IOException {
        editsWithUndoRedo(5, "Body", "Legs");
    }

    @Test
    public void skin() throws IOException {
        // A single editor is used throughout: first the usual commit, undo and redo, then the same
        // panel is opened again to test the colour picker.
        EditActivity edit = reachEditor();
        editsWithUndoRedo(edit, 28, "Body", "Skin");
        openPanel(edit, "Body", "Skin");
        RecyclerView colors = edit.findViewById(R.id.rv_skin_colors);
        tap(colors.findViewHolderForAdapterPosition(1).itemView);   // the colour picker
        View picker = find(edit.getWindow().getDecorView(), ColorPickerView.class);
        assertNotNull("the picker shows", picker);
        // The finger goes down at the picker's centre and moves 20 px right and 10 px down; the up
        // comes as a separate event, so visibility can be checked both during the drag and after
        // it.
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 20, y + 10, 0));
        AppHost.idle(300);
        assertTrue("it stays while the finger drags it", picker.isShown());
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 20, y + 10, 0));
        AppHost.idle(300);
        assertFalse("and closes once the finger lifts", picker.isShown());
    }

    @Test
    public void beauty() throws IOException {
        editsWithUndoRedo(2, "Face", "Retouch");
    }

    @Test
    public void touchUpsOneKeyIsProSoDoneOpensBillingForANonVipUser() throws IOException {
        EditActivity edit = reachEditor();
        openPanel(edit, "Face", "Touch up");
        changeControl(edit);                     // One-key drives every part, the Pro ones too
        // The check is on whether PRO appears in what AppHost.show returns for the editor after
        // the change.
        assertTrue("Pro tip", AppHost.show(edit).contains("PRO"));
        tap(edit.findViewById(R.id.ivBtnUndo));
        assertFalse("undone in the panel", AppHost.show(edit).contains("PRO"));
        tap(edit.findViewById(R.id.ivBtnRedo));
        assertTrue("redone", AppHost.show(edit).contains("PRO"));

        tap(findDone(edit.getWindow().getDecorView()));
        // getNextStartedActivity removes the intent it returns, so a later check in the same test
        // does not see this billing start again.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull("the panel stays open", field(edit, "activePanel"));
        // With the Pro edit refused, no step exists under type 10.
        assertNull("nothing kept", edit.peekStep(10));
    }

    @Test
    public void scrollingTheTimelineSeeksThePlayer() throws IOException {
        EditActivity edit = reachEditor();
        VideoPlayer player = (VideoPlayer) field(edit, "player");
        assertEquals(0L, player.getCurrentTimeUs());
        View timeline = edit.findViewById(R.id.scrollView);
        // a slow drag of the strip to the left, held still before the finger lifts (no fling)
        float y = timeline.getHeight() / 2f, x0 = timeline.getWidth() * 0.6f, x1 = timeline.getWidth() * 0.45f;
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 15; i++) {
            // Math.min caps the fraction at 10/10, so the moves reach x1 at i = 10. Moves 11 to 15
            // repeat x1, 100 ms apart, which leaves no speed at the lift.
            float x = x0 + (x1 - x0) * Math.min(i, 10) / 10;
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up comes 100 ms after the last move, at t + 1600.
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x1, y, 0));
        AppHost.idle(2000);
        VideoCropTest.waitFor(() -> player.getCurrentTimeUs() > 0);
        // 3_000_000 µs is the 3 s length of the default clip, so the seek must land within it.
        assertTrue(player.getCurrentTimeUs() > 0 && player.getCurrentTimeUs() <= 3_000_000L);
    }

    /** A 1 s clip at 5 fps with sound: the recorder goes at the clip's rate and carries its sound. */
    @Test
    @Config(shadows = Muxed.class)
    public void exportAtTheChosenResolutionShowsTheHostsStallsAsTheFailureTipAndEndsInAFile() throws IOException {
        EditActivity edit = reachEditor(1_000_000L, 5, true);
        // ShadowStatFs takes a total, a free and an available block count: 1 << 20 blocks in all,
        // with 1 << 19 free and available. Export needs this free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        tap(edit.findViewById(R.id.rlVideoRate));
        View resolution = edit.findViewById(R.id.seekBarHD);
        VideoCropTest.drag(resolution, resolution.getWidth() * 0.4f, 0);
        // The drag along the resolution bar must have picked 720P, as its label shows.
        assertEquals("720P", VideoCropTest.text(edit, R.id.tvVideoRate));
        tap(edit.findViewById(R.id.tvBtnSave));

        Intent[] next = new Intent[1];
        // peekNextStartedActivity leaves the intent queued for AppHost.follow below. The
        // one-element array lets the lambda hand the intent out, and the wait allows up to 60_000.
        VideoCropTest.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next[0].getComponent() != null, 60_000);
        AppHost.show(edit);
        // The host's codec draws no frame onto the player's surface: each frame the recorder waits
        // for in vain is reported as a stall, which shows the app's export-failure tip.
        boolean failureTip = false;
        // The flag is set if any dialog shown so far is a SaveFailDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) failureTip |= d instanceof SaveFailDialog;
        assertTrue("the export-failure tip", failureTip);
        // The recorder is prepared and paced with one rate (ExportHelper's frameRate): the clip's.
        assertEquals("the file's video track at the clip's rate", 5, Muxed.track("video/").get("frame-rate"));
        Map<String, Object> sound = Muxed.track("audio/");
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, sound.get("mime"));
        assertEquals(48000, sound.get("sample-rate"));
        assertEquals(2, sound.get("channel-count"));
        List<Long> times = new java.util.ArrayList<>();
        // Expected times start at 0 and step by 1_000_000 / AUDIO_RATE µs, in integer division, up
        // to but not including 1 s.
        for (long t = 0; t < 1_000_000L; t += 1_000_000L / VideoCropTest.AUDIO_RATE) times.add(t);
        // sound.get("track") is the same "muxer/track" key that nativeWriteSampleData files times
        // under, so this compares the audio track's own sample times.
        assertEquals("the clip's audio samples at their times", times, Muxed.TIMES.get(sound.get("track")));

        Activity preview = AppHost.follow(edit);
        assertTrue(preview instanceof SavePreviewActivity);
        // The preview screen gets the exported file's path and size through its intent extras.
        File file = new File(preview.getIntent().getStringExtra("path"));
        assertTrue("the exported file", file.isFile());
        assertEquals(640, preview.getIntent().getIntExtra("width", 0));
        assertEquals(360, preview.getIntent().getIntExtra("height", 0));
    }

    @Test
    public void faceReshape() throws IOException {
        editsWithUndoRedo(1, "Face", "Reshape");
    }

    @Test
    public void filter() throws IOException {
        editsWithUndoRedo(6, "Filter");
    }

    @Test
    public void tone() throws IOException {
        EditActivity edit = reachEditor();
        editsWithUndoRedo(edit, 7, "Adjust");
        // Keeps the committed step so the identity check below can compare against it.
        EditStep step = edit.peekStep(7);
        openPanel(edit, "Adjust");
        tap(findDone(edit.getWindow().getDecorView()));
        // assertSame proves Done with no change left the existing step in place and did not
        // replace it.
        assertSame("Done with no change keeps the step", step, edit.peekStep(7));
        tap(edit.findViewById(R.id.ivBtnUndo));
        assertNull("and one undo removes the edit", edit.peekStep(7));
    }

    @Test
    public void leavingTheEditorByBackWithNoEditOrThroughTheDiscardQuestionReleasesIt() throws IOException {
        EditActivity edit = reachEditor();
        tap(edit.findViewById(R.id.ivBtnBack));
        // With no edit, back finishes the editor without a question.
        assertTrue("no edit: back leaves at once", edit.isFinishing());
        AppHost.close(edit);
        assertTrue(edit.isReleased());
        // Moves on from the finished editor before a fresh one is reached for the second case.
        AppHost.follow(edit);

        edit = reachEditor();
        openPanel(edit, "Adjust");
        changeControl(edit);
        tap(findDone(edit.getWindow().getDecorView()));
        tap(edit.findViewById(R.id.ivBtnBack));
        assertTrue("the discard question", AppHost.show(edit).contains(edit.getString(R.string.are_you_sure_to_discard_all_change)));
        assertFalse(edit.isFinishing());
        // OK in the latest dialog confirms the discard and finishes the editor.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvBtnOk));
        assertTrue(edit.isFinishing());
        AppHost.close(edit);
        assertTrue(edit.isReleased());
    }

    /** Opens the panel by its menus, changes its control, taps Done, then undo and redo. */
    private static void editsWithUndoRedo(int editType, String... menus) throws IOException {
        // Each call reaches a new editor, so these single-panel tests start with no earlier steps.
        editsWithUndoRedo(reachEditor(), editType, menus);
    }

    private static void editsWithUndoRedo(EditActivity edit, int editType, String... menus) {
        openPanel(edit, menus);
        changeControl(edit);
        tap(findDone(edit.getWindow().getDecorView()));
        AppHost.show(edit);
        // activePanel is read by reflection; null means no panel is open.
        assertNull("the panel closed", field(edit, "activePanel"));
        EditStep step = edit.peekStep(editType);
        assertNotNull("the edit holds the change", step);

        tap(edit.findViewById(R.id.ivBtnUndo));
        assertNull("undo", edit.peekStep(editType));
        tap(edit.findViewById(R.id.ivBtnRedo));
        // assertSame proves redo brings back the same step object, not a new one.
        assertSame("redo", step, edit.peekStep(editType));
    }

    /** From the app's start to the video editor, with a 3 s video kept whole. */
    static EditActivity reachEditor() throws IOException {
        // 3_000_000 µs is a 3 s clip at VideoCropTest's frame rate, without sound.
        return reachEditor(3_000_000L, VideoCropTest.FPS, false);
    }

    /** The same, with a video of the given length and frame rate, with sound or without. */
    static EditActivity reachEditor(long durationUs, int fps, boolean sound) throws IOException {
        Activity crop = VideoCropTest.reachCrop("clip.mp4", durationUs, fps, sound);
        Activity edit = VideoCropTest.next(crop);
        assertTrue(edit instanceof EditActivity);
        // The editor counts as ready once its seek bar controller exists; the idle then lets
        // layout settle.
        VideoCropTest.waitFor(() -> ((EditActivity) edit).getSeekBarController() != null);
        AppHost.idle(500);
        return (EditActivity) edit;
    }

    static void openPanel(Activity edit, String... menus) {
        for (int i = 0; i < menus.length; i++) {
            // Only the last name of two or more goes to the sub-menu: ("Body", "Skin") taps Body
            // in rvMainMenus and Skin in rvSubMenus, while a single name such as "Filter" taps
            // only the main menu.
            boolean sub = menus.length > 1 && i == menus.length - 1;
            assertTrue("menu " + menus[i], tapMenu(edit.findViewById(sub ? R.id.rvSubMenus : R.id.rvMainMenus), menus[i]));
        }
        assertNotNull("a panel opened", field(edit, "activePanel"));
        AppHost.show(edit);
    }

    /** Drags the panel's slider; a panel that shows none first gets its second option picked. */
    static void changeControl(Activity edit) {
        View root = edit.getWindow().getDecorView();
        if (findBar(root) == null) {
            // A panel with no shown slider gets option position 1 in the first shown RecyclerView
            // of its container. The slider is then looked up again, and if there is still none,
            // nothing is dragged.
            RecyclerView options = (RecyclerView) find(((EditActivity) edit).getPanelContainer(), RecyclerView.class);
            assertNotNull("the panel has options", options);
            tap(options.findViewHolderForAdapterPosition(1).itemView);
        }
        View bar = findBar(root);
        if (bar != null) {
            VideoCropTest.drag(bar, bar.getWidth() / 2f, bar.getWidth() * 0.85f);
        }
    }

    static boolean tapMenu(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view before its holder is fetched; the holder can
            // still be null and is then skipped. Returns false if no item has the text.
            list.scrollToPosition(i);
            AppHost.idle(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && hasText(holder.itemView, name)) {
                tap(holder.itemView);
                return true;
            }
        }
        return false;
    }

    /** A user's tap, after a pause longer than the editor's tap throttles. */
    static void tap(View view) {
        try {
            // 850 ms of real time passes before every click. An interruption fails the test as an
            // AssertionError.
            Thread.sleep(850);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        AppHost.idle(1200);
    }

    static boolean hasText(View v, String text) {
        // Unlike FacePanelsTest's find, this ignores visibility: any TextView in the item whose
        // whole text matches counts.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static View findBar(View v) {
        View bar = find(v, AdjustSeekBar.class);
        // Returns null unless the slider found is shown.
        return bar != null && bar.isShown() ? bar : null;
    }

    static View find(View v, Class<?> type) {
        // A depth-first search in child order, returning the first shown view of the type.
        if (type.isInstance(v) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The open panel's Done button (ids ending in _done). */
    static View findDone(View v) {
        // Only ids whose resource entry name ends in "_done" match. For example, iv_btn_done
        // matches, but a camel-case name such as ivBtnDone does not. The view must also be shown.
        if (v.getId() != View.NO_ID && v.isShown() && v.getResources().getResourceEntryName(v.getId()).endsWith("_done")) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findDone(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses.
            // Any reflection failure becomes an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void beautifyTouchUpSkinAndBodyBeautifyReachTheirPipelineStages() throws IOException {
        EditActivity edit = reachEditor();
        // Touch up's parts and every skin colour are Pro: a paid user keeps them on Done.
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        AppHost.idle(500);
        EditPreview preview = (EditPreview) ((VideoPlayer) field(edit, "player")).getPreview();
        SegmentPool pool = SegmentPool.getInstance();

        openPanel(edit, "Face", "Retouch");
        changeControl(edit);
        // first returns null for an empty list, so waitFor can poll until the filter draws
        // something.
        drawsThePanelsEdit(edit, () -> first(preview.getBeautyFilter().getDrawnEdits()),
                () -> pool.getBeautySegmentList().get(0).editInfo);

        openPanel(edit, "Face", "Touch up");
        changeControl(edit);
        drawsThePanelsEdit(edit, () -> first(preview.getStereoFilter().getDrawnEdits()),
                () -> pool.getStereoSegmentList().get(0).editInfo);

        openPanel(edit, "Body", "Skin");
        RecyclerView colors = edit.findViewById(R.id.rv_skin_colors);
        tap(colors.findViewHolderForAdapterPosition(3).itemView);   // the first preset colour
        changeControl(edit);                                        // and its strength
        // The skin stage exposes a single drawn edit, compared with the pool's skin edit info.
        drawsThePanelsEdit(edit, () -> preview.getSkinRenderer().getDrawnEdit(), pool::getSkinEditInfo);

        openPanel(edit, "Body", "Auto");
        RecyclerView modes = edit.findViewById(R.id.rv_beauty_body_menus);
        // Position 1 of the body modes picks a mode, which applies an edit without a slider drag.
        tap(modes.findViewHolderForAdapterPosition(1).itemView);    // a body mode at its strength
        drawsThePanelsEdit(edit, () -> first(preview.getBodyEditor().getDrawnEdits()),
                () -> pool.getBeautyBodySegmentList().get(0).editInfo);
    }

    /**
     * With the panel's change made, its stage draws the panel's edit (the segment at the frame's
     * time), nothing while the preview is held, and, once Done has kept the edit, nothing after undo.
     */
    private static void drawsThePanelsEdit(EditActivity edit, Supplier<Object> drawn, Supplier<Object> segment) {
        // Waits until the stage draws, then checks it draws exactly the object held by the panel's
        // segment.
        VideoCropTest.waitFor(() -> drawn.get() != null);
        assertNotNull("the change switches the stage on", drawn.get());
        assertSame("which draws the panel's segment", segment.get(), drawn.get());

        View contrast = edit.findViewById(R.id.ivBtnContrast);
        long t = SystemClock.uptimeMillis();
        // A down at (1, 1) inside the contrast button, with no up yet, holds the preview. The up
        // 500 ms later releases it.
        contrast.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        VideoCropTest.waitFor(() -> drawn.get() == null);
        assertNull("the held preview shows the unedited frame", drawn.get());
        contrast.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        VideoCropTest.waitFor(() -> drawn.get() != null);
        assertNotNull("and the edit again once let go", drawn.get());

        tap(findDone(edit.getWindow().getDecorView()));
        assertNull("Done closes the panel", field(edit, "activePanel"));
        // After Done, the stage still draws; only the undo below turns it off.
        assertNotNull("and keeps the edit", drawn.get());
        tap(edit.findViewById(R.id.ivBtnUndo));
        VideoCropTest.waitFor(() -> drawn.get() == null);
        assertNull("undo switches it off", drawn.get());
    }

    private static Object first(List<?> list) {
        // Returns null for an empty list.
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    public void bodyPanelsOpenedAfterMuscleKeepTheirChange() throws IOException {
        EditActivity edit = reachEditor();
        // All five panels are used on one editor in turn, so each later panel must keep its own
        // step after earlier ones were committed, undone and redone.
        editsWithUndoRedo(edit, 12, "Body", "Muscle");
        editsWithUndoRedo(edit, 23, "Body", "Belly");
        editsWithUndoRedo(edit, 13, "Body", "Hip");
        editsWithUndoRedo(edit, 5, "Body", "Legs");
        editsWithUndoRedo(edit, 37, "Body", "Height");
    }

    /**
     * What the detection stages find for a video is written to its cache as they find it (the
     * host's detectors find nothing, so the test puts the stages' results as they do), and the
     * cache's load for the same video, as the editor starts it, gives them back.
     */
    @Test
    public void detectionResultsAreCachedAndLoadBackForTheSameVideo() throws IOException {
        EditActivity edit = reachEditor();
        // the cache's load as the editor opens this video (the detection of an editor from an
        // earlier test of this class, never closed under the host, may hold the shared manager)
        DetectCache.load(edit.getMedia().editUri, true, (available, cachedFaces, cachedBodies, cachedSegments) -> {
        });
        DetectDataStore store = DetectDataStore.getInstance();
        // 1 + 4 + 106 * 2 = 217 floats. Only points[0] and points[7] are non-zero, so the round
        // trip can be compared exactly.
        float[] points = new float[1 + 4 + 106 * 2];
        points[0] = 1;
        points[7] = 0.5f;
        // The face, body and segment go under distinct keys 5, 6 and 7, so each map's lookup below
        // tests its own entry.
        store.getFaces().put(5L, new FaceLandmarks(points));
        BodyLandmarks body = new BodyLandmarks(new float[1 + 34]);
        body.locked = true;
        store.getBodies().put(6L, body);
        ModelInfo segment = new ModelInfo();
        segment.name = "segment";
        segment.points = new float[]{0.25f, 0.75f};
        segment.normals = new float[0];
        store.getHumanSegments().put(7L, segment);

        Map<Long, FaceLandmarks> faces = new HashMap<>();
        Map<Long, BodyLandmarks> bodies = new HashMap<>();
        Map<Long, ModelInfo> segments = new HashMap<>();
        // The callback copies the cached maps only when available is true; otherwise the maps stay
        // empty and waitFor below times out.
        DetectCache.load(edit.getMedia().editUri, true, (available, cachedFaces, cachedBodies, cachedSegments) -> {
            if (available) {
                faces.putAll(cachedFaces);
                bodies.putAll(cachedBodies);
                segments.putAll(cachedSegments);
            }
        });
        VideoCropTest.waitFor(() -> !faces.isEmpty());
        // A tolerance of 0 demands exact float equality after the round trip.
        assertArrayEquals(points, faces.get(5L).getData(), 0f);
        assertTrue(bodies.get(6L).locked);
        assertEquals("segment", segments.get(7L).name);
        assertArrayEquals(segment.points, segments.get(7L).points, 0f);
    }

    /**
     * The host's MediaMuxer (Robolectric's, which writes the samples' bytes into the file), noting
     * each track's format and the times of the samples written to it.
     */
    @Implements(MediaMuxer.class)
    public static class Muxed extends ShadowMediaMuxer {
        /**
         * A CopyOnWriteArrayList and a ConcurrentHashMap let muxer calls from other threads add
         * entries while the test reads them. Both are static and never cleared here, so entries
         * from earlier exports in the same run stay.
         */
        static final List<Map<String, Object>> TRACKS = new java.util.concurrent.CopyOnWriteArrayList<>();
        static final Map<Object, List<Long>> TIMES = new java.util.concurrent.ConcurrentHashMap<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // The Robolectric implementation runs first and supplies the track index. The key is
            // the muxer handle and the index joined by "/", so handle 42 with track 1 gives
            // "42/1".
            int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
            Map<String, Object> format = new HashMap<>();
            for (int i = 0; i < keys.length; i++) format.put(keys[i], values[i]);
            format.put("track", muxer + "/" + track);
            TRACKS.add(format);
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            // The sample is written first, then its time is appended under the same "muxer/track"
            // key.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
            TIMES.computeIfAbsent(muxer + "/" + track, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(timeUs);
        }

        /** The format of the last track added whose mime starts so. */
        static Map<String, Object> track(String mime) {
            Map<String, Object> found = null;
            for (Map<String, Object> format : TRACKS) {
                // No break: a later match overwrites an earlier one, so the last added track of
                // that kind wins.
                if (String.valueOf(format.get("mime")).startsWith(mime)) found = format;
            }
            assertNotNull("a track of " + mime + " in the file", found);
            return found;
        }
    }
}
