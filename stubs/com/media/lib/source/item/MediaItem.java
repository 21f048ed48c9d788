// Stand-in for the media library's source item: one media file (by path or URI) and its kind.
package com.media.lib.source.item;

import com.prilaren.album.bean.MediaType;

public class MediaItem {
    public final MediaType type;
    public final String filePath;
    /** Identifies the source in caches; usually the path again. */
    public final String key;

    public MediaItem(MediaType type, String filePath, String key) {
        this.type = type;
        this.filePath = filePath;
        this.key = key;
    }

    @Override
    public String toString() {
        return type + " " + filePath;
    }
}
