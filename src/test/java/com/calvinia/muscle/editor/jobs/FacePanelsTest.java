/*
 * Drives the photo editor's face and body panels in Robolectric, end to end. Each test calls
 * openPanel, which writes a 600 by 800 photo, starts the app, picks the photo, opens a main-menu
 * group and then a named sub-menu item. It then taps views or sends synthetic touches, and checks
 * the lists in the shared RoundPool and the state of the editor's undo and redo buttons. The three
 * no-face tests share noFacePath and pass it a Supplier that reads the round list their panel
 * fills. Every helper idles after acting, so the app's posted work has run before the next
 * assertion.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundSkinInfo;
import com.calvinia.muscle.editor.model.image.RoundStickerInfo;
import com.calvinia.muscle.editor.view.DetectFrameView;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.SpotlightOverlayView;
import com.calvinia.muscle.editor.view.sticker.RoundStickerLayer;

import sdk.common.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.Supplier;

/**
 * The photo editor's face panels, each opened from its menu on a photo that the test
 * wrote, reached from the app's start. The stand-in detectors find no face, so the face panels
 * take their no-face path; the beard stickers and the skin colours work without one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class FacePanelsTest {

    /**
     * Runs after every test. The skin colour test records a purchase through BillingHelper, and
     * this reset comes before the next test's Pro checks.
     */
    @After
    public void forgetPurchases() {
        AppHost.forgetPurchases();
    }

    @Test
    public void retouchFindsNoFaceAndLeavesNothingBehind() throws Exception {
        // Group 1 is the second main-menu entry. The Supplier reads the round list this panel adds
        // to, so noFacePath can see it filled while the panel is open and emptied after cancel.
        noFacePath(openPanel(1, "Retouch"), () -> RoundPool.getInstance().getBeautyRoundList());
    }

    @Test
    public void touchUpFindsNoFaceAndLeavesNothingBehind() throws Exception {
        noFacePath(openPanel(1, "Touch up"), () -> RoundPool.getInstance().getStereoRoundList());
    }

    @Test
    public void reshapeFindsNoFaceAndLeavesNothingBehind() throws Exception {
        noFacePath(openPanel(1, "Reshape"), () -> RoundPool.getInstance().getFaceRoundList());
    }

    /**
     * The no-face frame with its tip; "Detect again" runs the detection over the framed area and
     * shows the frame anew; its cancel highlight closes the panel, dropping the panel's round.
     */
    private static void noFacePath(Activity editor, Supplier<List<?>> rounds) {
        // overlay only looks at the decor view's direct children, from last to first, so it
        // returns the topmost frame.
        DetectFrameView frame = overlay(editor);
        assertNotNull("the no-face frame shows", frame);
        assertEquals(editor.getString(R.string.subpage_photofacerecognition_fail),
                ((TextView) frame.findViewById(R.id.tvDetectTip)).getText().toString());
        // Exactly one round while the panel is open; the empty check at the end proves that cancel
        // removed it.
        assertEquals("the open panel holds its round", 1, rounds.get().size());

        // The tap goes through the frame's own dispatchTouchEvent at the button's centre,
        // converted into the frame's coordinates, as a finger on the overlay would send it.
        touch(frame, frame.findViewById(R.id.tvBtnDetect));
        AppHost.idle(2000);
        DetectFrameView again = overlay(editor);
        assertNotNull("the framed area was searched and again no face found", again);
        // A different instance proves the frame was taken down and shown again after the second
        // search, not left in place.
        assertNotSame(frame, again);

        // The cancel button is looked up in the editor's layout, but the touch is sent to the new
        // frame at that button's position, where the frame's highlight sits.
        View cancel = editor.findViewById(R.id.iv_btn_cancel);
        touch(again, cancel);
        AppHost.idle(1500);
        assertNull(overlay(editor));
        assertTrue("back on the editor's menus", editor.findViewById(R.id.rvMainMenus).isShown());
        assertFalse(cancel.isShown());
        // The undo button is enabled only once a step exists, so a disabled button means
        // cancelling recorded nothing.
        assertFalse("no step was recorded", editor.findViewById(R.id.ivBtnUndo).isEnabled());
        assertTrue(rounds.get().isEmpty());
    }

    @Test
    public void beardStickersArePlacedWithoutAFaceUndoneRedoneAndCommitted() throws Exception {
        Activity editor = openPanel(1, "Beard");
        assertEquals(editor.getString(R.string.beard_detect_no_face_tip), ShadowToast.getTextOfLatestToast());
        RecyclerView stickers = editor.findViewById(R.id.rvStickerMenus);

        // The Pro beard is tried first: it starts BillingActivity and places no sticker, which the
        // zero count confirms before the free beard is placed.
        tapItem(stickers, "Beard 2");
        assertEquals("a Pro beard opens the Pro screen", BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, beardItems());

        tapItem(stickers, "Beard 1");
        assertEquals("the free beard is placed on the default face", 1, beardItems());
        tap(editor, R.id.ivBtnUndo);
        assertEquals(0, beardItems());
        tap(editor, R.id.ivBtnRedo);
        assertEquals(1, beardItems());
        // Searches the whole window for the shown sticker layer, because the layer's place in the
        // view tree is not fixed here.
        tapEditHandle(editor.getWindow().getDecorView());
        tapItem(editor.findViewById(R.id.rvStickerEditMenus), "Flip H");
        // Reads the first sticker of the first beard round, the one just placed.
        RoundStickerInfo.StickerItemInfo beard = RoundPool.getInstance().getBeardEditRoundList().get(0).editInfo.stickerItemInfos.get(0);
        assertTrue("Flip H flips the beard horizontally", beard.horizontalFlip);
        assertFalse(beard.verticalFlip);
        // The first Done only leaves the sticker's edit tools; the second Done below commits the
        // whole panel.
        tap(editor, R.id.ivBtnDone);
        assertFalse("done leaves the beard's tools", editor.findViewById(R.id.rvStickerEditMenus).isShown());

        tap(editor, R.id.ivBtnDone);
        AppHost.idle(2000);
        assertTrue("the panel closed", editor.findViewById(R.id.rvMainMenus).isShown());
        // After the commit, undo and redo act on the editor's step, and the count shows the beard
        // removed and restored.
        assertTrue("a step was committed", editor.findViewById(R.id.ivBtnUndo).isEnabled());
        tap(editor, R.id.ivBtnUndo);
        assertEquals(0, beardItems());
        tap(editor, R.id.ivBtnRedo);
        assertEquals(1, beardItems());
    }

    @Test
    public void skinsFailedSegmentationClosesTheRecognizingOverlayForGood() throws Exception {
        // Group 0 is the first main-menu entry, which holds Skin.
        Activity editor = openPanel(0, "Skin");
        AppHost.idle(2000);
        assertFalse("the stand-in finds no portrait: the overlay closes and no new detection opens it",
                recognizing(editor.getWindow().getDecorView()));
    }

    private static boolean recognizing(View view) {
        // Only a showing SpotlightOverlayView that contains a tvBtnCancel view counts as the
        // recognizing overlay. A matching view's own children are not searched further.
        if (view instanceof SpotlightOverlayView) return ((SpotlightOverlayView) view).isShowing() && view.findViewById(R.id.tvBtnCancel) != null;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (recognizing(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void skinColourFromSwatchAndPaletteStepsBackAndForthIsProAndCommitsOncePaid() throws Exception {
        Activity editor = openPanel(0, "Skin");
        RecyclerView colors = editor.findViewById(R.id.rv_skin_colors);
        // skin() reads get(0), so a skin round already exists as soon as the panel opens, with an
        // empty colour string.
        assertEquals("", skin().colorString);

        // getChildAt uses the positions of the laid-out children, not adapter positions; child 3
        // is a preset swatch and child 2 opens the palette.
        colors.getChildAt(3).performClick();
        AppHost.idle(500);
        String swatch = skin().colorString;
        assertNotEquals("", swatch);
        assertTrue("non-VIP: the Pro popup shows", ((ProView) editor.findViewById(R.id.proView)).isPopupShowing());

        colors.getChildAt(2).performClick();
        AppHost.idle(500);
        ViewGroup palette = editor.findViewById(R.id.view_skin_color_palette);
        assertTrue(palette.isShown());
        ((ViewGroup) palette.getChildAt(0)).getChildAt(0).performClick();
        AppHost.idle(500);
        assertEquals(swatch, skin().colorString);
        assertFalse("cancel keeps the swatch a preset, not the custom colour", skin().viewerColor);
        colors.getChildAt(2).performClick();
        AppHost.idle(500);
        View field = palette.getChildAt(1);
        // The drag goes from the field's centre to 90% of its width and 20% of its height; on a
        // 300 by 200 field that is from (150, 100) to (270, 40).
        drag(field, field.getWidth() * 0.9f, field.getHeight() * 0.2f);
        String picked = skin().colorString;
        assertNotEquals(swatch, picked);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(1).performClick();
        AppHost.idle(500);

        // Undo returns to the swatch, so the swatch and the palette pick are separate steps inside
        // the open panel.
        tap(editor, R.id.ivBtnUndo);
        assertEquals(swatch, skin().colorString);
        tap(editor, R.id.ivBtnRedo);
        assertEquals(picked, skin().colorString);

        tap(editor, R.id.iv_btn_done);
        assertEquals("done opens the Pro screen for a non-VIP user", BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue("and the panel stays open", colors.isShown());

        // Records the purchase; the idle lets the app take in the new paid state before Done is
        // tapped again.
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        AppHost.idle(500);
        tap(editor, R.id.iv_btn_done);
        AppHost.idle(2000);
        assertTrue("once paid, done closes the panel", editor.findViewById(R.id.rvMainMenus).isShown());
        assertTrue("a step was committed", editor.findViewById(R.id.ivBtnUndo).isEnabled());
        tap(editor, R.id.ivBtnUndo);
        // One undo empties the skin list, so the panel's changes were committed as a single editor
        // step.
        assertTrue("undo drops the committed colour", RoundPool.getInstance().getSkinRoundList().isEmpty());
        tap(editor, R.id.ivBtnRedo);
        assertEquals(picked, skin().colorString);
    }

    private static Activity openPanel(int group, String name) throws Exception {
        DeviceMedia.install();
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        // A device with free storage: committing a panel saves the rendered step first.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Activity home = AppHost.start();
        Activity album = AppHost.tap(home, R.id.rlBtnRetouchSelfie);
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        AppHost.idle(1000);
        // The main menu: body, face, filter, adjust.
        ((RecyclerView) editor.findViewById(R.id.rvMainMenus)).findViewHolderForAdapterPosition(group).itemView.performClick();
        AppHost.idle(600);
        tapItem(editor.findViewById(R.id.rvSubMenus), name);
        // The long idle lets the panel's detection finish before the caller looks for its frame or
        // toast.
        AppHost.idle(3000);
        AppHost.show(editor);
        return editor;
    }

    private static RoundSkinInfo skin() {
        // get(0) throws IndexOutOfBoundsException if the panel has not created a skin round.
        return RoundPool.getInstance().getSkinRoundList().get(0).editInfo;
    }

    private static int beardItems() {
        int count = 0;
        for (EditRound<RoundStickerInfo> round : RoundPool.getInstance().getBeardEditRoundList()) {
            // A round with no editInfo adds nothing; the result is the total number of sticker
            // items across all beard rounds.
            count += round.editInfo == null ? 0 : round.editInfo.stickerItemInfos.size();
        }
        return count;
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a button a user's beat after the last tap (the editor's buttons ignore taps within 400 ms). */
    private static void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(450);
        activity.findViewById(id).performClick();
        // The idle after the click lets the click's posted work finish before the caller asserts.
        AppHost.idle(600);
    }

    /** Scrolls a menu list until the item with the text shows, and taps it. */
    private static void tapItem(RecyclerView list, String text) {
        AppHost.idle(300);
        // There are at most itemCount passes. Each pass first searches the children now on screen,
        // then scrolls to position i, so an item further down shows up in a later pass.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View found = find(list, text);
            if (found != null) {
                while (found.getParent() != list) found = (View) found.getParent();
                found.performClick();
                AppHost.idle(1500);
                return;
            }
            list.scrollToPosition(i);
            AppHost.idle(100);
        }
        // Reached only when no pass found a shown item with exactly this text.
        throw new AssertionError("no item " + text);
    }

    private static View find(View view, String text) {
        // contentEquals requires the whole text to match, and isShown skips hidden views, so a
        // hidden view with the same text is passed over.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static DetectFrameView overlay(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof DetectFrameView) return (DetectFrameView) decor.getChildAt(i);
        }
        return null;
    }

    /** A finger's tap on the shown beard's edit handle, its top-right corner, which opens the beard's tools. */
    private static void tapEditHandle(View view) {
        if (view instanceof RoundStickerLayer && view.isShown()) {
            // getCornerPoint is called by reflection with argument 1 on the selected sticker. It
            // returns the point as {x, y} in the layer's coordinates.
            float[] at = ReflectionHelpers.callInstanceMethod(((RoundStickerLayer) view).getSelectedSticker(), "getCornerPoint",
                    ReflectionHelpers.ClassParameter.from(int.class, 1));
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point, 50 ms apart, make a tap. Every shown sticker
            // layer found in the tree receives one, and a layer's own children are not searched.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
            AppHost.idle(500);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tapEditHandle(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A finger's tap on the overlay, over the centre of the target view. */
    private static void touch(View overlay, View target) {
        // The target's screen position minus the overlay's gives overlay-local coordinates: a 80
        // by 40 target at (100, 600), on an overlay at (0, 0), gives x = 140 and y = 620.
        int[] t = new int[2];
        int[] o = new int[2];
        target.getLocationOnScreen(t);
        overlay.getLocationOnScreen(o);
        float x = t[0] - o[0] + target.getWidth() / 2f;
        float y = t[1] - o[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(300);
    }

    /** A finger put down at the view's centre and drawn to (x, y). */
    private static void drag(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One ACTION_MOVE jumps straight to (x, y), with no steps in between; the up follows 50 ms
        // later at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(300);
    }
}
