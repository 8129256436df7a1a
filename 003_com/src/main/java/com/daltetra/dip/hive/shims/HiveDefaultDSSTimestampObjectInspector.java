/*
 * Hive timestamp object inspector that accepts java.sql.Timestamp values or DSS datetime strings
 * and returns java.sql.Timestamp. Two static converters cover the two string forms:
 * asTimestampInternal takes ISO datetimes that may carry an offset, and asLocalTimestampInternal
 * takes "date space time" strings with no zone. Both read zoneless text as UTC and pass Timestamp
 * input through unchanged. Null and other types are rejected, and parse failures are wrapped with
 * a clearer message. The converters are also called by HiveDefaultSerdeShims with another
 * inspector as the error source.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.sql.Timestamp;

import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaTimestampObjectInspector;

/*
 * Timestamp inspector that parses DSS datetime strings, using UTC as the timezone.
 */
public class HiveDefaultDSSTimestampObjectInspector extends JavaTimestampObjectInspector implements DSSBaseInspector {
    /**
     * ISO datetime parser; text without an offset is read as UTC, while an explicit offset still
     * decides the instant.
     */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with an optional "." and 3 to 9 fraction digits, e.g.
     * "...12:30:05.123456"; the resulting Timestamp is built from milliseconds, so it keeps
     * millisecond precision at most.
     */
    private static final DateTimeFormatter isoLocalParser = new DateTimeFormatterBuilder()
                            // Date part
                            .append(ISODateTimeFormat.date())
                            // Literal space
                            .appendLiteral(" ")
                            // Time part
                            .append(ISODateTimeFormat.hourMinuteSecond())
                            // Optional fraction of second, up to 9 places
                            .appendOptional(
                                new DateTimeFormatterBuilder()
                                    .appendLiteral('.')
                                    .appendFractionOfSecond(3,9)
                                    .toParser())
                            .toFormatter()
                            .withZone(DateTimeZone.UTC);
    private DSSBaseInspector parent;

    @Override
    public DSSBaseInspector getParent() {
        return parent;
    }

    @Override
    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }

    @Override
    public TimestampWritable getPrimitiveWritableObject(Object o) {
        // Null returns null here; the converters' null branch only serves direct static callers.
        return o == null ? null : new TimestampWritable(asTimestampInternal(this, o));
    }

    @Override
    public Timestamp getPrimitiveJavaObject(Object o) {
        return o == null ? null : asTimestampInternal(this, o);
    }

    /**
     * Parses with the offset-aware parser; a failed parse is rethrown as a DSSInspectionException
     * naming asAnotherInspector.
     */
    static Timestamp asTimestampInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Timestamp) {
            return (Timestamp)o;
        } else if (o instanceof String) {
            try {
                DateTime dt = isoParser.parseDateTime((String) o);
                return new Timestamp(dt.getMillis());
            }
            catch (IllegalArgumentException e) {
                // Turn into a more comprehensible exception
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS datetime with tz. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null){
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS datetime with tz", null);
        }
    }

    /**
     * Same contract as asTimestampInternal but only for the space-separated zoneless form, read as
     * UTC; an ISO "T"-separated string fails here.
     */
    static Timestamp asLocalTimestampInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Timestamp) {
            return (Timestamp)o;
        } else if (o instanceof String) {
            try {
                DateTime dt = isoLocalParser.parseDateTime((String) o);
                return new Timestamp(dt.getMillis());
            }
            catch (IllegalArgumentException e) {
                // Turn into a more comprehensible exception
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS datetime no tz. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null){
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS datetime no tz", null);
        }
    }
}
