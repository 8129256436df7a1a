package com.daltetra.dip.utils;

/**
 * The commons-lang StringUtils, with a few comparisons where a blank string stands for "unset".
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static String nullIfBlank(String s) {
        return isBlank(s) ? null : s;
    }

    /** True if both are blank, or if they are equal */
    public static boolean equalsOrBothBlank(String a, String b) {
        return (isBlank(a) && isBlank(b)) || equals(a, b);
    }

    /** True if the first is blank, or if they are equal */
    public static boolean equalsOrLeftBlank(String a, String b) {
        return isBlank(a) || equals(a, b);
    }

    /** Length of the value's text form, 0 for null: a size estimate for character budgets */
    public static int countCharsOf(Object value) {
        return value == null ? 0 : String.valueOf(value).length();
    }

    public static int countChar(String s, char c) {
        if (s == null) {
            return 0;
        }
        int ret = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                ret++;
            }
        }
        return ret;
    }

    /** True if the charset name designates UTF-8 ("UTF-8", "utf8", ...) */
    public static boolean isUtf8(String charset) {
        return charset != null && charset.replace("-", "").replace("_", "").equalsIgnoreCase("utf8");
    }

    /** True if the charset name designates UTF-16, of either byte order */
    public static boolean isUtf16(String charset) {
        return charset != null && charset.replace("-", "").replace("_", "").toLowerCase().startsWith("utf16");
    }

    /**
     * Splits s on the separator into out, which is cleared first (so that it can be reused from one
     * call to the next). Empty chunks are only kept if keepEmpty.
     */
    public static void split(String s, char separator, boolean keepEmpty, java.util.List<String> out) {
        out.clear();
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            String chunk = end < 0 ? s.substring(start) : s.substring(start, end);
            if (keepEmpty || !chunk.isEmpty()) {
                out.add(chunk);
            }
            if (end < 0) {
                return;
            }
            start = end + 1;
        }
    }
}
