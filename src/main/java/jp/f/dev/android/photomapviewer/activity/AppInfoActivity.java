/*
 * Shows a list of app-info entries taken from a string array resource and opens the matching
 * target when a row is tapped: an about dialog, a license dialog, or a privacy-policy page in an
 * external app. The click handler picks the target by comparing the tapped row's text with three
 * menu strings, so the array entries must equal those strings exactly for a row to do anything.
 */
package jp.f.dev.android.photomapviewer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.util.Log;
import jp.f.dev.android.photomapviewer.view.AboutAppDialogFragment;
import jp.f.dev.android.photomapviewer.view.LicenseDialog;

public class AppInfoActivity extends AppCompatActivity {

    private static final String TAG = AppInfoActivity.class.getSimpleName();

    private static final String LICENSE_DIALOG_TAG = "license";

    @Override
    protected void onCreate(final Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_app_info);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so this line
        // needs a theme that has one.
        actionBar.setDisplayHomeAsUpEnabled(true);

        ArrayAdapter<String> aboutAppListAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1,
                        getResources().getStringArray(R.array.app_info_list_item));

        ListView listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The cast holds because android.R.layout.simple_list_item_1 rows are TextViews.
                TextView textView = (TextView)view;

                CharSequence item = textView.getText();
                Log.i(TAG, "onListItemClick item: " + item);

                // Matching is by visible text, not by position, so reordering the array is fine; a
                // row that equals none of the three strings does nothing.
                if (getString(R.string.menu_about_this_app).equals(item)) {
                    AboutAppDialogFragment.showPopupDialog(getSupportFragmentManager());
                } else
                if (getString(R.string.menu_open_source_license).equals(item)) {
                    // A new dialog instance is created on every tap and shown under
                    // LICENSE_DIALOG_TAG.
                    LicenseDialog licenceDialog = new LicenseDialog();
                    licenceDialog.show(getSupportFragmentManager(), LICENSE_DIALOG_TAG);
                } else
                if (getString(R.string.menu_privacy_policy).equals(item)){
                    Intent launchBrowserIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://app-docs.example/foto-locator-privacy-policy/"));
                    startActivity(launchBrowserIntent);
                }
            }
        });

        listView.setAdapter(aboutAppListAdapter);
    }
}
