package com.daltetra.dip.classpathfix;

import com.google.common.primitives.Doubles;

import java.util.regex.Pattern;

/**
 * Parsing and helpers for doubles, going through Guava.
 */
public class DKUDoubles {
    /**
     * The text of a Java double: decimal or hexadecimal, with optional sign, exponent and type
     * suffix, or NaN and Infinity.
     */
    public static final Pattern FLOATING_POINT_PATTERN = Pattern.compile(
            "[+-]?(?:NaN|Infinity"
            + "|(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?[fFdD]?"
            + "|0[xX](?:[0-9a-fA-F]+\\.?[0-9a-fA-F]*|\\.[0-9a-fA-F]+)[pP][+-]?\\d+[fFdD]?)");

    /**
     * The double written in the string, or null when it is not one (or is null).
     */
    public static Double tryParse(String s) {
        return s == null ? null : Doubles.tryParse(s);
    }

    public static boolean isWellFormattedDouble(String s) {
        return tryParse(s) != null;
    }

    public static double min(double... values) {
        return Doubles.min(values);
    }

    public static double max(double... values) {
        return Doubles.max(values);
    }
}
