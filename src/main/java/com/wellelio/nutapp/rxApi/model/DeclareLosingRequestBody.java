/*
 * Immutable payload holding a tag id and a trace region string, both fixed at construction.
 */
package com.wellelio.nutapp.rxApi.model;

public class DeclareLosingRequestBody {
    public final String tagId;
    public final String traceRegion;

    public DeclareLosingRequestBody(String tagId, String traceRegion) {
        this.tagId = tagId;
        this.traceRegion = traceRegion;
    }
}
