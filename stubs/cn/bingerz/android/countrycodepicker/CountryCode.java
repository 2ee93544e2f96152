// Stand-in for cn.bingerz.android.countrycodepicker (not served): a country and its dialling code.
package cn.bingerz.android.countrycodepicker;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryCode implements Parcelable {
    private final String mRegion;
    private final String mName;
    private final int mCode;

    CountryCode(String region, String name, int code) {
        mRegion = region;
        mName = name;
        mCode = code;
    }

    /** The dialling code as shown, e.g. "+86". */
    public String getCountryCodeStr() {
        return "+" + mCode;
    }

    @Override
    public String toString() {
        return mName + " (" + getCountryCodeStr() + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRegion);
        dest.writeString(mName);
        dest.writeInt(mCode);
    }

    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel in) {
            return new CountryCode(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
}
