package com.daltetra.dip.shaker.types;

/**
 * The implementations here signal unparsable values with Long.MAX_VALUE from longValue and NaN
 * from doubleValue.
 */
public interface MeaningDetector {

	/** Does this meaning represent a long (i.e. in the range of Java longs) */
	boolean isLong();

	/** Does this meaning represent a double (i.e. in the range of Java doubles) */
	boolean isDouble();

	/** Return the unique ID of the meaning */
	String getMeaningId();

	/** For a parsable value, parse it into a Java long */
	long longValue(String val);

	/** For a parsable value, parse it into a Java double */
	double doubleValue(String val);

	/** Does val look like a positive instance of that meaning ? */
	boolean validates(String val);
	
	/** Does val look like a positive instance of that meaning, how much (in [0..] range) ? */
	double detects(String val);

	/** Does this meaning represent dates (with a time zone, without one, or days only) ? */
	default boolean isTemporal() {
		return this instanceof Date || this instanceof DatetimeNoTz || this instanceof DateOnly || this instanceof AnyTemporal;
	}
}
