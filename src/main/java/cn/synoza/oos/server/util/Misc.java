package cn.synoza.oos.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Day dates in the yyyy-MM-dd form the billing tables use. */
public class Misc {
    public static String formatyyyymmdd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date formatyyyymmdd(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        return format.parse(date);
    }

    /** A time as "yyyy-MM-dd HH:mm:ss". */
    public static String formatyyyymmddhhmmss(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A time in ms as ISO 8601 in UTC, as "2017-11-11T00:00:00.000Z". */
    public static String formatIso8601time(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
