/*
 * Gson model of a customization record: identifiers, texts, image references and the company it
 * belongs to, each read from the JSON key of the same name.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Customization {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("logo")
    public String logo;

    @SerializedName("background")
    public String background;

    @SerializedName("tips")
    public String tips;

    @SerializedName("companyId")
    public int companyId;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("companyName")
    public String companyName;

}
