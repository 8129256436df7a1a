package com.daltetra.dip.utils;

import java.util.regex.Pattern;

/**
 * Checks of the values written into the nginx configuration.
 */
public class NginxUtils {
    /** Whitespace, control characters and what nginx reads as syntax (blocks, ends, quotes, variables, comments) */
    private static final Pattern UNSAFE = Pattern.compile("[\\s\\p{Cntrl};{}\"'\\\\$#]");

    /** The value, if it can be written as is in an nginx configuration; throws otherwise */
    public static String ensureSafe(String value) {
        if (value == null || UNSAFE.matcher(value).find()) {
            throw ErrorContext.iaef("Unsafe value for the nginx configuration: %s", value);
        }
        return value;
    }
}
