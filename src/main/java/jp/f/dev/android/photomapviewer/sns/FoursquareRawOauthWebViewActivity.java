/*
 * Runs an OAuth authorization-code login inside a WebView and returns the access token to the
 * calling activity. The caller passes client id, secret and redirect URI as extras under the
 * BUNDLE_ keys. onCreate loads the authenticate page built from them and installs a hook that
 * checks each navigation. When the page redirects to the redirect URI, the hook takes the code
 * parameter, shows a progress dialog and runs NetworkLoader against the token URI. onLoadFinished
 * reads access_token from the JSON reply, returns it under BUNDLE_ACCESS_TOKEN with RESULT_OK (or
 * returns RESULT_CANCELED), and finishes.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.f.dev.android.photomapviewer.util.BaseWebViewActivity;
import jp.f.dev.android.photomapviewer.view.CycleProgressDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareRawOauthWebViewActivity extends BaseWebViewActivity {
    private static final String TAG = FoursquareRawOauthWebViewActivity.class.getSimpleName();
    private static final String AUTHENTICATE_URI_BASE = "https://ixtaren.com/oauth2/authenticate";
    private static final String ACCESS_TOKEN_URI_BASE = "https://ixtaren.com/oauth2/access_token";
    public static final String BUNDLE_CLIENT_ID = "client_id";
    public static final String BUNDLE_CLIENT_SECRET = "client_secret";
    public static final String BUNDLE_REDIRECT_URI = "redirect_uri";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    private static final String CYCLE_DIALOG_TAG = "cycle_dialog";
    private static final int ACCESS_TOKEN_LOADER_ID = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before setUri, so navigations from the very first page are already checked.
        setUrlLoadHook(new UrlLoadHook() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect extra is required here; a null value would make startsWith throw on
                // the first navigation.
                String redirectUri = getIntent().getStringExtra(BUNDLE_REDIRECT_URI);
                // A prefix match, so the redirect still matches when the server appends ?code=...
                // to it.
                if (url.startsWith(redirectUri)) {
                    Uri redirectUriObj = Uri.parse(url);
                    final String code = redirectUriObj.getQueryParameter("code");
                    final Uri accessTokenUri = generateAccessTokenUri(getIntent(), code);

                    (new CycleProgressDialogFragment())
                            .show(getSupportFragmentManager(), CYCLE_DIALOG_TAG);

                    LoaderManager lm = LoaderManager.getInstance(FoursquareRawOauthWebViewActivity.this);
                    // A fixed id ties the token fetch to this activity's LoaderManager. forceLoad
                    // is needed because an AsyncTaskLoader that does not override onStartLoading
                    // never starts loadInBackground on its own.
                    lm.initLoader(ACCESS_TOKEN_LOADER_ID, null,
                            new LoaderManager.LoaderCallbacks<String>() {
                        private Handler mHandler = new Handler();

                        // Posted to the handler so the dismissal runs after onLoadFinished
                        // returns, outside the loader callback.
                        private void dismissCycleDialog() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogFragment dialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag(CYCLE_DIALOG_TAG);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }

                        @Override
                        public Loader<String> onCreateLoader(int id, Bundle args) {
                            // The application context is passed so the loader keeps no reference
                            // to this activity.
                            return new NetworkLoader(getApplicationContext(), accessTokenUri);
                        }

                        @Override
                        public void onLoadFinished(Loader<String> loader, String data) {
                            dismissCycleDialog();

                            // A null body, invalid JSON or a missing access_token field all leave
                            // accessToken null, which leads to RESULT_CANCELED.
                            String accessToken = null;
                            if (data != null) {
                                try {
                                    JSONObject jobj = (new JSONObject(data));
                                    accessToken = jobj.getString("access_token");
                                } catch (JSONException e) {
                                    // ignore...
                                }
                            }

                            if (accessToken != null) {
                                Intent i = new Intent();
                                i.putExtra(BUNDLE_ACCESS_TOKEN, accessToken);
                                setResult(Activity.RESULT_OK, i);
                            } else {
                                setResult(Activity.RESULT_CANCELED);
                            }
                            finish();
                        }

                        @Override
                        public void onLoaderReset(Loader<String> loader) {
                        }
                    }).forceLoad();
                    // Returning true stops the WebView from loading the redirect URL itself; false
                    // lets every other page load normally.
                    return true;
                }
                return false;
            }
        });
        setUri(generateAuthenticateUri(getIntent()));
    }

    /**
     * Builds the authorization request: client id, response_type=code and the redirect URI as
     * query parameters.
     */
    private static Uri generateAuthenticateUri(Intent i) {
        Uri base = Uri.parse(AUTHENTICATE_URI_BASE);

        String clientId = i.getStringExtra(BUNDLE_CLIENT_ID);
        String reDirectUri = i.getStringExtra(BUNDLE_REDIRECT_URI);

        Uri.Builder b = base.buildUpon();
        b.appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", reDirectUri);
        return b.build();
    }

    /**
     * Builds the token exchange as a single GET URL. Client id, secret, grant type, redirect URI
     * and the code are all placed in the query string.
     */
    private static Uri generateAccessTokenUri(Intent i, String code) {
        Uri base = Uri.parse(ACCESS_TOKEN_URI_BASE);

        String clientId = i.getStringExtra(BUNDLE_CLIENT_ID);
        String clientSecret = i.getStringExtra(BUNDLE_CLIENT_SECRET);
        String reDirectUri = i.getStringExtra(BUNDLE_REDIRECT_URI);

        Uri.Builder b = base.buildUpon();
        b.appendQueryParameter("client_id", clientId)
                .appendQueryParameter("client_secret", clientSecret)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", reDirectUri)
                .appendQueryParameter("code", code);
        return b.build();
    }

    /**
     * setIntent must come first, because the hook reads its extras from getIntent() on each
     * navigation; the authenticate page is then reloaded with the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setUri(generateAuthenticateUri(intent));
    }

    public static class NetworkLoader extends AsyncTaskLoader<String> {
        /**
         * Used for both the connect and the read timeout, in milliseconds.
         */
        private final int CONNECTION_TIME_OUT = 3000;
        private final Uri mUri;

        public NetworkLoader(Context context, Uri uri) {
            super(context);
            mUri = uri;
        }

        /**
         * Joins the body line by line with a newline after each line, including the last one.
         */
        private static String getResponseString(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = reader.readLine()) != null) {
                sb.append(s).append("\n");
            }
            reader.close();
            return sb.toString();
        }

        @Override
        public String loadInBackground() {
            HttpURLConnection conn = null;
            String result = null;
            try {
                conn = (HttpURLConnection) (new URL(mUri.toString())).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECTION_TIME_OUT);
                conn.setReadTimeout(CONNECTION_TIME_OUT);
                conn.setUseCaches(false);
                conn.connect();

                // The status is tested by its first digit: 200 and 201 pass, while 302, 401 and -1
                // (no valid status) all return null.
                if (!String.valueOf(conn.getResponseCode()).startsWith("2")) {
                    return null;
                }
                result = getResponseString(conn.getInputStream());
            } catch (IOException e) {
                // ignore...
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return result;
        }
    }
}
