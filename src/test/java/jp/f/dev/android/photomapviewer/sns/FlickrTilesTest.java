/*
 * Feeds a hand-built Flickr PhotoList straight into FlickrPhotoLoaderCallbacks.onLoadFinished on a
 * started MapActivity, then checks the pager tiles, the map markers and the intent a tile tap
 * starts. A second test taps the Flickr login row in Settings while no network is active and
 * counts the toasts. photo() gives every photo the same owner, server, farm and coordinates, so
 * photos differ only in id, taken time and geo accuracy.
 */
package jp.f.dev.android.photomapviewer.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.GoogleMap;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.GeoData;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;

import host.AppHost;

import java.util.Date;
import java.util.HashSet;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.setting.SettingsActivity;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does with a Flickr search result and with a login tap without a network (the
 * search and the login themselves need Flickr's servers).
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrTilesTest {

    /**
     * Sets the secret, server, farm and owner id as well as the id, since getLarge1600Url() and
     * getUrl() are asserted on later.
     */
    private static Photo photo(String id, long taken, int accuracy) {
        Photo photo = new Photo();
        photo.setId(id);
        photo.setSecret("s" + id);
        photo.setServer("65535");
        photo.setFarm("66");
        User owner = new User();
        owner.setId("12345@N00");
        photo.setOwner(owner);
        photo.setDateTaken(new Date(taken));
        photo.setGeoData(new GeoData(35.68f, 139.76f, accuracy));
        return photo;
    }

    @Test
    public void aSearchResultBecomesTilesWithMarkersOnlyForStreetAccuracyAndOpensTheLargeImage() {
        AppHost.grantStorage();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ImagePagerAdapter adapter = AppHost.adapter(activity);
        // Both photos fall one and two hours after the flattened start of today, inside the range
        // the pager has loaded.
        long today = CalendarUtil.getFlatTimeOfToday();
        PhotoList result = new PhotoList();
        result.add(photo("1", today + 3600000L, 16));
        result.add(photo("2", today + 7200000L, 11));

        // Calls the loader callback directly with an empty set and a bare Loader, so no search is
        // made.
        new FlickrPhotoLoaderCallbacks(activity, new HashSet<>())
                .onLoadFinished(new Loader<>(activity), result);

        // Each photo is found by its taken time, and both become Flickr tiles whatever their
        // accuracy.
        assertEquals(FlickrPhotoLoaderCallbacks.TILE_TYPE_FLICKR_PHOTO,
                adapter.getItem(adapter.getItemPosition(today + 3600000L)).getType());
        assertEquals(FlickrPhotoLoaderCallbacks.TILE_TYPE_FLICKR_PHOTO,
                adapter.getItem(adapter.getItemPosition(today + 7200000L)).getType());
        GoogleMap map = AppHost.map(activity);
        // Only photo 1, with accuracy 16, gets a marker. Photo 2, with accuracy 11, gets none, so
        // the count is 1.
        assertEquals(1, map.getMarkers().size());

        // A tile's view can be read only after the pager has laid it out, so the test waits before
        // clicking its first child.
        AppHost.idleUntil(() -> adapter.getView(adapter.getItemPosition(today + 3600000L)) != null);
        ((ViewGroup) adapter.getView(adapter.getItemPosition(today + 3600000L))).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets the large 1600 URL as its data and the photo page URL as the
        // content-page extra.
        assertEquals(result.get(0).getLarge1600Url(), intent.getDataString());
        assertEquals(result.get(0).getUrl(),
                intent.getStringExtra(ImageViewerActivity.INTENT_EXTRA_CONTENT_PAGE_URL));
    }

    @Test
    public void eachLoginTapWithoutANetworkOnlySaysSo() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A null active network info makes the settings screen see no network.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Preference row = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("flickr_login");
        // Toasts are counted from here, so any shown during setup are left out.
        int before = ShadowToast.shownToastCount();

        row.performClick();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two taps give exactly two more toasts, and the latest one is the network-unavailable
        // text.
        assertEquals(before + 2, ShadowToast.shownToastCount());
        assertEquals(settings.getString(R.string.toast_network_unavailable),
                ShadowToast.getTextOfLatestToast());
    }
}
