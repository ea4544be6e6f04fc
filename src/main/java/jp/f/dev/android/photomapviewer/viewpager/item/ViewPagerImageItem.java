/*
 * Base for image tiles: the view is inflated from the Glide pager layout and loads the item's URI,
 * passing along the subclass's type.
 */
package jp.f.dev.android.photomapviewer.viewpager.item;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.view.GlidePagerView;

public abstract class ViewPagerImageItem extends ViewPagerItem {

	private static final String TAG = ViewPagerImageItem.class.getSimpleName();

	public ViewPagerImageItem(Activity activity, long time, Uri uri) {
		super(activity, time, uri);
	}

	@Override
	public View generateView() {
		GlidePagerView view = (GlidePagerView) mActivity.getLayoutInflater().inflate(R.layout.glide_pager_view,
				null);
		view.loadImage(mActivity, getUri(), getType());
		return view;
	}

}
