/*
 * Non-instantiable holder for the marker lines written before and after the kernel port.
 */
package com.daltetra.hproxy.client;

public class HProxyRunnerUtils {
    public static final String LINE_PRECEDING_PORT = "HProxy kernel port >>>>";
    public static final String LINE_FOLLOWING_PORT = "HProxy kernel port <<<<";

    private HProxyRunnerUtils() {}
}
