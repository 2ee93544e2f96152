/*
 * Holds one location fix (time, coordinates, accuracies, altitude, type and source) and moves it
 * between forms. It can be built from plain values or from an Android Location, written to and
 * read from a Parcel in one fixed field order, and turned into or read from a JSON string with
 * camelCase keys. The Gson annotations give a second, snake_case naming of the same fields. uuid
 * goes through the Parcel but not through toJsonObj or parseJSONObject. isValid treats a zero
 * coordinate as unset, which is what the Location constructor stores when given null.
 */
package com.wellelio.nutapp.entity;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Position implements Parcelable {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("type")
    public int type;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("horizontal_accuracy")
    public float horizontalAccuracy;
    @SerializedName("altitude")
    public double altitude;
    @SerializedName("vertical_accuracy")
    public float verticalAccuracy;
    @SerializedName("source")
    public int source;

    /**
     * Values for the source field; no constructor here sets source, so it stays 0
     * (SOURCE_SYSTEM_DEFAULT) unless it is assigned directly or read from JSON or a Parcel.
     */
    public static final int SOURCE_SYSTEM_DEFAULT = 0;
    public static final int SOURCE_LOCATION_DEFAULT = 1;
    public static final int SOURCE_AMAP_DEFAULT = 2;

    public Position() {
    }

    /**
     * The short constructors leave accuracies, altitude, type and source at 0; only the second one
     * sets uuid, and the others leave it null.
     */
    public Position( long createTime, double latitude,
                    double longitude) {
        this.createTime = createTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Position( String uuid,long createTime, double latitude,
                     double longitude) {
        this.uuid = uuid;
        this.createTime = createTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Position( long createTime, double latitude,
                     double longitude, float horizontalAccuracy, double altitude, float verticalAccuracy) {
        this.createTime = createTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.altitude = altitude;
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * Location.getTime() is in milliseconds and is divided by 1000, so 1489571349000 becomes
     * createTime 1489571349. With a null location, createTime comes from
     * CalendarUtils.getTimestamp() and every coordinate is 0, so isValid() returns false.
     */
    public Position(Location location){
        final long currentSecondTimeStamp = CalendarUtils.getTimestamp();

        this.createTime = location != null
                ? location.getTime() / 1000 : currentSecondTimeStamp;
        this.latitude = location == null ? 0f : location.getLatitude();
        this.longitude = location == null ? 0f : location.getLongitude();
        this.horizontalAccuracy = location == null ? 0f : location.getAccuracy();
        this.altitude = location == null ? 0f : location.getAltitude();
        this.verticalAccuracy = 0;

        // Location.getVerticalAccuracyMeters() exists only from API 26 (Android 8.0), so it is
        // called only behind this check; on older systems verticalAccuracy keeps the 0 set above.
        if (location != null && GeneralUtil.isGreaterOrEqual8_0()) {
            this.verticalAccuracy = location.getVerticalAccuracyMeters();
        }
    }

    @Override
    public String toString() {
        return "Position{" +
                "uuid='" + uuid + '\'' +
                ", createTime=" + createTime +
                ", type=" + type +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", source=" + source +
                '}';
    }

    /**
     * Writes every field except uuid under camelCase keys, which parseJSONObject reads back.
     * org.json rejects NaN or infinite doubles with JSONException; in that case the result is an
     * empty string, not null.
     */
    public String toJsonObj() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("createTime", this.createTime);
            jsonObject.put("type", this.type);
            jsonObject.put("longitude", this.longitude);
            jsonObject.put("latitude", this.latitude);
            jsonObject.put("horizontalAccuracy", this.horizontalAccuracy);
            jsonObject.put("altitude", this.altitude);
            jsonObject.put("verticalAccuracy", this.verticalAccuracy);
            jsonObject.put("source", this.source);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "";
        }

    }


    /**
     * Overwrites this object and returns it. If a key is missing or not a number, it returns null,
     * and fields read before the failing key stay changed. uuid is never touched, and the two
     * accuracies are narrowed from double to float.
     */
    public Position parseJSONObject(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.createTime = jsonObject.getLong("createTime");
            this.type = jsonObject.getInt("type");
            this.longitude = jsonObject.getDouble("longitude");
            this.latitude = jsonObject.getDouble("latitude");
            this.horizontalAccuracy = (float) jsonObject.getDouble("horizontalAccuracy");
            this.altitude = jsonObject.getDouble("altitude");
            this.verticalAccuracy = (float) jsonObject.getDouble("verticalAccuracy");
            this.source = jsonObject.getInt("source");
            return this;
        } catch (JSONException e) {
            Timber.e(e, "Position parseJSONObject Exception");
            return null;
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Position(Parcel); a Parcel holds no field
     * names, so swapping two lines would mix up values of the same type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeLong(this.createTime);
        dest.writeInt(this.type);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeFloat(this.horizontalAccuracy);
        dest.writeDouble(this.altitude);
        dest.writeFloat(this.verticalAccuracy);
        dest.writeInt(this.source);
    }

    protected Position(Parcel in) {
        this.uuid = in.readString();
        this.createTime = in.readLong();
        this.type = in.readInt();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.horizontalAccuracy = in.readFloat();
        this.altitude = in.readDouble();
        this.verticalAccuracy = in.readFloat();
        this.source = in.readInt();
    }

    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    /**
     * Both coordinates must be nonzero: latitude 0.0 with longitude 116.4 gives false, because of
     * the &&.
     */
    public boolean isValid() {
        return latitude != 0.0 && longitude != 0.0;
    }

    /**
     * Builds nine fixed positions whose type alternates between 0 and 1, starting with 0.
     * createTime usually rises by 60, but position4 and position5 share the same value and
     * position6 comes 120 later.
     */
    public static List<Position> getTestDatas(){
        Position position = new Position(1489571349, 39.947740, 116.418549);
        Position position1 = new Position(1489571409, 39.949124, 116.418647);
        Position position2 = new Position(1489571469, 39.949195, 116.420428);
        Position position3 = new Position(1489571529, 39.949324, 116.423281);
        Position position4 = new Position(1489571589, 39.949388, 116.425408);

        Position position5 = new Position(1489571589, 39.948296, 116.425383);
        Position position6 = new Position(1489571709, 39.946109, 116.425448);
        Position position7 = new Position(1489571769, 39.943702, 116.425509);
        Position position8 = new Position(1489571829, 39.941049, 116.425660);
        position.type = 0;
        position1.type = 1;
        position2.type = 0;
        position3.type = 1;
        position4.type = 0;
        position5.type = 1;
        position6.type = 0;
        position7.type = 1;
        position8.type = 0;
        List<Position> positions = new ArrayList<Position>();
        positions.add(position);
        positions.add(position1);
        positions.add(position2);
        positions.add(position3);
        positions.add(position4);
        positions.add(position5);
        positions.add(position6);
        positions.add(position7);
        positions.add(position8);
        return positions;
    }
}
