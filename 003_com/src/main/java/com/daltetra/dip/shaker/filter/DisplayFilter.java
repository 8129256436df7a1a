package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.memimpl.MemTable;

/**
 * filters holds one keep flag per entry of table.rows, at the same index.
 */
public interface DisplayFilter {

    /**
     * Filter the table in place
     */
    public void filter(MemTable table, boolean[] filters);
}
