/*
 * Drives MapActivity's drawer list and AppInfoActivity's list under Robolectric by laying each
 * list out and clicking its rows. It then checks the intent each click starts or the dialog
 * fragment it shows. The settings test follows the drawer's intent into SettingsActivity and reads
 * the titles and visibility of its preferences. The licence test waits until the dialog's WebView
 * has recorded loaded data and compares that data with the raw notice resource.
 */
package jp.f.dev.android.photomapviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import host.AppHost;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.setting.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's menu, the settings screen it opens and the app info screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndAppInfoTest {

    /**
     * Opens the map with storage granted and clicks every drawer row whose label equals item. It
     * returns the next activity the map asked to start, or null if no click started one.
     */
    private static Intent pickDrawerItem(String item) {
        AppHost.grantStorage();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.drawer_list);
        // Without a measure and layout pass the list has no child views, so getChildAt would hand
        // the click a null view.
        list.measure(0, 0);
        list.layout(0, 0, 280, 600);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by label, not by position. The adapter's items are compared with a
            // string, so they must be the label strings themselves.
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpensTheSettingsScreenWithItsLoginRowsAndNoGoogleRow() {
        Intent intent = pickDrawerItem("Settings");
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Starting SettingsActivity with the drawer's own intent runs its onCreate, which puts the
        // preference fragment into android.R.id.content.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(settings.getString(R.string.settings_pref_item_title_foursquare_login),
                fragment.findPreference("foursquare_login").getTitle());
        assertEquals(settings.getString(R.string.settings_pref_item_title_flickr_login),
                fragment.findPreference("flickr_login").getTitle());
        // The Google rows are still in the preference tree, so findPreference returns them; they
        // are only hidden.
        assertFalse(fragment.findPreference("google_plus_category").isVisible());
        assertFalse(fragment.findPreference("google_plus_login").isVisible());
    }

    @Test
    public void appInfoOpensTheAppInfoScreen() {
        Intent intent = pickDrawerItem("App info");
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Shows AppInfoActivity, lays out its list so the rows have views, and taps the given row. It
     * then idles the main looper so that a dialog fragment's pending commit runs before the caller
     * looks the fragment up by tag.
     */
    private static AppInfoActivity tapAppInfoRow(int row) {
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aboutShowsTheAboutDialogWithItsText() {
        AppInfoActivity activity = tapAppInfoRow(0);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_pop");
        TextView text = about.getDialog().findViewById(R.id.popup_text);
        assertEquals(activity.getString(R.string.popup_description_about_this_app), text.getText().toString());
    }

    @Test
    public void openSourceLicencesShowTheNoticeText() throws Exception {
        AppInfoActivity activity = tapAppInfoRow(1);
        DialogFragment licence = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("license");
        assertNotNull(licence);
        // The dialog has no id for its WebView here, so the view is found by searching its
        // window's view tree.
        WebView view = findWebView(licence.getDialog().getWindow().getDecorView());
        // The notice reaches the WebView only after more looper work, so the test steps the looper
        // until the shadow has recorded loaded data.
        AppHost.idleUntil(() -> shadowOf(view).getLastLoadData() != null);

        String notice;
        try (InputStream in = activity.getResources().openRawResource(R.raw.notice)) {
            notice = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The recorded data is URL-encoded, so it is decoded as UTF-8 before it is compared with
        // the raw resource text.
        String shown = URLDecoder.decode(shadowOf(view).getLastLoadData().data, "utf-8");
        assertEquals(notice, shown);
        assertTrue(shown.contains("Apache License"));
    }

    /**
     * Searches depth first and returns the first WebView in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void privacyPolicyOpensThePolicyPageInTheBrowser() {
        AppInfoActivity activity = tapAppInfoRow(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the https scheme is checked, not the page address.
        assertTrue(intent.getDataString().startsWith("https://"));
    }
}
