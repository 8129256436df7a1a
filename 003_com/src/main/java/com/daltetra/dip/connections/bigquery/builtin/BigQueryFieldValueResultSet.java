/*
 * Exposes the rows of a BigQuery query result through a JDBC-style result set. next() pulls rows
 * from an iterator over every page of the TableResult, stopping at an optional maxRecords cap, and
 * holds the current row in shared state. Each getter reads one value of that row by 1-based column
 * index, sets wasNull from it, and converts it according to the column's BigQuery type. getString
 * renders repeated and RECORD columns as JSON text through toJson, singleElementToJson and
 * recordElementToJson, while the typed getters reject repeated values. When no TableResult is
 * given, no rows exist and next() and get() throw; otherwise getters need next() to have returned
 * true first.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.sql.bigquery.BigQueryAbortedOperationException;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.Mode;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValue.Attribute;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldValueList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;

public class BigQueryFieldValueResultSet extends BigQueryResultSet {
    /**
     * Parses date-only strings in UTC, so parseMillis yields epoch milliseconds at the start of
     * that day in UTC, whatever the JVM default zone is.
     */
    protected static final DateTimeFormatter DATE_PARSER = DateTimeFormat.forPattern("yyyy-MM-dd")
            .withZone(DateTimeZone.UTC);
    /**
     * Reads HH:mm:ss with optional fractional seconds through the inherited millisecond parser.
     * The string has no date fields and the zone is UTC, so parseMillis gives milliseconds since
     * midnight; for example, "01:00:00" gives 3600000.
     */
    protected static final DateTimeFormatter TIME_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormat.forPattern("HH:mm:ss")).appendOptional(BigQueryResultSet.MILLISECONDS_PARSER)
            .toFormatter().withZone(DateTimeZone.UTC);

    /**
     * Null when no TableResult was supplied, which marks a dry query; next() and get() test for
     * this before using rows.
     */
    private final Iterator<FieldValueList> rows;
    /**
     * A value of zero or less means no limit; the constructor that takes only a TableResult passes
     * -1.
     */
    private final long maxRecords;
    /**
     * Null before the first next() and after next() returns false, which get() reports as "Invalid
     * row."
     */
    private FieldValueList currentRow;
    /**
     * Counts the rows handed out so far; next() compares it with maxRecords.
     */
    private long currentRowIndex;
    /**
     * Describes only the most recent value that reached checkIsNull. A getter that throws on an
     * ARRAY column leaves it unchanged.
     */
    private boolean wasNull;

    public BigQueryFieldValueResultSet(BigQueryStatement statement, long maxRecords, Schema schema,
            TableResult tableResult, BigQueryExecutionInfoProvider executionInfo) {
        super(statement, schema, executionInfo);
        // iterateAll walks across all result pages, not just the first, so maxRecords is the only
        // cap on the number of rows.
        this.rows = tableResult != null ? tableResult.iterateAll().iterator() : null;
        this.maxRecords = maxRecords;
    }

    /**
     * Takes the schema from the result itself and sets no row limit.
     */
    public BigQueryFieldValueResultSet(BigQueryStatement statement, TableResult tableResult,
            BigQueryExecutionInfoProvider executionInfo) {
        this(statement, -1, tableResult.getSchema(), tableResult, executionInfo);
    }

    /**
     * Builds a result set that has a schema but no rows; schema-based methods still work, but
     * next() and get() throw.
     */
    public BigQueryFieldValueResultSet(BigQueryStatement statement, long maxRecords, Schema schema,
            BigQueryExecutionInfoProvider executionInfo) {
        this(statement, maxRecords, schema, null, executionInfo);
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public boolean next() throws SQLException {
        // The dry-query check comes first, then cancellation; both run before the iterator is
        // touched.
        if (rows == null) {
            throw new SQLException("data are not available on dry queries");
        }
        // Checked on every call, so cancellation takes effect between rows. It throws rather than
        // returning false, so callers can tell a cancelled statement from the end of the data.
        if (statement.isCancelled()) {
            throw new BigQueryAbortedOperationException("Statement has been cancelled");
        }
        // Example: with maxRecords 2, the first two calls return rows and currentRowIndex becomes
        // 2; the third call returns false even if the iterator has more rows. With maxRecords 0 or
        // -1, only the iterator ends the loop.
        if (rows.hasNext() && (maxRecords <= 0 || currentRowIndex < maxRecords)) {
            currentRow = rows.next();
            currentRowIndex++;
            return true;
        } else {
            // Clearing the row makes later getters fail with "Invalid row." instead of silently
            // reading the last row.
            currentRow = null;
            return false;
        }
    }

    /**
     * Returns the raw FieldValue for a 1-based JDBC column index by subtracting one for the list
     * lookup. Any RuntimeException from that lookup, such as for an index outside the row, is
     * rethrown as an SQLException. Every typed getter starts here, so every getter carries the
     * dry-query and current-row checks.
     */
    public FieldValue get(int columnIndex) throws SQLException {
        if (rows == null) {
            throw new SQLException("data are not available on dry queries");
        }
        if (currentRow == null) {
            throw new SQLException("Invalid row.");
        }
        try {
            return currentRow.get(columnIndex - 1);
        } catch (RuntimeException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        // The null check comes before the type lookup, so a NULL in any column, including an ARRAY
        // or RECORD column, returns null rather than JSON text.
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        // Arrays and structs have no scalar form, so they are serialized with the schema field as
        // a guide; for example, a repeated INTEGER value holding 1 and 2 becomes "[1,2]". Other
        // types go through formatValue.
        if (value.getAttribute() == Attribute.REPEATED || columnType == BigQueryDataType.RECORD) {
            return JSON.gson().toJson(toJson(getField(columnIndex), value));
        } else {
            return formatValue(columnType, value);
        }
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        // The ARRAY check runs before checkIsNull, so this exception can occur even for a NULL
        // array and does not touch wasNull.
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            // Follows the JDBC convention for SQL NULL: the primitive default is returned and
            // callers must consult wasNull() to tell it apart from a real false.
            return false;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue();
            case INTEGER:
                // Numeric types count as true when nonzero. Text uses Boolean.parseBoolean, so
                // only "true" in any letter case gives true; "1" or "yes" give false.
                return value.getLongValue() != 0;
            case FLOAT:
                return value.getDoubleValue() != 0;
            case STRING:
            case JSON:
                return Boolean.parseBoolean(value.getStringValue());
            case NUMERIC:
            case BIGNUMERIC:
                return !BigDecimal.ZERO.equals(value.getNumericValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                // BOOLEAN maps to 1 or 0 here and in the other numeric getters.
                return value.getBooleanValue() ? (byte) 1 : 0;
            case INTEGER:
                // The narrowing cast keeps only the low 8 bits, so an INTEGER of 300 comes back as
                // 44.
                return (byte) value.getLongValue();
            case FLOAT:
            case NUMERIC:
            case BIGNUMERIC:
                // FLOAT is read through getNumericValue as well, and byteValue drops any fraction
                // before narrowing.
                return value.getNumericValue().byteValue();
            case STRING:
            case JSON:
                // Text is parsed strictly: non-numeric or out-of-range text throws
                // NumberFormatException, which is unchecked and not wrapped as an SQLException.
                return Byte.parseByte(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? (short) 1 : 0;
            case INTEGER:
                // The same low-bit narrowing applies as in getByte, here keeping 16 bits.
                return (short) value.getLongValue();
            case FLOAT:
            case NUMERIC:
            case BIGNUMERIC:
                return value.getNumericValue().shortValue();
            case STRING:
            case JSON:
                return Short.parseShort(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? 1 : 0;
            case INTEGER:
                // The cast keeps the low 32 bits of the 64-bit value.
                return (int) value.getLongValue();
            case FLOAT:
            case NUMERIC:
            case BIGNUMERIC:
                return value.getNumericValue().intValue();
            case STRING:
            case JSON:
                return Integer.parseInt(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // Unlike the narrower getters, getLong also accepts the temporal types, returning each one
        // as epoch milliseconds.
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? 1 : 0;
            case INTEGER:
                return value.getLongValue();
            case FLOAT:
            case NUMERIC:
            case BIGNUMERIC:
                return value.getNumericValue().longValue();
            case STRING:
            case JSON:
                return Long.parseLong(value.getStringValue());
            case TIMESTAMP:
                // BigQuery timestamps are stored in micro seconds
                return value.getTimestampValue() / 1000;
            // A DATE becomes the milliseconds at the start of that day in UTC; a TIME becomes
            // milliseconds since midnight; a DATETIME uses the inherited parser.
            case DATE:
                // Example for the TIMESTAMP case above: 1500000 microseconds divided by 1000 gives
                // 1500 ms, and the integer division drops any sub-millisecond remainder.
                return DATE_PARSER.parseMillis(value.getStringValue());
            case TIME:
                return TIME_PARSER.parseMillis(value.getStringValue());
            case DATETIME:
                return DATETIME_PARSER.parseMillis(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0f;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? 1 : 0;
            case INTEGER:
            case FLOAT:
            case STRING:
            case JSON:
                // INTEGER and FLOAT columns are parsed from their string form rather than through
                // the typed accessors.
                return Float.parseFloat(value.getStringValue());
            case NUMERIC:
            case BIGNUMERIC:
                return value.getNumericValue().floatValue();
            case TIMESTAMP:
                // The microsecond count is cast to float before the division, so fractional
                // milliseconds are kept; 1500 microseconds gives 1.5.
                return ((float) value.getTimestampValue() / 1000);
            case DATE:
                return DATE_PARSER.parseMillis(value.getStringValue());
            case TIME:
                return TIME_PARSER.parseMillis(value.getStringValue());
            case DATETIME:
                return DATETIME_PARSER.parseMillis(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return 0d;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? 1 : 0;
            case INTEGER:
            case FLOAT:
            case STRING:
            case JSON:
                return Double.parseDouble(value.getStringValue());
            case NUMERIC:
            case BIGNUMERIC:
                return value.getNumericValue().doubleValue();
            case TIMESTAMP:
                // Dividing by 1000d keeps the fraction, so 1500 microseconds gives 1.5 ms, where
                // getLong gives 1.
                return (value.getTimestampValue() / 1000d);
            case DATE:
                return DATE_PARSER.parseMillis(value.getStringValue());
            case TIME:
                return TIME_PARSER.parseMillis(value.getStringValue());
            case DATETIME:
                return DATETIME_PARSER.parseMillis(value.getStringValue());
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case BOOLEAN:
                return value.getBooleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
            case INTEGER:
            case FLOAT:
            case STRING:
            case JSON:
            case NUMERIC:
            case BIGNUMERIC:
                // Every numeric and text type goes through getNumericValue, so the exact decimal
                // text of NUMERIC and BIGNUMERIC values is kept without passing through a double.
                return value.getNumericValue();
            case TIMESTAMP:
                // The result keeps the dividend's scale of 0, and FLOOR rounds toward negative
                // infinity. So 1500 microseconds gives 1 and -1500 gives -2, where the integer
                // division in getLong gives -1.
                return new BigDecimal(value.getTimestampValue()).divide(new BigDecimal(1000), RoundingMode.FLOOR);
            case DATE:
                return new BigDecimal(DATE_PARSER.parseMillis(value.getStringValue()));
            case TIME:
                return new BigDecimal(TIME_PARSER.parseMillis(value.getStringValue()));
            case DATETIME:
                return new BigDecimal(DATETIME_PARSER.parseMillis(value.getStringValue()));
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case STRING:
            case JSON:
                // Text is encoded as UTF-8; only BYTES columns return their binary content
                // directly.
                return value.getStringValue().getBytes(StandardCharsets.UTF_8);
            case BYTES:
                return value.getBytesValue();
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        // Like the numeric and string getters, the date and time getters go through checkIsNull(),
        // so they update wasNull().
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            // An INTEGER is taken as epoch milliseconds; a TIMESTAMP is first reduced from
            // microseconds to milliseconds.
            case INTEGER:
                return buildDate(value.getLongValue());
            case TIMESTAMP:
                return buildDate(value.getTimestampValue() / 1000);
            case DATE:
                return buildDate(DATE_PARSER.parseMillis(value.getStringValue()));
            case TIME:
                return buildDate(TIME_PARSER.parseMillis(value.getStringValue()));
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseMillis(value.getStringValue()));
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                // Each case supplies epoch milliseconds in the same way as getDate, differing only
                // in the builder called.
                return buildTime(value.getLongValue());
            case TIMESTAMP:
                return buildTime(value.getTimestampValue() / 1000);
            case DATE:
                return buildTime(DATE_PARSER.parseMillis(value.getStringValue()));
            case TIME:
                return buildTime(TIME_PARSER.parseMillis(value.getStringValue()));
            case DATETIME:
                return buildTime(DATETIME_PARSER.parseMillis(value.getStringValue()));
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                // No inherited builder is used here: each case wraps its epoch milliseconds in a
                // Timestamp directly.
                return new Timestamp(value.getLongValue());
            case TIMESTAMP:
                return new Timestamp(value.getTimestampValue() / 1000);
            case DATE:
                return new Timestamp(DATE_PARSER.parseMillis(value.getStringValue()));
            case TIME:
                return new Timestamp(TIME_PARSER.parseMillis(value.getStringValue()));
            case DATETIME:
                return new Timestamp(DATETIME_PARSER.parseMillis(value.getStringValue()));
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            // INTEGER and TIMESTAMP are absolute instants and are passed as epoch milliseconds.
            // DATE and DATETIME carry no zone and are passed as LocalDateTime values to the
            // calendar-aware overload instead of as UTC milliseconds.
            case INTEGER:
                return buildDate(value.getLongValue(), cal);
            case TIMESTAMP:
                return buildDate(value.getTimestampValue() / 1000, cal);
            case DATE:
                return buildDate(DATE_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            case TIME:
                // Here a TIME alone goes as UTC milliseconds, whereas getTime and getTimestamp
                // with a Calendar pass TIME as a LocalDateTime.
                return buildDate(TIME_PARSER.parseMillis(value.getStringValue()), cal);
            case DATETIME:
                return buildDate(DATETIME_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTime(value.getLongValue(), cal);
            case TIMESTAMP:
                return buildTime(value.getTimestampValue() / 1000, cal);
            case DATE:
                return buildTime(DATE_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            case TIME:
                // All three zone-less types are passed as LocalDateTime values, leaving their
                // placement in time to the overload that takes the calendar.
                return buildTime(TIME_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            case DATETIME:
                return buildTime(DATETIME_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        FieldValue value = get(columnIndex);
        if (value.getAttribute() == Attribute.REPEATED) {
            throw new SQLFeatureNotSupportedException("Unsupported column type: ARRAY");
        }
        if (checkIsNull(value)) {
            return null;
        }
        BigQueryDataType columnType = getBigQueryType(columnIndex);
        switch (columnType) {
            case INTEGER:
                return buildTimestamp(value.getLongValue(), cal);
            case TIMESTAMP:
                return buildTimestamp(value.getTimestampValue() / 1000, cal);
            case DATE:
                return buildTimestamp(DATE_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            case TIME:
                return buildTimestamp(TIME_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            case DATETIME:
                return buildTimestamp(DATETIME_PARSER.parseLocalDateTime(value.getStringValue()), cal);
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
    }

    /**
     * Treats both a missing Java value and a BigQuery NULL as null. Every conversion getter calls
     * it after its ARRAY check, so wasNull reflects the last getter that got this far.
     */
    private boolean checkIsNull(FieldValue value) {
        if (value == null || value.isNull()) {
            wasNull = true;
            return true;
        } else {
            wasNull = false;
            return false;
        }
    }

    /**
     * Chooses the shape from the schema field's mode rather than from the value's attribute. A
     * REPEATED field becomes a JSON array with each element converted by singleElementToJson; any
     * other field becomes a single element, and a NULL becomes JSON null.
     */
    private JsonElement toJson(Field field, FieldValue fieldValue) throws SQLFeatureNotSupportedException {
        if (fieldValue.isNull()) {
            return JsonNull.INSTANCE;
        }
        if (field.getMode() == Mode.REPEATED) {
            JsonArray array = new JsonArray();
            for (FieldValue value : fieldValue.getRepeatedValue()) {
                array.add(singleElementToJson(field, value));
            }
            return array;
        } else {
            return singleElementToJson(field, fieldValue);
        }
    }

    private JsonElement singleElementToJson(Field field, FieldValue fieldValue) throws SQLFeatureNotSupportedException {
        if (fieldValue.isNull()) {
            return JsonNull.INSTANCE;
        }
        // RECORD values go through recordElementToJson, which calls back into toJson, so nested
        // arrays and structs are handled at any depth.
        if (field.getType() == LegacySQLTypeName.RECORD) {
            return recordElementToJson(field, fieldValue);
        } else {
            // Only Long, Double and Boolean stay as JSON numbers or booleans. Everything else
            // extractValue returns, including NUMERIC text and ISO timestamps, becomes a JSON
            // string; a NUMERIC of 1.5 is written as "1.5" in quotes.
            Object o = extractValue(getBigQueryType(field), fieldValue);
            if (o instanceof Long) {
                return new JsonPrimitive((Long) o);
            } else if (o instanceof Double) {
                return new JsonPrimitive((Double) o);
            } else if (o instanceof Boolean) {
                return new JsonPrimitive((Boolean) o);
            } else {
                return new JsonPrimitive(String.valueOf(o));
            }
        }
    }

    /**
     * Builds a JSON object whose keys are the sub-field names, pairing each sub-field with the
     * record value at the same position. This relies on the record holding one entry per
     * sub-field, in schema order.
     */
    private JsonElement recordElementToJson(Field field, FieldValue fieldValue) throws SQLFeatureNotSupportedException {
        if (fieldValue.isNull()) {
            return JsonNull.INSTANCE;
        }
        JsonObject result = new JsonObject();
        FieldValueList fieldRecordValue = fieldValue.getRecordValue();
        FieldList subFields = field.getSubFields();
        for (int i = 0, subFieldsSize = subFields.size(); i < subFieldsSize; i++) {
            Field subField = subFields.get(i);
            FieldValue subFieldValue = fieldRecordValue.get(i);

            // A missing Java value leaves its key out of the object, while a BigQuery NULL is
            // written as a key with JSON null.
            if (subFieldValue != null) {
                result.add(subField.getName(), toJson(subField, subFieldValue));
            }
        }
        return result;
    }

    /**
     * String.valueOf of the extracted object: BOOLEAN gives "true" or "false", FLOAT gives
     * Double's text form, and TIMESTAMP gives ISO text in UTC.
     */
    private String formatValue(BigQueryDataType columnType, FieldValue value) throws SQLFeatureNotSupportedException {
        return String.valueOf(extractValue(columnType, value));
    }

    /**
     * Returns a Long, Double or Boolean for typed scalars, and the raw string for the other listed
     * types. Types not listed, such as RECORD, throw; getString and singleElementToJson send
     * RECORD values elsewhere before reaching this point.
     */
    private Object extractValue(BigQueryDataType columnType, FieldValue value) throws SQLFeatureNotSupportedException {
        Object o;
        switch (columnType) {
            case BOOLEAN:
                o = value.getBooleanValue() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case INTEGER:
                o = value.getLongValue();
                break;
            case FLOAT:
                o = value.getDoubleValue();
                break;
            // Shows the timestamp as ISO text in UTC, with millisecond precision after the
            // division.
            case TIMESTAMP:
                // BigQuery timestamps are stored in micro seconds
                o = DKUDateUtils.isoFormatUTC(value.getTimestampValue() / 1000);
                break;
            case STRING:
            case JSON:
            case NUMERIC:
            case BIGNUMERIC:
            case BYTES:
            case DATE:
            case TIME:
            case DATETIME:
            case GEOGRAPHY:
            case INTERVAL:
                // The string form is returned unchanged, so NUMERIC and BIGNUMERIC keep their full
                // precision as text.
                o = value.getStringValue();
                break;
            default:
                throw new SQLFeatureNotSupportedException("Unsupported column type: " + columnType);
        }
        return o;
    }
}
