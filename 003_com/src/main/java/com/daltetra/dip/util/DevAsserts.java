package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

/**
 * Checks of the code's own assumptions. A failed check throws when Java assertions are enabled
 * (development runs, tests), and is only logged otherwise.
 */
public class DevAsserts {
    private static final boolean ENABLED = DevAsserts.class.desiredAssertionStatus();

    private DevAsserts() {
    }

    public static void assertTrue(boolean condition, String message) {
        if (condition) {
            return;
        }
        if (ENABLED) {
            throw new IllegalStateException(message);
        }
        logger.warn("Assertion failed: " + message);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.devasserts");
}
