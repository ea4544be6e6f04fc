/*
 * Estimates where a photo was taken, with an error radius in meters, from timestamped positions,
 * and looks up place names. getEstimatedLocation takes the nearest known points before and after
 * the photo time. With one point, or two unconnected ones, it assumes walking from the nearer
 * point. With two connected points it also interpolates linearly, keeps whichever estimate has the
 * smaller radius, and returns null when every cutoff is exceeded. isConnectedPoints judges whether
 * two points belong to one trip by time gap, distance and speed, and MapController also uses it to
 * pick which points to join with lines. All members are static and keep no state.
 */
package jp.f.dev.android.photomapviewer.map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public final class LocationUtil {

    private static final String TAG = "LocationUtil";
    /**
     * Requests a single geocoder result; only the first address is read below.
     */
    private static final int MAX_LOCAL_NUMBER = 1;
    /**
     * Cutoff for the interpolation estimate: a radius above this makes getEstimatedLocationFromTwo
     * return null, while exactly 1000 is still kept.
     */
    private static final float PREDICTION_CUTOFF_DISTANCE = 1000; // meters
    private static final float PREDICTION_CUTOFF_DISTANCE_TWO_POINTS = 8000; // meters
    /**
     * A single point further than this from the photo time is unusable; at the walking speed
     * below, the largest radius it can yield is 8 × 70 = 560 m.
     */
    private static final long PREDICTION_CUTOFF_TIME_ONE_POINT = 8 * 60 * 1000; // milliseconds
    private static final long PREDICTION_CUTOFF_TIME_TWO_POINTS = 6 * 60 * 60 * 1000; // milliseconds
    /**
     * Compared with the meters per millisecond between two points; a higher ratio marks them as
     * not connected.
     */
    private static final float PREDICTION_CUTOFF_DISTANCE_PER_TIME = 3.6E09F;
    private static final float AVERAGE_WALK_SPEED_PER_MIN = 70; // m/min

    private LocationUtil() {
    }

    /**
     * Returns country, admin area and locality on three lines from the first geocoder match, a
     * missing part as an empty line. Returns null when there is no match or the lookup throws
     * IOException.
     */
    public static String getLocationName(@NonNull Context context, double latitude,
                                         double longitude) {
        String locationName = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude,
                    MAX_LOCAL_NUMBER);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                locationName = Objects.toString(address.getCountryName(), "") + "\n"
                        + Objects.toString(address.getAdminArea(), "") + "\n"
                        + Objects.toString(address.getLocality(), "");
            }
        } catch (IOException e) {
            // no location name available
        }
        return locationName;
    }

    /**
     * Returns the error radius in meters and the estimated position, or null. Example with
     * connected points 2000 m apart at minutes 0 and 10 and a photo at minute 2: interpolation
     * gives 2000 × 0.2 = 400 m, while the nearer point is minute 0 with 2 × 70 = 140 m, so the
     * walking estimate at the before point wins.
     */
    public static Pair<Float, LatLng> getEstimatedLocation(@Nullable Pair<Long, LatLng> beforePoint,
                                                           @Nullable Pair<Long, LatLng> afterPoint,
                                                           long photoTime) {
        if (beforePoint == null && afterPoint == null) {
            // no points
            return null;
        } else if (beforePoint == null || afterPoint == null) {
            // only one point
            return getEstimatedLocation(beforePoint == null ? afterPoint : beforePoint, photoTime);
        } else if (!isConnectedPoints(beforePoint, afterPoint)) {
            // not connected
            return getOnePointEstimatedLocationFromTwo(beforePoint, afterPoint, photoTime);
        } else {
            // get the smallest distance one
            Pair<Float, LatLng> twoPoints =
                    getEstimatedLocationFromTwo(beforePoint, afterPoint, photoTime);
            Pair<Float, LatLng> onePoint =
                    getOnePointEstimatedLocationFromTwo(beforePoint, afterPoint, photoTime);
            if (twoPoints != null && onePoint != null) {
                // Strict comparison: on equal radii the single-point estimate is returned.
                return twoPoints.first < onePoint.first ? twoPoints : onePoint;
            } else if (twoPoints != null || onePoint != null) {
                return twoPoints != null ? twoPoints : onePoint;
            }
            return null;
        }
    }

    private static Pair<Float, LatLng> getEstimatedLocationFromTwo(Pair<Long, LatLng> beforePoint,
                                                                   Pair<Long, LatLng> afterPoint,
                                                                   long photoTime) {
        long timeDiff = afterPoint.first - beforePoint.first;
        // When photoTime lies between the two times, as it does for MapController's neighbours,
        // ratio falls strictly between 0 and 1 and the position is that fraction of the way along
        // the straight latitude/longitude line.
        double ratio = Double.valueOf(photoTime - beforePoint.first) / Double.valueOf(timeDiff);
        double diffLatitude = afterPoint.second.latitude - beforePoint.second.latitude;
        double diffLongitude = afterPoint.second.longitude - beforePoint.second.longitude;
        LatLng estimatedLatLng = new LatLng(
                beforePoint.second.latitude + diffLatitude * ratio,
                beforePoint.second.longitude + diffLongitude * ratio);
        // The radius is the distance to the nearer endpoint: at ratio 0.2 on a 2000 m segment it
        // is 2000 × min(0.2, 0.8) = 400 m, and it peaks at half the segment length at the
        // midpoint.
        float distance = getDistance(beforePoint.second.latitude, beforePoint.second.longitude,
                afterPoint.second.latitude, afterPoint.second.longitude)
                * (float)Math.min(ratio, 1 - ratio);
        if (distance > PREDICTION_CUTOFF_DISTANCE) {
            // too far to estimate
            return null;
        }
        return new Pair<Float, LatLng>(distance, estimatedLatLng);
    }

    private static Pair<Float, LatLng> getOnePointEstimatedLocationFromTwo(Pair<Long, LatLng> beforePoint,
                                                                           Pair<Long, LatLng> afterPoint,
                                                                           long photoTime) {
        Pair<Long, LatLng> point;
        long timeDiff = afterPoint.first - beforePoint.first;
        // find the nearer point
        if (photoTime - beforePoint.first >= timeDiff / 2) {
            point = afterPoint;
        } else {
            point = beforePoint;
        }
        return getEstimatedLocation(point, photoTime);
    }

    private static Pair<Float, LatLng> getEstimatedLocation(@NonNull Pair<Long, LatLng> point,
                                                            long photoTime) {
        // Absolute gap, so the point may lie before or after the photo.
        long timeDiff = Math.abs(point.first - photoTime);
        // A gap of exactly 8 minutes still passes and gives a radius of 480000 × 70 / 60000 = 560
        // m.
        if (timeDiff > PREDICTION_CUTOFF_TIME_ONE_POINT) {
            // too long ago to estimate
            return null;
        }
        // assume walking at the average walking speed
        Float distance = timeDiff * AVERAGE_WALK_SPEED_PER_MIN / (60 * 1000);
        return new Pair<Float, LatLng>(distance, point.second);
    }

    public static float getDistance(double startLatitude, double startLongitude,
                                    double endLatitude, double endLongitude) {
        // Location.distanceBetween writes the distance in meters to results[0]; one element is
        // enough because no bearings are read.
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    public static boolean isConnectedPoints(Pair<Long, LatLng> beforePoint,
                                            Pair<Long, LatLng> afterPoint) {
        // Both the time gap and the distance are symmetric, so callers may pass the two points in
        // either order.
        long timeDiff = Math.abs(beforePoint.first - afterPoint.first);
        if (timeDiff > PREDICTION_CUTOFF_TIME_TWO_POINTS) {
            return false;
        }
        float distance = getDistance(beforePoint.second.latitude, beforePoint.second.longitude,
                afterPoint.second.latitude, afterPoint.second.longitude);
        if (distance > PREDICTION_CUTOFF_DISTANCE_TWO_POINTS) {
            return false;
        }
        // If timeDiff is 0, a positive distance divides to infinity and the points are not
        // connected, while two identical points give NaN, which fails the comparison, so they
        // count as connected.
        return !(distance / timeDiff > PREDICTION_CUTOFF_DISTANCE_PER_TIME);
    }
}
