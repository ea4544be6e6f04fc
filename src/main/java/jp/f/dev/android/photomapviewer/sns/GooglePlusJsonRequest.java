/*
 * Builds a Volley GET request for the signed-in user's photo feed, limited to the time window that
 * starts at the date in the Bundle, and turns the JSON reply into pager tiles.
 * buildGooglePlusJsonRequest wraps the caller's RequestListener around the inner ResponseListener
 * and ErrorListener, so onComplete and onError run only after the inner handling has finished. On
 * success the entries are parsed into Photo objects, each is wrapped in a
 * GooglePlusPhotoViewPagerItem, and the items are appended to the ImagePagerAdapter of the
 * activity's viewpager. GooglePlusJsonObjectRequest adds a bearer token on every send and, when
 * authentication fails, fetches a new token before Volley retries. mPerformanceCounter is written
 * when a request is built and read when a response arrives.
 */
package jp.f.dev.android.photomapviewer.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivity;
import jp.f.dev.android.photomapviewer.activity.ImageViewerActivityExt;
import jp.f.dev.android.photomapviewer.util.AnalyticsUtil;
import jp.f.dev.android.photomapviewer.viewpager.ImagePagerAdapter;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerImageItem;
import jp.f.dev.android.photomapviewer.viewpager.item.ViewPagerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google PlusにアクセスするためのJsonRequest。
 */
public final class GooglePlusJsonRequest {

    /**
     * ログのタグ。
     */
    private static final String TAG = GooglePlusJsonRequest.class.getSimpleName();

    /**
     * Sent as max-results, the number of entries one query asks the feed for; no start-index
     * parameter is sent, so each request covers only the first page.
     */
    private static final int ITEMS_PER_ONE_PAGE_QUERY = 1000;
    /**
     * Set on every request built here, so the whole group can be cancelled at once with Volley's
     * cancelAll(tag).
     */
    public static final String VOLLEY_GOOGLE_PHOTO_REQUEST_TAG = "google_photo";
    /**
     * Returned by every tile's getType, then used as the analytics label and passed to the image
     * viewer as the image type extra.
     */
    public static final String TILE_TYPE_GOOGLE_PLUS_PHOTO = "photo:google_photo";
    /**
     * Shared by all inner classes for the login check, token storage, analytics, finding the
     * viewpager and starting the viewer.
     */
    private final Activity mActivity;

    /**
     * Start time of the latest built request. Building a second request before the first reply
     * arrives overwrites it, so the network timing then measures from the later build.
     */
    private long mPerformanceCounter;

    /**
     * コンストラクタ。
     *
     * @param activity アクティビティ
     */
    public GooglePlusJsonRequest(final Activity activity) {
        mActivity = activity;
    }

    /**
     * Google Photo JSON GET要求作成。
     *
     * @param args   パラメータ
     * @param listener レスポンスに対する通知を受け取るリスナ
     * @return JsonObjectRequestオブジェクト
     */
    public JsonObjectRequest buildGooglePlusJsonRequest(final Bundle args, final RequestListener listener) {
        // The anonymous subclass calls super first, so parsing and adding the tiles are done
        // before the caller's onComplete runs.
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                listener.onComplete();
            }
        };

        // Same order for failures: the inner handler runs first, then the caller's onError.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                listener.onError();
            }
        };

        // Returns null when no one is signed in, before any timing or URL work, so callers must
        // check for null before queueing the result.
        if (!GooglePlusConnector.isLoggedIn(mActivity)) {
            return null;
        }

        mPerformanceCounter = System.currentTimeMillis();

        // Start of the window in epoch milliseconds; Bundle.getLong gives 0 when the key is
        // absent. With targetDate 1000 and a duration D, the filter below keeps entries with 1000
        // <= timestamp < 1000 + D.
        long targetDate = args.getLong(ImagePagerAdapter.BUNDLE_START_DATE_KEY);

        final Uri.Builder builder =
            Uri.parse("https://picasaweb.google.com/data/feed/api/user/default").buildUpon();
        // The fields filter keeps only entries with targetDate <= timestamp < targetDate +
        // QUERY_DURATION, one week. The canonical link filter makes it the only link returned
        // per entry.
        builder.appendQueryParameter("kind", "photo")
            .appendQueryParameter("access", "all")
            .appendQueryParameter("imgmax", "1600u")
            .appendQueryParameter("thumbsize", "320u")
            .appendQueryParameter("alt", "json")
            .appendQueryParameter("max-results", String.valueOf(ITEMS_PER_ONE_PAGE_QUERY))
            .appendQueryParameter("fields",
                "openSearch:totalResults"
                    + ","
                    + "openSearch:startIndex"
                    + ","
                    + "entry[gphoto:timestamp>="
                    +   targetDate
                    + " and gphoto:timestamp<"
                    // 1週間分
                    +   (targetDate + ImagePagerAdapter.QUERY_DURATION)
                    + "]"
                    + "("
                    +   "content"
                    + ","
                    +   "georss:where"
                    + ","
                    +   "link[@rel='http://schemas.google.com/photos/2007#canonical']"
                    + ","
                    +   "gphoto:timestamp"
                    + ","
                    +   "media:group(media:thumbnail)"
                    + ")");

        // The builder's full URL, query included, becomes the GET target; the subclass adds the
        // headers and the retry handling.
        final JsonObjectRequest request = new GooglePlusJsonObjectRequest(
            builder,
            responseListener,
            errorListener);
        request.setTag(VOLLEY_GOOGLE_PHOTO_REQUEST_TAG);
        return request;
    }

    /**
     * レスポンスを受け取り写真データ（Google Photo）を取得するためのレスポンスリスナ。
     */
    private class ResponseListener implements Response.Listener<JSONObject> {
        /**
         * Two timings are sent: first the network time since the build, then the parse-and-add
         * time measured from the next line.
         */
        @Override
        public void onResponse(final JSONObject response) {
            AnalyticsUtil.sendTiming(mActivity,
                "performance",
                (System.currentTimeMillis() - mPerformanceCounter),
                "web_api",
                "google");

            long performanceCounter = System.currentTimeMillis();

            // On malformed JSON this list holds only the entries read before the failure.
            List<Photo> photos = parseGooglePlusJson(response);

            ArrayList<ViewPagerItem> items = new ArrayList<>();
            for (int i = 0 ; i < photos.size() ; i++) {
                items.add(new GooglePlusPhotoViewPagerItem(mActivity, photos.get(i)));
            }

            // Needs the current layout to hold R.id.viewpager with an ImagePagerAdapter; any other
            // adapter type fails the cast with ClassCastException.
            ViewPager vp = mActivity.findViewById(R.id.viewpager);
            ImagePagerAdapter adapter = (ImagePagerAdapter) vp.getAdapter();
            // Items are appended in the order the feed returned them.
            adapter.addItems(items);

            AnalyticsUtil.sendTiming(mActivity,
                "performance",
                (System.currentTimeMillis() - performanceCounter),
                "data_parse",
                "google");
        }
    }

    /**
     * JSON変換処理。
     *
     * @param response JSONデータ
     * @return JSONから変換されたデータ
     */
    protected static List<Photo> parseGooglePlusJson(final JSONObject response) {
        // Filled in place and returned even when parsing stops early, so callers always get a list
        // and never null.
        List<Photo> photos = new ArrayList<>();

        try {
            JSONObject feed = response.getJSONObject("feed");

            JSONObject startIndex = feed.optJSONObject("openSearch$startIndex");
            JSONObject totalResults = feed.optJSONObject("openSearch$totalResults");

            if ((startIndex != null) && (totalResults != null)) {
                startIndex.getInt("$t");
                totalResults.getInt("$t");
            }

            // The feed omits the entry array when the date filter matches nothing, which yields an
            // empty list.
            JSONArray entries = feed.optJSONArray("entry");

            if (entries == null) {
                return photos;
            }

            for (int i = 0; i < entries.length(); i++) {
                final Photo photo = new Photo();
                JSONObject entry = entries.getJSONObject(i);

                // isNull is true for both a missing key and a JSON null, so a photo without a
                // location keeps position null, and getExactLocation then returns null.
                if (!entry.isNull("georss$where")) {
                    JSONObject position = entry.getJSONObject("georss$where");
                    // The position text holds latitude and longitude separated by one space: "35.6
                    // 139.7" becomes LatLng(35.6, 139.7). Text that is not numeric throws
                    // NumberFormatException, which the JSONException catch below does not cover.
                    String[] location
                        = position.getJSONObject("gml$Point")
                            .getJSONObject("gml$pos")
                            .getString("$t").split(" ");
                    photo.position = new LatLng(Double.valueOf(location[0]), Double.valueOf(location[1]));
                }

                // The content src is the full-size image URL that the viewer later opens.
                photo.content = entry.getJSONObject("content").getString("src");
                photo.timestamp = entry.getJSONObject("gphoto$timestamp").getLong("$t");
                // The fields filter keeps only the canonical link, so index 0 is that link.
                photo.source = entry.getJSONArray("link")
                    .getJSONObject(0).getString("href");
                // Takes the first thumbnail; the thumbsize parameter asks for one size only.
                photo.thumbnail = entry.getJSONObject("media$group")
                    .getJSONArray("media$thumbnail").getJSONObject(0).getString("url");

                // An entry is added only after every required field has been read. If one of them
                // is missing, JSONException ends the whole loop, so that entry and all later ones
                // are lost and earlier ones are kept.
                photos.add(photo);
            }
        } catch (JSONException ex) {
            // 変換できた分までを返す
        }

        return photos;
    }

    /**
     * Google Photoリクエストエラーリスナ。
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError error) {
        }
    }

    /**
     * カスタマイズしたリクエストオブジェクト。認証エラー時にOAuthトークン更新を行う。
     *
     */
    private class GooglePlusJsonObjectRequest extends JsonObjectRequest {

        /**
         * Plain GET with no request body; the same listeners serve every retry of this request.
         */
        public GooglePlusJsonObjectRequest(final Uri.Builder builder, final ResponseListener responseListener,
            final ErrorListener errorListener) {

            super(Method.GET, builder.toString(), null,
                responseListener, errorListener);

            // Keeps DefaultRetryPolicy's timeout and attempt count and only adds token renewal
            // before each retry.
            setRetryPolicy(new DefaultRetryPolicy() {
                @Override
                public void retry(final VolleyError error) throws VolleyError {
                    // Volley calls retry on its network thread, where the blocking
                    // GoogleAuthUtil.getToken call is allowed. Clearing first stops getToken from
                    // handing back the same rejected cached token.
                    if (error instanceof AuthFailureError) {
                        String accountName = GooglePlusConnector.getAccountName(mActivity.getApplicationContext());
                        try {
                            GoogleAuthUtil.clearToken(
                                mActivity.getApplicationContext(),
                                GooglePlusConnector.getAccessToken(mActivity));
                            String token = GoogleAuthUtil.getToken(
                                mActivity.getApplicationContext(),
                                accountName,
                                GooglePlusConnector.PICASA_OAUTH_SCOPE);
                            // Stores the new token so that the getHeaders call for the retried
                            // attempt sends it.
                            GooglePlusConnector.setAccessToken(mActivity, token);
                        } catch (GoogleAuthException authEx) {
                            //TOKEN種別の判断に失敗の場合。
                        } catch (IOException ioEx) {
                            //通信エラーの場合。
                        }
                    }
                    // Always delegates, even if renewal failed, so the attempt count still
                    // advances; once retries run out, super throws and the error reaches the
                    // ErrorListener.
                    super.retry(error);
                }
            });
        }

        /**
         * GData APIのバージョンと認証情報をヘッダーに付加する。
         *
         * @return ヘッダーコンテンツ
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Copies into a new HashMap because the base map from Volley's Request may be
            // immutable.
            Map<String, String> headers = super.getHeaders();
            Map<String, String> localHashMap = new HashMap<>();
            localHashMap.putAll(headers);

            // Read on every send rather than cached, so a token renewed by the retry policy takes
            // effect on the next attempt.
            final String accessToken = GooglePlusConnector.getAccessToken(mActivity.getApplicationContext());
            //Api-version and other options.
            localHashMap.put("GData-Version", "2");
            //Authorization Bearer.
            localHashMap.put("Authorization", ("Bearer " + accessToken));
            return localHashMap;
        }
    }

    /**
     * Google Photoデータクラス。
     *
     */
    public static class Photo {

        /**
         * Null when the entry has no georss$where.
         */
        public LatLng position;
        /**
         * Full-size image URL, used as the viewer intent's data.
         */
        public String content;
        /**
         * Canonical page URL, passed to the viewer as the content page extra.
         */
        public String source;
        /**
         * Thumbnail URL, parsed into the tile's image Uri.
         */
        public String thumbnail;
        /**
         * Read from gphoto$timestamp, in the same unit as targetDate in the filter, and passed to
         * the base item as the tile's time.
         */
        public long timestamp;
    }

    /**
     * Google Photo用ViewPagerAdapterアイテム。
     *
     */
    private static class GooglePlusPhotoViewPagerItem extends ViewPagerImageItem {

        /**
         * Google Photoデータ。
         */
        private final Photo mPhoto;

        /**
         * Gives the base class the time and thumbnail, and keeps the Photo for the click handler
         * and the location.
         */
        public GooglePlusPhotoViewPagerItem(final Activity activity, final Photo photo) {
            super(activity, photo.timestamp, Uri.parse(photo.thumbnail));
            mPhoto = photo;
        }

        /**
         * 描画用ビューを生成する。
         *
         * @return 生成されたビュー
         */
        @Override
        public View generateView() {
            // Takes the base view and adds a click handler that opens the full-screen viewer.
            View view = super.generateView();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnalyticsUtil.sendEvent(mActivity,
                        "ui_action",
                        "click",
                        getType(),
                        null);

                    //全画面表示
                    Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                    intent.setData(Uri.parse(mPhoto.content));
                    intent.putExtra(ImageViewerActivity.INTENT_EXTRA_CONTENT_PAGE_URL, mPhoto.source);
                    intent.putExtra(ImageViewerActivity.INTENT_EXTRA_IMG_TYPE, getType());
                    // The scene transition starts from the tapped tile view v.
                    mActivity.startActivity(intent,
                        ImageViewerActivityExt.makePhotoViewSceneTransitionAnimation(mActivity, v).toBundle());
                }
            });
            return view;
        }

        @Override
        public LatLng getExactLocation() {
            return mPhoto.position;
        }

        @Override
        public int getBadgeResource() {
            return R.drawable.ic_picasa_badge;
        }

        @Override
        public String getType() {
            return TILE_TYPE_GOOGLE_PLUS_PHOTO;
        }
    }

    /**
     * Caller callback: onComplete runs after the tiles have been added, and onError after the
     * inner error handler.
     */
    public interface RequestListener {
        void onComplete();

        void onError();
    }
}
