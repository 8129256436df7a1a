/*
 * Row source exposing its column factory alongside an iterator over rows.
 */
package com.daltetra.dip.datalayer;

import java.util.Iterator;

public interface RowsIterable {
    ColumnFactory getColumnFactory();

    Iterator<Row> iterator();
}
