/*
 * Adapts a raw observation to the `Row` interface so that formula expressions can read it. Each
 * read looks up the column's name among the observation's values. Every write, delete,
 * row-context, deleted-flag or buffer method throws `Error`, so only `get`, `empty` and
 * `getAsDoubleOrNaN` are usable.
 */
package com.daltetra.dip.analysis.ml.prediction.overrides;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.scoring.util.RawObservation;

public class ReadOnlyRowObservation extends RawObservation implements Row {

    /**
     * Values come from `obs.toMap()`; later lookups go by column name alone, and no other property
     * of the `Column` is consulted.
     */
    public ReadOnlyRowObservation(RawObservation obs) {
        super(obs.toMap());
    }

    @Override
    public RowContext getRowContext() {
        throw new Error("unreachable");
    }

    /**
     * Name-based membership check through the inherited `contains(String)`.
     */
    private boolean contains(Column cd) {
        return contains(cd.getName());
    }

    /**
     * Returns null both when the column is absent and when its value is null; otherwise returns
     * the value's `toString`, e.g. an `Integer` 42 becomes "42".
     */
    @Override
    public String get(Column cd) {
        if (!contains(cd)) {
            return null;
        } else {
            Object o = get(cd.getName());
            if (o == null) {
                return null;
            } else {
                return get(cd.getName()).toString();
            }
        }
    }

    /**
     * The default applies only to an absent column; a present column holding null still yields
     * null, not `defaultValue`.
     */
    @Override
    public String get(Column cd, String defaultValue) {
        if (!contains(cd)) {
            return defaultValue;
        } else {
            return get(cd);
        }
    }

    /**
     * True for an absent column, a null value or a zero-length string; a value of " " counts as
     * not empty.
     */
    @Override
    public boolean empty(Column cd) {
        String v = get(cd);
        return v == null || v.length() == 0;
    }

    /**
     * An absent column gives NaN without reaching the inherited name-based conversion; a present
     * one delegates to it.
     */
    @Override
    public double getAsDoubleOrNaN(Column cd) {
        if (contains(cd)) {
            return getAsDoubleOrNaN(cd.getName());
        } else {
            return Double.NaN;
        }
    }

    /**
     * Throws `Error` rather than an exception, so a caller catching `Exception` will not absorb
     * it.
     */
    @Override
    public void get(Column cd, CellData buf) {
        throw new Error("unreachable");
    }

    /**
     * All mutators throw, keeping the view read-only; reaching any of them means a caller tried to
     * write into an observation.
     */
    @Override
    public void put(Column key, String value) {
        throw new Error("unreachable");
    }

    @Override
    public void put(Column key, int value) {
        throw new Error("unreachable");
    }

    @Override
    public void put(Column key, long value) {
        throw new Error("unreachable");
    }

    @Override
    public void put(Column key, double value) {
        throw new Error("unreachable");
    }

    @Override
    public void put(Column key, boolean value) {
        throw new Error("unreachable");
    }

    @Override
    public Row with(Column key, String value) {
        throw new Error("unreachable");
    }

    @Override
    public Row with(Column key, int value) {
        throw new Error("unreachable");
    }

    @Override
    public Row with(Column key, long value) {
        throw new Error("unreachable");
    }

    @Override
    public Row with(Column key, double value) {
        throw new Error("unreachable");
    }

    @Override
    public Row with(Column key, boolean value) {
        throw new Error("unreachable");
    }

    @Override
    public void delete(Column key) {
        throw new Error("unreachable");
    }

    @Override
    public void delete() {
        throw new Error("unreachable");
    }

    @Override
    public boolean isDeleted() {
        throw new Error("unreachable");
    }

    @Override
    public Row with(ColumnFactory cf, String key, String value) {
        throw new Error("unreachable");
    }
}
