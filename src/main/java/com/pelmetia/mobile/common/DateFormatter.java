/*
 * Formats DateTime values with the JDK DateFormat styles of the default locale, and works out how
 * far ahead a date lies in the largest unit that fits. The unit names are read once from a string
 * array resource when the object is built. Both getInstance and from build a new object on every
 * call.
 */
package com.pelmetia.mobile.common;

import android.content.Context;

import com.melletix.pelmetia.k9.R;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;

import java.text.DateFormat;

/**
 * Formats dates for display in the device's locale, and tells a future date relative to now.
 */
public class DateFormatter {
    private final String[] units;

    private DateFormatter(Context context) {
        units = context.getResources().getStringArray(R.array.relative_date_units_entries);
    }

    public static DateFormatter getInstance(Context context) {
        return new DateFormatter(context);
    }

    public static DateFormatter from(Context context) {
        return getInstance(context);
    }

    /** Date and time. */
    public String format(DateTime dateTime) {
        // toDate drops the DateTime's own zone, so the text shows the time in the device's default
        // zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dateTime.toDate());
    }

    /** Date only. */
    public String formatDate(DateTime dateTime) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateTime.toDate());
    }

    /**
     * The largest unit (years down to minutes) of which at least one whole lies between now and the
     * date; a date in the past, or less than a minute away, is absolute.
     */
    public RelativeDateInfo getRelativeInfo(DateTime dateTime) {
        DateTime now = DateTime.now();
        // Each count is in whole units, truncated: 90 minutes ahead gives 90 minutes and 1 hour.
        // Past dates give counts of zero or less, which the >= 1 test never picks.
        int[] counts = {
                Minutes.minutesBetween(now, dateTime).getMinutes(),
                Hours.hoursBetween(now, dateTime).getHours(),
                Days.daysBetween(now, dateTime).getDays(),
                Weeks.weeksBetween(now, dateTime).getWeeks(),
                Months.monthsBetween(now, dateTime).getMonths(),
                Years.yearsBetween(now, dateTime).getYears(),
        };
        // units[i] is used as the name for counts[i], so the array must run from minutes to years.
        // Searching from the top returns the largest unit. Example: 10 days ahead gives counts
        // 14400, 240, 10, 1, 0, 0; years and months are skipped, and the result is 1 of units[3].
        // If the array is shorter, the larger units are never tried.
        for (int i = Math.min(counts.length, units.length) - 1; i >= 0; i--) {
            if (counts[i] >= 1) {
                return new RelativeDateInfo(false, units[i], counts[i]);
            }
        }
        // Reached when even the minute count is below 1.
        return new RelativeDateInfo(true, null, 0);
    }
}
