/*
 * Single-metric drift rule that always tracks the fixed metric id basic:COUNT_COLUMNS.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnCountRule extends AbstractSingleMetricDriftRule {

    public static final String TYPE = "DriftColumnCountRule";

    @Override
    public String getMetricId() {
        return "basic:COUNT_COLUMNS";
    }
}
