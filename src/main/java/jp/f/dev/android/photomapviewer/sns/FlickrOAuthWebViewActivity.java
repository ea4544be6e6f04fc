/*
 * Shows the Flickr authorization page in a web view and watches each navigation for the callback
 * URL. When the page redirects there, the oauth_token and oauth_verifier query parameters are
 * copied into a result intent, RESULT_OK is set and the activity finishes without loading the
 * callback. The same keys are used by FlickrOAuthPostTaskLoader to read the values back. A new
 * intent delivered to a running instance replaces the current page.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import jp.f.dev.android.photomapviewer.util.BaseWebViewActivity;

public class FlickrOAuthWebViewActivity extends BaseWebViewActivity {

    /**
     * The query parameter names double as intent extra keys, so the callback values pass through
     * unchanged.
     */
    public static final String BUNDLE_KEY_OAUTH_TOKEN = "oauth_token";
    public static final String BUNDLE_KEY_OAUTH_VERIFIER = "oauth_verifier";


    @SuppressWarnings("unused")
    private static final String TAG = FlickrOAuthWebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWebView().getSettings().setDomStorageEnabled(true);

        setUrlLoadHook(new UrlLoadHook() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Prefix matching accepts the callback with any query string, such as
                // ...?oauth_token=a&oauth_verifier=b.
                if (url.startsWith(FlickrConnector.OAUTH_CALLBACK_URL.toString())) {
                    Uri uri = Uri.parse(url);
                    String oauthToken = uri.getQueryParameter(BUNDLE_KEY_OAUTH_TOKEN);
                    String oauthVerifier = uri.getQueryParameter(BUNDLE_KEY_OAUTH_VERIFIER);

                    Intent i = new Intent();
                    i.putExtra(BUNDLE_KEY_OAUTH_TOKEN, oauthToken);
                    i.putExtra(BUNDLE_KEY_OAUTH_VERIFIER, oauthVerifier);
                    // Missing query parameters become null extras; no check is made before
                    // returning RESULT_OK.
                    setResult(RESULT_OK, i);
                    finish();
                    // Returning true stops the web view from loading the callback URL itself.
                    return true;
                }

                // Any other URL loads normally inside the web view.
                return false;
            }
        });

        Uri uri = getIntent().getData();
        setUri(uri);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() consistent with the page now shown.
        setIntent(intent);
        setUri(intent.getData());
    }
}
