/*
 * Drives MapActivity through Robolectric from launch in four startup situations: the pager
 * contents once storage access is in place, the first-launch popup whose OK button leads to a
 * storage permission request, the toast-and-finish path when a requested permission comes back
 * denied, and the rationale popup whose OK opens the app's details screen in system settings.
 * Tests that must skip the first-launch popup call notFirstLaunch() before buildActivity, because
 * the flag has to be stored before the activity starts. After each dialog click the main looper is
 * idled so posted work runs before the assertions.
 */
package jp.f.dev.android.photomapviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import host.AppHost;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.CalendarUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ControlViewPagerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityStartTest {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, compared against the long
     * tile times the adapter reports.
     */
    private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;

    @Test
    public void grantedPermissionsFillThePagerWithThisWeeksControlTiles() {
        AppHost.grantStorage();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ImagePagerAdapter adapter = AppHost.adapter(activity);
        long thisWeek = CalendarUtil.getFlatTimeOfThisWeek();

        // Right after setup the adapter holds only the two control tiles, previous at index 0 and
        // next at index 1, and the previous tile carries the start of the current week as its
        // time.
        assertEquals(2, adapter.getCount());
        assertEquals(ControlViewPagerItem.URI_CONTROL_PREVIOUS, adapter.getItem(0).getUri());
        assertEquals(ControlViewPagerItem.URI_CONTROL_NEXT, adapter.getItem(1).getUri());
        assertEquals(thisWeek, adapter.getItem(0).getTime());

        // once this week and the last are asked for, the control tiles move to their edges
        AppHost.idleUntil(() -> adapter.getItem(adapter.getCount() - 1).getTime() == thisWeek + WEEK);
        // The wait ends when the last tile's time is thisWeek + WEEK. By then the previous control
        // at index 0 must be at or before thisWeek − 604,800,000, the start of last week or
        // earlier.
        assertTrue(adapter.getItem(0).getTime() <= thisWeek - WEEK);
    }

    @Test
    public void firstLaunchShowsTheFirstLaunchPopupAndOkAsksForThePermissions() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Runs anything the activity posted to the main looper during setup, so the fragment
        // lookup sees the state after startup settles.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FIRST_LAUNCH_DIALOG");
        assertNotNull(popup);
        // No preference write comes before this build, so first_launch is unset and the popup
        // appears. While it is up the adapter lookup gives null, so the pager has not been set up
        // yet.
        assertNull(AppHost.adapter(activity));

        ((android.app.AlertDialog) popup.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clicking OK must end in a permission request whose first requested permission is
        // READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedPermissionShowsTheToastAndCloses() {
        // With the first-launch popup skipped, setup requests the permissions itself, so the
        // shadow holds a last request for the test to answer.
        notFirstLaunch();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        // Feeds back the request's own code and permissions, with the first result denied and the
        // second granted. That one denial is enough for the activity to finish and show the
        // storage-denied toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_storage_permission_denied),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dontAskAgainShowsTheRationalePopupThatOpensTheAppsSettings() {
        notFirstLaunch();
        // Making the package manager report that a rationale should be shown for storage sends
        // startup to the rationale dialog instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PERMISSION_RATIONAL_DIALOG");
        ((android.app.AlertDialog) popup.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The OK button must start the system app-details screen for this package, with data
        // "package:" followed by the package name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /**
     * Stores first_launch as false in the "activity.MapActivity" preferences. commit() writes
     * synchronously, so the value is in place before the next buildActivity call.
     */
    private static void notFirstLaunch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("activity.MapActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("first_launch", false).commit();
    }
}
