package cn.synoza.oos.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
}
