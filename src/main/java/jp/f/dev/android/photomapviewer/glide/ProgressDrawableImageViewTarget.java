package jp.f.dev.android.photomapviewer.glide;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import jp.f.dev.android.photomapviewer.R;

/**
 * Loads into the container's image view and hides the container's progress bar once the image
 * is set.
 */
public class ProgressDrawableImageViewTarget extends DrawableImageViewTarget {

    private final View mContainerView;

    /**
     * The container must hold both glide_image_view and glide_image_progress_bar, or the lookups
     * return null.
     */
    public ProgressDrawableImageViewTarget(@NonNull View containerView) {
        super(containerView.findViewById(R.id.glide_image_view));
        mContainerView = containerView;
    }

    @Override
    protected void setResource(@Nullable Drawable resource) {
        super.setResource(resource);
        // Hide the progress bar when the image is ready; a load's start sets null.
        if (resource != null) {
            mContainerView.findViewById(R.id.glide_image_progress_bar).setVisibility(View.GONE);
        }
    }
}
