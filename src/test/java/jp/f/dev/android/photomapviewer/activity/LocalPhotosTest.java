/*
 * Writes EXIF-tagged JPEG files into a temporary folder served as the media store, opens
 * MapActivity and checks how the photos become pager tiles and map markers, lines and circles.
 * Each test places its photos relative to the start of today and of this week. It calls start to
 * fill the activity, adapter and pager fields, then waits with AppHost.idleUntil or settle while
 * the loads fill the pager. select taps a tile the way a user does and asserts that the pager
 * moved to it; the later checks on the map depend on that move.
 */
package jp.f.dev.android.photomapviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import host.AppHost;
import host.Photos;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ControlViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.DateIndicatorViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The phone's own photos on the pager and the map, through MapActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final long WEEK = 7 * DAY;
    /**
     * The type the adapter gives to photo tiles, used to count them.
     */
    private static final String PHOTO = LocalPhotoLoaderCallBacks.TILE_TYPE_LOCAL_PHOTO;
    /**
     * Two distinct fixed positions for located photos; tests compare the map's positions against
     * them with near.
     */
    private static final double[] STATION = {35.6812, 139.7671};
    private static final double[] PALACE = {35.6852, 139.7528};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both values are read once when JUnit creates the test instance, which it does for each test.
     */
    private final long today = CalendarUtil.getFlatTimeOfToday();
    private final long thisWeek = CalendarUtil.getFlatTimeOfThisWeek();
    /**
     * These three fields are null until start sets them.
     */
    private MapActivity activity;
    private ImagePagerAdapter adapter;
    private ViewPager pager;

    private void photo(String name, long taken, double[] latLng) throws Exception {
        Photos.write(folder.getRoot(), name, taken, latLng);
    }

    /**
     * Grants storage, installs the folder as the media store, then creates and resumes the
     * activity. Tests write their photos before calling it. The controller is returned so tests
     * can drive the lifecycle.
     */
    private ActivityController<MapActivity> start() {
        AppHost.grantStorage();
        AppHost.installMediaStore(folder.getRoot());
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        adapter = AppHost.adapter(activity);
        pager = activity.findViewById(R.id.viewpager);
        return controller;
    }

    /**
     * Keeps the adapter's items of the given type, in pager order.
     */
    private List<ViewPagerItem> items(String type) {
        List<ViewPagerItem> list = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getType().equals(type)) {
                list.add(adapter.getItem(i));
            }
        }
        return list;
    }

    /**
     * Waits for an exact count, so the wait fails if the photo tiles never number exactly count.
     */
    private void waitForPhotos(int count) {
        AppHost.idleUntil(() -> items(PHOTO).size() == count);
    }

    /**
     * Once a week has loaded, the tests expect the next-week control tile at this index.
     */
    private int last() {
        return adapter.getCount() - 1;
    }

    private GoogleMap map() {
        return AppHost.map(activity);
    }

    /** A user's tap on the item's tile, which pages to it; later loads then keep it in focus. */
    private void select(long time) {
        // The tile is the first child of the page view the adapter built for that position.
        View tile = ((ViewGroup) adapter.getView(adapter.getItemPosition(time))).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // One second of looper time lets the page scroll finish and the app's reactions to the
        // page change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(adapter.getItemPosition(time), pager.getCurrentItem());
    }

    /** EXIF keeps positions as rationals, so they come back within a few digits. */
    private static boolean near(double[] p, LatLng l) {
        // 1e-6 degrees of latitude is about 0.11 m, since one degree is about 111 km.
        return Math.abs(p[0] - l.latitude) < 1e-6 && Math.abs(p[1] - l.longitude) < 1e-6;
    }

    @Test
    public void aWeeksPhotosBecomeTimeSortedTilesAfterTheirDateTile() throws Exception {
        // The photos are written out of time order, so the sorted order seen below must come from
        // the app and not from the order of the files.
        photo("b", today + 80 * MINUTE, STATION);
        photo("a", today + 60 * MINUTE, null);
        photo("c", today + 90 * MINUTE, PALACE);
        start();
        waitForPhotos(3);
        // The tail of the list reaching the end of this week shows that the week's load has been
        // appended.
        AppHost.idleUntil(() -> adapter.getItem(last()).getTime() == thisWeek + WEEK);

        // Worked order: the date tile at first - 1 has today's start, then a at 60 minutes sits at
        // first, b at 80 at first + 1 and c at 90 at first + 2.
        int first = adapter.getItemPosition(today + 60 * MINUTE);
        assertEquals(DateIndicatorViewPagerItem.TILE_TYPE_DATE, adapter.getItem(first - 1).getType());
        assertEquals(today, adapter.getItem(first - 1).getTime());
        assertEquals(today + 80 * MINUTE, adapter.getItem(first + 1).getTime());
        assertEquals(today + 90 * MINUTE, adapter.getItem(first + 2).getTime());
        assertEquals(ControlViewPagerItem.URI_CONTROL_PREVIOUS, adapter.getItem(0).getUri());
        assertEquals(ControlViewPagerItem.URI_CONTROL_NEXT, adapter.getItem(last()).getUri());
    }

    @Test
    public void thePreviousWeekTileLoadsTheWeekBefore() throws Exception {
        // The photo is taken one day into the week two weeks back. Settle is not used, so the
        // first tile's time reaching that week shows that the previous-week tile loaded older
        // weeks.
        photo("old", thisWeek - 2 * WEEK + DAY, null);
        start();
        waitForPhotos(1);
        AppHost.idleUntil(() -> adapter.getItem(0).getTime() <= thisWeek - 2 * WEEK);
    }

    @Test
    public void pickingADayInTheCalendarResetsThePagerAroundItAndTheNextWeekTileLoadsUpToNow()
            throws Exception {
        // Three days into the week five weeks back, flattened to that day; the pager should
        // restart at that week's start.
        long picked = CalendarUtil.getFlatTimeOfDay(thisWeek - 5 * WEEK + 3 * DAY);
        // This photo lies two weeks after the picked week, so it appears only once the next-week
        // tiles have walked forward past it.
        photo("later", thisWeek - 3 * WEEK + DAY, null);
        start();
        AppHost.idleUntil(() -> adapter.getItem(0).getTime() <= thisWeek - 2 * WEEK);

        CalendarView calendar = activity.findViewById(R.id.calendar);
        calendar.setDate(picked);
        // The app's handler is called directly, through the listener found by reflection; the
        // reset must follow the date set on the view just above.
        onDateChangeListener(calendar).onSelectedDayChange(calendar, 0, 0, 0);
        // After the reset only two tiles remain: the picked week's start at index 0 and the
        // next-week control tile at index 1.
        assertEquals(thisWeek - 5 * WEEK, adapter.getItem(0).getTime());
        assertEquals(ControlViewPagerItem.URI_CONTROL_NEXT, adapter.getItem(1).getUri());

        // the next-week tiles walk forward week by week to this week and stop there
        waitForPhotos(1);
        AppHost.idleUntil(() -> adapter.getItem(last()).getTime() == thisWeek + WEEK);
        // Settling and then checking again shows that loading stops at this week instead of adding
        // weeks past now.
        AppHost.settle(activity);
        assertEquals(thisWeek + WEEK, adapter.getItem(last()).getTime());
    }

    @Test
    public void finishedLoadsAreNotDeliveredAgainWhenTheAppComesBack() throws Exception {
        photo("today", today + 60 * MINUTE, null);
        ActivityController<MapActivity> controller = start();
        waitForPhotos(1);

        CalendarView calendar = activity.findViewById(R.id.calendar);
        calendar.setDate(CalendarUtil.getFlatTimeOfDay(thisWeek - 5 * WEEK + 3 * DAY));
        onDateChangeListener(calendar).onSelectedDayChange(calendar, 0, 0, 0);
        // After the jump to an empty week, today's photo is gone. If a finished load were
        // delivered again on return, it would come back.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, items(PHOTO).size());
    }

    private static CalendarView.OnDateChangeListener onDateChangeListener(CalendarView view)
            throws Exception {
        // CalendarView keeps its listener in a private delegate whose concrete class can vary, so
        // the field is looked up in each class of that delegate's class chain.
        Field delegate = CalendarView.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        Object d = delegate.get(view);
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field listener = c.getDeclaredField("mOnDateChangeListener");
                listener.setAccessible(true);
                return (CalendarView.OnDateChangeListener) listener.get(d);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no date change listener");
    }

    @Test
    public void locatedPhotosGetMarkersAndTheSelectedOneIsHighlightedAndZoomedTo() throws Exception {
        photo("a", today + 60 * MINUTE, STATION);
        photo("b", today + 70 * MINUTE, null);
        photo("c", today + 80 * MINUTE, PALACE);
        start();
        waitForPhotos(3);

        GoogleMap map = map();
        // Only a and c carry positions, so there are two markers.
        assertEquals(2, map.getMarkers().size());
        select(today + 60 * MINUTE);
        select(today + 80 * MINUTE);
        // The camera follows the last selected photo, c, which is at PALACE.
        assertTrue(near(PALACE, map.getCameraTarget()));
        for (Marker marker : map.getMarkers()) {
            // The selected marker is fully opaque and every other marker is at 0.2 alpha.
            assertEquals(near(PALACE, marker.getPosition()) ? 1.0f : 0.2f,
                    marker.getAlpha(), 0.001f);
        }
    }

    @Test
    public void anUnlocatedPhotoBetweenTwoLocatedOnesGetsAnEstimatedPosition() throws Exception {
        // 400 m apart, 12 minutes apart: halfway is a better guess than either end
        double[] north = {STATION[0] + 0.0036, STATION[1]};
        photo("a", today + 60 * MINUTE, STATION);
        photo("b", today + 66 * MINUTE, null);
        photo("c", today + 72 * MINUTE, north);
        start();
        waitForPhotos(3);

        // Worked: b is taken 6 of the 12 minutes in, so its estimate is halfway, at STATION
        // latitude plus 0.0018.
        select(today + 60 * MINUTE);
        select(today + 66 * MINUTE);
        assertTrue(map().getCameraTarget().toString(),
                near(new double[]{STATION[0] + 0.0018, STATION[1]}, map().getCameraTarget()));
        // the circle of its likely error shows while it is selected
        assertEquals(1, map().getCircles().size());
        // The radius of 200 m is half of the 400 m gap between the two located photos.
        assertEquals(200, map().getCircles().get(0).getRadius(), 1);
        select(today + 72 * MINUTE);
        // Selecting a photo with a real position removes the circle.
        assertEquals(0, map().getCircles().size());
    }

    @Test
    public void comingBackToTheAppKeepsOneReactionToEachPage() throws Exception {
        photo("a", today + 60 * MINUTE, STATION);
        photo("b", today + 66 * MINUTE, null);
        photo("c", today + 72 * MINUTE, PALACE);
        // The activity goes through a full lifecycle round trip before the photos load. A second
        // page reaction added on return would draw a second circle when b is selected.
        start().pause().stop().restart().start().resume();
        waitForPhotos(3);

        select(today + 60 * MINUTE);
        select(today + 66 * MINUTE);
        assertEquals(1, map().getCircles().size());
    }

    /** The same day of the month in the nearest earlier month that has it. */
    private long sameDayOfAnEarlierMonth() {
        // Walks back a month at a time until the day number matches. For example, from 31 March
        // one month back lands on 28 or 29 February, so 31 January is returned.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        int day = c.get(Calendar.DAY_OF_MONTH);
        for (int back = 1; ; back++) {
            c.setTimeInMillis(today);
            c.add(Calendar.MONTH, -back);
            if (c.get(Calendar.DAY_OF_MONTH) == day) {
                return c.getTimeInMillis();
            }
        }
    }

    @Test
    public void onlyTheSelectedDaysLinesShowAlsoAfterTheSameDayOfAnotherMonth() throws Exception {
        // Ten hours into that earlier day.
        long monthAgo = sameDayOfAnEarlierMonth() + 600 * MINUTE;
        photo("month-ago", monthAgo, PALACE);
        photo("yesterday", today - 60 * MINUTE, STATION);
        photo("today", today + 60 * MINUTE, PALACE);
        start();
        waitForPhotos(3);

        select(monthAgo);
        select(today + 60 * MINUTE);
        assertEquals(1, map().getPolylines().size());
        // the line from yesterday into today goes with today
        select(monthAgo);
        // The month-ago photo is alone on its day, so selecting it leaves no line at all.
        assertEquals(0, map().getPolylines().size());
    }

    @Test
    public void aDaysPointsAreJoinedByLinesAndTappingAMarkerPagesToItsTile() throws Exception {
        photo("yesterday", today - 6 * 60 * MINUTE, STATION);
        photo("a", today + 60 * MINUTE, STATION);
        photo("b", today + 90 * MINUTE, PALACE);
        start();
        waitForPhotos(3);
        GoogleMap map = map();

        select(today - 6 * 60 * MINUTE);
        select(today + 60 * MINUTE);
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        assertTrue(near(STATION, lines.get(0).getPoints().get(0)));
        assertTrue(near(PALACE, lines.get(0).getPoints().get(1)));

        for (Marker marker : map.getMarkers()) {
            if (near(PALACE, marker.getPosition())) {
                // Tapping the PALACE marker must page to b's tile, the only photo today at PALACE.
                map.click(marker);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(adapter.getItemPosition(today + 90 * MINUTE), pager.getCurrentItem());
    }

    @Test
    public void aFastFlingMovesAcrossSeveralPages() throws Exception {
        for (int i = 0; i < 12; i++) {
            photo("p" + i, today + (60 + i) * MINUTE, null);
        }
        start();
        waitForPhotos(12);
        // Starting from the last page leaves room for a rightward swipe to move back over several
        // pages.
        pager.setCurrentItem(last(), false);
        shadowOf(Looper.getMainLooper()).idle();
        int before = pager.getCurrentItem();

        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Worked: the finger drags from x 20 to 270, 250 pixels, in 10 ms, moving 50 pixels every
        // 2 ms, which is a fast fling.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * i, MotionEvent.ACTION_MOVE, 20 + 50 * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 270, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // A rightward swipe moves to lower indices, so a difference above 1 means at least two
        // pages.
        assertTrue("moved from " + before + " to " + pager.getCurrentItem(),
                before - pager.getCurrentItem() > 1);
    }

    @Test
    public void photosTakenWithinThreeSecondsOfEachOtherMakeOneTile() throws Exception {
        // a and a-burst are 2 s apart and merge into one tile. b and b-later are 4 s apart and
        // stay separate, which gives three tiles.
        photo("a", today + 60 * MINUTE, null);
        photo("a-burst", today + 60 * MINUTE + 2000, null);
        photo("b", today + 61 * MINUTE, null);
        photo("b-later", today + 61 * MINUTE + 4000, null);
        start();
        AppHost.idleUntil(() -> adapter.getItem(last()).getTime() == thisWeek + WEEK);
        AppHost.settle(activity);
        assertEquals(3, items(PHOTO).size());
        // b-later, which has its own tile, must resolve to a position other than -2.
        assertNotEquals(-2, adapter.getItemPosition(today + 61 * MINUTE + 4000));
    }
}
