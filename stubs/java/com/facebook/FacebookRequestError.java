// Stand-in for the Facebook Android SDK (not served by the registries): the error of a Graph API answer.
package com.facebook;

public final class FacebookRequestError {

    private final int mErrorCode;
    private final String mErrorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
