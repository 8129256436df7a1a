/*
 * Adapts BigQuery query results that arrive as Avro GenericRecords to the JDBC ResultSet getters.
 * The constructor converts the Avro schema into a BigQuery schema for the superclass and keeps a
 * flattened Avro schema for per-column logical-type lookups. next() pulls records from the row
 * iterator into currentRow, which every getter reads through get(). Each typed getter rejects
 * REPEATED fields, records null state for wasNull(), then switches on the column's BigQuery type
 * to coerce the raw Avro value. Of the getters here, only getString renders REPEATED and RECORD
 * columns, as JSON text built by the recursive toJson helpers.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Base64;
import java.util.Calendar;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.jspecify.annotations.Nullable;

public class BigQueryAvroResultSet extends BigQueryResultSet {
    /**
     * Shared by all instances; it turns the Avro schema into the BigQuery schema handed to the
     * superclass and also produces the flattened schema.
     */
    private static final AvroSchemaConverter avroSchemaConverter = new AvroSchemaConverter();
    /**
     * Decodes NUMERIC and BIGNUMERIC byte buffers into BigDecimal, using the scale carried by the
     * field's decimal logical type.
     */
    private static final Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();
    /**
     * Zoned to UTC so that a day count turned into UTC midnight prints as that same calendar day.
     */
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC);
    /**
     * Used by formatTime, which prints microseconds since midnight as an instant at the epoch in
     * UTC, so only the time of day appears.
     */
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter TIME_WITHOUT_MILLIS_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter TIME_WITH_MILLIS_FORMATTER = DateTimeFormat.forPattern("HH:mm:ss.SSS").withZone(DateTimeZone.UTC);
    /**
     * formatDatetime picks between this and the micros pattern, so whole-second values print
     * without a fraction and seconds are always shown.
     */
    private static final java.time.format.DateTimeFormatter DATETIME_WITHOUT_MICROS_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final java.time.format.DateTimeFormatter DATETIME_WITH_MICROS_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    /**
     * Holds one field per result column, looked up by columnIndex - 1, so its order must match the
     * field positions inside currentRow.
     */
    private final Schema flatAvroSchema;
    private final BigQueryAvroRowIterator rows;
    /**
     * Null before the first next() and after the iterator runs out; get() then throws "Invalid
     * row".
     */
    private GenericRecord currentRow;
    /**
     * Set by checkIsNull inside every typed getter and reported by wasNull(), so it reflects only
     * the most recent getter call.
     */
    private boolean wasNull;

    public BigQueryAvroResultSet(BigQueryStatement statement, Schema avroSchema, BigQueryAvroRowIterator rows, @Nullable BigQueryExecutionInfoProvider explainPlanProvider) {
        // The superclass needs the BigQuery form of the schema, so conversion happens inside the
        // super call before any field here is set.
        super(statement, avroSchemaConverter.convertSchemaToBigQuerySchema(avroSchema), explainPlanProvider);
        this.flatAvroSchema = avroSchemaConverter.flattenSchema(avroSchema);
        this.rows = rows;
    }

    @Override
    public boolean next() {
        // Clears currentRow once the iterator is exhausted, so getters called after a false return
        // fail instead of reading the last row again.
        currentRow = rows.hasNext()? rows.next() : null;
        return currentRow != null;
    }

    @Override
    public void close() {
        // The closed flag makes repeated close calls harmless; the row iterator is released before
        // the superclass closes.
        if (!closed) {
            rows.close();
            super.close();
        }
    }

    /**
     * Returns the raw Avro object (Utf8, Long, Double, Boolean, Integer, ByteBuffer, GenericArray
     * or record) with no conversion.
     */
    public Object get(int columnIndex) throws SQLException {
        if (currentRow == null) {
            throw new SQLException("Invalid row");
        }
        // JDBC columns are 1-based and Avro fields are 0-based, so column 1 reads field 0.
        return currentRow.get(columnIndex - 1);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = get(columnIndex);
        // The null check comes before any schema lookup or cast, so SQL NULL never reaches a
        // type-specific branch.
        if (checkIsNull(value)) {
            return null;
        }
        Field field = getField(columnIndex);
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        // Arrays and records become JSON text; for example a repeated INTEGER column holding 1 and
        // 2 returns "[1,2]".
        if (field.getMode() == Field.Mode.REPEATED || columnType == BigQueryDataType.RECORD) {
            return JSON.gson().toJson(toJson(field, getFieldAvroSchema(columnIndex), value));
        }
        // Scalars go through extractValue and String.valueOf, so each type gets the same text form
        // used inside JSON output.
        return formatValue(columnType, getFieldAvroSchema(columnIndex), value);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // Runs before the null check, so a REPEATED column throws even when its value is null.
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            // JDBC returns false for SQL NULL; callers must consult wasNull() to tell it from a
            // real false.
            return false;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text gives false rather than an error.
                return Boolean.parseBoolean(value.toString());
            case INTEGER:
                // Avro delivers INTEGER columns as Long, so any nonzero value counts as true.
                return ((Long) value) != 0;
            case FLOAT:
                return ((Double) value) != 0;
            case NUMERIC:
            case BIGNUMERIC:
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
                // Byte.parseByte throws NumberFormatException for text that is not a number or is
                // outside -128..127, for example "128".
                return Byte.parseByte(value.toString());
            case INTEGER:
                // The narrowing cast keeps only the low 8 bits, so 300 becomes 44 without any
                // error.
                return (byte) ((long) (Long) value);
            case FLOAT:
                // Going through BigDecimal truncates the fraction before narrowing, so 2.9 gives
                // 2; NaN or infinity makes BigDecimal.valueOf throw NumberFormatException.
                return BigDecimal.valueOf((double) value).byteValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).byteValue();
            case BOOLEAN:
                // true maps to 1 and false to 0, the same rule used by every numeric getter.
                return (byte) ((boolean) value ? 1 : 0);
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
                // As with bytes, only the low 16 bits survive, so 70000 becomes 4464.
                return (short) ((long) (Long) value);
            case FLOAT:
                return BigDecimal.valueOf((double) value).shortValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).shortValue();
            case BOOLEAN:
                return (short) ((boolean) value ? 1 : 0);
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
                // Keeps the low 32 bits, so values beyond the int range wrap silently.
                return (int) ((long) (Long) value);
            case FLOAT:
                return BigDecimal.valueOf((double) value).intValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).intValue();
            case BOOLEAN:
                return (boolean) value ? 1 : 0;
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
                return BigDecimal.valueOf((double) value).longValue();
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).longValue();
            case BOOLEAN:
                return (long) ((boolean) value ? 1 : 0);
            case TIMESTAMP:
            case TIME:
                // TIMESTAMP and TIME arrive as microseconds (TIME counts from midnight); integer
                // division gives milliseconds truncated toward zero, for example 1500 becomes 1.
                return (long) value/1000L;
            case DATE:
                // DATE arrives as days since the epoch and becomes the millis of that day's UTC
                // midnight, for example 1 gives 86400000.
                return buildMutableDateTimeFromDays((int) value).getMillis();
            case DATETIME:
                // DATETIME arrives as text and is parsed to epoch milliseconds by the shared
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
                // The long widens to float, which holds 24 bits of precision, so 16777217 comes
                // back as 16777216.
                return (long) (Long) value;
            case FLOAT:
                return (float) (double) value;
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).floatValue();
            case BOOLEAN:
                return (boolean) value ? 1 : 0;
            case TIMESTAMP:
            case TIME:
                // The cast binds before the division, so this is a float division that keeps the
                // fraction: 1500 microseconds gives 1.5, not the 1 that getLong returns.
                return (float) (long) value/1000;
            case DATE:
                return buildMutableDateTimeFromDays((int) value).getMillis();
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
                return (long) (Long) value;
            case FLOAT:
                return (double) value;
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value).doubleValue();
            case BOOLEAN:
                return (boolean) value ? 1 : 0;
            case TIMESTAMP:
            case TIME:
                // Double division as in getFloat, so sub-millisecond digits remain as a fraction.
                return (double) (long) value/1000;
            case DATE:
                return (double) buildMutableDateTimeFromDays((int) value).getMillis();
            case DATETIME:
                return (double) DATETIME_PARSER.parseMillis(value.toString());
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
                // Text must be a valid decimal literal, otherwise the BigDecimal constructor
                // throws NumberFormatException.
                return new BigDecimal(value.toString());
            case INTEGER:
                return new BigDecimal((Long) value);
            case FLOAT:
                return BigDecimal.valueOf((double) value);
            case NUMERIC:
            case BIGNUMERIC:
                return getBigDecimalInternal(getFieldAvroSchema(columnIndex), (ByteBuffer) value);
            case BOOLEAN:
                return (boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            case TIMESTAMP:
            case TIME:
                // The quotient keeps the dividend's scale of zero and rounds toward negative
                // infinity, so -1500 gives -2, whereas getLong's integer division gives -1.
                return new BigDecimal((long) value).divide(new BigDecimal(1000), RoundingMode.FLOOR);
            case DATE:
                return new BigDecimal(buildMutableDateTimeFromDays((int) value).getMillis());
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
                // STRING values are Avro Utf8, whose bytes are the UTF-8 encoding of the text.
                return ((Utf8) value).getBytes();
            case BYTES:
                // Returns the buffer's whole backing array, independent of its current position.
                return ((ByteBuffer) value).array();
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                // An INTEGER column is taken to hold epoch milliseconds directly.
                return buildDate((long) value);
            case TIMESTAMP:
            case TIME:
                return buildDate((long) value / 1000L);
            case DATE:
                // DATE is turned into UTC midnight of that day before the date is built.
                return buildDate(buildMutableDateTimeFromDays((int) value));
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTime((long) value);
            case TIMESTAMP:
            case TIME:
                return buildTime((long) value / 1000);
            case DATE:
                // DATE carries no time of day, so the time is built from 0 milliseconds.
                return buildTime(0L);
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
                // Microseconds below one millisecond are dropped by the division in the TIMESTAMP
                // branch, while INTEGER is used as millis unchanged.
                return new Timestamp((long) value);
            case TIMESTAMP:
            case TIME:
                return new Timestamp((long) value / 1000);
            case DATE:
                return new Timestamp(buildMutableDateTimeFromDays((int) value).getMillis());
            case DATETIME:
                return new Timestamp(DATETIME_PARSER.parseMillis(value.toString()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    /**
     * Unlike the no-calendar overloads, DATE and DATETIME are handed over here as zone-less local
     * date-times, while numeric types are still handed over as epoch millis.
     */
    @Override
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildDate((long) value, cal);
            case TIMESTAMP:
            case TIME:
                return buildDate((long) value / 1000, cal);
            case DATE:
                // Zone-less midnight of the day count, built by buildLocalDateTimeFromDays rather
                // than the UTC MutableDateTime.
                return buildDate(buildLocalDateTimeFromDays((int) value), cal);
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseLocalDateTime(value.toString()), cal);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    @Override
    public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throwIfRepeated(columnIndex);
        Object value = get(columnIndex);
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTime((long) value, cal);
            case TIMESTAMP:
            case TIME:
                return buildTime((long) value / 1000, cal);
            case DATE:
                // As in getTime without a calendar, DATE yields a time built from 0 milliseconds.
                return buildTime(0L, cal);
            case DATETIME:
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
                return buildTimestamp((long) value, cal);
            case TIMESTAMP:
            case TIME:
                return buildTimestamp((long) value / 1000, cal);
            case DATE:
                return buildTimestamp(buildLocalDateTimeFromDays((int) value), cal);
            case DATETIME:
                return buildTimestamp(DATETIME_PARSER.parseLocalDateTime(value.toString()), cal);
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    /**
     * Shared guard for every typed getter; of the getters here, only getString accepts arrays.
     */
    private void throwIfRepeated(int columnIndex) throws SQLFeatureNotSupportedException {
        if (getField(columnIndex).getMode() == Field.Mode.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported field mode: REPEATED");
        }
    }

    /**
     * Updates wasNull as a side effect, so every getter must call it exactly once on the value it
     * returns.
     */
    private boolean checkIsNull(Object value) {
        wasNull = value == null;
        return wasNull;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Utils
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private JsonElement toJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        // toJson produces JSON null for a missing value, a JSON array for REPEATED fields and
        // otherwise delegates to singleElementToJson; recursion through records handles nested
        // structures.
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (field.getMode() == Field.Mode.REPEATED) {
            JsonArray array = new JsonArray();
            GenericArray<?> avroArray = (GenericArray<?>) value;
            // Each element is converted with the same field and Avro schema, so elements of a
            // repeated RECORD become objects inside the array.
            for (Object elementValue: avroArray) {
                array.add(singleElementToJson(field, fieldAvroSchema, elementValue));
            }
            return array;
        }
        return singleElementToJson(field, fieldAvroSchema, value);
    }

    private JsonElement singleElementToJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // RECORD is tested before the scalar path because record values are GenericData.Record and
        // have no scalar conversion in extractValue.
        if (field.getType() == LegacySQLTypeName.RECORD) {
            return recordElementToJson(field, fieldAvroSchema, value);
        }
        // extractValue yields Long, Double, Boolean or String; the first three become JSON numbers
        // or booleans, everything else, NUMERIC included, becomes a quoted string so all its
        // digits survive.
        Object o = extractValue(getBigQueryType(field), fieldAvroSchema, value);
        if (o instanceof Long) {
            return new JsonPrimitive((Long) o);
        }
        if (o instanceof Double) {
            return new JsonPrimitive((Double) o);
        }
        if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        }
        return new JsonPrimitive(String.valueOf(o));
    }

    private JsonElement recordElementToJson(Field field, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject result = new JsonObject();
        // Sub-fields are matched by position: BigQuery sub-field i, record slot i and Avro
        // sub-schema i must all describe the same column.
        for (int i = 0; i < field.getSubFields().size(); i++) {
            Field subField = field.getSubFields().get(i);
            Object subFieldValue = ((GenericData.Record) value).get(i);
            // Calls back into toJson so that a sub-field that is itself repeated or a record is
            // expanded the same way as a top-level column.
            result.add(subField.getName(), toJson(subField, fieldAvroSchema.getFields().get(i).schema(), subFieldValue));
        }
        return result;
    }

    private String formatValue(BigQueryDataType columnType, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        return String.valueOf(extractValue(columnType, fieldAvroSchema, value));
    }

    private Object extractValue(BigQueryDataType columnType, Schema fieldAvroSchema, Object value) throws SQLFeatureNotSupportedException {
        switch (columnType) {
            case STRING:
            case GEOGRAPHY:
                // GEOGRAPHY shares the text path with STRING.
                return value.toString();
            case INTEGER:
                // The value is reparsed from its string form, so the result is always a Long.
                return Long.parseLong(value.toString());
            case FLOAT:
                return Double.parseDouble(value.toString());
            case NUMERIC:
            case BIGNUMERIC:
                // NUMERIC stays a string and keeps the decoded scale, for example unscaled 150
                // with scale 2 gives "1.50".
                return getBigDecimalInternal(fieldAvroSchema, (ByteBuffer) value).toString();
            case BOOLEAN:
                return Boolean.parseBoolean(value.toString());
            case TIMESTAMP:
                // Microseconds are cut to milliseconds before ISO formatting in UTC, so digits
                // below a millisecond do not appear.
                return DKUDateUtils.isoFormatUTC((long) value/1000L);
            case TIME:
                return formatTime((long) value);
            case DATE:
                // The day count prints as its UTC calendar date, for example 0 gives "1970-01-01"
                // and 1 gives "1970-01-02".
                return DATE_FORMATTER.print(buildMutableDateTimeFromDays((int) value));
            case DATETIME:
                return formatDatetime(value.toString());
            case BYTES:
                // Bytes print as standard Base64, for example the bytes 1, 2, 3 give "AQID".
                return new String(Base64.getEncoder().encode(((ByteBuffer) value).array()));
            default:
                throw unsupportedColumnTypeException(columnType);
        }
    }

    private BigDecimal getBigDecimalInternal(Schema fieldAvroSchema, ByteBuffer value) {
        // Resets the position to zero so decoding starts at the first byte whatever earlier reads
        // did to this buffer.
        value.rewind();
        // The scale comes from the field's decimal logical type, so the same bytes decode to
        // different values under different scales.
        return decimalConversion.fromBytes(value, fieldAvroSchema, fieldAvroSchema.getLogicalType());
    }

    /**
     * Splits microseconds since midnight into milliseconds and leftover micros; 45296000000 prints
     * "12:34:56" and 45296123456 prints "12:34:56.123456".
     */
    private String formatTime(long value) {
        long millis = value / 1000;
        long microsOfMillis = value % 1000;
        if (millis % 1000 == 0 && microsOfMillis == 0) {
            return TIME_WITHOUT_MILLIS_FORMATTER.print(millis);
        } else {
            // The formatter prints three fraction digits and the leftover micros add three more,
            // zero-padded, so 7 becomes "007".
            return TIME_WITH_MILLIS_FORMATTER.print(millis) + String.format("%03d", microsOfMillis);
        }
    }

    /**
     * Expects ISO local date-time text; any nonzero microsecond part selects six fraction digits,
     * so "1970-01-01T10:00:00.5" becomes "1970-01-01T10:00:00.500000" and "1970-01-01T00:00"
     * becomes "1970-01-01T00:00:00".
     */
    private String formatDatetime(String value) {
        LocalDateTime localDateTime = LocalDateTime.parse(value);
        java.time.format.DateTimeFormatter formatter;
        if (localDateTime.get(ChronoField.MICRO_OF_SECOND) > 0) {
            formatter = DATETIME_WITH_MICROS_FORMATTER;
        } else {
            formatter = DATETIME_WITHOUT_MICROS_FORMATTER;
        }
        return localDateTime.format(formatter);
    }

    /**
     * Uses the flattened schema, so the index follows the same 1-based column numbering as get().
     */
    private Schema getFieldAvroSchema(int columnIndex) {
        return flatAvroSchema.getFields().get(columnIndex - 1).schema();
    }

    /**
     * Only builds the exception; every caller throws it from its default branch.
     */
    private static SQLFeatureNotSupportedException unsupportedColumnTypeException(BigQueryDataType columnType) {
        return new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Starts at the epoch in UTC and adds the day count, so negative counts land before 1970.
     */
    private static MutableDateTime buildMutableDateTimeFromDays(int days) {
        MutableDateTime dt = new MutableDateTime(0L, DateTimeZone.UTC);
        dt.addDays(days);
        return dt;
    }

    /**
     * Same day arithmetic as above but yields a zone-less Joda LocalDateTime for the
     * Calendar-taking getters.
     */
    private static com.daltetra.dss.shadelib.org.joda.time.LocalDateTime buildLocalDateTimeFromDays(int days) {
        com.daltetra.dss.shadelib.org.joda.time.LocalDateTime dt = new com.daltetra.dss.shadelib.org.joda.time.LocalDateTime(0L, DateTimeZone.UTC);
        return dt.plusDays(days);
    }

}
