package com.wellelio.nutapp.rxApi.model;

/**
 * New name and remark of the group groupCode, stored as given; either may be null.
 */
public class GroupUpdateRequestBody {
    public final String groupCode;
    public final String name;
    public final String remark;

    public GroupUpdateRequestBody(String groupCode, String name, String remark) {
        this.groupCode = groupCode;
        this.name = name;
        this.remark = remark;
    }
}
