/*
 * Gson-mapped pair of integers read from the "support" and "value" keys.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class Alert {

    @SerializedName("support")
    public int support;

    @SerializedName("value")
    public int value;

}
