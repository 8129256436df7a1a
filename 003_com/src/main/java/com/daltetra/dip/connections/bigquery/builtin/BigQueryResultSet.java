/*
 * Base for result sets built on a BigQuery Schema. It resolves column labels to 1-based indexes,
 * exposes metadata and execution info, and maps each column's field to a BigQueryDataType. Its
 * static helpers turn epoch milliseconds or Joda date-times into java.sql Date, Time and Timestamp
 * values, using either UTC or a caller-supplied Calendar, for subclasses that read the actual
 * rows.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.connections.bigquery.BigQueryExecutionInfo;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class BigQueryResultSet extends AbstractResultSet {
    /**
     * Matches a '.' followed by zero to six fractional-second digits.
     */
    protected static final DateTimeParser MILLISECONDS_PARSER = new DateTimeFormatterBuilder()
            .appendLiteral('.').appendFractionOfSecond(0, 6)
            .toParser();

    /**
     * Parses "yyyy-MM-dd'T'HH:mm:ss" with an optional fraction, such as ".123456", and reads the
     * value as UTC.
     */
    protected static final DateTimeFormatter DATETIME_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"))
            .appendOptional(MILLISECONDS_PARSER)
            .toFormatter()
            .withZone(DateTimeZone.UTC);

    protected final Schema schema;
    /**
     * Label-to-index map built once from the schema; with a null schema it is empty, so findColumn
     * fails for every label.
     */
    private final Map<String, Integer> columnsIndexesByName;
    private final BigQueryExecutionInfoProvider executionInfoProvider;

    protected BigQueryResultSet(BigQueryStatement statement, Schema schema, @Nullable BigQueryExecutionInfoProvider executionInfoProvider) {
        super(statement);
        this.schema = schema;
        this.columnsIndexesByName = schema != null ? buildColumnIndexes(schema) : Collections.emptyMap();
        this.executionInfoProvider = executionInfoProvider;
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return new BigQueryResultSetMetadata(schema);
    }

    /**
     * The lookup is an exact, case-sensitive match on the field name, and returns the 1-based
     * index used by the JDBC getters.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        Integer index = columnsIndexesByName.get(columnLabel);
        if (index == null) {
            throw new SQLException("Unknown column name: " + columnLabel);
        }
        return index;
    }

    /**
     * Without a provider no query job ran: the rows were read directly from the table.
     */
    public BigQueryExecutionInfo getExecutionInfo() {
        return executionInfoProvider == null ? BigQueryExecutionInfo.restExecution() : executionInfoProvider.getExecutionInfo();
    }

    /**
     * JDBC indexes start at 1, so column 1 reads field 0.
     */
    protected Field getField(int columnIndex) {
        return schema.getFields().get(columnIndex - 1);
    }

    /**
     * FLOOR rounds toward negative infinity: at scale 2, 1.239 becomes 1.23 and -1.231 becomes
     * -1.24.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex,
                                    int scale) throws SQLException {
        // Extra digits are dropped with FLOOR rounding
        return getBigDecimal(columnIndex).setScale(scale, RoundingMode.FLOOR);
    }

    protected BigQueryDataType getBigQueryType(int columnIndex) throws SQLFeatureNotSupportedException {
        return getBigQueryType(getField(columnIndex));
    }

    protected BigQueryDataType getBigQueryType(Field field) throws SQLFeatureNotSupportedException {
        return BigQueryDataType.fromType(field.getType());
    }

    /**
     * Fields are numbered from 1. If two fields share a name, the later one overwrites the
     * earlier, so the label maps to the last index.
     */
    private Map<String, Integer> buildColumnIndexes(Schema schema) {
        Preconditions.checkNotNull(schema, "schema");
        Map<String, Integer> result = new HashMap<>();
        FieldList fields = schema.getFields();
        int fieldsSize = fields.size();
        for (int i = 0; i < fieldsSize; i++) {
            result.put(fields.get(i).getName(), i + 1);
        }
        return result;
    }

    protected static Date buildDate(long millis) {
        return buildDate(new MutableDateTime(millis, DateTimeZone.UTC));
    }

    protected static Time buildTime(long millis) {
        // Keep only the time of day, on 1970-01-01 UTC
        MutableDateTime dt = new MutableDateTime(millis, DateTimeZone.UTC);
        // Joda months start at 1, so this is January; the Calendar helpers below use 0 instead.
        dt.setDate(1970, 1, 1);
        return new Time(dt.getMillis());
    }

    /**
     * Returns the same instant as millis; the calendar only ends up set to it.
     */
    protected static Date buildDate(long millis, Calendar cal) {
        cal.setTimeInMillis(millis);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * Reads the date-time fields as wall-clock time in the calendar's zone. Calendar months are
     * 0-based, hence the minus one.
     */
    protected static Date buildDate(LocalDateTime dt, Calendar cal) {
        cal.set(dt.getYear(),
                dt.getMonthOfYear() - 1,
                dt.getDayOfMonth(),
                dt.getHourOfDay(),
                dt.getMinuteOfHour(),
                dt.getSecondOfMinute());
        // set(y, m, d, h, min, s) leaves the previous millisecond field in place, so it must be
        // set explicitly.
        cal.set(Calendar.MILLISECOND, dt.getMillisOfSecond());
        return new Date(cal.getTimeInMillis());
    }

    protected static Time buildTime(long millis, Calendar cal) {
        // Keep only the time of day, on 1970-01-01 in the calendar's time zone
        cal.setTimeInMillis(millis);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return new Time(cal.getTimeInMillis());
    }

    /**
     * Keeps only the time of day, placed on 1970-01-01 in the calendar's zone.
     */
    protected static Time buildTime(LocalDateTime dt, Calendar cal) {
        cal.set(1970, 0, 1,
                dt.getHourOfDay(),
                dt.getMinuteOfHour(),
                dt.getSecondOfMinute());
        cal.set(Calendar.MILLISECOND, dt.getMillisOfSecond());
        return new Time(cal.getTimeInMillis());
    }

    protected static Date buildDate(MutableDateTime dt) {
        return new Date(dt.getMillis());
    }

    protected static Date buildDate(MutableDateTime dt, Calendar cal) {
        return buildDate(dt.getMillis(), cal);
    }

    /**
     * Returns the same instant as millis, leaving the calendar set to it.
     */
    protected static Timestamp buildTimestamp(long millis, Calendar cal) {
        cal.setTimeInMillis(millis);
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Like buildDate(LocalDateTime, Calendar), but returns a Timestamp for the wall-clock time in
     * the calendar's zone.
     */
    protected static Timestamp buildTimestamp(LocalDateTime dt, Calendar cal) {
        cal.set(dt.getYear(),
                dt.getMonthOfYear() - 1,
                dt.getDayOfMonth(),
                dt.getHourOfDay(),
                dt.getMinuteOfHour(),
                dt.getSecondOfMinute());
        cal.set(Calendar.MILLISECOND, dt.getMillisOfSecond());
        return new Timestamp(cal.getTimeInMillis());
    }

    protected static Timestamp buildTimestamp(MutableDateTime dt, Calendar cal) {
        return buildTimestamp(dt.getMillis(), cal);
    }
}
