/*
 * Abstracts how Hive timestamp and date values are read into strings and built from ISO date
 * strings, with accessors for the base inspectors those builders take.
 */
package com.daltetra.dip.hive;

import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;

public interface HiveSerdeShims {

	DSSBaseInspector getTimestampInspector();
	DSSBaseInspector getDateInspector();

	String readTimestamp(PrimitiveObjectInspector oi, Object o) ;
	Object asTimestamp(DSSBaseInspector inspector, String isoDate);
	Object asLocalTimestamp(DSSBaseInspector inspector, String isoDate);
	String readDate(PrimitiveObjectInspector oi, Object o) ;
	Object asDate(DSSBaseInspector inspector, String isoDate);

}
