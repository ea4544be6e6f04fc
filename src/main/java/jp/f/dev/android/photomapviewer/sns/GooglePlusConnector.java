/*
 * Stores and clears this app's Google account credential in the private preferences file
 * SHARED_PREFERENCE. Both the access token and the account name go through EncryptionUtil when
 * written and again when read. isLoggedIn only tests whether an encoded token is stored, without
 * decoding it. clearCredential invalidates the token through GoogleAuthUtil and then wipes the
 * whole file; getAccount maps a stored name back to a device Account.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAuthUtil;

import jp.f.dev.android.photomapviewer.util.EncryptionUtil;

public final class GooglePlusConnector {
    private static final String SHARED_PREFERENCE = "picasa";
    private static final String PREFERENCE_ACCESS_TOKEN_KEY = "access_token";
    private static final String PREFERENCE_ACCOUNT_NAME_KEY = "account_name";
    public static final String PICASA_OAUTH_SCOPE = "oauth2:http://picasaweb.google.com/data/";

    public static boolean isLoggedIn(Context context) {
        return getEncryptedAccessToken(context) != null;
    }

    /**
     * apply() writes in the background, so the token is visible to later reads in this process at
     * once but may reach disk later.
     */
    public static void setAccessToken(Context context, String accessToken) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(PREFERENCE_ACCESS_TOKEN_KEY, EncryptionUtil.encodeRuntimeData(context,accessToken));
        ed.apply();
    }

    public static String getAccessToken(Context context) {
        return EncryptionUtil.decodeRuntimeData(context,getEncryptedAccessToken(context));
    }

    private static String getEncryptedAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(PREFERENCE_ACCESS_TOKEN_KEY, null);
    }

    public static void setAccountName(Context context, String accountName) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(PREFERENCE_ACCOUNT_NAME_KEY, EncryptionUtil.encodeRuntimeData(context,accountName));
        ed.apply();
    }

    public static String getAccountName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        return EncryptionUtil.decodeRuntimeData(context,pref.getString(PREFERENCE_ACCOUNT_NAME_KEY, null));
    }

    /**
     * The token is read and invalidated before the file is cleared, since clearing first would
     * leave nothing to invalidate. clear() also removes the account name.
     */
    public static void clearCredential(Context context) {
        GoogleAuthUtil.invalidateToken(context,getAccessToken(context));
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.clear();
        ed.apply();
    }

    /**
     * Linear search over the device's Google accounts for an exact name match; returns null when
     * none matches, including when accountName is null.
     */
    public static Account getAccount(Context context, String accountName) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }
}
