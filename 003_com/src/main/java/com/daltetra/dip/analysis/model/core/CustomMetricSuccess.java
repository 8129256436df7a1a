/*
 * Holds a successful custom metric result as a single value with its standard deviation and the
 * worst value seen on a fold.
 */
package com.daltetra.dip.analysis.model.core;

public class CustomMetricSuccess extends CustomMetricResult {
    public Double value;
    public Double valuestd;
    public Double worstValue; // worst value on a fold

    /**
     * Sets didSucceed to true so new instances count as successes without being set by hand.
     */
    public CustomMetricSuccess() {
        this.didSucceed = true;
    }
}
