/*
 * Hive 3 version of the serde shims. It hands out the DSS timestamp inspector and prints Hive
 * timestamps as ISO-8601 UTC strings. It turns such strings back into timestamps through the
 * inspector's shared conversion, so the printed text parses back to the same millisecond.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.hive.HiveSerdeShims;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.TimestampObjectInspector;

public class Hive3SerdeShims implements HiveSerdeShims {

    /**
     * Prints the full ISO date-time with milliseconds, and the UTC zone makes the offset print as
     * Z.
     */
    private static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

    public DSSBaseInspector getTimestampInspector() {
        return new Hive3DSSTimestampObjectInspector();
    }

    public String readTimestamp(PrimitiveObjectInspector oi, Object o) {
        // The cast requires oi to be a timestamp inspector, and o must yield a non-null Timestamp
        // for the next line.
        final Timestamp ts = ((TimestampObjectInspector) oi).getPrimitiveJavaObject(o);
        return isoFormatter.print(ts.toEpochMilli());
    }

    public Object asTimestamp(DSSBaseInspector oi, String val) {
        // A null val raises a DSSInspectionException that names oi.
        return Hive3DSSTimestampObjectInspector.asTimestampInternal(oi, val);
    }
}
