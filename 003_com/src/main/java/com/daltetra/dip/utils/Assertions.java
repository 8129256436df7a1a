package com.daltetra.dip.utils;

/**
 * Checks of what the code assumes, failing with a clear message.
 */
public class Assertions {

    public static void assertInstanceof(Object o, Class<?> clazz) {
        if (!clazz.isInstance(o)) {
            throw new IllegalStateException("Expected an instance of " + clazz.getName() + ", got " + (o == null ? "null" : o.getClass().getName()));
        }
    }
}
