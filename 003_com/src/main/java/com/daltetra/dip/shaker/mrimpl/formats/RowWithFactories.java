package com.daltetra.dip.shaker.mrimpl.formats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

/**
 * A row together with the column and row factories it was built with, so that the next stage can
 * read its columns and create rows of the same kind.
 */
public class RowWithFactories {
    private final ColumnFactory columnFactory;
    private final RowFactory rowFactory;
    private final Row row;

    public RowWithFactories(ColumnFactory columnFactory, RowFactory rowFactory, Row row) {
        this.columnFactory = columnFactory;
        this.rowFactory = rowFactory;
        this.row = row;
    }

    public ColumnFactory getColumnFactory() {
        return columnFactory;
    }

    public RowFactory getRowFactory() {
        return rowFactory;
    }

    public Row getRow() {
        return row;
    }
}
