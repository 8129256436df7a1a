package com.daltetra.dip.io;

import java.util.stream.IntStream;

/**
 * The range of ports, both ends included, that processes may listen on when the range limitation
 * is enabled.
 */
public class PortRangeParams {
    public boolean enabled = false;
    public int start;
    public int end;
    /** Whether Spark driver and block manager ports are set from the range. */
    public boolean autoSparkConfig;

    public boolean isValid() {
        return start > 0 && start <= end && end <= 65535;
    }

    public int[] getRange() {
        return IntStream.rangeClosed(start, end).toArray();
    }
}
