/*
 * One cell of a table data row; its value is untyped.
 */
package com.daltetra.dip.sql.bigquery;

public class TableDataCell {
    public Object v;
}
