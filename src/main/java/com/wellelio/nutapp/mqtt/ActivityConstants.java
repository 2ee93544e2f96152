/*
 * Shared string constants: the unset-value marker and two property names.
 */
package com.wellelio.nutapp.mqtt;

public class ActivityConstants {
    static final String empty = "";

    public static final String HistoryProperty = "history";
    public static final String ConnectionStatusProperty = "connectionStatus";
}
