/*
 * Sets up app-wide services when the process starts: it builds a single Volley request queue that
 * is handed out through a getter, then sets the Mobile Ads request configuration and starts the
 * ads SDK. The configuration is applied before initialize is called.
 */
package jp.f.dev.android.photomapviewer;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;

public class PhotoMapViewerApplication extends MultiDexApplication {

    /**
     * Stays null until onCreate runs, so getRequestQueue returns null if it is called earlier.
     */
    private RequestQueue mRequestQueue = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is built on the application context, so it does not keep any activity alive.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // set test device IDs
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(Arrays.asList("FC6E4F340E380157203E2293BBE5BA2E", "214205406D452CEF80508A075F382841", "B3EEABB8EE11C2BE770B684D95219ECB"))
                        .build();

        MobileAds.setRequestConfiguration(configuration);

        // The completion callback is empty, so nothing here waits for the ads SDK to finish
        // starting.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

            }
        });
    }

    public final RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
