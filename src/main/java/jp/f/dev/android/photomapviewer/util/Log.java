/*
 * Mirrors the v, d, w, e and i overloads of android.util.Log, but every body is empty, so calls
 * through this class discard the tag, message and throwable. EncryptionUtil calls android.util.Log
 * by its full name, so its messages do not pass through here.
 */
package jp.f.dev.android.photomapviewer.util;

/**
 * Logging facade whose calls are all no-ops.
 */
public final class Log {

    public static void v(String tag, String msg) {
    }

    public static void v(String tag, String msg, Throwable tr) {
    }

    public static void d(String tag, String msg) {
    }

    public static void d(String tag, String msg, Throwable tr) {
    }

    public static void w(String tag, String msg) {
    }

    public static void w(String tag, String msg, Throwable tr) {
    }

    public static void e(String tag, String msg) {
    }

    public static void e(String tag, String msg, Throwable tr) {
    }

    public static void i(String tag, String msg) {
    }

    public static void i(String tag, String msg, Throwable tr) {
    }

}
