/*
 * Runs the last OAuth step off the main thread, exchanging the request token and verifier returned
 * by FlickrOAuthWebViewActivity for a Flickr access token. It pairs them with the request-token
 * secret that FlickrOAuthPreTaskLoader saved through FlickrConnector, so it must run after that
 * loader and the web authorization. The result is an OAuth object, or null when the network call
 * or Flickr reports an error.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;

import java.io.IOException;

public final class FlickrOAuthPostTaskLoader extends AsyncTaskLoader<OAuth> {

    @SuppressWarnings("unused")
    private static final String TAG = FlickrOAuthPostTaskLoader.class.getSimpleName();

    private final String mOAuthToken;
    private final String mOAuthTokenVerifier;

    public FlickrOAuthPostTaskLoader(Context context, Bundle args) {
        super(context);

        // Both values are read from the args bundle using the same keys the web-view activity puts
        // into its result intent.
        mOAuthToken = args.getString(FlickrOAuthWebViewActivity.BUNDLE_KEY_OAUTH_TOKEN);
        mOAuthTokenVerifier = args.getString(FlickrOAuthWebViewActivity.BUNDLE_KEY_OAUTH_VERIFIER);
    }

    @Override
    public OAuth loadInBackground() {
        OAuthInterface flickrAuth = FlickrHelper.getInstance().getFlickr
                (getContext()).getOAuthInterface();

        try {
            // The secret comes from preferences rather than args because it was only returned by
            // the earlier request-token call.
            return flickrAuth.getAccessToken(
                    mOAuthToken,
                    FlickrConnector.getTokenSecret(getContext()),
                    mOAuthTokenVerifier
            );
        }
        catch (IOException | FlickrException e) {
            // Null tells the receiver that the exchange failed; no exception detail is passed on.
            return null;
        }
    }

    @Override
    public void deliverResult(OAuth oAuth) {
        super.deliverResult(oAuth);
    }
}
