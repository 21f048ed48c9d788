/*
 * Tests that run the app from its home screen through AppHost and DeviceMedia, following which
 * activity each tap opens and what that activity's intent and views hold. Native graphics mode
 * lets real bitmaps be created. Robolectric shadows of the media retriever and extractor stand in
 * for a playable video. The tests find the views to tap and read by walking the view tree for
 * visible text or a content description, and they wait by idling the host in small steps.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.AlbumActivity;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.CropActivity;
import com.calvinia.muscle.editor.activity.imagepanel.ImageEditActivity;
import com.calvinia.muscle.editor.bean.ImageEditMedia;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.config.SizeCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** From home through the album to the photo editor and the video crop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumImportTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from DeviceMedia's setup.
        DeviceMedia.install();
    }

    @Test
    public void aPickedPhotoIsScaledAndOpensTheEditorOnTheFeatureAskedFor() throws Exception {
        DeviceMedia.writePhoto("me.jpg", 600, 800);
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnEnhanceBody);
        assertTrue(album instanceof AlbumActivity);
        Activity editor = DeviceMedia.pick(album, "me.jpg");
        assertTrue(editor instanceof ImageEditActivity);
        ImageEditMedia media = editor.getIntent().getParcelableExtra("editMedia");
        // The expected size comes from SizeCalculator itself, so the test checks the editor used
        // it without fixing the numbers.
        android.util.Size scaled = SizeCalculator.scaledSize(600, 800);
        assertEquals(scaled.getWidth(), media.editWidth);
        assertEquals(scaled.getHeight(), media.editHeight);
        // editUri is used as a plain file path here, and the file must be non-empty.
        assertTrue("the scaled copy is written", new File(media.editUri).length() > 0);
        // Enhance Body opens the body features.
        assertTrue(texts(editor.findViewById(R.id.rvSubMenus)).contains("Slim"));

        Activity home = AppHost.start();
        // A fresh home start. Retouch Selfie must lead to face menus that include "Retouch" and
        // leave out "Slim".
        Activity faceEditor = DeviceMedia.pick(AppHost.tap(home, R.id.rlBtnRetouchSelfie), "me.jpg");
        List<String> faceMenus = texts(faceEditor.findViewById(R.id.rvSubMenus));
        assertTrue(faceMenus.toString(), faceMenus.contains("Retouch") && !faceMenus.contains("Slim"));
    }

    @Test
    public void aBrokenPhotoShowsTheReadErrorAndStaysInTheAlbum() throws Exception {
        DeviceMedia.writeBrokenPhoto("broken.jpg");
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnEnhanceBody);
        // The tip is read from resources, so the match does not depend on the test locale's
        // wording.
        String tip = album.getString(R.string.image_read_err_tip);
        assertTrue("the read error is shown", tapAndWaitFor(album, "broken.jpg", tip));
        // AppHost.follow still yields the album, so no editor was opened for the broken file.
        assertTrue(AppHost.follow(album) instanceof AlbumActivity);
    }

    @Test
    public void aPickedShortVideoIsMeasuredAndOpensTheCropScreen() throws Exception {
        // 640 x 360 and 4000 ms, registered through writeVideo.
        writeVideo("clip.mp4", 640, 360, 4000);
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnImportVideo);
        Activity crop = DeviceMedia.pick(album, "clip.mp4");
        assertTrue(crop.getClass().getName(), crop instanceof CropActivity);
        VideoEditMedia media = crop.getIntent().getParcelableExtra("editMedia");
        assertEquals(640, media.originalWidth);
        assertEquals(360, media.originalHeight);
    }

    @Test
    public void anUnreadableVideoShowsTheReadErrorAndStaysInTheAlbum() throws Exception {
        // Nothing is registered with the shadows for this path, so the file cannot be read as
        // video.
        File file = new File(DeviceMedia.folder(Environment.DIRECTORY_MOVIES), "bad.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a video".getBytes());
        }
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnImportVideo);
        String tip = album.getString(R.string.video_read_err_tip);
        assertTrue("the read error is shown", tapAndWaitFor(album, "bad.mp4", tip));
        assertTrue(AppHost.follow(album) instanceof AlbumActivity);
    }

    @Test
    public void theProBannerOnTheVideoPageOpensBillingForAFreeUser() {
        Activity album = AppHost.tap(AppHost.start(), R.id.rlBtnImportVideo);
        View banner = album.findViewById(R.id.fl_top_banner);
        // The banner is hidden on the album's first page.
        assertFalse(banner.isShown());
        find(album.getWindow().getDecorView(), "Videos").performClick();
        // Gives the page switch 300 ms to settle before visibility is checked.
        AppHost.idle(300);
        assertTrue("the banner shows on the video page", banner.isShown());
        banner.performClick();
        assertTrue(AppHost.follow(album) instanceof BillingActivity);
    }

    /**
     * Writes a file into Movies and gives the host its video format for that file: Robolectric
     * can't write a playable MP4, so the retriever's metadata and a frame, and the extractor's
     * track, are registered for the file's path.
     */
    static File writeVideo(String name, int width, int height, long durationMs) throws IOException {
        File file = new File(DeviceMedia.folder(Environment.DIRECTORY_MOVIES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes make the file exist and be non-empty. Its content is never parsed.
            out.write(new byte[4096]);
        }
        // The shadows look up their data by this source, so it is built from the same path the
        // album will pass.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The metadata duration is in milliseconds as a string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(70, 110, 170));
        // Registers one frame at time 0 with the video's own size.
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // MediaFormat durations are in microseconds, so 4000 ms becomes 4,000,000.
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // One track with a 1024-byte sample lets the extractor report the video format.
        ShadowMediaExtractor.addTrack(source, format, new byte[1024]);
        return file;
    }

    /** Taps the album cell of the file and watches the screen until the text shows. */
    private static boolean tapAndWaitFor(Activity album, String fileName, String text) {
        // Lets the album list load before its cells are searched.
        AppHost.idle(1000);
        View cell = findDescribed(album.getWindow().getDecorView(), fileName);
        // Asserts the cell was found, with the file name in the failure message.
        assertNotEquals("the album shows " + fileName, null, cell);
        cell.performClick();
        // Polls up to 30 times at 100 ms, about 3 s in all, and returns true as soon as the text
        // shows anywhere visible.
        for (int i = 0; i < 30; i++) {
            AppHost.idle(100);
            if (texts(album.getWindow().getDecorView()).contains(text)) {
                AppHost.show(album);
                return true;
            }
        }
        // The text never appeared within the polling window.
        return false;
    }

    private static View findDescribed(View view, String description) {
        // A view without a description is compared as an empty one. The search is depth first, and
        // the first match wins.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDescribed(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // contentEquals compares the text's characters whatever CharSequence type getText returns.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Texts of shown TextViews in depth-first order, with empty ones left out.
     */
    static List<String> texts(View view) {
        List<String> out = new java.util.ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false if the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped and hidden menus do not count.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
