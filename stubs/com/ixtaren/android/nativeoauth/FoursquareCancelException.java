/* Stand-in for the native sign-in library's FoursquareCancelException (no registry serves that library). */
package com.ixtaren.android.nativeoauth;

public class FoursquareCancelException extends Exception {
    public FoursquareCancelException(String message) {
        super(message);
    }
}
