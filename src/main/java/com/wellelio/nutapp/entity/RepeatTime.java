/*
 * Holds a type and a repeat value that the default constructor fills as a bit mask of seven set
 * bits, and passes both through a Parcel as two ints, type first.
 */
package com.wellelio.nutapp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RepeatTime implements Parcelable {
    @SerializedName("type")
    public int type;
    @SerializedName("value")
    public int repeatTime;

    /**
     * The loop ORs in bits 0 to 6: 1|2|4|8|16|32|64 = 127. The default is therefore all seven bits
     * set, with type 1.
     */
    public RepeatTime() {
        repeatTime = 0;
        for (int i = 0; i < 7; i++) {
            repeatTime |= 1 << i;
        }
        type = 1;
    }

    /**
     * The zero set first is replaced by the read value at once. Reading type before value must
     * match the order in writeToParcel.
     */
    public RepeatTime(Parcel in) {
        repeatTime = 0;
        type = in.readInt();
        repeatTime = in.readInt();

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(this.repeatTime);
    }

    public static final Parcelable.Creator<RepeatTime> CREATOR = new Parcelable.Creator<RepeatTime>() {
        @Override
        public RepeatTime createFromParcel(Parcel source) {
            return new RepeatTime(source);
        }

        @Override
        public RepeatTime[] newArray(int size) {
            return new RepeatTime[size];
        }
    };

}
