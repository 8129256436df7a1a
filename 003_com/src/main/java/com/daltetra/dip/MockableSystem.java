package com.daltetra.dip;

/**
 * Reads the process environment through one place, so that the code which reads it at startup
 * can be pointed elsewhere without touching the calls.
 */
public class MockableSystem {
    public static String getenv(String name) {
        return System.getenv(name);
    }
}
