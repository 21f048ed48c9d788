package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The video being edited: the picked source and the (possibly compressed) copy the editor plays,
 * their sizes and rotations, the trimmed range and duration in microseconds, the crop as
 * fractions of the frame (null when not cropped), the file format, whether it is a built-in
 * model, and album flags.
 */
public class VideoEditMedia implements Parcelable {
    public String originalUri;
    public String editUri;
    public int originalWidth;
    public int originalHeight;
    public int originalDegree;
    public int editWidth;
    public int editHeight;
    public int editDegree;
    public long durationUs;
    public long startTimeUs;
    public long endTimeUs;
    public RectF cropRect;
    public String fileFormat;
    public boolean useModel;
    public int flags;

    public VideoEditMedia(String originalUri, String editUri) {
        this.originalUri = originalUri;
        this.editUri = editUri;
    }

    public Uri buildEditUri() {
        return ImageEditMedia.toUri(editUri);
    }

    public boolean isMp4() {
        if (fileFormat != null && !fileFormat.isEmpty()) {
            return "mp4".equalsIgnoreCase(fileFormat);
        }
        return originalUri != null && originalUri.toLowerCase().endsWith(".mp4");
    }

    protected VideoEditMedia(Parcel in) {
        originalUri = in.readString();
        editUri = in.readString();
        originalWidth = in.readInt();
        originalHeight = in.readInt();
        originalDegree = in.readInt();
        editWidth = in.readInt();
        editHeight = in.readInt();
        editDegree = in.readInt();
        durationUs = in.readLong();
        startTimeUs = in.readLong();
        endTimeUs = in.readLong();
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        fileFormat = in.readString();
        useModel = in.readByte() != 0;
        flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeString(originalUri);
        dest.writeString(editUri);
        dest.writeInt(originalWidth);
        dest.writeInt(originalHeight);
        dest.writeInt(originalDegree);
        dest.writeInt(editWidth);
        dest.writeInt(editHeight);
        dest.writeInt(editDegree);
        dest.writeLong(durationUs);
        dest.writeLong(startTimeUs);
        dest.writeLong(endTimeUs);
        dest.writeParcelable(cropRect, f);
        dest.writeString(fileFormat);
        dest.writeByte((byte) (useModel ? 1 : 0));
        dest.writeInt(flags);
    }

    @Override
    public int describeContents() {
        return 0;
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
