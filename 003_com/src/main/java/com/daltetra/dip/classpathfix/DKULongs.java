package com.daltetra.dip.classpathfix;

import com.google.common.primitives.Longs;

/**
 * Parsing of longs, going through Guava.
 */
public class DKULongs {
    /**
     * The long written in decimal in the string, or null when it is not one (or is null).
     */
    public static Long tryParse(String s) {
        return s == null ? null : Longs.tryParse(s);
    }
}
