/*
 * Declares one method that derives a string from a given row.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;

public interface TargetPartitionComputer {

    public String compute(Row row);

}
