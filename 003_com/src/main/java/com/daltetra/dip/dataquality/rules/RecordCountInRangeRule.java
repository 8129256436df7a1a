/*
 * In-range rule applied to the fixed metric id records:COUNT_RECORDS.
 */
package com.daltetra.dip.dataquality.rules;

public class RecordCountInRangeRule extends AbstractInRangeRule {

    public static final String TYPE = "RecordCountInRangeRule";

    @Override
    public String getMetricId() {
        return "records:COUNT_RECORDS";
    }
}
