/*
 * Builds the activity options for a shared-element transition that carries the given view into the
 * next activity under the shared name photo_view.
 */
package jp.f.dev.android.photomapviewer.activity

import android.app.Activity
import android.view.View

import androidx.core.app.ActivityOptionsCompat

class ImageViewerActivityExt {

    companion object {
        @JvmStatic
        fun makePhotoViewSceneTransitionAnimation(activity: Activity, sharedView: View): ActivityOptionsCompat {
            return ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, "photo_view")
        }
    }
}
