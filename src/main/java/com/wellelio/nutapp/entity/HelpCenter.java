/*
 * Gson model whose "subtitle" and "markdown_url" keys land in title and markdownUrl.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class HelpCenter {

    @SerializedName("subtitle")
    public String title;

    @SerializedName("markdown_url")
    public String markdownUrl;


}
