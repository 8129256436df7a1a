/*
 * Hive date object inspector that accepts either java.sql.Date values or ISO date-only strings and
 * returns java.sql.Date. The string path keeps only the calendar day and builds the Date at
 * midnight in the JVM default zone. The static asDateInternal is shared with
 * HiveDefaultSerdeShims, which passes another inspector for error reporting.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.sql.Date;

import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaDateObjectInspector;

/*
 * Date inspector that parses DSS date-only strings as local dates.
 */
public class HiveDefaultDSSDateObjectInspector extends JavaDateObjectInspector implements DSSBaseInspector {
    /**
     * Parses ISO date forms; the UTC zone is irrelevant to parseLocalDate, which keeps only the
     * calendar fields.
     */
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateParser().withZone(DateTimeZone.UTC);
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
    public DateWritable getPrimitiveWritableObject(Object o) {
        // Null input returns null here, so the null branch of asDateInternal is reached only by
        // direct static callers.
        return o == null ? null : new DateWritable(asDateInternal(this, o));
    }

    @Override
    public Date getPrimitiveJavaObject(Object o) {
        return o == null ? null : asDateInternal(this, o);
    }

    /**
     * asAnotherInspector is attached to inspection exceptions so errors point at the calling
     * inspector.
     */
    static Date asDateInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Date) {
            return (Date)o;
        } else if (o instanceof String) {
            try {
                LocalDate dt = isoParser.parseLocalDate((String) o);
                // LocalDate.toDate gives midnight of that day in the JVM default zone, which the
                // date-only printer in HiveDefaultSerdeShims relies on to print the same day back.
                return new Date(dt.toDate().getTime());
            }
            catch (IllegalArgumentException e) {
                // Turn into a more comprehensible exception
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS date only. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null){
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            // Any other type is rejected with a plain RuntimeException, not a
            // DSSInspectionException.
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Date, should be a DSS date only", null);
        }
    }
}
