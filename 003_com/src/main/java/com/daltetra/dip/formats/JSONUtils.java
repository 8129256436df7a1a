package com.daltetra.dip.formats;

/**
 * Writes strings as the content of JSON string literals, for the formats that build JSON text by
 * hand. The enclosing quotes are left to the caller.
 */
public class JSONUtils {
    private JSONUtils() {}

    /**
     * Appends s to sb with the characters that JSON requires escaped: the quote, the backslash and
     * the control characters below 0x20.
     */
    public static void escapeJSONString(String s, StringBuilder sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
    }

    public static String escapeJSONString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        escapeJSONString(s, sb);
        return sb.toString();
    }
}
