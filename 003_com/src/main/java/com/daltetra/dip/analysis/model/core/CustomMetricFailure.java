/*
 * Marks a custom metric result as failed and carries error text.
 */
package com.daltetra.dip.analysis.model.core;

public class CustomMetricFailure extends CustomMetricResult {
    public String error;

    public CustomMetricFailure() {
        this.didSucceed = false;
    }
}
