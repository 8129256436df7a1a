/*
 * Pool defaults: floor 1, cruise 8, ceiling 16, queue 16, timeout 10000.
 */
package com.daltetra.lambda.model.serverconfig;

public class EndpointPoolConfig {
    public int ceil = 16;
    public int floor = 1;
    public int cruise = 8;
    public int queue = 16;
    public int timeout = 10000;
}
