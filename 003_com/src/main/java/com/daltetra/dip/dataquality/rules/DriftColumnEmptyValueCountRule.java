/*
 * Column drift rule whose per-column metric id is built as, for example, col_stats:COUNT_NULL:city
 * for column city.
 */
package com.daltetra.dip.dataquality.rules;

public class DriftColumnEmptyValueCountRule extends AbstractColumnDriftRule {

    public static final String TYPE = "DriftColumnEmptyValueCountRule";

    @Override
    protected String getMetricIdForOneColumn(String column) {
        return "col_stats:COUNT_NULL:" + column;
    }
}
