/*
 * Defines a row whose cells are keyed by Column, written through typed put calls or through with
 * calls that return a Row, and read back as strings, into a CellData or as a double, with a
 * RowContext recording the row's source.
 */
package com.daltetra.dip.datalayer;

import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;

import java.util.function.LongSupplier;

public interface Row {

    /**
     * Public mutable fields set directly by callers; only sourceRecord starts with a non-default
     * value, -1.
     */
    static class RowContext {
        public PartitioningScheme sourcePartitioningScheme;
        public Partition sourcePartition;
        public String sourceFilename;
        public String sourceFilepath;
        public long sourceRecord = -1;
        /**
         * Holds a supplier, so the timestamp is produced only when getAsLong is called.
         */
        public LongSupplier sourceLastModifiedSupplier;
    }

    RowContext getRowContext();

    void put(Column c, String value);

    void put(Column c, int value);

    void put(Column c, long value);

    void put(Column c, double value);

    void put(Column c, boolean value);

    Row with(Column c, String value);

    Row with(Column c, int value);

    Row with(Column c, long value);

    Row with(Column c, double value);

    Row with(Column c, boolean value);

    /**
     * Resolves the name through the factory, then delegates to the Column overload for the same
     * value type; the four overloads below repeat this.
     */
    default Row with(ColumnFactory cf, String colName, String value) {
        return with(cf.column(colName), value);
    }

    default Row with(ColumnFactory cf, String colName, int value) {
        return with(cf.column(colName), value);
    }

    default Row with(ColumnFactory cf, String colName, long value) {
        return with(cf.column(colName), value);
    }

    default Row with(ColumnFactory cf, String colName, double value) {
        return with(cf.column(colName), value);
    }

    default Row with(ColumnFactory cf, String colName, boolean value) {
        return with(cf.column(colName), value);
    }

    void delete(Column c);

    void delete();

    boolean isDeleted();

    String get(Column c);

    String get(Column c, String defaultValue);

    boolean empty(Column c);

    void get(Column c, CellData data);

    double getAsDoubleOrNaN(Column c);

}
