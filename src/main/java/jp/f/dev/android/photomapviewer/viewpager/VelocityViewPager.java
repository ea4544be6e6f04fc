/*
 * Extends ViewPager so a fling keeps moving through pages in proportion to its speed. Touch events
 * go to the normal ViewPager handling and also to a GestureDetector. A fast enough fling starts a
 * Scroller. A runnable posted to the view's queue replays each frame's change as a fake drag until
 * the Scroller stops or no longer moves.
 */
package jp.f.dev.android.photomapviewer.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

public class VelocityViewPager extends ViewPager {

	private static final String TAG = VelocityViewPager.class.getSimpleName();

	private GestureDetector mGestureDetector;

	public VelocityViewPager(Context context) {
		super(context);

		mGestureDetector = new GestureDetector(context, new OnGestureListener());
	}

	public VelocityViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGestureDetector = new GestureDetector(context, new OnGestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass result is returned unchanged; the detector only observes.
		boolean returnValue = super.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		return returnValue;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
	}

	private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mFlingRunnable.startUsingVelocity((int) velocityX);
			return false;
		}
	}

	private class FlingRunnable implements Runnable {
		private Scroller mScroller;
		private volatile boolean mScrolling = false;
		private int mLastFlingX;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		public void startUsingVelocity(int velocityX) {
			ViewConfiguration config = ViewConfiguration.get(getContext());

			// Flings at or below 60 times the platform minimum velocity are left to the normal
			// ViewPager snap.
			if (Math.abs(velocityX) <= config.getScaledMinimumFlingVelocity() * 60) {
				return;
			}

			// Drops a pending frame of an earlier fling so only one chain of posts runs.
			removeCallbacks(this);

			if (Math.abs(velocityX) >= config.getScaledMaximumFlingVelocity()) {
				velocityX = config.getScaledMaximumFlingVelocity() * Integer.signum(velocityX);
			}

			// A negative fling starts at Integer.MAX_VALUE so the Scroller, bounded to
			// 0..Integer.MAX_VALUE, has room to decrease; a positive one starts at 0.
			mLastFlingX = velocityX < 0 ? Integer.MAX_VALUE : 0;
			mScroller.fling(mLastFlingX, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);

			post(this);
		}

		@Override
		public void run() {
			final Scroller scroller = mScroller;
			boolean animatingScroll = scroller.computeScrollOffset();// Returns false when the scroll is over.
			int x = scroller.getCurrX();
			int delta = x - mLastFlingX;

			fakeDrag(delta);

			// Stops once the Scroller finishes or a frame yields no movement.
			if (animatingScroll && delta != 0) {
				mLastFlingX = x;
				post(this);
			} else {
				endFling();
			}
		}

		private void fakeDrag(float delta) {
			// beginFakeDrag runs once per fling; mScrolling records that a fake drag is open so
			// endFling closes it.
			if (!mScrolling) {
				beginFakeDrag();
				mScrolling = true;
			}
			try {
				fakeDragBy(delta);
			} catch (NullPointerException e) {
				// Failures of the fake drag are ignored.
			}
		}

		private void endFling() {
			mScroller.forceFinished(true);
			mScrolling = false;
			try {
				endFakeDrag();
			} catch (NullPointerException e) {
				// Failures of the fake drag are ignored.
			}
		}

	}

	private FlingRunnable mFlingRunnable = new FlingRunnable();
}
