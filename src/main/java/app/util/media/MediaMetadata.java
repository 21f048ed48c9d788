/*
 * Plain holder of one media file's source, type, duration and display size, as
 * ThumbManager.readMetadata fills it in.
 */
package app.util.media;

import app.media.MediaType2;

/**
 * What the thumbnail extractors need to know about a media file.
 */
public class MediaMetadata {
    /** 0: a file path or content URI, 1: a file in the app's assets. */
    public int fileFrom;
    public String filePath;
    public MediaType2 mediaType;
    public long durationUs;
    /** Display size, rotation already applied. */
    public int width;
    public int height;

    /**
     * width / height, 1 when the size is unknown.
     */
    public float aspect() {
        // A zero or negative side gives 1, so a failed read still yields a ratio; 1920 x 1080
        // gives about 1.78.
        return width > 0 && height > 0 ? (float) width / height : 1f;
    }
}
