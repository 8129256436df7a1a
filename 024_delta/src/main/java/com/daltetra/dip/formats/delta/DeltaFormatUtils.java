/*
 * Maps Delta kernel schemas onto the dataset's column model, and turns partition values into typed
 * Delta literals for filtering. On the schema side, convert builds a SchemaColumn tree, recursing
 * into arrays, maps and structs. The two checkCompatibility overloads then walk an actual tree and
 * an expected tree together: the list form matches columns by name and the column form compares
 * types, each calling the other. On the literal side, a column's Delta type is read from the table
 * schema and a dimension value is parsed into that type, using the UTC formatters and epoch date
 * declared below.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.Days;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.delta.kernel.expressions.Literal;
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
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DeltaFormatUtils {
    /**
     * Converts each top-level field in schema order, so the returned list keeps the Delta field
     * order; a struct with no fields gives an empty list.
     */
    public static List<SchemaColumn> convert(StructType structType, DeltaFormat.Config formatConfig) {
        List<SchemaColumn> columns = Lists.newArrayList();
        for (StructField field : structType.fields()) {
            columns.add(convert(field, formatConfig));
        }
        return columns;
    }

    /**
     * Always throws; a blank context is reported as "(root)", the same prefix the recursive checks
     * use when they build child paths.
     */
    private static void throwIncompatibility(String msg, String context) {
        throw ErrorContext.iae(msg + " in Delta data at "
                + StringUtils.defaultIfBlank(context, "(root)")
                + ". Please check dataset schema");
    }

    /**
     * Compares two column lists at one level, throwing on the first mismatch. The context sets how
     * strict the check is. A blank context marks the top level, where the actual data may hold
     * extra columns but must include every expected one. Any non-blank context requires both lists
     * to hold exactly the same names, and every nested level has one, because the recursion always
     * passes at least "(root) -> name".
     */
    public static void checkCompatibility(List<SchemaColumn> columnsActual, List<SchemaColumn> columnsExpected, String context) {
        // Read as (nested and sizes differ) or (fewer actual than expected). For example, actual
        // [a, b, c] against expected [a, b] passes at the top level, but the same lists inside a
        // struct fail with "Invalid number of columns".
        if (StringUtils.isNotBlank(context) && (columnsActual.size() != columnsExpected.size()) || columnsActual.size() < columnsExpected.size()) {
            throwIncompatibility("Invalid number of columns", context);
        }
        // Collectors.toMap throws IllegalStateException when two columns in one list share a name,
        // so duplicate names fail here before any type is compared.
        Map<String, SchemaColumn> columnsActualByName = columnsActual.stream().collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        Map<String, SchemaColumn> columnsExpectedByName = columnsExpected.stream().collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        // Nested levels need identical name sets, and at any level an expected name missing from
        // the data fails, such as actual [a, c] against expected [a, b].
        if ((StringUtils.isNotBlank(context) && !Sets.symmetricDifference(columnsActualByName.keySet(), columnsExpectedByName.keySet()).isEmpty())
            || !Sets.difference(columnsExpectedByName.keySet(), columnsActualByName.keySet()).isEmpty()) {
            throwIncompatibility("Difference of columns", context);
        }
        // Walks the actual names; at the top level, names with no expected counterpart are
        // skipped, which is how extra data columns are tolerated there.
        for (String name : columnsActualByName.keySet()) {
            SchemaColumn columnActual = columnsActualByName.get(name);
            SchemaColumn columnExpected = columnsExpectedByName.get(name);
            if (columnExpected != null) {
                // The child path grows as "context -> name" starting from "(root)", so a nested
                // error names something like "(root) -> address -> city".
                checkCompatibility(columnActual, columnExpected, StringUtils.defaultIfBlank(context, "(root)") + " -> " + name);
            } else {
                if (StringUtils.isNotBlank(context)) {
                    throw ErrorContext.iae("Column " + name + " should be defined in the schema at " + context);
                }
            }
        }

    }
    /**
     * Decides whether an actual column can be read as the expected type, throwing if not. Only a
     * few widenings are allowed. Any type fits an expected string. Any numeric type fits an
     * expected floating-point type. Any integer type fits an expected integer type. DATE or
     * DATEONLY fits an expected DATE. Every other case, complex types included, needs the same
     * type.
     */
    public static void checkCompatibility(SchemaColumn columnActual, SchemaColumn columnExpected, String context) {
        Type expectedType = columnExpected.getType();
        Type actualType = columnActual.getType();
        if (expectedType == Type.STRING) {
            // Anything can be mapped as a String
            return;
        }
        // Apart from the string case above, a primitive type and a complex type never match, so an
        // array column can't be read as an int column.
        if (expectedType.isPrimitive() != actualType.isPrimitive()) {
            throwIncompatibility("Incompatible type of columns", context);
        }
        if (expectedType.isPrimitive()) {
            if (expectedType.isFloatingPoint()) {
                if (!actualType.isNumeric()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if (expectedType.isInteger()) {
                if (!actualType.isInteger()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if (expectedType == Type.DATE) {
                if (!(actualType == Type.DATE || actualType == Type.DATEONLY)) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else {
                if (expectedType != actualType) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            }
        } else {
            if (expectedType != actualType) {
                throwIncompatibility("Incompatible type of columns", context);
            }
            if (expectedType == Type.ARRAY) {
                // Array elements are checked with the same context, so an element mismatch is
                // reported at the array column's own path.
                checkCompatibility(columnActual.arrayContent, columnExpected.arrayContent, context);
            } else if (expectedType == Type.MAP) {
                // The "(keys)" or "(values)" suffix makes the error say which side of the map
                // differs.
                checkCompatibility(columnActual.mapKeys, columnExpected.mapKeys, context + "(keys)");
                checkCompatibility(columnActual.mapValues, columnExpected.mapValues, context + "(values)");
            } else if (expectedType == Type.OBJECT) {
                // Struct fields go through the list check with a non-blank context, so they must
                // match by name exactly, unlike top-level columns.
                checkCompatibility(columnActual.objectFields, columnExpected.objectFields, context);
            }
        }
    }

    private static SchemaColumn convert(StructField structField, DeltaFormat.Config formatConfig) {
        return convert(structField.getName(), structField.getDataType(), formatConfig);
    }

    /**
     * Builds one SchemaColumn for a Delta type, recursing into nested types. The column starts as
     * STRING, so binary and any Delta type not listed below end up as string columns. originalType
     * keeps the Delta class's simple name, such as "DecimalType", whatever the mapping.
     */
    private static SchemaColumn convert(String name, DataType dataType, DeltaFormat.Config formatConfig) {
        SchemaColumn column = new SchemaColumn(name, Type.STRING);
        column.originalType = dataType.getClass().getSimpleName();
        if (dataType instanceof StringType) {
            column.setType(Type.STRING);
        } else if (dataType instanceof BooleanType) {
            column.setType(Type.BOOLEAN);
        } else if (dataType instanceof ByteType) {
            column.setType(Type.TINYINT);
        } else if (dataType instanceof ShortType) {
            column.setType(Type.SMALLINT);
        } else if (dataType instanceof IntegerType) {
            column.setType(Type.INT);
        } else if (dataType instanceof LongType) {
            column.setType(Type.BIGINT);
        } else if (dataType instanceof FloatType) {
            column.setType(Type.FLOAT);
        } else if (dataType instanceof DoubleType) {
            column.setType(Type.DOUBLE);
        } else if (dataType instanceof DecimalType) {
            // A decimal with a fractional part maps to DOUBLE and otherwise to BIGINT:
            // decimal(10,2) gives DOUBLE and decimal(18,0) gives BIGINT. Precision is not
            // consulted, so decimal(38,0) still gives BIGINT.
            column.setType(((DecimalType) dataType).getScale() > 0 ? Type.DOUBLE : Type.BIGINT);
        } else if (dataType instanceof DateType) {
            // The reader config chooses whether a Delta date becomes a DATE or a DATEONLY column;
            // an expected DATE accepts either.
            if (formatConfig.readTemporalMode == DeltaFormat.Config.ReadTemporalMode.AS_DATE) {
                column.setType(Type.DATE);
            } else {
                column.setType(Type.DATEONLY);
            }
        } else if (dataType instanceof TimestampType) {
            // Timestamps with a zone map to DATE; timestamps without a zone map to DATETIMENOTZ in
            // the next branch.
            column.setType(Type.DATE);
        } else if (dataType instanceof TimestampNTZType) {
            column.setType(Type.DATETIMENOTZ);
        } else if (dataType instanceof BinaryType) {
            column.setType(Type.STRING);
        } else if (dataType instanceof ArrayType) {
            column.setType(Type.ARRAY);
            // Array and map children get the fixed names "contents", "keys" and "values"; only
            // struct fields keep their own names.
            column.arrayContent = convert("contents", ((ArrayType) dataType).getElementType(), formatConfig);
        } else if (dataType instanceof MapType) {
            column.setType(Type.MAP);
            column.mapKeys = convert("keys", ((MapType) dataType).getKeyType(), formatConfig);
            column.mapValues = convert("values", ((MapType) dataType).getValueType(), formatConfig);
        } else if (dataType instanceof StructType) {
            column.setType(Type.OBJECT);
            column.objectFields = convert((StructType) dataType, formatConfig);
        }
        return column;
    }

    /* Partitioning-related */
    private static final DateTimeFormatter YYYY =                                DateTimeFormat.forPattern("yyyy").withZoneUTC();
    /**
     * Formatters fixed to UTC print and parse the same text whatever the JVM default zone is, so
     * printed partition boundaries don't shift between machines.
     */
    private static final DateTimeFormatter YYYY_MM =                             DateTimeFormat.forPattern("yyyy-MM").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD =                          DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD_HH =                       DateTimeFormat.forPattern("yyyy-MM-dd HH").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD_HH_MM_SS =                 DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
    /**
     * This pattern carries its own offset and no fixed zone, so it is used only for parsing. The
     * offset in the text decides the instant, and text without an offset fails to parse.
     */
    private static final DateTimeFormatter YYYY_MM_DD_T_HH_MM_SS_SSS_Z =         DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Delta date literals count days from this date.
     */
    private static final LocalDate EPOCH_DATEONLY = new LocalDate(1970, 1, 1);

    /**
     * Builds a Delta literal for one partition-dimension entry, typed after the data schema column
     * named by the entry key. For most types the value's id() text is parsed. For date and
     * timestamp columns, a TimeDimensionValue supplies its date or UTC instant directly, and any
     * other value is parsed with the fixed patterns. Text that doesn't fit the type throws from
     * the parser: NumberFormatException for numbers, and Joda's IllegalArgumentException for dates
     * and times.
     */
    public static Literal makeTypedLiteral(Map.Entry<String, DimensionValue> e, StructType dataSchema) {
        DimensionValue dimValue = e.getValue();
        String value = dimValue.id();
        String key = e.getKey();
        int idx = dataSchema.indexOf(key);
        DataType dataType = dataSchema.at(idx).getDataType();
        if (dataType instanceof StringType) {
            return Literal.ofString(value);
        } else if (dataType instanceof BooleanType) {
            // parseBoolean gives true only for "true", in any letter case; every other text,
            // including "1" or "yes", gives false.
            return Literal.ofBoolean(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType) {
            // Whole numbers are parsed as long and then narrowed by the cast, which keeps the low
            // bits: "300" on a byte column gives 44, and "1.5" fails to parse.
            return Literal.ofByte((byte) Long.parseLong(value));
        } else if (dataType instanceof ShortType) {
            return Literal.ofShort((short) Long.parseLong(value));
        } else if (dataType instanceof IntegerType) {
            return Literal.ofInt((int) Long.parseLong(value));
        } else if (dataType instanceof LongType) {
            return Literal.ofLong(Long.parseLong(value));
        } else if (dataType instanceof FloatType) {
            return Literal.ofFloat((float) Double.parseDouble(value));
        } else if (dataType instanceof DoubleType) {
            return Literal.ofDouble(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType) {
            DecimalType decimalType = (DecimalType) dataType;
            return Literal.ofDecimal(new BigDecimal(value), decimalType.getPrecision(), decimalType.getScale());
        } else if (dataType instanceof DateType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                // The dimension's local date becomes an epoch-day count, narrowed to the int that
                // Delta date literals take.
                return Literal.ofDate((int) timeValue.getLocalDate().toEpochDay());
            } else {
                // Other values must read yyyy-MM-dd. The count starts at the epoch date, so the
                // day after it gives 1 and earlier days give negative numbers.
                return Literal.ofDate(Days.daysBetween(EPOCH_DATEONLY, YYYY_MM_DD.parseLocalDate(value)).getDays());
            }
        } else if (dataType instanceof TimestampType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                // Delta timestamp literals are in microseconds, hence the millisecond instant
                // times 1000; for example, 1500 ms becomes 1500000.
                return Literal.ofTimestamp(timeValue.getUTCCalendar().getTimeInMillis() * 1000);
            } else {
                // The instant follows the offset in the text, so a "+0100" offset gives an instant
                // one hour earlier than the same clock time in UTC.
                return Literal.ofTimestamp(YYYY_MM_DD_T_HH_MM_SS_SSS_Z.parseMillis(value) * 1000);
            }
        } else if (dataType instanceof TimestampNTZType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                return Literal.ofTimestampNtz(timeValue.getUTCCalendar().getTimeInMillis() * 1000);
            } else {
                // This pattern has no offset, so the formatter parses the value in UTC, as the
                // time dimension branch does with the UTC calendar.
                return Literal.ofTimestampNtz(YYYY_MM_DD_HH_MM_SS.parseMillis(value) * 1000);
            }
        } else if (dataType instanceof BinaryType) {
            return Literal.ofBinary(value.getBytes(StandardCharsets.UTF_8));
        } else {
            // Array, map and struct columns, and any other type not listed above, can't be
            // partition keys here.
            throw new IllegalArgumentException("Can't use partitioning on type " + dataType.toString());
        }
    }

    /**
     * Parses types the same way as makeTypedLiteral, but from a raw key and text value, so date
     * and timestamp columns always go through the fixed patterns. Dates use yyyy-MM-dd. Timestamps
     * use the offset-bearing ISO form. Timestamps without a zone use yyyy-MM-dd HH:mm:ss, read as
     * UTC.
     */
    public static Literal makeSimpleTypedLiteral(String key, String value, StructType dataSchema) {
        int idx = dataSchema.indexOf(key);
        DataType dataType = dataSchema.at(idx).getDataType();
        if (dataType instanceof StringType) {
            return Literal.ofString(value);
        } else if (dataType instanceof BooleanType) {
            return Literal.ofBoolean(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType) {
            return Literal.ofByte((byte) Long.parseLong(value));
        } else if (dataType instanceof ShortType) {
            return Literal.ofShort((short) Long.parseLong(value));
        } else if (dataType instanceof IntegerType) {
            return Literal.ofInt((int) Long.parseLong(value));
        } else if (dataType instanceof LongType) {
            return Literal.ofLong(Long.parseLong(value));
        } else if (dataType instanceof FloatType) {
            return Literal.ofFloat((float) Double.parseDouble(value));
        } else if (dataType instanceof DoubleType) {
            return Literal.ofDouble(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType) {
            DecimalType decimalType = (DecimalType) dataType;
            return Literal.ofDecimal(new BigDecimal(value), decimalType.getPrecision(), decimalType.getScale());
        } else if (dataType instanceof DateType) {
            return Literal.ofDate(Days.daysBetween(EPOCH_DATEONLY, YYYY_MM_DD.parseLocalDate(value)).getDays());
        } else if (dataType instanceof TimestampType) {
            return Literal.ofTimestamp(YYYY_MM_DD_T_HH_MM_SS_SSS_Z.parseMillis(value) * 1000);
        } else if (dataType instanceof TimestampNTZType) {
            return Literal.ofTimestampNtz(YYYY_MM_DD_HH_MM_SS.parseMillis(value) * 1000);
        } else if (dataType instanceof BinaryType) {
            return Literal.ofBinary(value.getBytes(StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("Can't use partitioning on type " + dataType.toString());
        }
    }

    /**
     * Converts a time-dimension value into a literal for a partition column of the given Delta
     * type. String columns get the UTC instant printed at the precision of the dimension's mapped
     * period. Numeric and decimal columns accept only a yearly dimension and hold the year number.
     * Date and timestamp columns take the epoch day or the microsecond instant. Boolean, byte and
     * binary columns always throw.
     */
    public static Literal makeSimpleTypedLiteral(DataType dataType, TimeDimensionValue value) {
        if (dataType instanceof StringType) {
            // A MONTH dimension prints only year and month, matching a partition stored as
            // yyyy-MM; any period other than year, month, day or hour prints down to the second.
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofString(YYYY.print(value.getUTCCalendar().getTimeInMillis()));
            } else if (value.getDimension().mappedPeriod == TimeDimension.Period.MONTH) {
                return Literal.ofString(YYYY_MM.print(value.getUTCCalendar().getTimeInMillis()));
            } else if (value.getDimension().mappedPeriod == TimeDimension.Period.DAY) {
                return Literal.ofString(YYYY_MM_DD.print(value.getUTCCalendar().getTimeInMillis()));
            } else if (value.getDimension().mappedPeriod == TimeDimension.Period.HOUR) {
                return Literal.ofString(YYYY_MM_DD_HH.print(value.getUTCCalendar().getTimeInMillis()));
            } else {
                return Literal.ofString(YYYY_MM_DD_HH_MM_SS.print(value.getUTCCalendar().getTimeInMillis()));
            }
        } else if (dataType instanceof BooleanType) {
            throw new IllegalArgumentException("Can't use time dimension with a boolean column");
        } else if (dataType instanceof ByteType) {
            throw new IllegalArgumentException("Can't use time dimension with a byte column");
        } else if (dataType instanceof ShortType) {
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofShort((short) value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a short column");
            }
        } else if (dataType instanceof IntegerType) {
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofInt(value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with an int column");
            }
        } else if (dataType instanceof LongType) {
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofLong(value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a long column");
            }
        } else if (dataType instanceof FloatType) {
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofFloat(value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a float column");
            }
        } else if (dataType instanceof DoubleType) {
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.ofDouble(value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a doublee column");
            }
        } else if (dataType instanceof DecimalType) {
            DecimalType decimalType = (DecimalType) dataType;
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                // The year becomes a whole BigDecimal, given with the column's own precision and
                // scale.
                return Literal.ofDecimal(new BigDecimal(value.getYear()), decimalType.getPrecision(), decimalType.getScale());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a short column");
            }
        } else if (dataType instanceof DateType) {
            return Literal.ofDate((int) value.getLocalDate().toEpochDay());
        } else if (dataType instanceof TimestampType) {
            return Literal.ofTimestamp(value.getUTCCalendar().getTimeInMillis() * 1000);
        } else if (dataType instanceof TimestampNTZType) {
            return Literal.ofTimestampNtz(value.getUTCCalendar().getTimeInMillis() * 1000);
        } else if (dataType instanceof BinaryType) {
            throw new IllegalArgumentException("Can't use time dimension with a binary column");
        } else {
            throw new IllegalArgumentException("Can't use time dimension on type " + dataType.toString());
        }
    }
}
