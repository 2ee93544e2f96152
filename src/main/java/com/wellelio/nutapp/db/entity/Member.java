/*
 * Represents a group member received from JSON, with an optional nested device status and device
 * location, and derives display values from them. getMemberName builds a label from name, remark,
 * the self flag and a nickname. getLatestPosition falls back to a location stored through
 * PrefUtils when none came with the member. getLocationDistance measures from the app's latest
 * position to that location. The type arrives as a string and is parsed on each isMyself call, and
 * parcel reads and writes cover every serialized field but not the local id.
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;

public class Member implements Parcelable {
    public static final int MEMBER_TYPE_MYSELF = 1;
    public static final int MEMBER_TYPE_NORMAL = 2;
    public static final int BATTERY_LEVEL_MIN = 0;
    public static final int BATTERY_LEVEL_MAX = 100;
    @SerializedName("createTime")
    public long createTime; //创建时间
    @SerializedName("updateTime")
    public long updateTime; //更新时间
    @SerializedName("code")
    public String memberCode;
    @SerializedName("groupCode")
    public String groupCode;
    @SerializedName("userCode")
    public String userCode;
    @SerializedName("type")
    public String type;
    @SerializedName("name")
    public String name;
    @SerializedName("userNickName")
    public String userNickName;
    @SerializedName("remark")
    public String remark;
    @SerializedName("userAvatar")
    public String userAvatar;

    //设备状态, 此数据不一定有
    @SerializedName("appDeviceVO")
    public MemberDevice deviceStatus;
    //设备当前位置, 此数据不一定有
    @SerializedName("appLocationVO")
    public MemberLocation deviceLocation;

    private int id; //本地数据库中的主键

    public Member() {
    }

    /**
     * Parses type as an int and compares it with MEMBER_TYPE_MYSELF. A null or non-numeric type
     * throws NumberFormatException, which is printed, and the method returns false.
     */
    public boolean isMyself() {
        try {
            int addUserType = Integer.parseInt(this.type);
            if (addUserType == MEMBER_TYPE_MYSELF) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Later rules override earlier ones: remark replaces name, and the localized self label
     * replaces both. A nickname, taken from deviceStatus.name when that is set and otherwise from
     * userNickName, is then appended in parentheses. Example: name X, remark Y and device name Z
     * give "Y (Z)".
     */
    public String getMemberName(Context context) {
        String userName = "";

        if (!TextUtils.isEmpty(this.name)) {
            userName = this.name;
        }

        if (!TextUtils.isEmpty(this.remark)) {
            userName = this.remark;
        }

        if (isMyself() && context != null) {
            userName = context.getString(R.string.global_myself);
        }

        String nickname = this.userNickName;
        if (deviceStatus != null && !TextUtils.isEmpty(deviceStatus.name)) {
            nickname = deviceStatus.name;
        }

        // The nickname is compared with name, not with the chosen label, so a nickname equal to
        // remark is still appended.
        if (!TextUtils.isEmpty(nickname) && !nickname.equals(name)) {
            userName = String.format("%s (%s)", userName, nickname);
        }

        return userName;
    }

    /**
     * True only when a device status exists and its level lies in 0 to 100 inclusive; a level of
     * -1 gives false.
     */
    public boolean isValidBatteryLevel() {
        return deviceStatus != null
                && deviceStatus.batteryLevel >= BATTERY_LEVEL_MIN
                && deviceStatus.batteryLevel <= BATTERY_LEVEL_MAX;
    }

    /**
     * Returns an empty string when there is no device status, but a status with a null code still
     * returns null.
     */
    public String getDeviceCode() {
        if (deviceStatus != null) {
            return deviceStatus.deviceCode;
        }
        return "";
    }

    /**
     * Only the value LOCATION_PERMISSION_ENABLE counts as enabled; any other number means
     * disabled.
     */
    public boolean isEnableDeviceLocation() {
        return deviceStatus != null && deviceStatus.locationEnable == MemberDevice.LOCATION_PERMISSION_ENABLE;
    }

    /**
     * Once a location is found through PrefUtils, it is kept in deviceLocation so later calls skip
     * the lookup. Returns null when neither source has a location.
     */
    public Position getLatestPosition(Context context) {
        if (deviceLocation == null) {
            deviceLocation = PrefUtils.getMemberLocation(context, getDeviceCode());
        }
        if (deviceLocation != null) {
            return deviceLocation.getPositionObj();
        }
        return null;
    }

    /**
     * Returns an empty string when the context is null, the member has no valid position, or the
     * app has no valid latest position. Otherwise FormatUtils formats the distance between the two
     * coordinates.
     */
    public String getLocationDistance(Context context) {
        String distance = "";
        Position devicePosition = getLatestPosition(context);
        if (context == null || devicePosition == null || !devicePosition.isValid()) {
            return distance;
        }
        Position appPosition = NutTrackerApplication.getInstance().getLatestPosition();
        if (appPosition != null && appPosition.isValid()) {
            distance = FormatUtils.formatDistance(appPosition.latitude, appPosition.longitude, devicePosition.latitude, devicePosition.longitude);
        }
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match readFromParcel and the Parcel constructor. id is not written, so
     * it is 0 after unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
        dest.writeString(this.memberCode);
        dest.writeString(this.groupCode);
        dest.writeString(this.userCode);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.userNickName);
        dest.writeString(this.remark);
        dest.writeString(this.userAvatar);
        dest.writeParcelable(this.deviceStatus, flags);
        dest.writeParcelable(this.deviceLocation, flags);
    }

    /**
     * Refills an existing instance in place, in the same order as writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.createTime = source.readLong();
        this.updateTime = source.readLong();
        this.memberCode = source.readString();
        this.groupCode = source.readString();
        this.userCode = source.readString();
        this.type = source.readString();
        this.name = source.readString();
        this.userNickName = source.readString();
        this.remark = source.readString();
        this.userAvatar = source.readString();
        this.deviceStatus = source.readParcelable(MemberDevice.class.getClassLoader());
        this.deviceLocation = source.readParcelable(MemberLocation.class.getClassLoader());
    }

    protected Member(Parcel in) {
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.memberCode = in.readString();
        this.groupCode = in.readString();
        this.userCode = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.userNickName = in.readString();
        this.remark = in.readString();
        this.userAvatar = in.readString();
        this.deviceStatus = in.readParcelable(MemberDevice.class.getClassLoader());
        this.deviceLocation = in.readParcelable(MemberLocation.class.getClassLoader());
    }

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
