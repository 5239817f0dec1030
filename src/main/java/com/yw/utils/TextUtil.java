/*
 * Cuts text to max characters plus "..."; null gives an empty string.
 */
package com.yw.utils;

public class TextUtil {
    public static String MaxTextLengthChange(int max, String text) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, max) + "...";
    }
}
