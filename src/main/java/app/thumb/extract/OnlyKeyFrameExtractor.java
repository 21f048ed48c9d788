/*
 * Produces thumbnails from sync frames only, using a list of key frame times from
 * KeyFrameTimeCache together with MediaMetadataRetriever. init sizes the output from the thumbnail
 * area and the source aspect, then reads the key frame interval from a MediaExtractor that is
 * released right away, then opens the retriever that later decodes frames. The extractor counts as
 * ready once the retriever exists. The key lookups required by the base class are binary searches
 * over keyTimes, so that list must be sorted ascending and must not be empty. A decoded frame is
 * always taken at a key time at or before the requested time and scaled to a fixed width and
 * height.
 */
package app.thumb.extract;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.AppContext;
import app.util.AssetHelper;
import app.util.SizeUtil;
import app.util.UriUtil;
import app.util.bitmap.BitmapUtil;
import app.geom.Size2;
import app.util.media.MediaMetadata;
import app.media.MediaType2;

import java.util.Collections;
import java.util.List;

/**
 * @see MediaMetadataRetriever 只有关键帧。
 *
 */
public class OnlyKeyFrameExtractor extends AbstractThumbExtractor{
    private final MediaMetadata source;
    /**
     * Output thumbnail size, computed in init from the thumbnail area and the source aspect.
     */
    private int width;
    private int height;
    /**
     * Non-null only between a successful init and release; isReady checks it.
     */
    private MediaMetadataRetriever retriever;
    private List<Long> keyTimes;
    /**
     * Average spacing between key frames in microseconds, returned by getDuration.
     */
    private long frameInterval;

    public OnlyKeyFrameExtractor(MediaMetadata source) {
        this.source = source;
    }

    @Override
    public long getDuration() {
        return frameInterval;
    }

    @Override
    protected boolean isEndKey(long f) {
        return isLastKey(f);
    }

    @Override
    protected long floorKeyTime(long time) {
        return previousKeyTime(time);
    }

    public boolean isReady() {
        return retriever != null;
    }

    @Override
    protected float getRatio(long time) {
        return 0;
    }

    @Override
    protected Bitmap decodeFrameAt(long f) {
        // The time is first snapped down to a key time, so the retriever is asked for the key at
        // or before f; a null result from the retriever yields a null bitmap.
        Bitmap bitmap = retriever.getFrameAtTime(floorKeyTime(f));
        if (bitmap == null) {
            return null;
        }
        // The original is recycled only when scaling produced a new bitmap, since
        // createScaledBitmap can return the same instance when the size already matches.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        if (scaledBitmap != bitmap) {
            BitmapUtil.recycle(bitmap);
        }
        return scaledBitmap;
    }

    @Override
    protected boolean isLastKey(long f) {
        // Any time at or past the final entry counts as last.
        return f >= keyTimes.get(keyTimes.size() - 1);
    }

    @Override
    protected long followingKey(long f) {
        // A found time moves to the next entry and a missing one to the first entry above it, both
        // clamped to the last key. With keys 0, 2000000, 4000000, inputs of 2000000, 3000000 and
        // 5000000 all give 4000000.
        int index = Collections.binarySearch(keyTimes, f);
        int targetIndex;
        if (index < 0) {
            targetIndex = Math.min(-index - 1, keyTimes.size() - 1);
        } else {
            targetIndex = Math.min(index + 1, keyTimes.size() - 1);
        }
        return keyTimes.get(targetIndex);
    }

    @Override
    protected long nextKey(long f) {
        return followingKey(f);
    }

    @Override
    protected long previousKeyTime(long f) {
        // A found time returns itself; otherwise the result is the entry just below the insertion
        // point. For the keys above, 3000000 gives 2000000, and times before the first key give
        // the first key.
        int index = Collections.binarySearch(keyTimes, f);
        if (index < 0) {
            index = -index - 1;
            index = index == 0 ? 0 : index - 1;
        }
        return keyTimes.get(index);
    }

    @Override
    protected long firstKeyTime() {
        return keyTimes.get(0);
    }

    @Override
    public boolean init(int thumbArea) {
        // A second call after success does nothing, keeping the current size and retriever.
        if (isReady()) {
            return true;
        }

        {
            Size2 tgt = SizeUtil.fitArea(thumbArea, source.aspect());
            width = tgt.width;
            this.height = tgt.height;
        }
        {
            // The extractor is used only to locate the track and read its format; the finally
            // block releases it on every path, including the early returns.
            keyTimes = KeyFrameTimeCache.INSTANCE.getKeyFrameTimes(source);
            MediaExtractor extractor = new MediaExtractor();
            try {
                try {
                    // fileFrom 1 reads from an app asset at the descriptor's offset and length,
                    // and 0 reads a content URI or a plain path; any other value fails.
                    if (source.fileFrom == 1) {
                        try (AssetFileDescriptor assetFd = AssetHelper.INSTANCE.openFd(source.filePath)) {
                            extractor.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                        }
                    } else if (source.fileFrom == 0) {
                        if (UriUtil.isContentUri(source.filePath)) {
                            Uri uri = Uri.parse(source.filePath);
                            ParcelFileDescriptor pfd = AppContext.context.getContentResolver().openFileDescriptor(uri, "r");
                            if (pfd == null) {
                                release();
                                return false;
                            }
                            extractor.setDataSource(pfd.getFileDescriptor());
                        } else {
                            extractor.setDataSource(source.filePath);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("OnlyKeyFrameVideoThumbE", "init: ", e);
                    release();
                    return false;
                }
                final int trackIndex = findTrackIndex(source.mediaType, extractor);
                if (trackIndex < 0) {
                    release();
                    return false;
                }
                extractor.selectTrack(trackIndex);
                MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
                // KEY_I_FRAME_INTERVAL is in seconds, so it is converted to microseconds. Without
                // it, the duration is spread evenly over the key count, so 10000000 µs with 5 keys
                // gives 2000000.
                if (mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                    frameInterval = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * 1000000L;
                } else {
                    frameInterval = (long) (source.durationUs * 1.0 / keyTimes.size());
                }
            } finally {
                extractor.release();
            }
        }
        {
            // The retriever is opened the same way, but here any fileFrom other than 1 is treated
            // as a content URI or a path. On failure it is released and cleared, so isReady stays
            // false.
            retriever = new MediaMetadataRetriever();
            try {
                if (source.fileFrom == 1) {
                    try (AssetFileDescriptor assetFd = AssetHelper.INSTANCE.openFd(source.filePath)) {
                        retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                    }
                } else if (UriUtil.isContentUri(source.filePath)) {
                    Uri uri = Uri.parse(source.filePath);
                    ParcelFileDescriptor pfd = AppContext.context.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd == null) {
                        retriever.release();
                        retriever = null;
                        return false;
                    }
                    retriever.setDataSource(pfd.getFileDescriptor());
                } else {
                    retriever.setDataSource(source.filePath);
                }
            } catch (Exception e) {
                Log.e("OnlyKeyFrameVideoThumbE", "init: ", e);
                try { retriever.release(); } catch (Exception ignored) { }
                retriever = null;
                return false;
            }
        }
        return true;
    }

    private int findTrackIndex(MediaType2 type, MediaExtractor extractor) {
        // Audio sources match the first track whose MIME type starts with "audio", and every other
        // media type matches "video"; the result is -1 when no track matches.
        String checkType = type == MediaType2.AUDIO ? "audio" : "video";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(i);
            if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith(checkType)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void release() {
        // Only the retriever is held past init; calling release again does nothing.
        if (retriever != null) {
            try { retriever.release(); } catch (Exception ignored) { }
            retriever = null;
        }
    }
}
