/* Stand-in for the native sign-in library's FoursquareDenyException (no registry serves that library). */
package com.ixtaren.android.nativeoauth;

public class FoursquareDenyException extends Exception {
}
