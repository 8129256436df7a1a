/*
 * Implements HiveSerdeShims for Hive 3. It hands out new date and timestamp inspectors and
 * converts strings into Hive 3 Date and Timestamp values through those inspectors' static
 * converters. It also prints Hive values back as UTC ISO text. Reading goes through the given
 * inspector's getPrimitiveJavaObject, then through epoch milliseconds into a Joda formatter.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.hive.HiveSerdeShims;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DateObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.TimestampObjectInspector;
import org.apache.hadoop.io.LongWritable;

public class Hive3SerdeShims implements HiveSerdeShims {
    private static final DateTimeFormatter ISO_DATE_FORMATTER = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter DATE_ONLY_FORMATTER = ISODateTimeFormat.date().withZone(DateTimeZone.UTC);
    /**
     * Unlike the two formatters above, this one sets no zone, so Joda prints in the JVM default
     * zone.
     */
    private static final DateTimeFormatter DATE_TIME_NO_TZ_FORMATTER = dateTimeNoTzFormatter();

    /**
     * Prints, for example, "2021-03-04 05:06:07.123": the date, one space, then the time with
     * milliseconds.
     */
    public static DateTimeFormatter dateTimeNoTzFormatter() {
        return new DateTimeFormatterBuilder()
                .append(ISODateTimeFormat.yearMonthDay())
                .appendLiteral(" ")
                .append(ISODateTimeFormat.hourMinuteSecondMillis())
                .toFormatter();
    }


    @Override
    public DSSBaseInspector getTimestampInspector() {
        // Each call returns a new inspector, so each one holds its own parent.
        return new Hive3DSSTimestampObjectInspector();
    }

    @Override
    public DSSBaseInspector getDateInspector() {
        return new Hive3DSSDateObjectInspector();
    }

    @Override
    public String readTimestamp(PrimitiveObjectInspector oi, Object o) {
        if (o instanceof LongWritable) { // raw long value, scaled down by 1000 before printing
            LongWritable longWritable = (LongWritable) o;
            return DATE_TIME_NO_TZ_FORMATTER.print(longWritable.get() / 1000);
        }
        // Any other input requires oi to be a TimestampObjectInspector, or the cast throws
        // ClassCastException.
        Timestamp ts = ((TimestampObjectInspector) oi).getPrimitiveJavaObject(o);
        // Prints with a UTC offset, for example "2021-03-04T03:06:07.000Z".
        return ISO_DATE_FORMATTER.print(ts.toEpochMilli());
    }

    @Override
    public Object asTimestamp(DSSBaseInspector oi, String val) {
        // The inspector passed in is used only to label parse errors.
        return Hive3DSSTimestampObjectInspector.asTimestampInternal(oi, val);
    }

    @Override
    public Object asLocalTimestamp(DSSBaseInspector oi, String val) {
        return Hive3DSSTimestampObjectInspector.asLocalTimestampInternal(oi, val);
    }

    @Override
    public String readDate(PrimitiveObjectInspector oi, Object o) {
        Date ts = ((DateObjectInspector) oi).getPrimitiveJavaObject(o);
        // A Hive 3 Date gives midnight UTC as epoch milliseconds, so the UTC formatter prints the
        // same day, for example "2021-03-04".
        return DATE_ONLY_FORMATTER.print(ts.toEpochMilli());
    }

    @Override
    public Object asDate(DSSBaseInspector oi, String val) {
        return Hive3DSSDateObjectInspector.asDateInternal(oi, val);
    }
}
