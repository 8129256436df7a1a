package com.daltetra.dip.utils;

/**
 * Building of readable messages.
 */
public class PrettyString {

    /** The items joined by spaces */
    public static String scat(Object... items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** The value between single quotes */
    public static String pquoted(Object value) {
        return "'" + value + "'";
    }

    public static String eol() {
        return System.lineSeparator();
    }
}
