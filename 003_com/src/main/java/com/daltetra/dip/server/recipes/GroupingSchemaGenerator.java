/*
 * Builds a grouping recipe's output schema from the input schema and the recipe parameters.
 * Grouping keys come first, typed from the input or computed columns. Each aggregated value then
 * adds its derived columns, each custom expression adds a single column, and an optional global
 * count column comes last. The suffixer used to name derived columns depends on
 * schemalessSuffixing, and multipleModeAsNativeArray is forwarded to the derived-column
 * computation.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.ExpressionUtils;

import java.util.ArrayList;

public class GroupingSchemaGenerator {

    private final Schema inputSchema;
    /**
     * When true, derived column names are made unique without consulting inputSchema.
     */
    private final boolean schemalessSuffixing;
    private final boolean multipleModeAsNativeArray;

    public GroupingSchemaGenerator(Schema inputSchema) {
        this(inputSchema, false, false);
    }

    public GroupingSchemaGenerator(Schema inputSchema, boolean schemalessSuffixing, boolean multipleModeAsNativeArray) {
        this.inputSchema = inputSchema;
        this.schemalessSuffixing = schemalessSuffixing;
        this.multipleModeAsNativeArray = multipleModeAsNativeArray;
    }

    /**
     * Factory for the schemaless variant; native-array mode stays off.
     */
    public static GroupingSchemaGenerator withSchemalessSuffixing(Schema inputSchema) {
        return new GroupingSchemaGenerator(inputSchema, true, false);
    }

    public Schema getBaseOutputSchema(GroupingRecipePayloadParams params, Integer identifierMaxLength) {
        Schema outputSchema = new Schema();

        // The schema-aware suffixer receives inputSchema; both variants honour
        // identifierMaxLength, which may be null.
        SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = schemalessSuffixing ?
                new SchemaUtils.SchemalessSafeColumnIdentifierSuffixer(identifierMaxLength) :
                new SchemaUtils.SafeColumnIdentifierSuffixer(identifierMaxLength, inputSchema);

        for (GroupingRecipePayloadParams.GroupingKey key : params.getResolvedGroupingKeys(inputSchema)) {
            // A key may name an input column or a computed column, so params.computedColumns is
            // passed in for the type lookup.
            SchemaColumn inCol = ExpressionUtils.getSchemaColumn(key.column, inputSchema, params.computedColumns);
            outputSchema.addColumn(inCol);
        }
        for (GroupingRecipePayloadParams.GroupingValue val : params.values) {
            if (val.column != null) {
                // skip columns without any aggregation
                if (!val.hasAnyAggr()) {
                    continue;
                }
                // The input column's type drives which derived columns and types each aggregation
                // produces.
                SchemaColumn inCol = ExpressionUtils.getSchemaColumn(val.column, inputSchema, params.computedColumns);
                for (SchemaColumn sc : val.getDerivedColumns(params, inCol.getType(), safeSuffixer, multipleModeAsNativeArray)) {
                    outputSchema.addColumn(sc);
                }
            } else {
                // Custom-expression values default to DOUBLE. When a type is declared, missing
                // nested definitions default to STRING: for example, an ARRAY with no arrayContent
                // becomes an array of STRING whose element column is named "".
                SchemaColumn sc = new SchemaColumn(val.customName, Type.DOUBLE);
                if (val.getType() != null) {
                    sc.setType(val.getType());
                    if (val.getType() == Type.ARRAY) {
                        sc.arrayContent = val.arrayContent != null ? val.arrayContent : new SchemaColumn("", Type.STRING);
                    }
                    if (val.getType() == Type.MAP) {
                        sc.mapKeys = val.mapKeys != null ? val.mapKeys : new SchemaColumn("", Type.STRING);
                        sc.mapValues = val.mapValues != null ? val.mapValues : new SchemaColumn("", Type.STRING);
                    }
                    if (val.getType() == Type.OBJECT) {
                        // A declared OBJECT type with no objectFields gets an empty field list
                        // rather than null.
                        sc.objectFields = val.objectFields != null ? val.objectFields : new ArrayList<SchemaColumn>();
                    }
                }
                outputSchema.addColumn(sc);
            }
        }
        if (params.globalCount) {
            // The count column is added last and named through outputSchema.transmogrify("count"),
            // after every key and value column is already in the schema.
            outputSchema.addColumn(outputSchema.transmogrify("count"), Type.BIGINT);
        }
        return outputSchema;
    }
}
