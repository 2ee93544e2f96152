/*
 * Gson model of a firmware release.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Firmware {

    @SerializedName("firmwareVersion")
    public String firmwareVersion;

    @SerializedName("description")
    public String description;

    @SerializedName("downloadUrl")
    public String downloadUrl;

    // Firmware save local file path
    public String localPath;
}
