/*
 * Pager tiles at either end of a loaded week; when created or selected, they ask the activity to
 * load the previous week or data from their start time onward. Each tile holds a week start time
 * and one of two fixed URIs that sets its direction. dispatchQuery bumps the adapter's load count
 * on every call but sends the restart request only once per tile. A tile whose time lies in the
 * future hides its progress indicator and, on selection, moves the pager back one page.
 */
package jp.f.dev.android.photomapviewer.viewpager.item;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

public final class ControlViewPagerItem extends ViewPagerItem {

	private static final String TAG = ControlViewPagerItem.class.getSimpleName();

	public static final String TILE_TYPE_CONTROL = "control:week_jump";

	/**
	 * The previous and next URIs append a path to this base; dispatchQuery compares an item's URI
	 * with them to pick the direction.
	 */
	private static final Uri CONTROL_BASE_URI =
			Uri.parse("control://" + ControlViewPagerItem.class.getCanonicalName());

	private static final String PREVIOUS_PATH = "previous";
	public static final Uri URI_CONTROL_PREVIOUS = Uri.withAppendedPath(CONTROL_BASE_URI, PREVIOUS_PATH);

	private static final String NEXT_PATH = "next";
	public static final Uri URI_CONTROL_NEXT = Uri.withAppendedPath(CONTROL_BASE_URI, NEXT_PATH);

	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

	/**
	 * Query direction
	 */
	public enum Direction {
		FORWARD, BACKWARD
	}

	/**
	 * Set on the first dispatchQuery, so a tile requests data at most once although both
	 * generateView and onSelected dispatch.
	 */
	private boolean mIsLoading = false;

	private ControlViewPagerItem(Activity activity, long time, Uri uri) {
		super(activity, time, uri);
	}

	@Override
	public View generateView() {
		// Creating the view already starts loading, before the tile is selected.
		dispatchQuery();

		FrameLayout view = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.controller_dummy_pageview,
				null);

		if (getTime() > System.currentTimeMillis()) {
			view.findViewById(R.id.controller_progress).setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onSelected(int position) {
		super.onSelected(position);

		dispatchQuery();

		final ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
		final ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
		// Steps back only when the adapter holds more than two items, e.g. from position 5 to 4.
		if (getTime() > System.currentTimeMillis() && adapter.getCount() > 2) {
			// Step back from a future week's control tile.
			viewPager.setCurrentItem(position - 1, true);
		}
	}

	@Override
	public LatLng getExactLocation() {
		return null;
	}

	public static ViewPagerItem generatePreviousControlViewPagerItem(Activity activity, long time) {
		return new ControlViewPagerItem(activity, time, URI_CONTROL_PREVIOUS);
	}

	public static ViewPagerItem generateNextControlViewPagerItem(Activity activity, long time) {
		return new ControlViewPagerItem(activity, time, URI_CONTROL_NEXT);
	}

	public static final List<ViewPagerItem> generateControlTile(Activity activity, long date) {
		List<ViewPagerItem> items = new ArrayList<ViewPagerItem>();

		// Both tiles share the flattened start of date's week: previous loads the week before it,
		// next loads from it.
		date = CalendarUtil.getFlatTimeOfWeek(date);

		items.add(generatePreviousControlViewPagerItem(activity, date));
		items.add(generateNextControlViewPagerItem(activity, date));

		return items;
	}

	private void queryData(Direction direction) {
		long newDate = 0;
		if (direction == Direction.BACKWARD) {
			// Backward loads begin one week before this tile's time.
			newDate = getTime() - DateUtils.WEEK_IN_MILLIS;
		} else {
			// Forward loads begin at this tile's time only once it has passed; otherwise newDate
			// stays 0 and no request is sent.
			if (System.currentTimeMillis() > getTime()) {
				newDate = getTime();
			}
		}

		if (newDate != 0) {
			Bundle bundle = new Bundle();
			bundle.putLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY, newDate);
			bundle.putString(ImagePagerAdapter.BUNDLE_QUERY_DIRECTION_KEY, direction.name());
			((MapActivity) mActivity).restartAllBackgroundTasks(bundle);
		}
	}

	private void dispatchQuery() {
		ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
		ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();

		// Increment for last query
		adapter.setLoadCount(adapter.getLoadCount() + 1);

		// Query only once per control tile
		if (!mIsLoading) {
			mIsLoading = true;

			if (URI_CONTROL_PREVIOUS.equals(getUri())) {
				queryData(Direction.BACKWARD);
			} else if (URI_CONTROL_NEXT.equals(getUri())) {
				queryData(Direction.FORWARD);
			}
		}
	}

	@Override
	public int getBadgeResource() {
		return 0;
	}

	@Override
	public String getType() {
		return TILE_TYPE_CONTROL;
	}
}
