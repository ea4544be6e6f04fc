/*
 * Stores the Foursquare OAuth access token, passed through EncryptionUtil encode and decode, in
 * the private "foursquare" SharedPreferences file, and decodes the built-in client id and secret
 * on request. Sign-in state depends only on whether an encoded token has been stored, and
 * clearCredential removes every key in the file. REDIRECT_URL gives the app-scheme address where
 * the authorization flow returns.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.content.Context;
import android.content.SharedPreferences;

import jp.f.dev.android.photomapviewer.util.EncryptionUtil;

public final class FoursquareConnector {
    private final static String PREFERENCE_ACCESS_TOKEN_KEY = "access_token";

    private final static String SHARED_PREFERENCE = "foursquare";

    /**
     * Held in encoded form; getClientId decodes it with the application context before it is used.
     */
    private final static String CLIENT_ID = "wYIAP72pWkC7It4X4gGM8cPqePMP4e3uIq2LgX4qYYjBTljWVAH1FdlBFuk7I8XewBo/cDlKTy+/ZQgpJDyjxg==";
    private final static String CLIENT_SECRET = "tiESu6GUYEOmJayUXQrsRm+7WFZnHbwUC6XeV+EHF5EDYfSwZ3fIJ1lajVRsWlyzvAg/bVaOKu+/NRvuSVrkdy==";

    public final static String REDIRECT_URL = "jp.f.dev.android.photomapviewer://foursquare.auth.redirect";

    public static boolean isLoggedIn(Context applicationContext) {
        // Checks the raw stored string, so no decoding is done just to test sign-in state.
        return getEncryptedAccessToken(applicationContext) != null;
    }

    public static String getClientId(Context applicationContext) {
        return EncryptionUtil.decodeStaticKey(applicationContext, CLIENT_ID);
    }

    public static String getClientSecret(Context applicationContext) {
        return EncryptionUtil.decodeStaticKey(applicationContext, CLIENT_SECRET);
    }

    public static void setAccessToken(Context applicationContext, String token) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The token is encoded before storage, so the preferences file never holds it as given.
        editor.putString(PREFERENCE_ACCESS_TOKEN_KEY, EncryptionUtil.encodeRuntimeData
                (applicationContext, token));
        editor.apply();
    }

    public static String getAccessToken(Context applicationContext) {
        return EncryptionUtil.decodeRuntimeData(applicationContext,
                getEncryptedAccessToken(applicationContext));
    }

    /**
     * Returns the value as stored, or null when none was saved or after clearCredential.
     */
    private static String getEncryptedAccessToken(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREFERENCE_ACCESS_TOKEN_KEY, null);
    }

    /**
     * Clearing the whole file resets the token, which makes isLoggedIn return false.
     */
    public static void clearCredential(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
