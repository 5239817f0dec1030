/*
 * Converts between the server's yyyy/MM/dd HH:mm:ss text and local forms, splits and joins
 * slash-separated dates, and compares H:mm times. The zone and format converters return unparsable
 * input unchanged rather than throwing.
 */
package com.yw.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateConversion {
    private static final String SERVER_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static String getToday() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /**
     * Splits on / and parses each part: "7/8/9" gives {7, 8, 9}. Any part that is not an integer,
     * including an empty string, gives an empty array.
     */
    public static int[] parseDate(String date) {
        String[] str = date.split("/");
        int[] result = new int[str.length];
        try {
            for (int i = 0; i < str.length; i++) {
                result[i] = Integer.parseInt(str[i].trim());
            }
        } catch (NumberFormatException e) {
            return new int[0];
        }
        return result;
    }

    public static String formatDate(int year, int month, int day) {
        // No zero padding: (7, 8, 9) gives "7/8/9", which parseDate reads back.
        return year + "/" + month + "/" + day;
    }

    /**
     * True when endTime is at or before startTime in minutes of the day: "08:30" against "22:00"
     * is 510 <= 1320, so true.
     */
    public static boolean timeComparison(String endTime, String startTime) {
        return toMinutes(endTime) <= toMinutes(startTime);
    }

    private static int toMinutes(String time) {
        // Expects H:mm and ignores any further part such as seconds; a missing colon or a
        // non-digit part throws.
        String[] str = time.split(":");
        return Integer.parseInt(str[0].trim()) * 60 + Integer.parseInt(str[1].trim());
    }

    public static String converToUTCTime(String localTime) {
        return convert(localTime, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    public static String converTime(String utcTime) {
        return convert(utcTime, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    /**
     * Parses in the from zone and formats in the to zone: 23:30:00 in UTC, read on a device at
     * UTC+8, becomes 07:30:00 on the next day.
     */
    private static String convert(String time, TimeZone from, TimeZone to) {
        SimpleDateFormat in = new SimpleDateFormat(SERVER_FORMAT);
        in.setTimeZone(from);
        SimpleDateFormat out = new SimpleDateFormat(SERVER_FORMAT);
        out.setTimeZone(to);
        try {
            return out.format(in.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    public static String TimeChange(String time, String format) {
        // Parses in the default zone and only reformats, with no zone shift; a null or empty
        // format means yyyy-MM-dd HH:mm.
        SimpleDateFormat out = new SimpleDateFormat(TextUtils.isEmpty(format) ? "yyyy-MM-dd HH:mm" : format);
        try {
            return out.format(new SimpleDateFormat(SERVER_FORMAT).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
