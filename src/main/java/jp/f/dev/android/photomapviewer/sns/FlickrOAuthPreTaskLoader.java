/*
 * Starts Flickr OAuth sign-in in the background: it fetches a request token tied to
 * FlickrConnector.OAUTH_CALLBACK_URL, saves that token's secret through FlickrConnector and
 * returns the authorization page URL for read permission. The caller opens that URL, and
 * FlickrOAuthPostTaskLoader later needs the saved secret to finish the exchange. An IO or Flickr
 * error yields null instead of a URL.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import java.io.IOException;
import java.net.URL;

public final class FlickrOAuthPreTaskLoader extends AsyncTaskLoader<String> {

    @SuppressWarnings("unused")
    private static final String TAG = FlickrOAuthPreTaskLoader.class.getSimpleName();

    public FlickrOAuthPreTaskLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        try {
            Flickr flickr = FlickrHelper.getInstance().getFlickr(getContext());
            OAuthToken token = flickr.getOAuthInterface().getRequestToken(FlickrConnector
                    .OAUTH_CALLBACK_URL.toString());

            // tokenSecretはResponseから返ってくるため保存しておく
            saveTokenSecret(token.getOauthTokenSecret());

            // The URL asks only for READ permission and embeds the request token, so the page the
            // user approves is tied to the secret just saved.
            URL url = flickr.getOAuthInterface().buildAuthenticationUrl(Permission.READ, token);
            return url.toString();
        } catch (IOException | FlickrException e) {
            // On failure the secret may be unsaved or stale, and null means no page should be
            // opened.
            return null;
        }
    }

    private void saveTokenSecret(String tokenSecret) {
        FlickrConnector.setTokenSecret(getContext(), tokenSecret);
    }

    @Override
    public void deliverResult(String pageUrl) {
        super.deliverResult(pageUrl);
    }
}
