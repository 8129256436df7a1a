/*
 * Builds an in-memory tabular result: a schema of named, JDBC-typed columns and a list of rows
 * that store values by column name. Callers add columns through the chained withColumn methods,
 * then call newRow and chain withValue, which rejects names the schema lacks. Every row holds the
 * result's own schema object, so a column added later also becomes valid for rows created earlier.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SimpleResult {
    public final Schema schema;

    public static class Schema {
        public final List<Column> columns = new ArrayList<>();

        /**
         * Without an explicit type the column is recorded as Types.VARCHAR.
         */
        public Schema withColumn(String columnName) {
            columns.add(new Column(columnName, Types.VARCHAR));
            return this;
        }

        public Schema withColumn(String columnName, int columnType) {
            columns.add(new Column(columnName, columnType));
            return this;
        }

        /**
         * Returns a 1-based position as JDBC expects, or 0 when no column matches; with duplicate
         * names the first wins, e.g. columns a, b, a give findColumn("a") = 1.
         */
        public int findColumn(String columnName) {
            for (int i = 0, columnsSize = columns.size(); i < columnsSize; i++) {
                Column column = columns.get(i);
                if (Objects.equals(column.name, columnName)) {
                    return i + 1;
                }
            }
            return 0;
        }
    }

    public static class Column {
        public final String name;
        public final int type;

        public Column(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    public static class Row {
        public final Schema schema;
        public final Map<String, Object> values = new HashMap<>();

        public Row(Schema schema) {
            Preconditions.checkNotNull(schema, "schema");
            this.schema = schema;
        }

        public Row withValue(String column, Object value) {
            Preconditions.checkArgument(schema.findColumn(column) > 0, "Invalid column name: " + column);
            values.put(column, value);
            return this;
        }
    }

    public final List<Row> rows = new ArrayList<>();

    public SimpleResult() {
        this.schema = new Schema();
    }

    public SimpleResult(Schema schema) {
        this.schema = schema;
    }

    public Row newRow() {
        Row row = new Row(schema);
        rows.add(row);
        return row;
    }
}
