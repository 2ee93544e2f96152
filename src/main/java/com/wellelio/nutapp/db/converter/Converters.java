/*
 * Room type converters for three list types: ShareUserInfo, Silence and SilentWiFiRegion. Each
 * list goes to a JSON string and back through one shared Gson instance. Each public converter only
 * picks the element type and hands off to one of the two private helpers.
 */
package com.wellelio.nutapp.db.converter;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;
import com.wellelio.nutapp.entity.Silence;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores list fields as JSON text columns. A null list is stored as NULL, and NULL reads back as
 * an empty list, the default the entities start with.
 */
public class Converters {
    /**
     * Gson instances are thread-safe, so converters running in concurrent queries can share this
     * one.
     */
    private static final Gson sGson = new Gson();

    private static String toJson(List<?> list) {
        return list == null ? null : sGson.toJson(list);
    }

    /**
     * The JSON text "null" also parses to null, so it reads back as an empty list too, the same as
     * a NULL column.
     */
    private static <T> List<T> fromJson(String value, Type type) {
        List<T> list = value == null ? null : sGson.fromJson(value, type);
        return list == null ? new ArrayList<>() : list;
    }

    @TypeConverter
    public static List<ShareUserInfo> nutShareUserListFromString(String value) {
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds ShareUserInfo objects rather than untyped maps.
        return fromJson(value, new TypeToken<List<ShareUserInfo>>() {}.getType());
    }

    @TypeConverter
    public static String fromShareUserList(List<ShareUserInfo> list) {
        return toJson(list);
    }

    @TypeConverter
    public static List<Silence> silentPeriodListFromString(String value) {
        return fromJson(value, new TypeToken<List<Silence>>() {}.getType());
    }

    @TypeConverter
    public static String fromSilentPeriodList(List<Silence> list) {
        return toJson(list);
    }

    @TypeConverter
    public static List<SilentWiFiRegion> silentWiFiRegionListFromString(String value) {
        return fromJson(value, new TypeToken<List<SilentWiFiRegion>>() {}.getType());
    }

    @TypeConverter
    public static String fromSilentWiFiRegionList(List<SilentWiFiRegion> list) {
        return toJson(list);
    }
}
