/*
 * Drives the photo editor under Robolectric the way a user would: openEditor puts a photo in the
 * device's media, starts the app and picks that photo, and each test then taps list items, drags
 * the shown AdjustSeekBar and presses undo, redo, done and cancel. After each step the test reads
 * RoundPool's round lists through filter, tone, stickers and tattooBlend to check what the edit
 * holds. The view helpers search only shown views, because several panels share ids. Undo and redo
 * wait a real-time pause first so the app does not drop the press as a double tap.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.config.BillingManager;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundFilterInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.model.image.RoundToneInfo;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ProView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import sdk.common.billing.BillingHelper;

/**
 * The photo editor's look panels, each from the app's start on a photo the test puts in
 * the device's Pictures: Filter (menu 5), Adjust/tone (6), the Abs and Pectorals stickers (1001,
 * 1002) and Tattoo (20). Each tap changes what the round holds, and the editor's undo and redo
 * buttons step that change back and forth; Pro items lead a non-VIP user to the Pro screen.
 * A phone-sized screen, so the preview keeps room above the panels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class LookPanelsTest {

    /**
     * Runs after every test, so the purchase that the VIP test records is cleared before the tests
     * that expect a non-VIP user.
     */
    @After
    public void forgetPurchases() {
        AppHost.forgetPurchases();
    }

    @Test
    public void filterPanelAppliesAFilterThatStepsBackAndForthAndAProFilterAsksForPro() throws Exception {
        Activity editor = openEditor();
        tapItem(editor.findViewById(R.id.rvMainMenus), "Filter");
        tapItem(shown(editor, R.id.rv_filter), "Warm");
        // filter() formats the last filter round as name@progress, so a freshly tapped Warm reads
        // at progress 0.8.
        assertEquals("warm@0.8", filter());

        // The drag goes from the bar's middle to 30% of its width; the resulting progress depends
        // on the bar's scale, so the test only checks that it is still Warm and no longer 0.8.
        drag(shownOf(editor, AdjustSeekBar.class), 0.3f);
        String weaker = filter();
        assertTrue(weaker, weaker.startsWith("warm@") && !weaker.equals("warm@0.8"));
        // While the panel is open, undo and redo step only the progress between 0.8 and the
        // dragged value; the filter itself stays.
        undo(editor);
        assertEquals("warm@0.8", filter());
        redo(editor);
        assertEquals(weaker, filter());

        // After done, the whole panel's work is one step of the editor: undo empties the filter
        // round list, and redo brings back the dragged value.
        confirm(editor);
        undo(editor);
        assertTrue("the editor's undo takes the filter away", RoundPool.getInstance().getFilterRoundList().isEmpty());
        redo(editor);
        assertEquals(weaker, filter());

        tapItem(editor.findViewById(R.id.rvMainMenus), "Filter");
        // Mono is a Pro filter for this non-VIP user: it is applied at 1.0 and the Pro tip shows,
        // but done leads to BillingActivity.
        tapItem(shown(editor, R.id.rv_filter), "Mono");
        assertEquals("mono@1.0", filter());
        assertTrue("the Pro tip shows", ((ProView) editor.findViewById(R.id.proView)).isPopupShowing());
        shown(editor, R.id.iv_btn_done).performClick();
        assertTrue("done asks for Pro", AppHost.follow(editor) instanceof BillingActivity);
    }

    @Test
    public void tonePanelDragChangesTheToneAndUndoRedoStepIt() throws Exception {
        Activity editor = openEditor();
        tapItem(editor.findViewById(R.id.rvMainMenus), "Adjust");
        // tone() requires exactly one tone round and copies its map into a TreeMap, so the
        // snapshot does not follow later edits and equality compares key by key.
        Map<Integer, Float> before = tone();
        drag(shownOf(editor, AdjustSeekBar.class), 0.9f);
        Map<Integer, Float> after = tone();
        assertNotEquals(before, after);
        undo(editor);
        assertEquals(before, tone());
        redo(editor);
        assertEquals(after, tone());

        // Same pattern as the filter: once confirmed, a single editor undo removes the whole tone
        // round, and redo restores the dragged values.
        confirm(editor);
        undo(editor);
        assertTrue("the editor's undo takes the tone away", RoundPool.getInstance().getToneRoundList().isEmpty());
        redo(editor);
        assertEquals(after, tone());
    }

    @Test
    public void absAndPectoralsStickersAreDownloadedAddedAndUndoneForAVipUser() throws Exception {
        // The purchase is recorded before the app starts, so the editor opens for a VIP user; Abs
        // and Pectorals open their sticker panels only then, as the last test shows.
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        Activity editor = openEditor();
        assertTrue(BillingManager.getInstance().isVip());
        tapItem(editor.findViewById(R.id.rvSubMenus), "Abs");
        tapItem(shown(editor, R.id.rvStickerMenus), "Abs 1");
        // stickers() lists item names across all rounds, so "[abs1]" means exactly one sticker
        // item in the whole list.
        assertEquals("[abs1]", stickers(RoundPool.getInstance().getAbsEditRoundList()));
        undo(editor);
        assertEquals("[]", stickers(RoundPool.getInstance().getAbsEditRoundList()));
        redo(editor);
        assertEquals("[abs1]", stickers(RoundPool.getInstance().getAbsEditRoundList()));

        confirm(editor);
        undo(editor);
        assertEquals("the editor's undo takes the abs away", "[]", stickers(RoundPool.getInstance().getAbsEditRoundList()));
        redo(editor);
        assertEquals("[abs1]", stickers(RoundPool.getInstance().getAbsEditRoundList()));

        tapItem(editor.findViewById(R.id.rvSubMenus), "Pectorals");
        tapItem(shown(editor, R.id.rvStickerMenus), "Pecs 1");
        assertEquals("[pecs1]", stickers(RoundPool.getInstance().getPectoralsEditRoundList()));
        // Cancel without done: the Pectorals sticker added in this panel must be dropped once the
        // panel has had a second to close.
        shown(editor, R.id.ivBtnCancel).performClick();
        AppHost.idle(1000);
        assertEquals("cancel drops the panel's edit", "[]", stickers(RoundPool.getInstance().getPectoralsEditRoundList()));
    }

    @Test
    public void tattooPanelAddsATattooWhoseBlendStepsBackAndForthAndAProTattooAsksForPro() throws Exception {
        Activity editor = openEditor();
        tapItem(editor.findViewById(R.id.rvSubMenus), "Tattoo");
        tapItem(shown(editor, R.id.rvStickerMenus), "Tattoo 1");
        assertEquals("[tattoo1]", stickers(RoundPool.getInstance().getTattooEditRoundList()));
        // tattooBlend reads the first item of the first tattoo round; dragging to 20% of the bar
        // must move it by more than 0.01.
        float blend = tattooBlend();
        drag(shownOf(editor, AdjustSeekBar.class), 0.2f);
        float lighter = tattooBlend();
        assertNotEquals(blend, lighter, 0.01f);
        undo(editor);
        assertEquals(blend, tattooBlend(), 0.001f);
        redo(editor);
        assertEquals(lighter, tattooBlend(), 0.001f);

        // As with the other panels, done turns the panel's work into one editor step, which undo
        // removes entirely.
        confirm(editor);
        undo(editor);
        assertEquals("the editor's undo takes the tattoo away", "[]", stickers(RoundPool.getInstance().getTattooEditRoundList()));
        redo(editor);
        assertEquals(lighter, tattooBlend(), 0.001f);

        tapItem(editor.findViewById(R.id.rvSubMenus), "Tattoo");
        // Tattoo 2 is a Pro item: for this non-VIP user the tap opens BillingActivity and adds
        // nothing, so the confirmed tattoo1 stays the only sticker.
        tapItem(shown(editor, R.id.rvStickerMenus), "Tattoo 2");
        assertTrue("a Pro tattoo opens the Pro screen", AppHost.follow(editor) instanceof BillingActivity);
        assertEquals("[tattoo1]", stickers(RoundPool.getInstance().getTattooEditRoundList()));
    }

    @Test
    public void aNonVipUserTappingAbsOrPectoralsIsShownTheProScreen() throws Exception {
        Activity editor = openEditor();
        // Both sub-menus must lead straight to BillingActivity, and neither may leave a sticker
        // round behind.
        for (String menu : new String[]{"Abs", "Pectorals"}) {
            tapItem(editor.findViewById(R.id.rvSubMenus), menu);
            assertTrue(menu, AppHost.follow(editor) instanceof BillingActivity);
        }
        assertTrue("no sticker panel opened", RoundPool.getInstance().getAbsEditRoundList().isEmpty()
                && RoundPool.getInstance().getPectoralsEditRoundList().isEmpty());
    }

    // ---------------------------------------------------------------- the app, as a user drives it

    private static Activity openEditor() throws Exception {
        // Writes a 600 x 800 photo named me.jpg for the album to list and for the test to pick by
        // name.
        DeviceMedia.install();
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        // A device with free storage: a panel's done saves its result before it closes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Activity home = AppHost.start();
        // The home screen's body button opens the album; the pause keeps the next tap from
        // counting as a double tap.
        Activity album = AppHost.tap(home, R.id.rlBtnEnhanceBody);
        pause();
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        // Two seconds of idle let the editor load the photo before the first tap.
        AppHost.idle(2000);
        return editor;
    }

    /** Taps the item of a list that shows the text, scrolling the list as a finger would. */
    private static void tapItem(RecyclerView list, String text) {
        View found = findText(list, text);
        // Up to 100 rounds: each scrolls to position i while i is within the adapter's count, so
        // off-screen items come into view one by one; past the last position a round only idles,
        // which gives slow loading time.
        for (int i = 0; found == null && i < 100; i++) {
            if (i < list.getAdapter().getItemCount()) list.scrollToPosition(i);
            AppHost.idle(100);
            found = findText(list, text);
        }
        assertNotNull("the list shows " + text, found);
        while (found.getParent() != list) found = (View) found.getParent();
        found.performClick();
        AppHost.idle(2000);
    }

    /** Drags the bar's thumb from its middle to the given fraction of its width. */
    private static void drag(View bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down at the middle, a move 50 ms later and an up at 100 ms, both at the target; e.g. on
        // a 600 px bar with fraction 0.3 the thumb goes from x 300 to x 180.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
        AppHost.idle(500);
    }

    /** Taps the open panel's done button; the panel saves its step and the main menus come back. */
    private static void confirm(Activity editor) {
        View done = null;
        // Panels name their done button either iv_btn_done or ivBtnDone; shown throws
        // AssertionError for an id with no shown view, and the catch swallows it, so done keeps
        // whichever id is shown (the later id if both are).
        for (int id : new int[]{R.id.iv_btn_done, R.id.ivBtnDone}) {
            try {
                done = shown(editor, id);
            } catch (AssertionError ignored) {
            }
        }
        done.performClick();
        AppHost.idle(3000);
        // rvMainMenus being shown again is the proof that the panel closed and the editor's own
        // menus are back.
        assertTrue("the panel closed", editor.findViewById(R.id.rvMainMenus).isShown());
    }

    private static void undo(Activity editor) {
        pressAfterAPause(editor.findViewById(R.id.ivBtnUndo));
    }

    private static void redo(Activity editor) {
        pressAfterAPause(editor.findViewById(R.id.ivBtnRedo));
    }

    /** The app drops taps within 200-400 ms of wall time of the last one, as double taps. */
    private static void pause() {
        try {
            // 450 ms of real time is longer than that window; it has to be a real sleep because
            // the app measures the gap on the wall clock.
            Thread.sleep(450);
        } catch (InterruptedException ignored) {
        }
    }

    private static void pressAfterAPause(View button) {
        pause();
        // performClick runs the listener even on a disabled view, so this check is what proves
        // that undo or redo is available at this point.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        AppHost.idle(500);
    }

    private static View findText(View view, String text) {
        // Depth-first search for the first TextView whose text matches exactly; contentEquals
        // compares against the CharSequence, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // isShown is false when the view or any of its ancestors is hidden, so a hidden view is
        // skipped together with its whole subtree.
        if (!view.isShown()) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The shown view with this id (panels share ids such as iv_btn_done). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), View.class, views);
        // The first match in depth-first order wins; a hidden panel's view with the same id is
        // never returned.
        for (View v : views) if (v.getId() == id) return (T) v;
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id));
    }

    private static <T extends View> T shownOf(Activity activity, Class<T> type) {
        List<T> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, views);
        // Exactly one shown view of the type is allowed, so a drag never goes to the bar of a
        // hidden panel or to one of two visible bars.
        assertEquals("one shown " + type.getSimpleName(), 1, views.size());
        return views.get(0);
    }

    // ---------------------------------------------------------------- what the edit holds

    private static String filter() {
        List<EditRound<RoundFilterInfo>> rounds = RoundPool.getInstance().getFilterRoundList();
        // The last round is the current step; the list must not be empty, and a round without info
        // or without a filter bean reads "none".
        RoundFilterInfo info = rounds.get(rounds.size() - 1).editInfo;
        return info == null || info.getFilterBean() == null ? "none" : info.getFilterBean().name + "@" + info.progress;
    }

    private static Map<Integer, Float> tone() {
        List<EditRound<RoundToneInfo>> rounds = RoundPool.getInstance().getToneRoundList();
        // The tone panel keeps a single round whose map it edits in place, both while open and
        // after done.
        assertEquals(1, rounds.size());
        return new TreeMap<>(rounds.get(0).editInfo.toneProgress);
    }

    private static String stickers(List<EditRound<RoundStickerInfo>> rounds) {
        List<String> names = new ArrayList<>();
        for (EditRound<RoundStickerInfo> round : rounds) {
            // Rounds without info are skipped and an item without a sticker bean is listed as
            // null, so "[]" means no items at all.
            if (round.editInfo == null) continue;
            for (RoundStickerInfo.StickerItemInfo item : round.editInfo.stickerItemInfos) {
                names.add(item.stickerBean == null ? null : item.stickerBean.name);
            }
        }
        return names.toString();
    }

    private static float tattooBlend() {
        List<EditRound<RoundStickerInfo>> rounds = RoundPool.getInstance().getTattooEditRoundList();
        // The first item of the first round: the tattoo test only ever has tattoo1 here.
        return rounds.get(0).editInfo.stickerItemInfos.get(0).blend;
    }
}
