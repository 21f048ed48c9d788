/*
 * Parcelable request naming a menu id, the source that asked for it and a direct flag.
 * detectIntent builds one, and the parcel constructor and writeToParcel mirror each other field by
 * field.
 */
package com.calvinia.muscle.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which feature the editor opens on: the menu id to select, with the source that asked for it
 * and whether the editor should go straight into that feature. Passed between activities as the
 * "featureIntent" extra.
 */
public class FeatureIntent implements Parcelable {
    public String source;
    public int menuId;
    public boolean direct;

    public FeatureIntent() {
    }

    /**
     * Builds a new instance from the three values without checking any of them.
     */
    public static FeatureIntent detectIntent(String source, int menuId, boolean direct) {
        FeatureIntent intent = new FeatureIntent();
        intent.source = source;
        intent.menuId = menuId;
        intent.direct = direct;
        return intent;
    }

    /**
     * Must read source, menuId and direct in the order writeToParcel writes them, with direct as
     * one byte where non-zero means true.
     */
    protected FeatureIntent(Parcel in) {
        source = in.readString();
        menuId = in.readInt();
        direct = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeInt(menuId);
        dest.writeByte((byte) (direct ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild an instance from a parcel, for example when it is read back
     * as an activity extra.
     */
    public static final Creator<FeatureIntent> CREATOR = new Creator<FeatureIntent>() {
        @Override
        public FeatureIntent createFromParcel(Parcel in) {
            return new FeatureIntent(in);
        }

        @Override
        public FeatureIntent[] newArray(int size) {
            return new FeatureIntent[size];
        }
    };
}
