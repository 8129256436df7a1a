/*
 * Turns Parquet timestamp and date encodings into ISO-8601 text in UTC and passes it to the parent
 * as strings. INT96 binaries are decoded with Hive's NanoTime helpers. INT32 values are read as
 * days since the epoch, and INT64 values as milliseconds, or microseconds when micros is set.
 * toDSSDate affects only the INT64 path.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.apache.hadoop.hive.ql.io.parquet.timestamp.NanoTime;
import org.apache.hadoop.hive.ql.io.parquet.timestamp.NanoTimeUtils;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.PrimitiveConverter;

public class HiveDateConverter extends PrimitiveConverter {
    private final ParentValueContainer parent;

    private final boolean toDSSDate, micros;

    public HiveDateConverter(ParentValueContainer parent, boolean toDSSDate, boolean micros) {
        this.parent = parent;
        this.toDSSDate = toDSSDate;
        this.micros = micros;
    }

    /**
     * Prints millisecond precision with a Z suffix in UTC, such as 1970-01-01T00:00:01.000Z.
     */
    private static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

    @Override
    public void addBinary(Binary value) {
        NanoTime nanoTime = NanoTime.fromBinary(value);
        Timestamp sqlTimestamp = NanoTimeUtils.getTimestamp(nanoTime, false);
        parent.addString(isoFormatter.print(new DateTime(sqlTimestamp)));
    }

    @Override
    public void addInt(int value) {
        LocalDate date = LocalDate.ofEpochDay(value);
        // For example 1 becomes 1970-01-02T00:00:00.000Z, midnight UTC of that day.
        parent.addString(isoFormatter.print(new DateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC)));
    }

    @Override
    public void addLong(long value) {
        // Integer division drops sub-millisecond digits: 1500 microseconds become 1 millisecond.
        if(micros) value = value/1000; // micros to millis
        String s = isoFormatter.print(new DateTime(value, DateTimeZone.UTC));
        if(toDSSDate) {
            parent.addString(s);
        }
        else {
            // Keeps the first 23 characters and swaps T for a space, so 1970-01-01T00:00:01.000Z
            // becomes 1970-01-01 00:00:01.000 with no zone.
            parent.addString(s.substring(0, 23).replace('T', ' '));
        }
    }
}
