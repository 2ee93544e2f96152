package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A product (tracker model) as the local product table holds it. firmware, firmwareUpdated, alert
 * and unbindCountdown are stored as JSON in their columns.
 */
public class Product {

    public int productId;

    /**
     * 2 means the product binds with the newer pairing (Nut.isNewOauth()).
     */
    public int bindPath;

    /**
     * Latest firmware known for the product, with the local file once downloaded.
     */
    public Firmware firmware;

    public FirmwareUpdated firmwareUpdated;

    public Alert alert;

    public UnbindCountdown unbindCountdown;

    /**
     * Seconds the delete button of a disconnected item stays disabled, when status is 1.
     */
    public static class UnbindCountdown {

        @SerializedName("status")
        public int status;

        @SerializedName("value")
        public int value;
    }
}
