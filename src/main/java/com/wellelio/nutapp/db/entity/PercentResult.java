/*
 * Plain holder pairing a field label with its count and a percent stored as a whole number.
 */
package com.wellelio.nutapp.db.entity;

public class PercentResult {
    /** 名称 */
    public String field;
    /** 计数 */
    public int count;
    /** 百分比 */
    public int percent;

    @Override
    public String toString() {
        return "Percent {field='" + field + '\'' + ", count=" + count + ", percent=" + percent + '}';
    }
}
