/*
 * Base activity that shows one URL in a WebView with a progress bar. Subclasses must call setUri
 * before onStart, because onStart loads mUri, and must call setUrlLoadHook before any navigation,
 * because every link is handed to the hook. Lifecycle events are forwarded to the WebView: resume
 * and pause, saving and restoring history through the Bundle, and destroy. Back first walks the
 * WebView's history and finishes the activity only when there is nothing left.
 */
package jp.f.dev.android.photomapviewer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import jp.f.dev.android.photomapviewer.R;

/**
 * Webview担当基底Activityクラス。
 *
 */
public abstract class BaseWebViewActivity extends AppCompatActivity {

    /**
     * Logging tag.
     */
    private static final String TAG = BaseWebViewActivity.class.getSimpleName();
    /**
     * WebViewオブジェクト。
     */
    private WebView mWebView = null;
    /**
     * プログレスバー。
     */
    private ProgressBar mProgressBar = null;
    /**
     * loadするURL。
     */
    private Uri mUri = null;
    /**
     * URLロード時のフッククラスの登録。
     */
    private UrlLoadHook mUrlLoadHook = null;

    /**
     * アクティビティ生成処理。
     *
     * @param savedInstanceState Activityインスタンス状態保存データ
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        //layout設定
        setContentView(R.layout.activity_base_web_view);

        //webviewのセットアップ
        mWebView = findViewById(R.id.web_view);

        //プログレスバーのセットアップ
        mProgressBar = findViewById(R.id.progress_bar);
        // WebChromeClient reports progress from 0 to 100, so a maximum of 100 lets the value be
        // used directly.
        mProgressBar.setMax(100);

        WebSettings settings = mWebView.getSettings();
        // Pages may run scripts, form entries and passwords are not stored, and clearCache(true)
        // also empties the disk cache each time the activity is created.
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        mWebView.clearCache(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Updated on each progress callback; onPageStarted and onPageFinished below
                // control when the bar is visible.
                mProgressBar.setProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    final WebView view, final String url) {
                // Returns the hook's answer: true stops the WebView from loading the URL itself.
                // With no hook set, this throws NullPointerException.
                return mUrlLoadHook.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * アクティビティスタートイベント。
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart uri : " + mUri);
        super.onStart();

        // Runs on every start, so the page loads again from mUri each time the activity comes
        // back. After recreation this runs before onRestoreInstanceState restores the saved
        // history.
        mWebView.loadUrl(mUri.toString());
    }

    /**
     * アクティビティレジュームイベント。
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // WebView.onResume undoes the processing pause that onPause applies.
        mWebView.onResume();
    }

    /**
     * アクティビティ停止イベントの保存。
     *
     * @param outState 保存先
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // saveState below writes the WebView's back and forward list into outState.
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        //状態の保存
        mWebView.saveState(outState);
    }

    /**
     * アクティビティ復元イベント。
     *
     * @param savedInstanceState 保存先
     */
    @Override
    protected void onRestoreInstanceState(
            final Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");

        //状態の復元
        mWebView.restoreState(savedInstanceState);
        // The WebView history is restored before super is called.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * アクティビティ遷移後処理。
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // Pauses the WebView's extra processing before the activity pauses.
        mWebView.onPause();

        super.onPause();
    }

    /**
     * URL文字列からloadする場合
     *
     * @param uri URL文字列
     */
    protected void setUri(final Uri uri) {
        //URL String
        if (uri != null) {
            // A null argument is ignored and the earlier URI is kept; if no URI was ever set,
            // onStart throws when it calls toString on null.
            mUri = uri;
        }
    }

    /**
     * 戻るボタン処理。戻り先が無い場合は終了する。
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // With no history to go back to, the caller gets RESULT_CANCELED.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 終了イベント。
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // The WebView is destroyed before super, and no WebView calls follow it.
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Webviewオブジェクト取得。
     *
     * @return Webviewオブジェクト
     */
    protected WebView getWebView() {
        // Gives subclasses the WebView that onCreate created; it is null before onCreate.
        return mWebView;
    }

    /**
     * UrlLoadHook登録。
     *
     * @param hook フッククラス
     */
    protected void setUrlLoadHook(final UrlLoadHook hook) {
        mUrlLoadHook = hook;
    }

    /**
     * Subclasses supply this to decide, for each link clicked in the page, whether the WebView
     * loads it or the subclass handles it.
     */
    public interface UrlLoadHook {
        /**
         * URL Load内部Hook処理。
         *
         * @param view WebView
         * @param url  URL
         * @return URLを他所のアプリに任せるための判定値
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }
}
