/*
 * Pager tile marking a day, showing the date in the page and the weekday in its footer. Its URI
 * embeds its time, so indicators for different times get different URIs. Its comparator orders
 * items as ViewPagerItem.Comparator does, except that a date tile compares equal to any non-date
 * item falling within the day starting at the tile's time.
 */
package jp.f.dev.android.photomapviewer.viewpager.item;

import android.app.Activity;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import jp.f.dev.android.photomapviewer.R;

public final class DateIndicatorViewPagerItem extends ViewPagerItem {

	private static final boolean COMPARATOR_DEBUG = false;

	private static final String TAG = DateIndicatorViewPagerItem.class.getSimpleName();

	public static final String TILE_TYPE_DATE = "control:date";

	private static final Uri CONTROL_DATE_INDICATOR_BASE_URI = Uri.parse("control://"
			+ DateIndicatorViewPagerItem.class.getCanonicalName());

	public static final DateIndicatorViewPagerItem.Comparator COMPARATOR = new DateIndicatorViewPagerItem.Comparator();

	public static class Comparator implements java.util.Comparator<ViewPagerItem> {

		ViewPagerItem.Comparator NORMAL_COMPARATOR = new ViewPagerItem.Comparator();

		private Comparator() {
		}

		@Override
		public int compare(ViewPagerItem left, ViewPagerItem right) {
			// The exclusive-or enters only when exactly one side is a date tile; two date tiles or
			// two other items fall through to the normal time order.
			if (left.getType().equals(DateIndicatorViewPagerItem.TILE_TYPE_DATE)
					^ right.getType().equals(DateIndicatorViewPagerItem.TILE_TYPE_DATE)) {

				ViewPagerItem date;
				ViewPagerItem photo;

				if (left.getType().equals(DateIndicatorViewPagerItem.TILE_TYPE_DATE)) {
					date = left;
					photo = right;
				} else {
					date = right;
					photo = left;
				}

				// An item within the indicated day counts as equal to the date tile.
				if (date.getTime() <= photo.getTime() && photo.getTime() < date.getTime() + DateUtils.DAY_IN_MILLIS) {
					return 0;
				}
			}

			return NORMAL_COMPARATOR.compare(left, right);
		}
	};

	public DateIndicatorViewPagerItem(Activity activity, long time) {
		// The time as path segment gives each indicator its own URI, which the page-change
		// listener compares to detect a new page.
		super(activity, time, Uri.withAppendedPath(CONTROL_DATE_INDICATOR_BASE_URI, String.valueOf(time)));
	}

	@Override
	public View generateView() {
		TextView view = (TextView) mActivity.getLayoutInflater().inflate(R.layout.date_indicator_pageview, null);
		view.setText(DateUtils.formatDateTime(mActivity, getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
		return view;
	}

	@Override
	public LatLng getExactLocation() {
		return null;
	}

	@Override
	public int getBadgeResource() {
		return 0;
	}

	@Override
	public String getType() {
		return TILE_TYPE_DATE;
	}

	@Override
	public String getSubTitle() {
		return DateUtils.formatDateTime(mActivity, getTime(), DateUtils.FORMAT_SHOW_WEEKDAY);
	}
}
