// Stand-in for the unavailable com.evintia library, written from its callers in this project.
package com.evintia.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formatting and parsing with SimpleDateFormat patterns.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * @return date formatted with pattern in the default time zone
     */
    public static String getStringDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @return date formatted with pattern in the time zone tz
     */
    public static String getStringDate(String pattern, Date date, TimeZone tz) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(tz);
        return format.format(date);
    }

    /**
     * @return value parsed with pattern in the default time zone
     */
    public static Date getDate(String pattern, String value) throws ParseException {
        return new SimpleDateFormat(pattern).parse(value);
    }
}
