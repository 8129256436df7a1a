/*
 * Default HiveSerdeShims that converts between Hive date and timestamp objects and DSS strings. It
 * hands out the DSS date and timestamp inspectors and delegates string parsing to their static
 * converters. readTimestamp prints a timestamp as full ISO text in UTC, and readDate prints a date
 * as a day in the JVM default zone.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.hive.HiveSerdeShims;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DateObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.TimestampObjectInspector;

/* Shims to read and parse timestamps and dates */
public class HiveDefaultSerdeShims implements HiveSerdeShims  {
    /**
     * Full ISO datetime with milliseconds and offset, always printed in UTC.
     */
    private final static DateTimeFormatter isoDateFormatter =
            ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
    /**
     * Uses the JVM default zone to match the default-zone midnight produced by the date inspector,
     * so the printed day equals the parsed day.
     */
    private final static DateTimeFormatter dateOnlyFormatter =
            ISODateTimeFormat.date().withZone(DateTimeZone.getDefault());

    @Override
    public DSSBaseInspector getTimestampInspector() {
        return new HiveDefaultDSSTimestampObjectInspector();
    }

    @Override
    public DSSBaseInspector getDateInspector() {
        return new HiveDefaultDSSDateObjectInspector();
    }

    @Override
    public String readTimestamp(PrimitiveObjectInspector oi, Object o) {
        // We expect no nulls
        Timestamp ts = ((TimestampObjectInspector) oi).getPrimitiveJavaObject(o);
        // Assumed TZ is the same as UTC
        return isoDateFormatter.print(ts.getTime());
    }

    @Override
    public Object asTimestamp(DSSBaseInspector oi, String val) {
        return HiveDefaultDSSTimestampObjectInspector.asTimestampInternal(oi, val);
    }

    @Override
    public Object asLocalTimestamp(DSSBaseInspector oi, String val) {
        return HiveDefaultDSSTimestampObjectInspector.asLocalTimestampInternal(oi, val);
    }

    @Override
    public String readDate(PrimitiveObjectInspector oi, Object o) {
        // We expect no nulls
        Date ts = ((DateObjectInspector) oi).getPrimitiveJavaObject(o);
        // Assumed date only
        return dateOnlyFormatter.print(ts.getTime());
    }

    @Override
    public Object asDate(DSSBaseInspector oi, String val) {
        return HiveDefaultDSSDateObjectInspector.asDateInternal(oi, val);
    }
}
