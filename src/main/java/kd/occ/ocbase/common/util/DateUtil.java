/*
 * Clamps a date to the first or the last millisecond of its calendar day. Both methods use one
 * helper that copies the date into a Calendar and overwrites the four time fields.
 */
package kd.occ.ocbase.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /** 当天 00:00:00.000 */
    public static Date getDayFirst(Date date) {
        return atTime(date, 0, 0, 0, 0);
    }

    /** 当天 23:59:59.999 */
    public static Date getDayLast(Date date) {
        return atTime(date, 23, 59, 59, 999);
    }

    private static Date atTime(Date date, int hour, int minute, int second, int millisecond) {
        // Calendar.getInstance uses the JVM's default time zone, so the day boundaries follow the
        // server's zone rather than a fixed one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }
}
