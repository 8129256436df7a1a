/*
 * Converts the values of Delta rows into values a DSS row can hold, guided by the Delta schema.
 * buildReader gives one cell reader per column. Each cell reader wraps a field reader from
 * buildNonNullReader, which reads the typed value straight from a RowRecord by field name. Array,
 * map and struct contents are already plain objects, so buildConverter converts them recursively.
 * Dates and timestamps become UTC ISO strings with milliseconds and binary becomes Base64. Any
 * value that is not a string, number or boolean is stored as JSON text. Readers are built once per
 * schema and then applied to every row.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import io.delta.standalone.data.RowRecord;
import io.delta.standalone.types.ArrayType;
import io.delta.standalone.types.BinaryType;
import io.delta.standalone.types.BooleanType;
import io.delta.standalone.types.ByteType;
import io.delta.standalone.types.DataType;
import io.delta.standalone.types.DateType;
import io.delta.standalone.types.DecimalType;
import io.delta.standalone.types.DoubleType;
import io.delta.standalone.types.FloatType;
import io.delta.standalone.types.IntegerType;
import io.delta.standalone.types.LongType;
import io.delta.standalone.types.MapType;
import io.delta.standalone.types.ShortType;
import io.delta.standalone.types.StringType;
import io.delta.standalone.types.StructField;
import io.delta.standalone.types.StructType;
import io.delta.standalone.types.TimestampType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DeltaReaderUtils {

    /**
     * Prints epoch milliseconds in UTC and appends "Z". For example, ts = 0 gives
     * "1970-01-01T00:00:00.000Z".
     */
    private static String isoFormatReadableByDateFormat(long ts) {
        return ISODateTimeFormat.dateHourMinuteSecondMillis().withZoneUTC().print(ts) + "Z";
    }

    /**
     * Reads one field's converted value from a Delta row. The field name is captured when the
     * reader is built, not passed per call.
     */
    public interface DeltaToDSSValueReader {
        Object convert(RowRecord deltaRow);
    }

    /**
     * Given a StructField of a Delta schema, builds the object that reads the
     * field's value from a Delta row, converts it to the DSS space and sets it
     * on a DSS row (deleting the cell when the value is null).
     */
    public static DeltaToDSSCellReader buildReader(StructField field, ColumnFactory columnFactory) {
        // The column and the field reader are resolved once here, so each row only pays for the
        // read and the put.
        String name = field.getName();
        Column column = columnFactory.column(name);
        DeltaToDSSValueReader reader = buildNonNullReader(field);
        return (deltaRow, dssRow) -> {
            // The null test must come before the reader runs, because the readers from
            // buildNonNullReader assume a present value. The decimal reader, for example, calls
            // methods on the BigDecimal it gets.
            Object value = deltaRow.isNullAt(name) ? null : reader.convert(deltaRow);
            if (value == null) {
                dssRow.delete(column);
            } else if (value instanceof String) {
                dssRow.put(column, (String) value);
            } else if (value instanceof Number) {
                Number n = (Number) value;
                // Float and Double are stored as double. Byte, Short, Integer and Long are stored
                // as long. Decimal fields arrive here already as Double, because
                // buildNonNullReader converts them.
                if (n instanceof Double || n instanceof Float)
                    dssRow.put(column, n.doubleValue());
                else
                    dssRow.put(column, n.longValue());
            } else if (value instanceof Boolean) {
                dssRow.put(column, (boolean) value);
            } else {
                // Lists from array fields and maps from map and struct fields are stored as their
                // JSON text.
                dssRow.put(column, JSON.json(value));
            }
        };
    }

    /**
     * Converts a value obtained from a Delta row (for instance an element of a
     * list or map) to the DSS space. Null values are passed through as null.
     */
    public interface DeltaToDSSValueConverter {
        Object convert(Object value);
    }

    /**
     * Builds a converter for a value already taken out of a row, such as a list element, map key,
     * map value or nested struct. Nested converters are built once, up front, and captured by the
     * returned lambda.
     */
    private static DeltaToDSSValueConverter buildConverter(DataType dataType) {
        if (dataType instanceof BooleanType) {
            // Primitive values pass through unchanged, so a nested value keeps its Delta Java
            // type. For example, a decimal inside an array stays a BigDecimal rather than becoming
            // a double as top-level decimal fields do.
            return v -> v;
        } else if (dataType instanceof ByteType) {
            return v -> v;
        } else if (dataType instanceof ShortType) {
            return v -> v;
        } else if (dataType instanceof IntegerType) {
            return v -> v;
        } else if (dataType instanceof LongType) {
            return v -> v;
        } else if (dataType instanceof FloatType) {
            return v -> v;
        } else if (dataType instanceof DoubleType) {
            return v -> v;
        } else if (dataType instanceof DecimalType) {
            return v -> v;
        } else if (dataType instanceof StringType) {
            return v -> v;
        } else if (dataType instanceof DateType) {
            // Unlike the field readers, element converters must accept null, because list elements
            // and map values can be null.
            return v -> {
                if (v == null)
                    return v;
                Date date = (Date) v;
                return isoFormatReadableByDateFormat(date.getTime());
            };
        } else if (dataType instanceof TimestampType) {
            return v -> {
                if (v == null)
                    return v;
                Timestamp timestamp = (Timestamp) v;
                return isoFormatReadableByDateFormat(timestamp.getTime());
            };
        } else if (dataType instanceof BinaryType) {
            return v -> {
                if (v == null)
                    return v;
                byte[] bytes = (byte[]) v;
                // Base64.encode returns an encoded object; toString yields the Base64 text that is
                // stored.
                return Base64.encode(bytes).toString();
            };
        } else if (dataType instanceof ArrayType) {
            DataType arrayContentType = ((ArrayType) dataType).getElementType();
            // The element converter is built once, outside the lambda, and reused for every
            // element of every row.
            DeltaToDSSValueConverter arrayContentConverter = buildConverter(arrayContentType);
            return v -> {
                if (v == null)
                    return v;
                @SuppressWarnings("unchecked")
                List<Object> array = (List<Object>) v;
                // Order is preserved, and a null element stays null in the resulting list.
                return array.stream().map(c -> arrayContentConverter.convert(c)).collect(Collectors.toList());
            };
        } else if (dataType instanceof MapType) {
            DataType mapKeysType = ((MapType) dataType).getKeyType();
            DataType mapValuesType = ((MapType) dataType).getValueType();
            DeltaToDSSValueConverter mapKeysConverter = buildConverter(mapKeysType);
            DeltaToDSSValueConverter mapValuesConverter = buildConverter(mapValuesType);
            return v -> {
                if (v == null)
                    return v;
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>) v;
                // Null converted values are kept. When two keys convert to equal values, e.g.
                // timestamps differing only below the millisecond, one entry replaces the other.
                return map.entrySet().stream().collect(
                        HashMap::new,
                        (m, e) -> m.put(mapKeysConverter.convert(e.getKey()), mapValuesConverter.convert(e.getValue())),
                        HashMap::putAll);
            };
        } else if (dataType instanceof StructType) {
            // Each subfield gets a by-name reader. Because the map is a HashMap, the keys of the
            // resulting struct map do not follow schema order.
            Map<String, DeltaToDSSValueReader> fieldConverters = new HashMap<>();
            for (StructField field : ((StructType) dataType).getFields()) {
                fieldConverters.put(field.getName(), buildNonNullReader(field));
            }
            return v -> {
                RowRecord record = (RowRecord) v;
                if (v == null)
                    return v;
                Map<String, Object> ret = new HashMap<>();
                for (Map.Entry<String, DeltaToDSSValueReader> e : fieldConverters.entrySet()) {
                    String fieldName = e.getKey();
                    // Null subfields are left out of the result rather than stored as null. This
                    // also keeps the non-null readers from ever seeing a missing value.
                    if (!record.isNullAt(fieldName))
                        ret.put(fieldName, e.getValue().convert(record));
                }
                return ret;
            };
        } else {
            // The warning is logged once, when the converter is built. Every value of this type
            // then converts to null.
            logger.warn("Unreadable type " + dataType);
            return v -> null;
        }

    }

    /**
     * Same as {@link #buildConverter(DataType)}, but takes a whole StructField in
     * order to read the field's value directly from a Delta row. The value is
     * expected not to be null.
     */
    private static DeltaToDSSValueReader buildNonNullReader(StructField field) {

        // Readers here call the typed getters of RowRecord directly. The caller, buildReader, has
        // already checked isNullAt.
        DataType dataType = field.getDataType();
        String name = field.getName();

        if (dataType instanceof BooleanType) {
            return deltaRow -> deltaRow.getBoolean(name);
        } else if (dataType instanceof ByteType) {
            return deltaRow -> deltaRow.getByte(name);
        } else if (dataType instanceof ShortType) {
            return deltaRow -> deltaRow.getShort(name);
        } else if (dataType instanceof IntegerType) {
            return deltaRow -> deltaRow.getInt(name);
        } else if (dataType instanceof LongType) {
            return deltaRow -> deltaRow.getLong(name);
        } else if (dataType instanceof FloatType) {
            return deltaRow -> deltaRow.getFloat(name);
        } else if (dataType instanceof DoubleType) {
            return deltaRow -> deltaRow.getDouble(name);
        } else if (dataType instanceof DecimalType) {
            return deltaRow -> {
                BigDecimal dec = deltaRow.getBigDecimal(name);
                int scale = ((DecimalType) dataType).getScale();
                // A decimal that comes back with scale 0 while the type declares a positive scale
                // is treated as its unscaled digits. For example, with declared scale 2, the value
                // 12345 becomes 123.45. A value already at scale 2, such as 123.45, is converted
                // as is.
                if (dec.scale() == 0 && scale > 0)
                    return dec.scaleByPowerOfTen(-scale).doubleValue();
                else
                    return dec.doubleValue();
            };
        } else if (dataType instanceof DateType) {
            return deltaRow -> {
                Date date = deltaRow.getDate(name);
                return isoFormatReadableByDateFormat(date.getTime());
            };
        } else if (dataType instanceof TimestampType) {
            return deltaRow -> {
                Timestamp timestamp = deltaRow.getTimestamp(name);
                return isoFormatReadableByDateFormat(timestamp.getTime());
            };
        } else if (dataType instanceof StringType) {
            return deltaRow -> deltaRow.getString(name);
        } else if (dataType instanceof BinaryType) {
            return deltaRow -> {
                byte[] bytes = deltaRow.getBinary(name);
                return Base64.encode(bytes).toString();
            };
        } else if (dataType instanceof ArrayType) {
            DataType arrayContentType = ((ArrayType) dataType).getElementType();
            // Elements go through buildConverter, which tolerates null elements. The list itself
            // is non-null here because buildReader checked the field.
            DeltaToDSSValueConverter arrayContentConverter = buildConverter(arrayContentType);
            return deltaRow -> {
                @SuppressWarnings("unchecked")
                List<Object> array = (List<Object>) deltaRow.getList(name);
                return array.stream().map(o -> arrayContentConverter.convert(o))
                        .collect(Collectors.toList());
            };
        } else if (dataType instanceof MapType) {
            DataType mapKeysType = ((MapType) dataType).getKeyType();
            DataType mapValuesType = ((MapType) dataType).getValueType();
            DeltaToDSSValueConverter mapKeysConverter = buildConverter(mapKeysType);
            DeltaToDSSValueConverter mapValuesConverter = buildConverter(mapValuesType);
            return deltaRow -> {
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>) deltaRow.getMap(name);
                return map.entrySet().stream().collect(
                        HashMap::new,
                        (m, e) -> m.put(mapKeysConverter.convert(e.getKey()), mapValuesConverter.convert(e.getValue())),
                        HashMap::putAll);
            };
        } else if (dataType instanceof StructType) {
            // Reuses buildConverter's struct branch on the nested RowRecord, so nested and
            // top-level structs produce the same map shape.
            DeltaToDSSValueConverter converter = buildConverter(dataType);
            return deltaRow -> {
                RowRecord record = deltaRow.getRecord(name);
                return converter.convert(record);
            };
        } else {
            logger.warn("Unreadable type " + dataType + " for column " + name);
            // This reader returns null, so buildReader deletes the cell on every row for this
            // column.
            return deltaRow -> null;
        }
    }

    /**
     * Writes one column of the DSS row from the Delta row, either putting the converted value or
     * deleting the cell when it is null.
     */
    public interface DeltaToDSSCellReader {
        void convert(RowRecord deltaRow, Row dssRow);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.delta.reader.utils");
}
