/*
 * Column drift rule whose per-column metric id is built as, for example,
 * col_stats:COUNT_UNIQUE:city for column city.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnUniqueValueCountRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnUniqueValueCountRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:COUNT_UNIQUE:" + column;
    }
}
