package cn.synoza.common.utils;

import com.amazonaws.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class ServiceUtils {

    /**
     * Parses an ISO 8601 date such as 2024-01-01T00:00:00.000Z or 2024-01-01T08:00:00+08:00.
     * Empty, missing or malformed text throws ParseException.
     */
    public static Date parseIso8601Date(String dateString) throws ParseException {
        try {
            return DateUtils.parseISO8601Date(dateString);
        } catch (RuntimeException e) {
            throw new ParseException("Invalid ISO 8601 date: " + dateString, 0);
        }
    }

    /** In the form parseIso8601Date reads: 2024-01-01T00:00:00.000Z. */
    public static String formatIso8601Date(Date date) {
        return DateUtils.formatISO8601Date(date);
    }
}
