package cn.synoza.common.utils;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class TimeFormatUtils {
    /** A time as "yyyy-MM-dd HH:mm:ss", in this machine's time zone. */
    public static String toyyyymmddhhmmss(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The time zone of the billing periods (Beijing time). */
    public static final ZoneId ASIA_SHANGHAI = ZoneId.of("Asia/Shanghai");
}
