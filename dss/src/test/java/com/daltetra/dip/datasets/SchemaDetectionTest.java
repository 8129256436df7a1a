/*
 * Tests SchemaDetection.handleDetectionResult, which compares the dataset's current schema with
 * one detected in the data, under a handling type and a mode. The result gives a warning level,
 * text reasons, the columns missing on either side and the schema to keep. The schema helper
 * builds columns from name or name:TYPE specs, defaulting to STRING, and names renders them back
 * as name:TYPE so results compare as lists. Positional handling reports count and order
 * mismatches; name-based handling reports missing and extra columns.
 */
package com.daltetra.dip.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.SchemaDetection.Mode;
import com.daltetra.dip.datasets.SchemaDetection.SchemaDetectionResult;
import com.daltetra.dip.datasets.SchemaDetection.SchemaHandlingType;
import com.daltetra.dip.datasets.SchemaDetection.WarningLevel;
import java.util.List;
import org.junit.jupiter.api.Test;

/** How a schema detected in the data meets the dataset's schema: text formats compare by position, self-describing ones by name. */
class SchemaDetectionTest {
    static Schema schema(String... columns) {
        Schema s = new Schema();
        // Type.valueOf throws IllegalArgumentException on an unknown type name.
        for (String c : columns) s.addColumn(c.split(":")[0], c.contains(":") ? Type.valueOf(c.split(":")[1]) : Type.STRING);
        return s;
    }

    static List<String> names(Schema s) {
        return s.getColumns().stream().map(c -> c.getName() + ":" + c.getType()).toList();
    }

    static SchemaDetectionResult handle(SchemaHandlingType type, Mode mode, Schema current, Schema detected) {
        // The real call takes the current schema before the mode, and its last argument is left
        // null.
        return SchemaDetection.handleDetectionResult(type, current, mode, detected, null);
    }

    @Test
    void positionalFormatsWarnOnCountAndOrder() {
        // Three columns in the schema against two detected gives a warning, and the user's three
        // columns are kept.
        SchemaDetectionResult count = handle(SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS, Mode.DETECTION_PREFER_USER_AND_WARN, schema("a", "b", "c"), schema("a", "b"));
        assertEquals(WarningLevel.WARN, count.warningLevel);
        assertEquals(List.of("Mismatch in number of columns: 3 in schema, 2 detected in data"), count.textReasons);
        assertEquals(List.of("a:STRING", "b:STRING", "c:STRING"), names(count.newSchema));

        SchemaDetectionResult order = handle(SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS, Mode.DETECTION_PREFER_USER_AND_WARN, schema("a", "b"), schema("b", "a"));
        // Both positions differ but only one reason is given, and the first column is reported as
        // position 1.
        assertEquals(List.of("Mismatch in column order at position 1: 'a' in schema, 'b' detected in data"), order.textReasons);
    }

    @Test
    void nameBasedFormatsOnlyInform() {
        // The same kind of difference under name-based handling is only INFO, and the user's
        // schema is kept.
        SchemaDetectionResult r = handle(SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS, Mode.DETECTION_PREFER_USER_AND_WARN, schema("a", "b"), schema("b", "c"));
        assertEquals(WarningLevel.INFO, r.warningLevel);
        assertEquals(List.of("a"), r.inSchemaButNotDetected);
        assertEquals(List.of("c"), r.detectedButNotInSchema);
        assertEquals(List.of("a:STRING", "b:STRING"), names(r.newSchema));
    }

    @Test
    void modesDecideWhichSchemaIsKept() {
        Schema user = schema("id:STRING", "amount:STRING");
        Schema data = schema("id:BIGINT", "amount:DOUBLE");
        // With equal column counts, DETECTION_ONLY_TYPES takes the detected types, while
        // DETECTION_PREFER_USER_AND_WARN keeps the user's.
        assertEquals(List.of("id:BIGINT", "amount:DOUBLE"), names(handle(SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS, Mode.DETECTION_ONLY_TYPES, user, data).newSchema));
        assertEquals(List.of("id:STRING", "amount:STRING"), names(handle(SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS, Mode.DETECTION_PREFER_USER_AND_WARN, user, data).newSchema));
        // a column count change keeps the user's types
        SchemaDetectionResult changed = handle(SchemaHandlingType.TEXT_POSITION_BASED_FIXED_COLUMNS, Mode.DETECTION_ONLY_TYPES, user, schema("id:BIGINT"));
        assertEquals(List.of("id:STRING", "amount:STRING"), names(changed.newSchema));
        // Name-based handling with DETECTION_PREFER_DATA keeps the detected schema as is, dropping
        // the user's amount column.
        assertEquals(List.of("id:BIGINT"), names(handle(SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS, Mode.DETECTION_PREFER_DATA, user, schema("id:BIGINT")).newSchema));
    }
}
