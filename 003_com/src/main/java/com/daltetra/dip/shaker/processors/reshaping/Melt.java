/*
 * Unpivots wide rows into long rows: each input column that is neither an id column nor named
 * "variable" or "value" becomes one output row carrying the id values, the column name as
 * "variable" and the cell as "value". init must run before processRow, since it resolves the id
 * and output columns. postProcess ends the output and then drops the melted columns.
 */
package com.daltetra.dip.shaker.processors.reshaping;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Melt extends SingleInputSingleOutputRowProcessor {

    String[] idColumns;
    boolean includeMissingValues;
    /**
     * Field initializers run before this body, so idColNames already exists when it is filled.
     */
    public Melt(String[] idColumns, boolean includeMissingValues) {
        this.idColumns = idColumns;
        this.includeMissingValues = includeMissingValues;

        for (String s : idColumns) {
            idColNames.add(s);
        }
    }

    Set<String> idColNames = new HashSet<String>();
    List<Column> idCDs = new ArrayList<Column>();
    
    Column variableColumn;
    Column valueColumn;

    @Override
    public void init() {
        for (String col : idColumns) {
            idCDs.add(getCf().column(col, Processor.ProcessorRole.INPUT_COLUMN));
        }
        variableColumn = getCf().column("variable", Processor.ProcessorRole.OUTPUT_COLUMN);
        valueColumn = getCf().column("value", Processor.ProcessorRole.OUTPUT_COLUMN);
    }

    public void processRow(Row row) throws Exception {

        // The output columns created in init also appear here, so they are skipped by name.
        for (Column c : getCf().columns()) {
            if (c.getName().equals("variable") || c.getName().equals("value")) {
                continue;
            }
            if (!idColNames.contains(c.getName())) {
                // With id column "id", the row id=1, a=5, b=null yields (1, a, 5), plus (1, b,
                // null) only when includeMissingValues is set.
                if (!includeMissingValues && row.get(c) == null) {
                    continue;
                }
                Row orow = getRf().row();
                for (Column idC : idCDs) {
                    orow.put(idC, row.get(idC));
                }
                orow.put(variableColumn, c.getName());
                // Null cells are emitted only when includeMissingValues is set.
                orow.put(valueColumn, row.get(c));
                getProcessorOutput().emitRow(orow);
            }
        }
    }
    
    @Override
    public void postProcess() throws Exception {
        // The end of output is signalled before any columns are removed.
        getProcessorOutput().lastRowEmitted();
        for (Column c : getCf().columns()) {
            if (c.getName().equals("variable") || c.getName().equals("value")) {
                continue;
            }
            if (!idColNames.contains(c.getName())) {
                getCf().deleteColumn(c.getName());
            }
        }
    }
}
