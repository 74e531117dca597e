package common.time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String toYYYY_MM_dd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
