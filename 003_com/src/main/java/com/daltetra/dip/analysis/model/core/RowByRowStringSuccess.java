/*
 * Successful custom metric result carrying one string value per row.
 */
package com.daltetra.dip.analysis.model.core;

public class RowByRowStringSuccess extends CustomMetricSuccess {
    public String[] rowByRowStringValues;
    public RowByRowStringSuccess() {
        didSucceed = true;
    }
}
