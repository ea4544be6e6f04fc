/*
 * Stand-in for the native sign-in library's FoursquareOAuth (no registry serves that library,
 * and the service's own app is not on these machines). Its token exchange intent names no
 * activity that exists here, so a result always comes back without a code or token.
 */
package com.ixtaren.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixtaren.android.nativeoauth.model.AccessTokenResponse;
import com.ixtaren.android.nativeoauth.model.AuthCodeResponse;

public final class FoursquareOAuth {
    private static final String EXTRA_CODE = "code";
    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_ERROR = "error";

    private FoursquareOAuth() {
    }

    public static Intent getTokenExchangeIntent(Context context, String clientId,
                                                String clientSecret, String authCode) {
        return new Intent(context.getPackageName() + ".nativeoauth.TOKEN_EXCHANGE")
                .putExtra("client_id", clientId)
                .putExtra("client_secret", clientSecret)
                .putExtra(EXTRA_CODE, authCode);
    }

    public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new AuthCodeResponse(null, new FoursquareCancelException("cancelled"));
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new AuthCodeResponse(null, new FoursquareOAuthException(error));
        }
        return new AuthCodeResponse(data.getStringExtra(EXTRA_CODE), null);
    }

    public static AccessTokenResponse getTokenFromResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new AccessTokenResponse(null, new FoursquareCancelException("cancelled"));
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new AccessTokenResponse(null, new FoursquareOAuthException(error));
        }
        return new AccessTokenResponse(data.getStringExtra(EXTRA_ACCESS_TOKEN), null);
    }
}
