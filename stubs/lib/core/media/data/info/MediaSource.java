// Stand-in for the media framework's source description: a media file, where it is read from
// (fileFrom 0: a path or content URI, 1: an asset) and the scale its frames are sampled at.
package lib.core.media.data.info;

import app.media.MediaType2;

public class MediaSource {
    public final MediaType2 type;
    public final String filePath;
    /** Identifies the source in caches; null means the path is used. */
    public final String key;
    public final int fileFrom;
    /** Decoded frame size relative to the stored size; frames are decoded at full size here. */
    public float sampleScale = 1f;

    public MediaSource(MediaType2 type, String filePath, String key) {
        this(type, filePath, key, 0);
    }

    public MediaSource(MediaType2 type, String filePath, String key, int fileFrom) {
        this.type = type;
        this.filePath = filePath;
        this.key = key == null ? filePath : key;
        this.fileFrom = fileFrom;
    }

    @Override
    public String toString() {
        return type + " " + filePath;
    }
}
