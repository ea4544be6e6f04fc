package jp.f.dev.android.photomapviewer.sns;

import android.content.Context;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

/**
 * Builds Flickr clients with the app's client key and secret.
 */
public final class FlickrHelper {

    private static final FlickrHelper INSTANCE = new FlickrHelper();

    private FlickrHelper() {
    }

    public static FlickrHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A client for the unsigned-in calls of the OAuth flow.
     */
    public Flickr getFlickr(final Context context) {
        return new Flickr(FlickrConnector.getClientKey(context),
                FlickrConnector.getClientSecret(context));
    }

    /**
     * A client whose calls on this thread are signed with the user's access token and secret.
     */
    public Flickr getFlickrAuthed(final Context context, final String token, final String secret) {
        Flickr flickr = getFlickr(context);
        OAuth oauth = new OAuth();
        oauth.setToken(new OAuthToken(token, secret));
        RequestContext.getRequestContext().setOAuth(oauth);
        return flickr;
    }
}
