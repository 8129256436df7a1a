/*
 * Static helpers that add computed columns to a schema and expand variables inside their
 * expressions, keeping the context used for expansion on each column; the private constructor
 * prevents instantiation.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.variables.VariablesContext;

import java.util.List;

public class ComputedColumnUtils {
    private ComputedColumnUtils() { }

    public static void addToSchema(Schema schema, List<ComputedColumn> computedColumns) {
        for (ComputedColumn ccol : computedColumns) {
            addToSchema(schema, ccol);
        }
    }

    public static void addToSchema(Schema schema, ComputedColumn ccol) {
        // A null type falls back to DOUBLE; otherwise the type name is resolved through
        // Type.forName.
        schema.addColumn(ccol.name, ccol.type != null ? Type.forName(ccol.type) : Type.DOUBLE);
    }

    public static void expand(VariablesContext vc, List<ComputedColumn> computedColumns) {
        for (ComputedColumn cc : computedColumns) {
            if (cc == null || cc.expr == null) {
                // skip incomplete columns
                continue;
            }
            // Each column is changed in place: expr is replaced by its expanded form, and the same
            // context is stored next to it.
            cc.expr = vc.expand(cc.expr);
            cc.exprVariablesContext = vc;
        }
    }
}
