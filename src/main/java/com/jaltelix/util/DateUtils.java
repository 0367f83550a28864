package com.jaltelix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates sent by the server are UTC texts "yyyy-MM-dd HH:mm:ss"; they are shown in local time.
 */
public class DateUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static Date parseUtc(String utc) throws ParseException {
        // A new format per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
        // digits and month names independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(utc);
    }

    /**
     * Local time only ("3:05 PM") for today's dates, date and time otherwise ("Mar 4, 2021 3:05
     * PM"). A text that cannot be parsed is returned as it is.
     */
    public static String utcToLocalDate(String utc, boolean isToday) {
        try {
            Date date = parseUtc(utc);
            String pattern = isToday ? "h:mm a" : "MMM d, yyyy h:mm a";
            // The formatter uses the device time zone. For example, "2021-03-04 15:05:00" shows as
            // "Mar 4, 2021 4:05 PM" at UTC+1.
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (Exception e) {
            // A null input also ends up here and comes back as null.
            return utc;
        }
    }

    /**
     * True when the UTC date falls on the current local day.
     */
    public static boolean isToday(String utc) {
        try {
            Calendar date = Calendar.getInstance();
            date.setTime(parseUtc(utc));
            Calendar now = Calendar.getInstance();
            // Both calendars use the device time zone, so "today" is the local day.
            return date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
            // A text that cannot be parsed is never today.
            return false;
        }
    }
}
