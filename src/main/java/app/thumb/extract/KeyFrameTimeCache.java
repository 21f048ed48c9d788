/*
 * Scans a media file once with the platform MediaExtractor, collecting the sample times of sync
 * frames in its first video or audio track. The sorted, unmodifiable list is remembered per source
 * and path in a singleton map. getKeyFrameTimes is synchronized, so concurrent callers asking for
 * a new file wait for a single scan. No code here removes entries from the map.
 */
package app.thumb.extract;

import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import app.AppContext;
import app.media.MediaType2;
import app.util.AssetHelper;
import app.util.UriUtil;
import app.util.media.MediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync-frame times (microseconds, ascending) of a media file's video or audio track, read once
 * per file and kept. The list is never empty: a file that can't be read gives [0].
 */
final class KeyFrameTimeCache {
    static final KeyFrameTimeCache INSTANCE = new KeyFrameTimeCache();

    private final Map<String, List<Long>> cache = new HashMap<>();

    private KeyFrameTimeCache() {
    }

    synchronized List<Long> getKeyFrameTimes(MediaMetadata source) {
        // The key joins fileFrom and the path, so the same path as an asset and as a file gets two
        // entries, "1:a.mp4" and "0:a.mp4".
        String key = source.fileFrom + ":" + source.filePath;
        List<Long> times = cache.get(key);
        if (times == null) {
            // The scan runs while the lock is held, so a slow file also holds up lookups of files
            // already cached.
            times = Collections.unmodifiableList(read(source));
            cache.put(key, times);
        }
        return times;
    }

    private static List<Long> read(MediaMetadata source) {
        List<Long> times = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (source.fileFrom == 1) {
                try (AssetFileDescriptor fd = AssetHelper.INSTANCE.openFd(source.filePath)) {
                    extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (UriUtil.isContentUri(source.filePath)) {
                extractor.setDataSource(AppContext.context, Uri.parse(source.filePath), null);
            } else {
                extractor.setDataSource(source.filePath);
            }
            // Only mediaType decides the track kind: AUDIO looks for audio tracks, anything else
            // for video. The first track whose MIME type starts with that prefix is selected.
            String prefix = source.mediaType == MediaType2.AUDIO ? "audio" : "video";
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(prefix)) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            // Walks every sample of the selected track and keeps only those flagged as sync. A
            // negative sample time or a failed advance ends the walk.
            while (extractor.getSampleTime() >= 0) {
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    times.add(extractor.getSampleTime());
                }
                if (!extractor.advance()) break;
            }
        } catch (Exception e) {
            // Any failure stops the scan and keeps the times read up to that point.
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        // An unreadable file, or a track with no sync frames, still gives [0], so callers can
        // always take the first element.
        if (times.isEmpty()) {
            times.add(0L);
        }
        // Sorted so the times ascend whatever order the samples came in.
        Collections.sort(times);
        return times;
    }
}
