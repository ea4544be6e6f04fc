/* Stand-in for the native sign-in library's FoursquareInvalidRequestException (no registry serves that library). */
package com.ixtaren.android.nativeoauth;

public class FoursquareInvalidRequestException extends Exception {
}
