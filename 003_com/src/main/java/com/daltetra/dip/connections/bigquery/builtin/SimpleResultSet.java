/*
 * Exposes a SimpleResult through the JDBC ResultSet interface as a forward-only cursor. next moves
 * an iterator over the result's rows into currentRow, and the getters read through get, which maps
 * a 1-based column index to its schema column name and looks that name up in the current row's
 * values.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

public class SimpleResultSet extends AbstractResultSet {
    private final SimpleResult.Schema schema;
    private final Iterator<SimpleResult.Row> rows;
    private SimpleResult.Row currentRow;

    public SimpleResultSet(SimpleResult data) {
        super(null);
        this.schema = data.schema;
        this.rows = data.rows.iterator();
    }

    @Override
    public boolean next() {
        if (rows.hasNext()) {
            currentRow = rows.next();
            return true;
        } else {
            // Clearing the row after the last one makes later reads fail in get instead of
            // returning stale values.
            currentRow = null;
            return false;
        }
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return new SimpleResultSetMetaData(schema);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        int column = schema.findColumn(columnLabel);
        if (column <= 0) throw new SQLException("Invalid column label: " + columnLabel);
        return column;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = get(columnIndex);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Object value = get(columnIndex);
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            // Other types are parsed from their string form, so a Long 7 yields 7, a missing value
            // yields 0, and non-numeric text throws NumberFormatException.
            return value == null ? 0 : Integer.parseInt(String.valueOf(value));
        }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        Object value = get(columnIndex);
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            return value == null ? 0 : Long.parseLong(String.valueOf(value));
        }
    }

    public Object get(int columnIndex) throws SQLException {
        if (currentRow == null) throw new SQLException("Invalid row");
        // An index outside 1 to the column count is not checked and surfaces from List.get as
        // IndexOutOfBoundsException; a column the row never set reads as null.
        SimpleResult.Column column = schema.columns.get(columnIndex - 1);
        return currentRow.values.get(column.name);
    }
}
