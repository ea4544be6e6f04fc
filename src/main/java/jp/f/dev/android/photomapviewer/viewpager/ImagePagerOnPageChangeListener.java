/*
 * Keeps the map and the pager footers in step with the pager. A new page selection highlights or
 * circles that item's location on the map, fades in its footer, and redraws the timeline when the
 * day changes. Scroll callbacks zoom the map toward the page being dragged.
 * mLastSelectedPagePosition is shared by all callbacks: scroll-state changes use it to clear the
 * map marks and footer of the page being left, and to send analytics once the pager settles. That
 * analytics event reports the estimation status and radius recorded during selection.
 */
package jp.f.dev.android.photomapviewer.viewpager;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;

import jp.f.dev.android.photomapviewer.GoogleAnalyticsConstants;
import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.map.MapController;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.item.ControlViewPagerItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

public final class ImagePagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

	private static final String TAG = ImagePagerOnPageChangeListener.class.getSimpleName();

	private final Activity mActivity;
	private final MapController mMapController;
	private final Animation FOOTER_ANIMATION;

	private final ViewPager mViewPager;
	private final ImagePagerAdapter mAdapter;

	/**
	 * Position and URI of the latest selected page, null until the first selection; comparing URIs
	 * lets a reselection of the same item at a shifted position skip new-page handling.
	 */
	private Pair<Integer, Uri> mLastSelectedPagePosition = null;
	/**
	 * Position from the previous onPageScrolled call, so map zooming fires only when the reported
	 * position changes.
	 */
	private int mLastScrollPosition = 0;

	// For GA event log
	private GoogleAnalyticsConstants.EstimationStatus mStatus = GoogleAnalyticsConstants.EstimationStatus.NOT_ESTIMATED;
	/**
	 * Overwritten only on estimated selections, so it keeps the last estimated radius otherwise.
	 */
	private float mRadius = 0f;

	/**
	 * The pager with id viewpager and its ImagePagerAdapter must already exist, as both are looked
	 * up once here and cached.
	 */
	public ImagePagerOnPageChangeListener(Activity activity, MapController mapController) {
		this.mActivity = activity;
		this.mMapController = mapController;

		this.mViewPager = activity.findViewById(R.id.viewpager);
		this.mAdapter = (ImagePagerAdapter) mViewPager.getAdapter();

		this.FOOTER_ANIMATION = AnimationUtils.loadAnimation(mActivity, R.anim.viewpager_footer_fadein_amination);
	}

	@Override
	public void onPageSelected(int position) {
		if (position >= mAdapter.getCount()) {
			return;
		}

		ViewPagerItem item = mAdapter.getItem(position);
		// onNewPageSelected runs before the field is replaced below, so inside it the field still
		// names the previous page, which the timeline check relies on.
		if (mLastSelectedPagePosition == null || !item.getUri().equals(mLastSelectedPagePosition.second)) {
			// callback when a page changed
			onNewPageSelected(position, item);

		}
		mLastSelectedPagePosition = new Pair<Integer, Uri>(position, item.getUri());
	}

	private void onNewPageSelected(final int position, final ViewPagerItem item) {
		// Perform additional behavior for selected page item.
		item.onSelected(position);

		// Items typed "control:" have no place, so the map is untouched and mStatus keeps its
		// previous value.
		if (!item.getType().startsWith("control:")) {
			// Update map
			if (item.getExactLocation() != null) {
				LatLng exactLocation = item.getExactLocation();
				mStatus = GoogleAnalyticsConstants.EstimationStatus.EXACT_PLACE;
				mMapController.highlightMarker(item.getTime());
				mMapController.zoomToPosition(exactLocation);
			} else if (item.getPredictedLocation() != null) {
				Pair<Float, LatLng> predictedLocation = item.getPredictedLocation();

				mStatus = GoogleAnalyticsConstants.EstimationStatus.ESTIMATED;
				mRadius = predictedLocation.first;

				mMapController.setCircle(item.getTime(), predictedLocation.second, predictedLocation.first);
				mMapController.zoomToPosition(predictedLocation.second);
			} else {
				mStatus = GoogleAnalyticsConstants.EstimationStatus.NOT_ESTIMATED;
			}

		}

		// Fade in more info footer
		if (!ControlViewPagerItem.TILE_TYPE_CONTROL.equals(item.getType())) {
			View view = mAdapter.getView(position);
			if (view != null) {
				View footer = view.findViewById(R.id.viewpager_footer);
				footer.setVisibility(View.VISIBLE);

				TextView footerText = view.findViewById(R.id.viewpager_footer_text);
				footerText.setText(item.getSubTitle());

				// Non-photo tiles get the text-tile footer colors; photo tiles keep the layout
				// defaults.
				if (!item.getType().startsWith("photo:")) {
					footerText.setBackgroundColor(mActivity.getResources().getColor(
							R.color.text_tile_footer_background));
					footerText.setTextColor(mActivity.getResources().getColor(R.color.text_tile_footer_text_color));
				}

				// Play animation only on an event of onPageSelected.
				footer.startAnimation(FOOTER_ANIMATION);
			}
		}

		// Render timeline for selected date
		// The timeline is redrawn only when the day differs from the previous page's. On the first
		// selection nothing is drawn.
		if (mLastSelectedPagePosition != null) {
			// Example: moving to another item of the same day leaves the timeline; moving to the
			// next day redraws it from that day's flattened start time.
			long old = mAdapter.getItem(mLastSelectedPagePosition.first).getTime();
			if (!CalendarUtil.isSameDay(item.getTime(), old)) {
				final long dayOfTime = CalendarUtil.getFlatTimeOfDay(item.getTime());
				mMapController.showTimelineOfTheDay(dayOfTime);
			}
		}

	};

	/**
	 * Called only when the pager comes to rest on the last selected page.
	 */
	private void sendGoogleAnalyticsEvent(ViewPagerItem item, GoogleAnalyticsConstants.EstimationStatus status, float radius) {
		// Send a Google Analytics event
		if (!item.getType().startsWith("control:")) {
			AnalyticsUtil.sendEvent(mActivity, "ui_action", "tile_show", item.getType(), null);
		}

		// Send a Google Analytics event for page select only if a page is photo tile.
		if (item.getType().startsWith("photo:")) {
			Long value = null;
			// Only estimated locations send a value, the radius truncated to a whole number, e.g.
			// 152.7 becomes 152.
			if (status == GoogleAnalyticsConstants.EstimationStatus.ESTIMATED) {
				value = (long) radius;
			}
			AnalyticsUtil.sendEvent(mActivity, "logic", "estimation", status.name(), value);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Reacts only when the left page reported by ViewPager changes; a zero pixel offset uses
		// that page itself, otherwise the page to its right if it exists.
		if (position != mLastScrollPosition) {
			if (positionOffsetPixels == 0) {
				// Entire drag is completed.
				onPagePositionChanged(position);
			} else {
				if (mAdapter.getCount() > position + 1) {
					// Page is now on dragging state
					onPagePositionChanged(position + 1);
				}
			}
		}
		mLastScrollPosition = position;
	}

	private void onPagePositionChanged(int position) {
		if (position >= mAdapter.getCount()) {
			return;
		}

		ViewPagerItem item = mAdapter.getItem(position);

		// Scrolling never moves the map to a predicted location, only to exact ones.
		LatLng location = item.getExactLocation();
		if (location != null) {
			// Zoom only if the item has exact coordinates.
			mMapController.zoomToPosition(location);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// While the current item differs from the stored selection, the previous page's marker,
		// circle and footer are cleared by its time; this can repeat for one page until
		// onPageSelected replaces the field.
		if (mLastSelectedPagePosition != null && mViewPager.getCurrentItem() != mLastSelectedPagePosition.first) {
			// callback when Unselected page
			ViewPagerItem item = mAdapter.getItem(mLastSelectedPagePosition.first);

			// unhighlight map
			mMapController.unhighlightMarker(item.getTime());

			// Unset circles
			mMapController.unsetCircle(item.getTime());

			// Fade out footer text
			hideFooter(mAdapter.getView(mLastSelectedPagePosition.first));
		}

		if (state == ViewPager.SCROLL_STATE_IDLE && mLastSelectedPagePosition != null
				&& mViewPager.getCurrentItem() == mLastSelectedPagePosition.first) {
			sendGoogleAnalyticsEvent(mAdapter.getItem(mLastSelectedPagePosition.first), mStatus, mRadius);
		}
	}

	/**
	 * getView may return null, as onNewPageSelected also checks.
	 */
	private void hideFooter(View view) {
		if (view != null) {
			view.findViewById(R.id.viewpager_footer).setVisibility(View.INVISIBLE);
		}
	}

}
