/*
 * Carries one metric value with its time; value is a boxed Double, so a datapoint can have no
 * value.
 */
package com.daltetra.dss_gh.api.models.metrics;

/**
 * One value of a metric at a time, in epoch milliseconds.
 */
public class DSSMetricDatapoint {
    public long timestamp;
    public Double value;

    /**
     * Fills the public fields directly on a new instance, without checking either argument.
     */
    public static DSSMetricDatapoint build(long timestamp, Double value) {
        DSSMetricDatapoint datapoint = new DSSMetricDatapoint();
        datapoint.timestamp = timestamp;
        datapoint.value = value;
        return datapoint;
    }

    @Override
    public String toString() {
        return "DSSMetricDatapoint{" +
                "timestamp=" + timestamp +
                ", value=" + value +
                '}';
    }
}
