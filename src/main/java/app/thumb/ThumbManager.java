/*
 * Coordinates thumbnail extraction. init creates a fixed-size daemon worker pool and sizes the
 * shared ThumbPool, and createClient builds a ThumbClient per media with an ordered list of
 * extractor factories. Results reach the main thread through post. Clients are kept in a list that
 * remove and release walk, and all clients share the FrameIndex and the pool. init must come
 * before createClient, and release ends everything: after it, post drops work and checkState
 * throws.
 */
package app.thumb;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Supplier;

import app.media.MediaType2;
import app.priority.exec.PriorityThreadPool;
import app.thumb.extract.OnlyKeyFrameExtractor;
import app.thumb.extract.SimpleFFExtractor;
import app.thumb.extract.ThumbExtractor;
import app.thumb.pool.ThumbPool;
import app.util.AssetHelper;
import app.util.UriUtil;
import app.util.media.MediaMetadata;

import com.media.lib.source.item.MediaItem;

import lib.core.media.data.info.MediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Owns the thumbnail pool, the frame index and the worker threads shared by its clients. A
 * client is made per media path; results are posted to the main thread.
 */
public class ThumbManager {
    /** Thumbs the pool keeps in memory, counted at the thumb area. */
    private static final int POOL_THUMBS = 120;

    /**
     * Shared by every client and sized in init to POOL_THUMBS thumbs of thumbArea pixels at 4
     * bytes each.
     */
    final ThumbPool pool;
    final FrameIndex frameIndex = new FrameIndex();
    /**
     * Null until init; a non-null value marks the manager as initialised, which init, checkState
     * and release all test.
     */
    PriorityThreadPool executor;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ThumbClient> clients = new ArrayList<>();
    private int thumbArea;
    /**
     * Volatile so that post, the runnables it queued and checkState see a release made on any
     * thread.
     */
    private volatile boolean released;
    private volatile long lastDeliveredMs;

    public ThumbManager() {
        this(new ThumbPool());
    }

    /**
     * A manager whose clients keep their thumbs in the given, not yet initialised pool.
     */
    public ThumbManager(ThumbPool pool) {
        this.pool = pool;
    }

    /**
     * @param threads   worker threads for extraction
     * @param thumbArea pixels of one thumb
     */
    public void init(int threads, int thumbArea) {
        // A second init throws, so the executor and the pool size are set only once.
        if (executor != null) {
            throw new IllegalStateException("has initialized before.");
        }
        // Clamped to at least 1 so every client's thumb area and the pool budget stay positive;
        // for example, thumbArea 0 becomes 1.
        this.thumbArea = Math.max(1, thumbArea);
        int count = Math.max(1, threads);
        // Core and maximum size are both count, so the number of workers is fixed; they are daemon
        // threads named thumb-worker.
        executor = new PriorityThreadPool(count, count, 1, TimeUnit.SECONDS, r -> {
            Thread thread = new Thread(r, "thumb-worker");
            thread.setDaemon(true);
            return thread;
        });
        // Byte budget: thumbArea 10000 gives 120 * 10000 * 4 = 4,800,000, matching valueSize's 4
        // bytes per pixel, so about 120 thumbs fit. The int product only stays in range while
        // thumbArea is below about 4.47 million.
        pool.init(POOL_THUMBS * this.thumbArea * 4);
    }

    /**
     * A client for the media: a {@link MediaItem}, a {@link MediaSource} or a path string (a file
     * path or a content URI). Frames come from the platform's retriever at the key frames; the
     * native decoder is the fallback where its library is present.
     */
    public ThumbClient createClient(Object media) {
        // Throws before init and after release.
        checkState();
        final String file;
        final int fileFrom;
        // Picks the path and its source: a MediaItem always counts as fileFrom 0, a MediaSource
        // carries its own, and anything else goes through String.valueOf, so null becomes "null".
        if (media instanceof MediaItem) {
            file = ((MediaItem) media).filePath;
            fileFrom = 0;
        } else if (media instanceof MediaSource) {
            file = ((MediaSource) media).filePath;
            fileFrom = ((MediaSource) media).fileFrom;
        } else {
            file = String.valueOf(media);
            fileFrom = 0;
        }
        // Suppliers put off building each extractor, and with it the metadata read, until the
        // supplier is called.
        List<Supplier<ThumbExtractor>> extractors = new ArrayList<>();
        extractors.add(() -> new OnlyKeyFrameExtractor(readMetadata(file, fileFrom)));
        extractors.add(() -> new SimpleFFExtractor(file));
        ThumbClient client = new ThumbClient(this, media, extractors, thumbArea);
        // The list has its own monitor because createClient, remove and release may run on
        // different threads.
        synchronized (clients) {
            clients.add(client);
        }
        return client;
    }

    /**
     * Reads the video's duration and display size with the platform retriever. Any failure to open
     * or read leaves durationUs, width and height at 0 instead of throwing, and the metadata still
     * comes back with path, source and type set.
     */
    private static MediaMetadata readMetadata(String file, int fileFrom) {
        MediaMetadata metadata = new MediaMetadata();
        metadata.fileFrom = fileFrom;
        metadata.filePath = file;
        metadata.mediaType = MediaType2.VIDEO;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // fileFrom 1 means an asset, which is opened as a descriptor with an offset and a
            // length into the package file.
            if (fileFrom == 1) {
                AssetFileDescriptor fd = AssetHelper.INSTANCE.openFd(file);
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    try {
                        // Closed as soon as setDataSource returns, whether or not it threw; an
                        // error on close is ignored.
                        fd.close();
                    } catch (java.io.IOException ignored) {
                    }
                }
            } else if (UriUtil.isContentUri(file)) {
                retriever.setDataSource(app.AppContext.context, android.net.Uri.parse(file));
            } else {
                retriever.setDataSource(file);
            }
            // The duration comes in milliseconds, so 12345 ms becomes 12,345,000 µs. A missing or
            // non-numeric value parses to 0.
            metadata.durationUs = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            int w = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // At 90 or 270 degrees the stored frame is sideways, so width and height swap to give
            // the display size. A 1920 x 1080 stream rotated 90 becomes 1080 wide and 1920 high.
            boolean swap = rotation == 90 || rotation == 270;
            metadata.width = swap ? h : w;
            metadata.height = swap ? w : h;
        } catch (RuntimeException | java.io.IOException e) {
            // Catches both the retriever's runtime failures and the IOException from openFd,
            // prints the trace, and returns whatever was filled in so far.
            e.printStackTrace();
        } finally {
            try {
                // A failure in release is ignored so the metadata is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return metadata;
    }

    /**
     * Null or non-numeric text gives 0. Surrounding whitespace is trimmed first, so " 90 " reads
     * as 90.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void checkState() {
        if (released || executor == null) {
            throw new IllegalStateException("ThumbManager is " + (released ? "released." : "not initialized."));
        }
    }

    /**
     * Runs r on the main thread; false once released, and then r never runs.
     */
    boolean post(Runnable r) {
        // Checked before posting so nothing is queued after release. The second check inside the
        // runnable covers a release that comes after posting but before the runnable runs on the
        // main thread.
        if (released) {
            return false;
        }
        return mainHandler.post(() -> {
            if (!released) r.run();
        });
    }

    void markDelivered() {
        lastDeliveredMs = System.currentTimeMillis();
    }

    /**
     * Stops the client's work and returns its thumbs to the pool.
     */
    void remove(ThumbClient client) {
        // stopped is set under the client's own lock before its pending work is cancelled and
        // abandoned.
        synchronized (client.lock) {
            client.stopped = true;
        }
        client.cancelPending();
        client.abandon();
        synchronized (clients) {
            clients.remove(client);
        }
        // Recycling runs on a worker so the caller doesn't wait for it. release calls remove
        // before shutting the executor down, so this task is still accepted.
        executor.execute(client.alignThumbRange::recycleAll);
    }

    /**
     * Drops the references a listener got with its thumbs.
     */
    public void recycle(List<ThumbSlot> slots) {
        // A null list is ignored, and so is any call after release, because by then
        // pool.release(true) has already run.
        if (slots == null || released) {
            return;
        }
        for (ThumbSlot slot : slots) {
            // Slots with no thumb yet are skipped; each filled slot gives up one reference.
            if (slot != null && slot.thumb != null) {
                slot.thumb.release();
            }
        }
    }

    public void shutdown() {
        release();
    }

    /**
     * Stops every client, waits briefly for the workers and recycles all pooled thumbs.
     */
    public void release() {
        // Returns at once if the manager was never initialised or is already released, so repeated
        // calls do nothing.
        if (released || executor == null) {
            return;
        }
        List<ThumbClient> all;
        // The list is copied under its lock because remove changes it under the same lock;
        // iterating the live list while removing would fail.
        synchronized (clients) {
            all = new ArrayList<>(clients);
        }
        for (ThumbClient client : all) {
            remove(client);
        }
        released = true;
        // Shutdown comes after the removals, so their recycleAll tasks are queued before the
        // executor stops accepting work.
        executor.shutdown();
        frameIndex.clear();
        try {
            // Waits up to 2 seconds for running and queued work, then goes on regardless. An
            // interrupt restores the thread's flag.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs last, after the wait, so workers that finished in time have already returned their
        // thumbs.
        pool.release(true);
    }
}
