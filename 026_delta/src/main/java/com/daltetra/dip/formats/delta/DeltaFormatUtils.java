/*
 * Converts Delta table schemas into the dataset's SchemaColumn model, checks that an actual column
 * tree can be read with an expected one, and builds typed Delta Literal values from partition
 * values. The recursive convert methods walk struct, array and map types down to primitives. The
 * two checkCompatibility overloads call each other: the list form matches columns by name, and the
 * column form compares types and recurses into children. The literal builders pick a Literal by
 * the column's Delta DataType, parse strings with two shared Joda formatters, and throw
 * IllegalArgumentException for types they do not handle.
 */
package com.daltetra.dip.formats.delta;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.delta.standalone.expressions.Literal;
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
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DeltaFormatUtils {

    /**
     * Converts each top-level field in field order, so the returned list keeps the struct's column
     * order; nested structs come back through here from the private convert.
     */
    public static List<SchemaColumn> convert(io.delta.standalone.types.StructType structType) {
        List<SchemaColumn> columns = Lists.newArrayList();
        for (StructField field :  structType.getFields()) {
            columns.add(convert(field));
        }
        return columns;
    }

    /**
     * A blank context means the top level, so messages then read "at (root)"; the exception comes
     * from ErrorContext.iae and is always thrown, never returned.
     */
    private static void throwIncompatibility(String msg, String context) {
        throw ErrorContext.iae(msg + " in Delta data at " + StringUtils.defaultIfBlank(context, "(root)") +". Please check dataset schema");
    }

    /**
     * At the top level (blank context) the actual data may carry extra columns, but every expected
     * column must be present; below the top level the two column sets must match exactly. Matching
     * is by name, not by position. Each matched pair is checked recursively, with context growing
     * as a path such as "(root) -> a -> b".
     */
    public static void checkCompatibility(List<SchemaColumn> columnsActual, List<SchemaColumn> columnsExpected, String context) {
        // Parsed as (nested && sizes differ) || fewer actual columns: a nested level needs equal
        // counts, and any level fails when actual has fewer, e.g. 3 actual against 2 expected
        // passes only at the root.
        if (StringUtils.isNotBlank(context) && columnsActual.size() != columnsExpected.size() || columnsActual.size() < columnsExpected.size()) {
            throwIncompatibility("Invalid number of columns", context);
        }

        // Collectors.toMap throws IllegalStateException if two columns share a name, so duplicate
        // names fail here before any type check.
        Map<String, SchemaColumn> columnsActualByName = columnsActual.stream().collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        Map<String, SchemaColumn> columnsExpectedByName = columnsExpected.stream().collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        // Same rule as the count check, now on names: nested levels reject any name on only one
        // side, and every level rejects an expected name absent from actual.
        if (StringUtils.isNotBlank(context) && !Sets.symmetricDifference(columnsActualByName.keySet(), columnsExpectedByName.keySet()).isEmpty()
               || !Sets.difference(columnsExpectedByName.keySet(), columnsActualByName.keySet()).isEmpty()) {
            throwIncompatibility("Difference of columns", context);
        }
        // Only names in both maps are type-checked; at the root, extra actual columns fall through
        // both branches and are accepted without a check.
        for (String name : columnsActualByName.keySet()) {
            SchemaColumn columnActual = columnsActualByName.get(name);
            SchemaColumn columnExpected = columnsExpectedByName.get(name);
            if (columnExpected != null) {
                checkCompatibility(columnActual, columnExpected, StringUtils.defaultIfBlank(context, "(root)") + " -> " + name);
            } else if (StringUtils.isNotBlank(context)) {
                throw ErrorContext.iae("Column " + name + " should be defined in the schema" + " at " + context);
            }
        }
    }

    /**
     * Decides whether data of the actual type can be read as the expected type, throwing with the
     * given context when it cannot. Widening rules apply only among primitives; non-primitive
     * kinds must match exactly and are then compared child by child.
     */
    public static void checkCompatibility(SchemaColumn columnActual, SchemaColumn columnExpected, String context) {
        Type expectedType = columnExpected.getType();
        Type actualType = columnActual.getType();
        if (expectedType == Type.STRING) {
            // Everything can be read as a string
        } else if (expectedType.isPrimitive() != actualType.isPrimitive()) {
            throwIncompatibility("Incompatible type of columns", context);
        } else if (expectedType.isPrimitive()) {
            // primitive compatibility
            if (expectedType.isFloatingPoint()) {
                if (!actualType.isNumeric()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if (expectedType.isInteger()) {
                if (!actualType.isInteger()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if (expectedType != actualType) {
                throwIncompatibility("Incompatible type of columns", context);
            }
        } else {
            // non primitive compatibility
            if (expectedType != actualType) {
                throwIncompatibility("Incompatible type of columns", context);
            } else if (expectedType == Type.ARRAY) {
                // Array contents keep the parent context, while map keys and values add a "(keys)"
                // or "(values)" suffix. Object fields go back to the list check with a non-blank
                // context, so nested structs need exactly the same field set.
                checkCompatibility(columnActual.arrayContent, columnExpected.arrayContent, context);
            } else if (expectedType == Type.MAP) {
                checkCompatibility(columnActual.mapKeys, columnExpected.mapKeys, context + "(keys)");
                checkCompatibility(columnActual.mapValues, columnExpected.mapValues, context + "(values)");
            } else if (expectedType == Type.OBJECT) {
                checkCompatibility(columnActual.objectFields, columnExpected.objectFields, context);
            }
        }
    }

    private static SchemaColumn convert(StructField structField) {
        return convert(structField.getName(), structField.getDataType());
    }

    /**
     * Starts from STRING, so any Delta type not matched below stays a STRING column. The Delta
     * type name is kept in originalType whatever the mapping, so the source type is not lost when,
     * for example, binary becomes STRING.
     */
    private static SchemaColumn convert(String name, DataType dataType) {
        SchemaColumn column = new SchemaColumn(name, Type.STRING);

        column.originalType = dataType.getTypeName();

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
        } else if (dataType instanceof DecimalType){
            // A decimal without scale is considered an integer type
            column.setType((((DecimalType) dataType).getScale() > 0) ? Type.DOUBLE : Type.BIGINT);
        } else if (dataType instanceof DateType){
            column.setType(Type.DATE);
        } else if (dataType instanceof TimestampType){
            // Timestamps map to DATE just as dates do, so the model does not tell the two apart.
            column.setType(Type.DATE);
        } else if (dataType instanceof BinaryType){
            column.setType(Type.STRING);
        } else if (dataType instanceof ArrayType) {
            column.setType(Type.ARRAY);
            // Child columns get the fixed names "contents", "keys" and "values", because Delta
            // array and map elements have no names of their own.
            column.arrayContent = convert("contents", ((ArrayType) dataType).getElementType());
        } else if (dataType instanceof MapType) {
            column.setType(Type.MAP);
            column.mapKeys = convert("keys", ((MapType) dataType).getKeyType());
            column.mapValues = convert("values", ((MapType) dataType).getValueType());
        } else if (dataType instanceof StructType) {
            column.setType(Type.OBJECT);
            column.objectFields = convert((StructType)dataType);
        }

        return column;
    }


    /**
     * Neither formatter sets a zone, so parseMillis reads strings in the JVM default time zone;
     * the string output of the time-dimension literal builder adds withZoneUTC explicitly.
     */
    private final static DateTimeFormatter YYYY_MM_DD = DateTimeFormat.forPattern("yyyy-MM-dd");
    private final static DateTimeFormatter YYYY_MM_DD_HH_MM_SS = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds a literal for one partition entry, whose key is looked up in dataSchema to get the
     * column's Delta type and whose value's id() is the raw string. Time dimension values for date
     * and timestamp columns use their UTC calendar instead of parsing id(). Array, map and struct
     * columns fall through to the final exception.
     */
    public static Literal makeTypedLiteral(Map.Entry<String, DimensionValue> e, StructType dataSchema) {
        DimensionValue dimValue = e.getValue();
        String value = dimValue.id();
        String key = e.getKey();
        DataType dataType = dataSchema.column(key).dataType();
        if (dataType instanceof StringType){
            return Literal.of(value);
        } else if (dataType instanceof BooleanType){
            return Literal.of(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType){
            // Byte, short and int values are parsed as a long and then narrowed by cast; float is
            // parsed as a double and then cast.
            return Literal.of((byte)Long.parseLong(value));
        } else if (dataType instanceof ShortType){
            return Literal.of((short)Long.parseLong(value));
        } else if (dataType instanceof IntegerType){
            return Literal.of((int)Long.parseLong(value));
        } else if (dataType instanceof LongType){
            return Literal.of(Long.parseLong(value));
        } else if (dataType instanceof FloatType){
            return Literal.of((float)Double.parseDouble(value));
        } else if (dataType instanceof DoubleType){
            return Literal.of(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType){
            return Literal.of(new BigDecimal(value));
        } else if(dataType instanceof DateType){
            // A TimeDimensionValue supplies its instant from its UTC calendar. Other values must
            // be text in the yyyy-MM-dd form, or parseMillis throws IllegalArgumentException.
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                return Literal.of(new Date(timeValue.getUTCCalendar().getTimeInMillis()));
            } else {
                return Literal.of(new Date(YYYY_MM_DD.parseMillis(value)));
            }
        } else if(dataType instanceof TimestampType){
            // TODO timezones!!
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                return Literal.of(new Timestamp(timeValue.getUTCCalendar().getTimeInMillis()));
            } else {
                return Literal.of(new Timestamp(YYYY_MM_DD_HH_MM_SS.parseMillis(value)));
            }
        } else if (dataType instanceof BinaryType){
            return Literal.of(value.getBytes(StandardCharsets.UTF_8));
        }

        // Reached only for types with no branch above, such as array, map or struct columns.
        throw new IllegalArgumentException("Can't use partitioning on type " + dataType.getSimpleString());
    }

    /**
     * Same mapping as makeTypedLiteral, for a bare key and string value; dates and timestamps are
     * always parsed from text with the shared formatters.
     */
    public static Literal makeSimpleTypedLiteral(String key, String value, StructType dataSchema) {
        DataType dataType = dataSchema.column(key).dataType();
        if (dataType instanceof StringType){
            return Literal.of(value);
        } else if (dataType instanceof BooleanType){
            return Literal.of(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType){
            return Literal.of((byte)Long.parseLong(value));
        } else if (dataType instanceof ShortType){
            return Literal.of((short)Long.parseLong(value));
        } else if (dataType instanceof IntegerType){
            return Literal.of((int)Long.parseLong(value));
        } else if (dataType instanceof LongType){
            return Literal.of(Long.parseLong(value));
        } else if (dataType instanceof FloatType){
            return Literal.of((float)Double.parseDouble(value));
        } else if (dataType instanceof DoubleType){
            return Literal.of(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType){
            return Literal.of(new BigDecimal(value));
        } else if(dataType instanceof DateType){
            return Literal.of(new Date(YYYY_MM_DD.parseMillis(value)));
        } else if(dataType instanceof TimestampType){
            // TODO timezones!!
            return Literal.of(new Timestamp(YYYY_MM_DD_HH_MM_SS.parseMillis(value)));
        } else if (dataType instanceof BinaryType){
            return Literal.of(value.getBytes(StandardCharsets.UTF_8));
        }

        throw new IllegalArgumentException("Can't use partitioning on type " + dataType.getSimpleString());
    }

    /**
     * Turns a time dimension value into a literal for a column of the given type. String, date and
     * timestamp columns get the full instant. Numeric columns accept the value only when its
     * dimension is mapped to YEAR and then receive just the year, e.g. 2021 for any instant in
     * that year; every other case throws IllegalArgumentException.
     */
    public static Literal makeSimpleTypedLiteral(DataType dataType, TimeDimensionValue value) {
        if (dataType instanceof StringType){
            // Printed in UTC as yyyy-MM-dd HH:mm:ss, so the string matches the UTC calendar
            // instant used by the date and timestamp branches.
            return Literal.of(YYYY_MM_DD_HH_MM_SS.withZoneUTC().print(value.getUTCCalendar().getTimeInMillis()));
        } else if (dataType instanceof BooleanType){
            throw new IllegalArgumentException("Can't use time dimension with a boolean column");
        } else if (dataType instanceof ByteType){
            throw new IllegalArgumentException("Can't use time dimension with a byte column");
        } else if (dataType instanceof ShortType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of((short)value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a short column");
            }
        } else if (dataType instanceof IntegerType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of(value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with an int column");
            }
        } else if (dataType instanceof LongType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of((long)value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a long column");
            }
        } else if (dataType instanceof FloatType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of((float)value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a float column");
            }
        } else if (dataType instanceof DoubleType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of((double)value.getYear());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a doublee column");
            }
        } else if (dataType instanceof DecimalType){
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                return Literal.of(new BigDecimal(value.getYear()));
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a short column");
            }
        } else if(dataType instanceof DateType){
            return Literal.of(new Date(value.getUTCCalendar().getTimeInMillis()));
        } else if(dataType instanceof TimestampType){
            return Literal.of(new Timestamp(value.getUTCCalendar().getTimeInMillis()));
        } else if (dataType instanceof BinaryType){
            throw new IllegalArgumentException("Can't use time dimension with a binary column");
        }

        throw new IllegalArgumentException("Can't use time dimension on type " + dataType.getSimpleString());
    }


}
