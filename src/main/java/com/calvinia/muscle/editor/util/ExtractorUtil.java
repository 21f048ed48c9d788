/*
 * Helpers for opening media: one opens a read-only descriptor for a uri, the other finds the video
 * track in a MediaExtractor.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class ExtractorUtil {

    /**
     * Opens a content or file uri for reading. The caller closes the descriptor.
     */
    public static ParcelFileDescriptor openDescriptor(Context context, Uri uri) throws FileNotFoundException {
        // The uri is opened in read-only mode through the content resolver, which accepts both
        // content and file uris.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd == null) {
            // A null descriptor is turned into the same exception a missing file raises, so
            // callers have one failure path.
            throw new FileNotFoundException("cannot open " + uri);
        }
        return pfd;
    }

    /**
     * Index of the first track whose mime type starts with "video/", or -1 when there is none.
     */
    public static int findVideoTrack(MediaExtractor extractor) {
        // Tracks are checked in index order, and any audio tracks before the first video track are
        // skipped.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // A track without a mime type is skipped rather than failing.
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }
}
