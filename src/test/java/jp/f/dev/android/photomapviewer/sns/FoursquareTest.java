/*
 * Exercises Foursquare login and logout from the Settings row, the check-ins written for
 * LocalServer becoming pager tiles and map markers, and FoursquareJsonRequest.parseCheckinJson on
 * its own. Each test gets a fresh temporary folder with a LocalServer over it, started in
 * startServer and closed in stopServer. Tests that need check-ins write checkins.json there before
 * MapActivity is built. login() walks the whole round trip: the row click, the started OAuth
 * activity, the redirect handed to its WebViewClient, and the result delivered back to Settings.
 */
package jp.f.dev.android.photomapviewer.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.GoogleMap;

import host.AppHost;
import host.LocalServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.setting.SettingsActivity;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Foursquare login and logout in Settings, and the week's check-ins on the map. */
@RunWith(RobolectricTestRunner.class)
public class FoursquareTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application context, used to read and set the stored token and the raw preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test over this test's temporary folder. It must be closed in stopServer
        // so the next test can start its own.
        server = LocalServer.start(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Looks up the "foursquare_login" preference in the fragment at android.R.id.content. Its
     * title switches between the login and logout strings.
     */
    private static Preference row(SettingsActivity settings) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("foursquare_login");
    }

    /** Taps the login row and signs in on the page it opens, which redirects to redirectUrl. */
    private SettingsActivity login(String redirectQuery) throws Exception {
        // A null redirectQuery reads the redirect from the sign-in page itself. Otherwise the
        // redirect is REDIRECT_URL plus the given query, which lets a test end the sign-in without
        // a token.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(settings).performClick();
        // The row click must start the OAuth activity for a result. The recorded intent is reused
        // both to build that activity and to route its result back.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FoursquareRawOauthWebViewActivity.class.getName(),
                started.intent.getComponent().getClassName());

        FoursquareRawOauthWebViewActivity oauth = Robolectric.buildActivity(
                FoursquareRawOauthWebViewActivity.class, started.intent).setup().get();
        WebView web = oauth.findViewById(R.id.web_view);
        String redirect;
        if (redirectQuery == null) {
            // Fetches the page the WebView last loaded with redirects turned off, so the Location
            // header holds the redirect URL instead of being followed.
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            redirect = page.getHeaderField("Location");
            page.disconnect();
        } else {
            redirect = FoursquareConnector.REDIRECT_URL + redirectQuery;
        }
        // The WebViewClient must take over the redirect URL by returning true. The test then waits
        // until the OAuth activity is finishing before reading its result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        AppHost.idleUntil(oauth::isFinishing);

        // Hands the OAuth activity's result code and intent to Settings as a returned result, then
        // idles so the row title update runs.
        shadowOf(settings).receiveResult(started.intent, shadowOf(oauth).getResultCode(),
                shadowOf(oauth).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void loginStoresTheTokenEncryptedAndTurnsTheRowIntoLogout() throws Exception {
        SettingsActivity settings = login(null);

        assertTrue(FoursquareConnector.isLoggedIn(app));
        String token = FoursquareConnector.getAccessToken(app);
        // The token read back has 36 characters, yet the raw access_token preference value does
        // not contain it, so the token is not stored as written.
        assertEquals(36, token.length());
        assertFalse(app.getSharedPreferences("foursquare", Context.MODE_PRIVATE)
                .getString("access_token", "").contains(token));
        assertEquals(settings.getString(R.string.settings_pref_item_title_foursquare_logout),
                row(settings).getTitle());
    }

    @Test
    public void aSignInThatEndsWithoutATokenShowsTheErrorAndStoresNothing() throws Exception {
        // A redirect carrying only code=not-issued yields no token. Login stays off, the
        // authentication-error toast shows and the row keeps its login title.
        SettingsActivity settings = login("?code=not-issued");

        assertFalse(FoursquareConnector.isLoggedIn(app));
        assertEquals(settings.getString(R.string.toast_authentication_error), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.settings_pref_item_title_foursquare_login),
                row(settings).getTitle());
    }

    @Test
    public void logoutClearsTheTokenAndTurnsTheRowBack() throws Exception {
        // Stores a token before Settings is built, so the row starts with the logout title. One
        // click then clears it.
        FoursquareConnector.setAccessToken(app, AppHost.signInToFoursquare());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_pref_item_title_foursquare_logout),
                row(settings).getTitle());

        row(settings).performClick();

        assertFalse(FoursquareConnector.isLoggedIn(app));
        assertEquals(settings.getString(R.string.settings_pref_item_title_foursquare_login),
                row(settings).getTitle());
    }

    /**
     * Builds one check-in as parseCheckinJson reads it: createdAt in whole seconds, a venue with
     * id "venue-" plus the id and a name, and a longitude shifted by (time % 7) / 100 degrees.
     * shout and photos are added only when they are not null, and photos are wrapped with their
     * count and items.
     */
    private static JSONObject checkin(String id, long time, String shout, JSONArray photos) throws Exception {
        JSONObject checkin = new JSONObject().put("id", id).put("createdAt", time / 1000)
                .put("venue", new JSONObject().put("id", "venue-" + id).put("name", "Venue " + id)
                        .put("location", new JSONObject().put("lat", 35.68).put("lng", 139.76 + time % 7 / 100.0)));
        if (shout != null) {
            checkin.put("shout", shout);
        }
        if (photos != null) {
            checkin.put("photos", new JSONObject().put("count", photos.length()).put("items", photos));
        }
        return checkin;
    }

    @Test
    public void theWeeksCheckinsAndTheirPhotosBecomeTilesWithVenueMarkers() throws Exception {
        long today = CalendarUtil.getFlatTimeOfToday();
        // The photo is stamped in seconds, 300 s after the early check-in, which is why its tile
        // time is today + HOUR + 300000 ms below.
        JSONArray photos = new JSONArray().put(new JSONObject().put("createdAt", (today + HOUR) / 1000 + 300)
                .put("width", 64).put("height", 48)
                .put("prefix", "https://api.ixtaren.com/img/").put("suffix", "/p.jpg"));
        // The check-ins are listed out of time order and one is a year old. The assertions check
        // that the tiles come out sorted by time and that the old one is left out.
        JSONArray data = new JSONArray()
                .put(checkin("late", today + 2 * HOUR, null, null))
                .put(checkin("early", today + HOUR, "Hello", photos))
                .put(checkin("old", today - 365 * 24 * HOUR, "Last year", null));
        Files.writeString(new File(folder.getRoot(), "checkins.json").toPath(), data.toString());
        FoursquareConnector.setAccessToken(app, AppHost.signInToFoursquare());
        AppHost.grantStorage();

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ImagePagerAdapter adapter = AppHost.adapter(activity);
        // Waits until the later check-in's tile exists before reading any positions.
        AppHost.idleUntil(() -> adapter.getItemPosition(today + 2 * HOUR) >= 0);
        int early = adapter.getItemPosition(today + HOUR);
        // The tiles run in time order: the early check-in, its photo five minutes later, then the
        // late check-in.
        assertEquals("locale:foursquare", adapter.getItem(early).getType());
        assertEquals("photo:foursquare_photo", adapter.getItem(early + 1).getType());
        assertEquals(today + HOUR + 300000, adapter.getItem(early + 1).getTime());
        assertEquals("locale:foursquare", adapter.getItem(early + 2).getType());
        // The year-old check-in has no tile, and its time gives position -2.
        assertEquals(-2, adapter.getItemPosition(today - 365 * 24 * HOUR));

        GoogleMap map = AppHost.map(activity);
        // Two markers appear, matching the two check-ins in range.
        assertEquals(2, map.getMarkers().size());

        // Waits for the third tile's view before looking inside the tiles.
        AppHost.idleUntil(() -> adapter.getView(early + 2) != null);
        View earlyTile = ((ViewGroup) adapter.getView(early)).getChildAt(0);
        assertEquals("Venue early", ((TextView) earlyTile.findViewById(R.id.foursquare_checkin_name)).getText());
        // The shout is shown wrapped in curly double quotes. The late check-in has no shout, so
        // its shout view is GONE.
        assertEquals("\u201CHello\u201D", ((TextView) earlyTile.findViewById(R.id.foursquare_checkin_shout)).getText());
        View lateTile = ((ViewGroup) adapter.getView(early + 2)).getChildAt(0);
        assertEquals(View.GONE, lateTile.findViewById(R.id.foursquare_checkin_shout).getVisibility());

        earlyTile.performClick();
        // With no check-in app installed, a tap opens the venue page as a plain VIEW intent built
        // from the venue id.
        Intent venue = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, venue.getAction());
        assertEquals("http://ixtaren.com/venue/venue-early", venue.getDataString());
        PackageInfo swarm = new PackageInfo();
        swarm.packageName = "com.ixtaren.robin";
        // Once a package with this name is installed, the next tap sends an intent aimed at that
        // package, opening the check-in page by check-in id.
        shadowOf(activity.getPackageManager()).installPackage(swarm);
        earlyTile.performClick();
        Intent inSwarm = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixtaren.robin", inSwarm.getPackage());
        assertEquals("https://swarmapp.com/checkins/early", inSwarm.getDataString());

        ((ViewGroup) adapter.getView(early + 1)).getChildAt(0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The photo tile opens the viewer with the URL prefix, then "width960", then the suffix.
        assertEquals("https://api.ixtaren.com/img/width960/p.jpg", viewer.getDataString());
    }

    @Test
    public void parseCheckinJsonTakesMissingPartsAsAbsentAndStopsAtAMalformedItem() throws Exception {
        // Five items in order: plain, nulls with explicit JSON nulls, full, a broken item with
        // only id and createdAt, and after.
        JSONArray items = new JSONArray()
                .put(checkin("plain", 1000000, null, null))
                .put(checkin("nulls", 2000000, null, null).put("shout", JSONObject.NULL).put("photos", JSONObject.NULL))
                .put(checkin("full", 3000000, "Hi", new JSONArray().put(new JSONObject().put("createdAt", 3001)
                        .put("width", 10).put("height", 20).put("prefix", "https://p/").put("suffix", "/s.jpg"))))
                .put(new JSONObject().put("id", "broken").put("createdAt", 4000))
                .put(checkin("after", 5000000, null, null));
        List<FoursquareJsonRequest.Checkin> checkins = FoursquareJsonRequest.parseCheckinJson(
                new JSONObject().put("response", new JSONObject().put("checkins", new JSONObject().put("items", items))));

        // Parsing stops at the broken fourth item, so only the three before it come back and
        // "after" is dropped. A JSON null for shout or photos reads as null, the same as a missing
        // key.
        assertEquals(3, checkins.size());
        assertNull(checkins.get(0).shout);
        assertNull(checkins.get(0).checkinPhotos);
        assertNull(checkins.get(1).shout);
        assertNull(checkins.get(1).checkinPhotos);
        FoursquareJsonRequest.Checkin full = checkins.get(2);
        assertEquals("Hi", full.shout);
        // time stays in seconds as stored: 3,000,000 ms became createdAt 3000. The photo's
        // createdAt of 3001 is kept as it is.
        assertEquals(3000, full.time);
        assertEquals("venue-full", full.venueId);
        assertEquals(3001, full.checkinPhotos.get(0).photoTime);
        assertEquals("https://p/", full.checkinPhotos.get(0).urlPrefix);
        // An object without a response key yields an empty list rather than an exception.
        assertTrue(FoursquareJsonRequest.parseCheckinJson(new JSONObject()).isEmpty());
    }
}
