/*
 * Immutable payload holding a group name and a remark, both fixed at construction.
 */
package com.wellelio.nutapp.rxApi.model;

public class GroupCreateRequestBody {
    public final String name;
    public final String remark;

    public GroupCreateRequestBody(String name, String remark) {
        this.name = name;
        this.remark = remark;
    }
}
