package com.calvinia.muscle.editor.jobs;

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
import com.calvinia.muscle.editor.model.EditStep;
import com.calvinia.muscle.editor.model.SegmentPool;
import com.calvinia.muscle.editor.video.player.EditPreview;
import com.calvinia.muscle.editor.video.player.VideoPlayer;
import com.calvinia.muscle.editor.view.AdjustSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import sdk.common.billing.BillingHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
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

    @Test
    public void autoBeautyBody() throws IOException {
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
        editsWithUndoRedo(28, "Body", "Skin");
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
        assertTrue("Pro tip", AppHost.show(edit).contains("PRO"));
        tap(edit.findViewById(R.id.ivBtnUndo));
        assertFalse("undone in the panel", AppHost.show(edit).contains("PRO"));
        tap(edit.findViewById(R.id.ivBtnRedo));
        assertTrue("redone", AppHost.show(edit).contains("PRO"));

        tap(findDone(edit.getWindow().getDecorView()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull("the panel stays open", field(edit, "activePanel"));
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
            float x = x0 + (x1 - x0) * Math.min(i, 10) / 10;
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x1, y, 0));
        AppHost.idle(2000);
        System.out.println("seeked to " + player.getCurrentTimeUs() + " us");
        VideoCropTest.waitFor(() -> player.getCurrentTimeUs() > 0);
        assertTrue(player.getCurrentTimeUs() > 0 && player.getCurrentTimeUs() <= 3_000_000L);
    }

    @Test
    public void exportAtTheChosenResolutionShowsTheHostsStallsAsTheFailureTipAndEndsInAFile() throws IOException {
        EditActivity edit = reachEditor();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        tap(edit.findViewById(R.id.rlVideoRate));
        View resolution = edit.findViewById(R.id.seekBarHD);
        VideoCropTest.drag(resolution, resolution.getWidth() * 0.4f, 0);
        assertEquals("720P", VideoCropTest.text(edit, R.id.tvVideoRate));
        tap(edit.findViewById(R.id.tvBtnSave));

        Intent[] next = new Intent[1];
        VideoCropTest.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next[0].getComponent() != null, 60_000);
        AppHost.show(edit);
        // The host's codec draws no frame onto the player's surface: each frame the recorder waits
        // for in vain is reported as a stall, which shows the app's export-failure tip.
        boolean failureTip = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) failureTip |= d instanceof SaveFailDialog;
        assertTrue("the export-failure tip", failureTip);

        Activity preview = AppHost.follow(edit);
        assertTrue(preview instanceof SavePreviewActivity);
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
        editsWithUndoRedo(7, "Adjust");
    }

    /** Opens the panel by its menus, changes its control, taps Done, then undo and redo. */
    private static void editsWithUndoRedo(int editType, String... menus) throws IOException {
        EditActivity edit = reachEditor();
        openPanel(edit, menus);
        changeControl(edit);
        tap(findDone(edit.getWindow().getDecorView()));
        AppHost.show(edit);
        assertNull("the panel closed", field(edit, "activePanel"));
        EditStep step = edit.peekStep(editType);
        assertNotNull("the edit holds the change", step);

        tap(edit.findViewById(R.id.ivBtnUndo));
        assertNull("undo", edit.peekStep(editType));
        tap(edit.findViewById(R.id.ivBtnRedo));
        assertSame("redo", step, edit.peekStep(editType));
    }

    /** From the app's start to the video editor, with a 3 s video kept whole. */
    static EditActivity reachEditor() throws IOException {
        Activity crop = VideoCropTest.reachCrop("clip.mp4", 3_000_000L);
        Activity edit = VideoCropTest.next(crop);
        assertTrue(edit instanceof EditActivity);
        VideoCropTest.waitFor(() -> ((EditActivity) edit).getSeekBarController() != null);
        AppHost.idle(500);
        return (EditActivity) edit;
    }

    static void openPanel(Activity edit, String... menus) {
        for (int i = 0; i < menus.length; i++) {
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
            Thread.sleep(850);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        AppHost.idle(1200);
    }

    static boolean hasText(View v, String text) {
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
        return bar != null && bar.isShown() ? bar : null;
    }

    static View find(View v, Class<?> type) {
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
        drawsThePanelsEdit(edit, () -> preview.getSkinRenderer().getDrawnEdit(), pool::getSkinEditInfo);

        openPanel(edit, "Body", "Auto");
        RecyclerView modes = edit.findViewById(R.id.rv_beauty_body_menus);
        tap(modes.findViewHolderForAdapterPosition(1).itemView);    // a body mode at its strength
        drawsThePanelsEdit(edit, () -> first(preview.getBodyEditor().getDrawnEdits()),
                () -> pool.getBeautyBodySegmentList().get(0).editInfo);
    }

    /**
     * With the panel's change made, its stage draws the panel's edit (the segment at the frame's
     * time), nothing while the preview is held, and, once Done has kept the edit, nothing after undo.
     */
    private static void drawsThePanelsEdit(EditActivity edit, Supplier<Object> drawn, Supplier<Object> segment) {
        VideoCropTest.waitFor(() -> drawn.get() != null);
        assertNotNull("the change switches the stage on", drawn.get());
        assertSame("which draws the panel's segment", segment.get(), drawn.get());

        View contrast = edit.findViewById(R.id.ivBtnContrast);
        long t = SystemClock.uptimeMillis();
        contrast.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        VideoCropTest.waitFor(() -> drawn.get() == null);
        assertNull("the held preview shows the unedited frame", drawn.get());
        contrast.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        VideoCropTest.waitFor(() -> drawn.get() != null);
        assertNotNull("and the edit again once let go", drawn.get());

        tap(findDone(edit.getWindow().getDecorView()));
        assertNull("Done closes the panel", field(edit, "activePanel"));
        assertNotNull("and keeps the edit", drawn.get());
        tap(edit.findViewById(R.id.ivBtnUndo));
        VideoCropTest.waitFor(() -> drawn.get() == null);
        assertNull("undo switches it off", drawn.get());
    }

    private static Object first(List<?> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
