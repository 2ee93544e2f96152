package com.wellelio.nutapp.db.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A member group as the server lists it. groupCode is the group's server key; id is the local
 * database key.
 */
public class Group {
    @SerializedName("code")
    public String groupCode;
    @SerializedName("name")
    public String name;
    @SerializedName("remark")
    public String remark;

    private int id; //本地数据库中的主键

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
