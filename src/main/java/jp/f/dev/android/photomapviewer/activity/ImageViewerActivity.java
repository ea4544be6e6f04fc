/*
 * Shows one image full screen: the image address comes from the launch intent's data and is loaded
 * by Glide into a target that shows progress, and the loaded image's bounds then resize the
 * ImageView and end a timing measurement. Loading runs in onStart on the current intent, and
 * onNewIntent replaces that intent so a reused instance shows the new image on its next start.
 * Tapping the detail container ends the activity with its transition; when a content page URL
 * extra is present, touching the image lightens it and a tap opens that URL in another app. A
 * banner ad is loaded once in onCreate and then follows the activity's pause, resume and destroy.
 */
package jp.f.dev.android.photomapviewer.activity;

import static jp.f.dev.android.photomapviewer.GoogleAnalyticsConstants.EVENT_ACTION_CLICK;
import static jp.f.dev.android.photomapviewer.GoogleAnalyticsConstants.EVENT_CATEGORY_UI_ACTION;
import static jp.f.dev.android.photomapviewer.GoogleAnalyticsConstants.TIMING_CATEGORY_PERFORMANCE;
import static jp.f.dev.android.photomapviewer.GoogleAnalyticsConstants.TIMING_VER_LARGE_IMG;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.glide.ProgressDrawableImageViewTarget;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.util.Log;

public class ImageViewerActivity extends AppCompatActivity {
    private static final String TAG = ImageViewerActivity.class.getSimpleName();

    /**
     * Extra holding the address opened when the image is tapped; without it the image gets no
     * touch or click listeners.
     */
    public final static String INTENT_EXTRA_CONTENT_PAGE_URL =
            ImageViewerActivity.class.getCanonicalName() + ".extra.CONTENT_PAGE_URL";

    /**
     * Extra with an image type label, passed to the timing report and built into the click event
     * label.
     */
    public final static String INTENT_EXTRA_IMG_TYPE =
            ImageViewerActivity.class.getCanonicalName() + ".extra.IMG_TYPE";

    /**
     * Set in onCreate; onStart and onBackPressed use it without a null check.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Log.i(TAG, "onCreate");

        // GlideImageView Container
        View glideImageViewContainer = findViewById(R.id.image_detail_container);
        // supportFinishAfterTransition plays any shared-element return transition before
        // finishing, instead of closing at once.
        glideImageViewContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        supportFinishAfterTransition();
                    }
                }
        );

        // show ad
        mAdView = findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Only calls the default handler, so a failed ad load has no other effect.
                super.onAdFailedToLoad(loadAdError);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent intent : " + intent);
        // Without setIntent, getIntent in onStart would keep returning the first launch intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart intent : " + getIntent());
        Intent launchIntent = getIntent();
        final Uri launchUri = launchIntent.getData();

        if (launchUri == null) {
            // when no image url is provided, close this activity.
            Bundle extras = launchIntent.getExtras();
            StringBuilder stringBuilder = new StringBuilder();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object o = extras.get(key);
                    stringBuilder.append(String.format("%s %s (%s)", key, o, o != null ? o.getClass().getName() : null));
                    stringBuilder.append("\n");
                }
            }

            finish();
        }

        // The progress target is built on this container, and the ImageView inside it is resized
        // once the image arrives.
        final View glideImageViewContainer = findViewById(R.id.glide_image_view_container);
        final ImageView imageView = glideImageViewContainer.findViewById(R.id.glide_image_view);

        final String imgType = launchIntent.getStringExtra(INTENT_EXTRA_IMG_TYPE);
        // Taken just before the load request, so the reported time covers fetching and decoding
        // the image up to the moment it is set.
        final long startTime = System.currentTimeMillis();

        // fitCenter scales the image to fit inside the target while keeping its aspect ratio.
        RequestOptions requestOptions = new RequestOptions().fitCenter();
        Glide.with(this).load(launchUri).apply(requestOptions).into(new ProgressDrawableImageViewTarget(glideImageViewContainer) {
            @Override
            protected void setResource(@Nullable Drawable resource) {
                super.setResource(resource);

                // A null resource has no size, so the resize and the timing report happen only for
                // a real image.
                if (resource == null) {
                    return;
                }

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Example: a drawable with bounds 0,0,800,600 makes the view 800 by 600 pixels.
                params.width = resource.getBounds().width();
                params.height = resource.getBounds().height();

                imageView.setLayoutParams(params);

                long elapsedTime = System.currentTimeMillis() - startTime;
                // imgType is passed through unchanged and is null when the launch intent lacks the
                // extra.
                AnalyticsUtil.sendTiming(ImageViewerActivity.this, TIMING_CATEGORY_PERFORMANCE, elapsedTime, TIMING_VER_LARGE_IMG, imgType);

            }
        });

        String contentPageUrl = launchIntent.getStringExtra(INTENT_EXTRA_CONTENT_PAGE_URL);
        if (contentPageUrl != null) {
            setViewListeners(imageView, contentPageUrl);
        }

        // Made visible here because onBackPressed hides the ad, and onStart runs again if the
        // activity comes back into view.
        mAdView.setVisibility(View.VISIBLE);
    }

    /**
     * imageUrl receives the content page URL from onStart, not the image's own address.
     */
    private void setViewListeners(final ImageView imageView, final String imageUrl) {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, "onTouch action : " + motionEvent.getAction());
                // Pressing applies a half-transparent white SCREEN filter: premultiplied white at
                // about 0.5 turns a black pixel into roughly mid-grey (0.5 + 0.5 × 0). Releasing
                // or cancelling sets alpha 0, and SCREEN with a zero source leaves every pixel
                // unchanged.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setColorFilter(view, Color.argb(128, 255, 255, 255));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setColorFilter(view, Color.argb(0, 255, 255, 255));
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // gets the tap.
                return false;
            }

            private void setColorFilter(View view, int color) {
                ImageView imgView = (ImageView) view;
                imgView.setColorFilter(color, PorterDuff.Mode.SCREEN);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label reads the type extra at click time; when the extra is absent,
                // concatenation yields "img_url_open:null".
                AnalyticsUtil.sendEvent(ImageViewerActivity.this,
                        EVENT_CATEGORY_UI_ACTION,
                        EVENT_ACTION_CLICK,
                        "img_url_open:" + getIntent().getStringExtra(INTENT_EXTRA_IMG_TYPE),
                        null);


                // The intent goes to whichever app resolves ACTION_VIEW for this URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(imageUrl);

                intent.setData(uri);

                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Hidden before the activity leaves; onStart shows it again.
        mAdView.setVisibility(View.INVISIBLE);

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Forwards the activity pause to the ad view so it stops its work while the screen is not
        // in the foreground.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            // Releases the ad view's resources before the activity is torn down.
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
