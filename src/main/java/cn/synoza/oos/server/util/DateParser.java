/*
 * Parses yyyy-MM-dd strings with one shared SimpleDateFormat, into a single Date or into the
 * ordered set of every day string from a begin date to an end date. Each use locks that formatter,
 * because SimpleDateFormat keeps mutable parse state and is shared by every caller.
 */
package cn.synoza.oos.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;

public class DateParser {
    
    private static final SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.ENGLISH);

    public static Set<String> parseDate(String dateBegin, String dateEnd)
            throws ParseException {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        Date from = null;
        Date end = null;
        synchronized (format) {
            from = format.parse(dateBegin);
            end = format.parse(dateEnd);
            // The end date is included: a begin one day before the end yields two entries, and a
            // begin after the end yields an empty set.
            while(!from.after(end)){
                set.add(format.format(from));
                from = DateUtils.addDays(from, 1);
            }
        }
        return set;
    }

    public static Date parseDate(String date) throws ParseException {
        
        synchronized (format) {
             return format.parse(date);
        }
    }
}
