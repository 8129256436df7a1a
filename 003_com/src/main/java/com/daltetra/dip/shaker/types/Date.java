/*
 * Recognises date-times in two shapes, ISO 8601 with a zone or offset and RFC 822 style with an
 * English weekday, and turns them into milliseconds since the epoch. msSinceEpoch does all the
 * parsing; detects, longValue and doubleValue each call it, and Long.MAX_VALUE from it means no
 * date was found.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Date extends AbstractLongMeaning {
	public Date() {
		// Strict parsing rejects out-of-range fields such as day 32 instead of rolling them into
		// the next month.
		rfc822Format.setLenient(false);
	}
	
	@Override
	public String getMeaningId() {
		 return "Date";
	}

	/** The form written for dates, in UTC and without the trailing "Z" that callers append. */
	public static final DateTimeFormatter CANONICAL_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZoneUTC();
	
	private final static FastSafePatternMatcher ISO_MATCHER = new FastSafePatternMatcher("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.*(Z|[+-]).*");
	DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeParser();
	private final static FastSafePatternMatcher RFC822_MATCHER = new FastSafePatternMatcher("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
	SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	public long msSinceEpoch(String v) {
		if(v == null || v.isEmpty()) return Long.MAX_VALUE;
		// Cheap length and leading-digit checks run before the regex, which also demands a Z or an
		// offset sign after the seconds.
		if(v.length() >= 18 && v.length() <= 50 && Character.isDigit(v.charAt(0)) && ISO_MATCHER.matches(v)) {
			try {
				return isoFormatter.parseMillis(v);
			} catch(Exception e) {
				return Long.MAX_VALUE;
			}
		}
		// The weekday test uses find, not matches, so the abbreviation may sit anywhere in the
		// text.
		if(v.length() >= 15 && v.length() <= 50
				&& Character.isUpperCase(v.charAt(0))
				&& RFC822_MATCHER.find(v)) {
			try {
				return rfc822Format.parse(v).getTime();
			} catch(Exception e) {
				return Long.MAX_VALUE;
			}
		}
		return Long.MAX_VALUE;
	}

	@Override
	public double detects(String val) {
		return msSinceEpoch(val) == Long.MAX_VALUE ? 0 : 0.9;
	}

	@Override
	public long longValue(String v) {
		return msSinceEpoch(v);
	}
	
	@Override
	public double doubleValue(String v) {
		long lv = longValue(v);
		if(lv == Long.MAX_VALUE) {
			return Double.NaN;
		} else {
			return lv;
		}
	}
}
