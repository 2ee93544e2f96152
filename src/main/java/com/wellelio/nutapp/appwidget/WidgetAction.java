/*
 * Holds the action strings that widget code puts on intents. DEVICE_WIDGET_UPDATE is the one the
 * providers send to NutTrackerService.
 */
package com.wellelio.nutapp.appwidget;

public class WidgetAction {
    public static final String DEVICE_WIDGET_UPDATE="com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE";
    public static final String DEVICE_WIDGET_FIND_DEVICE="com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE";
    public static final String DEVICE_WIDGET_ADD_DEVICE="com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE";
}
