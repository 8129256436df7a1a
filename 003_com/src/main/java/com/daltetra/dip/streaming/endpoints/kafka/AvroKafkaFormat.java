/*
 * Converts between the platform's string-valued rows and Avro GenericRecords for Kafka topics, and
 * reads topic schemas from a Confluent schema registry. AvroKafkaFormatParams picks which schema
 * columns take part and builds the matching Avro schema. The deserializer walks each incoming
 * record, turns every value into a JsonElement tree and stores primitives as plain text and nested
 * values as JSON text in the row. The serializer goes the other way, parsing each row string
 * according to the column's declared type into a value that fits the Avro schema built in init.
 * Both sides resolve nullable unions to a concrete branch before reading element, value or logical
 * types.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.formats.avro.SchemaConverter;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.commons.lang.StringUtils;

public class AvroKafkaFormat {

    /**
     * Shared stateless-looking type helpers used by the serializer to turn date strings into
     * milliseconds since epoch; they are static, so every serializer instance uses the same
     * objects.
     */
    private static Date dateMeaning = new Date();
    private static DateOnly dateOnlyMeaning = new DateOnly();
    private static DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();

    /**
     * For a union, returns its first non-NULL branch, e.g. ["null","long"] gives long; a union
     * made only of NULL, or any non-union schema, comes back unchanged.
     */
    private static Schema getSubSchemaOfTypeBuiltByDSSIfNeeded(Schema fieldSchema) {
        if(fieldSchema.isUnion()) {
            for(Schema subSchema : fieldSchema.getTypes()) {
                if(subSchema.getType() != Schema.Type.NULL) {
                    return subSchema;
                }
            }
        }
        return fieldSchema;
    }

    /**
     * Like the helper above, but returns the first union branch whose type equals expected, so
     * ["null","string",{"type":"array"}] with ARRAY gives the array branch; if no branch matches,
     * the union itself is returned and callers fall back to it as the element or value schema.
     */
    private static Schema getSubSchemaOfTypeIfNeeded(Schema fieldSchema, Schema.Type expected) {
        if(fieldSchema.isUnion()) {
            for(Schema subSchema : fieldSchema.getTypes()) {
                if(subSchema.getType() == expected) {
                    return subSchema;
                }
            }
        }
        return fieldSchema;
    }

    /**
     * Column selection shared by the serializer and deserializer; an empty or null columnNames
     * list means every column of the given schema.
     */
    public static class AvroKafkaFormatParams {
        public List<String> columnNames = Lists.newArrayList();

        /**
         * With names given, the result follows the order of columnNames and silently drops names
         * the schema does not contain, so it can be shorter than columnNames.
         */
        private List<SchemaColumn> getSchemaColumns(com.daltetra.dip.coremodel.Schema schema) {
            if(columnNames == null || columnNames.isEmpty()) {
                return Lists.newArrayList(schema.getColumns());
            } else {
                final ArrayList<SchemaColumn> ret = Lists.newArrayList();
                for (String columnName : columnNames) {
                    final SchemaColumn sc = schema.getColumn(columnName);
                    if(sc != null) {
                        ret.add(sc);
                    }
                }
                return ret;
            }
        }

        /**
         * Builds the Avro record schema for just the selected columns, using the same HIVE flavor
         * as the serializer, so both describe identical fields.
         */
        public Schema getAvroSchema(com.daltetra.dip.coremodel.Schema schema) {
            List<SchemaColumn> columns = getSchemaColumns(schema);
            final com.daltetra.dip.coremodel.Schema subSchema = new com.daltetra.dip.coremodel.Schema(columns, false);
            return SchemaConverter.convertSchema(subSchema, SchemaConverter.AvroFlavor.HIVE);
        }

        /**
         * Unlike getSchemaColumns, names listed in columnNames are returned as given, including
         * ones the schema lacks.
         */
        private List<String> columnNamesForSchema(com.daltetra.dip.coremodel.Schema schema) {
            if(columnNames == null || columnNames.isEmpty()) {
                List<String> ret = Lists.newArrayList();
                for(SchemaColumn sc : schema.getColumns()) {
                    ret.add(sc.getName());
                }
                return ret;
            } else {
                return Lists.newArrayList(columnNames);
            }
        }

    }

    public static class AvroKafkaFormatDeserializer implements KafkaFormatDeserializer {

        private final AvroKafkaFormatParams params;

        /**
         * Empty means no column selection: deserialize then copies every field of the incoming
         * record.
         */
        private List<SchemaColumn> columns;
        private ColumnFactory cf;

        public AvroKafkaFormatDeserializer(AvroKafkaFormatParams params) {
            this.params = params;
        }

        /**
         * Must run before deserialize, since it sets cf and columns that deserialize reads.
         */
        @Override
        public void init(ColumnFactory cf, RowFactory rf, com.daltetra.dip.coremodel.Schema schema) {
            this.cf = cf;
            // A null or column-less schema gives an empty column list, which deserialize reads as
            // extract all record fields.
            if(schema == null || schema.getColumns().isEmpty()) {
                columns = Lists.newArrayList();
            } else {
                columns = params.getSchemaColumns(schema);
            }
        }

        @Override
        public String getKafkaDeserializer() {
            return "io.confluent.kafka.serializers.KafkaAvroDeserializer";
        }

        @Override
        public void deserialize(Object v, Row row) throws IOException {
            // A null Kafka value, such as a tombstone, leaves the row untouched.
            if(v  == null) {
                return;
            }
            if(!(v instanceof GenericRecord)) {
                throw new UnsupportedOperationException("Expected a GenericRecord, got " + (v == null ? "null" : v.getClass().getCanonicalName()));
            }
            GenericRecord record = (GenericRecord) v;
            GenericData genericData = new GenericData();
            final Schema recordSchema = record.getSchema();
            // With columns given, record fields absent from the selection are ignored and selected
            // columns absent from the record are skipped, leaving those row cells as they were.
            if(columns.isEmpty()) {
                // No schema specified, we "columns" are all the fields of the schema
                for (Schema.Field field : recordSchema.getFields()) {
                    extractField(row, record, field, null, genericData);
                }
            } else {
                // We have a schema specified, only extract those fields
                for (SchemaColumn sc : columns) {
                    final Schema.Field field = recordSchema.getField(sc.getName());
                    if(field != null) {
                        extractField(row, record, field, sc, genericData);
                    }
                }
            }
        }

        /**
         * Stores one top-level field into the row: a JsonNull removes the cell, a primitive is
         * stored as its raw text (number 42 becomes 42, string abc becomes abc), and arrays or
         * objects are stored as their JSON text. Any failure is wrapped in an IOException naming
         * the field.
         */
        private void extractField(Row row, GenericRecord record, Schema.Field field, SchemaColumn sc, GenericData genericData) throws IOException {
            try {
                final Object fieldValue = genericData.getField(record, field.name(), field.pos());
                final JsonElement jsonValue = extractFieldValue(fieldValue, field.schema(), sc);
                if (jsonValue instanceof JsonNull) {
                    row.delete(cf.column(field.name()));
                } else if (jsonValue instanceof JsonPrimitive) {
                    // Columns are only strings so no need to serialize again
                    // (eg, if string "1234", we don't want '"1234"' which would be the json expr, we want '1234')
                    final JsonPrimitive jsonPrimitive = (JsonPrimitive) jsonValue;
                    row.put(cf.column(field.name()), jsonPrimitive.getAsString());
                } else {
                    row.put(cf.column(field.name()), jsonValue.toString());
                }
            } catch (Exception e) {
                throw new IOException("Cannot deserialize avro value for column " + field.name(), e);
            }
        }

        /**
         * Overload used for nested records: the JsonElement, JsonNull included, is added to the
         * sub-object as is, so nested values keep their JSON types instead of becoming strings.
         */
        private void extractField(JsonObject row, GenericRecord record, Schema.Field field, SchemaColumn sc, GenericData genericData) throws IOException {
            try {
                final Object fieldValue = genericData.getField(record, field.name(), field.pos());
                final JsonElement jsonValue = extractFieldValue(fieldValue, field.schema(), sc);
                row.add(field.name(), jsonValue);
            } catch (Exception e) {
                throw new IOException("Cannot deserialize avro value for column " + field.name(), e);
            }
        }

        /**
         * Recursively turns one Avro value into JSON. Records are checked first, then String,
         * Boolean, Number, Map and Collection; anything else, such as an Avro Utf8 string or an
         * enum symbol, falls through to its toString text. fieldSchema and sc guide only the
         * number, list, map and record cases.
         */
        private JsonElement extractFieldValue(Object fieldValue, Schema fieldSchema, SchemaColumn sc) throws IOException {
            if (fieldValue == null) {
                return JsonNull.INSTANCE;
            }
            if (fieldValue instanceof GenericRecord) {
                return extractStructFieldValue((GenericRecord) fieldValue, sc);
            }
            if (fieldValue instanceof String) {
                return new JsonPrimitive((String) fieldValue);
            }
            if (fieldValue instanceof Boolean) {
                return new JsonPrimitive((Boolean) fieldValue);
            }
            if (fieldValue instanceof Number) {
                return extractNumberFieldValue((Number) fieldValue, fieldSchema, sc);
            }
            if (fieldValue instanceof Map) {
                return extractMapFieldValue((Map<Object, ?>) fieldValue, fieldSchema, sc);
            }
            if (fieldValue instanceof Collection) {
                return extractListFieldValue((Collection<?>) fieldValue, fieldSchema, sc);
            }

            return new JsonPrimitive(fieldValue.toString());
        }

        /**
         * Each element is converted with the array's element schema and, when a column is known,
         * its arrayContent description, so nested dates inside arrays are still recognised.
         */
        private JsonArray extractListFieldValue(Collection<?> fieldValue, Schema fieldSchema, SchemaColumn sc) throws IOException {
            final Collection<?> collection = fieldValue;
            fieldSchema = AvroKafkaFormat.getSubSchemaOfTypeIfNeeded(fieldSchema, Schema.Type.ARRAY);
            Schema arraySchema;
            if(fieldSchema.getType() == Schema.Type.ARRAY)
                arraySchema = fieldSchema.getElementType();
            else
                arraySchema = fieldSchema;

            JsonArray unwrapped = new JsonArray();
            for(Object x : collection) {
                unwrapped.add(extractFieldValue(x, arraySchema, sc == null ? null : sc.arrayContent));
            }
            return unwrapped;
        }

        /**
         * Keys are converted with toString, so Utf8 or other key objects become JSON member names;
         * values use the map's value schema and the column's mapValues description.
         */
        private JsonObject extractMapFieldValue(Map<Object, ?> fieldValue, Schema fieldSchema, SchemaColumn sc) throws IOException {
            final Map<Object, ?> map = fieldValue;
            fieldSchema = AvroKafkaFormat.getSubSchemaOfTypeIfNeeded(fieldSchema, Schema.Type.MAP);
            Schema valueSchema;
            if(fieldSchema.getType() == Schema.Type.MAP)
                valueSchema = fieldSchema.getValueType();
            else
                valueSchema = fieldSchema;
            JsonObject unwrapped = new JsonObject();
            for(Map.Entry<Object, ?> e: map.entrySet()) {
                String n = e.getKey().toString();
                unwrapped.add(n, extractFieldValue(e.getValue(), valueSchema, sc == null ? null : sc.mapValues));
            }
            return unwrapped;
        }

        /**
         * Picks the text form of a number. An Avro logical type on the resolved schema wins over
         * the column type: int date gives a date-only string, long timestamp-millis or
         * timestamp-micros gives a UTC date with a trailing Z, and the local-timestamp variants
         * give a date without zone. Only when no such logical type is present does the column type
         * decide, and a plain number is returned otherwise.
         */
        private static JsonPrimitive extractNumberFieldValue(Number fieldValue, Schema fieldSchema, SchemaColumn sc) {
            fieldSchema = AvroKafkaFormat.getSubSchemaOfTypeBuiltByDSSIfNeeded(fieldSchema);

            if (fieldSchema.getType() == Schema.Type.INT && fieldSchema.getLogicalType() != null
                    && "date".equalsIgnoreCase(fieldSchema.getLogicalType().getName())) {
                return dateOnlyFromNumber(fieldValue);
            } else if (fieldSchema.getType() == Schema.Type.LONG && fieldSchema.getLogicalType() != null
                    && "timestamp-millis".equalsIgnoreCase(fieldSchema.getLogicalType().getName())) {
                return dateFromNumber(fieldValue);
            } else if (fieldSchema.getType() == Schema.Type.LONG && fieldSchema.getLogicalType() != null
                    && "timestamp-micros".equalsIgnoreCase(fieldSchema.getLogicalType().getName())) {
                // Micros are brought to millis by integer division before formatting, e.g.
                // 1700000000123456 becomes 1700000000123, dropping the sub-millisecond part.
                return dateFromNumber(fieldValue.longValue() / 1000L);
            } else if (fieldSchema.getType() == Schema.Type.LONG && fieldSchema.getLogicalType() != null
                    && "local-timestamp-millis".equalsIgnoreCase(fieldSchema.getLogicalType().getName())) {
                return datetimeNoTzFromNumber(fieldValue);
            } else if (fieldSchema.getType() == Schema.Type.LONG && fieldSchema.getLogicalType() != null
                    && "local-timestamp-micros".equalsIgnoreCase(fieldSchema.getLogicalType().getName())) {
                return datetimeNoTzFromNumber(fieldValue.longValue() / 1000L);
            } else if (sc != null && sc.getType() == Type.DATE) {
                return dateFromNumber(fieldValue);
            } else if (sc != null && sc.getType() == Type.DATEONLY) {
                return dateOnlyFromNumber(fieldValue);
            } else if (sc != null && sc.getType() == Type.DATETIMENOTZ) {
                return datetimeNoTzFromNumber(fieldValue);
            } else
                return new JsonPrimitive(fieldValue);
        }

        /**
         * A nested record is expanded into a JSON object; the column's objectFields, when present,
         * restrict and order the fields, otherwise every record field is copied. A new GenericData
         * is used for field access, like in deserialize.
         */
        private JsonObject extractStructFieldValue(GenericRecord fieldValue, SchemaColumn sc) throws IOException {
            final GenericRecord record = fieldValue;
            final Schema recordSchema = record.getSchema();
            GenericData genericData = new GenericData();
            List<SchemaColumn> recordColumns = sc == null ? null : sc.objectFields;
            JsonObject subRow = new JsonObject();
            if (recordColumns == null || recordColumns.isEmpty()) {
                // No sub schema specified, we "columns" are all the fields of the schema
                for (Schema.Field field : recordSchema.getFields()) {
                    extractField(subRow, record, field, null, genericData);
                }
            } else {
                // We have a sub schema specified, only extract those fields
                for (SchemaColumn sub : recordColumns) {
                    final Schema.Field field = recordSchema.getField(sub.getName());
                    if (field != null) {
                        extractField(subRow, record, field, sub, genericData);
                    }
                }
            }
            return subRow;
        }

        /**
         * Formats millis without appending a zone marker, unlike dateFromNumber below.
         */
        private static JsonPrimitive datetimeNoTzFromNumber(final Number fieldValue) {
            final long ts = fieldValue.longValue();
            return new JsonPrimitive(DatetimeNoTz.CANONICAL_FORMATTER.print(ts));
        }

        /**
         * The Z suffix marks the formatted millis as UTC.
         */
        private static JsonPrimitive dateFromNumber(final Number fieldValue) {
            final long ts = fieldValue.longValue();
            return new JsonPrimitive(Date.CANONICAL_FORMATTER.print(ts) + "Z");
        }

        /**
         * The number is days since epoch, as Avro's date logical type stores it: 0 gives LocalDate
         * 1970-01-01, which is rebuilt as midnight UTC and formatted, keeping only the first ten
         * characters.
         */
        private static JsonPrimitive dateOnlyFromNumber(final Number fieldValue) {
            final int epochDays = fieldValue.intValue();
            LocalDate date = LocalDate.ofEpochDay(epochDays);
            DateTime dateTime = new DateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC);
            return new JsonPrimitive(Date.CANONICAL_FORMATTER.print(dateTime).substring(0, 10));
        }

        @Override
        public List<String> columnNamesForSchema(com.daltetra.dip.coremodel.Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        /**
         * Reads the latest schema registered under the subject topic-key or topic-value from the
         * registry named by schema.registry.url and converts it to a platform schema; a blank URL
         * fails at once.
         */
        @Override
        public com.daltetra.dip.coremodel.Schema fetchSchema(Properties props, String topic, boolean isKey) throws Exception {
            final String url = props.getProperty("schema.registry.url");
            if (StringUtils.isBlank(url)) {
                throw new Exception("Schema registry not set, can't query");
            }

            final RestService restService = new RestService(url);
            // Every consumer property is passed to the REST client as a string, so registry
            // authentication or TLS settings given among the Kafka properties reach it too.
            restService.configure(props.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                            e -> String.valueOf(e.getKey()),
                            e -> String.valueOf(e.getValue()))));
            // The client is closed when the lookup ends; 10 is the size of its schema cache.
            try (final CachedSchemaRegistryClient client = new CachedSchemaRegistryClient(restService, 10)) {
                final SchemaMetadata metadata = client.getLatestSchemaMetadata(String.format("%s-%s", topic, isKey ? "key" : "value"));
                final Schema avroSchema = new Schema.Parser().parse(metadata.getSchema());
                return SchemaConverter.convertSchema(avroSchema);
            }
        }

        @Override
        public List<SchemaColumn> getSchemaColumns(com.daltetra.dip.coremodel.Schema schema) {
            return params.getSchemaColumns(schema);
        }
    }

    public static class AvroKafkaFormatSerializer implements KafkaFormatSerializer {

        private final AvroKafkaFormatParams params;
        /**
         * Set by init; serialize iterates these columns, in the order given by the params.
         */
        private List<SchemaColumn> columns;
        private Schema avroSchema;
        private ColumnFactory cf;
        /**
         * Per-instance helper that turns non-numeric strings into booleans without throwing.
         */
        private com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

        public AvroKafkaFormatSerializer(AvroKafkaFormatParams params) {
            this.params = params;
        }

        /**
         * Must run before serialize; it fixes the column list and the Avro schema every built
         * record will use.
         */
        @Override
        public void init(ColumnFactory cf, com.daltetra.dip.coremodel.Schema schema) {
            this.cf = cf;
            this.columns = params.getSchemaColumns(schema);
            final com.daltetra.dip.coremodel.Schema subSchema = new com.daltetra.dip.coremodel.Schema(columns, false);
            avroSchema = SchemaConverter.convertSchema(subSchema, SchemaConverter.AvroFlavor.HIVE);
        }

        @Override
        public String getKafkaSerializer() {
            return "io.confluent.kafka.serializers.KafkaAvroSerializer";
        }

        Schema getAvroSchema() {
            return avroSchema;
        }

        /**
         * Builds one record per row. A null or empty cell becomes JsonNull, which serializeValue
         * maps to null, and the field is then cleared so build() falls back to the field's schema
         * default. Any conversion failure is rethrown as an IOException naming the column.
         */
        @Override
        public Object serialize(Row row) throws IOException {
            final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(avroSchema);
            for(SchemaColumn column : columns) {
                final String v = row.get(cf.column(column.getName()));
                final Schema.Field field = avroSchema.getField(column.getName());
                try {
                    // Top-level row values are always strings, so they are wrapped as string
                    // primitives; number-aware branches in serializeValue only apply to nested
                    // JSON values.
                    final Object converted = serializeValue(column, field.schema(), StringUtils.isEmpty(v) ? JsonNull.INSTANCE : new JsonPrimitive(v));
                    if(converted == null) {
                        recordBuilder.clear(field);
                    } else
                        recordBuilder.set(field, converted);

                } catch (Exception e) {
                    throw new IOException("Failed to serialize value of column " + column.getName(), e);
                }
            }
            return recordBuilder.build();
        }

        /**
         * Converts one JSON value to the Java object Avro expects, driven by the platform column
         * type, recursing for arrays, maps and objects. Null input and any type not listed in the
         * switch give null, which callers turn into a cleared field.
         */
        private Object serializeValue(SchemaColumn column, Schema fieldSchema, JsonElement value) {
            if(value == null || value.isJsonNull()) {
                return null;
            }
            // Nullable unions are reduced to their first non-null branch, so the array, map and
            // record branches below see the concrete schema.
            fieldSchema = AvroKafkaFormat.getSubSchemaOfTypeBuiltByDSSIfNeeded(fieldSchema);
            Object converted = null;
            final Type columType = column.getType();
            switch (columType) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                if(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    // Integers are read as a long first; a string that does not parse gives null
                    // and the field is cleared.
                    converted = value.getAsLong();
                } else
                    converted = DKULongs.tryParse(value.getAsString());
                // Narrowing keeps only the low bits without range checks, e.g. 300 as TINYINT
                // becomes byte 44 and as SMALLINT stays 300; BIGINT stays a Long.
                if(converted != null) {
                    if(columType == Type.INT) {
                        converted = ((Long) converted).intValue();
                    } else if(columType == Type.SMALLINT) {
                        converted = ((Long) converted).shortValue();
                    } else if(columType == Type.TINYINT) {
                        converted = ((Long) converted).byteValue();
                    }
                }
                break;
            case FLOAT:
            case DOUBLE:
                if(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    converted = value.getAsDouble();
                } else
                    converted = DKUDoubles.tryParse(value.getAsString());
                if(converted != null && columType == Type.FLOAT) {
                    converted = ((Double) converted).floatValue();
                }
                break;
            case BOOLEAN:
                if(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    // Numeric JSON values are true when non-zero, e.g. 0 gives false and 2.5 gives
                    // true.
                    converted = value.getAsDouble() != 0;
                } else
                    converted = booleanMeaning.parseNoFail(value.getAsString());
                break;
            case DATE:
                converted = dateMeaning.msSinceEpoch(value.getAsString());
                break;
            case DATEONLY:
                // Avro date fields hold whole days, so the millis are divided by the length of a
                // day: 86400000 ms gives day 1.
                converted = (int)(dateOnlyMeaning.msSinceEpoch(value.getAsString()) / 86400000L);
                break;
            case DATETIMENOTZ:
                converted = datetimeNoTzMeaning.msSinceEpoch(value.getAsString());
                break;
            case STRING:
            case GEOMETRY:
            case GEOPOINT:
                converted = value.getAsString();
                break;
            case ARRAY: {
                if(value.isJsonArray()) {
                    // Nested array elements may already be parsed JSON arrays, while a top-level
                    // cell holds the array as JSON text and must be parsed.
                    converted = value.getAsJsonArray();
                } else
                    converted = JSON.parse(value.getAsString(), JsonArray.class);

                Schema arraySchema;
                if(fieldSchema.getType() == Schema.Type.ARRAY)
                    arraySchema = fieldSchema.getElementType();
                else
                    arraySchema = fieldSchema;

                final List<Object> values = new ArrayList<>();
                // Each element is converted with the column's arrayContent, so nulls inside the
                // array are kept as null entries.
                for (JsonElement x : (JsonArray) converted) {
                    values.add(serializeValue(column.arrayContent, arraySchema, x));
                }
                converted = values;
                break;
            }
            case MAP: {
                if(value.isJsonObject()) {
                    converted = value.getAsJsonObject();
                } else
                    converted = JSON.parse(value.getAsString(), JsonObject.class);


                Schema valueSchema;
                if(fieldSchema.getType() == Schema.Type.MAP)
                    valueSchema = fieldSchema.getValueType();
                else
                    valueSchema = fieldSchema;

                // Keys keep their JSON names; the HashMap does not keep the input order.
                final Map<String, Object> values = new HashMap<>();
                for(Map.Entry<String, JsonElement> e : ((JsonObject) converted).entrySet()) {
                    values.put(e.getKey(),  serializeValue(column.mapValues, valueSchema, e.getValue()));
                }
                converted = values;
                break;
            }
            case OBJECT: {
                if(value.isJsonObject()) {
                    converted = value.getAsJsonObject();
                } else
                    converted = JSON.parse(value.getAsString(), JsonObject.class);

                // Builds a nested record field by field from the column's objectFields; a member
                // missing from the JSON object gives a null from get and is cleared, so build()
                // applies the field default.
                final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(fieldSchema);
                for (SchemaColumn fieldColumn : column.objectFields) {
                    JsonElement v = ((JsonObject) converted).get(fieldColumn.getName());
                    final Schema.Field field = fieldSchema.getField(fieldColumn.getName());
                    final Object fieldValue = serializeValue(fieldColumn, field.schema(), v);
                    if (fieldValue == null) {
                        recordBuilder.clear(field);
                    } else
                        recordBuilder.set(field, fieldValue);
                }
                converted = recordBuilder.build();
                break;
            }
            default: break;
            }

            return converted;
        }

        @Override
        public List<String> columnNamesForSchema(com.daltetra.dip.coremodel.Schema schema) {
            return params.columnNamesForSchema(schema);
        }

        @Override
        public List<SchemaColumn> getSchemaColumns(com.daltetra.dip.coremodel.Schema schema) {
            return params.getSchemaColumns(schema);
        }
    }
}
