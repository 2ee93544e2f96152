/*
 * Immutable payload pairing a tag id with a file type string, both fixed at construction.
 */
package com.wellelio.nutapp.rxApi.model;

public class UploadFileRequestBody {
    public final String tagId;
    public final String fileType;

    public UploadFileRequestBody(String tagId, String fileType) {
        this.tagId = tagId;
        this.fileType = fileType;
    }
}
