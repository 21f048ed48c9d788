/*
 * Robolectric tests drive the home screen, its banner pager, the settings rows, the storage
 * permission prompt and the save flow's Next button through AppHost. AppHost starts the app and
 * follows taps to the next screen, and the tests then check the intents, dialogs, toasts and
 * stored settings that result. Helpers at the bottom open settings, capture intents sent to other
 * apps, answer the system permission prompt, search the view tree and scroll views into the
 * window. The detect mode, the banner config file and the bannerVersion key outlive a test in this
 * process. restore() puts them back after each test, and AppWithNewerBanners writes the file and
 * key before the app starts.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.PrivacyActivity;
import com.calvinia.muscle.editor.activity.SavePreviewActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.activity.SubInfoActivity;
import com.calvinia.muscle.editor.activity.TutorialActivity;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.config.ConfigManager;
import com.calvinia.muscle.editor.config.DetectSettings;
import com.calvinia.muscle.editor.dialog.ConfirmDialog;
import com.calvinia.muscle.editor.dialog.MultiBodyDialog;
import com.prilaren.album.Album;
import com.prilaren.album.bean.MediaType;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Home, its banners and the settings rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    /**
     * Runs after every test, whether it passed or failed, so a test that changed the mode or the
     * banner config cannot leak it into the next test's start.
     */
    @After
    public void restore() {
        // State the app keeps between starts: put back what these tests changed.
        DetectSettings.setDetectMode(MultiBodyDialog.MODE_MULTI);
        // These are the file and key that AppWithNewerBanners writes. Deleting the file and
        // setting the version back to 0 lets a later default-app test see only the two banners
        // that homeShowsTheShippedBanners expects.
        new File(ConfigManager.configFileDir, "banner_config_beta_2.json").delete();
        ConfigManager.putInt("bannerVersion", 0);
    }

    // ---- settings rows ----

    @Test
    public void settingsProRowOpensBillingFromSettings() {
        // The settings screen comes from AppHost.start plus a tap on the gear button, via
        // settings(). The tap on the Pro row returns the screen it led to.
        Activity billing = AppHost.tap(settings(), R.id.rlBtnUpdateToPro);
        assertTrue(billing instanceof BillingActivity);
        // The -1 default means a missing enterType extra fails here instead of matching by
        // accident.
        assertEquals(3, billing.getIntent().getIntExtra("enterType", -1));
    }

    /**
     * The store gives no prices in this host, so the info screen must fall back to the prices the
     * app carries itself.
     */
    @Test
    public void subscriptionRowShowsTheTermsWithTheAppsOwnPricesWhenTheStoreGivesNone() {
        Activity info = AppHost.tap(settings(), R.id.rlSubscribe);
        assertTrue(info instanceof SubInfoActivity);
        // Gives the screen 500 ms of looper time to fill tvSubInfo before the text is read. The
        // assertion message prints the whole text if either price is missing.
        AppHost.idle(500);
        String text = ((TextView) info.findViewById(R.id.tvSubInfo)).getText().toString();
        assertTrue(text, text.contains("$4.99") && text.contains("$19.99"));
    }

    /**
     * A card shows its rl_loading overlay while it is fetching its video, so loading(list, i)
     * stands for "this card is playing".
     */
    @Test
    public void tutorialsListTheirCardsAndASwipePlaysTheCardItStopsOn() {
        Activity tutorials = AppHost.tap(settings(), R.id.rlBtnTutorials);
        assertTrue(tutorials instanceof TutorialActivity);
        RecyclerView list = tutorials.findViewById(R.id.rv_tutorial);
        // Polls up to 50 times at 100 ms (5 s of looper time). It stops as soon as the first card
        // is bound and its overlay is visible, and it never calls loading() on an unbound holder.
        for (int i = 0; i < 50 && (list.findViewHolderForAdapterPosition(0) == null || loading(list, 0) != View.VISIBLE); i++) AppHost.idle(100);
        assertTrue("cards listed", list.getAdapter().getItemCount() > 3);
        assertTrue(AppHost.show(tutorials).contains("Slim"));
        // Asserted again because the loop can also end by running out of tries.
        assertEquals("the first card loads its video", View.VISIBLE, loading(list, 0));

        // Drags from 90% to 10% of the list's height, so more than one card scrolls past.
        swipeUp(list);
        int first = ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        System.out.println("after the swipe the first visible card is " + first);
        assertTrue("the list moved", first > 0);
        java.util.List<Integer> playing = new java.util.ArrayList<>();
        // Only bound holders are checked, because loading() would throw on a position that has no
        // view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.findViewHolderForAdapterPosition(i) != null && loading(list, i) == View.VISIBLE) playing.add(i);
        }
        // Exactly one card may show its overlay, and it must not be position 0: the card the list
        // stopped on started and the first one stopped.
        assertTrue("one other card loads its video, the first stopped: " + playing, playing.size() == 1 && playing.get(0) > 0);
        // No store of tutorial videos answers here: the download fails with the app's network message.
        assertEquals(tutorials.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        AppHost.show(tutorials);
    }

    /**
     * The body-mode choice is stored in the static DetectSettings.detectMode, which restore() sets
     * back to MODE_MULTI.
     */
    @Test
    public void videoBodyModeDialogSwitchesToSingleBody() {
        Activity settings = settings();
        settings.findViewById(R.id.rlBtnVideoBody).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MultiBodyDialog && dialog.isShowing());
        dialog.findViewById(R.id.rlSingleBodyMode).performClick();
        dialog.findViewById(R.id.tvBtnOk).performClick();
        // Lets the dialog's dismissal and the settings label update run before the state is
        // checked.
        AppHost.idle(100);
        assertTrue(!dialog.isShowing());
        assertEquals(MultiBodyDialog.MODE_SINGLE, DetectSettings.detectMode);
        // The settings row must show the new mode's label, not only the stored value.
        assertEquals(settings.getString(R.string.single_body), ((TextView) settings.findViewById(R.id.tvBodyMode)).getText().toString());
    }

    @Test
    public void rateRowOpensTheAppsStorePage() {
        Activity settings = settings();
        // tapOutside fails unless the tap started some activity, and it returns the first intent
        // still queued.
        Intent rate = tapOutside(settings, R.id.rlBtnRate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The market URI is built from the running package's own name, so it holds for any build
        // of the app.
        assertEquals("market://details?id=" + settings.getPackageName(), rate.getDataString());
    }

    @Test
    public void shareRowSendsTheStoreLinkThroughTheShareSheet() {
        Activity settings = settings();
        // The share sheet wraps the real ACTION_SEND intent in EXTRA_INTENT. Only the text's
        // ending is checked, so wording before the link may change.
        Intent share = tapOutside(settings, R.id.rlBtnShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + settings.getPackageName()));
    }

    @Test
    public void copyEmailPutsTheAddressOnTheClipboardWithAToast() {
        Activity settings = settings();
        settings.findViewById(R.id.ivBtnCopyEmail).performClick();
        AppHost.idle(100);
        // Robolectric keeps a real clipboard, so the clip set by the tap can be read back here.
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(settings.getString(R.string.email_address), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(settings.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyRowOpensThePolicyPage() {
        Activity settings = settings();
        Activity privacy = AppHost.tap(settings, R.id.rlBtnPrivacyPolicy);
        assertTrue(privacy instanceof PrivacyActivity);
        assertEquals(settings.getString(R.string.privacy_policy), ((TextView) privacy.findViewById(R.id.tvTitle)).getText().toString());
        // The WebView shadow records the URL it was last asked to load, without any network
        // access.
        String url = shadowOf((WebView) privacy.findViewById(R.id.wbView)).getLastLoadedUrl();
        System.out.println("privacy page: " + url);
        // Only the scheme and the word "privacy" are pinned. The println shows the full URL in the
        // test output.
        assertTrue(url, url.startsWith("https://") && url.contains("privacy"));
    }

    // ---- home banners ----

    @Test
    public void homeShowsTheShippedBannersAndATapOpensTheAlbumForItsTypeAndMenu() {
        // Media is installed before the app starts, as in the other tests that reach the album.
        DeviceMedia.install();
        Activity home = AppHost.start();
        RecyclerView pages = bannerPages(home);
        assertEquals("two banners shipped", 2, pages.getAdapter().getItemCount());
        // Each banner page's item view is the ImageView itself, so the cast and the click act on
        // the picture.
        ImageView first = (ImageView) pages.findViewHolderForAdapterPosition(0).itemView;
        // Waits up to 50 × 100 ms for the banner image to load asynchronously before checking it.
        for (int i = 0; i < 50 && first.getDrawable() == null; i++) AppHost.idle(100);
        assertNotNull("the banner picture is loaded", first.getDrawable());
        AppHost.show(home);

        first.performClick();
        // The tap is expected to open the album directly. No dialog stands between them for a menu
        // this version has.
        Activity album = AppHost.follow(home);
        assertTrue(album instanceof AlbumActivity);
        FeatureIntent feature = album.getIntent().getParcelableExtra("featureIntent");
        // The album receives the banner's menuId and its media type through the FeatureIntent and
        // the Album config extras.
        assertEquals(8, feature.menuId);
        assertEquals(MediaType.ALL, ((Album) album.getIntent().getSerializableExtra(Album.EXTRA_CONFIG)).mediaType);
    }

    /** The app as it starts on a device that downloaded a newer banner config in an earlier session. */
    public static class AppWithNewerBanners extends App {
        @Override
        public void onCreate() {
            // ConfigManager is used below before super.onCreate runs, so the context and MMKV are
            // made ready first.
            appContext = this;
            MMKV.initialize(this);
            // One config entry with one banner, of type IMAGE, whose menuId is one the test treats
            // as unknown to this version. It reuses a shipped image name, so the picture can still
            // load.
            String json = "[{\"minVersionCode\":0,\"maxVersionCode\":0,\"bannerBeans\":["
                    + "{\"name\":\"future\",\"mediaType\":\"IMAGE\",\"menuId\":9999,\"imagesName\":[\"banner_abs.png\"]}]}]";
            ConfigManager.configFileDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(ConfigManager.configFileDir, "banner_config_beta_2.json"))) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A write failure becomes an AssertionError, so the test stops at startup instead
                // of silently running with the shipped banners.
                throw new AssertionError(e);
            }
            // Set together with the file. restore() deletes the file and sets this key back to 0.
            ConfigManager.putInt("bannerVersion", 1);
            super.onCreate();
        }
    }

    @Test
    @Config(application = AppWithNewerBanners.class)
    public void aBannerForAMenuThisVersionLacksOffersTheUpdateThatOpensTheStore() {
        DeviceMedia.install();
        Activity home = AppHost.start();
        RecyclerView pages = bannerPages(home);
        // Only the written banner is listed, so the file's contents replaced the shipped ones.
        assertEquals(1, pages.getAdapter().getItemCount());
        pages.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertTrue(AppHost.show(home).contains(home.getString(R.string.update_app_tip)));
        // peek leaves the queue as it is. The only thing started so far must be nothing, proving
        // no album opened.
        assertEquals("no album", null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        dialog.findViewById(R.id.tvBtnOk).performClick();
        // getNext pops the queue, so this is the first activity started after the OK tap.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(!dialog.isShowing());
    }

    // ---- the storage permission step ----

    @Test
    public void storagePermissionDeniedShowsGoToSettingsAndGrantedOpensTheAlbum() {
        Activity home = AppHost.start();
        home.findViewById(R.id.rlBtnEnhanceBody).performClick();
        AppHost.idle(100);
        // The tap must have started the system permission prompt rather than the album. The helper
        // asserts this before answering.
        answerPermissionPrompt(home, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertTrue(AppHost.show(home).contains(home.getString(R.string.no_permission_tip)));
        dialog.findViewById(R.id.tvBtnOk).performClick();
        // OK on the "no permission" dialog sends the user to the app's system details page,
        // addressed by a package: URI.
        Intent settingsPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.getAction());
        assertEquals("package:" + home.getPackageName(), settingsPage.getDataString());

        // Lets the dialog's dismissal finish before the same button is tapped again.
        AppHost.idle(600);
        home.findViewById(R.id.rlBtnEnhanceBody).performClick();
        // Installed between the tap and the answer: the album opens only once the grant arrives.
        DeviceMedia.install();
        answerPermissionPrompt(home, PackageManager.PERMISSION_GRANTED);
        Activity album = AppHost.follow(home);
        assertTrue(album instanceof AlbumActivity);
        // The menuId that the enhance-body button puts in its FeatureIntent.
        assertEquals(1, ((FeatureIntent) album.getIntent().getParcelableExtra("featureIntent")).menuId);
    }

    @Test
    public void anInterruptedStoragePromptCountsAsDeniedAndOpensNoAlbum() {
        Activity home = AppHost.start();
        home.findViewById(R.id.rlBtnEnhanceBody).performClick();
        AppHost.idle(100);
        // Pops the permission prompt off the queue, so the later null check sees only what the
        // answer starts.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An interrupted request answers with empty name and result arrays.
        Intent answered = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[0])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[0]);
        // Delivers the result to the activity as the system would when the prompt returns.
        shadowOf(home).receiveResult(prompt, Activity.RESULT_OK, answered);
        AppHost.idle(300);
        // With empty arrays, nothing counts as granted, so no album may start and the denied
        // dialog must appear.
        assertNull("no album", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
    }

    // ---- launchWithOption ----

    @Test
    public void nextOnTheSavedPhotoReturnsHomeToTheAlbumAndOptionTwoOpensBilling() throws Exception {
        DeviceMedia.install();
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        // Home, then the album, then picking the photo opens the editor. The idles give the editor
        // and the save time to finish on the looper.
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnEnhanceBody);
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        AppHost.idle(1500);
        editor.findViewById(R.id.ivBtnSave).performClick();
        AppHost.idle(5000);
        Activity saved = AppHost.follow(editor);
        assertTrue(saved instanceof SavePreviewActivity);

        // Next: launchWithOption(1) closes the screens above home, and the new home opens the album.
        Activity next = AppHost.tap(saved, R.id.rlBtnNext);
        assertTrue(next instanceof AlbumActivity);
        // Both screens above home must be finishing once Next has run.
        assertTrue("editor and saved screen closed", editor.isFinishing() && saved.isFinishing());
        assertEquals(MediaType.ALL, ((Album) next.getIntent().getSerializableExtra(Album.EXTRA_CONFIG)).mediaType);
        // Unlike the enhance-body entry, this album opens with no FeatureIntent.
        assertEquals(null, next.getIntent().getParcelableExtra("featureIntent"));

        // No screen of the app asks for option 2; it opens billing.
        MainActivity.launchWithOption(next, 2);
        // The static call starts the activity from the given context, so follow(next) returns the
        // billing screen.
        assertTrue(AppHost.follow(next) instanceof BillingActivity);
    }

    // ---- helpers ----

    private static Activity settings() {
        // Every settings test starts from a fresh app start, so each one gets its own home and
        // settings screens.
        Activity settings = AppHost.tap(AppHost.start(), R.id.ivBtnSetting);
        assertTrue(settings instanceof SettingActivity);
        return settings;
    }

    /** Taps a row that hands the user to another app and returns what it asked for. */
    private static Intent tapOutside(Activity activity, int viewId) {
        // The idle lets click handlers that post their work reach startActivity before the queue
        // is read.
        activity.findViewById(viewId).performClick();
        AppHost.idle(100);
        // getNextStartedActivity removes the intent from the queue, so each call returns a
        // different intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an app was asked for", intent);
        System.out.println("== outside the app: " + intent);
        return intent;
    }

    /** Answers the system's permission prompt for every permission it asks, as the user does. */
    private static void answerPermissionPrompt(Activity activity, int answer) {
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("the system prompt, not the album", PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The prompt may ask for more permissions, but READ_EXTERNAL_STORAGE must be among them.
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, answer);
        Intent answered = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Answers with the exact intent the prompt was started with, so the request matches it.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answered);
        AppHost.idle(300);
    }

    /**
     * Waits 500 ms for the banner pager to be built. It then returns ViewPager2's inner
     * RecyclerView, whose view holders are the banner pages.
     */
    private static RecyclerView bannerPages(Activity home) {
        AppHost.idle(500);
        ViewPager2 pager = find(home.findViewById(R.id.displayView), ViewPager2.class);
        return (RecyclerView) pager.getChildAt(0);
    }

    /**
     * Throws if the position has no bound holder, so callers check
     * findViewHolderForAdapterPosition first.
     */
    private static int loading(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_loading).getVisibility();
    }

    /** A finger drags the list up by most of its height and lets go. */
    private static void swipeUp(RecyclerView list) {
        // All events share one downTime, and each carries a later eventTime, so the gesture reads
        // as one drag. For a 1000 px tall list it goes from 900 to 100 in ten moves of 80 px, 30
        // ms apart.
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, from = list.getHeight() * 0.9f, to = list.getHeight() * 0.1f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, to, 0));
        // 1500 ms lets the fling settle and the newly shown card start.
        AppHost.idle(1500);
    }

    /**
     * Depth-first search in child order that returns the first match, including the root itself.
     * Returns null when no view of the type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- screens that fit ----

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onASmallScreenProAndSettingsBringEveryRowAndButtonWholeIntoTheWindow() {
        Activity home = AppHost.start();
        Activity billing = AppHost.tap(home, R.id.ivBtnPro);
        assertTrue(billing instanceof BillingActivity);
        for (int id : new int[]{R.id.ivBtnCancel, R.id.rlBtnYear, R.id.rlBtnMonth, R.id.rlBtnPermanent, R.id.tvBtnContinue}) {
            scrollIntoWindow(billing, id);
        }

        Activity settings = AppHost.tap(home, R.id.ivBtnSetting);
        assertTrue(settings instanceof SettingActivity);
        int[] rows = {R.id.rlBtnUpdateToPro, R.id.rlSubscribe, R.id.rlBtnVideoBody, R.id.rlBtnTutorials, R.id.rlBtnRate,
                R.id.rlBtnShare, R.id.rlBtnContactUs, R.id.rlBtnPrivacyPolicy};
        for (int id : rows) {
            scrollIntoWindow(settings, id);
        }
        // The app name and version sit at the bottom of settings. Each must be fully visible and
        // overlap none of the rows.
        for (int label : new int[]{R.id.tvAppName, R.id.tvVersion}) {
            Rect shown = scrollIntoWindow(settings, label);
            for (int id : rows) {
                Rect row = new Rect();
                settings.findViewById(id).getGlobalVisibleRect(row);
                assertTrue("the app name and version lie over no row", !Rect.intersects(shown, row));
            }
        }
    }

    /**
     * Brings a view into the window as scrolling does (a screen that does not scroll stays as it
     * is), checks that it is shown whole inside the window and returns where it lies.
     */
    private static Rect scrollIntoWindow(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        // Asks each scrolling parent to bring the whole view into view at once, with the immediate
        // flag set to true. A parent that cannot scroll leaves it where it is.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        AppHost.idle(100);
        Rect shown = new Rect();
        String name = activity.getResources().getResourceEntryName(viewId);
        assertTrue(name + " is shown", view.isShown() && view.getGlobalVisibleRect(shown));
        // The visible rect must match the view's full size; a view clipped by the window would
        // show a smaller rect. The sizes are compared as strings so a failure prints both.
        assertEquals(name + " lies whole inside the window", view.getWidth() + "x" + view.getHeight(),
                shown.width() + "x" + shown.height());
        return shown;
    }
}
