/*
 * Base for every pager tile: it holds the owning activity, a time and a URI, while subclasses
 * supply the view, exact location, badge and type. The nested comparator orders tiles by time.
 * When no exact location exists, a predicted one is fetched from the pager's adapter by time.
 */
package jp.f.dev.android.photomapviewer.viewpager.item;

import android.app.Activity;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

public abstract class ViewPagerItem {

	public final static class Comparator implements java.util.Comparator<ViewPagerItem> {
		@Override
		public int compare(ViewPagerItem left, ViewPagerItem right) {
			long leftTime = left.getTime();
			long rightTime = right.getTime();

			if (left.getType().startsWith("photo:") && right.getType().startsWith("photo:")) {
				// 写真同士は3秒以内の差を同じ順位として扱う。
				long millis = 3000L;
				// Example: photos at 10:00:00 and 10:00:02.5 compare equal; at 10:00:00 and
				// 10:00:04 they are ordered by time.
				if (Math.abs(leftTime - rightTime) <= millis) {
					return 0;
				}
			}

			if (leftTime == rightTime) {
				return 0;
			}

			// Compares instead of subtracting, so large time gaps cannot overflow an int result.
			if (leftTime < rightTime) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	protected final Activity mActivity;

	private final long mTime;

	protected final Uri mUri;

	public ViewPagerItem(Activity activity, long time, Uri uri) {
		this.mActivity = activity;
		this.mTime = time;
		this.mUri = uri;
	}

	public abstract View generateView();

	public abstract LatLng getExactLocation();

	/**
	 * Exact coordinates come back with radius 0; otherwise the adapter estimates from this item's
	 * time, and that result may be null, as callers check.
	 */
	public final Pair<Float, LatLng> getPredictedLocation() {
		if (getExactLocation() != null) {
			return new Pair<Float, LatLng>(0f, getExactLocation());
		}

		final ViewPager viewPager = mActivity.findViewById(R.id.viewpager);
		final ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
		return adapter.getPredictedLocation(getTime());
	}

	/**
	 * アイテムの時刻情報
	 */
	public final long getTime() {
		return mTime;
	}

	/**
	 * タイルやページそのものを差し示すURI
	 */
	public final Uri getUri() {
		return mUri;
	}

	/**
	 * フッターに表示されるメッセージ
	 * （主に日時など)
	 */
	public String getSubTitle() {
		return DateUtils.formatDateTime(mActivity, getTime(),
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
	}

	public abstract int getBadgeResource();

	public abstract String getType();

	/**
	 * Empty by default; ControlViewPagerItem overrides it to start loading.
	 */
	public void onSelected(int position) {

	}
}
