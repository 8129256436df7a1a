/*
 * Translates Delta kernel schemas and values into the platform's SchemaColumn model and partition
 * dimension values, and back. convert walks a StructType recursively into a tree of SchemaColumns.
 * checkCompatibility compares such a tree against an expected schema and throws the exception
 * built by ErrorContext.iae on the first mismatch. The makeTypedLiteral family turns partition
 * values into kernel Literals whose type follows the matching column's Delta type. The shared
 * formatters and epoch constant are the only state.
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

/**
 * Stateless static helpers. Joda formatters and LocalDate are immutable, so the shared constants
 * below can be used from any thread.
 */
public class DeltaFormatUtils {
    
    /**
     * withZoneUTC makes these formatters print and parse in UTC whatever the JVM default zone is,
     * so partition strings do not shift with the server's zone.
     */
    private static final DateTimeFormatter YYYY        = DateTimeFormat.forPattern("yyyy").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM     = DateTimeFormat.forPattern("yyyy-MM").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD  = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD_HH = DateTimeFormat.forPattern("yyyy-MM-dd HH").withZoneUTC();
    private static final DateTimeFormatter YYYY_MM_DD_HH_MM_SS          = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
    /**
     * No zone is fixed here. When parsing, the offset written in the text decides the instant, and
     * text without an offset fails to parse.
     */
    private static final DateTimeFormatter YYYY_MM_DD_T_HH_MM_SS_SSS_Z  = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    /**
     * Reference day for counting Delta date values as days since the epoch.
     */
    private static final LocalDate EPOCH_DATEONLY       = new LocalDate(1970, 1, 1);
    
    /**
     * Maps each top-level field, in schema order, to a SchemaColumn, recursing through nested
     * types via the private overloads. An empty struct gives an empty list.
     */
    public static List<SchemaColumn> convert(StructType structType, DeltaFormat.Config formatConfig) {
        List<SchemaColumn> columns = Lists.newArrayList();
        for(StructField field: structType.fields()) {
            columns.add(convert(field, formatConfig));
        }
        
        return columns;
    }
    
    /**
     * The location shows "(root)" when context is blank, e.g. "Invalid number of columns in Delta
     * data at (root). Please check dataset schema".
     */
    private static void throwIncompatibility(String msg, String context) {
        throw ErrorContext.iae(msg + " in Delta data at " + StringUtils.defaultIfBlank(context, "(root)") + ". Please check dataset schema");
    }
    
    /**
     * A blank context means the top level, where the actual columns may be a superset of the
     * expected ones. A non-blank context means a nested struct, where both name sets must be
     * equal. For example, actual {a,b,c} against expected {a,b} passes at root but fails with a
     * count error when nested.
     */
    public static void checkCompatibility(List<SchemaColumn> columnsActual, List<SchemaColumn> columnsExpected, String context) {
        if((StringUtils.isNotBlank(context) && columnsActual.size() != columnsExpected.size())
           || columnsActual.size() < columnsExpected.size()) {
            throwIncompatibility("Invalid number of columns", context);
        }
        // Collectors.toMap throws IllegalStateException if two columns share a name, so duplicate
        // names fail before any type is compared.
        Map<String, SchemaColumn> columnsActualByName = columnsActual.stream().collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
        Map<String, SchemaColumn> columnsExpectedByName = columnsExpected.stream().collect(Collectors.toMap(SchemaColumn::getName,  Function.identity()));
        // Counts alone are not enough, because equal counts can still hold different names, e.g.
        // {a,b} against {a,c}.
        if(((StringUtils.isNotBlank(context)) && !Sets.symmetricDifference(columnsActualByName.keySet(), columnsExpectedByName.keySet()).isEmpty()) ||
           !Sets.difference(columnsExpectedByName.keySet(), columnsActualByName.keySet()).isEmpty()) {
            throwIncompatibility("Difference of columns", context);
        }

        // Iteration follows hash order, not schema order, so when several columns mismatch, the
        // one reported depends on that order.
        for(String name: columnsActualByName.keySet()) {
            SchemaColumn columnActual = columnsActualByName.get(name);
            SchemaColumn columnExpected = columnsExpectedByName.get(name);
            // At root, an actual column with no expected counterpart is skipped.
            if(columnExpected != null) {
                // The child path appends the name, e.g. "(root) -> payload". Because it is
                // non-blank, any struct below it is checked strictly.
                checkCompatibility(columnActual, columnExpected, StringUtils.defaultIfBlank(context, "(root)") + " -> " + name);
            } else if (StringUtils.isNotBlank(context)) {
                throw ErrorContext.iae("Column "+ name + " should be defined in the schema at " + context);
            }
        }
    }
    

    /**
     * The expected type sets the rule and the actual type must fit it, so some widening is
     * tolerated. An expected STRING accepts any actual type and returns at once.
     */
    public static void checkCompatibility(SchemaColumn columnActual, SchemaColumn columnExpected, String context) {
        Type expectedType = columnExpected.getType();
        Type actualType = columnActual.getType();
        
        if(expectedType == Type.STRING) {
            return;
        }
        // A primitive against a composite type, or the reverse, fails here before any
        // kind-specific check.
        if(expectedType.isPrimitive() != actualType.isPrimitive()) {
            throwIncompatibility("Incompatible type of columns", context);
        }
        
        if(expectedType.isPrimitive()){
            if(expectedType.isFloatingPoint()) {
                // if a column if FLOAT in the bge schema but DOUBLE on the underlying database, it is not an error
                if(!actualType.isNumeric()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if(expectedType.isInteger()) {
                // if a column if BIGINT in the bge schema but INT on the underlying database, it is not an error
                if(!actualType.isInteger()) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else if (expectedType == Type.DATE) {
                // An expected DATE also accepts DATEONLY, which convert produces for Delta dates
                // unless readTemporalMode is AS_DATE.
                if(actualType != Type.DATE && actualType != Type.DATEONLY) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            } else {
                // Any other expected primitive must match the actual type exactly.
                if(expectedType != actualType) {
                    throwIncompatibility("Incompatible type of columns", context);
                }
            }
        } else {
            // Composite kinds must be identical before their contents are compared.
            if(expectedType != actualType) {
                throwIncompatibility("Incompatible type of columns", context);
            }
            if(expectedType == Type.ARRAY) {
                // Array elements keep the same context string. Map keys and values get "(keys)"
                // and "(values)" suffixes, so an error points at the side that failed.
                checkCompatibility(columnActual.arrayContent, columnExpected.arrayContent, context);
            } else if (expectedType == Type.MAP) {
                checkCompatibility(columnActual.mapKeys, columnExpected.mapKeys, context+"(keys)");
                checkCompatibility(columnActual.mapValues, columnExpected.mapValues, context+"(values)");
            } else if (expectedType == Type.OBJECT) {
                // Objects go back to the list overload with a non-blank context, so the nested
                // field sets must match exactly.
                checkCompatibility(columnActual.objectFields, columnExpected.objectFields, context);
            }
        }
        
    }

    private static SchemaColumn convert(StructField structField, DeltaFormat.Config formatConfig) {
        return convert(structField.getName(), structField.getDataType(), formatConfig);
    }
        
    /**
     * The column starts as STRING, so any Delta type without a branch below ends up as text.
     * originalType keeps the Delta class's simple name, e.g. "IntegerType", whatever the mapped
     * type is.
     */
    private static SchemaColumn convert(String name, DataType dataType, DeltaFormat.Config formatConfig) {
        SchemaColumn column = new SchemaColumn(name, Type.STRING);
        column.originalType = dataType.getClass().getSimpleName();
        if(dataType instanceof StringType) {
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
        } else if(dataType instanceof FloatType) {
        	column.setType(Type.FLOAT);
        } else if(dataType instanceof DoubleType) {
        	column.setType(Type.DOUBLE);
        } else if (dataType instanceof DecimalType){
             // A decimal with a fractional part becomes DOUBLE, otherwise BIGINT. For example,
             // decimal(10,2) gives DOUBLE and decimal(18,0) gives BIGINT. Precision is not
             // consulted.
             column.setType(((DecimalType)dataType).getScale() > 0 ? Type.DOUBLE : Type.BIGINT);
        } else if (dataType instanceof DateType) {
            // The config chooses whether Delta dates surface as DATE or as DATEONLY.
            if (formatConfig.readTemporalMode ==  DeltaFormat.Config.ReadTemporalMode.AS_DATE) {
                column.setType(Type.DATE);
            } else {
                column.setType(Type.DATEONLY);
            }
        } else if (dataType instanceof TimestampType) {
            // Zoned timestamps map to DATE, while no-zone timestamps map to DATETIMENOTZ.
            column.setType(Type.DATE);
        } else if (dataType instanceof TimestampNTZType ) {
            column.setType(Type.DATETIMENOTZ);
        } else if (dataType instanceof BinaryType) {
            // Binary columns are exposed as text.
            column.setType(Type.STRING);
        } else if (dataType instanceof ArrayType) {
            column.setType(Type.ARRAY);
            // Nested parts get the fixed names "contents", "keys" and "values". The recursion goes
            // as deep as the Delta type nests.
            column.arrayContent = convert("contents", ((ArrayType)dataType).getElementType(), formatConfig);
        } else if (dataType instanceof MapType) {
            column.setType(Type.MAP);
            column.mapKeys = convert("keys", ((MapType)dataType).getKeyType(), formatConfig);
            column.mapValues = convert("values", ((MapType)dataType).getValueType(), formatConfig);
        } else if ((dataType instanceof StructType)) {
            column.setType(Type.OBJECT);
            column.objectFields = convert((StructType)dataType, formatConfig);
        }
        return column;
    }

    /**
     * The entry key names a column of dataSchema, and its value's id() is the raw text. The
     * column's Delta type picks the parser. For date and timestamp columns, a TimeDimensionValue
     * is read from its own date and calendar instead of parsing the id. Unparsable text throws the
     * parser's runtime exception, e.g. NumberFormatException.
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
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
            // including "1", gives false.
            return Literal.ofBoolean(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType) {
            // Integral text is parsed as a long and then narrowed, which keeps the low bits: "300"
            // for a ByteType column gives 44.
            return Literal.ofByte((byte)Long.parseLong(value));
        } else if (dataType instanceof ShortType) {
            return Literal.ofShort((short)Long.parseLong(value));
        } else if (dataType instanceof IntegerType) {
            return Literal.ofInt((int)Long.parseLong(value));
        } else if (dataType instanceof LongType) {
            return Literal.ofLong(Long.parseLong(value));
        } else if (dataType instanceof FloatType) {
            return Literal.ofFloat((float)Double.parseDouble(value));
        } else if (dataType instanceof DoubleType) {
            return Literal.ofDouble(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType) {
            DecimalType decimalType = (DecimalType)dataType;
            // The literal carries the column's declared precision and scale. The BigDecimal is
            // built straight from the text.
            return Literal.ofDecimal(new BigDecimal(value), decimalType.getPrecision(), decimalType.getScale());
        } else if (dataType instanceof DateType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                // Delta dates are int counts of days since the epoch.
                return Literal.ofDate((int) timeValue.getLocalDate().toEpochDay());
            } else { // format YYYY-MM-DD
                // Days.daysBetween from the epoch constant gives the same count as toEpochDay: a
                // day nine days after the epoch gives 9.
                return Literal.ofDate(Days.daysBetween(EPOCH_DATEONLY, YYYY_MM_DD.parseLocalDate(value)).getDays());
            }
        } else if (dataType instanceof TimestampType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                // Delta timestamps are microseconds since the epoch, so milliseconds are
                // multiplied by 1000. One second after the epoch is 1000 ms, giving 1,000,000.
                return Literal.ofTimestamp(timeValue.getUTCCalendar().getTimeInMillis() * 1000L);
            } else { // format YYYY-MM-DDTHH:MM:SS.000Z
                return Literal.ofTimestamp(YYYY_MM_DD_T_HH_MM_SS_SSS_Z.parseMillis(value) * 1000L);
            }
        } else if (dataType instanceof TimestampNTZType) {
            if (dimValue instanceof TimeDimensionValue) {
                TimeDimensionValue timeValue = (TimeDimensionValue) dimValue;
                // In a UTC calendar the millis equal the wall-clock reading counted as UTC, which
                // is the value a no-zone timestamp holds.
                return Literal.ofTimestampNtz(timeValue.getUTCCalendar().getTimeInMillis() * 1000L);
            } else { // format YYYY-MM-DD HH:MM:SS
                // This pattern has no offset, so parseMillis reads the text in the formatter's
                // zone, which is UTC here.
                return Literal.ofTimestampNtz(YYYY_MM_DD_HH_MM_SS.parseMillis(value) * 1000L);
            }
        } else if (dataType instanceof BinaryType) {
            // Binary partitions hold the UTF-8 bytes of the id text.
            return Literal.ofBinary(value.getBytes(StandardCharsets.UTF_8));
        }
        // Reached for any Delta type without a branch, such as arrays, maps and structs.
        throw new IllegalArgumentException("Can't use partitioning on type " + dataType.toString());
    }
    
    /**
     * Same type mapping as makeTypedLiteral, but from plain text only. Date and timestamp columns
     * therefore always parse the fixed formats: yyyy-MM-dd, yyyy-MM-dd'T'HH:mm:ss.SSSZ, and
     * yyyy-MM-dd HH:mm:ss for no-zone timestamps.
     */
    public static Literal makeSimpleTypedLiteral(String key, String value, StructType dataSchema) {
        int idx = dataSchema.indexOf(key);
        DataType dataType = dataSchema.at(idx).getDataType();
        if (dataType instanceof StringType) {
            return Literal.ofString(value);
        } else if (dataType instanceof BooleanType) {
            return Literal.ofBoolean(Boolean.parseBoolean(value));
        } else if (dataType instanceof ByteType) {
            return Literal.ofByte((byte)Long.parseLong(value));
        } else if (dataType instanceof ShortType) {
            return Literal.ofShort((short)Long.parseLong(value));
        } else if (dataType instanceof IntegerType) {
            return Literal.ofInt((int)Long.parseLong(value));
        } else if (dataType instanceof LongType) {
            return Literal.ofLong(Long.parseLong(value));
        } else if (dataType instanceof FloatType) {
            return Literal.ofFloat((float)Double.parseDouble(value));
        } else if (dataType instanceof DoubleType) {
            return Literal.ofDouble(Double.parseDouble(value));
        } else if (dataType instanceof DecimalType) {
            DecimalType decimalType = (DecimalType)dataType;
            return Literal.ofDecimal(new BigDecimal(value), decimalType.getPrecision(), decimalType.getScale());
        } else if (dataType instanceof DateType) {
            return Literal.ofDate(Days.daysBetween(EPOCH_DATEONLY, YYYY_MM_DD.parseLocalDate(value)).getDays());
        } else if (dataType instanceof TimestampType) {
            return Literal.ofTimestamp(YYYY_MM_DD_T_HH_MM_SS_SSS_Z.parseMillis(value) * 1000L);
        } else if (dataType instanceof TimestampNTZType) {
            return Literal.ofTimestampNtz(YYYY_MM_DD_HH_MM_SS.parseMillis(value) * 1000L);
        } else if (dataType instanceof BinaryType) {
            return Literal.ofBinary(value.getBytes(StandardCharsets.UTF_8));
        }
        throw new IllegalArgumentException("Can't use partitioning on type " + dataType.toString());
    }

    /**
     * Renders a time dimension value for a column of the given Delta type. String columns get text
     * cut to the dimension's period, and numeric columns accept only YEAR and get the year number.
     * Date and timestamp columns get the exact day or instant, and other types throw
     * IllegalArgumentException.
     */
    public static Literal makeSimpleTypedLiteral(DataType dataType, TimeDimensionValue value) {
        if (dataType instanceof StringType) {
            // For example, MONTH prints with yyyy-MM, so only year and month appear. Any period
            // other than the four named falls through to full seconds.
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
                // The year is cast to short, which holds four-digit years without loss.
                return Literal.ofShort((short)value.getYear());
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
            DecimalType decimalType = (DecimalType)dataType;
            if (value.getDimension().mappedPeriod == TimeDimension.Period.YEAR) {
                // The year becomes a whole-number BigDecimal, tagged with the column's precision
                // and scale.
                return Literal.ofDecimal(new BigDecimal(value.getYear()), decimalType.getPrecision(), decimalType.getScale());
            } else {
                throw new IllegalArgumentException("Can't use time dimension with a short column");
            }
        } else if (dataType instanceof DateType) {
            // Uses the value's local date, counted as days since the epoch like other Delta dates.
            return Literal.ofDate((int) value.getLocalDate().toEpochDay());
        } else if (dataType instanceof TimestampType) {
            // Milliseconds times 1000 give the microseconds Delta timestamps use, for both the
            // zoned and the no-zone type.
            return Literal.ofTimestamp(value.getUTCCalendar().getTimeInMillis()*1000L);
        } else if (dataType instanceof TimestampNTZType) {
            return Literal.ofTimestampNtz(value.getUTCCalendar().getTimeInMillis()*1000L);
        } else if (dataType instanceof BinaryType) {
            // Binary, like boolean and byte columns, cannot carry a time dimension.
            throw new IllegalArgumentException("Can't use time dimension with a binary column");
        }
        throw new IllegalArgumentException("Can't use time dimension on type " + dataType.toString());
    }

}
