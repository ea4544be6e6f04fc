/*
 * A FrameLayout that inflates its image container in every constructor and loads a URI into it
 * through Glide with center crop. It keeps the Glide target so that clearImage can cancel the
 * request and release the image. When the image arrives, it may report the elapsed load time as an
 * analytics timing, sampled from the URI hash at a rate of 0.05. Callers pass an Activity, which
 * Glide uses to tie the request to that activity's lifecycle.
 */
package jp.f.dev.android.photomapviewer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.glide.ProgressDrawableImageViewTarget;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;

public class GlidePagerView extends FrameLayout {

    private static final String TAG = "GlidePagerView";

    /**
     * Set by loadImage and cleared by clearImage; null means there is nothing to clear.
     */
    private Target mTarget = null;

    public GlidePagerView(Context context) {
        super(context);
        init(context);
    }

    public GlidePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GlidePagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GlidePagerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated container a child of this view.
        LayoutInflater.from(context).inflate(R.layout.glide_image_view_container, this, true);
    }

    public void loadImage(Activity activity, final Uri uri, final String type) {
        // Captured before the request starts, so the reported time covers the whole load until the
        // image is set.
        final long startTime = System.currentTimeMillis();
        mTarget = new ProgressDrawableImageViewTarget(this) {
            @Override
            protected void setResource(Drawable resource) {
                // The super call displays the drawable before the timing is measured.
                super.setResource(resource);
                final long thumbTime = System.currentTimeMillis() - startTime;
                if (AnalyticsUtil.isRandomSampled(uri.hashCode(), 0.05F)) {
                    AnalyticsUtil.sendTiming(GlidePagerView.this.getContext(), "performance", thumbTime, "thumb_img", type);
                }
            }
        };
        RequestOptions requestOptions = new RequestOptions().centerCrop();
        Glide.with(activity).load(uri).apply(requestOptions).into(mTarget);
    }

    public void clearImage(Activity activity) {
        if (mTarget != null) {
            Glide.with(activity).clear(mTarget);
            // Nulling the target makes a repeated clearImage a no-op.
            mTarget = null;
        }
    }

}
