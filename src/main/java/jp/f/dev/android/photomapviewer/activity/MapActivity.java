/*
 * Runs the main photo map screen: a navigation drawer with a menu list and a calendar, a map
 * wrapped by MapController, and a ViewPager of photo tiles backed by ImagePagerAdapter. Each
 * onStart checks the storage permissions and, once they are granted, creates the adapter a single
 * time. restartAllBackgroundTasks feeds the pager from local storage and Flickr loaders,
 * Foursquare and Google+ Volley requests, and a delayed control tile. resetAdapter cancels all of
 * that pending work before it rebuilds the pager around a basis time. The loader ID set, the
 * pending Runnable set and the Volley queue are shared between the start and cancel paths, and the
 * queue runs only between onStart and onStop.
 */
package jp.f.dev.android.photomapviewer.activity;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.f.dev.android.photomapviewer.PhotoMapViewerApplication;
import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.map.MapController;
import jp.f.dev.android.photomapviewer.setting.SettingsActivity;
import jp.f.dev.android.photomapviewer.setup.FirstLaunchPopupDialog;
import jp.f.dev.android.photomapviewer.setup.PermissionRationalPopupDialog;
import jp.f.dev.android.photomapviewer.sns.FlickrConnector;
import jp.f.dev.android.photomapviewer.sns.FlickrPhotoLoaderCallbacks;
import jp.f.dev.android.photomapviewer.sns.FoursquareConnector;
import jp.f.dev.android.photomapviewer.sns.FoursquareJsonRequest;
import jp.f.dev.android.photomapviewer.sns.GooglePlusConnector;
import jp.f.dev.android.photomapviewer.sns.GooglePlusJsonRequest;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.util.DisplayUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerOnPageChangeListener;
import jp.f.dev.android.photomapviewer.viewpager.item.ControlViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

public final class MapActivity extends AppCompatActivity {

    public static final String SHARED_PREFERENCE_APP_CONFIG = "app_config";

    public static final String SHARED_PREFERENCE_KEY_FIRST_LAUNCH = "first_launch";

    private static final int GOOGLE_SERVICE_REQUEST_DIALOG_ID = 100;

    private static final int HANDLER_DELAY_TIME = 1000;

    private static final String FIRST_LAUNCH_PREF_KEY = "first_launch";

    private static final String LOG_IN_STATUS_FLICKR_KEY = "flickr";

    private static final String LOG_IN_STATUS_GOOGLE_KEY = "google";

    private static final String LOG_IN_STATUS_FOURSQUARE_KEY = "foursquare";

    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Locale.US keeps the digits and separators of this shared pattern the same whatever the
     * device locale is.
     */
    public static final SimpleDateFormat DEFAULT_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    private static final String[] STORAGE_RELATED_PERMISSIONS;

    static {
        // Both permissions are requested together only on Android Q and later, through
        // requestStorageRelatedPermissions.
        STORAGE_RELATED_PERMISSIONS = new String[]{READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION};
    }

    private DrawerLayout mDrawerLayout = null;

    private ViewGroup mDrawer = null;

    private ListView mDrawerList = null;

    private ActionBarDrawerToggle mDrawerToggle = null;

    private LoaderManager.LoaderCallbacks mLocalPhotoLoaderCallbacks = null;

    private LoaderManager.LoaderCallbacks mFlickrPhotoLoaderCallbacks = null;

    private RequestQueue mRequestQueue = null;

    private MapController mMapController = null;

    private CalendarDateChangedListener mCalendarDateChangedListener;

    private SettingChangeLitener mSettingChangeListener = null;

    /**
     * Cached login flags for the three services, keyed by the LOG_IN_STATUS constants; they are
     * filled in onCreate and compared with the live state on every onStart.
     */
    private Map<String, Boolean> mLoginStatus = new HashMap<>();

    /**
     * Used below Q, where only READ_EXTERNAL_STORAGE is requested. Registration happens in a field
     * initializer because launchers must be registered before the activity is started.
     */
    private final ActivityResultLauncher<String> requestStoragePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> initializeViewPagerAndTriggerDataLoad(granted)
            );
    private final ActivityResultLauncher<String[]> requestStorageRelatedPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    map -> {
                        // Every returned permission is ANDed together, so one denial fails the
                        // whole request. For example, {READ_EXTERNAL_STORAGE=true,
                        // ACCESS_MEDIA_LOCATION=false} gives false and the app closes; an empty
                        // result map leaves the value true.
                        boolean isAllPermissionsGranted = true;
                        for (Iterator<Map.Entry<String, Boolean>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<String, Boolean> entry = iterator.next();
                            isAllPermissionsGranted &= entry.getValue();
                        }

                        initializeViewPagerAndTriggerDataLoad(isAllPermissionsGranted);
                    }
            );

    /**
     * A denied result shows a toast and ends the activity; a granted one goes on to the adapter
     * setup overload.
     */
    private void initializeViewPagerAndTriggerDataLoad(boolean isGranted) {
        if (!isGranted) {
            closeAppWhenPermissionDenied();
            return;
        }
        initializeViewPagerAndTriggerDataLoad();

    }


    public void closeAppWhenPermissionDenied() {
        Toast.makeText(MapActivity.this, R.string.toast_storage_permission_denied,
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The same set instance is handed to both loader callback objects, and cancelBackgroundLoading
     * cancels and clears every ID it holds.
     */
    private final Set<Integer> mLoaderIdSet = new HashSet<>();

    /**
     * Created during field initialization with no explicit Looper, so it binds to the creating
     * thread's looper and the control tile Runnables run on that thread.
     */
    private final Handler mDummyControlTileHandler = new Handler();

    /**
     * Tracks the control tile Runnables that are still pending so they can be removed from the
     * handler; each Runnable also removes itself after it runs.
     */
    private final Set<Runnable> mRunnerList = new HashSet<>();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.photo_map_activity);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawer = findViewById(R.id.left_drawer);
        mDrawerList = findViewById(R.id.drawer_list);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(ArrayAdapter.createFromResource(this,
                R.array.drawer_item, R.layout.drawer_list_item));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        final CalendarView calendarView = findViewById(R.id.calendar);
        // The newest selectable day is today, so a later date cannot be picked.
        calendarView.setMaxDate(System.currentTimeMillis());
        CalendarUtil.setColorOfMonthNameOfCalendarView(calendarView, getResources().getColor(R.color.text_color_on_drawer));
        // Kept in a field so that onDrawerOpened can set the highlighted date before it moves the
        // calendar.
        mCalendarDateChangedListener = new CalendarDateChangedListener(calendarView);
        calendarView.setOnDateChangeListener(mCalendarDateChangedListener);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           // Clearing the outline provider removes the app bar's elevation shadow; the call exists
           // only from Lollipop on.
           findViewById(R.id.appbar).setOutlineProvider(null);
        }

        setSupportActionBar(findViewById(R.id.toolbar));

        // The home button acts as the drawer toggle, and onOptionsItemSelected routes it to
        // mDrawerToggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.acc_drawer_open,  /* "open drawer" description for accessibility */
                R.string.acc_drawer_close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu(Menu)
                // Clears the item check set by handleDrawerClose so no menu entry stays
                // highlighted after the drawer closes.
                mDrawerList.clearChoices();
                mDrawerList.requestLayout();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu(Menu)

                // Points the calendar at the date of the page now shown. A tile time in the future
                // is clamped to now because the calendar's max date is now. The highlighted date
                // is stored before setDate so that a change callback for that same date returns
                // early and does not reset the pager.
                ViewPager vp = findViewById(R.id.viewpager);
                ImagePagerAdapter adapter = (ImagePagerAdapter) vp.getAdapter();
                ViewPagerItem item = adapter.getItem(vp.getCurrentItem());

                long time = item.getTime();
                if (time > System.currentTimeMillis()) {
                    time = System.currentTimeMillis();
                }
                time = CalendarUtil.getFlatTimeOfDay(time);
                mCalendarDateChangedListener.setHighLightedDate(time);
                calendarView.setDate(time);
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Checked before the map is set up; if the dialog is cancelled, onActivityResult ends the
        // activity.
        handleGooglePlayServiceAvailability();


        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_fragment);
        // One MapController is shared by the adapter and by every page change listener created
        // later.
        mMapController = new MapController(mapFragment);

        ViewPager vp = findViewById(R.id.viewpager);
        // The margin is applied as a negative page margin, so a value of 40 px makes adjacent
        // pages overlap by 40 px.
        float horizontalMargin = DisplayUtil.getMarginPixelsForViewPager(this);
        // overlap images
        vp.setPageMargin((int) (-horizontalMargin));
        // keep neighbouring pages in memory
        vp.setOffscreenPageLimit(DisplayUtil.getOffscreenPageLimitForViewPager(this));

        // Rebuilds the pager around the time of the page now shown, so a login change reloads the
        // data without moving to another date.
        mSettingChangeListener = new SettingChangeLitener() {
            private final String TAG = SettingChangeLitener.class.getSimpleName();

            @Override
            public void onSettingChanged() {
                resetAdapter();
            }
        };
        // Must come before the analytics call, which reads these flags; if the map were empty, the
        // sent strings would contain null.
        initLoginStatus();
        sendInitialDataToGoogleAnalytics();

        // The queue belongs to the application object; this activity only starts and stops it.
        mRequestQueue = ((PhotoMapViewerApplication) getApplication()).getRequestQueue();

        // The callbacks must exist before restartAllBackgroundTasks passes them to initLoader.
        registerLoaderCallbacks();
    }

    private void initLoginStatus() {
        mLoginStatus.put(LOG_IN_STATUS_FLICKR_KEY, FlickrConnector.isLoggedIn(this));
        mLoginStatus.put(LOG_IN_STATUS_GOOGLE_KEY, GooglePlusConnector.isLoggedIn(this));
        mLoginStatus.put(LOG_IN_STATUS_FOURSQUARE_KEY, FoursquareConnector.isLoggedIn(this));
    }

    /**
     * Compares each cached flag with the live state and updates any that differ. For example,
     * cached Flickr=false with a live login of true stores true and resets the adapter once, even
     * if several services changed.
     */
    private void updateAndRefreshLoginStatus() {
        boolean isSettingChanged = false;
        if (mLoginStatus.get(LOG_IN_STATUS_FLICKR_KEY) != FlickrConnector.isLoggedIn(this)) {
            mLoginStatus.put(LOG_IN_STATUS_FLICKR_KEY, FlickrConnector.isLoggedIn(this));
            isSettingChanged = true;
        }
        if (mLoginStatus.get(LOG_IN_STATUS_GOOGLE_KEY) != GooglePlusConnector.isLoggedIn(this)) {
            mLoginStatus.put(LOG_IN_STATUS_GOOGLE_KEY, GooglePlusConnector.isLoggedIn(this));
            isSettingChanged = true;
        }
        if (mLoginStatus.get(LOG_IN_STATUS_FOURSQUARE_KEY) != FoursquareConnector.isLoggedIn(this)) {
            mLoginStatus.put(LOG_IN_STATUS_FOURSQUARE_KEY, FoursquareConnector.isLoggedIn(this));
            isSettingChanged = true;
        }
        if (isSettingChanged) {
            // only reset adapter when the login status was changed
            mSettingChangeListener.onSettingChanged();
        }
    }

    /**
     * Uses the time of the page now shown as the basis, so the reset pager stays at the date being
     * viewed.
     */
    private void resetAdapter() {
        ViewPager vp = findViewById(R.id.viewpager);
        ImagePagerAdapter adapter = (ImagePagerAdapter) vp.getAdapter();
        ViewPagerItem item = adapter.getItem(vp.getCurrentItem());
        resetAdapter(item.getTime());
    }

    private void resetAdapter(long basisTime) {
        // Cancellation comes first so that loaders, requests and control tiles started for the old
        // time window cannot add items to the reset adapter. The listeners are cleared next so
        // that only one page change listener remains after the reset.
        cancelBackgroundLoading();

        ViewPager vp = findViewById(R.id.viewpager);
        // drop the old listeners before adding a new one
        vp.clearOnPageChangeListeners();

        ImagePagerAdapter adapter = (ImagePagerAdapter) vp.getAdapter();

        adapter.reset(basisTime);

        vp.addOnPageChangeListener(new ImagePagerOnPageChangeListener(this, mMapController));
    }

    /**
     * The flag is read with a default of true and set to false on that same first read, so this
     * returns true only once for the activity's preferences; every later call returns false.
     */
    private boolean isFirstTimeLaunch() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        boolean isFirstTimeLaunch = pref.getBoolean(FIRST_LAUNCH_PREF_KEY, true);
        if (isFirstTimeLaunch) {
            pref.edit().putBoolean(FIRST_LAUNCH_PREF_KEY, false).apply();
        }
        return isFirstTimeLaunch;
    }

    private void sendInitialDataToGoogleAnalytics() {
        // Then reports each login flag as a string such as "Google:true".
        AnalyticsUtil.sendInterestingAppInstalled(this);

        AnalyticsUtil.sendLoginStatusDataToGoogleAnalytics(this, "Google:" + mLoginStatus.get(LOG_IN_STATUS_GOOGLE_KEY));
        AnalyticsUtil.sendLoginStatusDataToGoogleAnalytics(this, "Foursquare:" + mLoginStatus.get(LOG_IN_STATUS_FOURSQUARE_KEY));
        AnalyticsUtil.sendLoginStatusDataToGoogleAnalytics(this, "Flickr:" + mLoginStatus.get(LOG_IN_STATUS_FLICKR_KEY));
    }

    /**
     * Register loader callbacks.<br>
     * <br>
     * Unregister loader callbacks is handled by LoaderManager automatically.
     */
    private void registerLoaderCallbacks() {
        mLocalPhotoLoaderCallbacks = new LocalPhotoLoaderCallBacks(this, mLoaderIdSet);
        mFlickrPhotoLoaderCallbacks = new FlickrPhotoLoaderCallbacks(this, mLoaderIdSet);
    }


    public void initializeViewPagerAndTriggerDataLoad() {
        ViewPager vp = findViewById(R.id.viewpager);
        // The adapter and its page listener are created only once, so later calls from onStart
        // keep the pages already loaded and add no second listener.
        if (vp.getAdapter() == null) {
            vp.setAdapter(new ImagePagerAdapter(this, System.currentTimeMillis(), mMapController));
            vp.addOnPageChangeListener(new ImagePagerOnPageChangeListener(this, mMapController));
        }
    }

    public void restartAllBackgroundTasks(Bundle args) {
        // Get photo from external storage
        if (ContextCompat.checkSelfPermission(
                MapActivity.this, READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
            // The tile type constant is concatenated with the start date into a String and hashed,
            // so the same type and date always give the same loader ID. initLoader then reuses an
            // existing loader, and forceLoad starts a fresh load regardless. Local photos are
            // loaded only when READ_EXTERNAL_STORAGE is granted.
            int loaderId = Math.abs((LocalPhotoLoaderCallBacks.TILE_TYPE_LOCAL_PHOTO + args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY)).hashCode());
            LoaderManager lm = LoaderManager.getInstance(MapActivity.this);
            lm.initLoader(loaderId, args, mLocalPhotoLoaderCallbacks).forceLoad();
        }

        // Get photo from Flickr
        if (mLoginStatus.get(LOG_IN_STATUS_FLICKR_KEY) == true) {
            int loaderId = Math.abs((FlickrPhotoLoaderCallbacks.TILE_TYPE_FLICKR_PHOTO + args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY)).hashCode());
            LoaderManager lm = LoaderManager.getInstance(MapActivity.this);
            lm.initLoader(loaderId, args, mFlickrPhotoLoaderCallbacks).forceLoad();
        }

        // These three run on every call. The Foursquare and Google+ builders decide for themselves
        // whether to return a request.
        requestFoursquareBackgroundTask(args);
        requestGooglePlusBackgroundTask(args);
        requestDummyControlTileBackgroundTask(args);
    }

    private void requestFoursquareBackgroundTask(Bundle args) {
        FoursquareJsonRequest foursquareJsonRequest = new FoursquareJsonRequest(this);
        // A null request means there is nothing to fetch, and nothing is queued.
        JsonObjectRequest req = foursquareJsonRequest.buildCheckinJsonRequest(args);
        if (req != null) {
            mRequestQueue.add(req);
        }
    }

    private void requestGooglePlusBackgroundTask(Bundle args) {
        GooglePlusJsonRequest googlePlusJsonRequest = new GooglePlusJsonRequest(this);
        // The listener ignores both completion and error; only the request itself is queued.
        JsonObjectRequest req = googlePlusJsonRequest.buildGooglePlusJsonRequest(args, new GooglePlusJsonRequest.RequestListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
            }
        });
        if (req != null) {
            mRequestQueue.add(req);
        }
    }

    private void requestDummyControlTileBackgroundTask(Bundle args) {
        // The date and direction are captured now so the Runnable uses the values from this call,
        // even if the Bundle is reused.
        final long date = args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY);
        final String direction = args.getString(ImagePagerAdapter.BUNDLE_QUERY_DIRECTION_KEY);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                ViewPager vp = findViewById(R.id.viewpager);
                ImagePagerAdapter adapter = (ImagePagerAdapter) vp.getAdapter();
                ArrayList<ViewPagerItem> itemList = new ArrayList<ViewPagerItem>();
                // Only a direction equal to BACKWARD's name adds a previous tile at the start
                // date. Any other value, including null, adds a next tile at the start date plus
                // ImagePagerAdapter.QUERY_DURATION.
                if (ControlViewPagerItem.Direction.BACKWARD.name().equals(direction)) {
                    itemList.add(ControlViewPagerItem.generatePreviousControlViewPagerItem(MapActivity.this, date));
                } else {
                    // one week later
                    itemList.add(ControlViewPagerItem.generateNextControlViewPagerItem(MapActivity.this, date + ImagePagerAdapter.QUERY_DURATION));
                }

                adapter.addItems(itemList);
                mRunnerList.remove(this);
            }
        };
        mRunnerList.add(r);
        // The tile is added after HANDLER_DELAY_TIME, which is 1000 ms.
        mDummyControlTileHandler.postDelayed(r, HANDLER_DELAY_TIME);
    }

    private void cancelDummyControlTileBackgroundTask() {
        // Removes each pending Runnable from the handler, then forgets all of them; Runnables that
        // have already run have removed themselves from the set.
        for (Runnable r : mRunnerList) {
            mDummyControlTileHandler.removeCallbacks(r);
        }
        mRunnerList.clear();
    }

    private void cancelBackgroundLoading() {
        // Loaders are looked up by the IDs recorded in the shared set, cancelled, and the set is
        // emptied. Volley requests are then cancelled by their tags, followed by the pending
        // control tiles.
        if (!mLoaderIdSet.isEmpty()) {
            LoaderManager lm = LoaderManager.getInstance(MapActivity.this);
            for (Integer id : mLoaderIdSet) {
                Loader<?> loader = lm.getLoader(id);
                loader.cancelLoad();
            }
            mLoaderIdSet.clear();
        }

        mRequestQueue.cancelAll(FoursquareJsonRequest.VOLLEY_CHECKIN_REQUEST_TAG);
        mRequestQueue.cancelAll(GooglePlusJsonRequest.VOLLEY_GOOGLE_PHOTO_REQUEST_TAG);
        cancelDummyControlTileBackgroundTask();
    }

    private void handleGooglePlayServiceAvailability() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (errorCode != ConnectionResult.SUCCESS) {
            // The request code lets onActivityResult recognize what this dialog returns.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, MapActivity.this, GOOGLE_SERVICE_REQUEST_DIALOG_ID);
            dialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case GOOGLE_SERVICE_REQUEST_DIALOG_ID:
                // Only a cancelled Play services dialog ends the activity; any other result code
                // keeps it running.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(MapActivity.this, getString(R.string.toast_google_service_not_available),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    private void printGoogleMapKey() {
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            String key = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
            Log.i(TAG, "API_KEY = " + key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Runs on every start, so a permission revoked or a login changed while the activity was
        // stopped is picked up before the queue starts again.
        super.onStart();

        checkRuntimePermissionStatusAndShowUi();

        updateAndRefreshLoginStatus();

        mRequestQueue.start();
    }


    private boolean arePermissionsGranted() {
        boolean isExternalStorageGranted = ContextCompat.checkSelfPermission(
                MapActivity.this, READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
        // ACCESS_MEDIA_LOCATION exists only from Q on, so on older versions it counts as granted.
        boolean isMediaLocationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(
                MapActivity.this, ACCESS_MEDIA_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        return isExternalStorageGranted && isMediaLocationGranted;
    }

    private void checkRuntimePermissionStatusAndShowUi() {
        // Branch order matters: granted permissions set up the pager; otherwise a rationale dialog
        // is shown when the system asks for one. isFirstTimeLaunch is evaluated, and its flag
        // flipped, only when neither earlier branch applies. Otherwise the permissions are
        // requested directly.
        if (arePermissionsGranted()) {
            initializeViewPagerAndTriggerDataLoad();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
            PermissionRationalPopupDialog.showPopupDialog(getSupportFragmentManager());
        } else if (isFirstTimeLaunch()) {
            FirstLaunchPopupDialog.showPopupDialog(getSupportFragmentManager());
        } else {
            requestStorageRelatedPermissions();
        }
    }

    public void requestStorageRelatedPermissions() {
        // Picks the launcher that matches the permissions checked in arePermissionsGranted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestStoragePermissionLauncher.launch(READ_EXTERNAL_STORAGE);
        } else {
            requestStorageRelatedPermissionsLauncher.launch(STORAGE_RELATED_PERMISSIONS);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // The queue is stopped here and restarted in onStart, so no requests are dispatched while
        // the activity is not visible.
        mRequestQueue.stop();
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so that the drawer toggle can update itself for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        mDrawerLayout = null;
        mDrawerList = null;
        mDrawer = null;
        mDrawerToggle = null;
        mRequestQueue = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleDrawerClose(int position) {
        // Marks the tapped row as checked, then closes the drawer panel; onDrawerClosed clears the
        // check again.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawer);
    }

    /**
     * Drawer list items click listener.
     * <p/>
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        private final String TAG = DrawerItemClickListener.class.getSimpleName();

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The menu action is chosen by comparing the row's text with string resources, so the
            // drawer_item array entries must equal these strings for a tap to open anything. Any
            // other row just closes the drawer.
            TextView selectedItem = (TextView) view;
            CharSequence text = selectedItem.getText();

            if (getString(R.string.menu_setting).equals(text)) {
                Intent intent = new Intent(MapActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (getString(R.string.menu_app_info).equals(text)) {
                Intent intent = new Intent(MapActivity.this, AppInfoActivity.class);
                startActivity(intent);
            }

            handleDrawerClose(position);
        }
    }

    /**
     * The highlighted date holds the time last pushed from the pager in onDrawerOpened, so a
     * change callback at that same time is ignored.
     */
    private class CalendarDateChangedListener implements CalendarView.OnDateChangeListener {
        private long mHighLightedDate;
        private final CalendarView calendarView;

        private CalendarDateChangedListener(CalendarView calendarView) {
            this.calendarView = calendarView;
        }

        public void setHighLightedDate(long mHighLightedDate) {
            this.mHighLightedDate = mHighLightedDate;
        }

        @Override
        public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
            // Compares the calendar's current date with the highlighted one; only a different date
            // counts as a user pick.
            if (mHighLightedDate == view.getDate()) {
                // do nothing if a selected date is the same as the previous one.
                return;
            }
            AnalyticsUtil.sendEvent(MapActivity.this, "ui_action", "click", "calendar_pickup", null);

            // noon of the selected day
            long from = calendarView.getDate() + 43200000L;
            resetAdapter(from);

            // No row is tapped here, so -1 is passed as the position, and the drawer closes after
            // the pager reset.
            handleDrawerClose(-1);
        }
    }


    /**
     * Its one callback is implemented in onCreate to reset the pager; updateAndRefreshLoginStatus
     * calls it when a login flag changes.
     */
    public interface SettingChangeLitener {
        void onSettingChanged();
    }
}
