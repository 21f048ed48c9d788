// Stand-in for the album library's query result: the device's media, all together and by kind,
// newest first.
package com.prilaren.album.bean;

import java.util.ArrayList;
import java.util.List;

public class MediasBundle {
    public final List<AlbumMedia> allMedias = new ArrayList<>();
    public final List<AlbumMedia> imageMedias = new ArrayList<>();
    public final List<AlbumMedia> videoMedias = new ArrayList<>();
}
