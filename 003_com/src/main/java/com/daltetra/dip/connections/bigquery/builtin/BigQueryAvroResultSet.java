/*
 * Exposes an iterator of Avro GenericRecords as a JDBC-style result set whose column types come
 * from a BigQuery schema. The constructor hands the superclass a BigQuery schema converted from
 * the Avro schema and keeps a flattened Avro schema, which is needed to decode NUMERIC and
 * BIGNUMERIC bytes column by column. next() advances the current row; every getter then reads the
 * raw Avro value by 1-based index, records its null state for wasNull(), and switches on the
 * column's BigQuery type to convert it. getString() renders REPEATED and RECORD columns as JSON
 * through a recursion of toJson, singleElementToJson and recordElementToJson. next() must be
 * called before any getter.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelib.com.google.cloud.bigquery.LegacySQLTypeName;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;

public class BigQueryAvroResultSet extends BigQueryResultSet {

    /**
     * Static, so one converter instance serves every result set; it is used both for the
     * superclass schema and for the flattened schema.
     */
    private static final AvroSchemaConverter avroSchemaConverter = new AvroSchemaConverter();
    /**
     * Turns the bytes of an Avro decimal logical type into a BigDecimal, taking the scale from the
     * field's logical type.
     */
    private static final Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();

    /**
     * The Joda formatters are pinned to UTC so that day counts and time-of-day values, which are
     * built as UTC instants, print as their wall-clock value with no local zone shift.
     */
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter TIME_WITHOUT_MILLIS_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter TIME_WITH_MILLIS_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    /**
     * These java.time formatters carry no zone because they format a LocalDateTime parsed from the
     * DATETIME text.
     */
    private static final java.time.format.DateTimeFormatter DATETIME_WITHOUT_MICROS_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final java.time.format.DateTimeFormatter DATETIME_WITH_MICROS_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    /**
     * Indexed by columnIndex - 1, so its field order must match the field positions in each
     * GenericRecord.
     */
    private final Schema flatAvroSchema;
    private final Iterator<GenericRecord> rows;
    /**
     * Null before the first next() and after the iterator is exhausted; get() throws in both
     * states.
     */
    private GenericRecord currentRow;
    /**
     * Written only by checkIsNull, so it reflects the last getter that actually read a value.
     */
    private boolean wasNull;

    public BigQueryAvroResultSet(Statement statement, Schema avroSchema, Iterator<GenericRecord> rows, @Nullable QueryStatisticsProvider queryStatisticsProvider) {
        // The schema conversion runs before the flattened schema is stored, because super() must
        // be the first call in the constructor.
        super(statement, avroSchemaConverter.convertSchemaToBigQuerySchema(avroSchema), queryStatisticsProvider);
        this.flatAvroSchema = avroSchemaConverter.flattenSchema(avroSchema);
        this.rows = rows;
    }

    @Override
    public boolean next() {
        // When the iterator is exhausted, currentRow is cleared instead of keeping the last row,
        // so later getters fail with "Invalid row" rather than return stale data.
        this.currentRow = rows.hasNext() ? rows.next() : null;
        return this.currentRow != null;
    }

    /**
     * Returns the raw Avro object, converting the JDBC 1-based index to the record's 0-based
     * position.
     */
    public Object get(int columnIndex) throws SQLException {
        if (currentRow == null) {
            throw new SQLException("Invalid row");
        }
        return currentRow.get(columnIndex - 1);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        Field field = getField(columnIndex);
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        // REPEATED and RECORD columns have no scalar text form, so they become JSON. A repeated
        // INTEGER holding 1 and 2 gives ["1","2"], because every scalar element passes through
        // formatValue and is stored as a JSON string.
        if (field.getMode() == Field.Mode.REPEATED || columnType == BigQueryDataType.RECORD) {
            // JSON handling of REPEATED fields and nested RECORDS
            return JSON.gson().toJson(toJson(field, getFieldAvroSchema(columnIndex), value));
        }
        // Scalar columns take the same formatting path as the elements inside JSON, so a value
        // prints alike in both places.
        return formatValue(columnType, getFieldAvroSchema(columnIndex), value);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // The mode check runs before the row is read, so a REPEATED column fails here whatever its
        // value; only getString() supports such columns.
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return false;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                // Boolean.parseBoolean yields true only for "true" ignoring case; any other text,
                // such as "1" or "yes", yields false.
                return Boolean.parseBoolean(value.toString());
            case INTEGER:
                // Avro delivers BigQuery INTEGER values as Long, which is why every INTEGER branch
                // casts to Long.
                return ((Long) value) != 0;
            case FLOAT:
                return ((Double) value) != 0;
            case NUMERIC:
            case BIGNUMERIC:
                // NUMERIC and BIGNUMERIC values arrive as ByteBuffers and are decoded with the
                // column's own Avro schema before they are compared with zero.
                return !BigDecimal.ZERO.equals(getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value));
            case BOOLEAN:
                return (Boolean) value;
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Byte.parseByte(value.toString());
            case INTEGER:
                // The narrowing cast keeps only the low 8 bits, so 300 becomes 44 with no error.
                return (byte) (long) (Long) value;
            case FLOAT:
                // byteValue() drops the fraction and then keeps the low bits, so 2.9 gives 2.
                return BigDecimal.valueOf((Double) value).byteValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).byteValue();
            case BOOLEAN:
                return (byte) ((boolean) (Boolean) value ? 1 : 0);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Short.parseShort(value.toString());
            case INTEGER:
                // The narrowing cast wraps instead of failing, so 70000 becomes 4464.
                return (short) (long) (Long) value;
            case FLOAT:
                return BigDecimal.valueOf((Double) value).shortValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).shortValue();
            case BOOLEAN:
                return (short) ((boolean) (Boolean) value ? 1 : 0);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Integer.parseInt(value.toString());
            case INTEGER:
                // Only the low 32 bits of the long survive the cast, so values outside the int
                // range wrap around.
                return (int) (long) (Long) value;
            case FLOAT:
                return BigDecimal.valueOf((Double) value).intValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).intValue();
            case BOOLEAN:
                return (boolean) (Boolean) value ? 1 : 0;
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Long.parseLong(value.toString());
            case INTEGER:
                return (Long) value;
            case FLOAT:
                return BigDecimal.valueOf((Double) value).longValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).longValue();
            case BOOLEAN:
                return (boolean) (Boolean) value ? 1 : 0;
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME columns are stored natively in micro-seconds
                return (Long) value / 1000L;
            case DATE:
                // DATE values are Avro int day counts from the epoch; day 1 becomes 86400000, the
                // epoch milliseconds of that day's UTC midnight.
                return buildMutableDateTimeFromDays((Integer) value).getMillis();
            case DATETIME:
                // DATETIME values arrive as text and are parsed to epoch milliseconds by
                // DATETIME_PARSER.
                return DATETIME_PARSER.parseMillis(value.toString());
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Float.parseFloat(value.toString());
            case INTEGER:
                // The long widens to float implicitly, so integers above 2^24 can lose their low
                // digits.
                return (Long) value;
            case FLOAT:
                return (float) (double) (Double) value;
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).floatValue();
            case BOOLEAN:
                return (boolean) (Boolean) value ? 1.0f : 0.0f;
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME columns are stored natively in micro-seconds
                return (long) value / 1000.0f;
            case DATE:
                return buildMutableDateTimeFromDays((Integer) value).getMillis();
            case DATETIME:
                return DATETIME_PARSER.parseMillis(value.toString());
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return Double.parseDouble(value.toString());
            case INTEGER:
                return (Long) value;
            case FLOAT:
                return (Double) value;
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).doubleValue();
            case BOOLEAN:
                return (boolean) (Boolean) value ? 1.0 : 0.0;
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME columns are stored natively in micro-seconds
                return (long) value / 1000.0;
            case DATE:
                return buildMutableDateTimeFromDays((Integer) value).getMillis();
            case DATETIME:
                return DATETIME_PARSER.parseMillis(value.toString());
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                return new BigDecimal(value.toString());
            case INTEGER:
                return new BigDecimal((Long) value);
            case FLOAT:
                return BigDecimal.valueOf((Double) value);
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value);
            case BOOLEAN:
                return (boolean) (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            case TIMESTAMP:
            case TIME:
                // The quotient keeps the dividend's scale of 0 and rounds toward negative
                // infinity, so 1500 microseconds gives 1 and -1500 gives -2.
                return new BigDecimal((Long) value).divide(new BigDecimal(1000), RoundingMode.FLOOR);
            case DATE:
                return new BigDecimal(buildMutableDateTimeFromDays((Integer) value).getMillis());
            case DATETIME:
                return new BigDecimal(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                // STRING values arrive as Avro Utf8, whose getBytes() exposes its byte array
                // directly.
                return ((Utf8) value).getBytes();
            case BYTES:
                // The BYTES value is returned as the ByteBuffer's backing array.
                return ((ByteBuffer) value).array();
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                // An INTEGER column is taken as epoch milliseconds here, with no scaling.
                return buildDate((Long) value);
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME columns are stored natively in micro-seconds
                return buildDate((Long) value / 1000L);
            case DATE:
                return buildDate(buildMutableDateTimeFromDays((Integer) value));
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTime((Long) value);
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME columns are stored natively in micro-seconds
                return buildTime((Long) value / 1000L);
            case DATE:
                // A DATE carries no time of day, so its time is epoch zero.
                return buildTime(0);
            case DATETIME:
                return buildTime(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return new Timestamp((Long) value);
            case TIMESTAMP:
            case TIME:
                // Timestamp and time columns are stored natively in micro-seconds
                return new Timestamp((Long) value / 1000);
            case DATE:
                return new Timestamp(buildMutableDateTimeFromDays((Integer) value).getMillis());
            case DATETIME:
                return new Timestamp(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                // The Calendar overloads pass values on to the Calendar-aware builders, which take
                // the calendar as an extra argument.
                return buildDate((Long) value, cal);
            case TIMESTAMP:
            case TIME:
                // Timestamp and time columns are stored natively in micro-seconds
                return buildDate((Long) value / 1000L, cal);
            case DATE:
                // Unlike getDate(int), which passes UTC millis, this hands over a zone-less local
                // date-time built from the day count, leaving the choice of instant to the
                // Calendar-aware buildDate.
                return buildDate(buildLocalDateTimeFromDays((Integer) value), cal);
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseLocalDateTime(value.toString()), cal);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTime((Long) value, cal);
            case TIMESTAMP:
            case TIME:
                // Timestamp and time columns are stored natively in micro-seconds
                return buildTime((Long) value / 1000L, cal);
            case DATE:
                // The explicit long literal selects the millisecond overload of buildTime rather
                // than the local date-time one.
                return buildTime(0L, cal);
            case DATETIME:
                // DATETIME is parsed to a local date-time here, not to millis, matching the
                // zone-less treatment of DATE in the Calendar overloads.
                return buildTime(DATETIME_PARSER.parseLocalDateTime(value.toString()), cal);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTimestamp((Long) value, cal);
            case TIMESTAMP:
            case TIME:
                // Timestamp and time columns are stored natively in micro-seconds
                return buildTimestamp((Long) value / 1000L, cal);
            case DATE:
                return buildTimestamp(buildLocalDateTimeFromDays((Integer) value), cal);
            case DATETIME:
                return buildTimestamp(DATETIME_PARSER.parseLocalDateTime(value.toString()), cal);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    /**
     * getString() is the only getter that skips this check, because it can render arrays as JSON.
     */
    private void throwIfRepeated(int columnIndex) throws SQLFeatureNotSupportedException {
        if (getField(columnIndex).getMode() == Field.Mode.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported field mode: REPEATED");
        }
    }

    /**
     * Folds the wasNull update into the null test, so each getter records null state in the same
     * step that decides whether to return its default.
     */
    private boolean checkIsNull(Object value) {
        wasNull = value == null;
        return wasNull;
    }

    /**
     * Only REPEATED values are iterated; every other value goes straight to singleElementToJson. A
     * null array becomes JSON null, not an empty array.
     */
    private JsonElement toJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (field.getMode() == Field.Mode.REPEATED) {
            JsonArray array = new JsonArray();
            // Each element is converted with the same Field and Avro schema as the whole column;
            // only the mode decides between array and single value.
            for (Object elementValue : ((GenericData.Array<?>) value)) {
                array.add(singleElementToJson(field, fieldAvroSchema, elementValue));
            }
            return array;
        } else {
            return singleElementToJson(field, fieldAvroSchema, value);
        }
    }

    private JsonElement singleElementToJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // RECORD elements recurse into an object, and every other type becomes a JSON string
        // primitive, so numbers and booleans are quoted too.
        if (field.getType() == LegacySQLTypeName.RECORD) {
            return recordElementToJson(field, fieldAvroSchema, value);
        } else {
            return new JsonPrimitive(formatValue(getBigQueryType(field), fieldAvroSchema, value));
        }
    }

    private JsonElement recordElementToJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject result = new JsonObject();
        // Subfields are matched by position: subfield i, record slot i and Avro schema field i
        // must all describe the same member, or the wrong values and schemas get paired.
        for (int i=0; i < field.getSubFields().size(); i++) {
            Field subField = field.getSubFields().get(i);
            Object subFieldValue = ((GenericData.Record) value).get(i);
            // Recursing through toJson lets a subfield be REPEATED or a nested RECORD in turn, to
            // any depth.
            result.add(subField.getName(), toJson(subField, fieldAvroSchema.getFields().get(i).schema(), subFieldValue));
        }
        return result;
    }

    /**
     * Shared by getString() and the JSON path; the type decides the text form, and BigQuery types
     * outside these cases throw SQLFeatureNotSupportedException.
     */
    private String formatValue(BigQueryDataType columnType, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        switch (columnType) {
            case STRING:
            case INTEGER:
            case FLOAT:
            case BOOLEAN:
            case GEOGRAPHY:
                // These types already have a usable text form, whether Utf8, Long, Double or
                // Boolean, so toString() is enough.
                return value.toString();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(fieldAvroSchema, (ByteBuffer) value).toString();
            case TIMESTAMP:
                // TIMESTAMP microseconds are cut down to milliseconds for ISO formatting in UTC,
                // so digits finer than a millisecond are dropped.
                return DKUDateUtils.isoFormatUTC((long) value / 1000L);
            case TIME:
                return formatTime((long) value);
            case DATE:
                // The int day count becomes UTC midnight and prints as year-month-day.
                return DATE_FORMATTER.print(buildMutableDateTimeFromDays((int) value));
            case DATETIME:
                return formatDatetime(value.toString());
            case BYTES:
                // Binary data is Base64-encoded so it can travel as text and inside JSON strings.
                return new String(Base64.getEncoder().encode(((ByteBuffer) value).array()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    private BigDecimal getBigDecimalInternal(Schema fieldAvroSchema, ByteBuffer value) {
        // Rewinding puts the position back to 0, so decoding always starts at the first byte,
        // however the same buffer was read before.
        value.rewind();
        return decimalConversion.fromBytes(value, fieldAvroSchema, fieldAvroSchema.getLogicalType());
    }

    /**
     * Takes TIME as microseconds since midnight. 3723000000 prints "01:02:03", while 3723000500
     * gives millis 3723000 and 500 leftover microseconds, printing "01:02:03.000" followed by
     * "500".
     */
    private String formatTime(long value) {
        long millis = value / 1000L;
        long microsOfMillis = value % 1000L;
        // The short form is used only when both the millisecond and microsecond parts are zero;
        // otherwise all six fraction digits appear.
        if (millis % 1000L == 0L && microsOfMillis == 0L) {
            return TIME_WITHOUT_MILLIS_FORMATTER.print(millis);
        } else {
            // %03d left-pads the leftover microseconds, so 5 becomes "005" and the fraction stays
            // six digits long.
            return TIME_WITH_MILLIS_FORMATTER.print(millis) + String.format("%03d", microsOfMillis);
        }
    }

    private String formatDatetime(String value) {
        LocalDateTime localDateTime = LocalDateTime.parse(value);
        java.time.format.DateTimeFormatter formatter;
        // Any nonzero microsecond part selects six fraction digits, so .5 seconds prints as
        // .500000; whole seconds print with no fraction at all.
        if (localDateTime.get(ChronoField.MICRO_OF_SECOND) > 0) {
            formatter = DATETIME_WITH_MICROS_FORMATTER;
        } else {
            formatter = DATETIME_WITHOUT_MICROS_FORMATTER;
        }
        return localDateTime.format(formatter);
    }

    /**
     * Looks up the flattened Avro field at the same 0-based position that get() reads, which keeps
     * value and schema paired.
     */
    private Schema getFieldAvroSchema(int columnIndex) {
        return flatAvroSchema.getFields().get(columnIndex - 1).schema();
    }

    /**
     * Returned rather than thrown, so callers write "throw unsupportedColumnTypeException(...)"
     * and the compiler sees each switch end.
     */
    private static SQLFeatureNotSupportedException unsupportedColumnTypeException(BigQueryDataType columnType) {
        return new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    private static MutableDateTime buildMutableDateTimeFromDays(int days) {
        // Starting from epoch zero in UTC and adding days gives UTC midnight of that day; negative
        // counts go back, so -1 is the day before the epoch.
        MutableDateTime dt = new MutableDateTime(0L, DateTimeZone.UTC);
        dt.addDays(days);
        return dt;
    }

    private static com.daltetra.dss.shadelib.org.joda.time.LocalDateTime buildLocalDateTimeFromDays(int days) {
        // Built in UTC, this LocalDateTime keeps no zone, so the day count becomes a plain
        // calendar date at midnight for the Calendar-based builders.
        com.daltetra.dss.shadelib.org.joda.time.LocalDateTime dt = new com.daltetra.dss.shadelib.org.joda.time.LocalDateTime(0L, DateTimeZone.UTC);
        return dt.plusDays(days);
    }
}
