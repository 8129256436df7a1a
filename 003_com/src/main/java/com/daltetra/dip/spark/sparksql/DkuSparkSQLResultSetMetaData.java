/*
 * Adapts a Schema to the JDBC ResultSetMetaData interface, so that callers using plain JDBC can
 * inspect the columns of a Spark SQL result. Column count, names and display sizes are read
 * straight from the schema's column list. Type codes and type declarations come from a
 * SparkSQLDialect mapping of each column. Every per-column method takes the 1-based JDBC index and
 * subtracts one to reach the 0-based list entry.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.NotImplementedException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DkuSparkSQLResultSetMetaData implements ResultSetMetaData {
    /**
     * One dialect instance per metadata object; it is used only to turn a SchemaColumn into its
     * SQL type description.
     */
    private final SparkSQLDialect dialect = new SparkSQLDialect();
    private final Schema schema;

    /**
     * The schema is held as given, so the metadata reflects whatever the schema's column list
     * holds when a method is called.
     */
    DkuSparkSQLResultSetMetaData(Schema schema) {
        this.schema = schema;
    }

    @Override
    public int getColumnCount() throws SQLException {
        // The count is the size of the schema's column list, so valid JDBC indexes run from 1 to
        // this value.
        return schema.columns.size();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // JDBC indexes start at 1, so column 1 reads list entry 0; label and name both return the
        // same schema column name.
        return ((SchemaColumn) schema.columns.get(column - 1)).getName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return ((SchemaColumn) schema.columns.get(column - 1)).getName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // FIXME add precision and scale to com.daltetra.dip.coremodel.Schema
        // and implement here
        return 0;
    }

    @Override
    public int getScale(int column) throws SQLException {
        // FIXME add precision and scale to com.daltetra.dip.coremodel.Schema
        // and implement here
        return 0;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // Passes null as the second argument to the dialect and keeps only the integer main type
        // code from its result.
        return dialect.getSQLType((SchemaColumn) schema.columns.get(column - 1), null).mainSQLType;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        // Uses the same dialect lookup as getColumnType but returns the SQL declaration string
        // instead of the numeric code.
        return dialect.getSQLType((SchemaColumn) schema.columns.get(column - 1), null).sqlDecl;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Every column is reported as nullable, whatever the schema holds.
        return columnNullable;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // The display size is the schema column's max length, with no other adjustment.
        return ((SchemaColumn) schema.columns.get(column - 1)).getMaxLength();
    }

    // The following methods are not intended to be used:
    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getTableName(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }
}
