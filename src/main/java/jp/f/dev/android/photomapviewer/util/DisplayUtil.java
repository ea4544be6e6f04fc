/*
 * Reads the default display's metrics and compares the screen width with R.dimen.viewpager_width
 * to size the ViewPager. From that comparison it derives the leftover margin, the number of whole
 * tiles that fit, and an offscreen page limit based on that count.
 */
package jp.f.dev.android.photomapviewer.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import jp.f.dev.android.photomapviewer.R;

/**
 * 端末画面サイズの問題を解決するためのクラス群。
 *
 */
public final class DisplayUtil {

    /**
     * ログ出力ためのタグ。
     */
    private static final String TAG = DisplayUtil.class.getSimpleName();

    /**
     * インスタンス化は禁止クラス。
     */
    private DisplayUtil() {
    }

    /**
     * 表示ディスプレイの解像度やdpiなどの情報を取得する。
     *
     * @param context コンテキスト
     * @return ディスプレイ情報
     */
    public static DisplayMetrics getDisplayMetrics(final Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

        //androidが自動判別で測ってくれた値を利用する
        DisplayMetrics disp = new DisplayMetrics();
        // Fills the metrics from the default display, which may differ from the size of the
        // current window.
        display.getMetrics(disp);
        return disp;
    }

    /**
     * 画面幅からViewPagerの幅を引いた余白を取得する。
     *
     * @param context コンテキスト
     * @return 余白。ピクセル
     */
    public static int getMarginPixelsForViewPager(final Context context) {

        DisplayMetrics disp = getDisplayMetrics(context.getApplicationContext());

        int widthPixels = disp.widthPixels;

        int minPixels = context.getResources().getDimensionPixelOffset(R.dimen.viewpager_width);
        // Can be negative when the screen is narrower than the dimension: a width of 1080 with 300
        // gives 780, while 250 with 300 gives −50.
        int margin = widthPixels - minPixels;

        Log.v(TAG, "withPixels : " + widthPixels);
        Log.v(TAG, "Margin : " + margin + " pixcel");

        return margin;
    }

    /**
     * Activity幅に対してナチュラルに入るタイルの数（格子数）を算出する。
     * (最大表示可能数ではない)
     *
     * @param context コンテキスト
     * @return タイル数
     */
    public static int getTileCountInWindow(final Context context) {

        DisplayMetrics disp = getDisplayMetrics(context);
        int windowWidth = disp.widthPixels;

        int minPixels
            = context.getResources().getDimensionPixelOffset(R.dimen.viewpager_width);
        // Integer division rounds down: 1080 / 300 gives 3, and a screen narrower than one tile
        // gives 0.
        int number = (windowWidth / minPixels);
        Log.v(TAG, "number : " + number);
        return number;
    }

    /**
     * ViewPagerのオフスクリーンページ数を、画面内のタイル数の4倍+1として算出する。
     *
     * @param context コンテキスト
     * @return オフスクリーンページ数の推奨値
     */
    public static int getOffscreenPageLimitForViewPager(final Context context) {
        // Three tiles give 4 × 3 + 1 = 13 pages; zero tiles still give 1.
        return 4 * getTileCountInWindow(context) + 1;
    }
}
