/* Stand-in for the native sign-in library's FoursquareUnsupportedVersionException (no registry serves that library). */
package com.ixtaren.android.nativeoauth;

public class FoursquareUnsupportedVersionException extends Exception {
}
