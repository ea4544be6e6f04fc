/*
 * Shows photo positions on a Google map, keeping them in mMapItemMap sorted by photo time, the
 * state all other methods read. The map arrives asynchronously: until onMapReady sets mMap,
 * addPosition, zoomToPosition and setCircle do nothing; afterwards a marker click is mapped back
 * to its time and moves the ViewPager there. Lines join time-adjacent items that
 * LocationUtil.isConnectedPoints accepts, each stored on the earlier item, and
 * showTimelineOfTheDay swaps the previous day's lines for the new day's. getPredictedLocation
 * passes a time's neighbours to LocationUtil, and setCircle and unsetCircle fade circles in and
 * out.
 */
package jp.f.dev.android.photomapviewer.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.annotation.ColorInt;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

public final class MapController {

    /**
     * Alpha of markers that are not highlighted; highlightMarker makes one fully opaque and
     * unhighlightMarker restores this value.
     */
    private static final float MARKER_ALPHA = 0.2f;
    private static final float CAMERA_ZOOM_LEVEL = 14.5f;
    /**
     * Milliseconds for a circle's fade in or out.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Milliseconds passed to animateCamera when zooming to a photo.
     */
    private static final int CAMERA_ZOOM_DURATION = 2000;
    private static final String TAG = "MapController";
    private final SupportMapFragment mMapFragment;
    /**
     * Items keyed by photo time in ms; the ordering lets lowerEntry and higherEntry find the time
     * neighbours used for lines and predictions.
     */
    private final TreeMap<Long, MapItemModel> mMapItemMap = new TreeMap<>();
    /**
     * Circles currently shown for estimated locations, keyed by photo time so unsetCircle can find
     * them.
     */
    private final Map<Long, Circle> mCircles = new HashMap<>();
    private final Activity mActivity;
    private GoogleMap mMap;
    /**
     * Start time of the day whose lines are drawn; it is 0 until showTimelineOfTheDay sets it, and
     * addPosition draws lines only for items on this day.
     */
    private long currentFocusedFlattenDate;

    public MapController(SupportMapFragment mapFragment) {
        mMapFragment = mapFragment;
        // requireActivity throws if the fragment is not attached, so the controller must be built
        // after attachment.
        mActivity = mapFragment.requireActivity();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // set listener
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        AnalyticsUtil.sendEvent(mActivity, "ui_action", "click", "map:marker", null);
                        // An unknown marker yields 0; returning false then leaves the click to the
                        // map's default handling.
                        long time = getTime(marker.getId());
                        if (time == 0) {
                            return false;
                        }
                        ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
                        ImagePagerAdapter adapter = (ImagePagerAdapter)viewPager.getAdapter();
                        int position = adapter.getItemPosition(time);
                        // With no page for the time the pager stays put, but the click is still
                        // consumed.
                        if (position != PagerAdapter.POSITION_NONE) {
                            viewPager.setCurrentItem(position, true);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Scans every item comparing marker ids; items added without a marker are skipped, and 0 is
     * returned when none matches.
     */
    private long getTime(String markerId) {
        long time = 0;
        for (Map.Entry<Long, MapItemModel> entry : mMapItemMap.entrySet()) {
            Marker marker = entry.getValue().getMarker();
            if (marker != null && marker.getId().equals(markerId)) {
                time = entry.getKey();
                break;
            }
        }
        return time;
    }

    /**
     * Both maps are emptied and, once the map exists, every marker, line and circle on it is
     * removed; the focused day is kept.
     */
    public void clearMap() {
        mMapItemMap.clear();
        mCircles.clear();
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * Items added before the map is ready are dropped. This is why every stored item implies mMap
     * is set. An item with an existing time replaces the stored model, its marker and its line.
     */
    public void addPosition(LatLng position, ViewPagerItem item, boolean isShowingMarkers) {
        if (mMap != null) {
            Marker marker;
            // With markers hidden the item is still stored, with a null marker, so it still takes
            // part in lines and predictions.
            if (isShowingMarkers) {
                MarkerOptions options = new MarkerOptions().position(position);
                marker = mMap.addMarker(options
                        .alpha(MARKER_ALPHA)
                        .icon(generateIconForMarker()));
            } else {
                marker = null;
            }
            MapItemModel item2 = new MapItemModel(position, item.getUri(), marker);
            // put returns the model previously stored for the same time; its marker and line are
            // removed from the map so they are not left drawn without an owner.
            MapItemModel replaced = mMapItemMap.put(item.getTime(), item2);
            if (replaced != null) {
                if (replaced.getMarker() != null) {
                    replaced.getMarker().remove();
                }
                if (replaced.getPolyline() != null) {
                    replaced.getPolyline().remove();
                }
            }
            // Lines are drawn only for items on the focused day; other items get theirs when
            // showTimelineOfTheDay focuses their day.
            if (CalendarUtil.isSameDay(currentFocusedFlattenDate, item.getTime())) {
                updatePolyline(item.getTime(), item2);
            }
        }
    }

    /**
     * show Polyline for the date
     * @param flattenTime the flatten time of the day to show Polyline
     */
    public void showTimelineOfTheDay(long flattenTime) {
        // A day covers keys in [dayStart, dayStart + 1 day), so an item exactly at dayStart is
        // included.
        Map.Entry<Long, MapItemModel> oldHigherEntry =
                mMapItemMap.ceilingEntry(currentFocusedFlattenDate);
        Map.Entry<Long, MapItemModel> oldLowerEntry =
                mMapItemMap.lowerEntry(currentFocusedFlattenDate + DateUtils.DAY_IN_MILLIS);
        // For a day with items at 09:00 and 18:00, ceilingEntry gives 09:00 and lowerEntry of the
        // next day's start gives 18:00; for a day with no items the first lands after the day and
        // the second before it, so the checks below fail and nothing is erased or drawn.
        Map.Entry<Long, MapItemModel> newHigherEntry = mMapItemMap.ceilingEntry(flattenTime);
        Map.Entry<Long, MapItemModel> newLowerEntry =
                mMapItemMap.lowerEntry(flattenTime + DateUtils.DAY_IN_MILLIS);
        // The field changes only after both old bounds are read, since they depend on its previous
        // value.
        currentFocusedFlattenDate = flattenTime;
        // erase previous Polyline
        if (oldHigherEntry != null && oldLowerEntry != null &&
                oldHigherEntry.getKey() <= oldLowerEntry.getKey()) {
            // Starts from the key before the old day's first item when one exists.
            Long oldPrevKey = mMapItemMap.lowerKey(oldHigherEntry.getKey());
            for (Map.Entry<Long, MapItemModel> entry : mMapItemMap
                    .subMap(oldPrevKey != null ? oldPrevKey : oldHigherEntry.getKey(), true,
                            oldLowerEntry.getKey(), true).entrySet()) {
                MapItemModel item = entry.getValue();
                Polyline polyline = item.getPolyline();
                if (polyline != null) {
                    // Each removed line is owned by an item of the old day or by the item just
                    // before it. This includes the lines into the day's first item and from its
                    // last item to the next day's first item.
                    polyline.remove();
                    // Cleared so later passes and updatePolyline treat the item as having no line.
                    item.setPolyline(null);
                }
            }
        }
        // create new Polyline
        if (newHigherEntry != null && newLowerEntry != null &&
                newHigherEntry.getKey() <= newLowerEntry.getKey()) {
            // Each of the day's items redraws its segments to both time neighbours, so the lines
            // into the day's first item and out of its last item are drawn too, although those
            // neighbours lie on other days.
            for (Map.Entry<Long, MapItemModel> entry : mMapItemMap
                    .subMap(newHigherEntry.getKey(), true, newLowerEntry.getKey(), true).entrySet()) {
                long time = entry.getKey();
                MapItemModel item = entry.getValue();
                updatePolyline(time, item);
            }
        }
    }

    /**
     * Draws at most two segments, previous item to this one (stored on the previous item) and this
     * one to the next (stored on this item), each only when isConnectedPoints accepts the pair; an
     * unconnected pair keeps whatever line its owner already had.
     */
    private void updatePolyline(long time, MapItemModel item) {
        // with the prev point
        Map.Entry<Long, MapItemModel> prevEntry = mMapItemMap.lowerEntry(time);
        if (prevEntry != null) {
            if (LocationUtil.isConnectedPoints(
                    new Pair<>(time, item.getPosition()),
                    new Pair<>(prevEntry.getKey(), prevEntry.getValue().getPosition()))) {
                // delete old Polyline
                Polyline line = prevEntry.getValue().getPolyline();
                // The previous item owns at most one line, which may lead to another item, so it
                // is removed before the new segment replaces it.
                if (line != null) {
                    line.remove();
                    prevEntry.getValue().setPolyline(null);
                }
                // render new Polyline
                Polyline prevLine = renderPolylines(
                        prevEntry.getValue().getPosition(),
                        item.getPosition());
                prevEntry.getValue().setPolyline(prevLine);
            }
        }
        // with the next point
        Map.Entry<Long, MapItemModel> nextEntry = mMapItemMap.higherEntry(time);
        if (nextEntry != null) {
            if (LocationUtil.isConnectedPoints(
                    new Pair<>(time, item.getPosition()),
                    new Pair<>(nextEntry.getKey(), nextEntry.getValue().getPosition()))) {
                // delete old Polyline
                if (item.getPolyline() != null) {
                    item.getPolyline().remove();
                }
                Polyline nextLine = renderPolylines(
                        item.getPosition(),
                        nextEntry.getValue().getPosition());
                item.setPolyline(nextLine);
            }
        }
    }

    private Polyline renderPolylines(LatLng latLng1, LatLng latLng2) {
        // Adds one two-point segment in the theme's line color, 4 pixels wide; the caller stores
        // the returned line on the earlier item.
        return mMap.addPolyline(
                new PolylineOptions()
                        .add(latLng1)
                        .add(latLng2)
                        .color(mActivity.getResources().getColor(R.color.google_map_poly_line_color))
                        .width(4));
    }

    /**
     * Get the estimate location and its distance from the actual one,
     * return null if not able to find the estimate one.
     * @param photoTime the time that we want to get estimated
     * @return estimate distance from actual location in meters and the estimate location
     */
    public Pair<Float, LatLng> getPredictedLocation(long photoTime) {
        Pair<Long, LatLng> beforePoint = null;
        Pair<Long, LatLng> afterPoint = null;
        // lowerEntry and higherEntry skip an item stored at exactly photoTime, so a found pair
        // always has before < photoTime < after and the interpolation span is positive.
        Map.Entry<Long, MapItemModel> entryBefore =
                mMapItemMap.lowerEntry(photoTime);
        Map.Entry<Long, MapItemModel> entryAfter =
                mMapItemMap.higherEntry(photoTime);
        if (entryBefore != null) {
            beforePoint = new Pair<>(entryBefore.getKey(), entryBefore.getValue().getPosition());
        }
        if (entryAfter != null) {
            afterPoint = new Pair<>(entryAfter.getKey(), entryAfter.getValue().getPosition());
        }
        // Either neighbour may be null; LocationUtil then falls back to one point or returns null.
        return LocationUtil.getEstimatedLocation(beforePoint, afterPoint, photoTime);
    }

    private static float getDistance(LatLng location1, LatLng location2) {
        return LocationUtil.getDistance(
                location1.latitude, location1.longitude, location2.latitude, location2.longitude);
    }

    private BitmapDescriptor generateIconForMarker() {
        // generate icon according to theme
        @ColorInt int color = mActivity.getResources().getColor(R.color.google_map_marker_color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    public void highlightMarker(long time) {
        // No-op when the time has no item or the item was added without a marker.
        Marker marker = getMarker(time);
        if (marker != null) {
            marker.setAlpha(1.0f);
        }
    }

    public void unhighlightMarker(long time) {
        Marker marker = getMarker(time);
        if (marker != null) {
            marker.setAlpha(MARKER_ALPHA);
        }
    }

    private Marker getMarker(long time) {
        MapItemModel item = mMapItemMap.get(time);
        return item != null ? item.getMarker() : null;
    }

    public void zoomToPosition(LatLng position) {
        if (mMap != null) {
            // No callback is passed, so completion and cancellation of the camera move are not
            // reported.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, CAMERA_ZOOM_LEVEL),
                    CAMERA_ZOOM_DURATION, null);
        }
    }

    public void setCircle(long time, LatLng center, Float radius) {
        if (mMap != null) {
            // The circle starts fully transparent with no visible stroke; radius is in meters and,
            // as a Float, must be non-null when it is unboxed.
            Circle circle = mMap.addCircle(new CircleOptions()
                    .center(center)
                    .radius(radius)
                    .strokeColor(Color.TRANSPARENT)
                    .fillColor(Color.TRANSPARENT));
            @ColorInt int finalColor = mActivity.getResources()
                    .getColor(R.color.google_map_predicted_location_circle_fill_color);
            // Fades only the alpha channel, from 0 up to the theme color's own alpha, keeping its
            // red, green and blue; a color with alpha 64 runs from 0 to 64 over 200 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Color.alpha(finalColor));
            valueAnimator.setDuration(ANIMATION_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    circle.setFillColor(Color.argb((int) animation.getAnimatedValue(),
                            Color.red(finalColor),
                            Color.green(finalColor),
                            Color.blue(finalColor)));
                }
            });
            valueAnimator.start();
            // Stored at once so unsetCircle can find the circle even while it is still fading in.
            mCircles.put(time, circle);
        }
    }

    public void unsetCircle(long time) {
        Circle circle = mCircles.get(time);
        if (circle != null) {
            @ColorInt int finalColor = mActivity.getResources()
                    .getColor(R.color.google_map_predicted_location_circle_fill_color);
            // Runs the fade the other way, from the theme alpha down to 0.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(Color.alpha(finalColor), 0);
            valueAnimator.setDuration(ANIMATION_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    circle.setFillColor(Color.argb((int) animation.getAnimatedValue(),
                            Color.red(finalColor),
                            Color.green(finalColor),
                            Color.blue(finalColor)));
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The circle leaves the map only when the fade-out ends.
                    circle.remove();
                }
            });
            valueAnimator.start();
            // The entry is dropped at once, so the time is free for a new setCircle while this
            // circle is still fading out.
            mCircles.remove(time);
        }
    }

    /**
     * One photo's position, URI and optional marker, plus the line from it to the next connected
     * item, which is its only mutable field.
     */
    private static class MapItemModel {
        private final LatLng mPosition;
        private final Uri mUri;
        private final Marker mMarker;
        private Polyline mPolyline;

        private MapItemModel(LatLng position, Uri uri, Marker marker) {
            mPosition = position;
            mUri = uri;
            mMarker = marker;
        }

        private LatLng getPosition() {
            return mPosition;
        }

        public Uri getUri() {
            return mUri;
        }

        private Marker getMarker() {
            return mMarker;
        }

        private void setPolyline(Polyline polyline) {
            mPolyline = polyline;
        }

        private Polyline getPolyline() {
            return mPolyline;
        }
    }
}
