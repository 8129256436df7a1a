/*
 * Wraps a downstream output so that each row passing through gets one extra column, set to a fixed
 * string value, before it is forwarded.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

public class AppendColumnOutputProcessor extends FilteringProcessorOutput {
    private String columnValue;
    private Column column;
    
    public AppendColumnOutputProcessor(ProcessorOutput downstream, String columnName, String columnValue, ColumnFactory cf) {
        super(downstream);
        this.columnValue = columnValue;
        // The column is resolved once here, so every row reuses it.
        this.column = cf.column(columnName);
    }
    
    @Override
    public void emitRow(Row row) throws Exception {
        // The value must be put before forwarding so that downstream sees the added column.
        row.put(this.column, this.columnValue);
        downstream.emitRow(row);
    }
}
