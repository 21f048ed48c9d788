/*
 * Tests ThumbClient against ThumbManager. Each test asks a client for thumbs over a time range
 * with a grid step, waits for the work to finish and checks the last list the listener received.
 * One test runs a real file through Robolectric's media shadows. The others swap in
 * CountingExtractor, which records every key pass and every exact-decode range, to show that
 * overlapping ranges and a second client of the same video reuse thumbs instead of decoding them
 * again.
 */
package app.thumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.core.util.Supplier;
import app.thumb.extract.ThumbExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThumbClientTest {
    private final ThumbManager manager = new ThumbManager();
    /**
     * Holds every list the listener receives, in order; the tests read only the last one.
     */
    private final List<List<ThumbSlot>> delivered = new ArrayList<>();

    @After
    public void tearDown() {
        manager.release();
    }

    /**
     * Waits up to 10 s on the client's pending future, then runs the main looper so that a
     * delivery posted there reaches the listener before the list is read.
     */
    private List<ThumbSlot> updateAndWait(ThumbClient client, long s, long e, long g) throws Exception {
        client.update(s, e, g);
        client.pending.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.size() > 0);
        return delivered.get(delivered.size() - 1);
    }

    private static List<Long> starts(List<ThumbSlot> slots) {
        List<Long> starts = new ArrayList<>();
        for (ThumbSlot slot : slots) starts.add(slot.start);
        return starts;
    }

    /**
     * A 3 s, 320 x 180 clip written by the test; Robolectric's media shadows stand in for the
     * platform's demuxer and frame retriever on it (one key frame at 0, a red picture).
     */
    @Test
    public void aVideoFileGivesOneThumbPerGridStepSizedToTheThumbArea() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The shadows serve the track, metadata and frame registered below for this path's
            // DataSource.
            out.write(new byte[256]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 180);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        // The thumb area is 32 * 18 = 576 px. The test expects the 320 x 180 frame to come back as
        // 32 x 18, the same 16:9 shape.
        manager.init(1, 32 * 18);
        ThumbClient client = manager.createClient(file.getPath());
        client.setListener(delivered::add);
        // With end 3,000,000 and step 1,024,000, the slots start at 0, 1,024,000 and 2,048,000;
        // the next one, 3,072,000, is past the end.
        List<ThumbSlot> thumbs = updateAndWait(client, 0, 3_000_000, 1_024_000);

        assertEquals(java.util.Arrays.asList(0L, 1_024_000L, 2_048_000L), starts(thumbs));
        for (ThumbSlot slot : thumbs) {
            Bitmap bitmap = slot.getBitmap();
            assertNotNull(bitmap);
            assertEquals(32, bitmap.getWidth());
            assertEquals(18, bitmap.getHeight());
            // (16, 9) is the middle pixel of the 32 x 18 thumb.
            assertEquals(Color.RED, bitmap.getPixel(16, 9));
        }
    }

    /** Gives a frame for every asked time and records the key passes and the ranges it decoded. */
    private static final class CountingExtractor implements ThumbExtractor {
        /**
         * Shared with the test. A {-1, -1} entry marks a key pass, and any other entry is one
         * exact-decode range.
         */
        final List<long[]> accurateRanges;

        CountingExtractor(List<long[]> accurateRanges) {
            this.accurateRanges = accurateRanges;
        }

        @Override
        public boolean init(int thumbArea) {
            return true;
        }

        @Override
        public long getDuration() {
            return 10_000_000L;
        }

        @Override
        public void extractKeyFrames(List<ExtractedKeyItem> ret, long start, long seek, long step, int no, KeyExtractCallback cb) {
            accurateRanges.add(new long[]{-1, -1});
            ret.add(new ExtractedKeyItem(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), start, 1f));
            cb.onKeyItems(ret, 0, 1, true);
        }

        @Override
        public void extractAccurate(List<ExtractedAccurateItem> ret, long start, long end, long step, int no, AccurateExtractCallback cb) {
            accurateRanges.add(new long[]{start, end});
            for (long t = start; t < end; t += step) {
                // Makes one item per step in [start, end). When the callback accepts the time, the
                // item is added with no bitmap; otherwise it gets a 4 x 4 bitmap. Either way its
                // frame time equals the time asked for.
                ret.add(cb.acceptAccurateItem(t, true, t) ? new ExtractedAccurateItem(null, t, t, 0)
                        : new ExtractedAccurateItem(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), t, t, 1f));
            }
            cb.onAccurateItems(ret, 0, ret.size());
        }

        @Override
        public void release() {
        }
    }

    private ThumbClient countingClient(List<long[]> calls) {
        Supplier<ThumbExtractor> extractor = () -> new CountingExtractor(calls);
        ThumbClient client = new ThumbClient(manager, "clip", Collections.singletonList(extractor), 16);
        client.setListener(delivered::add);
        return client;
    }

    private static String describe(List<long[]> calls) {
        StringBuilder b = new StringBuilder();
        // Turns the recorded calls into text such as "key 0-4096000", so a test can compare a
        // whole call sequence in one assertion.
        for (long[] c : calls) b.append(c[0] < 0 ? "key " : c[0] + "-" + c[1] + " ");
        return b.toString().trim();
    }

    @Test
    public void anOverlappingUpdateKeepsItsThumbsAndDecodesOnlyTheNewSlots() throws Exception {
        // JUnit makes a new instance for each test, so each test gets a fresh manager, and
        // tearDown releases it.
        manager.init(1, 16);
        List<long[]> calls = Collections.synchronizedList(new ArrayList<>());
        ThumbClient client = countingClient(calls);

        // The first range makes slots 0, 1,024,000, 2,048,000 and 3,072,000.
        updateAndWait(client, 0, 4_096_000, 1_024_000);
        // This range shares 2,048,000 and 3,072,000 with the first, so only 4,096,000 and
        // 5,120,000 are new.
        List<ThumbSlot> thumbs = updateAndWait(client, 2_048_000, 6_144_000, 1_024_000);

        // one key pass for the first range only, then the slots 4,096,000 and 5,120,000
        assertEquals("key 0-4096000 4096000-6144000", describe(calls));
        assertEquals(java.util.Arrays.asList(2_048_000L, 3_072_000L, 4_096_000L, 5_120_000L), starts(thumbs));
        for (ThumbSlot slot : thumbs) {
            assertEquals(slot.start, slot.frameTime);
            assertNotNull(slot.getBitmap());
        }
    }

    @Test
    public void aSecondClientOfTheSameVideoTakesTheDecodedThumbsFromThePool() throws Exception {
        manager.init(1, 16);
        List<long[]> first = Collections.synchronizedList(new ArrayList<>());
        List<long[]> second = Collections.synchronizedList(new ArrayList<>());
        // The two clients have separate extractors and call lists but share the manager and the
        // path "clip".
        updateAndWait(countingClient(first), 0, 3_072_000, 1_024_000);
        List<ThumbSlot> thumbs = updateAndWait(countingClient(second), 0, 3_072_000, 1_024_000);

        assertEquals("key 0-3072000", describe(first));
        // The second client still makes a key pass but no exact-decode pass, because its three
        // slots come from what the first client decoded.
        assertEquals("key", describe(second));
        assertEquals(java.util.Arrays.asList(0L, 1_024_000L, 2_048_000L), starts(thumbs));
    }
}
