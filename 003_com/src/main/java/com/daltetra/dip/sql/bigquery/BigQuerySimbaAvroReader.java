/*
 * Converts Avro values, reached only through reflection, into Gson JSON trees in which values are
 * wrapped as {"v": ...} and records list their fields under "f". The public entry points readArray
 * and readStruct both go through readObject, which wraps whatever readElement returns. readElement
 * switches on a BigQueryType: nested arrays and records recurse through readArrayElement and
 * readStructElement, and scalars are formatted as strings. BigQueryTypeInferrer derives each
 * element's or field's type from its Avro schema by unwrapping two-branch unions and reading the
 * logical type name and decimal scale. The logger is the only state shared between calls.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.util.ReflectionUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.io.BaseEncoding;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalTime;
import com.daltetra.dss.shadelib.org.joda.time.chrono.ISOChronology;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Helper class to parse the Avro values returned by the BigQuery Simba connector.
 */
public class BigQuerySimbaAvroReader {
    /**
     * Used only by getScale, when a decimal scale property cannot be parsed.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery.simba.avro");

    /**
     * Scale assumed when the schema gives none or an unreadable one, and applied to every NUMERIC
     * value in formatDecimal; for example, an unscaled value of 1500000000 reads as "1.500000000".
     */
    private static final int DEFAULT_BIG_DECIMAL_SCALE = 9;

    /**
     * Reads an Avro array object.
     * @return a JSON object whose "v" property holds the JSON array of the element values
     */
    public static JsonElement readArray(Object object) throws ReflectiveOperationException {
        // A null object yields {"v":null}, because readElement maps null to JSON null before
        // readObject wraps it.
        return readObject(object, BigQueryType.ARRAY);
    }

    /**
     * Reads an Avro record object.
     * @return a JSON object whose "v" property holds a JSON object with the field values stored in the "f" property as an array
     */
    public static JsonElement readStruct(Object object) throws ReflectiveOperationException {
        return readObject(object, BigQueryType.STRUCT);
    }

    /**
     * Used both for the top-level value and for each non-null array element and every record
     * field, so nested values also carry their own "v" wrapper.
     */
    private static JsonElement readObject(Object object, BigQueryType sqlType) throws ReflectiveOperationException {
        JsonObject result = new JsonObject();
        result.add("v", readElement(object, sqlType));
        return result;
    }

    private static JsonElement readElement(Object object, BigQueryType sqlType) throws ReflectiveOperationException {

        // Null is handled here, before the type switch, so none of the casts below ever sees null.
        if (object == null) {
            return JsonNull.INSTANCE;
        }

        switch (sqlType) {
            case ARRAY:
                return readArrayElement(object);
            case STRUCT:
                return readStructElement(object);
            case TIMESTAMP:
                // The cast fails with ClassCastException if the Avro value is not a Long;
                // formatTimestamp treats it as microseconds.
                return new JsonPrimitive(formatTimestamp((Long) object));
            case TIMESTAMP_MILLIS:
                // Millisecond timestamps are passed to the formatter unchanged, with no division.
                return new JsonPrimitive(DKUDateUtils.isoFormatUTC((Long) object));
            case TIME:
                return new JsonPrimitive(formatTime((Long) object));
            case NUMERIC:
            case BIGNUMERIC:
                // Both decimal types share formatDecimal, which picks the scale from sqlType.
                return new JsonPrimitive(formatDecimal(object, sqlType));
            case DATE:
                // DATE values arrive as an Integer count of days since the epoch.
                return new JsonPrimitive(formatDate((Integer) object));
            case BYTES:
                return new JsonPrimitive(formatBytes((ByteBuffer) object));
            case BOOLEAN:
                return new JsonPrimitive(formatBoolean(object));
            default:
                // INT64, FLOAT64, STRING, DATETIME and GEOGRAPHY all take this branch and are
                // rendered with toString.
                return new JsonPrimitive(object.toString());
        }
    }

    private static JsonElement readArrayElement(Object array) throws ReflectiveOperationException {

        if (array == null) {
            return JsonNull.INSTANCE;
        }

        Object schema = ReflectionUtils.invokeMethod(array, "getSchema");
        Object elementType = ReflectionUtils.invokeMethod(schema, "getElementType");
        // The element type is inferred once from the array schema and applied to every element.
        BigQueryType bqType = new BigQueryTypeInferrer(elementType).getSQLType();
        Iterator<?> iterator = (Iterator<?>) ReflectionUtils.invokeMethod(array, "iterator");
        JsonArray result = new JsonArray();

        while (iterator.hasNext()) {
            Object next = iterator.next();

            // Null elements are added as a bare JSON null, while the others are wrapped, so [1,
            // null] becomes [{"v":"1"}, null].
            result.add(next != null ? readObject(next, bqType) : JsonNull.INSTANCE);

        }
        return result;
    }

    private static JsonElement readStructElement(Object indexedRecord) throws ReflectiveOperationException {
        if (indexedRecord == null) {
            return JsonNull.INSTANCE;
        }

        JsonArray jsonArray = new JsonArray();
        // The field list comes from the record's schema, and index i in this list matches the
        // positional get(i) below.
        List<?> fields = ((List<?>) ReflectionUtils.invokeMethod(List.class,
                ReflectionUtils.invokeMethod(Object.class, indexedRecord, "getSchema"), "getFields"));
        final int size = fields.size();
        for (int i = 0; i < size; ++i) {
            Object schema = ReflectionUtils.invokeMethod(Object.class, fields.get(i), "schema");
            // Each field gets its own type, so a record can mix scalars, arrays and nested
            // records.
            BigQueryType bqType = new BigQueryTypeInferrer(schema).getSQLType();

            // get(int) is looked up on the record's own class through reflection
            Object fieldValue = ReflectionUtils.getMethod(indexedRecord.getClass(), "get", int.class).invoke(indexedRecord, i);

            // A null field value still produces {"v":null}, which keeps the "f" array the same
            // length as the schema's field list.
            jsonArray.add(readObject(fieldValue, bqType));
        }

        JsonObject result = new JsonObject();
        // readObject wraps this object again, so a record ends up as {"v":{"f":[...]}}.
        result.add("f", jsonArray);
        return result;
    }

    /**
     * BigQuery column types that the inferrer can produce; TIMESTAMP_MILLIS separates millisecond
     * longs from microsecond ones so that readElement skips the division.
     */
    private enum BigQueryType {
        BOOLEAN,
        INT64,
        FLOAT64,
        BYTES,
        STRING,
        DATE,
        DATETIME,
        TIMESTAMP,
        TIMESTAMP_MILLIS,
        TIME,
        NUMERIC,
        BIGNUMERIC,
        GEOGRAPHY,
        ARRAY,
        STRUCT;
    }

    /**
     * typeHolder is the schema that carries the logical type and properties such as scale, and
     * elementType is its Avro type value.
     */
    private static class BigQueryTypeInferrer {
        private final Object typeHolder;
        private final Object elementType;

        public BigQueryTypeInferrer(Object schema) throws ReflectiveOperationException {
            // Handle the two cases UNION and NON-UNION
            Object type = ReflectionUtils.invokeMethod(schema, "getType");
            // A null type is rejected at once, because every later step reads from it.
            if (type == null) {
                throw new IllegalArgumentException("Invalid schema. getType() returned null");
            }
            if ("UNION".equalsIgnoreCase(type.toString())) {
                List<?> types = (List<?>) ReflectionUtils.invokeMethod(List.class, schema, "getTypes");
                // Only unions with exactly two branches are accepted; branch 1 becomes the value
                // schema and branch 0 is ignored.
                if (types.size() != 2) {
                    throw new IllegalArgumentException(String.format("Invalid schema. getTypes() for an UNION returned %d items instead of the expected 2.", types.size()));
                }
                // Retrieve holder which is needed for logical type
                typeHolder = types.get(1);
                elementType = ReflectionUtils.invokeMethod(typeHolder, "getType");
            } else {
                elementType = type;
                typeHolder = schema;
            }
        }

        public BigQueryType getSQLType() throws ReflectiveOperationException {
            final String avroLogicalTypeName = retrieveLogicalTypeName();
            // The type is lowercased, so "LONG" and "long" both match the cases below.
            final String avroTypeName = elementType.toString().toLowerCase(Locale.ENGLISH);
            return retrieveSQLType(avroTypeName, avroLogicalTypeName);
        }

        private BigQueryType retrieveSQLType(String avroTypeName, @Nullable String avroLogicalTypeName) throws ReflectiveOperationException {
            switch (avroTypeName.toLowerCase(Locale.ROOT)) {
                case "boolean":
                    return BigQueryType.BOOLEAN;
                case "long":
                    // Logical type names are compared case-sensitively against the lowercase
                    // names.
                    if ("timestamp-micros".equals(avroLogicalTypeName)) {
                        return BigQueryType.TIMESTAMP;
                    } else if ("timestamp-millis".equals(avroLogicalTypeName)) {
                        return BigQueryType.TIMESTAMP_MILLIS;
                    } else if ("time-micros".equals(avroLogicalTypeName) || "time-millis".equals(avroLogicalTypeName)) {
                        return BigQueryType.TIME;
                    } else {
                        return BigQueryType.INT64;
                    }
                case "double":
                    return BigQueryType.FLOAT64;
                case "bytes":
                    if ("decimal".equals(avroLogicalTypeName)) {
                        // A scale above the NUMERIC default denotes a BIGNUMERIC
                        return getScale() > DEFAULT_BIG_DECIMAL_SCALE ? BigQueryType.BIGNUMERIC : BigQueryType.NUMERIC;
                    } else {
                        return BigQueryType.BYTES;
                    }
                case "string":
                    // datetime and geography are logical types
                    if ("datetime".equals(avroLogicalTypeName)) {
                        return BigQueryType.DATETIME;
                    } else if ("geography".equals(avroLogicalTypeName)) {
                        return BigQueryType.GEOGRAPHY;
                    } else {
                        return BigQueryType.STRING;
                    }
                case "int":
                    // An int is accepted only when it carries the date logical type; any other int
                    // throws an exception.
                    if ("date".equals(avroLogicalTypeName)) {
                        return BigQueryType.DATE;
                    } else {
                        throw new IllegalArgumentException("Unexpected avro type \"" + avroTypeName + "\" with logical type \"" + avroLogicalTypeName + "\"");
                    }
                case "array":
                    return BigQueryType.ARRAY;
                case "record":
                    return BigQueryType.STRUCT;
                // Any Avro type not listed above, such as float, map or enum, throws
                // IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("Unexpected avro type: " + avroTypeName);
            }
        }

        /**
         * First tries getLogicalType().getName(); if that fails through reflection or yields null,
         * it falls back to the schema's "logicalType" property, and it returns null when neither
         * is found.
         */
        private String retrieveLogicalTypeName() {
            String result = null;
            try {
                Object logicalType = ReflectionUtils.invokeMethod(typeHolder, "getLogicalType");
                if (logicalType != null) {
                    result = ReflectionUtils.invokeMethod(String.class, logicalType, "getName");
                }
            } catch (ReflectiveOperationException ex) {
                // ignore
            }
            if (result == null) {
                try {
                    result = (String) getObjectProp("logicalType");
                } catch (ReflectiveOperationException ex) {
                    // ignore
                }
            }
            return result;
        }
        
        /**
         * Reads a named property from typeHolder, so for unions it reads from branch 1.
         */
        private Object getObjectProp(String name) throws ReflectiveOperationException {
            return ReflectionUtils.invokeMethod(typeHolder, "getObjectProp", name);
        }

        /**
         * A Number is truncated with intValue, text such as "38" is parsed to 38, and a missing or
         * unparsable value gives the default of 9.
         */
        private int getScale() throws ReflectiveOperationException {
            Object scaleRaw = getObjectProp("scale");

            if (scaleRaw == null) {
                return DEFAULT_BIG_DECIMAL_SCALE;
            } else if (scaleRaw instanceof Number) {
                return ((Number) scaleRaw).intValue();
            } else {
                try {
                    return Integer.parseInt(scaleRaw.toString());
                } catch (RuntimeException e) {
                    BigQuerySimbaAvroReader.logger.info("Unable to parse scale from avro schema: " + scaleRaw, e);
                    return DEFAULT_BIG_DECIMAL_SCALE;
                }
            }
        }
    }

    private static boolean formatBoolean(Object object) {
        // Text matching is case-insensitive, so "TRUE" gives true, while "1" or any other text
        // gives false.
        return "true".equalsIgnoreCase(object.toString());
    }

    /**
     * Encodes the buffer's remaining bytes as base64.
     */
    private static String formatBytes(ByteBuffer object) {
        // The duplicate has its own position, so reading it leaves the caller's buffer position
        // unchanged; only the bytes from the current position to the limit are encoded.
        ByteBuffer view = object.duplicate();
        final byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return BaseEncoding.base64().encode(bytes);
    }

    private static String formatTimestamp(long value) {
        // value is in microseconds
        return DKUDateUtils.isoFormatUTC(value / 1000);
    }

    private static String formatDate(int daysSinceEpoch) {
        // The base date is 1970-01-01 in UTC, so 19000 days prints as "2022-01-08".
        return new LocalDate(0L, ISOChronology.getInstanceUTC()).plusDays(daysSinceEpoch).toString();
    }

    private static String formatTime(long value) {
        // value is in microseconds since midnight
        LocalTime localTime = new LocalTime(value / 1000, ISOChronology.getInstanceUTC());
        return localTime.toString();
    }

    private static String formatDecimal(Object object, BigQueryType sqlType) {
        // The bytes hold the two's-complement unscaled value
        ByteBuffer byteBuffer = ((ByteBuffer) object);
        // Resetting to position 0 reads the whole buffer up to its limit, whatever its current
        // position was, and leaves the caller's buffer positioned at the limit.
        byteBuffer.position(0);
        final byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        // BIGNUMERIC always uses scale 38 here, not the scale read from the schema, and NUMERIC
        // uses 9.
        return new BigDecimal(new BigInteger(bytes), sqlType == BigQueryType.BIGNUMERIC ? 38 : DEFAULT_BIG_DECIMAL_SCALE).toString();
    }

}
