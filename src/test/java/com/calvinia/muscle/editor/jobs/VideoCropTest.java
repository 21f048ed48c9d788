/*
 * Drives video import from the app's start under Robolectric. writeVideo makes a small file in
 * Movies and registers its format, frames and metadata with the host; reachCrop starts the app and
 * picks that file to reach CropActivity; the tests then drag the crop strip's handles and press
 * next (Import) to reach EditActivity. The Samples shadow replaces MediaExtractor and reads the
 * formats writeVideo stored in its static maps, so writeVideo has to run before the app opens the
 * file. waitFor and pause let the app's own threads run in real time, because the album and the
 * player load off the main thread.
 */
package com.calvinia.muscle.editor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinia.muscle.editor.AppHost;
import com.calvinia.muscle.editor.DeviceMedia;
import com.calvinia.muscle.editor.R;
import com.calvinia.muscle.editor.activity.CropActivity;
import com.calvinia.muscle.editor.activity.EditActivity;
import com.calvinia.muscle.editor.bean.VideoEditMedia;
import com.calvinia.muscle.editor.dialog.TimeoutLoadingDialog;
import com.calvinia.muscle.editor.dialog.ProDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoCropTest.Samples.class)
public class VideoCropTest {
    /**
     * SAMPLE is both the byte size of every sample that readSampleData writes and the buffer size
     * of the pass-through codec.
     */
    static final int SAMPLE = 1024;
    static final int FPS = 30;
    static final int AUDIO_RATE = 50;   // AAC samples a second in a clip with sound

    @Test
    public void aPickedVideoOpensTheCropScreenWithItsThumbnailsAndWholeRange() throws IOException {
        CropActivity crop = reachCrop("clip.mp4", 6_000_000L);
        ViewGroup strip = crop.findViewById(R.id.view_crop_time);
        // Thumbnails arrive asynchronously, so the test waits until the last one has a drawable;
        // waitFor returns quietly on timeout, which leaves the asserts below to report the
        // failure.
        waitFor(() -> strip.getChildCount() > 0 && ((ImageView) strip.getChildAt(strip.getChildCount() - 1)).getDrawable() != null);
        assertTrue(strip.getChildCount() > 0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertNotNull("thumbnail " + i, ((ImageView) strip.getChildAt(i)).getDrawable());
        }
        // The whole clip, 6,000,000 us, is the starting range and shows as 6.0 s.
        assertEquals("Selected: 6.0s", text(crop, R.id.tv_crop_duration));
        assertFalse("the loading dialog is gone", ShadowDialog.getLatestDialog() instanceof TimeoutLoadingDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue("the first ratio is picked", ((ViewGroup) crop.findViewById(R.id.ll_ratio)).getChildAt(0).isSelected());
        assertNotEquals(View.VISIBLE, crop.findViewById(R.id.cl_pro_banner).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProDialog);
    }

    @Test
    public void theHandlesSetTheRangeWithinTheMinimumAndNextOpensTheEditorWithIt() throws IOException {
        CropActivity crop = reachCrop("clip.mp4", 6_000_000L);
        View strip = crop.findViewById(R.id.view_crop_time);
        // pole is the strip's left padding, where the start handle sits, and room is the width
        // between the two paddings that maps onto the clip; e.g. a 700 px strip with 50 px padding
        // has room 600, so each 100 px of room stands for 1 s of the 6.
        int pole = strip.getPaddingLeft(), room = strip.getWidth() - 2 * pole;
        // The end handle is grabbed in the middle of the right padding and dropped at half the
        // room: 3 s of 6.
        drag(strip, strip.getWidth() - pole / 2f, pole + room * 0.5f);        // end handle to the middle
        assertEquals("Selected: 3.0s", text(crop, R.id.tv_crop_duration));
        // Pushing the start handle past the end stops it 1 s before the end, at 2 s.
        drag(strip, pole / 2f, strip.getWidth() - 1);                        // start handle past the end
        assertEquals("kept at the minimum length", "Selected: 1.0s", text(crop, R.id.tv_crop_duration));
        // The start handle now sits at 2/6 of the room (2 s), so it is grabbed there and dropped
        // at 1/6, giving a 1 s to 3 s range.
        drag(strip, pole / 2f + room * (2 / 6f), pole + room * (1 / 6f));  // start handle back to 1 s

        Activity edit = next(crop);
        assertTrue(edit instanceof EditActivity);
        VideoEditMedia media = ((EditActivity) edit).getMedia();
        // The tolerance of 40 ms is a little more than one frame at 30 fps, which is about 33 ms.
        assertEquals(1_000_000L, media.startTimeUs, 40_000L);
        assertEquals(3_000_000L, media.endTimeUs, 40_000L);
    }

    @Test
    public void aLongVideoOffersProOnceAndNextKeepsTheFreeTenSeconds() throws IOException {
        // At 15 s the clip is longer than the free 10 s, so the crop screen opens with the Pro
        // dialog.
        CropActivity crop = reachCrop("long.mp4", 15_000_000L);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the Pro dialog for long videos", dialog instanceof ProDialog && dialog.isShowing());
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        // Once the dialog is closed, the range starts as the free first 10 s.
        assertEquals("Selected: 10.0s", text(crop, R.id.tv_crop_duration));

        View strip = crop.findViewById(R.id.view_crop_time);
        int pole = strip.getPaddingLeft(), room = strip.getWidth() - 2 * pole;
        // The end handle sits at 10/15 of the room; dropping it on the strip's last pixel selects
        // all 15 s and brings up the Pro banner.
        drag(strip, pole + room * (10 / 15f) + pole / 2f, strip.getWidth() - 1);  // end handle to the end
        assertEquals("Selected: 15.0s", text(crop, R.id.tv_crop_duration));
        assertEquals(View.VISIBLE, crop.findViewById(R.id.cl_pro_banner).getVisibility());

        // Even with 15 s selected, next hands only 0 to 10 s to the editor for a non-VIP user.
        VideoEditMedia media = ((EditActivity) next(crop)).getMedia();
        assertEquals(0L, media.startTimeUs);
        assertEquals("a non-VIP user keeps 10 s", 10_000_000L, media.endTimeUs);

        // reset clears the latest dialog, so the check after reopening sees only what the second
        // crop screen shows.
        ShadowDialog.reset();
        reachCrop("long.mp4", 15_000_000L);
        assertFalse("offered once", ShadowDialog.getLatestDialog() instanceof ProDialog);
    }

    /** From the app's start: the home screen's video button, the album, the picked video. */
    static CropActivity reachCrop(String name, long durationUs) throws IOException {
        // Defaults: 30 fps and no sound track.
        return reachCrop(name, durationUs, FPS, false);
    }

    /** The same, for a video of fps frames a second, with an AAC track (sound) or without. */
    static CropActivity reachCrop(String name, long durationUs, int fps, boolean sound) throws IOException {
        DeviceMedia.install();
        writeVideo(name, 640, 360, durationUs, fps, sound);
        Activity home = AppHost.start();
        // The pause keeps the tap on the video button from counting as a repeat of an earlier tap.
        pause(600);
        Activity album = AppHost.tap(home, R.id.rlBtnImportVideo);
        waitFor(() -> hasDescription(album.getWindow().getDecorView(), name));  // the album lists on its own thread
        Activity crop = DeviceMedia.pick(album, name);
        waitFor(() -> text(crop, R.id.tv_crop_duration).endsWith("s"));  // the player opened the video
        AppHost.idle(1500);
        AppHost.show(crop);
        return (CropActivity) crop;
    }

    /** Taps next (Import) and follows to the editor. */
    static Activity next(Activity crop) {
        // The pause keeps the Import tap from being dropped; follow then picks up the activity
        // that the tap started.
        pause();
        crop.findViewById(R.id.tv_import).performClick();
        AppHost.idle(1000);
        Activity edit = AppHost.follow(crop);
        AppHost.idle(1500);
        AppHost.show(edit);
        return edit;
    }

    static void drag(View v, float fromX, float toX) {
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One move at the midpoint between from and to; e.g. a drag from 25 to 375 moves through
        // 200.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        AppHost.idle(300);
    }

    /** Lets the app's own threads run (in real time) until the condition holds, at most 5 s or the given time. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 5000);
    }

    static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
        // Each round checks the condition first, then idles the main looper for 100 ms and sleeps
        // 100 ms of real time, so 5000 ms is at most 50 rounds; it gives up quietly after that.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            AppHost.idle(100);
            pause(100);
        }
    }

    static boolean hasDescription(View v, String text) {
        // Depth-first search for any view whose content description equals text exactly; the album
        // counts as listing the file once one is found.
        if (text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasDescription(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A user's pause between taps (the app drops taps within 200 ms of the last one, by the wall clock). */
    static void pause() {
        pause(250);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently cutting the wait short.
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes a short video file into Movies and gives the host its content: the track format and
     * samples (read through MediaExtractor), the metadata and frames (MediaMetadataRetriever), and
     * an AVC codec that passes each sample through; with sound, an AAC track of AUDIO_RATE samples
     * a second too.
     */
    static File writeVideo(String name, int w, int h, long durationUs, int fps, boolean sound) throws IOException {
        File file = new File(DeviceMedia.folder(Environment.DIRECTORY_MOVIES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds only zeros; everything the app reads comes from the registrations
            // below, keyed by the file's path.
            out.write(new byte[SAMPLE * 4]);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Registered by path for Samples.setDataSource; any earlier sound for the same path is
        // removed, so rewriting a file without sound makes it silent.
        Samples.FILES.put(file.getPath(), format);
        Samples.SOUNDS.remove(file.getPath());
        if (sound) {
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            audio.setLong(MediaFormat.KEY_DURATION, durationUs);
            audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}));  // AAC LC, 48 kHz, stereo
            Samples.SOUNDS.put(file.getPath(), audio);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // Metadata duration is in milliseconds: 6,000,000 us gives "6000".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        // One frame per second, including both ends: a 6 s clip gets seven frames, at 0 through 6
        // s.
        for (long t = 0; t <= durationUs; t += 1_000_000L) {
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The blue channel grows with time, (t / 40,000) % 255: 25 at 1 s and 150 at 6 s, so
            // the thumbnails differ from one another.
            frame.eraseColor(Color.rgb(70, 110, (int) (t / 40_000L) % 255));
            ShadowMediaMetadataRetriever.addFrame(source, t, frame);
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, (in, out) -> out.put(in)));
        return file;
    }

    /**
     * The host's MediaExtractor over the files that writeVideo made: one video track of its frame
     * rate's samples a second, a sync sample each second, and maybe an audio track (1) of
     * AUDIO_RATE sync samples a second, with their times (Robolectric's own extractor gives no
     * sample times or flags). One track is read at a time.
     */
    @Implements(MediaExtractor.class)
    public static class Samples {
        /**
         * Static, so writeVideo can register a file before the app creates its extractor; every
         * extractor instance reads the same maps.
         */
        static final Map<String, MediaFormat> FILES = new HashMap<>();
        static final Map<String, MediaFormat> SOUNDS = new HashMap<>();
        private MediaFormat format;
        private MediaFormat sound;
        /**
         * -1 means no track is selected, and no samples are read until one is.
         */
        private int selected = -1;
        private int index;
        private int count;
        private int rate;
        private int sync;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            format = FILES.get(path);
            if (format == null) throw new IOException("no video at " + path);
            sound = SOUNDS.get(path);
            // selectTrack(-1) sets rate, sync and count from the video format while leaving no
            // track selected.
            selectTrack(-1);
        }

        @Implementation
        protected int getTrackCount() {
            // No track before a data source is set, one for the video, and two when sound was
            // registered.
            return format == null ? 0 : sound == null ? 1 : 2;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            // Track 1 is the sound and any other index is the video; the copy keeps the app's
            // changes away from the stored format.
            return new MediaFormat(track == 1 ? sound : format);
        }

        @Implementation
        protected void selectTrack(int track) {
            selected = track;
            // Video has fps samples a second with a sync sample every second (sync = rate); audio
            // has AUDIO_RATE samples a second, all of them sync. count always uses the video's
            // duration: 6 s at 30 fps is 180 samples, and 6 s of sound is 300.
            rate = track == 1 ? AUDIO_RATE : format.getInteger(MediaFormat.KEY_FRAME_RATE);
            sync = track == 1 ? 1 : rate;
            count = (int) (format.getLong(MediaFormat.KEY_DURATION) * rate / 1_000_000L);
        }

        @Implementation
        protected void unselectTrack(int track) {
            selected = -1;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            // -1 when no track is selected or reading has passed the last sample, which the reader
            // takes as end of stream.
            return selected >= 0 && index < count ? selected : -1;
        }

        @Implementation
        protected long getSampleTime() {
            // A sample's time follows from its index; e.g. index 45 at 30 fps is 1,500,000 us.
            return selected >= 0 && index < count ? index * 1_000_000L / rate : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            // At 30 fps, index 30 is a sync sample and index 31 is not; for audio every index is
            // sync.
            return index % sync == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (selected < 0 || index >= count) return -1;
            buffer.position(offset);
            // Writes SAMPLE zero bytes starting at offset and reports that size.
            buffer.put(new byte[SAMPLE]);
            return SAMPLE;
        }

        @Implementation
        protected boolean advance() {
            if (index >= count) return false;
            // Returns false on stepping onto count; e.g. with count 180, advancing from 179 gives
            // false and leaves index at 180.
            return ++index < count;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The target index is clamped to 0 through count - 1. SEEK_TO_NEXT_SYNC rounds up to a
            // multiple of sync (capped at count - 1), and every other mode rounds down; e.g. at 30
            // fps, 1.5 s gives 45, which becomes 60 for next sync and 30 otherwise.
            int at = (int) Math.max(0, Math.min(count - 1, timeUs * rate / 1_000_000L));
            index = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? Math.min(count - 1, (at + sync - 1) / sync * sync) : at / sync * sync;
        }

        @Implementation
        protected void release() {
        }
    }
}
