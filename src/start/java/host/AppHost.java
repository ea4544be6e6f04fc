package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.sns.FoursquareConnector;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric, shared by the start and the tests: the permissions a user
 * grants, the phone's media store over a folder of JPEG files, a Foursquare sign-in, and the
 * passing of time while the app loads in the background.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The user has granted the storage permissions. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    /**
     * What a user's Foursquare sign-in hands the app: asks host.LocalServer for a code, as the
     * sign-in page's redirect carries it, and trades it for a token.
     */
    public static String signInToFoursquare() throws IOException, JSONException {
        HttpURLConnection page = (HttpURLConnection) new URL(
                "https://ixtaren.com/oauth2/authenticate?response_type=code&redirect_uri="
                        + FoursquareConnector.REDIRECT_URL).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = Uri.parse(page.getHeaderField("Location")).getQueryParameter("code");
        page.disconnect();
        HttpURLConnection token = (HttpURLConnection) new URL(
                "https://ixtaren.com/oauth2/access_token?grant_type=authorization_code&code="
                        + code).openConnection();
        try (InputStream in = token.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getString("access_token");
        }
    }

    /** The phone's media store holds the JPEG files of this folder. */
    public static void installMediaStore(File folder) {
        MediaStoreStandIn.useFolder(folder);
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, while background work goes on, until the
     * condition holds; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            step();
        }
    }

    /**
     * Runs the main looper until the pager has not changed for a second of real time, 10 s at
     * most: while the previous-week tile stays within the pager's off-screen limit, it keeps
     * loading older weeks.
     */
    public static void settle(MapActivity activity) {
        String last = "";
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            step();
            String now = tiles(activity);
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static ImagePagerAdapter adapter(MapActivity activity) {
        return (ImagePagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
    }

    /** The map the app's map fragment hands its callbacks. */
    public static GoogleMap map(MapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** One line a tile: type, local time and subtitle. */
    public static String tiles(MapActivity activity) {
        ImagePagerAdapter adapter = adapter(activity);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ViewPagerItem item = adapter.getItem(i);
            sb.append(item.getType()).append(' ')
                    .append(CalendarUtil.getLogDateString(item.getTime())).append(' ')
                    .append(item.getSubTitle()).append('\n');
        }
        return sb.toString();
    }
}
