/*
 * Serves a fixed set of columns whose names are given once, at construction. Lookups and iteration
 * return those columns in the given order. Every call that would create, move, delete or rename a
 * column throws UnsupportedOperationException. The factory and its columns are Serializable, so
 * the whole fixed column set can be serialized with whatever holds it.
 */
package com.daltetra.dip.analysis.ml.prediction.overrides;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * Column factory which always provide pre-existing (immutable) columns
 */
public class ReadOnlyColumnFactory implements ColumnFactory, Serializable {

    /**
     * The LinkedHashMap keeps the constructor's name order, so columns() lists them in input
     * order; a duplicated name keeps its first position.
     */
    private final LinkedHashMap<String, ReadOnlyColumn> orderedColumnsMap;

    public ReadOnlyColumnFactory(String[] columns) {
        // "(x, y) -> y" is the merge function: on duplicate names the last value is kept
        this.orderedColumnsMap = Arrays.stream(columns).collect(Collectors.toMap(c -> c, ReadOnlyColumn::new, (x, y) -> y, LinkedHashMap::new));
    }

    @Override
    public Column column(String name) {
        // Unlike a usual factory, column(name) never creates anything: an unknown name ends in the
        // exception below rather than a new column.
        Column column = getColumn(name);
        if (column == null) {
            throw new UnsupportedOperationException("Cannot create column");
        } else {
            return column;
        }
    }

    @Override
    public Column column(String name, Processor.ProcessorRole role) {
        // The role is ignored; the lookup is the same as column(name).
        return column(name);
    }

    @Override
    public Column getColumn(String name) {
        // Returns null for a name not given to the constructor; only column(name) turns that into
        // an exception.
        return orderedColumnsMap.get(name);
    }

    @Override
    public Column columnAfter(String before, String after) {
        throw new UnsupportedOperationException("Cannot create column");
    }

    @Override
    public Column columnAfter(String before, String after, Processor.ProcessorRole role) {
        throw new UnsupportedOperationException("Cannot create column");
    }

    @Override
    public Column columnBefore(String after, String newCol) {
        throw new UnsupportedOperationException("Cannot create column");
    }

    @Override
    public Column columnBefore(String after, String newCol, Processor.ProcessorRole role) {
        throw new UnsupportedOperationException("Cannot create column");
    }

    @Override
    public Column getColumnAfter(String current) {
        throw new UnsupportedOperationException("Cannot get column after");
    }

    @Override
    public void deleteColumn(String name) {
        throw new UnsupportedOperationException("Cannot delete column");
    }

    @Override
    public void moveAtStart(String name) {
        throw new UnsupportedOperationException("Cannot move column");
    }

    @Override
    public void moveAtEnd(String name) {
        throw new UnsupportedOperationException("Cannot move column");
    }

    @Override
    public void moveBefore(String after, String name) {
        throw new UnsupportedOperationException("Cannot move column");
    }

    @Override
    public void moveAfter(String before, String name) {
        throw new UnsupportedOperationException("Cannot move column");
    }

    @Override
    public Iterable<Column> columns() {
        // A fresh ArrayList is returned, so a caller changing that list leaves the factory's map
        // untouched.
        return new ArrayList<>(orderedColumnsMap.values());
    }

    /**
     * Holds only a name, fixed at construction; setName always throws, which keeps the factory's
     * map keys matching the column names.
     */
    private static class ReadOnlyColumn extends Column implements Serializable {
        private final String name;

        ReadOnlyColumn(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Column setName(String name) {
            throw new UnsupportedOperationException("Cannot rename column");
        }
    }
}
