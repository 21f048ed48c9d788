/*
 * Extends EditMedia with the trim range, crop and format of a video, and adds them to the parcel
 * after the base fields.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;
import android.os.Parcel;

/**
 * The video being edited: besides what EditMedia holds for the picked source and the (possibly
 * compressed) copy the editor plays, the trimmed range and duration in microseconds, the crop as
 * fractions of the frame (null when not cropped) and the file format.
 */
public class VideoEditMedia extends EditMedia {
    public long durationUs;
    public long startTimeUs;
    public long endTimeUs;
    public RectF cropRect;
    public String fileFormat;

    public VideoEditMedia(String originalUri, String editUri) {
        super(originalUri, editUri);
    }

    public boolean isMp4() {
        // A non-empty fileFormat decides alone: "MP4" gives true and "mov" gives false even when
        // the path ends in .mp4.
        if (fileFormat != null && !fileFormat.isEmpty()) {
            return "mp4".equalsIgnoreCase(fileFormat);
        }
        // Without a format the extension is checked case-blind: a source ending in "Clip.MP4"
        // gives true, and a null source gives false.
        return originalUri != null && originalUri.toLowerCase().endsWith(".mp4");
    }

    protected VideoEditMedia(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, after the base part;
        // changing one order without the other corrupts every later value.
        super(in);
        durationUs = in.readLong();
        startTimeUs = in.readLong();
        endTimeUs = in.readLong();
        // The class loader from RectF lets the parcel rebuild the crop; a null cropRect comes back
        // as null.
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        fileFormat = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        super.writeToParcel(dest, f);
        dest.writeLong(durationUs);
        dest.writeLong(startTimeUs);
        dest.writeLong(endTimeUs);
        dest.writeParcelable(cropRect, f);
        dest.writeString(fileFormat);
    }

    public static final Creator<VideoEditMedia> CREATOR = new Creator<VideoEditMedia>() {
        @Override
        public VideoEditMedia createFromParcel(Parcel in) {
            return new VideoEditMedia(in);
        }

        @Override
        public VideoEditMedia[] newArray(int size) {
            return new VideoEditMedia[size];
        }
    };
}
