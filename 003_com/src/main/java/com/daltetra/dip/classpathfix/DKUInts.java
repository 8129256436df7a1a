package com.daltetra.dip.classpathfix;

import com.google.common.primitives.Ints;

import java.util.Collection;

/**
 * Parsing and helpers for ints, going through Guava.
 */
public class DKUInts {
    /**
     * The int written in decimal in the string, or null when it is not one (or is null).
     */
    public static Integer tryParse(String s) {
        return s == null ? null : Ints.tryParse(s);
    }

    public static int[] toArray(Collection<? extends Number> collection) {
        return Ints.toArray(collection);
    }
}
