/*
 * Gson model of a firmware update report, with constants for the values dfuType takes.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdated {

    /**
     * These three constants are the dfuType codes listed in the field's comment.
     */
    public final static int DFU_TYPE_DISABLE = 0;
    public final static int DFU_TYPE_SINGLE_BANK = 1;
    public final static int DFU_TYPE_DOUBLE_BANK = 2;


    @SerializedName("support")
    public int support;

    /**
     * 0: disable, 1: SingleBank, 2: DoubleBank
     */
    @SerializedName("dfuType")
    public int dfuType;

    @SerializedName("firmwareVersion")
    public String firmwareVersion;

}
