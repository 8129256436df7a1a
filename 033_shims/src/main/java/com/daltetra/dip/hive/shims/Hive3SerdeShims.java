/*
 * Bridges Hive 3 date and timestamp values to ISO-8601 text and back. Inspectors come from the
 * Hive3 inspector classes. Reads go through a Hive inspector and are printed in UTC, while parsing
 * is handed to static helpers on those same inspector classes.
 */
package com.daltetra.dip.hive.shims;

import com.daltetra.dip.hive.HiveSerdeShims;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DateObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.TimestampObjectInspector;

public class Hive3SerdeShims implements HiveSerdeShims {
	/**
	 * Both formatters print epoch millis as UTC, so 0 ms gives "1970-01-01T00:00:00.000Z" whatever
	 * the JVM time zone is.
	 */
	private static final DateTimeFormatter isoDateFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
	private static final DateTimeFormatter dateOnlyFormatter = ISODateTimeFormat.date().withZone(DateTimeZone.UTC);

	@Override
	public DSSBaseInspector getTimestampInspector() {
		return new Hive3DSSTimestampObjectInspector();
	}

	@Override
	public DSSBaseInspector getDateInspector() {
		return new Hive3DSSDateObjectInspector();
	}


	@Override
	public String readTimestamp(PrimitiveObjectInspector oi, Object o) {
		// oi must be a TimestampObjectInspector, or the cast throws ClassCastException.
		Timestamp ts = ((TimestampObjectInspector) oi).getPrimitiveJavaObject(o);
		return isoDateFormatter.print(ts.toEpochMilli());
	}

	@Override
	public Object asTimestamp(DSSBaseInspector oi, String val) {
		// Parsing lives on the inspector class, so the shim and the inspector share one conversion
		// path.
		return Hive3DSSTimestampObjectInspector.asTimestampInternal(oi, val);
	}

	@Override
	public Object asLocalTimestamp(DSSBaseInspector oi, String val) {
		return Hive3DSSTimestampObjectInspector.asLocalTimestampInternal(oi, val);
	}

	@Override
	public String readDate(PrimitiveObjectInspector oi, Object o) {
		Date ts = ((DateObjectInspector) oi).getPrimitiveJavaObject(o);
		// The date-only formatter drops the time of day, so 86400000 ms prints "1970-01-02".
		return dateOnlyFormatter.print(ts.toEpochMilli());
	}

	@Override
	public Object asDate(DSSBaseInspector oi, String val) {
		return Hive3DSSDateObjectInspector.asDateInternal(oi, val);
	}
}
