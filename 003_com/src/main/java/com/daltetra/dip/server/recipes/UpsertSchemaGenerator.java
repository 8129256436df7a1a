/*
 * Derives an upsert recipe's base output schema: input columns in order, then each computed column
 * whose name is not already present, each resolved to a SchemaColumn by ExpressionUtils.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipePayloadParams;
import com.daltetra.dip.sql.queries.ExpressionUtils;

import java.util.ArrayList;
import java.util.List;

public class UpsertSchemaGenerator {
    private final Schema inputSchema;

    public UpsertSchemaGenerator(Schema inputSchema) {
        this.inputSchema = inputSchema;
    }

    public Schema getBaseOutputSchema(UpsertRecipePayloadParams params, Integer identifierMaxLength) {
        Schema outputSchema = new Schema();
        List<String> names = new ArrayList<>();
        inputSchema.getColumns().stream().forEach(sc -> names.add(sc.getName()));
        for (ComputedColumn cc : params.computedColumns) {
            // Duplicate names keep their input position. For example, input [a,b] with computed
            // [b,c] gives [a,b,c], and b is resolved with both the input schema and computed
            // columns.
            if (!names.contains(cc.name)) {
                names.add(cc.name);
            }
        }
        for (String name : names) {
            SchemaColumn inCol = ExpressionUtils.getSchemaColumn(name, inputSchema, params.computedColumns);
            outputSchema.addColumn(inCol);
        }
        return outputSchema;
    }
}
