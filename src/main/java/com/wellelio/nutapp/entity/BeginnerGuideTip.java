/*
 * Holds one beginner-guide page and carries it between components as a Parcelable.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the beginner guide: the picture for Chinese and for other languages (drawable ids),
 * title and subtitle.
 */
public class BeginnerGuideTip implements Parcelable {
    public int imageResIdCn;
    public int imageResIdEn;
    public String title;
    public String subtitle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores values by position only, so this order must match the reads in the Parcel
        // constructor. Swapping the two ints would silently swap the Chinese and other-language
        // pictures.
        dest.writeInt(this.imageResIdCn);
        dest.writeInt(this.imageResIdEn);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
    }

    public BeginnerGuideTip() {
    }

    protected BeginnerGuideTip(Parcel in) {
        this.imageResIdCn = in.readInt();
        this.imageResIdEn = in.readInt();
        this.title = in.readString();
        this.subtitle = in.readString();
    }

    public static final Parcelable.Creator<BeginnerGuideTip> CREATOR = new Parcelable.Creator<BeginnerGuideTip>() {
        @Override
        public BeginnerGuideTip createFromParcel(Parcel source) {
            // Rebuilds a tip through the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new BeginnerGuideTip(source);
        }

        @Override
        public BeginnerGuideTip[] newArray(int size) {
            return new BeginnerGuideTip[size];
        }
    };
}
