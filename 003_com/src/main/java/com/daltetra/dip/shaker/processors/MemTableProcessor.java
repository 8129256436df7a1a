/*
 * A callback that acts on a whole in-memory table and may throw.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.datalayer.memimpl.MemTable;

public interface MemTableProcessor {
    public void process(MemTable table) throws Exception;
}
