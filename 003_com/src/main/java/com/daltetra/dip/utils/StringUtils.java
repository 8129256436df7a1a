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
}
