package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.bean.RoundArmsInfo;
import com.calvinia.muscle.editor.config.ReshapeCache;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundBellyInfo;
import com.calvinia.muscle.editor.model.image.RoundChestInfo;
import com.calvinia.muscle.editor.model.image.RoundHipInfo;
import com.calvinia.muscle.editor.model.image.RoundLegsInfo;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundWaistInfo;
import com.calvinia.muscle.editor.view.AdjustSeekBar;
import com.calvinia.muscle.editor.view.ProView;
import com.calvinia.muscle.editor.view.shape.ShapeOverlayView;
import com.calvinia.muscle.editor.view.surface.reshape.ReshapeView;

import sdk.common.billing.BillingHelper;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The body panels of the photo editor, each opened from its menu on an imported photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BodyPanelsTest {

    @After
    public void forgetPurchases() {
        AppHost.forgetPurchases();
    }

    @Test
    public void armsAllAndCustomBarsSlimStepBackAndForthAndStayProLocked() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 40);
        Supplier<RoundArmsInfo> arms = () -> first(RoundPool.getInstance().getArmsEditRoundList());
        checkBarUndoRedo(editor, () -> arms.get().autoInfos.get(0).allIntensity);
        tapMenuNamed(editor, "Custom");
        checkBarChanges(editor, () -> last(arms.get().manualInfos).intensity);
        assertProLocked(editor);
    }

    @Test
    public void beautyBodyNaturalModeTakesTheBarStepsBackAndForthAndCommits() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 42);
        tapMenuNamed(editor, "Natural");
        Supplier<Float> natural = () -> first(RoundPool.getInstance().getBeautyBodyRoundList()).personInfos.get(0).natureIntensity;
        assertEquals("Natural starts at its default strength", 0.6f, natural.get(), 1e-6f);
        checkBarUndoRedo(editor, natural);
        tapMenuNamed(editor, "Banana");
        assertProLocked(editor);
        tapMenuNamed(editor, "Top");
        assertProLocked(editor);
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        AppHost.idle(500);
        commitAndStep(editor, RoundPool.getInstance().getBeautyBodyRoundList(),
                () -> first(RoundPool.getInstance().getBeautyBodyRoundList()).personInfos.get(0).topIntensity);
        openPanel(editor, 1, 42);
        List<AdjustSeekBar> bars = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), AdjustSeekBar.class, bars);
        assertTrue("shown again, no mode is picked and its bar is hidden", bars.isEmpty());
    }

    @Test
    public void waistAutoAndManualBarsStepBackAndForthAndStayProLocked() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 8);
        Supplier<RoundWaistInfo> waist = () -> first(RoundPool.getInstance().getWaistRoundList());
        checkBarUndoRedo(editor, () -> waist.get().autoInfos.get(0).getAutoIntensity()[0]);
        tapMenuNamed(editor, "Manual");
        checkBarChanges(editor, () -> last(waist.get().manualInfos).intensity);
        assertProLocked(editor);
    }

    @Test
    public void freeStretchBarScalesTheAreaStepsBackAndForthAndCommits() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 39);
        Supplier<Float> scale = () -> first(RoundPool.getInstance().getFreeStretchEditRoundList()).itemInfos.get(0).scale;
        checkBarUndoRedo(editor, scale);
        commitAndStep(editor, RoundPool.getInstance().getFreeStretchEditRoundList(), scale);
    }

    @Test
    public void chestAutoAndManualBarsStepBackAndForthAndStayProLocked() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 13);
        Supplier<RoundChestInfo> chest = () -> first(RoundPool.getInstance().getChestRoundList());
        checkBarUndoRedo(editor, () -> chest.get().autoInfos.get(0).intensity);
        tapMenuNamed(editor, "Manual");
        checkBarChanges(editor, () -> last(chest.get().manualInfos).intensity);
        assertProLocked(editor);
    }

    @Test
    public void bellyAutoAndManualBarsStepBackAndForthAndStayProLocked() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 16);
        Supplier<RoundBellyInfo> belly = () -> first(RoundPool.getInstance().getBellyRoundList());
        checkBarUndoRedo(editor, () -> belly.get().autoInfos.get(0).intensity);
        tapMenuNamed(editor, "Manual");
        checkBarChanges(editor, () -> last(belly.get().manualInfos).intensity);
        assertProLocked(editor);
    }

    @Test
    public void legsAutoAndManualBarsStepBackAndForthAndStayProLocked() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 10);
        Supplier<RoundLegsInfo> legs = () -> first(RoundPool.getInstance().getLegsRoundList());
        checkBarUndoRedo(editor, () -> legs.get().autoInfos.get(0).intensity);
        tapMenuNamed(editor, "Manual");
        checkBarChanges(editor, () -> last(legs.get().manualInfos).intensity);
        assertProLocked(editor);
    }

    @Test
    public void hipAutoBarWidensBothSidesStepsBackAndForthAndCommits() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 11);
        Supplier<RoundHipInfo> hip = () -> first(RoundPool.getInstance().getHipRoundList());
        checkBarUndoRedo(editor, () -> hip.get().autoInfos.get(0).leftIntensity);
        assertEquals(hip.get().autoInfos.get(0).leftIntensity, hip.get().autoInfos.get(0).rightIntensity, 0f);
        commitAndStep(editor, RoundPool.getInstance().getHipRoundList(), () -> hip.get().autoInfos.get(0).leftIntensity);
    }

    @Test
    public void reshapeBodyBrushStrokeIsStoredStepsBackAndForthAndCommits() throws Exception {
        checkReshape(1, 4101);
    }

    @Test
    public void reshapeFaceBrushStrokeIsStoredStepsBackAndForthAndCommits() throws Exception {
        checkReshape(2, 4102);
    }

    @Test
    public void reshapeResizePinchDownTheTallPhotoReachesAsFarAsOneAcross() throws Exception {
        Activity editor = openEditor();
        openPanel(editor, 1, 4101);
        tapMenuNamed(editor, "Resize");
        float[] grid = new float[51 * 51 * 2];
        for (int i = 0; i < 51 * 51; i++) {
            grid[i * 2] = i % 51 / 50f;
            grid[i * 2 + 1] = i / 51 / 50f;
        }
        pinch(shown(editor, ShapeOverlayView.class).get(0), false);
        float[] across = storedGrid();
        pinch(shown(editor, ShapeOverlayView.class).get(0), true);
        int movedAcross = moved(grid, across);
        assertTrue("the pinch moved the grid", movedAcross > 0);
        assertEquals("the same finger distance down resizes as large an area", movedAcross, moved(across, storedGrid()));
    }

    /** The reshape grid of the round's saved file: x,y picture fractions of 51 x 51 vertices. */
    private static float[] storedGrid() throws Exception {
        String name = first(RoundPool.getInstance().getReshapeRoundList()).getFilePath();
        CompletableFuture<byte[]> data = new CompletableFuture<>();
        ReshapeCache.load(name, (file, bytes) -> data.complete(bytes));
        float[] grid = new float[51 * 51 * 2];
        ByteBuffer.wrap(data.get(5, TimeUnit.SECONDS)).asFloatBuffer().get(grid);
        return grid;
    }

    private static int moved(float[] from, float[] to) {
        int count = 0;
        for (int i = 0; i < from.length; i += 2) {
            if (from[i] != to[i] || from[i + 1] != to[i + 1]) count++;
        }
        return count;
    }

    /** A stroke over the picture is saved as the round's reshape file: a step in the panel, then in the editor. */
    private void checkReshape(int parent, int menuId) throws Exception {
        Activity editor = openEditor();
        openPanel(editor, parent, menuId);
        stroke(shown(editor, ShapeOverlayView.class).get(0));
        AppHost.idle(1000);
        Supplier<Float> stored = () -> first(RoundPool.getInstance().getReshapeRoundList()).getFilePath() == null ? 0f : 1f;
        assertEquals("the stroke is stored", 1f, stored.get(), 0f);
        undo(editor);
        assertEquals(0f, stored.get(), 0f);
        redo(editor);
        assertEquals(1f, stored.get(), 0f);
        tapMenuNamed(editor, "Freeze");
        int beans = first(RoundPool.getInstance().getReshapeRoundList()).reshapeInfoBeans.size();
        stroke(shown(editor, ReshapeView.class).get(0), true);
        assertEquals("a stroke that a second finger ends is kept", beans + 1,
                first(RoundPool.getInstance().getReshapeRoundList()).reshapeInfoBeans.size());
        stroke(shown(editor, ReshapeView.class).get(0));
        AppHost.idle(1000);
        tapMenuNamed(editor, "Back");
        assertProLocked(editor);
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        AppHost.idle(500);
        commitAndStep(editor, RoundPool.getInstance().getReshapeRoundList(), stored);
    }

    // ---- reaching the editor as a user does ----

    private static Activity openEditor() throws Exception {
        DeviceMedia.install();
        // The device has free storage (Robolectric's StatFs reports none), which a save checks first.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        Activity home = AppHost.start();
        Activity album = AppHost.tap(home, R.id.rlBtnEnhanceBody);
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        assertTrue(editor instanceof ImageEditActivity);
        AppHost.idle(1000);
        return editor;
    }

    /** Taps the main menu item parentId, then the sub menu item menuId, and lets the panel slide up. */
    private static void openPanel(Activity editor, int parentId, int menuId) {
        tapMenu(editor.findViewById(R.id.rvMainMenus), parentId);
        tapMenu(editor.findViewById(R.id.rvSubMenus), menuId);
        AppHost.idle(2000);
        AppHost.show(editor);
    }

    /** Clicks the item view of a menu list whose bound MenuBean has the id (no-op when already selected). */
    private static void tapMenu(RecyclerView list, int id) {
        SelectableListAdapter<?> adapter = (SelectableListAdapter<?>) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItems().get(i);
            if (item instanceof MenuBean && ((MenuBean) item).id == id) position = i;
        }
        assertTrue("menu " + id + " listed", position >= 0);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 1080), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 200), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("menu " + id + " shown", holder);
        holder.itemView.performClick();
        AppHost.idle(300);
    }

    private static <T extends RoundBaseInfo> T first(List<EditRound<T>> rounds) {
        assertTrue("the panel made its round", !rounds.isEmpty());
        return rounds.get(0).editInfo;
    }

    /** Drags the panel's bar, then undoes and redoes with the editor's buttons, reading the round after each. */
    private static void checkBarUndoRedo(Activity editor, Supplier<Float> value) throws Exception {
        AdjustSeekBar bar = shown(editor, AdjustSeekBar.class).get(0);
        float before = value.get();
        drag(bar, 0.85f);
        float after = value.get();
        System.out.println("bar " + bar.getProgress() + ": " + before + " -> " + after);
        assertTrue("the drag changed the edit", Math.abs(after - before) > 0.1f);
        undo(editor);
        System.out.println("undo: " + value.get());
        assertEquals(before, value.get(), 1e-6f);
        redo(editor);
        System.out.println("redo: " + value.get());
        assertEquals(after, value.get(), 1e-6f);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** Taps the shown panel menu item with this name (a tab such as Manual, or a mode). */
    private static void tapMenuNamed(Activity editor, String name) {
        for (RecyclerView list : shown(editor, RecyclerView.class)) {
            if (list.getAdapter() instanceof SelectableListAdapter) {
                for (Object item : ((SelectableListAdapter<?>) list.getAdapter()).getItems()) {
                    if (item instanceof MenuBean && name.equals(((MenuBean) item).name)) {
                        tapMenu(list, ((MenuBean) item).id);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no shown menu " + name);
    }

    /** Drags the shown bar and checks that the edit's value moved. */
    private static void checkBarChanges(Activity editor, Supplier<Float> value) {
        float before = value.get();
        drag(shown(editor, AdjustSeekBar.class).get(0), 0.85f);
        System.out.println("bar: " + before + " -> " + value.get());
        assertTrue("the drag changed the edit", Math.abs(value.get() - before) > 0.1f);
    }

    /**
     * Done saves the edit and closes the panel, committing a step to the editor's history: its undo
     * drops the panel's round from the pool, its redo brings it back with the value.
     */
    private static <T extends RoundBaseInfo> void commitAndStep(Activity editor, List<EditRound<T>> rounds, Supplier<Float> value) throws Exception {
        float committed = value.get();
        Thread.sleep(450);
        View done = findDone(editor.getWindow().getDecorView());
        assertNotNull("done button", done);
        done.performClick();
        AppHost.idle(3000);
        assertTrue("the panel closed", !done.isShown());
        undo(editor);
        AppHost.idle(1000);
        assertTrue("the editor's undo drops the round", rounds.isEmpty());
        redo(editor);
        AppHost.idle(1000);
        assertEquals(committed, value.get(), 1e-6f);
    }

    /** A non-VIP user's adjusted Pro item shows the Pro bar; done opens the Pro screen and the panel stays open. */
    private static void assertProLocked(Activity editor) throws Exception {
        assertTrue("Pro bar shown", ((ProView) editor.findViewById(R.id.proView)).isPopupShowing());
        Thread.sleep(450);
        View done = findDone(editor.getWindow().getDecorView());
        assertNotNull("done button", done);
        done.performClick();
        AppHost.idle(300);
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertNotNull("done opens the Pro screen", next);
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("panel still open", done.isShown());
    }

    private static View findDone(View view) {
        if (!view.isShown()) return null;
        if (view.getId() > 0 && view.getResources().getResourceEntryName(view.getId()).endsWith("done")) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDone(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger stroke across the middle of the view, which is drawn after each move as the screen does. */
    private static void stroke(View view) {
        stroke(view, false);
    }

    /** The same; with secondFinger, a second finger comes down halfway and both lift there. */
    private static void stroke(View view, boolean secondFinger) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f, x = view.getWidth() / 2f;
        int moves = secondFinger ? 4 : 8;
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * 6, y + i * 3, 0));
            view.draw(screen);
        }
        if (secondFinger) {
            MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            fingers[1].id = 1;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x + moves * 6;
            at[0].y = y + moves * 3;
            at[1].x = x - 100;
            at[1].y = y - 100;
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_POINTER_DOWN | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_POINTER_UP | second, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + moves * 6, y + moves * 3, 0));
        AppHost.idle(secondFinger ? 1000 : 300);
    }

    /** Two fingers a ninth of the view's height apart about its centre, across or down, spread to a sixth and lift. */
    private static void pinch(View view, boolean down) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        float start = view.getHeight() / 18f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, down ? x : x - start, down ? y - start : y, 0));
        for (int i = 0; i < actions.length; i++) {
            float half = i == 0 ? start : start * 1.5f;
            at[0].x = down ? x : x - half;
            at[0].y = down ? y - half : y;
            at[1].x = down ? x : x + half;
            at[1].y = down ? y + half : y;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * (i + 1), actions[i], 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
        AppHost.idle(1000);
    }

    /** Drags the bar's thumb from where it is to the given fraction of its track, as a finger does. */
    private static void drag(View bar, float fraction) {
        assertTrue("bar laid out", bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, from = bar.getWidth() / 2f, to = bar.getWidth() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        AppHost.idle(300);
    }

    private static void undo(Activity editor) throws InterruptedException {
        Thread.sleep(450);
        assertTrue("undo enabled", editor.findViewById(R.id.ivBtnUndo).isEnabled());
        editor.findViewById(R.id.ivBtnUndo).performClick();
        AppHost.idle(300);
    }

    private static void redo(Activity editor) throws InterruptedException {
        Thread.sleep(450);
        assertTrue("redo enabled", editor.findViewById(R.id.ivBtnRedo).isEnabled());
        editor.findViewById(R.id.ivBtnRedo).performClick();
        AppHost.idle(300);
    }

    private static <T extends View> List<T> shown(Activity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        assertTrue("a shown " + type.getSimpleName(), !out.isEmpty());
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
