/*
 * Immutable payload naming an article UUID and a user UUID, both fixed at construction.
 */
package com.wellelio.nutapp.rxApi.model;

public class DeleteSharedRequestBody {
    public final String articleUUID;
    public final String userUUID;

    public DeleteSharedRequestBody(String articleUUID, String userUUID) {
        this.articleUUID = articleUUID;
        this.userUUID = userUUID;
    }
}
