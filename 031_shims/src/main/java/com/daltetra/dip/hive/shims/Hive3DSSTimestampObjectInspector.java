/*
 * Converts values Hive treats as timestamps into Hive 3 Timestamp objects. Strings come in one of
 * two layouts: an ISO date-time that may carry an offset, or a date and time separated by a space
 * with no offset, read as UTC. Either layout is parsed to epoch milliseconds, while input already
 * of Timestamp type passes through and other types fail. The inspector's getters use only the
 * offset-aware path; Hive3SerdeShims calls both static converters directly.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaTimestampObjectInspector;

public class Hive3DSSTimestampObjectInspector extends JavaTimestampObjectInspector implements DSSBaseInspector {
    /**
     * A string with an offset is shifted to UTC; a string without one is read as UTC.
     */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
    /**
     * Accepts text such as "2021-03-04 05:06:07" or "2021-03-04 05:06:07.123", where the dot and
     * fraction are optional and no offset is allowed.
     */
    private static final DateTimeFormatter isoLocalParser = new DateTimeFormatterBuilder()
            .append(ISODateTimeFormat.date())
            .appendLiteral(" ")
            .append(ISODateTimeFormat.hourMinuteSecond())
            .appendOptional(new DateTimeFormatterBuilder()
                                .appendLiteral('.')
                                .appendFractionOfSecond(3, 9)
                                .toParser())
            .toFormatter()
            .withZone(DateTimeZone.UTC);

    private DSSBaseInspector parent;

    public DSSBaseInspector getParent() {
        return parent;
    }

    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }

    @Override
    public TimestampWritableV2 getPrimitiveWritableObject(Object o) {
        // A null input stays null for Hive instead of reaching the converter, which rejects null.
        return o == null ? null : new TimestampWritableV2(asTimestampInternal(this, o));
    }

    @Override
    public Timestamp getPrimitiveJavaObject(Object o) {
        return o == null ? null : asTimestampInternal(this, o);
    }


    /**
     * The inspector argument only labels a DSSInspectionException; the result does not depend on
     * it.
     */
    static Timestamp asTimestampInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Timestamp) {
            return (Timestamp) o;
        } else if (o instanceof String) {
            try {
                // For example "2021-03-04T05:06:07+02:00" parses to the instant 03:06:07 UTC, and
                // Timestamp.ofEpochMilli then gives 2021-03-04 03:06:07.
                DateTime dt = isoParser.parseDateTime((String) o);

                // Joda keeps milliseconds only, so fraction digits past the third never reach the
                // Timestamp.
                return Timestamp.ofEpochMilli(dt.getMillis());
            } catch (IllegalArgumentException e) {
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS datetime with tz. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null) {
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS datetime with tz", null);
        }
    }

    /**
     * Works like asTimestampInternal; only the parser and the error texts differ.
     */
    static Timestamp asLocalTimestampInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Timestamp) {
            return (Timestamp) o;
        } else if (o instanceof String) {
            try {
                DateTime dt = isoLocalParser.parseDateTime((String) o);

                // Parsing and ofEpochMilli both use UTC, so "2021-03-04 05:06:07" comes back as
                // 2021-03-04 05:06:07 with no shift.
                return Timestamp.ofEpochMilli(dt.getMillis());
            } catch (IllegalArgumentException e) {
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS datetime no tz. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null) {
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS datetime no tz", null);
        }
    }
}
