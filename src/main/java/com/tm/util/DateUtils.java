package com.tm.util;

import android.annotation.SuppressLint;

import com.tm.netstate.SystemStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helper class which provides additional date and time related functionality.
 *
 */
public class DateUtils {

    /**
     * Extract the day of the year from a timestamp.
     * @param timestamp day identifier to convert
     * @return day of the year
     */
    public static int getDayOfYear(long timestamp) {
        // Uses the default time zone, as do the other Calendar-based methods here.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Get the hour of the day in 24h format.
     * @param timestamp timestamp to convert
     * @return hour of the day in 24h format
     */
    public static int getHourOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Start of the local day the given number of days before now.
     * @param daysAgo number of days to go back
     * @return epoch milliseconds of that day's midnight
     */
    public static long getStartOfDaysAgo(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SystemStats.getCurrentTimeMillis());
        // Calendar.add crosses month and year boundaries. daysAgo 0 gives today's midnight, and a
        // negative value goes forward.
        calendar.add(Calendar.DAY_OF_YEAR, -1 * daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Get the beginning of the given UTC timestamp's day (in default timezone).
     *
     * @param timestamp UTC epoch milliseconds timestamp
     * @return UTC epoch milliseconds timestamp in <strong>UTC time</strong>
     */
    public static long startOfDay(long timestamp) {
        final TimeZone tz = TimeZone.getDefault();
        // The offset valid at this instant, including daylight saving time.
        final long offsetMillis = tz.getOffset(timestamp);
        final long millisPerDay = 24 * 60 * 60 * 1000;
        long time = timestamp + offsetMillis;
        // Shifts to local time, cuts to a whole day and shifts back. At UTC+2, 23:00 UTC is 01:00
        // local the next day, so the result is 22:00 UTC on the same UTC date.
        time -= (time % millisPerDay);
        return time - offsetMillis;
    }

    /**
     * Get the end of the given UTC timestamp's day (in default timezone).
     *
     * @param timestamp UTC epoch milliseconds timestamp
     * @return UTC epoch milliseconds timestamp in <strong>UTC time</strong>
     */
    public static long endOfDay(long timestamp) {
        final long millisPerDay = 24 * 60 * 60 * 1000;
        // The last millisecond of the day: start plus 86,399,999.
        return startOfDay(timestamp) + millisPerDay - 1;
    }

    public static String formatDate(Date time) {
        return time == null ? "null" : formatTimeWithOffset(time.getTime());
    }

    /*
     * Returns the time and the time zone offset as a string of the format "time#offset",
     * both written in Hex.
     */
    public static String formatTimeWithOffset(long time) {
        int timeZoneOffset = TimeZone.getDefault().getOffset(time);
        // The offset is in milliseconds. +1 h gives "36ee80", and -1 h gives the two's-complement
        // "ffc91180".
        return Long.toHexString(time) + "#" + Integer.toHexString(timeZoneOffset);
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(long utcTimestamp) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The output is in
        // the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date(utcTimestamp));
    }

    public static long startOfHour(long time) {
        final long millisPerHour = 60 * 60 * 1000;
        // Cuts to whole hours since the epoch in UTC. In zones with a half-hour offset this is not
        // the start of the local hour.
        return time - (time % millisPerHour);
    }

    /**
     * Time passed since last event.
     */
    public static long getElapsedSince(long then) {
        return calculateElapsed(SystemStats.getCurrentTimeMillis(), SystemStats.getElapsedRealtime(), then);
    }

    public static long calculateElapsed(long now, long lastEvent, long then) {
        // Returns |now - lastEvent + then / 1,000,000|. now=10,000, lastEvent=4,000,
        // then=2,000,000,000 gives |6,000 + 2,000| = 8,000. The division truncates.
        long sinceB = now - lastEvent;
        return Math.abs(sinceB + (then / 1000000));
    }
}
