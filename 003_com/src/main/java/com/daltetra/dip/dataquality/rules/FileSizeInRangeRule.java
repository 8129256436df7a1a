/*
 * In-range rule applied to the fixed metric id basic:SIZE.
 */
package com.daltetra.dip.dataquality.rules;

public class FileSizeInRangeRule extends AbstractInRangeRule {

    public static final String TYPE = "FileSizeInRangeRule";

    @Override
    public String getMetricId() {
        return "basic:SIZE";
    }
}
