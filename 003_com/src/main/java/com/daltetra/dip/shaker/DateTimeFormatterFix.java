/*
 * Adapts a Joda Time formatter built from a pattern whose Y and u letters are first rewritten, and
 * takes over parsing so that the zone or offset read from the text ends up on the target instant.
 * The constructor copies the parser and its settings once. parseInto rebuilds Joda's own parse
 * steps from those copies. print, toString, withZone and withLocale delegate to the wrapped
 * formatter or rewrap a derived one.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dss.shadelib.org.joda.time.Chronology;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadWritableInstant;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.daltetra.dss.shadelib.org.joda.time.chrono.ISOChronology;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParserBucket;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Locale;

/**
 * Wraps a Joda Time formatter and reimplements its parsing so that the
 * parsed zone or offset is kept on the resulting instant.
 *
 * Additionally, it converts the format string into Joda Time pattern
 * characters: outside of quoted text, Y becomes x (week year) and
 * u becomes e (day of week).
 */
public class DateTimeFormatterFix implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept for printing, toString and deriving new instances; parsing uses only the fields copied
	 * from it below.
	 */
	private final DateTimeFormatter dateTimeFormatter;

	private final boolean offsetParsed;

	private final Locale locale;

	private final Integer pivotYear;

	private final Chronology chrono;

	private final DateTimeZone zone;

	private final DateTimeParser parser;

	public static DateTimeFormatterFix forPattern(String pattern) {
		// The rewrite runs before Joda sees the pattern, so forPattern("YYYY-ww") compiles
		// "xxxx-ww"; a null pattern stays null and is passed to DateTimeFormat unchanged.
		return new DateTimeFormatterFix(DateTimeFormat.forPattern(convertToJodaPattern(pattern)));
	}

	private DateTimeFormatterFix(DateTimeFormatter dtf) {
		Preconditions.checkNotNull(dtf, "dtf cannot be null");
		this.dateTimeFormatter = dtf;
		this.parser = dtf.getParser();
		this.locale = dtf.getLocale();
		this.pivotYear = dtf.getPivotYear();
		this.chrono = dtf.getChronology();
		this.zone = dtf.getZone();
		this.offsetParsed = dtf.isOffsetParsed();
	}

	public String print(ReadableInstant instant) {
		return dateTimeFormatter.print(instant);
	}

	public int parseInto(ReadWritableInstant instant, String text, int position) {
	    Preconditions.checkNotNull(instant, "Instant must not be null");
	    // Requiring millis of zero fixes the base from which the default year and the starting
	    // local time are derived, so fields absent from the text take their values from the epoch
	    // in the instant's own zone.
	    Preconditions.checkArgument(instant.getMillis() == 0L, "Instant must be initialized with the EPOCH value (0)");
	    Chronology chrono = instant.getChronology();
	    if (chrono == null) {
	        chrono = ISOChronology.getInstance();
	    }
	    
	    long instantMillis = instant.getMillis();
	    int defaultYear = chrono.year().get(instantMillis);
	    long instantLocal = instantMillis + chrono.getZone().getOffset(instantMillis);
	    // The formatter's own chronology and zone take precedence over the instant's, and the
	    // bucket resolves the parsed fields in that chronology.
	    chrono = (this.chrono != null ? this.chrono : chrono);
	    if (zone != null) {
	        chrono = chrono.withZone(zone);
	    }
	    DateTimeParserBucket bucket = new DateTimeParserBucket(instantLocal, chrono, locale, pivotYear, defaultYear);
	    int newPos = parser.parseInto(bucket, text, position);
	    // Passing true resets the saved fields before computing; the text only feeds Joda's error
	    // messages.
	    long millis = bucket.computeMillis(true, text);
	    instant.setMillis(millis);
	    
		// A parsed numeric offset such as +02:00 becomes a fixed-offset zone of 7200000 ms. A
		// named zone from the text is used only when no offset was parsed. Otherwise the
		// chronology keeps its prior zone.
		if (offsetParsed && bucket.getOffsetInteger() != null) {
			int parsedOffset = bucket.getOffsetInteger();
			DateTimeZone parsedZone = DateTimeZone.forOffsetMillis(parsedOffset);
			chrono = chrono.withZone(parsedZone);

		} else if (bucket.getZone() != null) {
			chrono = chrono.withZone(bucket.getZone());
		}

	    instant.setChronology(chrono);
	    // A zone set on the formatter overrides the parsed one again; setZone keeps the millis and
	    // only changes the zone the instant is shown in.
	    if (zone != null) {
	        instant.setZone(zone);
	    }
	    // Joda parsers return the complement of the failure position when parsing fails.
	    return newPos;
	}

	public DateTimeZone getZone() {
		return zone;
	}

	public DateTimeFormatterFix withZone(DateTimeZone zone) {
		// This is a reference comparison, so a distinct but equal zone object still builds a new
		// wrapper.
		if (this.zone == zone) {
			return this;
		}
		return new DateTimeFormatterFix(dateTimeFormatter.withZone(zone));
	}

	public DateTimeFormatterFix withLocale(Locale locale) {
		return new DateTimeFormatterFix(dateTimeFormatter.withLocale(locale));
	}
	
    @Override
    public String toString() {
        return dateTimeFormatter.toString();
    }

    @VisibleForTesting
    static String convertToJodaPattern(String pattern) {
    	if (pattern == null) {
    		return null;
    	}
        StringBuilder result = new StringBuilder();

        boolean quoted = false;
        final int length = pattern.length();
        for(int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if( c == '\''){
                if(!quoted){
                    quoted = true;
                } else {
                    // Inside quotes, a doubled quote is an escaped literal: both characters are
                    // emitted (one here, one below) and the second is skipped, so the quoted
                    // section stays open.
                    if (i < length - 1 && pattern.charAt(i + 1) == '\'') {
                        result.append(c);
                        i++;
                    } else {
                        quoted = false;
                    }
                }
            } else if(!quoted){
                // swap Joda-incompatible pattern characters
                if (c == 'Y') {
                	c = 'x';
                } else if (c == 'u') {
                	c = 'e';
                }
            }
            result.append(c);
        }
        return result.toString();
    }
}
