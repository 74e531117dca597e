/*
 * Formats Dates as text. Each call builds its own SimpleDateFormat, because instances keep state
 * while formatting.
 */
package common.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static String toYYYY_MM_dd(Date date) {
        // Uses the JVM's default time zone, so the printed day depends on the machine.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The RFC 1123 form HTTP dates use, in GMT: "Tue, 01 Jan 2030 00:00:00 GMT". */
    public static String toGMTFormat(Date date) {
        // Locale.US keeps day and month names in English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
