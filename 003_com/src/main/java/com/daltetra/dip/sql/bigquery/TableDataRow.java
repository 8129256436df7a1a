/*
 * One row of table data, as the list of its cells.
 */
package com.daltetra.dip.sql.bigquery;

import java.util.List;

public class TableDataRow {
    public List<TableDataCell> f;
}
