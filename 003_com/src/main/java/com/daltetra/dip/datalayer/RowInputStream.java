/*
 * Pull-style row source: each next call returns a Row.
 */
package com.daltetra.dip.datalayer;

public interface RowInputStream {
    public Row next() throws Exception;
}
