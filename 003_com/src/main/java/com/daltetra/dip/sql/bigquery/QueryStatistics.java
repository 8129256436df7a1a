/*
 * Holds the schema reported with query statistics, printed as JSON through Gson.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class QueryStatistics {
    public Schema schema;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
