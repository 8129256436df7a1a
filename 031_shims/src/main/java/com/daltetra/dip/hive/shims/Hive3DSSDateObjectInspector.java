/*
 * Converts values Hive treats as dates into Hive 3 Date objects. Values already of Date type pass
 * through, ISO date strings are parsed in UTC, and any other input fails. Both getters send
 * non-null input through asDateInternal, which Hive3SerdeShims also calls directly for string
 * values.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaDateObjectInspector;

public class Hive3DSSDateObjectInspector extends JavaDateObjectInspector implements DSSBaseInspector {
    private static final DateTimeFormatter isoParser = ISODateTimeFormat.dateParser().withZone(DateTimeZone.UTC);

    /**
     * Link to a parent inspector; this class only stores and returns it.
     */
    private DSSBaseInspector parent;

    public DSSBaseInspector getParent() {
        return parent;
    }

    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }

    @Override
    public DateWritableV2 getPrimitiveWritableObject(Object o) {
        // A null input stays null for Hive and never reaches asDateInternal, which rejects null.
        return o == null ? null : new DateWritableV2(asDateInternal(this, o));
    }

    @Override
    public Date getPrimitiveJavaObject(Object o) {
        return o == null ? null : asDateInternal(this, o);
    }


    /**
     * The inspector argument is the one named in any DSSInspectionException, so callers pass the
     * inspector the value belongs to.
     */
    static Date asDateInternal(DSSBaseInspector asAnotherInspector, Object o) {
        if (o instanceof Date) {
            return (Date) o;
        } else if (o instanceof String) {
            try {
                LocalDate dt = isoParser.parseLocalDate((String) o);
                // Only the parsed year, month and day are copied, so the UTC zone cannot shift the
                // calendar day: "2021-03-04" becomes Date.of(2021, 3, 4).
                return Date.of(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth());
            } catch (IllegalArgumentException e) {
                // Joda's parse message is kept both in the new text and as the cause.
                RuntimeException enhancedException = new RuntimeException("Failed to parse DSS date only. " + e.getMessage(), e);
                throw new DSSInspectionException(asAnotherInspector, enhancedException);
            }
        } else if (o == null) {
            throw new DSSInspectionException(asAnotherInspector, "Cannot be null here", null);
        } else {
            throw new RuntimeException("Unsupported convertion from " + o.getClass().getSimpleName() + " to Timestamp, should be a DSS date only", null);
        }
    }
}
