/*
 * Holds one app location fix as plain public fields and converts it to and from Position. The
 * Position constructor copies the fix only when the position is non-null and valid, and gives it a
 * random UUID if it has none. toPosition rebuilds a Position and carries the uuid back, while the
 * local id stays apart behind a getter and setter.
 */
package com.wellelio.nutapp.db.entity;

import android.text.TextUtils;

import com.wellelio.nutapp.entity.Position;

import java.util.UUID;

public class AppLocation {

    private int id;
    public String uuid;
    public long createTime;
    public double latitude;
    public double longitude;
    public float horizontalAccuracy;
    public double altitude;
    public float verticalAccuracy;
    public String address;

    public AppLocation() {

    }

    /**
     * A null or invalid position leaves every field at its default, so uuid stays null and isValid
     * on the result returns false.
     */
    public AppLocation(Position position) {
        if (position != null && position.isValid()) {
            if (!TextUtils.isEmpty(position.uuid)) {
                this.uuid = position.uuid;
            } else {
                // A random UUID gives each stored fix a non-empty identifier even when the source
                // position had none.
                this.uuid = UUID.randomUUID().toString();
            }
            this.createTime = position.createTime;
            this.latitude = position.latitude;
            this.longitude = position.longitude;
            this.horizontalAccuracy = position.horizontalAccuracy;
            this.altitude = position.altitude;
            this.verticalAccuracy = position.verticalAccuracy;
        }
    }

    public Position toPosition() {
        Position position = new Position(createTime, latitude, longitude, horizontalAccuracy, altitude, verticalAccuracy);
        position.uuid = uuid;
        return position;
    }

    public int getId() {
        return id;
    }

    /**
     * A latitude or longitude equal to exactly 0.0 counts as unset, so either one alone makes the
     * record invalid.
     */
    public boolean isValid() {
        return uuid != null && latitude != 0.0 && longitude != 0.0;
    }

    public void setId(int id) {
        this.id = id;
    }
}
