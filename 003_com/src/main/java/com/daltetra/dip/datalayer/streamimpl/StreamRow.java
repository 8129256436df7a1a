/*
 * Keeps one row's cells as strings in an array indexed by the storage index of each column,
 * growing the array on writes. Every typed put and with call turns its value into a string and
 * goes through put(Column, String). Reads go through get(Column). Both resolve the column with
 * indexOf, which can bind the row to a factory on first use. Deleting a cell nulls its slot, while
 * delete() only marks the whole row and keeps its values.
 */
package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;

import java.util.Arrays;

/**
 * A row of a stream, storing its values by the storage index of StreamColumns. The row adopts the
 * factory of the first column written to it; a column of another factory (or another kind) is
 * looked up by name in that factory.
 */
public class StreamRow implements Row {

    /**
     * Shared zero-length start value, so a row that is never written allocates no array of its
     * own.
     */
    private static final String[] EMPTY = new String[0];

    /**
     * Slot i holds the value of the column whose storageIndex is i; a null slot and a slot past
     * the end both read as null.
     */
    private String[] values = EMPTY;
    /**
     * Null until the first column is resolved, then fixed for the life of the row.
     */
    private StreamColumnFactory columnFactory;
    /**
     * Only a flag for isDeleted; it does not clear values.
     */
    private boolean deleted;
    private RowContext rowContext;

    /**
     * Created lazily on first request, so rows that never ask for a context do not carry one.
     */
    @Override
    public RowContext getRowContext() {
        if (rowContext == null) {
            rowContext = new RowContext();
        }
        return rowContext;
    }

    /**
     * The storage index of the column in this row's factory; -1 for a column it does not know and
     * that is only read.
     */
    private int indexOf(Column c, boolean forWrite) {
        // The first StreamColumn seen binds the row to its factory, whether it is being read or
        // written.
        if (c instanceof StreamColumn) {
            StreamColumn sc = (StreamColumn) c;
            if (columnFactory == null) {
                columnFactory = sc.columnFactory;
            }
            if (sc.columnFactory == columnFactory) {
                return sc.storageIndex;
            }
            // If this call returns, the foreign column is resolved below by its name in the row's
            // own factory.
            columnFactory.complainAboutMixedUpColumnFactories(sc);
        } else if (columnFactory == null) {
            columnFactory = new StreamColumnFactory();
        }
        // A write adds the name as an invisible column if the factory lacks it; a read only looks
        // it up and may get null.
        StreamColumn own = forWrite ? columnFactory.invisibleColumn(c.getName()) : columnFactory.getColumnIncludingInvisible(c.getName());
        return own == null ? -1 : own.storageIndex;
    }

    @Override
    public void put(Column c, String value) {
        // A write always yields an index of zero or more, since invisibleColumn supplies a column
        // for unknown names.
        int idx = indexOf(c, true);
        if (idx >= values.length) {
            // Grows to at least idx + 1 and at least double the size: length 0 with idx 3 gives 4;
            // length 4 with idx 4 gives max(5, 8) = 8.
            values = Arrays.copyOf(values, Math.max(idx + 1, values.length * 2));
        }
        values[idx] = value;
    }

    @Override
    public void put(Column c, int value) {
        put(c, String.valueOf(value));
    }

    @Override
    public void put(Column c, long value) {
        put(c, String.valueOf(value));
    }

    @Override
    public void put(Column c, double value) {
        put(c, String.valueOf(value));
    }

    @Override
    public void put(Column c, boolean value) {
        put(c, String.valueOf(value));
    }

    @Override
    public Row with(Column c, String value) {
        put(c, value);
        return this;
    }

    @Override
    public Row with(Column c, int value) {
        put(c, value);
        return this;
    }

    @Override
    public Row with(Column c, long value) {
        put(c, value);
        return this;
    }

    @Override
    public Row with(Column c, double value) {
        put(c, value);
        return this;
    }

    @Override
    public Row with(Column c, boolean value) {
        put(c, value);
        return this;
    }

    @Override
    public void delete(Column c) {
        // A read lookup, so deleting a cell of an unknown column changes nothing and does not add
        // the column.
        int idx = indexOf(c, false);
        if (idx >= 0 && idx < values.length) {
            values[idx] = null;
        }
    }

    @Override
    public void delete() {
        deleted = true;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String get(Column c) {
        int idx = indexOf(c, false);
        // An index past the array is a column never written to this row, so it reads as null.
        return idx >= 0 && idx < values.length ? values[idx] : null;
    }

    @Override
    public String get(Column c, String defaultValue) {
        String v = get(c);
        return v == null ? defaultValue : v;
    }

    @Override
    public boolean empty(Column c) {
        String v = get(c);
        return v == null || v.isEmpty();
    }

    @Override
    public void get(Column c, CellData data) {
        String v = get(c);
        // Null and empty strings both reset the target, so callers cannot tell them apart here.
        if (v == null || v.isEmpty()) {
            data.reset();
        } else {
            data.set(v.toCharArray(), 0, v.length());
        }
    }

    @Override
    public double getAsDoubleOrNaN(Column c) {
        String v = get(c);
        if (v == null || v.isEmpty()) {
            return Double.NaN;
        }
        // Text that does not parse gives NaN rather than an exception, the same result as a
        // missing cell.
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A rough count of the bytes the row holds, for memory limits. */
    public long getApproximateMemoryUsage() {
        // Fixed 16 + 16, plus 8 per slot, then 40 + 2 per char for each non-null value: two slots
        // with one "abc" give 32 + 16 + 40 + 6 = 94.
        long ret = 16 + 16 + 8L * values.length;
        for (String v : values) {
            if (v != null) {
                ret += 40 + 2L * v.length();
            }
        }
        return ret;
    }
}
