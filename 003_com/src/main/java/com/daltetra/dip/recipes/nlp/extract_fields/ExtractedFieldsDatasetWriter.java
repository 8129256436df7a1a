/*
 * Turns each extracted-fields chunk of a document into output rows. It first writes a root row
 * carrying the system columns: the source path, the engine, the status, the content id, and the
 * raw and invalid fields as JSON. Curated fields are then flattened into columns named by joining
 * their path with the separator and passing it through a transmogrifier. Nested objects are
 * recursed into. Arrays are either kept as JSON text or expanded into one row per element. Each
 * value is converted to its column's type, and fields that do not fit are skipped with a warning.
 * Every resulting row finally gets the next index from the document's shared counter.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.AbstractDocExtractionDatasetWriter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.FieldsSingleExtractedChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Wraps the output dataset writer to:
 * - project the fields extracted from the VLM response to the output schema.
 * - flatten nested objects into columns and, optionally, expand arrays (1 row per element in the array).
 */
public class ExtractedFieldsDatasetWriter extends AbstractDocExtractionDatasetWriter {
    /**
     * When true, non-empty arrays multiply rows instead of being stored as JSON text; the same
     * flag shapes the output schema built in the constructor.
     */
    private final boolean expandArrayFields;
    /**
     * Joins path segments both for column lookup and in the schema computation, so resolved names
     * line up with the schema's columns.
     */
    private final String fieldPathSeparator;

    public ExtractedFieldsDatasetWriter(SerializedRecipe.RecipeOutput datasetRO,
                                        Dataset outputDataset,
                                        AutoDelete outputTmpDir,
                                        AuthCtx authCtx,
                                        RecipeRunnableSubgraph subgraph,
                                        JobActivity activity,
                                        String projectKey,
                                        String extractionSchema,
                                        boolean expandArrayFields,
                                        String fieldPathSeparator) throws Exception {
        // The output schema comes from the extraction schema with the same array and separator
        // settings, which is what later column lookups are checked against.
        super(datasetRO, outputDataset, outputTmpDir, authCtx, subgraph, activity, projectKey, ExtractFieldsRecipeSchemaComputer.getMainOutputSchema(extractionSchema, expandArrayFields, fieldPathSeparator));
        this.expandArrayFields = expandArrayFields;
        this.fieldPathSeparator = fieldPathSeparator;
    }

    @Override
    protected String getTemporaryDatasetNameSuffix() {
        return "extract_fields_tmp_dataset";
    }

    @Override
    protected String getTemporaryRowsFolderName() {
        return "extract_fields_rows_to_reuse";
    }

    @Override
    protected List<Row> writeChunkAndUpdateRowIndex(InputRefs.ManagedFolderDocumentRefWithMetadata document,
                                                    SingleExtractedChunk chunk,
                                                    ExtractedData.ExtractorEngine extractorEngine,
                                                    AtomicInteger perDocumentRowIndex) {
        // Any other chunk type is rejected; the pattern binding gives typed access to the
        // extraction result below.
        if (!(chunk instanceof FieldsSingleExtractedChunk fieldsChunk)) {
            throw new IllegalArgumentException("Expected FieldsSingleExtractedChunk for extract_fields recipe");
        }

        List<Row> rows = new ArrayList<>();

        // Emit root row with system columns
        final Row rootFieldsRow = rf.row();
        // The path goes through Paths, so the stored source_file uses the platform's normalised
        // form of the document path.
        String documentPath = Paths.get(document.documentRef.filePath).toString();
        rootFieldsRow.put(cf.column("source_file"), documentPath);
        rootFieldsRow.put(cf.column("extraction_engine"), extractorEngine.displayName);
        rootFieldsRow.put(cf.column("extraction_status"), fieldsChunk.extractionResult.status);
        rootFieldsRow.put(cf.column("dku_content_id"), fieldsChunk.uuid);
        rootFieldsRow.put(cf.column("extracted_fields"), JSON.json(fieldsChunk.extractionResult.rawFields));
        rootFieldsRow.put(cf.column("invalid_fields"), JSON.json(fieldsChunk.extractionResult.invalidFields));
        rows.add(rootFieldsRow);

        JsonObject extractedFields = fieldsChunk.extractionResult.curatedFields;
        // Without curated fields the chunk yields only the root row.
        if (extractedFields != null) {
            // A fresh resolver per chunk means the name cache lives only for this chunk.
            rows = populateRowsRecursively(rows, extractedFields, null, new FieldColumnResolver());
        }

        // Numbering happens after expansion, so each expanded row gets its own index. The counter
        // carries on across chunks: at 3 with two rows, they get 4 and 5.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put(cf.column("index_in_file"), perDocumentRowIndex.incrementAndGet());
        }

        return rows;
    }

    /**
     * Scalars and unexpanded arrays are written into every current row, and objects recurse with
     * the extended path, possibly replacing the row list. Expandable arrays are deferred until the
     * fields at this level have been written, so copies inherit them.
     */
    private List<Row> populateRowsRecursively(List<Row> currentRows,
                                              JsonObject extractedFieldsToFlatten,
                                              List<String> parentPathSegments,
                                              FieldColumnResolver fieldColumnResolver) {
        List<Row> rows = currentRows;
        List<Map.Entry<String, JsonElement>> arrayFieldsToExpand = new ArrayList<>();
        for (Map.Entry<String, JsonElement> field : extractedFieldsToFlatten.entrySet()) {
            List<String> fieldPathSegments = appendPathSegments(parentPathSegments, field.getKey());
            JsonElement fieldValue = field.getValue();
            if (fieldValue != null && fieldValue.isJsonObject()) {
                rows = populateRowsRecursively(rows, fieldValue.getAsJsonObject(), fieldPathSegments, fieldColumnResolver);
            } else if (fieldValue != null && fieldValue.isJsonArray() && expandArrayFields) {
                arrayFieldsToExpand.add(field);
            } else {
                writeFieldInAllRows(rows, fieldPathSegments, fieldValue, fieldColumnResolver);
            }
        }

        if (arrayFieldsToExpand.isEmpty()) {
            return rows;
        }

        // Expand each array field from the original row set, then merge all expanded rows at this level.
        List<Row> expandedRowsForLevel = new ArrayList<>();
        for (Map.Entry<String, JsonElement> arrayField : arrayFieldsToExpand) {
            if (arrayField.getValue().getAsJsonArray().size() == 0) {
                continue;
            }
            List<String> fieldPathSegments = appendPathSegments(parentPathSegments, arrayField.getKey());
            List<Row> baseRowsCopy = duplicateRows(rows);
            expandedRowsForLevel.addAll(
                    expandArrayField(baseRowsCopy, fieldPathSegments, arrayField.getValue().getAsJsonArray(), fieldColumnResolver)
            );
        }
        return expandedRowsForLevel.isEmpty() ? rows : expandedRowsForLevel;
    }

    /**
     * Each row is copied once per element, so two rows and three elements give six. Object
     * elements recurse with the array's own path and no index segment, so a field c of an element
     * of array a goes to the column for a, separator, c. Scalar elements go into the array's own
     * column.
     */
    private List<Row> expandArrayField(List<Row> currentRows,
                                       List<String> fieldPathSegments,
                                       JsonArray arrayValues,
                                       FieldColumnResolver fieldColumnResolver) {
        if (arrayValues == null || arrayValues.size() == 0) {
            return currentRows;
        }

        List<Row> expandedRows = new ArrayList<>();
        for (Row currentRow : currentRows) {
            for (JsonElement arrayValue : arrayValues) {
                Row duplicatedRow = duplicateRow(currentRow);

                if (arrayValue != null && arrayValue.isJsonObject()) {
                    List<Row> duplicatedRows = new ArrayList<>();
                    duplicatedRows.add(duplicatedRow);
                    expandedRows.addAll(populateRowsRecursively(
                            duplicatedRows,
                            arrayValue.getAsJsonObject(),
                            fieldPathSegments,
                            fieldColumnResolver
                    ));
                } else {
                    List<Row> duplicatedRows = new ArrayList<>();
                    duplicatedRows.add(duplicatedRow);
                    writeFieldInAllRows(duplicatedRows, fieldPathSegments, arrayValue, fieldColumnResolver);
                    expandedRows.add(duplicatedRow);
                }
            }
        }
        return expandedRows;
    }

    /**
     * Only output-schema columns with a non-null value are copied, each read back through get as a
     * String.
     */
    private Row duplicateRow(Row sourceRow) {
        Row duplicatedRow = rf.row();
        for (SchemaColumn schemaColumn : outputSchema.getColumns()) {
            String value = sourceRow.get(cf.column(schemaColumn.getName()));
            if (value != null) {
                duplicatedRow.put(cf.column(schemaColumn.getName()), value);
            }
        }
        return duplicatedRow;
    }

    private List<Row> duplicateRows(List<Row> sourceRows) {
        List<Row> duplicatedRows = new ArrayList<>();
        for (Row sourceRow : sourceRows) {
            duplicatedRows.add(duplicateRow(sourceRow));
        }
        return duplicatedRows;
    }

    /**
     * Skipping a field leaves that column unset in the rows rather than failing the chunk.
     * Conversion runs once, and the same value goes into every row.
     */
    private void writeFieldInAllRows(List<Row> rows,
                                     List<String> fieldPathSegments,
                                     JsonElement fieldValue,
                                     FieldColumnResolver fieldColumnResolver) {
        String fieldPath = formatFieldPath(fieldPathSegments);
        String outputColumnName = fieldColumnResolver.resolveOutputColumnName(fieldPathSegments);
        if (outputColumnName == null) {
            // An array still reaching here with expansion on, such as an array nested as an array
            // element, is dropped without a warning.
            if (fieldValue != null && fieldValue.isJsonArray() && expandArrayFields) {
                return;
            }
            logger.warnV("Field '%s' found in VLM response but incompatible with output schema", fieldPath);
            return;
        }

        SchemaColumn schemaColumn = outputSchema.getColumn(outputColumnName);
        Object typedValue;
        try {
            typedValue = convertValueForColumn(fieldPath, fieldValue, schemaColumn.getType());
        } catch (IllegalArgumentException e) {
            logger.warnV(
                    "Skipping field '%s' because it is incompatible with output column '%s' (%s): %s",
                    fieldPath,
                    outputColumnName,
                    schemaColumn.getType(),
                    e.getMessage()
            );
            return;
        }

        for (Row row : rows) {
            putTypedValue(row, outputColumnName, typedValue);
        }
    }

    /**
     * Copying keeps sibling paths from sharing one list; a null parent gives a single-segment
     * path.
     */
    private List<String> appendPathSegments(List<String> parentPathSegments, String rawFieldNameSegment) {
        List<String> fieldPathSegments = parentPathSegments == null ? new ArrayList<>() : new ArrayList<>(parentPathSegments);
        fieldPathSegments.add(rawFieldNameSegment);
        return fieldPathSegments;
    }

    private String formatFieldPath(List<String> fieldPathSegments) {
        return fieldPathSegments.stream().collect(Collectors.joining(fieldPathSeparator));
    }

    /**
     * Caches each distinct path's transmogrified name, so transmogrify runs at most once per path
     * even when expansion visits the path once per row. List keys compare element by element, and
     * the stored copy guards against later changes to the caller's list. A cached name is still
     * checked against the schema on every lookup.
     */
    private final class FieldColumnResolver {
        private final Map<List<String>, String> pathSegmentsToColumnName = new HashMap<>();
        private final StringTransmogrifier fieldTransmogrifier = createDynamicFieldTransmogrifier();

        private String resolveOutputColumnName(List<String> fieldPathSegments) {
            String resolvedColumnName = pathSegmentsToColumnName.get(fieldPathSegments);
            if (resolvedColumnName != null) {
                return outputSchema.getColumn(resolvedColumnName) != null ? resolvedColumnName : null;
            }

            String fieldPath = formatFieldPath(fieldPathSegments);
            String transmogrifiedFieldName = fieldTransmogrifier.transmogrify(fieldPath);
            pathSegmentsToColumnName.put(List.copyOf(fieldPathSegments), transmogrifiedFieldName);
            return outputSchema.getColumn(transmogrifiedFieldName) != null ? transmogrifiedFieldName : null;
        }

        /**
         * The system column names are registered before any field path is transmogrified.
         */
        private StringTransmogrifier createDynamicFieldTransmogrifier() {
            StringTransmogrifier transmogrifier = new StringTransmogrifier(fieldPathSeparator);
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("source_file");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("index_in_file");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("extraction_engine");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("extraction_status");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("dku_content_id");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("extracted_fields");
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes("invalid_fields");
            return transmogrifier;
        }
    }

    /**
     * Null leaves the column unset; String, Integer, Long, Double and Boolean map to the matching
     * put overload, and any other type raises an error.
     */
    private void putTypedValue(Row row, String outputColumnName, Object typedValue) {
        if (typedValue == null) {
            return;
        }
        if (typedValue instanceof String s) {
            row.put(cf.column(outputColumnName), s);
        } else if (typedValue instanceof Integer value) {
            row.put(cf.column(outputColumnName), value.intValue());
        } else if (typedValue instanceof Long value) {
            row.put(cf.column(outputColumnName), value.longValue());
        } else if (typedValue instanceof Double value) {
            row.put(cf.column(outputColumnName), value.doubleValue());
        } else if (typedValue instanceof Boolean value) {
            row.put(cf.column(outputColumnName), value.booleanValue());
        } else {
            throw new IllegalArgumentException(
                    String.format("Unsupported value type for output column '%s': %s", outputColumnName, typedValue.getClass().getName())
            );
        }
    }

    /**
     * Null means no value. Arrays always become their JSON text, whatever the column type. Strings
     * pass as text into STRING columns, and numbers and booleans as their JSON text. Boolean
     * columns take booleans or the strings true and false in any case, so "TRUE" works and "yes"
     * does not. Date columns keep the string unparsed.
     */
    private Object convertValueForColumn(String fieldName, JsonElement fieldValue, Type expectedType) {
        if (fieldValue == null || fieldValue.isJsonNull()) {
            return null;
        }
        // Arrays are stored as their JSON text.
        if (fieldValue.isJsonArray()) {
            return fieldValue.toString();
        }
        if (fieldValue.isJsonObject()) {
            if (Type.STRING.equals(expectedType)) {
                // Objects are only accepted in string columns, as their JSON text.
                return fieldValue.toString();
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }

        JsonPrimitive primitive = fieldValue.getAsJsonPrimitive();
        if (Type.STRING.equals(expectedType)) {
            return primitive.isString() ? primitive.getAsString() : primitive.toString();
        }
        if (Type.BOOLEAN.equals(expectedType)) {
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                String asString = primitive.getAsString();
                if ("true".equalsIgnoreCase(asString) || "false".equalsIgnoreCase(asString)) {
                    return Boolean.parseBoolean(asString);
                }
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }
        if (Type.INT.equals(expectedType)) {
            if (primitive.isNumber()) {
                try {
                    // intValueExact accepts 3.0 as 3 but rejects 3.5 or values outside the int
                    // range, and both cases become an incompatible-type error.
                    return primitive.getAsBigDecimal().intValueExact();
                } catch (ArithmeticException e) {
                    throw incompatibleTypeException(fieldName, expectedType, fieldValue);
                }
            }
            if (primitive.isString()) {
                return Integer.parseInt(primitive.getAsString());
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }
        if (Type.BIGINT.equals(expectedType)) {
            if (primitive.isNumber()) {
                try {
                    return primitive.getAsBigDecimal().longValueExact();
                } catch (ArithmeticException e) {
                    throw incompatibleTypeException(fieldName, expectedType, fieldValue);
                }
            }
            if (primitive.isString()) {
                return Long.parseLong(primitive.getAsString());
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }
        if (Type.FLOAT.equals(expectedType) || Type.DOUBLE.equals(expectedType)) {
            if (primitive.isNumber()) {
                // Numbers go through getAsDouble with no range or precision check, for FLOAT as
                // well as DOUBLE columns.
                return primitive.getAsDouble();
            }
            if (primitive.isString()) {
                return Double.parseDouble(primitive.getAsString());
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }
        if (Type.DATEONLY.equals(expectedType) || Type.DATETIMENOTZ.equals(expectedType)) {
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            throw incompatibleTypeException(fieldName, expectedType, fieldValue);
        }
        // Unknown/unsupported target type. Keep the value as a string instead of skipping the field.
        return primitive.isString() ? primitive.getAsString() : primitive.toString();
    }

    /**
     * The message names the field path, the schema type and the raw JSON value, and
     * writeFieldInAllRows logs it when it skips the field.
     */
    private static IllegalArgumentException incompatibleTypeException(String fieldName, Type expectedType, JsonElement value) {
        return new IllegalArgumentException(
                String.format(
                        "Incompatible type for field '%s': expected %s (from schema) but got value %s (from VLM)",
                        fieldName,
                        expectedType,
                        value
                )
        );
    }
}
