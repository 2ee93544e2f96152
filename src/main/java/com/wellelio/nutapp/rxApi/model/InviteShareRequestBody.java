/*
 * Builds immutable share-invitation payloads addressed either by mobile number or by email. The
 * private constructor forces callers through the two factories. The timestamp and hmac strings are
 * stored exactly as supplied, and nothing is computed from them here.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.GeneralUtil;

public class InviteShareRequestBody {
    public static InviteShareRequestBody createWithMobile(String articleUUID, String timestamp, String hmac, String countryCode, String phoneNumber) {
        // Email stays null, and only this path formats the country code.
        return new InviteShareRequestBody(articleUUID, timestamp, hmac, null, GeneralUtil.formatCountryCode(countryCode), phoneNumber);
    }

    public static InviteShareRequestBody createWithEmail(String articleUUID, String timestamp, String hmac, String email) {
        return new InviteShareRequestBody(articleUUID, timestamp, hmac, email, null, null);
    }

    public final String articleUUID;
    public final String timestamp;
    public final String hmac;
    public final String email;
    public final String countryCode;
    public final String phoneNumber;

    /**
     * The argument order places email before countryCode and phoneNumber, so keep factory calls in
     * this order.
     */
    private InviteShareRequestBody(String articleUUID, String timestamp, String hmac, String email, String countryCode, String phoneNumber) {
        this.articleUUID = articleUUID;
        this.timestamp = timestamp;
        this.hmac = hmac;
        this.email = email;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }
}
