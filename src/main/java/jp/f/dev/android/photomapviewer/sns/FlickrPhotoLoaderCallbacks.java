/*
 * Loads the signed-in user's Flickr photos for one query window and adds them as tiles to the
 * activity's ViewPager. onCreateLoader records the loader id in the shared id set and starts a
 * timer, and FlickrPhotoLoader pages through the photo search with the stored credentials.
 * onLoadFinished reports the timing, wraps each photo in FlickrPhotoViewPagerItem, hands the items
 * to the ImagePagerAdapter, then destroys the loader and removes its id from the set. Each tile
 * gives an exact location only for street-level geo data and opens a larger image when tapped.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.photos.GeoData;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;
import com.googlecode.flickrjandroid.photos.SearchParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivityExt;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.NetworkUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerImageItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.json.JSONException;

public final class FlickrPhotoLoaderCallbacks implements LoaderManager.LoaderCallbacks<PhotoList> {

    @SuppressWarnings("unused")
    private static final String TAG = FlickrPhotoLoaderCallbacks.class.getSimpleName();

    public static final String TILE_TYPE_FLICKR_PHOTO = "photo:flickr_photo";

    private final Activity mActivity;
    /**
     * Shared with the caller, which can tell from it which loaders are still running; ids are
     * added on create and removed on finish.
     */
    private final Set<Integer> mLoaderIdSet;
    /**
     * A single field, so it holds the start time of the most recently created loader.
     */
    private long mPerformanceCounter;

    public FlickrPhotoLoaderCallbacks(Activity activity, Set<Integer> loaderIdSet) {
        mActivity = activity;
        mLoaderIdSet = loaderIdSet;
    }

    @Override
    public Loader<PhotoList> onCreateLoader(int loaderId, Bundle args) {
        mLoaderIdSet.add(loaderId);
        mPerformanceCounter = System.currentTimeMillis();
        return new FlickrPhotoLoader(mActivity.getApplicationContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<PhotoList> loader, final PhotoList results) {
        long elapsed = System.currentTimeMillis() - mPerformanceCounter;
        AnalyticsUtil.sendTiming(mActivity, "performance", elapsed, "web_api",
                "flickr");

        long timerCount = System.currentTimeMillis();
        // Null (error, not signed in or offline) and empty results both skip the adapter but still
        // reach the cleanup below.
        if (results != null && results.size() != 0) {
            ArrayList<ViewPagerItem> items = new ArrayList<>();
            for (int i = 0; i < results.size(); i++) {
                Photo p = results.get(i);

                ViewPagerImageItem item = new FlickrPhotoViewPagerItem(mActivity, p);
                items.add(item);
            }

            ViewPager viewPager = mActivity.findViewById(R.id.viewpager);

            // Assumes the pager was given an ImagePagerAdapter before any load finishes.
            ImagePagerAdapter source = (ImagePagerAdapter) viewPager.getAdapter();
            source.addItems(items);
        }
        elapsed = System.currentTimeMillis() - timerCount;
        AnalyticsUtil.sendTiming(mActivity, "performance", elapsed,
                "data_parse", "flickr");

        // Destroying the loader here means a later query with the same id builds a fresh loader
        // instead of redelivering old results.
        LoaderManager.getInstance((FragmentActivity) mActivity).destroyLoader(loader.getId());
        mLoaderIdSet.remove(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<PhotoList> loader) {
    }

    private static final class FlickrPhotoViewPagerItem extends ViewPagerImageItem {
        private final Photo mPhoto;

        public FlickrPhotoViewPagerItem(Activity activity, Photo photo) {
            // The tile is keyed by the time taken in milliseconds and shows the small 320 image.
            super(activity, photo.getDateTaken().getTime(), Uri.parse(photo.getSmall320Url()));
            mPhoto = photo;
        }

        @Override
        public LatLng getExactLocation() {
            final GeoData data = mPhoto.getGeoData();
            // Flickr.ACCURACY_STREET is the only accuracy accepted; coarser geo data is treated
            // like none.
            if (data != null && data.getAccuracy() == Flickr.ACCURACY_STREET) {
                return new LatLng(data.getLatitude(), data.getLongitude());
            }
            else {
                // No geo data, or any accuracy other than street level, gives no exact location.
                return null;
            }
        }

        @Override
        public View generateView() {
            final View view = super.generateView();

            // タップすると詳細画像を表示
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.sendEvent(mActivity, "ui_action", "click", getType(), null);
                    Intent i = new Intent(mActivity, ImageViewerActivity.class);
                    // The viewer gets the 1600 image plus the photo page URL and the tile type.
                    i.setData(Uri.parse(mPhoto.getLarge1600Url()));
                    i.putExtra(ImageViewerActivity.INTENT_EXTRA_CONTENT_PAGE_URL,
                            mPhoto.getUrl());
                    i.putExtra(ImageViewerActivity.INTENT_EXTRA_IMG_TYPE, getType());
                    mActivity.startActivity(i, ImageViewerActivityExt
                            .makePhotoViewSceneTransitionAnimation(mActivity, view).toBundle());
                }
            });
            return view;
        }

        @Override
        public int getBadgeResource() {
            return R.drawable.ic_flickr_badge;
        }

        @Override
        public String getType() {
            return TILE_TYPE_FLICKR_PHOTO;
        }
    }


    /**
     * Runs the date-bounded search for one user; the window starts at the bundle's start date and
     * spans ImagePagerAdapter.QUERY_DURATION milliseconds.
     */
    private static class FlickrPhotoLoader extends AsyncTaskLoader<PhotoList> {

        private static final String TAG = FlickrPhotoLoader.class.getSimpleName();
        private long mFrom;
        private long mTo;

        /**
         * Used both as the page size and as the signal that more pages may follow.
         */
        private static final int MAX_NUMBER_OF_PHOTO_PER_QUERY = 250;

        public FlickrPhotoLoader(Context context, Bundle args) {
            super(context);

            mFrom = args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY);
            // One week after the start.
            mTo = mFrom + ImagePagerAdapter.QUERY_DURATION;
        }

        @Override
        public PhotoList loadInBackground() {
            try {
                // Without stored credentials or a connection, null is returned before any request.
                if (!FlickrConnector.isLoggedIn(getContext())) {
                    return null;
                }

                if (!NetworkUtil.isNetworkConnected(getContext())) {
                    return null;
                }

                final Flickr flickr = FlickrHelper.getInstance().getFlickrAuthed(
                        getContext(),
                        FlickrConnector.getAccessToken(getContext()),
                        FlickrConnector.getTokenSecret(getContext()));

                final SearchParameters params = new SearchParameters();
                params.setUserId(FlickrConnector.getUserId(getContext()));

                // from
                params.setMinTakenDate(new Date(mFrom));
                // to
                params.setMaxTakenDate(new Date(mTo));

                params.setMedia("photos");
                params.setSort(SearchParameters.DATE_TAKEN_ASC);

                // Extras ask for date taken, geo data and a large image URL in each search result.
                Set<String> extras = new HashSet<>();
                extras.add("date_taken");
                extras.add("geo");
                extras.add("url_h");
                params.setExtras(extras);

                int page = 1;
                PhotoList results = new PhotoList();
                // Keeps requesting until a page is not full: 600 photos give pages of 250, 250 and
                // 100, so three calls; exactly 500 needs a third call that returns 0.
                while (true) {
                    PhotoList r = flickr.getPhotosInterface().search(
                            params, MAX_NUMBER_OF_PHOTO_PER_QUERY, page++);
                    results.addAll(r);

                    if (r.size() != MAX_NUMBER_OF_PHOTO_PER_QUERY) {
                        break;
                    }
                }

                return results;
            }
            catch (IOException | FlickrException | JSONException e) {
                // Any failure, even on a later page, discards the photos already gathered.
                return null;
            }
        }
    }
}
