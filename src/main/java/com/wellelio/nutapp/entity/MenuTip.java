/*
 * Gson model of a menu entry with ordering, link and per-platform class fields. It nests further
 * entries under "children", forming a tree.
 */
package com.wellelio.nutapp.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MenuTip {

    @SerializedName("id")
    public int id;

    @SerializedName("parentId")
    public int parentId;

    @SerializedName("appClientCode")
    public String appClientCode;

    @SerializedName("menuLocation")
    public String menuLocation;

    @SerializedName("language")
    public String language;

    @SerializedName("orderIndex")
    public int orderIndex;

    @SerializedName("bizCode")
    public String bizCode;

    @SerializedName("name")
    public String name;

    @SerializedName("openType")
    public String openType;

    @SerializedName("webLink")
    public String webLink;

    @SerializedName("parentEnable")
    public int parentEnable;

    @SerializedName("androidClass")
    public String androidClass;

    @SerializedName("iosClass")
    public String iosClass;

    /**
     * Gson builds this class through its no-argument constructor, so a response without "children"
     * leaves this empty list instead of null.
     */
    @SerializedName("children")
    public List<MenuTip> childMenuList = new ArrayList<>();
}
