/*
 * Checks the Google photo feed from start to tap. A feed written to google-photos.json in a
 * temporary folder, served by LocalServer while a Google token is stored, becomes pager tiles and
 * map markers on MapActivity. parseGooglePlusJson is also tested directly on hand-built feeds.
 * entry() builds one feed entry with a full-size content URL, a timestamp string, a page link, a
 * thumbnail and an optional "lat lng" position. The server runs in try-with-resources, so it
 * closes even when an assertion fails.
 */
package jp.f.dev.android.photomapviewer.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

import host.AppHost;
import host.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google photo feed, asked for every week while a Google token is stored. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFeedTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * Shared image URL base. The s1600/ and s320/ segments under it mark the full image and the
     * thumbnail in the assertions.
     */
    private static final String IMG = "https://picasaweb.google.com/img/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The timestamp goes in as a string under $t. The position goes in as one space-separated "lat
     * lng" string under georss$where, gml$Point, gml$pos, and a null position leaves out that
     * whole branch.
     */
    private static JSONObject entry(String name, long time, String position) throws Exception {
        JSONObject entry = new JSONObject()
                .put("content", new JSONObject().put("src", IMG + "s1600/" + name))
                .put("gphoto$timestamp", new JSONObject().put("$t", String.valueOf(time)))
                .put("link", new JSONArray().put(new JSONObject().put("href", "https://picasaweb.google.com/lh/photo/" + name)))
                .put("media$group", new JSONObject().put("media$thumbnail",
                        new JSONArray().put(new JSONObject().put("url", IMG + "s320/" + name))));
        if (position != null) {
            entry.put("georss$where", new JSONObject().put("gml$Point",
                    new JSONObject().put("gml$pos", new JSONObject().put("$t", position))));
        }
        return entry;
    }

    @Test
    public void theWeeksFeedPhotosBecomeTilesWithMarkersForTheLocatedOnes() throws Exception {
        long today = CalendarUtil.getFlatTimeOfToday();
        // One located and one unlocated photo from today, and one from a year ago that must not
        // get a tile.
        JSONArray data = new JSONArray()
                .put(entry("located", today + HOUR, "35.6595 139.7005"))
                .put(entry("unlocated", today + 2 * HOUR, null))
                .put(entry("old", today - 365 * 24 * HOUR, "35.7 139.7"));
        Files.writeString(new File(folder.getRoot(), "google-photos.json").toPath(), data.toString());
        // Stores a Google token and grants storage before MapActivity starts. The token value
        // itself is never checked.
        GooglePlusConnector.setAccessToken(RuntimeEnvironment.getApplication(), "token");
        AppHost.grantStorage();

        try (LocalServer server = LocalServer.start(folder.getRoot())) {
            MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
            ImagePagerAdapter adapter = AppHost.adapter(activity);
            // Waits until both of today's photos have tiles before reading any positions.
            AppHost.idleUntil(() -> adapter.getItemPosition(today + 2 * HOUR) >= 0
                    && adapter.getItemPosition(today + HOUR) >= 0);
            int located = adapter.getItemPosition(today + HOUR);
            // Located and unlocated photos both become tiles, next to each other in time order.
            // The year-old one has none and gives -2.
            assertEquals(GooglePlusJsonRequest.TILE_TYPE_GOOGLE_PLUS_PHOTO, adapter.getItem(located).getType());
            assertEquals(GooglePlusJsonRequest.TILE_TYPE_GOOGLE_PLUS_PHOTO, adapter.getItem(located + 1).getType());
            assertEquals(-2, adapter.getItemPosition(today - 365 * 24 * HOUR));

            GoogleMap map = AppHost.map(activity);
            // Only the located photo gets a marker, at the latitude parsed from "35.6595
            // 139.7005".
            assertEquals(1, map.getMarkers().size());
            assertEquals(35.6595, map.getMarkers().get(0).getPosition().latitude, 1e-9);

            AppHost.idleUntil(() -> adapter.getView(located) != null);
            ((ViewGroup) adapter.getView(located)).getChildAt(0).performClick();
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // A tap opens the viewer with the s1600 content URL as data and the entry's link href
            // as the content-page extra.
            assertEquals(IMG + "s1600/located", viewer.getDataString());
            assertEquals("https://picasaweb.google.com/lh/photo/located",
                    viewer.getStringExtra(ImageViewerActivity.INTENT_EXTRA_CONTENT_PAGE_URL));
        }
    }

    /**
     * Wraps entries in a feed with openSearch$totalResults set to 3. When entries is null, the
     * entry key is left out entirely.
     */
    private static List<GooglePlusJsonRequest.Photo> parse(JSONArray entries) throws Exception {
        JSONObject feed = new JSONObject().put("openSearch$totalResults", new JSONObject().put("$t", 3));
        if (entries != null) {
            feed.put("entry", entries);
        }
        return GooglePlusJsonRequest.parseGooglePlusJson(new JSONObject().put("feed", feed));
    }

    @Test
    public void parseGooglePlusJsonReadsPositionsAndStopsAtAnEntryMissingARequiredPart() throws Exception {
        // A feed without an entry key and an object without a feed key both give an empty list.
        assertTrue(parse(null).isEmpty());
        assertTrue(GooglePlusJsonRequest.parseGooglePlusJson(new JSONObject()).isEmpty());

        // Entry c lacks media$group, so it has no thumbnail. Parsing stops there, d after it is
        // dropped, and only a and b remain.
        JSONObject noThumbnail = entry("c", 3000, null);
        noThumbnail.remove("media$group");
        List<GooglePlusJsonRequest.Photo> photos = parse(new JSONArray()
                .put(entry("a", 1000, "35.68 139.76"))
                .put(entry("b", 2000, null))
                .put(noThumbnail)
                .put(entry("d", 4000, null)));

        assertEquals(2, photos.size());
        // The position string splits on the space into latitude 35.68 and longitude 139.76.
        assertEquals(35.68, photos.get(0).position.latitude, 1e-9);
        assertEquals(139.76, photos.get(0).position.longitude, 1e-9);
        // The timestamp comes from the $t string as a number. content, thumbnail and source come
        // from content.src, the first media$thumbnail url and the first link href.
        assertEquals(1000, photos.get(0).timestamp);
        assertEquals(IMG + "s1600/a", photos.get(0).content);
        assertEquals(IMG + "s320/a", photos.get(0).thumbnail);
        assertEquals("https://picasaweb.google.com/lh/photo/a", photos.get(0).source);
        // Entry b has no georss$where, yet it still parses, with a null position.
        assertNull(photos.get(1).position);
    }
}
