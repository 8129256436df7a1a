/*
 * Adds computed columns to each row, then passes the row downstream. Each expression is compiled
 * once in the constructor and evaluated per row, in list order. Results are written into the row
 * as strings, except booleans. An expression error stops the row with an exception. End-of-stream,
 * cancel and memory-limit calls are forwarded unchanged.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HashComputedColumnsProcessorOutput implements ProcessorOutput {
    private final ProcessorOutput downstream;
    private final List<ComputedColumn> computedColumns;
    private final ColumnFactory cf;
    /**
     * Keyed by column name, so if two computed columns share a name, the expression put last is
     * used for both evaluations.
     */
    private final Map<String, Expression> compiledExpressions = new HashMap<>();

    public HashComputedColumnsProcessorOutput(ProcessorOutput downstream, List<ComputedColumn> computedColumns, ColumnFactory cf) {
        this.downstream = downstream;
        this.computedColumns = computedColumns;
        this.cf = cf;
        for (ComputedColumn cc : computedColumns) {
            Expression exp = new Expression(cc.expr);
            exp.setVariablesContext(cc.exprVariablesContext);
            exp.setColumnFactory(cf);
            compiledExpressions.put(cc.name, exp);
        }
    }

    @Override
    public void emitRow(Row row) throws Exception {
        for (ComputedColumn cc : computedColumns) {
            Expression exp = compiledExpressions.get(cc.name);
            Object out = exp.evaluate(row);
            // Evaluation reports errors as a returned value rather than by throwing, so the error
            // is checked here and turned into an exception before the row reaches downstream.
            if (out instanceof ExpressionError) {
                throw new IllegalArgumentException("Computed column evaluation of '" + cc.expr + "' failed: "
                        + ((ExpressionError) out).message);
            }
            Column col = cf.column(cc.name);
            if (out instanceof String) {
                row.put(col, (String) out);
            } else if (out instanceof Boolean) {
                row.put(col, ((Boolean) out).booleanValue());
            } else if (out instanceof Number) {
                // Numbers are stored as their toString text; for example, an Integer 3 becomes "3"
                // and a Double 3.0 becomes "3.0".
                row.put(col, ((Number) out).toString());
            } else if (out == null) {
                // The cast selects the String overload of put, so a null result is written as a
                // null string value.
                row.put(col, (String) null);
            } else {
                // Any other result type falls back to its toString text.
                row.put(col, out.toString());
            }
        }
        // Every computed column is written before the row is passed on.
        downstream.emitRow(row);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        downstream.lastRowEmitted();
    }

    @Override
    public void cancel() throws Exception {
        downstream.cancel();
    }

    @Override
    public void setMaxMemoryUsed(long size) {
        downstream.setMaxMemoryUsed(size);
    }
}
