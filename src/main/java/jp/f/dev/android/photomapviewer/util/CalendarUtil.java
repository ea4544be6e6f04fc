/*
 * Turns epoch milliseconds into the local-midnight instant of that day and of the week starting on
 * Sunday, using GregorianCalendar in the default time zone. It also formats log date strings with
 * MapActivity's shared formatter and compares two instants by local day. The public long variants
 * split a time into year, month and day, and the private int variants rebuild midnight from those.
 * setColorOfMonthNameOfCalendarView uses reflection, picking the internal field path by API level.
 */
package jp.f.dev.android.photomapviewer.util;

import android.os.Build;
import android.widget.CalendarView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.f.dev.android.photomapviewer.activity.MapActivity;

/**
 * Calendarを扱うための独自コード群。
 */
public final class CalendarUtil {

    /**
     * ログタグ。
     */
    private static final String TAG = CalendarUtil.class.getSimpleName();

    /**
     * 標準形式の日付文字列取得。
     *
     * @return 標準形式の日付文字列
     */
    public static String getLogDateString(final long timeMillis) {
        // The output uses whatever pattern and time zone that shared formatter holds.
        return MapActivity.DEFAULT_DATE_FORMATTER.format(new Date(timeMillis));
    }

    /**
     * 指定日時のその日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その日の０時のエポック値を返す。
     */
    public static long getFlatTimeOfDay(final long targetTimeMillis) {
        // Uses the default time zone, so the same instant can fall on different days on devices
        // set to different zones.
        final Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(targetTimeMillis);
        return getFlatTimeOfDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 日付がその日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その日の０時のエポック値を返す。
     */
    private static long getFlatTimeOfDay(final int year, final int month, final int date) {
        final Calendar cal
            = new GregorianCalendar();
        // Calendar.set leaves MILLISECOND at the value the calendar was created with, so the
        // result still carries the current millisecond until the next line removes it.
        cal.set(year, month, date, 0, 0, 0);

        long targetTimeMillis = cal.getTimeInMillis();
        // Removes the leftover milliseconds: midnight + 437 ms minus 437 gives exact midnight.
        targetTimeMillis = targetTimeMillis - targetTimeMillis % 1000;
        return targetTimeMillis;
    }

    /**
     * 指定日時のその週の初めの日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その週の初め（日曜）の０時のエポック値を返す。
     */
    public static long getFlatTimeOfWeek(final long targetTimeMillis) {
        final Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(targetTimeMillis);
        return getFlatTimeOfWeek(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 日付がその週の初めの日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その週の初め（日曜）の０時のエポック値を返す。
     */
    private static long getFlatTimeOfWeek(final int year, final int month, final int date) {
        final Calendar cal
            = new GregorianCalendar();
        cal.set(year, month, date, 0, 0, 0);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting DAY_OF_WEEK − 1 steps
        // back to Sunday. The lenient calendar rolls small day numbers into the month before: for
        // Wednesday the 2nd the day becomes 2 − 3 = −1, which is the Sunday two days before the
        // end of the previous month.
        return getFlatTimeOfDay(year, month, date - (cal.get(Calendar.DAY_OF_WEEK) - 1));
    }

    /**
     * 現在日付がその日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その日の０時のエポック値を返す。
     */
    public static long getFlatTimeOfToday() {
        return getFlatTimeOfDay(System.currentTimeMillis());
    }

    /**
     * 現在日付がその週の初めの日の時間0:00のエポック値（milliseconds）を返す。
     *
     * @return その週の初め（日曜）の０時のエポック値を返す。
     */
    public static long getFlatTimeOfThisWeek() {
        return getFlatTimeOfWeek(System.currentTimeMillis());
    }

    /**
     * 2つの時間が日付的に同じ日であるか調べる。
     * @param target1 時間の指定1
     * @param target2 時間の指定2
     * @return true...同じ日 / false...違う日
     */
    public static boolean isSameDay(final long target1, final long target2) {
        // Compares local midnights, so two instants on the same local date match even when their
        // UTC dates differ.
        return getFlatTimeOfDay(target1) == getFlatTimeOfDay(target2);
    }

    /**
     * CalendarViewの月名の文字色を、内部フィールドをリフレクションで参照して変更する。
     *
     * @param view カレンダービュー
     * @param color 色
     */
    // CHECKSTYLE:OFF
    public static void setColorOfMonthNameOfCalendarView(final CalendarView view, final int color) {
        // The field path depends on the platform version; a field or class that cannot be found
        // ends in the catch, and the color is left as it was.
        try {
            Class<?> viewClass = view.getClass();
            // Before API 21 the month label is a field of CalendarView itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //android kitkat
                // mMonthNameTextViewを取得します
                Field field = viewClass.getDeclaredField("mMonthName");
                // privateフィールドを使うための設定です
                field.setAccessible(true);
                TextView monthNameText = (TextView) field.get(view);
                monthNameText.setTextColor(color);
            } else {
                // mDelegateのフィールドを取得します
                Field field2 = viewClass.getDeclaredField("mDelegate");
                // privateフィールドを使うための設定です
                field2.setAccessible(true);
                Object delegateObject = field2.get(view);

                // On API 21 the label belongs to a nested delegate class, which is found by its
                // simple name among CalendarView's declared classes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // android lollipop
                    Class<?> cls = null;
                    for (Class<?> subCls : viewClass.getDeclaredClasses()) {
                        if (subCls.getName().contains("LegacyCalendarViewDelegate")) {
                            cls = subCls;
                            break;
                        }
                    }

                    Object legacyObj = cls.cast(delegateObject);

                    Field field = cls.getDeclaredField("mMonthName");
                    // privateフィールドを使うための設定です
                    field.setAccessible(true);
                    TextView monthNameText = (TextView) field.get(legacyObj);
                    monthNameText.setTextColor(color);
                    return;
                }

                // android lollipop mr1
                Class<?> cls = Class.forName("android.widget.CalendarViewLegacyDelegate");

                if (cls.isInstance(delegateObject)) {
                    Object legacyObj = cls.cast(delegateObject);

                    Field field = cls.getDeclaredField("mMonthName");
                    // privateフィールドを使うための設定です
                    field.setAccessible(true);
                    TextView monthNameText = (TextView) field.get(legacyObj);
                    monthNameText.setTextColor(color);
                }
            }
        } catch (NoSuchFieldException | ClassCastException | IllegalArgumentException
                | IllegalAccessException | ClassNotFoundException e) {
            // 内部実装が異なる場合は色を変更しない
        }
    }
    // CHECKSTYLE:ON
}
