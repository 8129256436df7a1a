/*
 * Converts an Avro record schema into a BigQuery schema, and separately flattens an Avro schema by
 * removing nullable and array wrappers. Both paths classify a schema the same way: a two-branch
 * union with null first is NULLABLE, an array is REPEATED and anything else is REQUIRED. The
 * effective schema is then the non-null branch, the element type or the schema itself. Conversion
 * walks fields recursively, picks a BigQuery type from the effective Avro type plus its logical
 * type or properties, and then applies the mode. Unsupported shapes throw
 * IllegalArgumentException.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.StandardSQLTypeName;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalType;

public class AvroSchemaConverter {

    public com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema convertSchemaToBigQuerySchema(org.apache.avro.Schema schema)
    {
        // The top-level schema must be a record, because only its fields are read; Avro throws for
        // getFields on other types.
        return Schema.of(convertFieldsToBigQueryFieldList(schema.getFields()));
    }

    private FieldList convertFieldsToBigQueryFieldList(List<org.apache.avro.Schema.Field> fields)
    {
        // Field order is kept, so BigQuery columns follow the Avro declaration order.
        ArrayList<Field> bigQueryFields = new ArrayList<>(fields.size());
        for (org.apache.avro.Schema.Field field : fields) {
            bigQueryFields.add(convertFieldToBigQueryField(field));
        }
        return FieldList.of(bigQueryFields);
    }

    private Field convertFieldToBigQueryField(org.apache.avro.Schema.Field field)
    {
        Field.Builder bigQueryFieldBuilder;
        // The mode is worked out from the declared schema before unwrapping, so NULLABLE or
        // REPEATED is decided on the wrapper and the type on what it wraps.
        final Field.Mode bigQueryFieldMode = getBigQueryFieldMode(field.schema());
        final org.apache.avro.Schema effectiveSchema = getEffectiveSchema(field.schema(), bigQueryFieldMode);
        switch (effectiveSchema.getType()) {
            case RECORD: {
                bigQueryFieldBuilder = createBigQueryRecordFieldBuilder(field, effectiveSchema);
                break;
            }
            case STRING: {
                bigQueryFieldBuilder = createBigQueryStringFieldBuilder(field, effectiveSchema);
                break;
            }
            case BYTES: {
                bigQueryFieldBuilder = createBigQueryBytesFieldBuilder(field, effectiveSchema);
                break;
            }
            case INT: {
                bigQueryFieldBuilder = createBigQueryIntFieldBuilder(field, effectiveSchema);
                break;
            }
            case LONG: {
                bigQueryFieldBuilder = createBigQueryLongFieldBuilder(field, effectiveSchema);
                break;
            }
            case DOUBLE: {
                bigQueryFieldBuilder = createBigQueryDoubleFieldBuilder(field);
                break;
            }
            case BOOLEAN: {
                bigQueryFieldBuilder = createBigQueryBooleanFieldBuilder(field);
                break;
            }
            // FLOAT, MAP, ENUM, FIXED, a bare NULL, and an ARRAY reached through a nullable union
            // such as [null, array] all end here.
            default: {
                throw new IllegalArgumentException(String.format("Unexpected schema type: %s", effectiveSchema.getType()));
            }
        }
        // The mode is set last so it applies to whichever builder the type branch produced.
        bigQueryFieldBuilder.setMode(bigQueryFieldMode);
        return bigQueryFieldBuilder.build();
    }

    private static org.apache.avro.Schema getEffectiveSchema(org.apache.avro.Schema schema, Field.Mode bigQueryFieldMode)
    {
        switch (bigQueryFieldMode) {
            // Index 1 is the non-null branch; getBigQueryFieldMode has already checked that there
            // are exactly two branches with null first.
            case NULLABLE: {
                return schema.getTypes().get(1);
            }
            case REPEATED: {
                // Only one level is removed: for an array of arrays the effective schema is still
                // an array, which the conversion switch rejects.
                return schema.getElementType();
            }
            case REQUIRED:
            default: {
                return schema;
            }
        }
    }

    private static org.apache.avro.Schema getEffectiveSchema(org.apache.avro.Schema schema)
    {
        return getEffectiveSchema(schema, getBigQueryFieldMode(schema));
    }

    private static Field.Mode getBigQueryFieldMode(org.apache.avro.Schema schema)
    {
        if (schema.getType() == org.apache.avro.Schema.Type.UNION) {
            // The order of branches matters: [string, null] is rejected even though it is
            // nullable, because null must come first.
            ArrayList<org.apache.avro.Schema> types = new ArrayList<>(schema.getTypes());
            if (types.size() != 2) {
                throw new IllegalArgumentException(String.format("Unexpected number of types in union: %d", types.size()));
            }
            org.apache.avro.Schema.Type nullSchemaType = types.get(0).getType();
            if (nullSchemaType != org.apache.avro.Schema.Type.NULL) {
                throw new IllegalArgumentException(String.format("Unexpected first type of union: %s", nullSchemaType));
            }
            return Field.Mode.NULLABLE;
        } else if (schema.getType() == org.apache.avro.Schema.Type.ARRAY) {
            return Field.Mode.REPEATED;
        } else {
            return Field.Mode.REQUIRED;
        }
    }

    private Field.Builder createBigQueryRecordFieldBuilder(org.apache.avro.Schema.Field field, org.apache.avro.Schema effectiveSchema)
    {
        // STRUCT subfields are converted recursively from the record's own fields, and each one
        // gets its own mode.
        return Field.newBuilder(field.name(), StandardSQLTypeName.STRUCT, convertFieldsToBigQueryFieldList(effectiveSchema.getFields()));
    }

    private Field.Builder createBigQueryStringFieldBuilder(org.apache.avro.Schema.Field field, org.apache.avro.Schema effectiveSchema)
    {
        StandardSQLTypeName bigQueryFieldType;
        // Both are read as raw string properties with getProp; if both are present, datetime wins
        // because it is checked first.
        if ("datetime".equals(effectiveSchema.getProp("logicalType"))) {
            bigQueryFieldType = StandardSQLTypeName.DATETIME;
        } else if ("GEOGRAPHY".equals(effectiveSchema.getProp("sqlType"))) {
            bigQueryFieldType = StandardSQLTypeName.GEOGRAPHY;
        } else {
            bigQueryFieldType = StandardSQLTypeName.STRING;
        }
        return Field.newBuilder(field.name(), bigQueryFieldType);
    }

    private Field.Builder createBigQueryBytesFieldBuilder(org.apache.avro.Schema.Field field, org.apache.avro.Schema effectiveSchema)
    {
        if (effectiveSchema.getLogicalType() != null
                && "decimal".equals(effectiveSchema.getLogicalType().getName())) {
            // Precision and scale must be stored as integers; the int casts below unbox them and
            // throw ClassCastException for any other number type.
            if (effectiveSchema.getObjectProp("precision") == null || effectiveSchema.getObjectProp("scale") == null) {
                throw new IllegalArgumentException("Missing bytes (decimal) schema precision and/or scale");
            }
            int precision = (int) effectiveSchema.getObjectProp("precision");
            int scale = (int) effectiveSchema.getObjectProp("scale");

            final StandardSQLTypeName bigQueryFieldType;
            final int defaultPrecision;
            // NUMERIC holds up to 29 integer digits and 9 fractional ones. Precision 10 with scale
            // 2 fits (10 <= 31 and 2 <= 9), while precision 40 with scale 2, or any scale above 9,
            // goes to BIGNUMERIC.
            if (precision <= scale + 29 && scale <= 9) {
                bigQueryFieldType = StandardSQLTypeName.NUMERIC;
                defaultPrecision = 38;
            } else {
                bigQueryFieldType = StandardSQLTypeName.BIGNUMERIC;
                defaultPrecision = 77;
            }

            Field.Builder builder = Field.newBuilder(field.name(), bigQueryFieldType);
            // When precision equals the type's default, neither precision nor scale is set, so
            // precision 38 with scale 9 yields bare NUMERIC. A zero scale is also omitted, so
            // precision 20 with scale 0 sets only precision 20.
            if (precision != defaultPrecision) {
                builder.setPrecision((long) precision);
                if (scale != 0) {
                    builder.setScale((long) scale);
                }
            }
            return builder;
        } else {
            return Field.newBuilder(field.name(), StandardSQLTypeName.BYTES);
        }
    }

    private Field.Builder createBigQueryIntFieldBuilder(org.apache.avro.Schema.Field field, org.apache.avro.Schema effectiveSchema)
    {
        LogicalType logicalType = effectiveSchema.getLogicalType();
        // A plain Avro int has no mapping here; only the date logical type is accepted, and it
        // becomes DATE.
        if (logicalType == null) {
            throw new IllegalArgumentException("Missing int schema logicalType");
        }
        if (!"date".equals(logicalType.getName())) {
            throw new IllegalArgumentException(String.format("Unexpected int schema logicalType: %s", logicalType.getName()));
        }
        return Field.newBuilder(field.name(), StandardSQLTypeName.DATE);
    }

    private Field.Builder createBigQueryLongFieldBuilder(org.apache.avro.Schema.Field field, org.apache.avro.Schema effectiveSchema)
    {
        StandardSQLTypeName bigQueryFieldType;
        // Only the micros variants map to time types; a long with any other logical type,
        // timestamp-millis included, becomes INT64.
        if (effectiveSchema.getLogicalType() != null
                && "timestamp-micros".equals(effectiveSchema.getLogicalType().getName())) {
            bigQueryFieldType = StandardSQLTypeName.TIMESTAMP;
        } else if (effectiveSchema.getLogicalType() != null
                && "time-micros".equals(effectiveSchema.getLogicalType().getName())) {
            bigQueryFieldType = StandardSQLTypeName.TIME;
        } else {
            bigQueryFieldType = StandardSQLTypeName.INT64;
        }
        return Field.newBuilder(field.name(), bigQueryFieldType);
    }

    private Field.Builder createBigQueryDoubleFieldBuilder(org.apache.avro.Schema.Field field)
    {
        return Field.newBuilder(field.name(), StandardSQLTypeName.FLOAT64);
    }

    private Field.Builder createBigQueryBooleanFieldBuilder(org.apache.avro.Schema.Field field)
    {
        return Field.newBuilder(field.name(), StandardSQLTypeName.BOOL);
    }

    public org.apache.avro.Schema flattenSchema(org.apache.avro.Schema schema)
    {
        // One nullable or array layer is unwrapped before looking for a record, so the result
        // never carries that top wrapper.
        final org.apache.avro.Schema effectiveSchema = getEffectiveSchema(schema);

        if (effectiveSchema.getType() == org.apache.avro.Schema.Type.RECORD) {
            String name = effectiveSchema.getName();
            String doc = effectiveSchema.getDoc();
            String namespace = effectiveSchema.getNamespace();
            boolean isError = effectiveSchema.isError();
            // Recursion through flattenFields flattens every nested field the same way, so
            // nullable fields end up non-null and array fields end up as their element type.
            List<org.apache.avro.Schema.Field> fields = flattenFields(effectiveSchema.getFields());
            // Name, namespace, doc and error flag are copied so the new record keeps the same full
            // name.
            return org.apache.avro.Schema.createRecord(name, doc, namespace, isError, fields);
        } else {
            return effectiveSchema;
        }
    }

    private List<org.apache.avro.Schema.Field> flattenFields(List<org.apache.avro.Schema.Field> fields)
    {
        ArrayList<org.apache.avro.Schema.Field> flatFields = new ArrayList<>(fields.size());
        for (org.apache.avro.Schema.Field field : fields) {
            // New Field objects are needed because an Avro field already placed in one record
            // cannot be added to another. The name, doc and default are carried over, except a
            // null default, which is dropped when the flattened schema no longer allows null.
            org.apache.avro.Schema flatSchema = flattenSchema(field.schema());
            Object defaultVal = field.defaultVal();
            // For example, a field [null, long] with default null flattens to long and ends with
            // no default, while a field whose type is null itself keeps its null default.
            if (defaultVal == JsonProperties.NULL_VALUE && flatSchema.getType() != org.apache.avro.Schema.Type.NULL) {
                defaultVal = null;
            }
            flatFields.add(new org.apache.avro.Schema.Field(field.name(), flatSchema, field.doc(), defaultVal));
        }
        return flatFields;
    }
}
