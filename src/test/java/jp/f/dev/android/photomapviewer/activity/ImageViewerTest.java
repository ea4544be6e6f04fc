/*
 * Puts one photo into the media store from AppHost, opens MapActivity, taps the photo's tile and
 * follows the resulting intent into ImageViewerActivity. The viewer's lifecycle is stepped by
 * hand, so the progress bar can be seen both before and after the image loads. A second test
 * starts the viewer with an intent that has no image data and expects it to finish.
 */
package jp.f.dev.android.photomapviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import host.AppHost;
import host.Photos;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tapping a photo tile opens the full-size viewer. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aTappedPhotoTileOpensTheViewerWithThatPhotoAndItsAd() throws Exception {
        // One hour past today's start keeps the photo inside today's date and this week.
        long taken = CalendarUtil.getFlatTimeOfToday() + 3600000L;
        Photos.write(folder.getRoot(), "photo", taken, null);
        AppHost.grantStorage();
        AppHost.installMediaStore(folder.getRoot());
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ImagePagerAdapter adapter = AppHost.adapter(map);
        // Waits until the photo has a position and the pager has built that page's view, because
        // the tap goes through that view.
        AppHost.idleUntil(() -> adapter.getItemPosition(taken) >= 0
                && adapter.getView(adapter.getItemPosition(taken)) != null);

        ((ViewGroup) adapter.getView(adapter.getItemPosition(taken))).getChildAt(0).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The photo is the store's only row, so its content URI ends in id 1.
        assertEquals("content://media/external/images/media/1", intent.getDataString());

        ActivityController<ImageViewerActivity> controller =
                Robolectric.buildActivity(ImageViewerActivity.class, intent).create().start();
        // the progress shows from the load's start until the image is set
        View progress = controller.get().findViewById(R.id.glide_image_progress_bar);
        // This is checked after only create and start, before the image can have been set.
        assertEquals(View.VISIBLE, progress.getVisibility());
        ImageViewerActivity viewer = controller.postCreate(null).resume().visible().get();
        ImageView image = viewer.findViewById(R.id.glide_image_view);
        // The image arrives through further looper steps, so the test waits for a drawable.
        AppHost.idleUntil(() -> image.getDrawable() != null);
        assertEquals(View.GONE, progress.getVisibility());
        Drawable drawable = image.getDrawable();
        // The view's layout width and height are set from the loaded drawable's bounds, so the two
        // must agree and the width must be above zero.
        assertEquals(drawable.getBounds().width(), image.getLayoutParams().width);
        assertEquals(drawable.getBounds().height(), image.getLayoutParams().height);
        assertTrue(drawable.getBounds().width() > 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.adView).getVisibility());

        // A tap on the image asks the system to view the same content URI.
        image.performClick();
        Intent page = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(intent.getDataString(), page.getDataString());

        // A tap on the surrounding container closes the viewer.
        viewer.findViewById(R.id.image_detail_container).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aLaunchWithoutImageDataClosesAtOnce() {
        // Only the type extra is given, with no data URI, so the viewer has nothing to show and
        // finishes during setup.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra(ImageViewerActivity.INTENT_EXTRA_IMG_TYPE, "photo:test")).setup().get();
        assertTrue(viewer.isFinishing());
    }
}
