/* Stand-in for the native sign-in library's AccessTokenResponse (no registry serves it). */
package com.ixtaren.android.nativeoauth.model;

public final class AccessTokenResponse {
    private final String mAccessToken;
    private final Exception mException;

    public AccessTokenResponse(String accessToken, Exception exception) {
        mAccessToken = accessToken;
        mException = exception;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Exception getException() {
        return mException;
    }
}
