/*
 * Adds no fields to EditMedia, so the parcel holds exactly what the base class writes and reads.
 */
package com.calvinia.muscle.editor.bean;

import android.net.Uri;
import android.os.Parcel;

/**
 * The picture being edited: the picked source and the copy the editor works on, with what
 * EditMedia holds for both.
 */
public class ImageEditMedia extends EditMedia {

    public ImageEditMedia(String originalUri, String editUri) {
        super(originalUri, editUri);
    }

    public Uri buildOriginalUri() {
        // Converts the stored source string with EditMedia's toUri; the edit copy is not used
        // here.
        return toUri(originalUri);
    }

    protected ImageEditMedia(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild a parcelled instance as ImageEditMedia rather than as the base type.
     */
    public static final Creator<ImageEditMedia> CREATOR = new Creator<ImageEditMedia>() {
        @Override
        public ImageEditMedia createFromParcel(Parcel in) {
            return new ImageEditMedia(in);
        }

        @Override
        public ImageEditMedia[] newArray(int size) {
            return new ImageEditMedia[size];
        }
    };
}
