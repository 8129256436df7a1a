/*
 * Single-metric drift rule fixed to the metric id records:COUNT_RECORDS.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftRecordCountRule extends AbstractSingleMetricDriftRule {

    public static final String TYPE = "DriftRecordCountRule";

    @Override
    public String getMetricId() {
        return "records:COUNT_RECORDS";
    }
}
