/*
 * Reports app statistics as analytics events through sendEvent and sendTiming, which the rest of
 * the app calls directly. The install probe checks four fixed package names and sends one event
 * each, labelled with a name and a boolean. isRandomSampled is a standalone arithmetic check that
 * decides whether a user falls inside a sampling rate.
 */
package jp.f.dev.android.photomapviewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Google Analytics管理クラス。
 *
 */
public final class AnalyticsUtil {

    /**
     * Logging tag.
     */
    private static final String TAG = AnalyticsUtil.class.getSimpleName();

    /**
     * Each label is a fixed name plus the result, for example a name followed by ":true" when that
     * package is installed.
     */
    public static void sendInterestingAppInstalled(final Context context) {
        final boolean existFsq = isAppInstalled(context, "com.joelapenna.foursquared");
        final boolean existSwarm = isAppInstalled(context, "com.ixtaren.robin");
        final boolean existLifelog = isAppInstalled(context, "com.sonymobile.lifelog");
        final boolean existInstagram = isAppInstalled(context, "com.instagram.android");

        sendInstallationDataToGoogleAnalytics(context, "Foursquare:" + existFsq);
        sendInstallationDataToGoogleAnalytics(context, "Swarm:" + existSwarm);
        sendInstallationDataToGoogleAnalytics(context, "Lifelog:" + existLifelog);
        sendInstallationDataToGoogleAnalytics(context, "Instagram:" + existInstagram);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is missing, which is turned
     * into false; flag 0 asks for no extra package details.
     */
    private static boolean isAppInstalled(final Context context, final String packageName) {
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return (info != null);
        } catch (PackageManager.NameNotFoundException exception) {
            // インストールされていない
        }
        return false;
    }

    /**
     * アプリケーションの端末情報をGAに登録する。
     *
     * @param context コンテキスト
     * @param message 端末情報
     */
    private static void sendInstallationDataToGoogleAnalytics(final Context context,
                                      final String message) {
        // All install events share category "statistics" and action "install" and carry no numeric
        // value.
        sendEvent(context,
            "statistics",
            "install",
            message,
            null);
    }

    /**
     * ログイン状態をGAに登録する。
     *
     * @param context コンテキスト
     * @param message message
     */
    public static void sendLoginStatusDataToGoogleAnalytics(final Context context,
        final String message) {

        // Login events use category "authentication" and action "login", with the caller's message
        // as the label.
        sendEvent(context,
            "authentication",
            "login",
            message,
            null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static void initGoogleAnalytics(final Context context) {
        // 送信処理は無効化されている
        context.getApplicationContext();
    }

    /**
     * value is a nullable Long; every caller shown here passes null.
     */
    public static void sendEvent(final Context context,
        final String category, final String action, final String label, final Long value) {
        // 送信処理は無効化されている
        context.getApplicationContext();
    }

    /**
     * value is an elapsed time; the request class passes the difference of two currentTimeMillis
     * readings, in milliseconds.
     */
    public static void sendTiming(final Context context,
        final String category, final long value, final String name, final String label) {
        // 送信処理は無効化されている
        context.getApplicationContext();
    }

    /**
     * 乱数によるユーザのサンプリングを行う。
     *
     * @return 送信するユーザの場合はtrue 送信対象外のユーザの場合false
     */
    public static boolean isRandomSampled(final int userIdentifyKey, final float samplingRate) {
        // Uses the magnitude of the last two digits: key 1234 gives 34 and key -57 gives 57. With
        // rate 0.5 the limit is 50, so remainders 0 to 50 pass, which is 51 of the 100 values;
        // rate 0 still lets remainder 0 through.
        return (Math.abs((userIdentifyKey % 100)) <= (samplingRate * 100));
    }
}
