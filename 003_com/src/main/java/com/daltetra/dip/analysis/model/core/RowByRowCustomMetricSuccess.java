/*
 * Successful custom metric result carrying one numeric value per row.
 */
package com.daltetra.dip.analysis.model.core;

public class RowByRowCustomMetricSuccess extends CustomMetricSuccess {
    public Double[] rowByRowValues;
    public RowByRowCustomMetricSuccess() {
        didSucceed = true;
    }
}
