package com.daltetra.scoring.util;

import java.nio.charset.StandardCharsets;

/**
 * Escapes names, such as partition ids, into file names: kept characters stay, every other byte of
 * the UTF-8 form becomes "%XX"; unescape reverses it.
 */
public class StringUtils {

    /** Keeps ASCII letters and digits. */
    public static final String KEEP_ALPHANUM = "";
    /** Keeps ASCII letters, digits and dashes. */
    public static final String KEEP_ALPHANUM_DASHES = "-";

    private StringUtils() {
    }

    public static String escape(String s) {
        return escape(s, KEEP_ALPHANUM);
    }

    /**
     * @param keep the characters kept beside ASCII letters and digits, one of the KEEP_ constants
     */
    public static String escape(String s, String keep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && keep.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    public static String unescape(String s) {
        byte[] out = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                out[n++] = (byte) c;
            }
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }
}
