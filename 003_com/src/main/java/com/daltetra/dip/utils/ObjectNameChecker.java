/*
 * Checks and rewrites object names against one pattern, which matches any character other than a
 * Unicode letter, a Unicode digit, '_' or '-'.
 */
package com.daltetra.dip.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper to manage objects names
 */
public final class ObjectNameChecker {
    
    private ObjectNameChecker() {}
    
    /* the allowed characters are letters, digits, '_' and '-' */
    private static final Pattern UNAUTHORIZED_CHARACTERS_PATTERN = Pattern.compile("[^\\p{L}\\p{N}_-]");
    
    public static boolean hasUnauthorizedCharacters(String name) {
        return ObjectNameChecker.UNAUTHORIZED_CHARACTERS_PATTERN.matcher(name).find();
    }

    public static String replaceUnauthorizedCharacters(String name, char replacement) {
        // quoteReplacement keeps a replacement such as '$' literal. Each disallowed character
        // becomes one replacement character, so "a b.c" with '_' becomes "a_b_c".
        return ObjectNameChecker.UNAUTHORIZED_CHARACTERS_PATTERN.matcher(name).replaceAll(Matcher.quoteReplacement(String.valueOf(replacement)));
    }
}
