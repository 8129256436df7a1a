package com.daltetra.hproxy.client;

/**
 * Has no members. The private constructor prevents instances.
 */
public class HProxyRunnerUtils {
    private HProxyRunnerUtils() {
        // disable empty constructor
    }
}
