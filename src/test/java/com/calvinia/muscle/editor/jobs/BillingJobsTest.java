/*
 * Drives the app from its home screen to the Pro purchase screen and checks what the user sees and
 * what BillingManager reports afterwards. The first test opens the Pro screen, reads its visible
 * texts, moves the plan selection and presses continue with no purchase recorded, so the attempt
 * ends in a failure toast with the user still non-VIP. The second imports a photo through
 * DeviceMedia, taps a locked menu item in the editor, and records a purchase through
 * BillingHelper. It then checks that every open screen reacts and that the same tap now opens the
 * panel. Purchases are forgotten after each test because both tests assume the user starts unpaid.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.adapter.SelectableListAdapter;
import com.calvinia.muscle.editor.bean.MenuBean;
import com.calvinia.muscle.editor.config.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import sdk.common.billing.BillingHelper;

/** The Pro screen, an unpaid purchase attempt, and a purchase that the test records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingJobsTest {

    @After
    public void forgetPurchases() {
        AppHost.forgetPurchases();
    }

    @Test
    public void proFromHomeShowsThreePlansWithTheAppsOwnPricesAndAPurchaseEndsUnpaid() {
        // AppHost.start hands back the launched home activity, and every later step is driven from
        // it.
        Activity home = AppHost.start();
        View pro = home.findViewById(R.id.ivBtnPro);
        assertEquals(View.VISIBLE, pro.getVisibility());
        // AppHost.tap clicks the view and returns the activity that the click started, so the type
        // check proves where the button leads.
        Activity billing = AppHost.tap(home, R.id.ivBtnPro);
        assertTrue(billing instanceof BillingActivity);
        AppHost.idle(500);
        // The store stand-in describes no products, so the screen keeps its own default prices.
        List<String> texts = AppHost.show(billing);
        // The monthly figure is the yearly price spread over twelve months: 19.99 / 12 = 1.6658,
        // shown rounded as 1.67. The joined texts are the failure message, so a miss shows
        // everything that was on screen.
        assertTrue(texts.toString(), texts.contains("1 Year: $19.99") && texts.contains("1 Month: $4.99")
                && texts.contains("Lifetime: $29.99") && texts.contains("Only $1.67 / month"));
        assertEquals("year is preselected", View.VISIBLE, billing.findViewById(R.id.ivSelectBorderYear).getVisibility());

        // Only one plan border shows at a time: picking the month shows its border and hides the
        // year's.
        billing.findViewById(R.id.rlBtnMonth).performClick();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.ivSelectBorderMonth).getVisibility());
        assertEquals(View.INVISIBLE, billing.findViewById(R.id.ivSelectBorderYear).getVisibility());
        // With the month plan chosen and no purchase recorded, continue ends in the failure toast
        // read below.
        billing.findViewById(R.id.tvBtnContinue).performClick();
        AppHost.idle(300);
        assertEquals("Purchase Fail", ShadowToast.getTextOfLatestToast());
        assertFalse("the user stays on the Pro screen", billing.isFinishing());
        // The failed attempt must leave the VIP flag off and home's Pro button visible, the
        // opposite of what the second test checks after a recorded purchase.
        assertFalse(BillingManager.getInstance().isVip());
        assertEquals(View.VISIBLE, pro.getVisibility());
    }

    @Test
    public void aPurchaseRecordedByTheTestReachesTheScreensThatListenAndOpensTheLockedPanel() throws Exception {
        // Gives the album a 600 by 800 photo named me.jpg to list, which DeviceMedia.pick then
        // selects by name.
        DeviceMedia.install();
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        Activity home = AppHost.start();
        Activity album = AppHost.tap(home, R.id.rlBtnEnhanceBody);
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        assertTrue(editor instanceof ImageEditActivity);
        AppHost.idle(1000);
        View vipBadge = editor.findViewById(R.id.ivBtnVip);
        // The editor shows its Pro badge while the user is non-VIP; the reference is kept so it
        // can be checked again after the purchase.
        assertEquals(View.VISIBLE, vipBadge.getVisibility());

        // The abs panel is locked: a tap opens the Pro screen instead.
        tapMenu(editor.findViewById(R.id.rvMainMenus), 1);
        // Without a purchase this sub menu tap starts another activity instead of opening the
        // panel, and AppHost.follow returns that activity.
        tapMenu(editor.findViewById(R.id.rvSubMenus), 1001);
        Activity billing = AppHost.follow(editor);
        assertTrue(billing instanceof BillingActivity);
        // The Pro screen receives where it was opened from as the enterType extra; the -1 default
        // makes a missing extra fail the assertion.
        assertEquals(11, billing.getIntent().getIntExtra("enterType", -1));

        // Records the yearly product as bought. The assertions after the idle expect the app to
        // react without any further input from the test.
        BillingHelper.recordPurchaseForTest("com.calvinia.muscle.editor.yearly");
        AppHost.idle(500);
        assertTrue(BillingManager.getInstance().isVip());
        assertTrue("BuySuccessEvent closes the Pro screen", billing.isFinishing());
        assertEquals("VipChangeEvent hides home's Pro button", View.INVISIBLE, home.findViewById(R.id.ivBtnPro).getVisibility());
        assertEquals("and the editor's Pro badge", View.GONE, vipBadge.getVisibility());
        // The album may already be destroyed once a photo was picked, so its banner is checked
        // only while it is alive.
        if (!album.isDestroyed()) {
            assertEquals("and the album's Pro banner", View.GONE, album.findViewById(R.id.fl_top_banner).getVisibility());
        }

        // The same tap as before, now as a VIP user.
        tapMenu(editor.findViewById(R.id.rvSubMenus), 1001);
        AppHost.idle(1000);
        // A null peek means no activity start is queued, so the tap opened the panel in place
        // instead of the Pro screen.
        assertEquals("no Pro screen this time", null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        List<String> texts = AppHost.show(editor);
        assertTrue("the abs panel shows its stickers: " + texts, texts.contains("Abs 1"));
    }

    /** Clicks the item view of a menu list whose bound MenuBean has the id. */
    private static void tapMenu(RecyclerView list, int id) {
        SelectableListAdapter<?> adapter = (SelectableListAdapter<?>) list.getAdapter();
        // Stays -1 when no item has the id. When several items match, the last match wins.
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItems().get(i);
            if (item instanceof MenuBean && ((MenuBean) item).id == id) position = i;
        }
        assertTrue("menu " + id + " listed", position >= 0);
        // Scrolls to the item, then forces a measure and layout of at least 1080 by 200 pixels, so
        // the holder at that position is bound even if the list was never laid out (a width of 0
        // becomes 1080).
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 1080), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 200), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getMeasuredWidth(), list.getTop() + list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder would mean the item still has no view after the forced layout, so there is
        // nothing to click.
        assertNotNull("menu " + id + " shown", holder);
        holder.itemView.performClick();
        // Gives the click's follow-up work 300 ms before the caller checks its effect.
        AppHost.idle(300);
    }
}
