/*
 * Fetches the logged-in user's check-ins for a time window and turns them into pager tiles.
 * buildCheckinJsonRequest makes a tagged Volley GET whose success goes to CheckinListener. The
 * listener times the round trip and runs parseCheckinJson to get Checkin objects. It wraps each
 * check-in, then each of its photos, in a pager item and appends them all to the ImagePagerAdapter
 * behind R.id.viewpager. Check-in tiles open the check-in in the SWARM_PACKAGE_NAME app when it is
 * installed, or a venue page otherwise; photo tiles open ImageViewerActivity.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivityExt;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerImageItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FoursquareJsonRequest {
    private static final String TAG = FoursquareJsonRequest.class.getSimpleName();

    /**
     * Both base URLs are joined directly to an id (check-in id or venue id), so they must keep
     * their trailing slash; nothing else inserts one.
     */
    private static final String URL_SWARM_CHECKIN_BASE = "https://swarmapp.com/checkins/";
    private static final String URL_FOURSQUARE_VENUE_BASE = "http://ixtaren.com/venue/";
    private static final String SWARM_PACKAGE_NAME = "com.ixtaren.robin";
    /**
     * Values returned by getType() on the two tile classes, also sent as the analytics label when
     * a tile is clicked.
     */
    private static final String TILE_TYPE_FOURSQUARE = "locale:foursquare";
    private static final String TILE_TYPE_FOURSQUARE_PHOTO = "photo:foursquare_photo";
    /**
     * Set on every request built here, so a caller can cancel all pending check-in fetches as a
     * group through Volley's tag-based cancel.
     */
    public static final String VOLLEY_CHECKIN_REQUEST_TAG = "foursquare_checkin";
    private final Activity mActivity;

    public FoursquareJsonRequest(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns null when FoursquareConnector reports no login, so callers must check before
     * queueing. The bundle must hold the window start in milliseconds under
     * ImagePagerAdapter.BUNDLE_START_DATE_KEY; a missing key reads as 0.
     */
    public JsonObjectRequest buildCheckinJsonRequest(final Bundle b) {
        if (!FoursquareConnector.isLoggedIn(mActivity)) {
            return null;
        }

        // Captured when the request is built, not when it is sent, so the network time
        // CheckinListener reports also covers any wait in the Volley queue.
        final long begin = System.currentTimeMillis();
        final long date = b.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY);
        final String accessToken = FoursquareConnector.getAccessToken(mActivity);

        // The API takes seconds. The window runs from bundle_date to one week later. For example,
        // a date of 1,000,000,000,000 ms gives afterTimestamp 1000000000 and beforeTimestamp
        // 1000604800.
        Uri.Builder builder = Uri.parse("https://api.ixtaren.com/v2/users/self/checkins").buildUpon();
        // Asks for at most 250 check-ins, oldest first. This class makes no follow-up request for
        // more, so a busier window yields only the first page the API returns.
        builder.appendQueryParameter("oauth_token", accessToken)
                .appendQueryParameter("beforeTimestamp", String.valueOf((date + ImagePagerAdapter.QUERY_DURATION) / 1000))
                .appendQueryParameter("afterTimestamp", String.valueOf(date / 1000))
                .appendQueryParameter("sort", "oldestfirst")
                .appendQueryParameter("limit", String.valueOf(250))
                .appendQueryParameter("v", "20130921");

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, builder.toString(), null,
                new CheckinListener(mActivity, begin), new CheckinErrorListener());
        req.setTag(VOLLEY_CHECKIN_REQUEST_TAG);
        return req;
    }

    /**
     * Walks response.checkins.items and builds one Checkin per entry. Any JSONException stops the
     * walk and returns what was already added: if the third item has no venue, the list holds only
     * the first two, because a check-in is added only after all its fields are read. A missing or
     * null shout leaves shout null, and a missing or null photos leaves checkinPhotos null rather
     * than empty.
     */
    protected static List<Checkin> parseCheckinJson(JSONObject json) {
        List<Checkin> checkins = new ArrayList<>();

        try {
            JSONObject checkinsJobj = json.getJSONObject("response").getJSONObject("checkins");

            JSONArray checkinJarray = checkinsJobj.getJSONArray("items");
            for(int i=0; i<checkinJarray.length(); i++) {
                Checkin checkin = new Checkin();

                JSONObject checkinJobj = checkinJarray.getJSONObject(i);
                // createdAt is kept in seconds here; CheckinViewPagerItem multiplies it by 1000
                // when building the tile.
                checkin.time = checkinJobj.getLong("createdAt");
                checkin.id = checkinJobj.getString("id");

                if (!checkinJobj.isNull("shout")) {
                    checkin.shout = checkinJobj.getString("shout");
                }

                // venue and its location are required; if either is absent the exception ends
                // parsing for this item and every later one.
                JSONObject venueJobj = checkinJobj.getJSONObject("venue");
                checkin.venueId = venueJobj.getString("id");
                checkin.name = venueJobj.getString("name");

                JSONObject locationJobj = venueJobj.getJSONObject("location");
                checkin.lat = locationJobj.getDouble("lat");
                checkin.lng = locationJobj.getDouble("lng");

                if (!checkinJobj.isNull("photos")) {
                    // Only photos.items is read; each photo needs all five fields, or parsing
                    // stops as above.
                    JSONArray photoJarray = checkinJobj.getJSONObject("photos").getJSONArray("items");
                    List<Checkin.CheckinPhoto> checkinPhotos = new ArrayList<>();
                    for (int j = 0; j < photoJarray.length(); j++) {
                        JSONObject photoJobj = photoJarray.getJSONObject(j);

                        Checkin.CheckinPhoto checkinPhoto = new Checkin.CheckinPhoto();
                        checkinPhoto.photoTime = photoJobj.getLong("createdAt"); // sec, not msec.
                        checkinPhoto.width = photoJobj.getInt("width");
                        checkinPhoto.height = photoJobj.getInt("height");
                        checkinPhoto.urlPrefix = photoJobj.getString("prefix");
                        checkinPhoto.urlSuffix = photoJobj.getString("suffix");
                        checkinPhotos.add(checkinPhoto);
                    }
                    checkin.checkinPhotos = checkinPhotos;
                }
                checkins.add(checkin);
            }
        } catch (JSONException e) {
            Log.w(TAG, "JSONException", e);
        }
        return checkins;
    }

    /**
     * Plain holder filled by parseCheckinJson. id names the check-in and drives the check-in URI,
     * while venueId is used only for the fallback venue link; lat and lng come from the venue's
     * location.
     */
    public static class Checkin {
        public long time;
        public double lat;
        public double lng;
        public String name;
        public String id = null;
        public String shout = null;
        public String venueId;

        public List<CheckinPhoto> checkinPhotos = null;

        public static class CheckinPhoto {
            public long photoTime;
            public int width;
            public int height;
            public String urlPrefix;
            public String urlSuffix;
        }
    }

    /**
     * Volley success callback. It must be built with the Activity that holds R.id.viewpager, and
     * that pager's adapter must be an ImagePagerAdapter, because onResponse casts it without
     * checking.
     */
    public static class CheckinListener implements Response.Listener<JSONObject> {
        private final Activity mActivity;
        private final long mStartTime;

        public CheckinListener(Activity activity, long start) {
            mActivity = activity;
            mStartTime = start;
        }

        @Override
        public void onResponse(JSONObject response) {
            // Round-trip time, counted from the moment buildCheckinJsonRequest created the
            // request.
            AnalyticsUtil.sendTiming(mActivity, "performance",
                    System.currentTimeMillis() - mStartTime, "web_api",
                    "foursquare");

            final long parseStartTime = System.currentTimeMillis();

            List<Checkin> checkins = parseCheckinJson(response);

            // Order of tiles: each check-in followed by its photos, in API order. For example, two
            // check-ins with 2 and 0 photos give check-in, photo, photo, check-in.
            ArrayList<ViewPagerItem> items = new ArrayList<>();
            for (Checkin checkin : checkins) {
                items.add(new CheckinViewPagerItem(mActivity, checkin));
                if (checkin.checkinPhotos != null) {
                    for (int j = 0; j < checkin.checkinPhotos.size(); j++) {
                        FoursquareJsonRequest.Checkin.CheckinPhoto checkinPhoto = checkin.checkinPhotos.get(j);
                        items.add(new CheckinPhotoViewPagerItem(mActivity, checkinPhoto));
                    }
                }
            }
            ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
            ImagePagerAdapter adapter = (ImagePagerAdapter)viewPager.getAdapter();
            adapter.addItems(items);

            // This second timing spans parsing, building the item objects and the adapter's
            // addItems call.
            AnalyticsUtil.sendTiming(mActivity, "performance",
                    System.currentTimeMillis() - parseStartTime, "data_parse",
                    "foursquare");
        }

        /**
         * Tile for one check-in photo. Its timestamp is converted from seconds to milliseconds, so
         * 1400000000 becomes 1400000000000. The image URI is prefix, then the fixed segment
         * width960, then suffix, with no separator added between them.
         */
        public static class CheckinPhotoViewPagerItem extends ViewPagerImageItem {
            public CheckinPhotoViewPagerItem(Activity a, FoursquareJsonRequest.Checkin.CheckinPhoto checkinPhoto) {
                super(a,checkinPhoto.photoTime * 1000L,
                        Uri.parse(checkinPhoto.urlPrefix + "width960" +
                                checkinPhoto.urlSuffix));
            }

            @Override
            public View generateView() {
                View v = super.generateView();
                // A click opens ImageViewerActivity with this item's URI and type, using a scene
                // transition built from the clicked view.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.sendEvent(mActivity, "ui_action",
                                "click", getType(), null);

                        Intent i = new Intent(mActivity, ImageViewerActivity.class);
                        i.setData(getUri());
                        i.putExtra(ImageViewerActivity.INTENT_EXTRA_IMG_TYPE, getType());
                        mActivity.startActivity(i, ImageViewerActivityExt.makePhotoViewSceneTransitionAnimation(mActivity, v).toBundle());
                    }
                });
                return v;
            }

            /**
             * Photo tiles give no coordinates, unlike check-in tiles, which return the venue's lat
             * and lng.
             */
            @Override
            public LatLng getExactLocation() {
                return null;
            }

            @Override
            public int getBadgeResource() {
                return R.drawable.ic_foursquare_badge;
            }

            @Override
            public String getType() {
                return TILE_TYPE_FOURSQUARE_PHOTO;
            }
        }

        /**
         * Tile for one check-in, showing the venue name and, when present, the shout.
         */
        public static class CheckinViewPagerItem extends ViewPagerItem {
            private final FoursquareJsonRequest.Checkin mCheckin;

            public CheckinViewPagerItem(Activity context, FoursquareJsonRequest.Checkin checkin) {
                // Check-in time goes from seconds to milliseconds. The item URI is
                // URL_SWARM_CHECKIN_BASE plus the check-in id, and it becomes the click target
                // only when the app is installed.
                super(context, checkin.time * 1000L, Uri.parse(URL_SWARM_CHECKIN_BASE + checkin.id));
                mCheckin = checkin;
            }

            @Override
            public View generateView() {
                // Inflated with no parent; the pager adapter is left to attach and size the
                // returned layout.
                ViewGroup layout = (ViewGroup) mActivity.getLayoutInflater()
                        .inflate(R.layout.foursquare_checkin_pagerview, null);
                ((TextView) layout.findViewById(R.id.foursquare_checkin_name)).setText(mCheckin.name);

                // The shout view is made visible and filled only when a shout exists; otherwise it
                // keeps the visibility the layout file gives it.
                if (mCheckin.shout != null) {
                    TextView shout = layout.findViewById(R.id.foursquare_checkin_shout);
                    shout.setVisibility(View.VISIBLE);
                    // The shout is wrapped in the localized prefix and postfix strings.
                    shout.setText(mActivity.getString(R.string.page_tile_comment_prefix) + mCheckin.shout + mActivity.getString(R.string.page_tile_comment_postfix));
                }

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.sendEvent(mActivity, "ui_action",
                                "click", getType(), null);

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // With the app installed, the VIEW intent is pinned to SWARM_PACKAGE_NAME
                        // and carries the check-in URI. Without it, the intent opens
                        // URL_FOURSQUARE_VENUE_BASE plus venueId in whatever app handles that URL.
                        if (isSwarmAvailable()) {
                            i.setPackage(SWARM_PACKAGE_NAME);
                            i.setData(getUri());
                        } else {
                            i.setData(Uri.parse(URL_FOURSQUARE_VENUE_BASE + mCheckin.venueId));
                        }
                        mActivity.startActivity(i);
                    }
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, which maps to false.
                    private boolean isSwarmAvailable() {
                        try {
                            PackageManager pm = mActivity.getPackageManager();
                            PackageInfo info = pm.getPackageInfo(SWARM_PACKAGE_NAME, 0);
                            return info != null;
                        } catch (PackageManager.NameNotFoundException e) {
                            return false;
                        }
                    }
                });
                return layout;
            }

            @Override
            public LatLng getExactLocation() {
                // Venue coordinates from the check-in, used as this tile's exact location.
                return new LatLng(mCheckin.lat, mCheckin.lng);
            }

            @Override
            public int getBadgeResource() {
                return R.drawable.ic_foursquare_badge;
            }

            @Override
            public String getType() {
                return TILE_TYPE_FOURSQUARE;
            }
        }
    }

    public static class CheckinErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
