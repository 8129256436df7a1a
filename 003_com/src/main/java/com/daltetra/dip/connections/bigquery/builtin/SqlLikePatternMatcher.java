/*
 * Tests a string against a SQL LIKE pattern by translating the pattern into an anchored Java
 * regular expression.
 */
package com.daltetra.dip.connections.bigquery.builtin;

public class SqlLikePatternMatcher {
    private static final char[] META_CHARACTERS = "<([{\\^-=$!|]})?*+.>".toCharArray();

    public static boolean matches(String str, String pattern) {
        // A lone % matches anything, so building a regex is skipped.
        if ("%".equals(pattern)) return true;

        StringBuilder regexpStr = new StringBuilder();
        regexpStr.append("^");
        // % becomes .*, _ becomes ., and regex metacharacters are backslash-escaped; e.g. a_b%
        // turns into ^a.b.*$ and 1.5 into ^1\.5$.
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%') {
                regexpStr.append(".*");
            } else if (c == '_') {
                regexpStr.append(".");
            } else {
                if (isMetaCharacter(c)) {
                    regexpStr.append("\\");
                }
                regexpStr.append(c);
            }
        }
        regexpStr.append("$");
        return str.matches(regexpStr.toString());
    }

    private static boolean isMetaCharacter(char c) {
        for (char metaCharacter : META_CHARACTERS) {
            if (c == metaCharacter) return true;
        }
        return false;
    }
}
