/*
 * Checks that the dataset's column count lies within the configured range.
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnCountInRangeRule extends AbstractInRangeRule {
    public static final String TYPE = "ColumnCountInRangeRule";

    @Override
    public String getMetricId() {
        return "basic:COUNT_COLUMNS";
    }
}
