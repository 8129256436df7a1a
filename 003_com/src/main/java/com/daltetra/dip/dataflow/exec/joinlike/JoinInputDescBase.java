/*
 * Adds alias, pre-filter, computed columns, prefix and an output column selection mode, MANUAL by
 * default, to InputDescBase.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.google.common.collect.Lists;

import java.util.List;

public class JoinInputDescBase extends InputDescBase {

    public enum OutputColumnsSelectionMode {MANUAL, ALL, AUTO_NON_CONFLICTING}

    public String alias;
    public FilterDesc preFilter;
    public List<ComputedColumn> computedColumns;
    public String prefix;
    public OutputColumnsSelectionMode outputColumnsSelectionMode = OutputColumnsSelectionMode.MANUAL;


    /**
     * When the field is null, a fresh empty list is returned but not stored, so items added to it
     * are lost.
     */
    public List<ComputedColumn> getComputedColumns() {
        if (computedColumns != null) {
            return computedColumns;
        }
        return Lists.newArrayList();
    }
}
