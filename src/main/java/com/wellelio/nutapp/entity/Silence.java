/*
 * Holds a named time window: start and end as ints, a list of RepeatTime entries and a uuid.
 * Equality and hashing use only the uuid. The object is passed through a Parcel in one fixed field
 * order, with the repeat list written by writeList and rebuilt by readList.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Silence implements Parcelable {
    @SerializedName("name")
    public String name;
    @SerializedName("startTime")
    public int startTime;
    @SerializedName("endTime")
    public int endTime;
    @SerializedName("repeat")
    public List<RepeatTime> repeatTimes;
    @SerializedName("uuid")
    public String uuid;

    /**
     * A new entry starts with one default RepeatTime, which has all seven bits set and type 1.
     */
    public Silence() {
        repeatTimes = new ArrayList<>();
        repeatTimes.add(new RepeatTime());
    }

    /**
     * Reads in the same order as writeToParcel. readList needs a class loader to rebuild the
     * RepeatTime elements that writeList stored with their class names.
     */
    public Silence(Parcel in) {
        repeatTimes = new ArrayList<>();
        name = in.readString();
        startTime = in.readInt();
        endTime = in.readInt();
        in.readList(repeatTimes, this.getClass().getClassLoader());
        uuid = in.readString();
    }

    /**
     * The identity check comes before the uuid test, so an object always equals itself. Two
     * distinct objects with a null uuid never match, and hashCode gives 0 for them.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Silence)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        Silence silence = (Silence) obj;
        return this.uuid != null && this.uuid.equals(silence.uuid);
    }

    @Override
    public int hashCode() {
        return this.uuid != null ? this.uuid.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeList(repeatTimes);
        dest.writeString(uuid);
    }

    public static final Parcelable.Creator<Silence> CREATOR = new Parcelable.Creator<Silence>() {
        @Override
        public Silence createFromParcel(Parcel source) {
            return new Silence(source);
        }

        @Override
        public Silence[] newArray(int size) {
            return new Silence[size];
        }
    };
}
