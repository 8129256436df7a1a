/*
 * Gives the base range rule, for each column, the id of its STDDEV statistic, e.g.
 * "col_stats:STDDEV:price".
 */
package com.daltetra.dip.dataquality.rules;

public class ColumnStdDevInRangeRule extends AbstractColumnsInRangeRule {
    public static final String TYPE = "ColumnStdDevInRangeRule";

    public String getMetricsIdForOneColumn(String column) {
        return "col_stats:STDDEV:" + column;
    }
}
