/*
 * Pins down how LocationUtil estimates a location from the points before and after a moment, its
 * rule for whether two points are connected, and its geocoder lookup. at() builds the points as
 * (milliseconds, LatLng) pairs. The fixed coordinates lie due north of HERE at about 400 m, 5 km
 * and 9 km, so every distance in the assertions follows from latitude alone. The asserted figures
 * show a walking error of 70 m per minute, an 8-minute cut-off for a single point, and a 6-hour or
 * 8 km limit on connected points.
 */
package jp.f.dev.android.photomapviewer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The estimation cut-offs and the connected-points rule the map rests on. */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    private static final long MINUTE = 60 * 1000L;
    private static final LatLng HERE = new LatLng(35.6812, 139.7671);
    private static final LatLng M400_NORTH = new LatLng(35.6848, 139.7671);
    private static final LatLng KM5_NORTH = new LatLng(35.7262, 139.7671);
    private static final LatLng KM9_NORTH = new LatLng(35.7622, 139.7671);

    /**
     * Converts a minute offset to milliseconds, so at(8, HERE) is HERE at 480,000 ms.
     */
    private static Pair<Long, LatLng> at(long minutes, LatLng where) {
        return new Pair<>(minutes * MINUTE, where);
    }

    @Test
    public void onePointGivesItsPositionWithAWalkingErrorUpToEightMinutes() {
        Pair<Float, LatLng> estimate = LocationUtil.getEstimatedLocation(at(0, HERE), null, 3 * MINUTE);
        assertSame(HERE, estimate.second);
        // 3 minutes × 70 m per minute gives 210 m, and 8 minutes gives 560 m. One millisecond past
        // 8 minutes, or no point at all, gives null.
        assertEquals(210f, estimate.first, 0.01f);
        assertEquals(560f, LocationUtil.getEstimatedLocation(null, at(8, HERE), 0).first, 0.01f);
        assertNull(LocationUtil.getEstimatedLocation(at(0, HERE), null, 8 * MINUTE + 1));
        assertNull(LocationUtil.getEstimatedLocation(null, null, 0));
    }

    @Test
    public void twoConnectedPointsGiveTheBetterOfTheInterpolationAndTheNearerPoint() {
        // halfway between points 400 m apart: 200 m against 6 minutes' walk (420 m)
        Pair<Float, LatLng> between =
                LocationUtil.getEstimatedLocation(at(0, HERE), at(12, M400_NORTH), 6 * MINUTE);
        // With 6 of 12 minutes elapsed, the interpolation lands halfway with about 200 m of error.
        // That beats the 420 m walking error from either end.
        assertEquals((HERE.latitude + M400_NORTH.latitude) / 2, between.second.latitude, 1e-9);
        assertEquals(200f, between.first, 1f);

        // halfway between points 5 km apart the interpolation errs by 2.5 km: the later point
        Pair<Float, LatLng> near =
                LocationUtil.getEstimatedLocation(at(0, HERE), at(2, KM5_NORTH), MINUTE);
        // Each end is 1 minute away. The later point wins with an error of 1 × 70 = 70 m, far
        // below the interpolation's 2.5 km.
        assertSame(KM5_NORTH, near.second);
        assertEquals(70f, near.first, 0.01f);

        // interpolation past 1000 m of error and both ends past 8 minutes: nothing
        assertNull(LocationUtil.getEstimatedLocation(at(0, HERE), at(60, KM5_NORTH), 30 * MINUTE));
    }

    @Test
    public void pointsOverSixHoursOrEightKilometresApartAreNotConnected() {
        // Exactly 6 hours apart still counts as connected, and one minute more does not. About 9
        // km apart fails even at 10 minutes, and swapping the arguments does not change the
        // answer.
        assertTrue(LocationUtil.isConnectedPoints(at(0, HERE), at(6 * 60, KM5_NORTH)));
        assertFalse(LocationUtil.isConnectedPoints(at(0, HERE), at(6 * 60 + 1, HERE)));
        assertFalse(LocationUtil.isConnectedPoints(at(0, HERE), at(10, KM9_NORTH)));
        assertTrue(LocationUtil.isConnectedPoints(at(10, KM5_NORTH), at(0, HERE)));

        // not connected: the nearer point in time is used, within its 8 minutes
        assertSame(KM9_NORTH, LocationUtil.getEstimatedLocation(at(0, HERE), at(10, KM9_NORTH), 6 * MINUTE).second);
    }

    /** A phone whose geocoder has no backend service: it answers null. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return null;
        }
    }

    @Test
    @Config(shadows = GeocoderWithoutBackend.class)
    public void aGeocoderWithoutBackendGivesNoLocationName() {
        // getLocationName must cope with the null list and give null rather than throwing.
        assertNull(LocationUtil.getLocationName(RuntimeEnvironment.getApplication(), 35.68, 139.77));
    }
}
