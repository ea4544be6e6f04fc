/*
 * Checks how ImagePagerAdapter places tiles added from another source. The test opens MapActivity
 * with storage granted and waits for the background load to finish. It reads the first tile's time
 * and adds two foreign tiles: one an hour after one day before that time, and one an hour into
 * this week. It expects a date tile at exactly thisWeek just before the second tile, and -2 as the
 * position for the first tile's time minus a day.
 */
package jp.f.dev.android.photomapviewer.viewpager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import host.AppHost;

import java.util.ArrayList;
import java.util.List;

import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.item.DateIndicatorViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerAdapterTest {
    /**
     * One day in ms, 86,400,000; 7 * DAY is 604,800,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A tile of another source, such as a check-in, at a given time. */
    private static ViewPagerItem tile(Activity activity, long time) {
        // The URI carries the time, so tiles at different times get different URIs.
        return new ViewPagerItem(activity, time, Uri.parse("test://tile/" + time)) {
            @Override
            public View generateView() {
                return new View(mActivity);
            }

            @Override
            public LatLng getExactLocation() {
                return null;
            }

            @Override
            public int getBadgeResource() {
                return 0;
            }

            @Override
            public String getType() {
                return "locale:test";
            }
        };
    }

    @Test
    public void dateTilesAreMadeOnlyForDaysBetweenTheTwoControlTiles() {
        AppHost.grantStorage();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ImagePagerAdapter adapter = AppHost.adapter(activity);
        long thisWeek = CalendarUtil.getFlatTimeOfThisWeek();
        // Loading runs in the background. This waits until the last tile's time is thisWeek plus
        // seven days, and fails after 20 s.
        AppHost.idleUntil(() -> adapter.getItem(adapter.getCount() - 1).getTime() == thisWeek + 7 * DAY);
        long first = adapter.getItem(0).getTime();

        List<ViewPagerItem> items = new ArrayList<>();
        // One day minus one hour (3,600,000 ms) before first, so this tile falls before the first
        // tile.
        items.add(tile(activity, first - DAY + 3600000L));
        items.add(tile(activity, thisWeek + 3600000L));
        adapter.addItems(items);

        // The tile right before the added this-week tile must be a date tile.
        assertEquals(DateIndicatorViewPagerItem.TILE_TYPE_DATE,
                adapter.getItem(adapter.getItemPosition(thisWeek + 3600000L) - 1).getType());
        assertEquals(thisWeek, adapter.getItem(adapter.getItemPosition(thisWeek + 3600000L) - 1).getTime());
        // The first tile's time minus one day must give -2.
        assertEquals(-2, adapter.getItemPosition(first - DAY));
    }
}
