/*
 * Converts column values between Iceberg's Java representations and the text form used on the DSS
 * side, in both directions, and turns partition dimension values and transform results into
 * Iceberg values or partition strings. Reading goes through toDSSValue, which calls the recursive
 * toDSSInternalValue and then renders the result as JSON for nested inputs or as plain text
 * otherwise. Writing goes through toIcebergValue, which parses a string by the target type's id
 * and recurses into lists, maps and structs through their JSON text. The DimensionValue overloads
 * build either java.time objects or raw epoch-based literals, and toDSSPartitionValue renders the
 * output of year, month, day and hour transforms. Every method uses the formatter and parser
 * instances held in the fields of one converter.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ExactValueDimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.iceberg.StructLike;
import com.daltetra.dss.shadelib.org.apache.iceberg.data.GenericRecord;
import com.daltetra.dss.shadelib.org.apache.iceberg.transforms.Transform;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Type;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcebergValueConverter {

    /**
     * The output patterns keep millisecond precision, so finer digits are dropped when values are
     * shown. The 'Z' in the timezone-aware pattern is a literal, so the actual offset is never
     * printed.
     */
    private DateTimeFormatter datetimenotzFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private DateTimeFormatter datetimetzFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private DateTimeFormatter dateonlyFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Hour partitions are rendered as date plus a two-digit hour, for example 1970-01-02-01.
     */
    private DateTimeFormatter hourPartitioningFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH");

    /* For conversion from DSS dates */
    private com.daltetra.dip.shaker.types.Boolean booleanParser = new com.daltetra.dip.shaker.types.Boolean();
    /**
     * These parsers turn DSS text into milliseconds since the epoch for the boolean, date,
     * timestamp and nanosecond-timestamp branches of toIcebergValue.
     */
    private com.daltetra.dip.shaker.types.Date datetimetzParser = new com.daltetra.dip.shaker.types.Date();
    private DatetimeNoTz datetimenotzParser = new DatetimeNoTz();
    private DateOnly dateonlyParser = new DateOnly();

    private ZoneId utcZone = ZoneId.of("UTC");


    /**
     * The JSON-or-text choice is made on the original value, so a List, Map or StructLike input is
     * always serialised as JSON even though its converted form is a plain List or HashMap. A DATE
     * integer or TIMESTAMP long is first turned into formatted text and then returned through
     * toString.
     */
    public String toDSSValue(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Object converted = toDSSInternalValue(value, type);
        if (value instanceof List || value instanceof Map || value instanceof StructLike) {
            return JSON.json(converted);
        } else {
            return converted.toString();
        }
    }

    /**
     * Nested values recurse with the matching child type, so the Type passed in must describe the
     * value's shape, or the casts to ListType, MapType or StructType fail. Unrecognised values,
     * such as numbers of other types or strings, are returned unchanged.
     */
    public Object toDSSInternalValue(Object value, Type type) {
        if (value == null) {
            return null;
        } else if (value instanceof java.time.LocalDateTime) {
            java.time.LocalDateTime dateTime = (java.time.LocalDateTime) value;
            return datetimenotzFormatter.format(dateTime);
        } else if (value instanceof OffsetDateTime) {
            OffsetDateTime offsetDateTime = (OffsetDateTime) value;
            return datetimetzFormatter.format(offsetDateTime);
        } else if (value instanceof LocalDate) {
            LocalDate localDate = (LocalDate) value;
            return dateonlyFormatter.format(localDate);
        } else if (value instanceof List) {
            List<Object> converted = new ArrayList();
            for (Object v : (List<Object>) value) {
                converted.add(toDSSInternalValue(v, ((Types.ListType) type).elementType()));
            }
            return converted;
        } else if (value instanceof Map) {
            Map<Object, Object> converted = new HashMap();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>)value).entrySet()) {
                Object k = toDSSInternalValue(e.getKey(), ((Types.MapType) type).keyType());
                Object v = toDSSInternalValue(e.getValue(), ((Types.MapType) type).valueType());
                converted.put(k, v);
            }
            return converted;
        } else if (value instanceof StructLike) {
            StructLike struct = (StructLike)value;
            Map<Object, Object> converted = new HashMap();
            for (int i = 0; i < struct.size(); i++) {
                // Struct positions are matched to the struct type's fields by index, and each
                // converted entry is keyed by the field name.
                Types.NestedField field = ((Types.StructType) type).fields().get(i);
                converted.put(field.name(), toDSSInternalValue(struct.get(i, Object.class), field.type()));
            }
            return converted;
        } else if (value instanceof Integer && type.typeId() == Type.TypeID.DATE) {
            return toDSSInternalValue(LocalDate.ofEpochDay((Integer)value), type);
        } else if (value instanceof Long && type.typeId() == Type.TypeID.TIMESTAMP) {
            // TIMESTAMP longs are microseconds, so dividing by 1000 gives milliseconds:
            // 1_700_000_000_123_456 becomes 1_700_000_000_123 ms, and the sub-millisecond part is
            // lost.
            Instant instant = Instant.ofEpochMilli((Long)value / 1000L);
            // The value is adjusted to UTC either way; the flag only decides whether the
            // zone-aware or the local text pattern is used.
            if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                return toDSSInternalValue(OffsetDateTime.ofInstant(instant, ZoneOffset.UTC), type);
            } else {
                return toDSSInternalValue(LocalDateTime.ofInstant(instant, ZoneOffset.UTC), type);
            }
        } else if (value instanceof Long && type.typeId() == IcebergUtils.getTimestampNanoTypeId()) {
            // Nanosecond timestamps are divided by one million to reach milliseconds, so
            // 1_700_000_000_123_456_789 becomes 1_700_000_000_123 ms before formatting.
            Instant instant = Instant.ofEpochMilli((Long)value / 1_000_000L);
            if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                return toDSSInternalValue(OffsetDateTime.ofInstant(instant, ZoneOffset.UTC), type);
            } else {
                return toDSSInternalValue(LocalDateTime.ofInstant(instant, ZoneOffset.UTC), type);
            }
        } else {
            return value;
        }
    }

    /**
     * An unparseable number yields null rather than an exception, because the parse helpers' null
     * result is passed through. For nested types the string must be JSON text.
     */
    public Object toIcebergValue(String value, Type type) {
        if (value == null) {
            return null;
        }
        // The nanosecond type id comes from a method call, so it cannot be a switch case label and
        // is tested before the switch.
        if (type.typeId() == IcebergUtils.getTimestampNanoTypeId()) {
            if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                return OffsetDateTime.ofInstant(Instant.ofEpochMilli(datetimetzParser.msSinceEpoch(value)), utcZone);
            } else {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(datetimenotzParser.msSinceEpoch(value)), utcZone);
            }
        }
        switch (type.typeId()) {
            case BOOLEAN:
                return booleanParser.parse(value);
            case INTEGER:
                // The long is narrowed with intValue, which keeps only its low 32 bits, so for
                // example "1234.0" gives 1234.
                Long l = tryParseLongWithDotZeroStrip(value);
                return l == null ? null : l.intValue();
            case LONG:
                return tryParseLongWithDotZeroStrip(value);
            case FLOAT:
                Double d = DKUDoubles.tryParse(value);
                return d == null ? null : d.floatValue();
            case DOUBLE:
                return DKUDoubles.tryParse(value);
            case STRING:
                return value;
            case DATE:
                // The parsed milliseconds are divided by the number of milliseconds in a day to
                // get the epoch day; for example 86_400_000 ms gives day 1, which is 1970-01-02.
                return LocalDate.ofEpochDay(dateonlyParser.msSinceEpoch(value) / (1000L * 24L * 3600L));
            case TIMESTAMP:
                if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(datetimetzParser.msSinceEpoch(value)), utcZone);
                } else {
                    return LocalDateTime.ofInstant(Instant.ofEpochMilli(datetimenotzParser.msSinceEpoch(value)), utcZone);
                }
            case LIST:
                JsonArray array = JSON.parse(value, JsonArray.class);
                List<Object> ret = new ArrayList<Object>();
                for (int i=0; i<array.size(); i++) {
                    JsonElement e = array.get(i);
                    // Each element is flattened back to text before recursion: JSON null becomes
                    // null, a primitive gives its string form, so 12 becomes "12", and an array or
                    // object gives its JSON text so that nested types parse again.
                    String ev = e.isJsonNull() ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
                    ret.add(toIcebergValue(ev, ((Types.ListType) type).elementType()));
                }
                return ret;
            case MAP:
                // Keys are converted from their JSON text; primitive values are unwrapped, nested
                // values re-serialised, and JSON null becomes a null value.
                JsonObject map = JSON.parse(value, JsonObject.class);
                Map<Object, Object> ret2 = new HashMap<Object, Object>();
                for (Map.Entry<String, JsonElement> e : map.entrySet()) {
                    Object k = toIcebergValue(e.getKey(), ((Types.MapType) type).keyType());
                    JsonElement mapValue = e.getValue();
                    String mv = mapValue.isJsonNull() ? null : (mapValue.isJsonPrimitive() ? mapValue.getAsString() : mapValue.toString());
                    Object v = toIcebergValue(mv, ((Types.MapType) type).valueType());
                    ret2.put(k, v);
                }
                return ret2;
            case STRUCT:
                JsonObject object = JSON.parse(value, JsonObject.class);
                Types.StructType structType = (Types.StructType) type;
                GenericRecord ret3 = GenericRecord.create(structType);
                for (Types.NestedField subField : structType.fields()) {
                    // Sub-fields missing from the JSON object are left unset on the record, while
                    // JSON keys that match no field are ignored.
                    if (object.has(subField.name())) {
                        JsonElement subValue = object.get(subField.name());
                        String ev = subValue.isJsonNull() ? null : (subValue.isJsonPrimitive() ? subValue.getAsString() : subValue.toString());
                        ret3.setField(subField.name(), toIcebergValue(ev, subField.type()));
                    }
                }
                return ret3;
            case BINARY:
            // BINARY and unhandled type ids are returned as the original string without any
            // decoding.
            default:
                return value;
        }
    }

    /** Handles long which are written 1234.0 in the original input, may happen with json edge case */
    private Long tryParseLongWithDotZeroStrip(String value) {
        // Null or empty input gives null, and a lone ".0" counts as zero.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Only one trailing ".0" is removed; "12.50" or "12.00" still goes to the long parser
        // unchanged.
        if (value.endsWith(".0")) {
            if (value.length() == 2) {
                return 0L;
            } else {
                String integralValue = value.substring(0, value.length()  - 2);
                return DKULongs.tryParse(integralValue);
            }
        }
        return DKULongs.tryParse(value);
    }

    /**
     * Exact values are parsed from their id text as in the string overload. Time values are built
     * from the dimension's UTC calendar, giving java.time objects in UTC.
     */
    public Object toIcebergValue(DimensionValue dimensionValue, Type type) {
        if (dimensionValue instanceof ExactValueDimensionValue) {
            return toIcebergValue(dimensionValue.id(), type);
        } else if (dimensionValue instanceof TimeDimensionValue) {
            TimeDimensionValue timeDimensionValue = (TimeDimensionValue) dimensionValue;
            TimeDimension timeDimension = timeDimensionValue.getDimension();
            if (type.typeId() == IcebergUtils.getTimestampNanoTypeId()) {
                if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                    return OffsetDateTime.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC);
                } else {
                    return java.time.LocalDateTime.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC);
                }
            }
            switch (type.typeId()) {
            case STRING:
                return timeDimensionValue.getPeriodValue(timeDimension.mappedPeriod);
            case DATE:
                // An hourly partition would lose its hour in a DATE column, so this combination is
                // rejected instead of truncated.
                if (timeDimension.mappedPeriod == TimeDimension.Period.HOUR) {
                    throw new IllegalArgumentException("Can't use type DATE for a hourly time partitioning");
                }
                return LocalDate.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC);
            case TIMESTAMP:
                if (((Types.TimestampType) type).shouldAdjustToUTC()) {
                    return OffsetDateTime.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC);
                } else {
                    return java.time.LocalDateTime.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC);
                }
            default:
                throw new IllegalArgumentException("Can't use type " + type.typeId() + " for a time partitioning");
            }
        } else {
            throw new IllegalArgumentException("Unexpected partitioning dimension value " + dimensionValue.getClass().getCanonicalName());
        }
    }

    /**
     * Same cases as toIcebergValue for dimension values, but time values come out as Iceberg's raw
     * numbers instead of java.time objects, while exact values still go through the string parser.
     */
    public Object toIcebergLiteralValue(DimensionValue dimensionValue, Type type) {
        if (dimensionValue instanceof ExactValueDimensionValue) {
            return toIcebergValue(dimensionValue.id(), type);
        } else if (dimensionValue instanceof TimeDimensionValue) {
            TimeDimensionValue timeDimensionValue = (TimeDimensionValue) dimensionValue;
            TimeDimension timeDimension = timeDimensionValue.getDimension();
            if (type.typeId() == IcebergUtils.getTimestampNanoTypeId()) {
                // Epoch milliseconds times one million gives nanoseconds, so 1_700_000_000_123 ms
                // becomes 1_700_000_000_123_000_000 ns, always with zero sub-millisecond digits.
                return timeDimensionValue.getUTCCalendar().toInstant().toEpochMilli() * 1_000_000L;
            }
            switch (type.typeId()) {
            case STRING:
                return timeDimensionValue.getPeriodValue(timeDimension.mappedPeriod);
            case DATE:
                if (timeDimension.mappedPeriod == TimeDimension.Period.HOUR) {
                    throw new IllegalArgumentException("Can't use type DATE for a hourly time partitioning");
                }
                // A DATE literal is the epoch day as an int, for example 2024-01-01 gives 19723.
                return (int) LocalDate.ofInstant(timeDimensionValue.getUTCCalendar().toInstant(), ZoneOffset.UTC).toEpochDay();
            case TIMESTAMP:
                // A TIMESTAMP literal is in microseconds: 1_700_000_000_123 ms gives
                // 1_700_000_000_123_000.
                return timeDimensionValue.getUTCCalendar().toInstant().toEpochMilli() * 1000;
            default:
                throw new IllegalArgumentException("Can't use type " + type.typeId() + " for a time partitioning");
            }
        } else {
            throw new IllegalArgumentException("Unexpected partitioning dimension value " + dimensionValue.getClass().getCanonicalName());
        }
    }
    /**
     * Without a transform, or with the identity transform, the value is rendered like any column
     * value. Other transforms are matched by their toString text, and each accepts an epoch offset
     * number, a string passed through unchanged, or a java.time value.
     */
    public String toDSSPartitionValue(Object value, Type type, Transform<?,?> transform) {
        if (transform == null || transform.isIdentity()) {
            return toDSSValue(value, type);
        } else if (transform.toString().equals("year")) {
            // A year transform number counts years since 1970, so 54 gives "2024".
            if (value instanceof Number) {
                int delta = ((Number) value).intValue();
                return String.valueOf(1970 + delta);
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof java.time.LocalDate) {
                return "" + ((java.time.LocalDate) value).getYear();
            } else if (value instanceof java.time.LocalDateTime) {
                return "" + ((java.time.LocalDateTime) value).getYear();
            } else if (value instanceof java.time.OffsetDateTime) {
                return "" + ((java.time.OffsetDateTime) value).getYear();
            } else {
                throw new IllegalArgumentException("Unable to convert value of type " + value.getClass().getCanonicalName() + " to year");
            }
        } else if (transform.toString().equals("month")) {
            if (value instanceof Number) {
                int delta = ((Number) value).intValue();
                // A month number counts months since January 1970: 650 gives year 1970 + 54 = 2024
                // and month 1 + 2 = 3, rendered "2024-03".
                int year = 1970 + (delta / 12);
                int month = 1 + (delta % 12);
                return String.format("%04d-%02d", year, month);
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof java.time.LocalDate) {
                // The date pattern is cut to its first seven characters, keeping "yyyy-MM".
                return dateonlyFormatter.format((java.time.LocalDate) value).substring(0, 7);
            } else if (value instanceof java.time.LocalDateTime) {
                return dateonlyFormatter.format((java.time.LocalDateTime) value).substring(0, 7);
            } else if (value instanceof java.time.OffsetDateTime) {
                return dateonlyFormatter.format((java.time.OffsetDateTime) value).substring(0, 7);
            } else {
                throw new IllegalArgumentException("Unable to convert value of type " + value.getClass().getCanonicalName() + " to month");
            }
        } else if (transform.toString().equals("day")) {
            if (value instanceof Number) {
                int delta = ((Number) value).intValue();
                // A day number is an epoch day, so 19723 gives "2024-01-01".
                LocalDate date = LocalDate.ofEpochDay(delta);
                return dateonlyFormatter.format(date);
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof java.time.LocalDate) {
                return dateonlyFormatter.format((java.time.LocalDate) value);
            } else if (value instanceof java.time.LocalDateTime) {
                return dateonlyFormatter.format((java.time.LocalDateTime) value);
            } else if (value instanceof java.time.OffsetDateTime) {
                return dateonlyFormatter.format((java.time.OffsetDateTime) value);
            } else {
                throw new IllegalArgumentException("Unable to convert value of type " + value.getClass().getCanonicalName() + " to month");
            }
        } else if (transform.toString().equals("hour")) {
            if (value instanceof Number) {
                int delta = ((Number) value).intValue();
                // An hour number counts hours from the epoch in UTC, so 25 gives "1970-01-02-01".
                LocalDateTime datetime = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusHours(delta);
                return hourPartitioningFormatter.format(datetime);
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof java.time.LocalDate) {
                return hourPartitioningFormatter.format((java.time.LocalDate) value);
            } else if (value instanceof java.time.LocalDateTime) {
                return hourPartitioningFormatter.format((java.time.LocalDateTime) value);
            } else if (value instanceof java.time.OffsetDateTime) {
                return hourPartitioningFormatter.format((java.time.OffsetDateTime) value);
            } else {
                throw new IllegalArgumentException("Unable to convert value of type " + value.getClass().getCanonicalName() + " to month");
            }
        } else {
            // Any transform name other than the four handled above is rejected, and the message
            // gives the transform's class.
            throw new IllegalArgumentException("Unsupported transform " + transform.getClass().getCanonicalName());
        }
    }
}
