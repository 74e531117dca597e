/*
 * Date helpers: one returns a compact timestamp string for now, and the other reduces a Date to
 * whole seconds since the epoch.
 */
package cn.synoza.oos.migrateToOOS.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * Returns the current local time as a 14-character yyyyMMddHHmmss string, with English locale
     * symbols.
     */
    public static String getNow() {
        String date_str = "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(date_str, Locale.ENGLISH);
        return format.format(new Date());
    }

    /**
     * Formatting and reparsing through a pattern without milliseconds drops the sub-second part.
     * Keeping the first 10 digits then turns milliseconds into seconds; for example, 1234567890123
     * becomes 1234567890000 and then 1234567890. A parse failure returns 0.
     */
    public static long getTime(Date date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
            String dateStr = format.format(date);
            Date dateNew = format.parse(dateStr);

            // 截取前10位,即秒级时间戳
            long time = dateNew.getTime();
            String timeStr = String.valueOf(time);
            int subNum = timeStr.length() - 10;
            if (subNum <= 0) {
                return time;
            }
            return Long.parseLong(timeStr.substring(0, timeStr.length() - subNum));
        } catch (ParseException e) {
            return 0L;
        }
    }
}
