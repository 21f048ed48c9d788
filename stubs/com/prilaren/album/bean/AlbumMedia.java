// Stand-in for the album library's media item: one picture or video with its path, content URI,
// type and size.
package com.prilaren.album.bean;

public class AlbumMedia {
    public final String path;
    public final String uri;
    /** Milliseconds; 0 for pictures. */
    public final long duration;
    public final String mimeType;
    public final int width;
    public final int height;
    /** Rotation in degrees as stored with the picture. */
    public final int orientation;
    /** File extension, e.g. "mp4" or "jpg". */
    public final String fileFormat;
    /** A sample the app adds itself, not a file of the device. */
    public boolean model;
    /** Seconds since the epoch; newer items are listed first. */
    public long dateModified;

    public AlbumMedia(String path, String uri, long duration, String mimeType, int width, int height,
                      int orientation, String fileFormat) {
        this.path = path;
        this.uri = uri;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.fileFormat = fileFormat;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video");
    }

    public boolean isMp4() {
        return "mp4".equalsIgnoreCase(fileFormat) || "video/mp4".equalsIgnoreCase(mimeType);
    }

    @Override
    public String toString() {
        return path;
    }
}
