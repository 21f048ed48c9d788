// Stand-in for the album picker library's entry point: a builder of the picker's options that
// opens the picker activity with them. The picker always picks a single item with a tap and
// hands back both path and URI, so single, canPreview and useAndroidQ change nothing.
package com.prilaren.album;

import android.app.Activity;
import android.content.Intent;

import com.prilaren.album.activity.MediasActivity;
import com.prilaren.album.bean.MediaType;

import java.io.Serializable;

public class Album implements Serializable {
    public static final String EXTRA_CONFIG = "com.prilaren.album.config";

    public MediaType mediaType = MediaType.ALL;
    /** Offers a camera cell that takes a new picture. */
    public boolean useCamera;

    public static Album create() {
        return new Album();
    }

    public Album useAndroidQ(boolean useAndroidQ) {
        return this;
    }

    public Album canPreview(boolean canPreview) {
        return this;
    }

    public Album single(boolean single) {
        return this;
    }

    public Album mediaType(MediaType mediaType) {
        this.mediaType = mediaType == null ? MediaType.ALL : mediaType;
        return this;
    }

    public Album useCamera(boolean useCamera) {
        this.useCamera = useCamera;
        return this;
    }

    /** Starts the picker; the extras of the given intent (may be null) are passed on to it. */
    public void open(Activity activity, Class<? extends MediasActivity> pickerClass, Intent extras) {
        Intent intent = new Intent(activity, pickerClass);
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        intent.putExtra(EXTRA_CONFIG, this);
        activity.startActivity(intent);
    }
}
