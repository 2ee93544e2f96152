/*
 * A single Gson, created with the class, serves both toJson and the static readers. Every reader
 * goes through fromJson, so a parse failure comes back as a null result rather than an exception,
 * and callers must check for it.
 */
package com.wellelio.nutapp;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.entity.HelpCenter;
import com.wellelio.nutapp.entity.HelpSetting;

import java.lang.reflect.Type;
import java.util.List;

/**
 * One shared Gson. The readers return null for null, empty or malformed JSON.
 */
public class GsonHelper {

    private static final GsonHelper sInstance = new GsonHelper();

    private final Gson mGson = new Gson();

    public static GsonHelper getInstance() {
        return sInstance;
    }

    public String toJson(Object object) {
        return mGson.toJson(object);
    }

    public static <T> T getClassFromJsonString(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    public static List<HelpCenter> getHelpListFromJsonString(String json) {
        // The anonymous TypeToken subclass keeps the List element type, which erasure would lose,
        // so Gson builds HelpCenter objects instead of generic maps.
        return fromJson(json, new TypeToken<List<HelpCenter>>() {}.getType());
    }

    public static List<HelpSetting> getSettingListFromJsonString(String json) {
        return fromJson(json, new TypeToken<List<HelpSetting>>() {}.getType());
    }

    private static <T> T fromJson(String json, Type type) {
        try {
            return sInstance.mGson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
