/*
 * Marks a custom metric result as succeeded and holds the values and valuesstd arrays.
 */
package com.daltetra.dip.analysis.model.core;

public class MultiCutCustomMetricSuccess extends CustomMetricResult {
    public double[] values;
    public double[] valuesstd;

    public MultiCutCustomMetricSuccess() {
        this.didSucceed = true;
    }
}
