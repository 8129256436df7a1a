/*
 * Contract for any type that supplies a list of computed column definitions.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;

import java.util.List;

public interface WithComputedColumns {

    List<ComputedColumn> getComputedColumns();

}
