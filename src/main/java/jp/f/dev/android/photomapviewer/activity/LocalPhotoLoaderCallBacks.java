/*
 * Queries the device media store for images taken within a time window that starts at a date
 * passed in the loader arguments, keeps only files under DCIM folders, and turns each row into a
 * pager tile that shows a thumbnail and opens a full viewer on click. onCreateLoader records the
 * loader id in a set shared with the caller, computes the window and builds a SQL selection. The
 * cursor loader then runs the query sorted by date taken. onLoadFinished skips repeated paths,
 * reads each photo's location, hands the tiles to the ViewPager's adapter, destroys the loader and
 * removes its id from the set. An id therefore stays in the set only between creation and the end
 * of its load.
 */
package jp.f.dev.android.photomapviewer.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import timber.log.Timber;

/**
 * Local Photo Loader Callbacks.
 */
public final class LocalPhotoLoaderCallBacks implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Returned by getType, so it is both the analytics label sent on click and the image type
     * extra passed to the viewer.
     */
    public static final String TILE_TYPE_LOCAL_PHOTO = "photo:local_photo";

    /**
     * Serves both as the sort order and as the column filtered by the time range in the selection.
     */
    private static final String LOCAL_PHOTO_ORDER_BY = "datetaken";
    /**
     * Tile URIs are built by appending row ids to this same base, so they point into the
     * collection that was queried.
     */
    private static final Uri LOCAL_PHOTO_BASE_URI = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ?
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI:
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    /**
     * onLoadFinished looks up every column index by name, so the order of this array does not
     * matter.
     */
    private static final String[] LOCAL_PHOTO_PROJECTION = {BaseColumns._ID, MediaStore.MediaColumns.DATA, LOCAL_PHOTO_ORDER_BY,
            MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};

    private final Activity mActivity;
    private final Set<Integer> mLoaderIdSet;

    /**
     * Overwritten by each onCreateLoader call, so with several loaders sharing this instance they
     * hold the most recent window.
     */
    private long mFromTime;
    private long mToTime;

    public LocalPhotoLoaderCallBacks(final Activity activity, final Set loaderIdSet) {
        mActivity = activity;
        mLoaderIdSet = loaderIdSet;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Added before the loader exists and removed in onLoadFinished, which marks this id as
        // loading.
        mLoaderIdSet.add(id);
        // args must be non-null, because getLong is called on it directly; a missing key reads as
        // 0. Both ends of the window are inclusive in the selection.
        mFromTime = args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY);
        // one week range
        mToTime = ImagePagerAdapter.QUERY_DURATION + mFromTime;
        // The application context is given to the loader so that the loader does not hold the
        // activity.
        String where = createWhereClause(mActivity, mFromTime, mToTime);
        return new LocalPhotoCursorLoader(mActivity.getApplicationContext(), where);
    }

    /**
     * Values are concatenated into the SQL text. For example, timeFrom 100, timeTo 200, a DCIM
     * directory of /sdcard/DCIM and no extra volumes give "(100 <= datetaken AND datetaken <= 200)
     * AND ( _data LIKE '/sdcard/DCIM/%' )". Each extra volume appends " OR _data LIKE
     * '<mount>/DCIM/%'".
     */
    private static String createWhereClause(final Context context,
                                            final long timeFrom,
                                            final long timeTo) {
        StringBuilder dataLikeOr = new StringBuilder();
        // Before Q, every mounted volume adds its DCIM folder, except the one equal to the primary
        // external storage, whose DCIM folder is already covered by the clause built below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String[] mounts = getVolumePaths(context);
            // null means the volume list could not be read, and only the primary DCIM folder is
            // searched.
            if (mounts != null) {
                for (int i = 0; i < mounts.length; i++) {
                    String externalStoragePublicDirectoryString =
                            Environment.getExternalStorageDirectory().toString();
                    if (!externalStoragePublicDirectoryString.equals(mounts[i])) {
                        dataLikeOr.append(" OR " + MediaStore.Images.ImageColumns.DATA + " LIKE '"
                                + mounts[i] + "/DCIM/%'");
                    }
                }
            }
        }

        // On Q and later, this primary DCIM clause is the only path filter.
        String externalStoragePublicDirectoryString =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .toString();
        String where = "(" + timeFrom + " <= " + LOCAL_PHOTO_ORDER_BY + " AND "
                + LOCAL_PHOTO_ORDER_BY + " <= " + timeTo + ") AND ( "
                + MediaStore.Images.ImageColumns.DATA + " LIKE '"
                + externalStoragePublicDirectoryString + "/%'" + dataLikeOr + " )";
        return where;
    }

    /**
     * getVolumePaths is looked up by name and called by reflection. Any failure to find or invoke
     * it is swallowed and yields null.
     */
    private static String[] getVolumePaths(final Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            final Method storageClassMethod = StorageManager.class.getMethod("getVolumePaths");
            storageClassMethod.setAccessible(true);
            return (String[]) storageClassMethod.invoke(storageManager);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            // ignore
        }
        return null;
    }

    /**
     * Fixes the URI, projection and sort order. Selection arguments are null because all values
     * are already inlined in the selection. Every override below only delegates to the superclass.
     */
    private static class LocalPhotoCursorLoader extends CursorLoader {
        public LocalPhotoCursorLoader(final Context context, final String where) {
            super(context, LOCAL_PHOTO_BASE_URI, LOCAL_PHOTO_PROJECTION, where, null, LOCAL_PHOTO_ORDER_BY);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
        }

        @Override
        public Cursor loadInBackground() {
            return super.loadInBackground();
        }

        @Override
        public void abandon() {
            super.abandon();
        }

        @Override
        public boolean cancelLoad() {
            return super.cancelLoad();
        }

        @Override
        public void cancelLoadInBackground() {
            super.cancelLoadInBackground();
        }

        @Override
        protected void onAbandon() {
            super.onAbandon();
        }

        @Override
        public void onCanceled(final Cursor cursor) {
            super.onCanceled(cursor);
        }

        @Override
        protected boolean onCancelLoad() {
            return super.onCancelLoad();
        }

        @Override
        protected void onStopLoading() {
            super.onStopLoading();
        }
    }

    /**
     * Nothing is released here because no cursor is kept. Tiles copy the values they need in
     * onLoadFinished.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    /**
     * Before Q the location comes from the media store columns. On Q and later it is read from the
     * EXIF of the original file, requested through setRequireOriginal. Read failures are logged
     * and treated as no location. A latitude of exactly 0.0 counts as missing, so a photo on the
     * equator gets null even when its longitude is set.
     */
    private LatLng getLatLong(final Cursor cursor, final int indexLatitude, final int indexLongitude, final Uri uri) {
        double latitude = 0.0;
        double longitude = 0.0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            latitude = cursor.getDouble(indexLatitude);
            longitude = cursor.getDouble(indexLongitude);
        } else {
            Uri origUri = MediaStore.setRequireOriginal(uri);
            try (InputStream in = mActivity.getContentResolver().openInputStream(origUri)) {
                ExifInterface exifInterface = new ExifInterface(in);
                double[] latLong = exifInterface.getLatLong();
                if (latLong != null) {
                    latitude = latLong[0];
                    longitude = latLong[1];
                }
            } catch (IOException e) {
                Timber.w(e);
            }
        }

        if (latitude != 0.0) {
            Timber.v("Local photo with location data in exif found, set location data");
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (cursor != null) {
            ArrayList<ViewPagerItem> list = new ArrayList<>();
            int indexId = cursor.getColumnIndex(BaseColumns._ID);
            int indexDateTaken = cursor.getColumnIndex(LOCAL_PHOTO_ORDER_BY);
            int indexOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            int indexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int indexLatitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
            int indexLongitude = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);

            // An empty cursor still produces an empty list, which is passed to the adapter.
            if (cursor.moveToFirst()) {
                // Rows come sorted by date taken, so for a repeated path the earliest row is kept
                // and later ones are dropped.
                Set<String> checkSet = new HashSet<>();
                do {
                    long id = cursor.getLong(indexId);
                    long dateTaken = cursor.getLong(indexDateTaken);
                    int orientation = cursor.getInt(indexOrientation);
                    String path = cursor.getString(indexData);

                    // Skip entries whose file path was already added.
                    if (!checkSet.contains(path)) {
                        checkSet.add(path);
                        // The id is appended to the queried base URI. generateView later parses it
                        // back out to fetch the thumbnail.
                        Uri uri = ContentUris.withAppendedId(LOCAL_PHOTO_BASE_URI, id);
                        LatLng latLng = getLatLong(cursor, indexLatitude, indexLongitude, uri);
                        ViewPagerItem item = new LocalPhotoViewPagerItem(mActivity, dateTaken, uri, orientation, latLng);
                        list.add(item);
                    }
                } while (cursor.moveToNext());
            }

            // Add pagerView
            ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
            // Expects the activity layout to contain a ViewPager whose adapter is an
            // ImagePagerAdapter, since the cast and call are unchecked.
            ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
            adapter.addItems(list);
        }

        // Runs even when the cursor is null, so each loader id loads once and is then freed. The
        // id leaves the shared set afterwards.
        LoaderManager.getInstance((FragmentActivity) mActivity).destroyLoader(loader.getId());
        mLoaderIdSet.remove(loader.getId());
    }

    /**
     * One tile per local photo. It carries the stored orientation for pre-Q rotation and an
     * optional location.
     */
    final static private class LocalPhotoViewPagerItem extends ViewPagerItem {
        private final int mOrientation;
        private final LatLng mLocation;

        private LocalPhotoViewPagerItem(Activity activity, long date, Uri contentPageUri, int orientation, LatLng location) {
            super(activity, date, contentPageUri);

            mOrientation = orientation;
            mLocation = location;
        }

        @Override
        public View generateView() {
            // Recovers the row id appended in onLoadFinished, which getThumbnail needs.
            long id = ContentUris.parseId(mUri);
            BitmapFactory.Options option = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves thumbnail
            // memory at the cost of alpha.
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            ContentResolver contentResolver = mActivity.getContentResolver();
            // The result may be null, which is why the rotation below checks for it and the
            // ImageView can receive null.
            Bitmap thumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, option);

            // Rotation by the stored orientation in degrees, for example 90, is applied only
            // before Q. An orientation of 0 or a missing thumbnail keeps the bitmap unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && mOrientation != 0
                    && thumbnailBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(mOrientation);
                thumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), matrix, false);
            }

            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Inflated without a parent, so the layout's root must itself be an ImageView for this
            // cast.
            ImageView thumbnailImageView = (ImageView) inflater.inflate(R.layout.imageview_for_pageview, null);

            thumbnailImageView.setImageBitmap(thumbnailBitmap);
            thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Logs the click, then opens the viewer with the tile URI as both data and a
                    // string extra, animating from the clicked view.
                    AnalyticsUtil.sendEvent(mActivity, "ui_action",
                            "click", getType(), null);
                    Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                    intent.setData(mUri);
                    intent.putExtra(ImageViewerActivity.INTENT_EXTRA_CONTENT_PAGE_URL, mUri.toString());
                    intent.putExtra(ImageViewerActivity.INTENT_EXTRA_IMG_TYPE, getType());
                    mActivity.startActivity(intent,
                            ImageViewerActivityExt.makePhotoViewSceneTransitionAnimation(
                                    mActivity, v).toBundle());
                }
            });
            return thumbnailImageView;
        }

        /**
         * null when the photo had no usable location or latitude was 0.0.
         */
        @Override
        public LatLng getExactLocation() {
            return mLocation;
        }

        @Override
        public int getBadgeResource() {
            // A system SD card icon marks the tile as a local photo.
            return android.R.drawable.stat_notify_sdcard;
        }

        @Override
        public String getType() {
            return TILE_TYPE_LOCAL_PHOTO;
        }
    }
}
