package com.pelradex.idea.silencelaunch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具<br/>
 * 形如"H:mm"的时间与其毫秒值都按当前时区换算，所以互相转换的结果与时区无关
 */
public class TimeUtil {

    /**
     * 一天的毫秒数
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * 获取当前时间
     *
     * @return 当前时间的毫秒值
     */
    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    /**
     * 获取当前时间的字符串
     *
     * @param second 是否带秒
     * @return 样式为 HH:mm 或 HH:mm:ss
     */
    public static String getNowTimeString(boolean second) {
        return format(second ? "HH:mm:ss" : "HH:mm", getNowTime());
    }

    /**
     * 获取当前日期
     *
     * @param sep 年月日之间的分隔符
     * @return 例如分隔符为"/"时，样式为 yyyy/MM/dd
     */
    public static String getDate(String sep) {
        return format("yyyy'" + sep + "'MM'" + sep + "'dd", getNowTime());
    }

    /**
     * 获取今天是星期几
     *
     * @return 1为星期一……7为星期日
     */
    public static int getThisWeek() {
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar starts the week on Sunday (1), so Sunday becomes 7 and the rest shift down by one.
        return week == Calendar.SUNDAY ? 7 : week - 1;
    }

    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return 0-23
     */
    public static int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    /**
     * @return 1-12
     */
    public static int getMon() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 将时间字符串转为毫秒值
     *
     * @param time 样式为 H:mm
     * @return 当前时区下1970年1月1日该时刻的毫秒值，无法解析时返回0
     */
    public static long getTimeLong(String time) {
        try {
            return new SimpleDateFormat("H:mm", Locale.US).parse(time.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * 将毫秒值转为当前时区下的时间字符串
     *
     * @param time 毫秒值
     * @return 样式为 HH:mm
     */
    public static String getTimeString(long time) {
        return format("HH:mm", time);
    }

    /**
     * 计算从一个时刻到另一个时刻经过的时长，另一个时刻更早时算到第二天
     *
     * @param start 开始时刻，由{@link #getTimeLong(String)}获得
     * @param end   结束时刻，由{@link #getTimeLong(String)}获得
     * @return 时长，可由{@link #getTimeString(long)}转为 HH:mm
     */
    public static long differenceTime(long start, long end) {
        long span = ((end - start) % DAY + DAY) % DAY;
        // The span is added to local midnight so getTimeString shows it as hours and minutes in
        // any time zone.
        return getTimeLong("0:00") + span;
    }

    /**
     * 判断某一时刻是否在时间段内，结束时刻更早时时间段跨过午夜
     *
     * @param now   要判断的时刻，样式为 H:mm
     * @param start 开始时刻，样式为 H:mm
     * @param end   结束时刻，样式为 H:mm
     * @return 是否在时间段内，包含两端
     */
    public static boolean betweenTime(String now, String start, String end) {
        long n = getTimeLong(now);
        long s = getTimeLong(start);
        long e = getTimeLong(end);
        if (s <= e) {
            return n >= s && n <= e;
        }
        // For example, 22:00 to 4:00 holds 23:30 and 1:00 but not 12:00.
        return n >= s || n <= e;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }
}
