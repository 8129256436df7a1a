/*
 * Extracts join key values from rows. A single spec reads one column, canonicalizes the text
 * according to the column's type, and applies an optional string transformation only when the
 * column is a string or has no type. extractCompositeKey applies a list of specs in order. It
 * keeps null values in the component list and sets hasNull, so the build output can file such rows
 * apart from keyed matching.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;

import java.util.ArrayList;
import java.util.List;

/** Describes how a join key is extracted from one side of a stage. */
public record HashJoinKeySpec(String sourceColumnName, Type sourceColumnType, StringTransformation transformation) {
    public String extractValue(Row row, ColumnFactory columnFactory) throws Exception {
        String value = row.get(columnFactory.column(sourceColumnName));
        // A missing value is returned before canonicalization, so null stays null and can be
        // flagged by extractCompositeKey.
        if (value == null) {
            return value;
        }
        value = HashJoinValueCanonicalizer.canonicalize(sourceColumnType, value);
        // Lower-casing or normalizing is skipped for typed non-string columns, so such keys are
        // compared by their canonical text only.
        if (this.transformation != null && (sourceColumnType == null || sourceColumnType == Type.STRING)) {
            return this.transformation.transform(value, null);
        } else {
            return value;
        }
    }

    public static CompositeKey extractCompositeKey(List<HashJoinKeySpec> keySpecs, Row row,
                                                   ColumnFactory columnFactory) throws Exception {
        List<String> components = new ArrayList<>(keySpecs.size());
        // Set if any component is null, but extraction still continues, so the component list
        // always has one entry per spec.
        boolean hasNull = false;
        for (HashJoinKeySpec keySpec : keySpecs) {
            String value = keySpec.extractValue(row, columnFactory);
            if (value == null) {
                hasNull = true;
            }
            components.add(value);
        }
        return new CompositeKey(components, hasNull);
    }

    public record CompositeKey(List<String> components, boolean hasNull) {
    }
}
