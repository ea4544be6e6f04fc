/* Stand-in for the native sign-in library's AuthCodeResponse (no registry serves it). */
package com.ixtaren.android.nativeoauth.model;

public final class AuthCodeResponse {
    private final String mCode;
    private final Exception mException;

    public AuthCodeResponse(String code, Exception exception) {
        mCode = code;
        mException = exception;
    }

    public String getCode() {
        return mCode;
    }

    public Exception getException() {
        return mException;
    }
}
