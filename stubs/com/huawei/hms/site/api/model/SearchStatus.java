// Stand-in for the HMS Site Kit (com.huawei.hms.site, not served): why a search failed.
package com.huawei.hms.site.api.model;

public class SearchStatus {
    private final String mErrorCode;
    private final String mErrorMessage;

    public SearchStatus(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
