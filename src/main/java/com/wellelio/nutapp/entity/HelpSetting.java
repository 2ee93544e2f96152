/*
 * Gson model of a help entry: title, image and package, action and activity names, with image_url
 * and action renamed to picUrl and actionName.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class HelpSetting {

    @SerializedName("title")
    public String title;

    @SerializedName("image_url")
    public String picUrl;

    @SerializedName("package_name")
    public String packageName;

    @SerializedName("action")
    public String actionName;

    @SerializedName("activity_dir")
    public String activityDir;

}
