/*
 * Backs a ViewPager with a list of tiles: photo items, control tiles that bound the loaded range,
 * and date indicator tiles inserted one day apart between them. addItems merges new items by
 * binary search, puts located items on the map, fills in date indicators, notifies the pager, and
 * then either restores the tile the user was on or jumps to the item nearest the focused time.
 * Each page view is tagged "uri;time" so getItemPosition can map it back to its item. Live views
 * are kept in a set for getView. The list must stay sorted by the item comparator, because every
 * insertion depends on binarySearch.
 */
package jp.f.dev.android.photomapviewer.viewpager;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.map.MapController;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.DisplayUtil;
import jp.f.dev.android.photomapviewer.view.GlidePagerView;
import jp.f.dev.android.photomapviewer.viewpager.item.ControlViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.DateIndicatorViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

/**
 * Adapter for ViewPager to show images.
 */
public final class ImagePagerAdapter extends PagerAdapter {

    public final static String IMAGE_MIME_TYPE = "image/*";

    /**
     * Joins the item URI and time in each page view's tag; getItemPosition(Object) splits on it.
     */
    private final static String VIEW_TAG_SPLITTER = ";";

    private static final float ALPHA_OF_PRESSED_IMAGE = 0.5f;

    private static final float ALPHA_OF_UNPRESSED_IMAGE = 1.0f;

    public static final long ONE_DAY_IN_MILLI_SECONDS = 1000L * 60L * 60L * 24L;

    /**
     * 7 days, which is 604,800,000 ms.
     */
    public static final long QUERY_DURATION = ONE_DAY_IN_MILLI_SECONDS * 7L;

    private final static long ONE_WEEK_IN_MILLI_SECONDS = QUERY_DURATION;

    public final static String BUNDLE_START_DATE_KEY = "bundle_date";

    public final static String BUNDLE_QUERY_DIRECTION_KEY = "query_direction";

    private final static SimpleDateFormat DATE_FORMAT_FOR_DEBUG_LOG = MapActivity.DEFAULT_DATE_FORMATTER;


    private final static String TAG = "ImagePagerAdapter";

    private static final Comparator<ViewPagerItem> VIEW_PAGER_ITEM_COMPARATOR = new ViewPagerItem.Comparator();

    private final Activity mActivity;

    private final MapController mMapController;

    /**
     * Static, so the count is shared by all adapter instances in the process; reset sets it back
     * to 0.
     */
    private static int sLoadCount = 0;

    /**
     * Target time that addItems jumps toward while the user has not touched a tile; set by the
     * constructor and by reset.
     */
    private long mFocusedItemTime;

    private final int VIEW_PAGER_TILE_MARGIN;

    private final int VIEW_PAGER_TILE_PADDING;

    private final Animation VIEW_PAGER_TILE_ANIMATION;

    private final View.OnTouchListener VIEW_PAGER_TILE_ON_TOUCH_LISTENER;

    /**
     * Kept sorted by VIEW_PAGER_ITEM_COMPARATOR.
     */
    private final ArrayList<ViewPagerItem> mItemList = new ArrayList<>();

    /**
     * Page layouts created by instantiateItem and not yet destroyed.
     */
    private final Set<View> mViewSet = new HashSet<>();

    /**
     * Once true, addItems keeps the user's current item in view instead of jumping to the focused
     * time; reset clears it.
     */
    private boolean isTileEverTouched = false;

    public static int getInitialPagePosition() {
        return 0;
    }

    public ImagePagerAdapter(Activity activity, long focusedItemTime, MapController mapController) {
        this.mActivity = activity;
        this.mMapController = mapController;
        this.mFocusedItemTime = focusedItemTime;
        // Generate initial control tiles.
        generateControlTilesAndNotifyUpdate(focusedItemTime);

        // Assigned after the initial tiles are added. That path only reaches instantiateItem
        // through the pager, which is where these values are read.
        VIEW_PAGER_TILE_MARGIN = DisplayUtil.getMarginPixelsForViewPager(activity);
        VIEW_PAGER_TILE_PADDING = activity.getResources().getDimensionPixelOffset(R.dimen.viewpager_container_padding);
        VIEW_PAGER_TILE_ANIMATION = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        VIEW_PAGER_TILE_ON_TOUCH_LISTENER = new TileOnTouchListener();
    }

    private void generateControlTilesAndNotifyUpdate(long focusedItemTime) {
        // Goes through addItems, so any existing control tiles with the same URIs are replaced
        // rather than duplicated.
        List<ViewPagerItem> controlPagerItems = ControlViewPagerItem.generateControlTile(mActivity, focusedItemTime);
        addItems(controlPagerItems);
    }

    public int getLoadCount() {
        return sLoadCount;
    }

    public void setLoadCount(int loadCount) {
        ImagePagerAdapter.sLoadCount = loadCount;
    }

    public void addItems(List<ViewPagerItem> items) {
        // Taken before the list changes, because insertions shift positions and the object is
        // found again afterwards with indexOf.
        ViewPagerItem currentItemBeforeReload = getFocusedItemByUser();
        setItemToListAndPutMapMarker(items);
        updateDateIndicatorTile();
        notifyDataSetChanged();

        final ViewPager viewPager = mActivity.findViewById(R.id.viewpager);

        // A user-focused non-control item stays in view at its new index; a control tile, or no
        // touch yet, falls back to the nearest item by time.
        if (currentItemBeforeReload != null && !ControlViewPagerItem.TILE_TYPE_CONTROL.equals(currentItemBeforeReload.getType())) {
            viewPager.setCurrentItem(mItemList.indexOf(currentItemBeforeReload), true);
        } else {
            int closestItem = findClosestItem(mFocusedItemTime);
            // POSITION_NONE means only week_jump tiles were found.
            if (closestItem != POSITION_NONE) {
                viewPager.setCurrentItem(closestItem, true);
            }
        }
    }

    /**
     * Scans in list order, skips control tiles, and stops at the first item that is not strictly
     * closer than the best so far. Example: times 10, 20, 30 with target 22 give differences 12,
     * 2, 8, so the scan stops at 30 and returns the index of 20. Date indicator tiles are not
     * skipped, so one can be returned. On a tie the earlier item wins.
     */
    private int findClosestItem(long targetTime) {
        long currentLeastDiff = Long.MAX_VALUE;
        int currentPosition = POSITION_NONE;
        for (int i = 0; mItemList.size() > i; i++) {
            ViewPagerItem item = mItemList.get(i);
            if (ControlViewPagerItem.TILE_TYPE_CONTROL.equals(item.getType())) {
                continue;
            }
            long diff = item.getTime() - targetTime;
            diff = Math.abs(diff);
            if (currentLeastDiff > diff) {
                currentLeastDiff = diff;
                currentPosition = i;
            } else {
                break;
            }
        }
        return currentPosition;
    }

    /**
     * Only the two control URIs are acted on, and only the first match is removed.
     */
    private void removeControlTiles(Uri uri) {
        if (ControlViewPagerItem.URI_CONTROL_PREVIOUS.equals(uri) || ControlViewPagerItem.URI_CONTROL_NEXT.equals(uri)) {
            int position = getItemPosition(uri);
            if (position != POSITION_NONE) {
                mItemList.remove(position);
            }
        }
    }

    /**
     * The loop's it.remove() also deletes skipped duplicates from the caller's list, so that list
     * must support Iterator.remove.
     */
    private void setItemToListAndPutMapMarker(List<ViewPagerItem> items) {
        for (Iterator<ViewPagerItem> it = items.iterator(); it.hasNext(); ) {
            ViewPagerItem item = it.next();

            // Remove old control tiles
            if (item.getUri().equals(ControlViewPagerItem.URI_CONTROL_PREVIOUS)) {
                removeControlTiles(ControlViewPagerItem.URI_CONTROL_PREVIOUS);
            } else if (item.getUri().equals(ControlViewPagerItem.URI_CONTROL_NEXT)) {
                removeControlTiles(ControlViewPagerItem.URI_CONTROL_NEXT);
            }

            // Returns the index of an equal element, or -(insertion point) - 1 when there is none.
            int index = Collections.binarySearch(mItemList, item, VIEW_PAGER_ITEM_COMPARATOR);

            if (index >= 0 && item.getType().startsWith("photo:")) {
                // Ignore the same item if additional loading is triggered.
                // And the same items are newly added items.
                it.remove();
                continue;
            } else if (index < 0) {
                // Example: a result of -4 means insertion point 3, which keeps the list sorted.
                mItemList.add(-index - 1, item);
            } else {
                // A non-photo item that compares equal is inserted right after its match instead
                // of being dropped.
                mItemList.add(index + 1, item);
            }

            // Control tiles are never counted in the insert statistics.
            if (!item.getType().startsWith("control:")
                    && AnalyticsUtil.isRandomSampled(item.getUri().hashCode(), 0.05F)) {
                AnalyticsUtil.sendEvent(mActivity, "statistics", "item_insert", item.getType(), null);
            }

            // Put the item's location on the map
            LatLng exactLocation = item.getExactLocation();
            if (exactLocation != null) {
                // Only items with an exact location get a map marker.
                mMapController.addPosition(exactLocation, item, true);
            }
        }
    }

    @Nullable
    private ViewPagerItem getFocusedItemByUser() {
        // Returns null until a tile has been touched, so addItems does not pin a pager the user
        // never touched.
        if (!isTileEverTouched) {
            return null;
        }

        ViewPagerItem currentItem = null;

        if (!mItemList.isEmpty()) {
            ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
            int currentPosition = viewPager.getCurrentItem();
            // Reads the position before the list changes, while it still indexes the old list.
            currentItem = mItemList.get(currentPosition);
        }

        return currentItem;
    }


    /**
     * Inserts a date indicator tile for each day between the control tiles
     * where none exists yet.
     */
    private void updateDateIndicatorTile() {
        // Both control tiles must be in the list; otherwise the position is POSITION_NONE and
        // getItem throws.
        int previousPosition = getItemPosition(ControlViewPagerItem.URI_CONTROL_PREVIOUS);
        int nextPosition = getItemPosition(ControlViewPagerItem.URI_CONTROL_NEXT);

        long currentTime = getItem(previousPosition).getTime();
        final long endTime = getItem(nextPosition).getTime();

        // Steps from the previous control tile's time toward the next one's. Example: tiles 3 days
        // apart give candidates at start, +1 day and +2 days.
        while (currentTime < endTime) {
            DateIndicatorViewPagerItem dateIndicatorItem =
                    new DateIndicatorViewPagerItem(mActivity, currentTime);
            int indicatorSearchResult = Collections.binarySearch(mItemList, dateIndicatorItem,
                    DateIndicatorViewPagerItem.COMPARATOR);
            int itemSearchIndex = Collections.binarySearch(mItemList, dateIndicatorItem, VIEW_PAGER_ITEM_COMPARATOR);
            // A candidate is inserted only when the item comparator finds no equal entry and the
            // indicator comparator reports a match. It then goes at the insertion point, keeping
            // the list sorted.
            if (itemSearchIndex < 0 && indicatorSearchResult >= 0) {
                int index = -itemSearchIndex - 1;
                mItemList.add(index, dateIndicatorItem);
            }
            // A fixed step of 86,400,000 ms.
            currentTime += ONE_DAY_IN_MILLI_SECONDS;
        }
    }

    public ViewPagerItem getItem(int position) {
        return mItemList.get(position);
    }

    /**
     * Linear scan that returns the first item whose time matches exactly.
     */
    public int getItemPosition(long time) {
        for (int i = 0; mItemList.size() > i; i++) {
            if (mItemList.get(i).getTime() == time) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public Pair<Float, LatLng> getPredictedLocation(long time) {
        return mMapController.getPredictedLocation(time);
    }

    /**
     * Clears items, live views, map markers, the shared load count and the touch flag, then
     * regenerates control tiles around startDate through addItems, which notifies the pager.
     */
    public void reset(long startDate) {
        mItemList.clear();
        mViewSet.clear();
        mMapController.clearMap();
        setLoadCount(0);
        mFocusedItemTime = startDate;
        isTileEverTouched = false;
        generateControlTilesAndNotifyUpdate(startDate);
    }

    /**
     * Matches live views to a position through their tags; returns null when that page is not
     * instantiated.
     */
    public View getView(int position) {
        for (View view : mViewSet) {
            if (getItemPosition(view) == position) {
                return view;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the layout itself as the key object, so a view is its own key.
        return view.equals(object);
    }

    /**
     * Parses the "uri;time" tag. The position is kept only if the item with that URI still has the
     * same time. Example: tag "uri;1000" with that item now at time 2000 gives POSITION_NONE, and
     * the ViewPager destroys the view.
     */
    @Override
    public int getItemPosition(Object object) {
        String tag = (String) ((View) object).getTag();
        String[] splittedTag = tag.split(VIEW_TAG_SPLITTER);
        Uri uri = Uri.parse(splittedTag[0]);

        int position = getItemPosition(uri);
        if (position != POSITION_NONE) {
            Long time = Long.valueOf(splittedTag[1]);
            if (getItem(position).getTime() != time) {
                position = POSITION_NONE;
            }
        }
        return position;
    }

    private int getItemPosition(Uri uri) {
        for (int i = 0, size = mItemList.size(); i < size; i++) {
            if (uri.equals(mItemList.get(i).getUri())) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A null root leaves the layout unattached until container.addView below.
        ViewGroup layout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.pageview_container, null);

        final int margin = VIEW_PAGER_TILE_MARGIN;
        final int padding = VIEW_PAGER_TILE_PADDING;
        // Each side gets half the margin plus half the padding. Example: margin 16 and padding 8
        // give 12 on the left and right and 8 on the top and bottom.
        layout.setPadding(margin / 2 + padding / 2,
                padding,
                margin / 2 + padding / 2,
                padding);

        layout.startAnimation(VIEW_PAGER_TILE_ANIMATION);

        ViewPagerItem item = mItemList.get(position);
        View view = item.generateView();

        // One listener instance is shared by all tiles.
        view.setOnTouchListener(VIEW_PAGER_TILE_ON_TOUCH_LISTENER);

        ImageView badgeIcon = layout.findViewById(R.id.viewpager_footer_badge_icon);
        badgeIcon.setImageResource(item.getBadgeResource());

        // Index 0 puts the item view before the layout's existing children, so those, such as the
        // footer badge, draw over it.
        layout.addView(view, 0);

        // Read back by getItemPosition(Object) and by the touch listener through the view's
        // parent.
        layout.setTag(item.getUri().toString() + VIEW_TAG_SPLITTER + item.getTime());

        container.addView(layout);
        mViewSet.add(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        View view = (View) object;
        container.removeView(view);
        mViewSet.remove(view);
        // Only layouts that hold a GlidePagerView have a Glide request to release.
        GlidePagerView glidePagerView = view.findViewById(R.id.glide_pager_view);
        if (glidePagerView != null) {
            glidePagerView.clearImage(mActivity);
        }
    }

    /**
     * Lower the alpha of a tile tapped by a user and page to it.
     */
    private class TileOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(ALPHA_OF_PRESSED_IMAGE);
                isTileEverTouched = true;
            } else if (MotionEvent.ACTION_UP == motionEvent.getAction()
                    || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                view.setAlpha(ALPHA_OF_UNPRESSED_IMAGE);
            }
            // On release, the touched view's parent is the tagged page layout, so its position can
            // be resolved. The pager pages only when that position differs from the current one.
            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                ViewParent viewParent = view.getParent();
                int targetPosition = getItemPosition(viewParent);
                ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
                int currentPosition = viewPager.getCurrentItem();
                if (targetPosition != POSITION_NONE && targetPosition != currentPosition) {
                    viewPager.setCurrentItem(targetPosition, true);
                }
            }
            // Forwards the event so the tile's own click handling still runs; returning true
            // consumes the gesture.
            view.onTouchEvent(motionEvent);

            return true;
        }
    }

}
