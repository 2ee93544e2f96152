/*
 * Holds one tracked tag record in three roles: a Gson model whose annotated fields match the
 * server's JSON keys, a Parcelable passed between Android components, and the source of display
 * state. The unannotated public members hold per-mode alert settings. initModeSetting or
 * initDefaultInfo copy those settings out of the matching nutConfigs entry, and
 * initDefaultConfigByCategory presets them from the category. Connection status lives in the int
 * nutStatus and the string strStatus, which stay in step only through convertStatusFromServer and
 * convertToServerStatus. The remaining methods derive signal, battery, alert-window, firmware and
 * avatar values from these fields, the product catalogue and the stored preferences.
 */
package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.RssiUtils;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The field order in writeToParcel must match the read order in the Parcel constructor exactly, so
 * a new field has to be added at the same position in both.
 */
public class Nut implements Parcelable {
    // 模式定义
    public static final int MODE_TRACKER = 0; //防丢模式
    /**
     * Values of mode. currentConfig and the init methods compare them with NutConfig.mode, and
     * isAlertMode treats only MODE_TRACKER as alert mode.
     */
    public static final int MODE_FIND = 1; //找东西模式

    //同步服务端标志位
    public static final int SYNC_STATE_SUCCESS = 0;//同步成功
    /**
     * Values of syncServerState. setSyncStateUpdate and setSyncStateSuccess only move a record
     * between SUCCESS and UPDATE, so they leave DELETE and CREATE untouched.
     */
    public static final int SYNC_STATE_DELETE = 1;//删除
    public static final int SYNC_STATE_UPDATE = 2;//更新
    public static final int SYNC_STATE_CREATE = 3;//创建


    /**
     * Local status codes held in nutStatus. convertToServerStatus maps BINDING, LOSING and DFU to
     * their strings and turns any other code, including the deprecated ones, into DISCONNECT.
     */
    public static final int STATUS_DISCONNECT = 0; //OFFLINE
    public static final int STATUS_BINDING = 1; //ONLINE
    public static final int STATUS_LOSING = 2; //LOSING
    @Deprecated
    public static final int STATUS_SHUTDOWN = 5;//关机状态
    @Deprecated
    public static final int STATUS_SLEEP = 4; //睡眠状态
    @Deprecated
    public static final int STATUS_UNLOSING = 3; //UNLOSING
    /**
     * Carried in both directions by the two status conversion methods, unlike the deprecated codes
     * around it.
     */
    public static final int STATUS_DFU = 7;
    @Deprecated
    public static final int STATUS_FOUND = 6;//已找到


    /**
     * Values of strStatus exchanged with the server. convertStatusFromServer folds SHUTDOWN,
     * SLEEP, FINDING, UNLOSING and any unknown string into STATUS_DISCONNECT.
     */
    public static final String SERVER_STATUS_DISCONNECT = "DISCONNECT"; //OFFLINE
    public static final String SERVER_STATUS_BINDING = "BINDING"; //ONLINE
    public static final String SERVER_STATUS_LOSING = "LOSING"; //LOSING
    public static final String SERVER_STATUS_DFU = "DFU";
    @Deprecated
    public static final String SERVER_STATUS_SHUTDOWN = "SHUTDOWN";//关机状态
    @Deprecated
    public static final String SERVER_STATUS_SLEEP = "SLEEP"; //睡眠状态
    @Deprecated
    public static final String SERVER_STATUS_FINDING = "FINDING"; //正在寻找
    @Deprecated
    public static final String SERVER_STATUS_UNLOSING = "UNLOSING"; //UNLOSING

    /**
     * Band edges for batteryLevel as a percentage. The power checks include the lower edge and
     * exclude the upper one, so 60 is half power and 59 is low power. A level from 10 to 29
     * matches none of the band checks.
     */
    public static final int BATTERY_LEVEL_MIN = 0;//OFF
    public static final int BATTERY_LEVEL_CRITICALLY_LOW = 10;//LOW
    public static final int BATTERY_LEVEL_LOW = 30;//LOW
    public static final int BATTERY_LEVEL_HALF = 60;//HALF
    public static final int BATTERY_LEVEL_UNDER_FULL = 90;//HALF
    public static final int BATTERY_LEVEL_FULL = 100;//FULL

    /**
     * Non-final static strings for the two password halves that devicePwMsb and devicePwLsb hold
     * per instance.
     */
    public static String DEFAULT_PASSWORD_MSB = "123456";
    public static String DEFAULT_PASSWORD_LSB = "123456";
    /**
     * Not written to the Parcel, so a Nut rebuilt from a Parcel carries nutStatus but leaves
     * strStatus null until convertToServerStatus runs.
     */
    public @SerializedName("status")
    String strStatus;
    public @SerializedName("id")
    int id;
    public @SerializedName("uuid")
    String uuid;
    public @SerializedName("tagId")
    String tagId;
    /**
     * getMacAddress parses it as a decimal long, and isFoundStatus uses it as the key for the
     * stored found time.
     */
    public @SerializedName("deviceId")
    String bleDeviceId;
    public @SerializedName("itemName")
    String name;
    public @SerializedName("description")
    String description;
    public @SerializedName("remark")
    String remark; //昵称
    public @SerializedName("category")
    String category;
    public @SerializedName("photoUrl")
    String picUrl;
    /**
     * Read from the JSON key deviceName but held as an int. It is the key used to look up the
     * Product in ProductDataHelper for the bind path, DFU, firmware and alert support checks.
     */
    public @SerializedName("deviceName")
    int productId;
    public @SerializedName("mode")
    int mode;
    public @SerializedName("latitude")
    double latitude;
    public @SerializedName("longitude")
    double longitude;
    /**
     * setDevicePassword replaces this half together with devicePwLsb and only when both new halves
     * are non-empty.
     */
    public @SerializedName("devicePwMsb")
    String devicePwMsb; //设备密码
    public @SerializedName("devicePwLsb")
    String devicePwLsb;
    public @SerializedName("firmware")
    String firmware;
    public @SerializedName("hardware")
    String hardware;
    /**
     * isFoundStatus compares its createTime with the stored found time, and getLocationDistance
     * measures from its coordinates.
     */
    public @SerializedName("lastPositionRecord")
    PositionRecord positionRecord;
    public @SerializedName("createTime")
    long createTime;
    public @SerializedName("updateTime")
    long updateTime;
    public @SerializedName("findPhone")
    int findPhone; //寻找手机告警
    /**
     * The init methods and currentConfig each take the first entry whose mode matches, so only one
     * entry per mode has any effect.
     */
    public @SerializedName("articleConfigs")
    List<NutConfig> nutConfigs;
    /**
     * updateSharedUsers, addSharedUser and delSharedUser edit this list in place.
     */
    public @SerializedName("articleShares")
    List<ShareUserInfo> sharedUsers;

    /**
     * When false, isDfuEnabled returns false, and initDefaultInfo switches to find mode instead of
     * copying the tracker settings.
     */
    public boolean isMine = true; //默认为拥有
    /**
     * The flag fields from here on use 1 for on, as read by the isXxxOpen methods. They are filled
     * from NutConfig or from the category presets. Having no SerializedName, Gson maps them by
     * field name.
     */
    public int twoWayAntiLost; //设备端左所选择的防丢报警
    public int bleDeviceAlertTime; // 设备端定时报警
    /**
     * Seconds since local midnight, e.g. 7 * 3600 = 25200 for 07:00. Equal start and end mean
     * there is no alert period.
     */
    public int deviceAlertPeriodStart;
    public int deviceAlertPeriodEnd;
    public int disconnectRemind; //蓝牙断开的报警
    public int disconnectRepeatRemind;//蓝牙断开是否重复报警频率
    public int reRemind;//蓝牙连接的报警
    public int remindTime; //手机端报警时间
    public int disconnectRingtone;//蓝牙断开报警铃声选中（0-为静音,1）
    public int leftBehind;
    /**
     * Treated as a percentage. isValidPower counts 0 and anything above 100 as invalid.
     */
    public int batteryLevel; //电池的剩余电量
    /**
     * One of the STATUS_ codes. isConnectedStatus treats only BINDING as connected, and that check
     * controls whether getBatteryLevelPercentValue shows the battery text.
     */
    public int nutStatus;
    public String rfConfigs;
    public boolean isNewFoundLocation;
    /**
     * End time of the temporary silence in the units of CalendarUtils.getTimestamp.
     * tempSilentRemainingTime treats the difference from now as seconds.
     */
    public long tempSilentTime; //设备端临时静音
    /**
     * Raw signal reading. isValidRSSI accepts -127 to -1, and setRSSIDefault puts -65 in its
     * place.
     */
    public int rssi;
    public int syncServerState;
    public String manufactureName;//厂家名称


    /**
     * Both lists start empty rather than null, so the config and shared-user methods can iterate
     * straight away on a new instance.
     */
    public Nut() {
        nutConfigs = new ArrayList<>();
        sharedUsers = new ArrayList<>();
    }

    /**
     * Reads every field in the same order writeToParcel writes them. The isMine and list values
     * set first are overwritten by the reads below.
     */
    protected Nut(Parcel in) {
        isMine = true;
        nutConfigs = new ArrayList<>();
        sharedUsers = new ArrayList<>();
        id = in.readInt();
        isMine = in.readByte() != 0;
        uuid = in.readString();
        tagId = in.readString();
        bleDeviceId = in.readString();
        name = in.readString();
        description = in.readString();
        remark = in.readString();
        category = in.readString();
        picUrl = in.readString();
        productId = in.readInt();
        mode = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        devicePwMsb = in.readString();
        devicePwLsb = in.readString();
        firmware = in.readString();
        hardware = in.readString();
        // createTypedArrayList returns null when writeTypedList was given a null list, so the
        // empty lists assigned above do not survive that case.
        nutConfigs = in.createTypedArrayList(NutConfig.CREATOR);
        sharedUsers = in.createTypedArrayList(ShareUserInfo.CREATOR);
        // The class loader of PositionRecord is needed to create that Parcelable type during
        // unmarshalling.
        positionRecord = in.readParcelable(PositionRecord.class.getClassLoader());
        createTime = in.readLong();
        updateTime = in.readLong();
        manufactureName = in.readString();
        findPhone = in.readInt();
        twoWayAntiLost = in.readInt();
        bleDeviceAlertTime = in.readInt();
        deviceAlertPeriodStart = in.readInt();
        deviceAlertPeriodEnd = in.readInt();
        disconnectRemind = in.readInt();
        disconnectRepeatRemind = in.readInt();
        reRemind = in.readInt();
        remindTime = in.readInt();
        disconnectRingtone = in.readInt();
        leftBehind = in.readInt();
        nutStatus = in.readInt();
        syncServerState = in.readInt();
        rfConfigs = in.readString();
        isNewFoundLocation = in.readByte() != 0;
        tempSilentTime = in.readLong();
        batteryLevel = in.readInt();
        rssi = in.readInt();
    }

    /**
     * Android looks up this static field to rebuild Nut objects and arrays from a Parcel.
     */
    public static final Creator<Nut> CREATOR = new Creator<Nut>() {
        @Override
        public Nut createFromParcel(Parcel in) {
            return new Nut(in);
        }

        @Override
        public Nut[] newArray(int size) {
            return new Nut[size];
        }
    };

    /**
     * For owned tags, the tracker-mode config is copied whatever the current mode is. For shared
     * tags, mode is forced to find and the other settings are left as they are.
     */
    public void initDefaultInfo(boolean isMine) {
        this.isMine = isMine;
        if (isMine) {
            initAlertModeSettings();
        } else {
            mode = MODE_FIND;
        }
    }

    /**
     * Returns the first config whose mode equals the current mode, or null when the list is null,
     * empty or has no match.
     */
    public NutConfig currentConfig() {
        if (nutConfigs != null && !nutConfigs.isEmpty()) {
            for (NutConfig nutConfig : nutConfigs) {
                if (nutConfig.mode == mode) {
                    return nutConfig;
                }
            }
        }
        return null;
    }

    /**
     * A mode other than the two constants leaves every setting unchanged.
     */
    public void initModeSetting() {
        if (mode == Nut.MODE_TRACKER) {
            initAlertModeSettings();
        } else if (mode == Nut.MODE_FIND) {
            initFindModeSettings();
        }
    }

    /**
     * leftBehind becomes 1 as soon as the list is non-empty, even without a tracker entry. The
     * first tracker entry then overwrites the alert fields and the loop stops.
     */
    private void initAlertModeSettings() {
        if (nutConfigs != null && !nutConfigs.isEmpty()) {
            leftBehind = 1;
            for (NutConfig nutConfig : nutConfigs) {
                if (nutConfig.mode == MODE_TRACKER) {
                    twoWayAntiLost = nutConfig.twoWayAntiLost;
                    bleDeviceAlertTime = nutConfig.alarm_time;
                    if (nutConfig.isValidDeviceAlertPeriod()) {
                        deviceAlertPeriodStart = nutConfig.deviceAlertPeriod.get(0).get(0);
                        deviceAlertPeriodEnd = nutConfig.deviceAlertPeriod.get(0).get(1);
                    } else {
                        // Fallback window of 25200 to 79200 seconds, i.e. 07:00 to 22:00, used
                        // when the config holds no valid period.
                        deviceAlertPeriodStart = 7 * 3600;
                        deviceAlertPeriodEnd = 22 * 3600;
                    }
                    disconnectRemind = nutConfig.disconnectRemind;
                    // A zero or negative remindTime from the config falls back to 5.
                    remindTime = nutConfig.remindTime > 0 ? nutConfig.remindTime : 5;
                    reRemind = nutConfig.reRemind;
                    disconnectRingtone = nutConfig.disconnectRingtone;
                    disconnectRepeatRemind = nutConfig.disconnectRepeatRemind;
                    break;
                }
            }
        }
    }

    /**
     * Same copy as initAlertModeSettings but from the find-mode entry, and leftBehind is not
     * touched.
     */
    private void initFindModeSettings() {
        if (nutConfigs != null && !nutConfigs.isEmpty()) {
            for (NutConfig nutConfig : nutConfigs) {
                if (nutConfig.mode == MODE_FIND) {
                    twoWayAntiLost = nutConfig.twoWayAntiLost;
                    bleDeviceAlertTime = nutConfig.alarm_time;
                    if (nutConfig.isValidDeviceAlertPeriod()) {
                        deviceAlertPeriodStart = nutConfig.deviceAlertPeriod.get(0).get(0);
                        deviceAlertPeriodEnd = nutConfig.deviceAlertPeriod.get(0).get(1);
                    } else {
                        deviceAlertPeriodStart = 7 * 3600;
                        deviceAlertPeriodEnd = 22 * 3600;
                    }
                    disconnectRemind = nutConfig.disconnectRemind;
                    remindTime = nutConfig.remindTime > 0 ? nutConfig.remindTime : 5;
                    reRemind = nutConfig.reRemind;
                    disconnectRingtone = nutConfig.disconnectRingtone;
                    disconnectRepeatRemind = nutConfig.disconnectRepeatRemind;
                    break;
                }
            }
        }
    }

    /**
     * A switch on a String calls hashCode on it, so strStatus must be non-null before this runs.
     */
    public void convertStatusFromServer() {
        switch (strStatus) {
            case SERVER_STATUS_BINDING:
                nutStatus = STATUS_BINDING;
                break;
            case SERVER_STATUS_LOSING:
                nutStatus = STATUS_LOSING;
                break;
            case SERVER_STATUS_DFU:
                nutStatus = STATUS_DFU;
                break;
            case SERVER_STATUS_SHUTDOWN:
            case SERVER_STATUS_SLEEP:
            case SERVER_STATUS_DISCONNECT:
            default:
                nutStatus = STATUS_DISCONNECT;
                break;
        }
    }

    /**
     * A non-empty picUrl that does not begin with http counts as needing upload. For example, a
     * file path returns true and an https URL returns false.
     */
    public boolean needUploadAvatar() {
        return !TextUtils.isEmpty(picUrl) && !picUrl.startsWith("http");
    }

    public boolean isAlertMode() {
        return mode == Nut.MODE_TRACKER;
    }

    public boolean isConnectedStatus() {
        return nutStatus == STATUS_BINDING;
    }

    /**
     * Parses bleDeviceId as a decimal long and hands it to the converter. A null or non-numeric
     * id, or any exception from the converter, is logged and yields an empty string.
     */
    public String getMacAddress() {
        String macAddress;
        try {
            long deviceId = Long.parseLong(bleDeviceId);
            macAddress = TypeConvertUtils.deviceIdToMacAddress(deviceId);
        } catch (Exception e) {
            Timber.e("An exception occurred while getting the MacAddress");
            macAddress = "";
        }
        return macAddress;
    }

    /**
     * Nothing is stored unless both halves are non-empty. Each half is then assigned when it
     * differs, so the result is the same as assigning both.
     */
    public void setDevicePassword(String devicePwMsb, String devicePwLsb) {
        if (!TextUtils.isEmpty(devicePwMsb) && !TextUtils.isEmpty(devicePwLsb)) {
            if (TextUtils.isEmpty(this.devicePwMsb) || !this.devicePwMsb.equals(devicePwMsb)) {
                this.devicePwMsb = devicePwMsb;
            }

            if (TextUtils.isEmpty(this.devicePwLsb) || !this.devicePwLsb.equals(devicePwLsb)) {
                this.devicePwLsb = devicePwLsb;
            }
        }
    }

    public void copyRSSI(Nut nut) {
        rssi = nut.rssi;
    }

    /**
     * Uses the distance estimate from RssiUtils.calculateAccuracy. An estimate of 10 or less
     * counts as strong, and isSignalModerate covers above 10 up to 20.
     */
    public boolean isSignalStrong() {
        return RssiUtils.calculateAccuracy(rssi) <= 10;
    }

    public boolean isSignalModerate() {
        double accuracy = RssiUtils.calculateAccuracy(rssi);
        return accuracy > 10 && accuracy <= 20;
    }

    /**
     * Each boundary belongs to the upper label, so an estimate of exactly 10 gives 10m~20m,
     * although isSignalStrong still counts 10 as strong.
     */
    public String getSignalDistance() {
        double accuracy = RssiUtils.calculateAccuracy(rssi);
        String signalCoverDistance;
        if (accuracy < 3) {
            signalCoverDistance = "<3m";
        } else if (accuracy < 10) {
            signalCoverDistance = "3m~10m";
        } else if (accuracy < 20) {
            signalCoverDistance = "10m~20m";
        } else {
            signalCoverDistance = ">20m";
        }
        return signalCoverDistance;
    }

    /**
     * An estimate below 3 gives 1, and 30 or more gives 0.
     */
    public float getSignalPercent() {
        double accuracy = RssiUtils.calculateAccuracy(rssi);
        float signalPercent;
        if (accuracy < 3) {
            signalPercent = 1;
        } else if (accuracy < 30) {
            // This equals (31 - accuracy) / 30. For example, 3 gives 28/30 ≈ 0.93, 16 gives 15/30
            // = 0.5, and 29 gives 2/30 ≈ 0.07.
            signalPercent = (float) ((1 - (accuracy - 30)) / 30);
        } else {
            signalPercent = 0;
        }
        return signalPercent;
    }

    /**
     * The angle is (30 - accuracy) * 12, so 0 gives 360, 15 gives 180 and 30 gives 0. Above 30 a
     * fixed 10 is returned, and a negative estimate gives 0.
     */
    public float getSignalArcAngle() {
        float angle;
        double accuracy = RssiUtils.calculateAccuracy(rssi);
        if (accuracy > 30) {
            angle = 10f;
        } else if (accuracy >= 0) {
            angle = (float) ((30 - accuracy) * 12);
        } else {
            angle = 0;
        }
        return angle;
    }

    /**
     * Returns text only when the tag is connected and the level is 1 to 100, and an empty string
     * otherwise.
     */
    public String getBatteryLevelPercentValue() {
        String batteryLevelStr = "";
        if (isConnectedStatus() && isValidPower()) {
            // %% prints a literal percent sign, so a level of 75 becomes 75%.
            batteryLevelStr = String.format("%s%%", batteryLevel);
        }
        return batteryLevelStr;
    }

    /**
     * The range 30 to 59 is low. The separate critically-low check covers 1 to 9.
     */
    public boolean isLowPower() {
        return batteryLevel >= Nut.BATTERY_LEVEL_LOW && batteryLevel < Nut.BATTERY_LEVEL_HALF;
    }

    /**
     * 0 is excluded because isValidPower also treats it as no reading.
     */
    public boolean isCriticallyLowPower() {
        return batteryLevel > 0 && batteryLevel < Nut.BATTERY_LEVEL_CRITICALLY_LOW;
    }

    public boolean isHalfPower() {
        return batteryLevel >= Nut.BATTERY_LEVEL_HALF && batteryLevel < Nut.BATTERY_LEVEL_UNDER_FULL;
    }

    public boolean isUnderFullPower() {
        return batteryLevel >= Nut.BATTERY_LEVEL_UNDER_FULL && batteryLevel < Nut.BATTERY_LEVEL_FULL;
    }

    public boolean isFullPower() {
        return batteryLevel == Nut.BATTERY_LEVEL_FULL;
    }

    /**
     * Levels 1 to 100 pass. 0 and anything outside that range fail and hide the battery text.
     */
    public boolean isValidPower() {
        return batteryLevel > 0 && batteryLevel <= 100;
    }

    /**
     * True only when both times are positive and the found time stored for this bleDeviceId is
     * later than the position record. For example, record 1000 and stored 1200 give true, while 0
     * for either gives false.
     */
    public boolean isFoundStatus(Context context) {
        if (context != null && positionRecord != null) {
            long recordTime = positionRecord.createTime;
            long timestamp = PrefUtils.getDeviceLatestFoundTime(context, bleDeviceId);
            return recordTime > 0 && timestamp > 0 && timestamp > recordTime;
        }
        return false;
    }

    /**
     * Empty unless both the tag's position record and the phone's latest position are valid.
     */
    public String getLocationDistance(Context context) {
        String distance = "";
        if (context != null && positionRecord != null && positionRecord.isValid()) {
            // Takes the phone's position from the application singleton, not from the context
            // argument.
            Position myPos = NutTrackerApplication.getInstance().getLatestPosition();
            if (myPos != null && myPos.isValid()) {
                distance = FormatUtils.formatDistance(myPos.latitude, myPos.longitude,
                        positionRecord.latitude, positionRecord.longitude);
            }
        }
        return distance;
    }

    public boolean isPhoneAlertOpen() {
        return disconnectRemind == 1;
    }

    public boolean isPhoneLeftBehindOpen() {
        return leftBehind == 1;
    }

    public boolean isDeviceAlertOpen() {
        return twoWayAntiLost == 1;
    }

    /**
     * Every condition must hold, and the && chain stops at the first failure. A tag in find mode
     * or with the device alert off therefore never reaches the safe-region lookup.
     */
    public boolean isDeviceAlertEnable(Context context) {
        return isDeviceAlertOpen()
                && isAlertMode()
                && !MyUserManager.getInstance().isInSafeRegion(context)
                && !MyUserManager.getInstance().isInSilenceTime()
                && isInAlertPeriod()
                && !isTempSilentOpen();
    }

    /**
     * 是否在设备端报警时间段之内
     */
    public boolean isInAlertPeriod() {
        // The current time comes from Calendar.getInstance, so it is read in the device's default
        // time zone.
        return isCurrentInPeriod(deviceAlertPeriodStart, deviceAlertPeriodEnd);
    }

    /**
     * isCurrentInPeriod does not call this. With equal bounds, its non-wrapping branch already
     * returns false.
     */
    public boolean isValidDeviceAlertPeriod() {
        return deviceAlertPeriodStart != deviceAlertPeriodEnd;
    }

    // 假设start=23:00 end=07:00，则end<start，期望满足条件的时间区间为 23:00-24:00、00:00-07:00
    // 此时可用的条件是：time>=start || time<=end，注意这里是"||"不是"&&"
    // 当start==end时，无有效时间段

    /**
     * 判断当前时间（当天的秒数）是否在指定时间段之内
     */
    private boolean isCurrentInPeriod(int start, int end) {
        boolean inPeriod = false;
        Calendar cal = Calendar.getInstance();
        // Seconds since local midnight. For example, 13:05:30 gives 46800 + 300 + 30 = 47130.
        int time = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        // Any negative bound makes the result false.
        if (time >= 0 && start >= 0 && end >= 0) {
            // The wrapping branch includes both ends, so with start 82800 and end 25200, both
            // 23:00:00 and 07:00:00 count as inside.
            if (end < start) {
                if (time >= start || time <= end) {
                    inPeriod = true;
                }
            } else {
                // In the non-wrapping case both ends are excluded. With start 25200 and end 79200,
                // exactly 07:00:00 is outside and 07:00:01 is inside.
                if (time > start && time < end) {
                    inPeriod = true;
                }
            }
        }
        return inPeriod;
    }

    public boolean isReconnectAlertOpen() {
        return reRemind == 1;
    }

    public boolean isFindPhoneAlertOpen() {
        return findPhone == 1;
    }

    /**
     * 0 and -128 or below are rejected, along with any positive value.
     */
    public boolean isValidRSSI() {
        return rssi < 0 && rssi > -128;
    }

    /**
     * Placeholder reading used in place of a reading that fails isValidRSSI.
     */
    public void setRSSIDefault() {
        rssi = -65;
    }

    /**
     * Both values must be in the same unit as CalendarUtils.getTimestamp for this comparison to
     * hold.
     */
    public boolean isTempSilentOpen() {
        return tempSilentTime > CalendarUtils.getTimestamp();
    }

    /**
     * Returns an empty string when no silence is active.
     */
    public String tempSilentRemainingTime() {
        String remainingTimeStr = "";
        if (isTempSilentOpen()) {
            long remainingTime = this.tempSilentTime - CalendarUtils.getTimestamp();
            // For example, 3725 remaining gives 1 hour, 125 left over, 2 minutes and 5 seconds,
            // printed as 01:02:05. Hours are not wrapped at 24.
            long hour = remainingTime / 3600;
            long minuteLeftSeconds = remainingTime % 3600;
            long minute = minuteLeftSeconds / 60;
            long secondLeftSeconds = minuteLeftSeconds % 60;
            remainingTimeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, secondLeftSeconds);
        }
        return remainingTimeStr;
    }

    /**
     * True when the catalogue entry for productId has bindPath 2. An unknown product gives false.
     */
    public boolean isNewOauth() {
        Product product = ProductDataHelper.getInstance().getProductById(productId);
        return product != null && product.bindPath == 2;
    }

    /**
     * Shared tags are ruled out first. A non-zero dfuType on the product's firmwareUpdated info
     * then enables DFU, and anything missing gives false.
     */
    public boolean isDfuEnabled() {
        if (!isMine) {
            return false;
        }
        try {
            Product product = ProductDataHelper.getInstance().getProductById(productId);
            if (product != null && product.firmwareUpdated != null) {
                return product.firmwareUpdated.dfuType != 0;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the catalogue version is higher and a local file path is recorded. Unparsable
     * version strings are logged and give false.
     */
    public boolean hasNewFirmwareLocally() {
        boolean result = false;
        try {
            Product product = ProductDataHelper.getInstance().getProductById(productId);
            if (null != product && null != product.firmware && !TextUtils.isEmpty(firmware)) {
                // Both versions are parsed as decimal ints. For example, installed 105 and
                // catalogue 110 count as newer.
                int curVersion = Integer.parseInt(firmware);
                int newVersion = Integer.parseInt(product.firmware.firmwareVersion);
                if (newVersion > curVersion) {
                    result = !TextUtils.isEmpty(product.firmware.localPath);
                }
            }
        } catch (NumberFormatException e) {
            Timber.i(e, "format firmware version exception");
        }
        return result;
    }

    /**
     * Defaults to true when the product or its alert info is unknown. Otherwise it is true only
     * when support equals 1.
     */
    public boolean isBleDeviceAlertTimeEnable() {
        boolean result = true;
        Product product = ProductDataHelper.getInstance().getProductById(productId);
        if (null != product) {
            if (null != product.alert) {
                result = product.alert.support == 1;
            }
        }
        return result;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so any holder of the
     * existing list sees the change. A null or empty argument clears it.
     */
    public void updateSharedUsers(List<ShareUserInfo> users) {
        if (this.sharedUsers == null) {
            this.sharedUsers = new ArrayList<>();
        }
        if (users != null && !users.isEmpty()) {
            if (!this.sharedUsers.isEmpty()) {
                this.sharedUsers.clear();
            }
            this.sharedUsers.addAll(users);
        } else {
            this.sharedUsers.clear();
        }
    }

    /**
     * Appends without checking for an entry with the same uuid, so the list can hold duplicates.
     */
    public void addSharedUser(ShareUserInfo user) {
        if (this.sharedUsers == null) {
            this.sharedUsers = new ArrayList<>();
        }
        this.sharedUsers.add(user);
    }

    /**
     * Expects a non-null shareToUuid and a non-null list. Only the first user whose uuid matches
     * is removed.
     */
    public void delSharedUser(String shareToUuid) {
        for (ShareUserInfo user : this.sharedUsers) {
            if (shareToUuid.equals(user.uuid)) {
                // The break right after remove matters, because continuing a for-each after a
                // structural change would normally throw ConcurrentModificationException.
                this.sharedUsers.remove(user);
                break;
            }
        }
    }

    /**
     * Compares category with each DeviceCategory name in turn. An empty category, or one with no
     * match including OTHERS, gets the generic avatar.
     */
    public int defaultAvatarResId() {
        int categoryResId;
        if (!TextUtils.isEmpty(category)) {
            if (category.equals(DeviceCategory.KEY.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_key;
            } else if (category.equals(DeviceCategory.WALLET.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_wallet;
            } else if (category.equals(DeviceCategory.LAPTOP.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_computer;
            } else if (category.equals(DeviceCategory.SUITCASE.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_suitcase;
            } else if (category.equals(DeviceCategory.SATCHEL.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_satchel;
            } else if (category.equals(DeviceCategory.PET.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_pet;
            } else if (category.equals(DeviceCategory.UMBRELLA.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_umbrella;
            } else if (category.equals(DeviceCategory.CAMERA.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_camera;
            } else if (category.equals(DeviceCategory.REMOTE.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_remote_control;
            } else if (category.equals(DeviceCategory.TOY.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_toy;
            } else if (category.equals(DeviceCategory.PASSPORT.getCategoryName())) {
                categoryResId = R.drawable.img_default_avatar_passport;
            } else {
                categoryResId = R.drawable.img_default_avatar;
            }
        } else {
            categoryResId = R.drawable.img_default_avatar;
        }
        return categoryResId;
    }

    /**
     * Same matching as defaultAvatarResId. No match, including OTHERS, gives the generic others
     * label.
     */
    public int categoryNameResId() {
        int categoryResId;
        if (!TextUtils.isEmpty(category)) {
            if (category.equals(DeviceCategory.KEY.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_key;
            } else if (category.equals(DeviceCategory.WALLET.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_wallet;
            } else if (category.equals(DeviceCategory.LAPTOP.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_laptops;
            } else if (category.equals(DeviceCategory.SUITCASE.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_suitcase;
            } else if (category.equals(DeviceCategory.SATCHEL.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_satchel;
            } else if (category.equals(DeviceCategory.PET.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_pet;
            } else if (category.equals(DeviceCategory.UMBRELLA.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_umbrella;
            } else if (category.equals(DeviceCategory.CAMERA.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_camera;
            } else if (category.equals(DeviceCategory.REMOTE.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_remote_control;
            } else if (category.equals(DeviceCategory.TOY.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_toy;
            } else if (category.equals(DeviceCategory.PASSPORT.getCategoryName())) {
                categoryResId = R.string.bind_btn_select_name_passport;
            } else {
                categoryResId = R.string.global_text_others;
            }
        } else {
            categoryResId = R.string.global_text_others;
        }
        return categoryResId;
    }

    /**
     * Every matched category sets findPhone 1, device alert off, device alert time 5, reconnect
     * and repeat alerts off, and left-behind on. Key, wallet, laptop, suitcase, satchel, camera
     * and passport use tracker mode with the disconnect alert on. Pet, umbrella, remote, toy and
     * others use find mode with it off. An empty or unknown category changes nothing, and the
     * alert period and ringtone are never set here.
     */
    public void initDefaultConfigByCategory() {
        if (!TextUtils.isEmpty(category)) {
            if (category.equals(DeviceCategory.KEY.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.WALLET.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.LAPTOP.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.SUITCASE.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                // Suitcase differs from the other tracker categories only by this remindTime of 5
                // instead of 10.
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.SATCHEL.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.PET.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_FIND;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 0;
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.UMBRELLA.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_FIND;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 0;
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.CAMERA.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.REMOTE.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_FIND;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 0;
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.TOY.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_FIND;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 0;
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.PASSPORT.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_TRACKER;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 1;
                remindTime = 10;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            } else if (category.equals(DeviceCategory.OTHERS.getCategoryName())) {
                findPhone = 1;
                mode = Nut.MODE_FIND;
                twoWayAntiLost = 0;
                bleDeviceAlertTime = 5;
                disconnectRemind = 0;
                remindTime = 5;
                reRemind = 0;
                disconnectRepeatRemind = 0;
                leftBehind = 1;
            }
        }
    }


    /**
     * This order is the format the Parcel constructor reads back. strStatus is the one instance
     * field left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeByte((byte) (isMine ? 1 : 0));
        dest.writeString(uuid);
        dest.writeString(tagId);
        dest.writeString(bleDeviceId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(remark);
        dest.writeString(category);
        dest.writeString(picUrl);
        dest.writeInt(productId);
        dest.writeInt(mode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(devicePwMsb);
        dest.writeString(devicePwLsb);
        dest.writeString(firmware);
        dest.writeString(hardware);
        // A null list is written as a count of -1, which the reader turns back into null.
        dest.writeTypedList(nutConfigs);
        dest.writeTypedList(sharedUsers);
        dest.writeParcelable(positionRecord, flags);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(manufactureName);
        dest.writeInt(findPhone);
        dest.writeInt(twoWayAntiLost);
        dest.writeInt(bleDeviceAlertTime);
        dest.writeInt(deviceAlertPeriodStart);
        dest.writeInt(deviceAlertPeriodEnd);
        dest.writeInt(disconnectRemind);
        dest.writeInt(disconnectRepeatRemind);
        dest.writeInt(reRemind);
        dest.writeInt(remindTime);
        dest.writeInt(disconnectRingtone);
        dest.writeInt(leftBehind);
        dest.writeInt(nutStatus);
        dest.writeInt(syncServerState);
        dest.writeString(rfConfigs);
        dest.writeByte((byte) (isNewFoundLocation ? 1 : 0));
        dest.writeLong(tempSilentTime);
        dest.writeInt(batteryLevel);
        dest.writeInt(rssi);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Switches to find mode and turns off the phone disconnect alert and the device alert. The
     * other settings keep their values.
     */
    public void convertToFindThingSettings() {
        mode = MODE_FIND;
        disconnectRemind = 0;
        twoWayAntiLost = 0;
    }

    /**
     * Codes with no case of their own, including the deprecated ones, become DISCONNECT.
     */
    public void convertToServerStatus() {
        switch (nutStatus) {
            case Nut.STATUS_BINDING:
                strStatus = Nut.SERVER_STATUS_BINDING;
                break;
            case Nut.STATUS_LOSING:
                strStatus = Nut.SERVER_STATUS_LOSING;
                break;
            case Nut.STATUS_DFU:
                strStatus = Nut.SERVER_STATUS_DFU;
                break;
            case Nut.STATUS_DISCONNECT:
            default:
                strStatus = Nut.SERVER_STATUS_DISCONNECT;
                break;
        }
    }

    /**
     * Only UPDATE becomes SUCCESS, so a record pending CREATE or DELETE keeps that state.
     */
    public void setSyncStateSuccess(){
        if(syncServerState==SYNC_STATE_UPDATE){
            syncServerState=SYNC_STATE_SUCCESS;
        }
    }

    /**
     * Only SUCCESS becomes UPDATE, so editing a record that is still pending CREATE or DELETE does
     * not overwrite that state.
     */
    public void setSyncStateUpdate(){
        if(syncServerState==SYNC_STATE_SUCCESS){
            syncServerState=SYNC_STATE_UPDATE;
        }
    }
}
