/*
 * Short listing form of a table: id, reference, friendly name, type and its time or range
 * partitioning, printed as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class TableSummary {
    public String id;
    public TableReference tableReference;
    public String friendlyName;
    public String type;
    public TimePartitioning timePartitioning;
    public RangePartitioning rangePartitioning;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
