/*
 * Holds the settings for one input of a join-like step: its position, alias, prefix and computed
 * columns.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

public class JoinLikeInputDesc {
    /**
     * Starts at -1 until a real position is assigned.
     */
    public int index = -1;
    public String alias; // alias defined for the input
    public List<ComputedColumn> computedColumns;
    public String prefix;
    @JSON.FileTransient public String name;

    public List<ComputedColumn> getComputedColumns() {
        // When the field is null, each call returns a new empty list that is not stored, so
        // anything added to it is lost.
        return computedColumns != null ? computedColumns : Lists.newArrayList();
    }
}
