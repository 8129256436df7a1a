/*
 * Holds one query parameter as an immutable pair of its text value and its BigQuery standard SQL
 * type.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.StandardSQLTypeName;

public class QueryParameter {
    public final String value;
    public final StandardSQLTypeName type;

    public QueryParameter(String value, StandardSQLTypeName type) {
        this.value = value;
        this.type = type;
    }
}
