/*
 * Converts values to Hive 3 timestamps for a Java timestamp object inspector. Timestamp values
 * pass through unchanged, and strings are parsed as ISO-8601 in UTC. Null or any other type raises
 * an exception. Both getters return null for null input and otherwise call the shared static
 * conversion, which Hive3SerdeShims also calls. The parent link is only stored and returned here.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaTimestampObjectInspector;

public class Hive3DSSTimestampObjectInspector extends JavaTimestampObjectInspector implements DSSBaseInspector {

    /**
     * The UTC zone is used only for strings that carry no offset, so the same text always maps to
     * the same epoch instant whatever the JVM default zone is.
     */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);

    private DSSBaseInspector parent;

    public DSSBaseInspector getParent() {
        return parent;
    }

    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }

    @Override
    public TimestampWritableV2 getPrimitiveWritableObject(Object o) {
        return o == null ? null : new TimestampWritableV2(asTimestampInternal(this, o));
    }

    @Override
    public org.apache.hadoop.hive.common.type.Timestamp getPrimitiveJavaObject(Object o) {
        return o == null ? null : asTimestampInternal(this, o);
    }

    /**
     * asAnotherInspector is used only to name the inspector in thrown DSSInspectionExceptions; it
     * plays no part in the conversion.
     */
    static Timestamp asTimestampInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof org.apache.hadoop.hive.common.type.Timestamp) {
            return (org.apache.hadoop.hive.common.type.Timestamp) o;
        } else if (o instanceof String) {
            try {
                final DateTime dt = isoParser.parseDateTime((String) o);
                // The value is carried over as epoch milliseconds, so anything finer than a
                // millisecond is lost.
                return Timestamp.ofEpochMilli(dt.getMillis());
            } catch (IllegalArgumentException e) {
                // The parser message is kept in the wrapper text and the original exception as its
                // cause.
                final RuntimeException enhancedException = new RuntimeException("Failed to parse DSS date. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null) {
            // The instance getters filter out null first, so only direct static callers such as
            // asTimestamp reach this branch.
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        }
        // Any other type, such as a Long, gets a plain RuntimeException rather than a
        // DSSInspectionException.
        throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS date", null);
    }
}
