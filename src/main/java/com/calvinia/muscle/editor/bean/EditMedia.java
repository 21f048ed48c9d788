/*
 * Base for parcelable media being edited. It keeps the picked source and the working copy as
 * strings and turns the working one into a Uri on demand. Reading and writing the parcel must keep
 * the same field order. Subclasses append their own fields after these and must supply the
 * CREATOR.
 */
package com.calvinia.muscle.editor.bean;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvinia.muscle.editor.util.UriUtils;

/**
 * A picked picture or video being edited: the picked source and the copy the editor works on (a
 * path or a content/file URI each), their sizes and rotations, whether it is a built-in model,
 * and flags telling which album type it was picked from. Subclasses parcel their own values
 * after these.
 */
public abstract class EditMedia implements Parcelable {
    public String originalUri;
    public String editUri;
    public int originalWidth;
    public int originalHeight;
    public int originalDegree;
    public int editWidth;
    public int editHeight;
    public int editDegree;
    public boolean useModel;
    public int flags;

    protected EditMedia(String originalUri, String editUri) {
        this.originalUri = originalUri;
        this.editUri = editUri;
    }

    public Uri buildEditUri() {
        return toUri(editUri);
    }

    static Uri toUri(String value) {
        if (value == null) return null;
        return UriUtils.isContentOrFileUri(value) ? Uri.parse(value) : Uri.fromFile(new java.io.File(value));
    }

    /**
     * Reads in exactly the order writeToParcel writes: two strings, six ints, a byte for useModel,
     * then flags. Changing one side without the other shifts every later field.
     */
    protected EditMedia(Parcel in) {
        originalUri = in.readString();
        editUri = in.readString();
        originalWidth = in.readInt();
        originalHeight = in.readInt();
        originalDegree = in.readInt();
        editWidth = in.readInt();
        editHeight = in.readInt();
        editDegree = in.readInt();
        // The boolean travels as one byte, and any non-zero value means true.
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
        dest.writeByte((byte) (useModel ? 1 : 0));
        dest.writeInt(flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
