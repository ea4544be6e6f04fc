/*
 * Subclasses Glide's AppGlideModule without overriding any method, so it adds no configuration of
 * its own.
 */
package jp.f.dev.android.photomapviewer.glide;

import com.bumptech.glide.module.AppGlideModule;

public class PhotoMapAppGlideModule extends AppGlideModule {
}
