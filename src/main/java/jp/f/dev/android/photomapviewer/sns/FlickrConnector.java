/*
 * Keeps the Flickr app credentials and the signed-in user's OAuth values in the private "flickr"
 * SharedPreferences file. Each stored value is passed through EncryptionUtil.encodeRuntimeData on
 * write and EncryptionUtil.decodeRuntimeData on read, while the built-in client values go through
 * EncryptionUtil.decodeStaticKey. The token secret slot is written during the request-token step
 * and read back when exchanging for the access token. isLoggedIn depends on both the token and the
 * secret slots, and clearCredential empties the whole file.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.f.dev.android.photomapviewer.util.EncryptionUtil;

public final class FlickrConnector {
    private final static String PREFERENCE_ACCESS_TOKEN_KEY = "access_token";
    private final static String PREFERENCE_TOKEN_SECRET_KEY = "token_secret";
    private final static String PREFERENCE_USER_ID_KEY = "user_id";

    private final static String SHARED_PREFERENCE = "flickr";

    /**
     * Held in encoded form; callers get the usable value only through getClientKey, which decodes
     * it with the application context.
     */
    private final static String CLIENT_ID = "jjii9W4rY0QuIml+fuT/l2HtqZ3/RCa0ep2IYOTndufAGj9wOUpPL79lCCkkPKPG";
    private final static String CLIENT_SECRET = "PY2fL6ZBweGmbVn+qSSAPEGvT9H9Na2rf4LEYFR6w5D=";

    /**
     * Sent as the callback when a request token is fetched, and used by FlickrOAuthWebViewActivity
     * as the URL prefix that marks the end of authorization.
     */
    public final static Uri OAUTH_CALLBACK_URL = Uri.parse("https://www.flickr.com/auth-FLICKR_APP_ID");

    /**
     * Requires both values, so after the request-token step alone (secret stored, no access token
     * yet) this still returns false.
     */
    public static boolean isLoggedIn(Context applicationContext) {
        return getAccessToken(applicationContext) != null
                && getTokenSecret(applicationContext) != null;
    }

    public static String getClientKey(Context applicationContext) {
        return EncryptionUtil.decodeStaticKey(applicationContext, CLIENT_ID);
    }

    public static String getClientSecret(Context applicationContext) {
        return EncryptionUtil.decodeStaticKey(applicationContext, CLIENT_SECRET);
    }

    /**
     * Any previous token is overwritten; passing the same key always replaces rather than appends.
     */
    public static void setAccessToken(Context applicationContext, String token) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_ACCESS_TOKEN_KEY, EncryptionUtil.encodeRuntimeData
                (applicationContext, token));
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getAccessToken in the same process already sees the new value.
        editor.apply();
    }

    public static String getAccessToken(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // Reads null when nothing has been stored or after clearCredential.
        String token = sharedPreferences.getString(PREFERENCE_ACCESS_TOKEN_KEY, null);
        return EncryptionUtil.decodeRuntimeData(applicationContext, token);
    }

    /**
     * Called both with the request-token secret during sign-in and, through the same key, for the
     * access-token secret.
     */
    public static void setTokenSecret(Context applicationContext, String tokenSecret) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_TOKEN_SECRET_KEY, EncryptionUtil.encodeRuntimeData
                (applicationContext, tokenSecret));
        editor.apply();
    }

    public static String getTokenSecret(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String tokenSecret = sharedPreferences.getString(PREFERENCE_TOKEN_SECRET_KEY, null);
        return EncryptionUtil.decodeRuntimeData(applicationContext, tokenSecret);
    }

    public static void setUserId(Context applicationContext, String userId) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_USER_ID_KEY, EncryptionUtil.encodeRuntimeData
                (applicationContext, userId));
        editor.apply();
    }

    public static String getUserId(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString(PREFERENCE_USER_ID_KEY, null);
        return EncryptionUtil.decodeRuntimeData(applicationContext, userId);
    }

    /**
     * Removes every key in the "flickr" file at once: access token, token secret and user id.
     */
    public static void clearCredential(Context applicationContext) {
        SharedPreferences sharedPreferences =
                applicationContext.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
