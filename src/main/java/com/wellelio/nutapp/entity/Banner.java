/*
 * Gson model whose image and url keys land in the fields picUrl and link.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Banner  {

    @SerializedName("title")
    public String title;

    @SerializedName("image")
    public String picUrl;

    @SerializedName("url")
    public String link;

}
