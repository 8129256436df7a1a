/*
 * Converts rows read through Delta Kernel into rows of the platform's data layer. buildReader is
 * the entry point. For each column it inspects the Delta field type and the optional SchemaColumn
 * once, and returns a lambda that does only per-row work. Top-level and struct fields are read
 * from a Row by position through buildNonNullReader. Array elements and map keys and values are
 * read from ColumnVectors through buildConverter, which checks for nulls itself. Dates and
 * timestamps become ISO-style strings and binary becomes Base64 text. Arrays, maps and structs
 * become Java lists and maps, which buildReader stores as JSON text.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.Base64;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import io.delta.kernel.data.ArrayValue;
import io.delta.kernel.data.ColumnVector;
import io.delta.kernel.data.MapValue;
import io.delta.kernel.data.Row;
import io.delta.kernel.internal.data.StructRow;
import io.delta.kernel.types.ArrayType;
import io.delta.kernel.types.BinaryType;
import io.delta.kernel.types.BooleanType;
import io.delta.kernel.types.ByteType;
import io.delta.kernel.types.DataType;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.DecimalType;
import io.delta.kernel.types.DoubleType;
import io.delta.kernel.types.FloatType;
import io.delta.kernel.types.IntegerType;
import io.delta.kernel.types.LongType;
import io.delta.kernel.types.MapType;
import io.delta.kernel.types.ShortType;
import io.delta.kernel.types.StringType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.types.TimestampNTZType;
import io.delta.kernel.types.TimestampType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeltaReaderUtils {

    /**
     * Writes one column of a Delta row into the target row, or deletes that column when the Delta
     * value is null.
     */
    public interface DeltaToDSSCellReader {
        void convert(Row deltaRow, com.daltetra.dip.datalayer.Row dssRow);
    }

    /**
     * Reads the value at a position fixed when the reader was built; callers check for null before
     * calling it.
     */
    public interface DeltaToDSSValueReader {
        Object convert(Row deltaRow);
    }

    /**
     * Reads position i of a vector; every implementation here returns null for a null slot on its
     * own.
     */
    public interface DeltaToDSSValueConverter {
        Object convert(ColumnVector v, int i);
    }


    /**
     * Shared by every call; Joda formatters are immutable, so one instance can serve concurrent
     * readers.
     */
    private static DateTimeFormatter dateFormatter = ISODateTimeFormat.dateHourMinuteSecondMillis().withZoneUTC();
    /**
     * Takes milliseconds since the epoch and prints yyyy-MM-ddTHH:mm:ss.SSS in UTC. The pattern
     * prints no offset, so "Z" is appended to mark the value as UTC.
     */
    private static String isoFormatReadableByDateFormat(long ts) {
        return dateFormatter.print(ts) + "Z";
    }

    /**
     * Same UTC pattern, but the T is replaced by a space and no zone marker is added, for
     * timestamps that carry no time zone.
     */
    private static String isoFormatReadableByDatetimeNoTzFormat(long ts) {
        return ISODateTimeFormat.dateHourMinuteSecondMillis().withZoneUTC().print(ts).replace("T", " ");
    }

    /**
     * Epoch days become yyyy-MM-dd; negative values give days before the epoch.
     */
    private static String isoFormatReadableByDateOnlyFormat(int epochDays) {
        return LocalDate.ofEpochDay(epochDays).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * The column handle and the typed reader are resolved once here, so each row costs only a null
     * check, one conversion and one put. idx is the field's position in the Delta row.
     */
    public static DeltaToDSSCellReader buildReader(int idx, StructField field, ColumnFactory columnFactory, SchemaColumn sc) {
        String name = field.getName();
        Column column = columnFactory.column(name);

        DeltaToDSSValueReader reader = buildNonNullReader(idx, field, sc);

        return (deltaRow, dssRow) -> {
            // The null test happens here so that the readers from buildNonNullReader never see a
            // null slot.
            Object value = deltaRow.isNullAt(idx) ? null : reader.convert(deltaRow);
            if (value == null) {
                // A null value removes the column from the row instead of storing an empty value.
                dssRow.delete(column);
            } else if (value instanceof String) {
                dssRow.put(column, (String) value);
            } else if (value instanceof Number) {
                Number n = (Number) value;
                // Float and Double are stored as double; every other Number (Byte, Short, Integer,
                // Long) is stored as long. Top-level decimals arrive here already as Double.
                if (n instanceof Double || n instanceof Float)
                    dssRow.put(column, n.doubleValue());
                else
                    dssRow.put(column, n.longValue());
            } else if (value instanceof Boolean) {
                dssRow.put(column, (boolean) value);
            } else {
                // Lists and maps built from arrays, maps and structs are stored as JSON text.
                // Nested values keep the Java types their converters produced, so a decimal inside
                // an array stays a BigDecimal.
                dssRow.put(column, JSON.json(value));

            }
        };
    }

    /**
     * The element count comes from the element vector's size. A null element becomes a null list
     * entry because the converter returns null for it.
     */
    private static List<Object> nonNullArrayToObjects(ArrayValue array, DeltaToDSSValueConverter arrayContentConverter) {
        ColumnVector vector = array.getElements();
        List<Object> out = new ArrayList<>();
        for (int j = 0; j < vector.getSize(); j++) {
            out.add(arrayContentConverter.convert(vector, j));
        }

        return out;
    }

    /**
     * Keys and values are paired by position in their two vectors. If two converted keys are
     * equal, HashMap.put keeps the later pair, and the result does not preserve entry order.
     */
    private static Map<Object, Object> nonNullMapToObjects(MapValue map, DeltaToDSSValueConverter mapKeysConverter, DeltaToDSSValueConverter mapValuesConverter) {
        ColumnVector keys = map.getKeys();
        ColumnVector values = map.getValues();
        Map<Object, Object> out = new HashMap<>();

        for (int j = 0; j < keys.getSize(); j++) {
            out.put(
                    mapKeysConverter.convert(keys, j),
                    mapValuesConverter.convert(values, j)
            );
        }
        return out;
    }

    /**
     * Built recursively, once per type, while the SchemaColumn is followed in step through
     * arrayContent, mapKeys, mapValues and objectFields. sc may be null at any level, and then
     * only the Delta type decides the output.
     */
    private static DeltaToDSSValueConverter buildConverter(DataType dataType, SchemaColumn sc) {
        if (dataType instanceof BooleanType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getBoolean(i);
        } else if (dataType instanceof ByteType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getByte(i);
        } else if (dataType instanceof ShortType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getShort(i);
        } else if (dataType instanceof IntegerType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getInt(i);
        } else if (dataType instanceof LongType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getLong(i);
        } else if (dataType instanceof FloatType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getFloat(i);
        } else if (dataType instanceof DoubleType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getDouble(i);
        } else if (dataType instanceof DecimalType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getDecimal(i);
        } else if (dataType instanceof StringType) {
            return (v, i) -> v.isNullAt(i) ? null : v.getString(i);
        } else if (dataType instanceof DateType) {
            // When the target schema column is DATE, midnight UTC is appended so the value reads
            // as a full timestamp. Otherwise only the yyyy-MM-dd string is returned.
            if (sc != null && sc.getType() == Type.DATE) {
                return (v, i) -> {
                    if (v.isNullAt(i)) return null;
                    return isoFormatReadableByDateOnlyFormat(v.getInt(i)) + "T00:00:00.000Z";
                };
            } else {
                return (v, i) -> {
                    if (v.isNullAt(i)) return null;
                    return isoFormatReadableByDateOnlyFormat(v.getInt(i));
                };
            }
        } else if (dataType instanceof TimestampType) {
            return (v, i) -> {
                if (v.isNullAt(i)) return null;
                // Delta timestamps are microseconds since the epoch, and dividing by 1000 gives
                // milliseconds. For example, 1500000 µs becomes 1500 ms, printed with .500 as the
                // fraction. The division truncates toward zero, so -1500 µs becomes -1 ms.
                return isoFormatReadableByDateFormat(v.getLong(i)/1000L);
            };
        } else if (dataType instanceof TimestampNTZType) {
            return (v,i) -> {
                if (v.isNullAt(i)) return null;
                // Same microsecond-to-millisecond step as TimestampType, printed without a zone.
                return isoFormatReadableByDatetimeNoTzFormat(v.getLong(i)/1000L);
            };
        } else if (dataType instanceof BinaryType) {
            return (v, i) -> {
                if (v.isNullAt(i)) return null;
                byte[] bytes = v.getBinary(i);
                // Base64.encode returns a Base64 object; toString yields its encoded text.
                return Base64.encode(bytes).toString();
            };
        } else if (dataType instanceof ArrayType) {
            DataType arrayContentType = ((ArrayType) dataType).getElementType();

            // The element converter is built once, ahead of any row, with the schema narrowed to
            // the array's content column.
            DeltaToDSSValueConverter arrayContentConverter = buildConverter(arrayContentType, sc != null ? sc.arrayContent : null);
            return (v, i) -> {
                if (v.isNullAt(i)) return null;
                return nonNullArrayToObjects(v.getArray(i), arrayContentConverter);
            };
        } else if (dataType instanceof MapType) {
            DataType mapKeysType = ((MapType) dataType).getKeyType();
            DataType mapValuesType = ((MapType) dataType).getValueType();
            DeltaToDSSValueConverter mapKeysConverter = buildConverter(mapKeysType, sc != null ? sc.mapKeys : null);
            DeltaToDSSValueConverter mapValuesConverter = buildConverter(mapValuesType, sc != null ? sc.mapValues : null);
            return (v, i) -> {
                if (v.isNullAt(i)) return null;
                return nonNullMapToObjects(v.getMap(i), mapKeysConverter, mapValuesConverter);
            };
        } else if (dataType instanceof StructType) {
            // Each sub-field is mapped by name to a reader and to its position. The readers come
            // from buildNonNullReader because the per-field null check is done in the lambda
            // below. If two sub-fields share a name, the later one replaces the earlier in both
            // maps.
            Map<String, DeltaToDSSValueReader> fieldConverters = new HashMap<>();
            Map<String, Integer> fieldIndices = new HashMap<>();
            List<StructField> subFields = ((StructType) dataType).fields();
            for (int j = 0; j < subFields.size(); j++) {
                StructField field = subFields.get(j);
                fieldIndices.put(field.getName(), j);
                // The first nested schema column whose name matches is used; without a match, the
                // sub-field is read with no schema guidance.
                SchemaColumn subSc = sc != null && sc.objectFields != null ?
                    sc.objectFields.stream().filter(c -> c.getName().equals(field.getName())).findFirst()
                    .orElseGet(() -> null) : null;
                fieldConverters.put(field.getName(), buildNonNullReader(j, field, subSc));
            }
            return (v, i) -> {
                if (v.isNullAt(i)) return null;
                // TODO: check that this works
                StructRow row = StructRow.fromStructVector(v, i);
                Map<String, Object> ret = new HashMap<>();
                for (Map.Entry<String, DeltaToDSSValueReader> e : fieldConverters.entrySet()) {
                    String fieldName = e.getKey();
                    int fieldIdx = fieldIndices.get(fieldName);
                    // Null sub-fields are left out of the resulting map rather than stored as
                    // null.
                    if (!row.isNullAt(fieldIdx))
                        ret.put(fieldName, e.getValue().convert(row));
                }
                return ret;
            };
        } else {
            // An unsupported type is reported once, when the converter is built, and then every
            // value of that type reads as null.
            logger.warn("Unreadable type " + dataType);
            return (v, i) -> null;
        }
    }

    /**
     * Mirrors buildConverter, but reads from a Row at a fixed position and assumes the caller has
     * already ruled out null. Array and map contents still go through buildConverter, because
     * their elements can be null individually.
     */
    private static DeltaToDSSValueReader buildNonNullReader(int idx, StructField field, SchemaColumn sc) {

        DataType dataType = field.getDataType();
        String name = field.getName();
        if (dataType instanceof BooleanType) {
            return (deltaRow) -> deltaRow.getBoolean(idx);
        } else if (dataType instanceof ByteType) {
            return (deltaRow) -> deltaRow.getByte(idx);
        } else if (dataType instanceof ShortType) {
            return (deltaRow) -> deltaRow.getShort(idx);
        } else if (dataType instanceof IntegerType) {
            return (deltaRow) -> deltaRow.getInt(idx);
        } else if (dataType instanceof LongType) {
            return (deltaRow) -> deltaRow.getLong(idx);
        } else if (dataType instanceof FloatType) {
            return (deltaRow) -> deltaRow.getFloat(idx);
        } else if (dataType instanceof DoubleType) {
            return (deltaRow) -> deltaRow.getDouble(idx);
        } else if (dataType instanceof DecimalType) {
            // Returns a double. A BigDecimal with scale 0 while the declared scale is positive is
            // treated as an unscaled integer and shifted: with declared scale 2, 12345 becomes
            // 123.45. Other values convert directly. Either way, digits beyond double precision
            // are lost.
            return (deltaRow) -> {
                BigDecimal dec = deltaRow.getDecimal(idx);
                int scale = ((DecimalType) dataType).getScale();
                if (dec.scale() == 0 && scale > 0)
                    return dec.scaleByPowerOfTen(-scale).doubleValue();
                else
                    return dec.doubleValue();
            };
        } else if (dataType instanceof DateType) {
            // Same DATE rule as in buildConverter: the midnight UTC suffix is added only when the
            // schema column is DATE.
            if (sc != null && sc.getType() == Type.DATE) {
                return deltaRow -> {
                    int epochDays = deltaRow.getInt(idx);
                    return isoFormatReadableByDateOnlyFormat(epochDays) + "T00:00:00.000Z";
                };
            } else {
                return deltaRow -> {
                    int epochDays = deltaRow.getInt(idx);
                    return isoFormatReadableByDateOnlyFormat(epochDays);
                };
            }
        } else if (dataType instanceof TimestampType) {
            return deltaRow -> {
                long timestamp = deltaRow.getLong(idx);
                // Microseconds to milliseconds, as in buildConverter.
                return isoFormatReadableByDateFormat(timestamp/1000L);
            };
        } else if (dataType instanceof TimestampNTZType) {
            return deltaRow -> {
                long timestamp = deltaRow.getLong(idx);
                return isoFormatReadableByDatetimeNoTzFormat(timestamp/1000L);
            };
        } else if (dataType instanceof StringType) {
            return deltaRow -> deltaRow.getString(idx);
        } else if (dataType instanceof BinaryType) {
            return (deltaRow) -> {
                byte[] bytes = deltaRow.getBinary(idx);
                return Base64.encode(bytes).toString();
            };
        } else if (dataType instanceof ArrayType) {
            DataType arrayContentType = ((ArrayType) dataType).getElementType();

            DeltaToDSSValueConverter arrayContentConverter = buildConverter(arrayContentType, sc != null ? sc.arrayContent : null);
            // The array itself is known to be non-null here; its elements may still be null and
            // are handled by the converter.
            return deltaRow -> nonNullArrayToObjects(deltaRow.getArray(idx), arrayContentConverter);
        } else if (dataType instanceof MapType) {
            DataType mapKeysType = ((MapType) dataType).getKeyType();
            DataType mapValuesType = ((MapType) dataType).getValueType();
            DeltaToDSSValueConverter mapKeysConverter = buildConverter(mapKeysType, sc != null ? sc.mapKeys : null);
            DeltaToDSSValueConverter mapValuesConverter = buildConverter(mapValuesType, sc != null ? sc.mapValues : null);
            return deltaRow -> nonNullMapToObjects(deltaRow.getMap(idx), mapKeysConverter, mapValuesConverter);
        } else if (dataType instanceof StructType) {
            // Same name-to-reader and name-to-position setup as the struct case of buildConverter.
            Map<String, DeltaToDSSValueReader> fieldConverters = new HashMap<>();
            Map<String, Integer> fieldIndices = new HashMap<>();
            List<StructField> subFields = ((StructType) dataType).fields();
            for (int j = 0; j < subFields.size(); j++) {
                StructField subField = subFields.get(j);
                fieldIndices.put(subField.getName(), j);
                SchemaColumn subSc = sc != null && sc.objectFields != null ?
                    sc.objectFields.stream().filter(c -> c.getName().equals(subField.getName())).findFirst()
                        .orElseGet(() -> null) : null;
                fieldConverters.put(subField.getName(), buildNonNullReader(j, subField, subSc));
            }
            return deltaRow -> {
                // Sub-fields of the returned struct row are read by their position, which was
                // taken from the struct type's field order.
                Row row = deltaRow.getStruct(idx);
                Map<String, Object> ret = new HashMap<>();
                for (Map.Entry<String, DeltaToDSSValueReader> e : fieldConverters.entrySet()) {
                    String fieldName = e.getKey();
                    int fieldIdx = fieldIndices.get(fieldName);
                    if (!row.isNullAt(fieldIdx))
                        ret.put(fieldName, e.getValue().convert(row));
                }
                return ret;
            };
        } else {
            // The column name is included because this warning is raised once per field, at build
            // time.
            logger.warn("Unreadable type " + dataType + " for column " + name);
            return deltaRow -> null;
        }
    }
    /**
     * Used by both builders to report unreadable types. It is only used inside methods, which run
     * after the class is initialised, so its place after them is harmless.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.delta.reader.utils");
}
