/* Stand-in for the native sign-in library's FoursquareOAuthException (no registry serves it). */
package com.ixtaren.android.nativeoauth;

public class FoursquareOAuthException extends Exception {
    private final String mErrorCode;

    public FoursquareOAuthException(String errorCode) {
        super(errorCode);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
