/*
 * Describes the columns of a SimpleResult schema to JDBC callers, answering only with each
 * column's name and JDBC type code. Every per-column getter goes through getColumn, which turns
 * the 1-based JDBC index into a list position and rejects indexes outside 1 to the column count.
 * Nullability is always reported as unknown, and every other metadata call throws
 * SQLFeatureNotSupportedException.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Column names and JDBC types of a SimpleResult. Column indexes are 1-based.
 */
public class SimpleResultSetMetaData implements ResultSetMetaData {
    /**
     * The schema whose column list answers every call; the reference is kept, not a copy.
     */
    private final SimpleResult.Schema schema;

    public SimpleResultSetMetaData(SimpleResult.Schema schema) {
        this.schema = schema;
    }

    private SimpleResult.Column getColumn(int column) throws SQLException {
        // With three columns, indexes 1 to 3 map to list positions 0 to 2, while 0 or 4 throw
        // SQLException rather than an IndexOutOfBoundsException.
        if (column < 1 || column > schema.columns.size()) {
            throw new SQLException("Invalid column index: " + column);
        }
        return schema.columns.get(column - 1);
    }

    @Override
    public int getColumnCount() {
        // Zero for a schema without columns, in which case every index is rejected by getColumn.
        return schema.columns.size();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return getColumn(column).name;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // No separate alias is kept, so the label is the column name.
        return getColumn(column).name;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // The int kept in the column, returned unchanged.
        return getColumn(column).type;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Called only to validate the index, so an invalid one still throws; nullability itself is
        // never known.
        getColumn(column);
        return ResultSetMetaData.columnNullableUnknown;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True for any type this object is an instance of, such as ResultSetMetaData or this
        // class.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this object cast to the requested type; any other type throws SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    /**
     * The rest throw SQLFeatureNotSupportedException: catalog, schema and table names, class and
     * type names, sizes, precision, scale and the column flags are not available.
     */
    @Override
    public String getCatalogName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCatalogName");
    }

    @Override
    public String getColumnClassName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnClassName");
    }

    @Override
    public int getColumnDisplaySize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnDisplaySize");
    }

    @Override
    public String getColumnTypeName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnTypeName");
    }

    @Override
    public int getPrecision(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPrecision");
    }

    @Override
    public int getScale(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getScale");
    }

    @Override
    public String getSchemaName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSchemaName");
    }

    @Override
    public String getTableName(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTableName");
    }

    @Override
    public boolean isAutoIncrement(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isAutoIncrement");
    }

    @Override
    public boolean isCaseSensitive(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isCaseSensitive");
    }

    @Override
    public boolean isCurrency(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isCurrency");
    }

    @Override
    public boolean isDefinitelyWritable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isDefinitelyWritable");
    }

    @Override
    public boolean isReadOnly(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isReadOnly");
    }

    @Override
    public boolean isSearchable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isSearchable");
    }

    @Override
    public boolean isSigned(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isSigned");
    }

    @Override
    public boolean isWritable(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("isWritable");
    }
}
