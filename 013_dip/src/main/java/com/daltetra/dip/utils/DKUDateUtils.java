/*
 * Formats epoch milliseconds as ISO-like strings in UTC or in the JVM default zone using the
 * shaded Joda-Time library, parses ISO and SQL-style datetime strings through an ordered chain of
 * java.time and Joda parsers that returns null when none match, counts calendar days between
 * instants, and splits Joda or SimpleDateFormat patterns into typed parts. parsePattern picks one
 * of two scanners, each producing a FormatPattern whose adjacent literal parts are merged; callers
 * then query it with hasAll, hasAny or getPartTypes, or turn it into a lowercase regex with
 * toApproximateRegex. The static formatters are immutable, but ISO_LOCAL_PARSER fixes the default
 * zone once, when the class is initialized.
 */
package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.Days;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.DateFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class DKUDateUtils {
	/**
	 * Used for printing local timestamps and as the pattern of ISO_UTC_PARSER; the trailing Z is a
	 * numeric offset such as +0100, not a literal letter.
	 */
	public static final String ISO_FORMAT_LOCAL = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final String ISO_FORMAT_LOCAL_NO_TZ_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String ISO_FORMAT_UTC_MICROSECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
	/**
	 * Parsing requires a numeric offset in the text because of the Z in the pattern; parseMillis
	 * returns a long of epoch milliseconds, so the result carries only millisecond precision.
	 */
	private static final DateTimeFormatter ISO_UTC_MICROSECONDS_PARSER = DateTimeFormat.forPattern(ISO_FORMAT_UTC_MICROSECONDS).withZone(DateTimeZone.UTC);
	/**
	 * The pattern has no offset, so the fields are read in the JVM default zone as it stood when
	 * this class was initialized; a later change of the default zone does not affect this parser.
	 */
	private static final DateTimeFormatter ISO_LOCAL_PARSER = DateTimeFormat.forPattern(ISO_FORMAT_LOCAL_NO_TZ_MILLIS).withZone(DateTimeZone.getDefault());
	/**
	 * No zone is set, so the instant comes entirely from the numeric offset that the pattern
	 * requires in the input.
	 */
	private static final DateTimeFormatter ISO_UTC_PARSER = DateTimeFormat.forPattern(ISO_FORMAT_LOCAL);
    /**
     * Anchored: date, exactly one space, time, then an optional fraction of 1 to 9 digits; nothing
     * may follow.
     */
    private static final Pattern SQL_LOCAL_DATE_TIME_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?$");
    /**
     * Same as the local form, but an offset is required: Z, +HH:mm or +HHmm (or minus), optionally
     * preceded by one space. The two patterns never match the same string, because this one needs
     * the offset.
     */
    private static final Pattern SQL_OFFSET_DATE_TIME_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?(?: ?(?:Z|[+-]\\d{2}:\\d{2}|[+-]\\d{4}))$");
    
    /**
     * TEXT covers literals and any pattern letter that the scanners do not map to a field.
     */
    public static enum FormatPatternPartType {
    	ERA, CENTURY, YEAR, YEAROFERA, WEEKYEAR, MONTH, WEEK, DAY, DAYOFWEEK, DAYOFYEAR, HOUR, CLOCKHOUR, HALFDAY, HOUROFHALFDAY, CLOCKHOUROFHALFDAY, MINUTE, SECOND, MILLISECOND, TIMEZONE, TEXT
    }
    
    /**
     * One run of a pattern: either a field letter repeated length times or merged literal text.
     * Meaning of shortened depends on type: a two-letter year, a three-letter month, or a short
     * zone or weekday name.
     */
    public static class FormatPatternPart {
    	public final FormatPatternPartType type;
    	public final boolean numeric;
    	public final int length;
		public final String text;
		public final boolean shortened;
		
		/**
		 * Shorthand for a numeric, non-shortened part; text must be non-null since the other
		 * constructor reads its length.
		 */
		public FormatPatternPart(FormatPatternPartType type, String text) {
			this(type, true, false, text);
		}
		
		public FormatPatternPart(FormatPatternPartType type, boolean numeric, boolean shortened, String text) {
			this.type = type;
			this.numeric = numeric;
			this.shortened = shortened;
			this.length = text.length();
			this.text = text;
		}

		/**
		 * Mixes all five fields, matching the fields compared in equals, so equal parts hash
		 * alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + length;
			result = prime * result + (numeric ? 1231 : 1237);
			result = prime * result + (shortened ? 1231 : 1237);
			result = prime * result
					+ text.hashCode();
			result = prime * result + type.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FormatPatternPart other = (FormatPatternPart) obj;
			if (length != other.length)
				return false;
			if (numeric != other.numeric)
				return false;
			if (shortened != other.shortened)
				return false;
			if (!text.equals(other.text))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "{"+type+" l="+length+" n="+numeric+" s="+shortened+" "+text+"}";
		}
    }
    
    /**
     * Parts are kept in the order they appear in the pattern; the scanners add literal text only
     * as merged runs, so no two TEXT parts are adjacent in their output.
     */
    public static class FormatPattern extends ArrayList<FormatPatternPart> {
    	private static final long serialVersionUID = 1L;

		/**
		 * Builds an anchored regex from the parts in order. Literal text and locale names are
		 * emitted in lower case and the name classes use a-z, so an uppercase input only matches
		 * if the caller lowercases it or compiles with a case-insensitive flag. Ranges are loose:
		 * day 31 is accepted for every month and hour accepts 24.
		 */
		public String toApproximateRegex(Locale locale) {
            StringBuilder sb = new StringBuilder();
            // Regex metacharacters that get a backslash inside literal text; for example "."
            // becomes "\." while "/" or a space passes through unchanged.
            String toEscape = "(){}[]|?!+-*.\\^$";

            sb.append("^");
            for (FormatPatternPart part : this) {
            	switch(part.type) {
                	case TEXT:
                		// Literal text is lowercased with the default locale before escaping, one
                		// character at a time.
                		for (char c : part.text.toLowerCase().toCharArray()) {
                			if (toEscape.indexOf(c) >= 0) {
                				sb.append('\\');
                			}
                			sb.append(c);
                		}
                		break;
                	case ERA:
                		// Alternation of the locale's era names in lower case; the set drops
                		// duplicates.
                		Set<String> possible = Sets.newHashSet();
                        for (String s : DateFormatSymbols.getInstance(locale).getEras()) {
                        	possible.add(s.toLowerCase(locale));
                        }
                		sb.append("("+Joiner.on("|").join(possible)+")");
                		break;
                	case CENTURY:
                		sb.append("[0-9]{1,2}");
                		break;
                	case YEAROFERA:
                	case WEEKYEAR:
                	case YEAR:
                		// Two-letter runs require exactly two digits; any other length, including
                		// a single y, requires four, so "yyy" still expects four digits.
                		if (part.shortened) {
                			sb.append("[0-9]{2}");
                		} else {
                			sb.append("[0-9]{4}");
                		}
                		break;
                	case MONTH:
                		// M and MM accept 1 to 12 with an optional leading zero. Text months
                		// accept a locale short name as a prefix followed by letters, dots or
                		// dashes, so a full month name also matches its short form plus its
                		// remaining letters.
                		if (part.numeric) {
                			sb.append("((0?[1-9])|(1[012]))");
                		} else {
                			Set<String> possibleMonths = Sets.newHashSet();
                            for (String s : DateFormatSymbols.getInstance(locale).getShortMonths()) {
                            	// The month-name array can hold empty entries, which would
                            	// otherwise add an empty alternative that matches nothing at all.
                            	if (s.length() > 0) {
                            		possibleMonths.add(s.toLowerCase(locale));
                            	}
                            }
                			sb.append("("+Joiner.on("|").join(possibleMonths)+")[a-z.-]*");
                		}
                		break;
                	case DAY:
                		// Accepts 1 to 31, with an optional leading zero for 1 to 9.
                		sb.append("((0?[1-9])|([12][0-9])|(3[01]))");
                		break;
                	case DAYOFYEAR:
                		// Accepts 1 to 399 with up to two leading zeros: "7", "07", "007", "45",
                		// "045" and "366" all match.
                		sb.append("((0?0?[1-9])|(0?[1-9][0-9])|([123][0-9][0-9]))");
                		break;
                	case WEEK:
                		// Accepts week numbers 1 to 53, with an optional leading zero for 1 to 9.
                		sb.append("((0?[1-9])|([1-4][0-9])|(5[0-3]))");
                		break;
                	case DAYOFWEEK:
                		if (part.numeric) {
                			// A single digit 1 to 7; any text weekday is handled below by prefix
                			// matching, as for months.
                			sb.append("[1-7]");
                		} else {
                			Set<String> possibleDoW = Sets.newHashSet();
                            for (String s : DateFormatSymbols.getInstance(locale).getShortWeekdays()) {
                            	// As with months, empty weekday entries are skipped so they add no
                            	// empty alternative.
                            	if (s.length() > 0) {
                            		possibleDoW.add(s.toLowerCase(locale));
                            	}
                            }
                			sb.append("("+Joiner.on("|").join(possibleDoW)+")[a-z.-]*");
                		}
                		break;
                	case HALFDAY:
                		// Alternation of the locale's AM and PM markers in lower case.
                		Set<String> possibleAmPm = Sets.newHashSet();
                        for (String s : DateFormatSymbols.getInstance(locale).getAmPmStrings()) {
                        	possibleAmPm.add(s.toLowerCase(locale));
                        }
                		sb.append("("+Joiner.on("|").join(possibleAmPm)+")");
                		break;
                	case HOUR:
                	case CLOCKHOUR:
                		// Accepts 0 to 24, optionally zero-padded, for both H and k.
                		sb.append("((0?[0-9])|(1[0-9])|(2[0-4]))");
                		break;
                	case CLOCKHOUROFHALFDAY:
                	case HOUROFHALFDAY:
                		// Accepts 0 to 12, optionally zero-padded, for both h and K.
                		sb.append("((0?[0-9])|(1[012]))");
                		break;
                	case MINUTE:
                	case SECOND:
                		// Accepts 0 to 59, optionally zero-padded.
                		sb.append("((0?[0-9])|([1-5][0-9]))");
                		break;
                	case MILLISECOND:
                		// One to six digits whatever the number of S letters in the pattern.
                		sb.append("[0-9]{1,6}");
                		break;
                	case TIMEZONE:
                		// Either an optionally signed run of digits, dots and colons such as
                		// "+01:00", or a lowercase name made of letters, spaces, slashes, dots and
                		// dashes such as "utc".
                		sb.append("(((\\+|\\-)?[0-9.:]+)|([a-z /.\\-]+))");
                		break;
            	}
            }
            sb.append("$");
            return sb.toString();
    	}
    	
    	@Override
    	public String toString() {
    		List<String> chunks = Lists.newArrayList();
    		for (FormatPatternPart part : this) {
    			chunks.add(part.toString());
    		}
    		return "["+Joiner.on(",").join(chunks)+"]";
    	}

    	/**
    	 * True when every requested type occurs at least once; with no arguments it returns true,
    	 * since any set contains the empty set.
    	 */
    	public boolean hasAll(FormatPatternPartType... types) {
    		Set<FormatPatternPartType> expected = Sets.newHashSet(Arrays.asList(types));
    		Set<FormatPatternPartType> actual = Sets.newHashSet();
    		for (FormatPatternPart part : this) {
    			actual.add(part.type);
    		}
    		return actual.containsAll(expected);
    	}
    	
    	/**
    	 * True when at least one requested type occurs; with no arguments it returns false.
    	 */
    	public boolean hasAny(FormatPatternPartType... types) {
    		Set<FormatPatternPartType> expected = Sets.newHashSet(Arrays.asList(types));
    		Set<FormatPatternPartType> actual = Sets.newHashSet();
    		for (FormatPatternPart part : this) {
    			actual.add(part.type);
    		}
    		return !Sets.intersection(actual, expected).isEmpty();
    	}
    	
    	/**
    	 * Types in pattern order, keeping duplicates, for example [YEAR, MONTH, DAY] for
    	 * "yyyy-MM-dd".
    	 */
    	public List<FormatPatternPartType> getPartTypes() {
    		ArrayList<FormatPatternPartType> ret = Lists.newArrayList();
    		for (FormatPatternPart part : this) {
    			ret.add(part.type);
    		}
    		return ret;
    	}
    }
    
    /**
     * Both scanners return an empty FormatPattern for null or empty input and merge adjacent
     * literal parts before returning.
     */
    public static FormatPattern parsePattern(String pattern, boolean joda) {
    	return joda ? parseJodaPattern(pattern) : parseSimpleDateFormatPattern(pattern);
    }

	/**
	 * Walks the pattern once, turning each quoted section into TEXT and each run of one repeated
	 * character into one part typed by Joda's letter table, then merges adjacent TEXT parts. For
	 * example "HH 'h' mm" yields HOUR, TEXT " h ", MINUTE.
	 */
	static FormatPattern parseJodaPattern(String pattern) {

	    FormatPattern ret = new FormatPattern();
	    
	    if (pattern == null || pattern.length() == 0) {
	        return ret;
	    }
	    
	    int p = 0, l = pattern.length();

	    while (p < l) {

	        char c = pattern.charAt(p);

	        // Inside quotes, two quotes in a row stand for one literal quote; a single quote ends
	        // the section.
	        if (c == '\'') {

	            // quoted literal or empty string

	            p ++;
	            int st = p;
	        
	            // Keeps scanning while the character is not a quote, or is a quote immediately
	            // followed by another; such a pair is skipped as a unit so its second quote is not
	            // taken as the end.
	            while (p < l &&
	                  (pattern.charAt(p) != '\'' || 
	                  (p + 1 < l && pattern.charAt(p + 1) == '\''))) {
	                if (pattern.charAt(p) == '\'') {
	                    p += 2;
	                }
	                else {
	                    p ++;
	                }
	            }

	            int en;
	            
	            // An unterminated quote takes the rest of the pattern as literal text.
	            if (p >= l) {
	                en = l - 1; // missing terminal '. That's ok apparently
	            }
	            else {
	                // en stops at the last character before the closing quote, and p moves past
	                // that quote.
	                en = p - 1;
	                p ++;
	            }
	            
	            String quoted = pattern.substring(st, en + 1);
	            // Unescapes doubled quotes, so the quoted section o''clock yields "o'clock".
	            quoted = quoted.replace("''", "'");

	            // Two quotes outside a literal give an empty section: p stops at the second quote,
	            // so substring(st, st) is empty; it stands for one literal quote.
	            if (quoted.length() == 0) {
	            	quoted = "'";
	            }
	            
	            ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, quoted));
	            
	            continue;
	        }

	        int st = p;

	        // Groups the run of identical characters, so "yyyy" is one part of length 4; spaces
	        // and punctuation are grouped the same way.
	        while (p < l && pattern.charAt(p) == c) {
	        	p ++;
	        }

	        int en = p - 1;

	        String text = pattern.substring(st, en + 1);

	        switch (c) {
	        	case 'Y':
		        	// Here Y is year of era; shortened is true only for exactly two letters.
		        	ret.add(new FormatPatternPart(FormatPatternPartType.YEAROFERA, true, text.length() == 2, text));
		        	break;
	        	case 'x':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.WEEKYEAR, true, text.length() == 2, text));
	        		break;
	        	case 'y':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.YEAR, true, text.length() == 2, text));
	        		break;
	        	case 'M':
		        	// One or two letters mean a numeric month, exactly three a short name, four or
		        	// more a full name (neither numeric nor shortened).
		        	ret.add(new FormatPatternPart(FormatPatternPartType.MONTH, text.length() <= 2, text.length() == 3, text));
	        		break;
	        	case 'd':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAY, text));
	        		break;
	        	case 'h':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.CLOCKHOUROFHALFDAY, text));
	        		break;
	        	case 'H':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HOUR, text));
	        		break;
	        	case 'k':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.CLOCKHOUR, text));
	        		break;
	        	case 'K':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HOUROFHALFDAY, text));
	        		break;
	        	case 'm':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.MINUTE, text));
	        		break;
	        	case 's':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.SECOND, text));
	        		break;
	        	case 'S':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.MILLISECOND, text));
	        		break;
	        	case 'Z':
		        	// Z is a numeric offset, whereas z is a zone name that counts as shortened
		        	// below four letters.
		        	ret.add(new FormatPatternPart(FormatPatternPartType.TIMEZONE, true, false, text));
	        		break;
	        	case 'z':
		        	ret.add(new FormatPatternPart(FormatPatternPartType.TIMEZONE, false, text.length() < 4, text));
	        		break;
	        	case 'a':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HALFDAY, false, false, text));
	        		break;
	        	case 'w':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.WEEK, text));
	        		break;
	        	// Becoming TEXT, these letters are merged with neighbouring literals and the regex
	        	// then expects the letters themselves.
	        	case 'W':
	        		// Week in month, not managed
	        		ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, text));
	        		break;
	        	case 'D':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFYEAR, text));
	        		break;
	        	// e is the numeric weekday in Joda, while E below is the weekday name, short below
	        	// four letters.
	        	case 'e':
	        		// Numeric day of week
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFWEEK, text));
	        		break;
	        	case 'E':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFWEEK, false, text.length() < 4, text));
	        		break;
	        	case 'G':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.ERA, false, false, text));
	        		break;
	        	// C is the century, which the regex matches as one or two digits.
	        	case 'C':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.CENTURY, text));
	        		break;
	        	
	        	// Any other run, whether punctuation, whitespace or an unlisted letter, is kept as
	        	// literal text.
	        	default:
	        		ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, text));
	        		break;
	        }
	    }
	    
	    // Clean it up to merge successive text

	    FormatPattern clean = new FormatPattern();

	    // Buffer for consecutive TEXT parts; it is flushed as a single part before each non-text
	    // part, so " ", "h", " " become " h ".
	    StringBuilder currentText = new StringBuilder();

	    for (FormatPatternPart part : ret) {

    		if (part.type == FormatPatternPartType.TEXT) {
	    	    currentText.append(part.text);
	    	    continue;
	    	}

	    	if (currentText.length() > 0) {
	    	    clean.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, currentText.toString()));
	    	    currentText.delete(0, currentText.length());
	    	}

	    	clean.add(part);
	    }

	    // Flushes literal text that ends the pattern, which the loop would otherwise drop.
	    if (currentText.length() > 0) {
    		clean.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, currentText.toString()));
	    }

	    return clean;
	}
	
	/**
	 * Same scanning, quoting and merging as parseJodaPattern, but with SimpleDateFormat letters: Y
	 * is week year, F is read as a weekday, and x, e and C are unmapped, so they become literal
	 * text.
	 */
	static FormatPattern parseSimpleDateFormatPattern(String pattern) {

	    FormatPattern ret = new FormatPattern();
	    
	    if (pattern == null || pattern.length() == 0) {
	        return ret;
	    }
	    
	    int p = 0, l = pattern.length();

	    while (p < l) {

	        char c = pattern.charAt(p);

	        if (c == '\'') {

	            // quoted literal or empty string

	            p ++;
	            int st = p;
	        
	            while (p < l &&
	                  (pattern.charAt(p) != '\'' || 
	                  (p + 1 < l && pattern.charAt(p + 1) == '\''))) {
	                if (pattern.charAt(p) == '\'') {
	                    p += 2;
	                }
	                else {
	                    p ++;
	                }
	            }

	            int en;
	            
	            if (p >= l) {
	                en = l - 1; // missing terminal '. That's ok apparently
	            }
	            else {
	                en = p - 1;
	                p ++;
	            }
	            
	            String quoted = pattern.substring(st, en + 1);
	            quoted = quoted.replace("''", "'");

	            if (quoted.length() == 0) {
	            	quoted = "'";
	            }
	            
	            ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, quoted));
	            
	            continue;
	        }

	        int st = p;

	        while (p < l && pattern.charAt(p) == c) {
	        	p ++;
	        }

	        int en = p - 1;

	        String text = pattern.substring(st, en + 1);

	        switch (c) {
	        	case 'Y':
	        		// Unlike the Joda table, Y here is the week-based year.
	        		ret.add(new FormatPatternPart(FormatPatternPartType.WEEKYEAR, true, text.length() == 2, text));
	        		break;
	        	case 'y':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.YEAR, true, text.length() == 2, text));
	        		break;
	        	case 'M':
		        	ret.add(new FormatPatternPart(FormatPatternPartType.MONTH, text.length() <= 2, text.length() == 3, text));
	        		break;
	        	case 'd':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAY, text));
	        		break;
	        	case 'h':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.CLOCKHOUROFHALFDAY, text));
	        		break;
	        	case 'H':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HOUR, text));
	        		break;
	        	case 'k':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.CLOCKHOUR, text));
	        		break;
	        	case 'K':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HOUROFHALFDAY, text));
	        		break;
	        	case 'm':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.MINUTE, text));
	        		break;
	        	case 's':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.SECOND, text));
	        		break;
	        	case 'S':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.MILLISECOND, text));
	        		break;
	        	case 'Z':
		        	ret.add(new FormatPatternPart(FormatPatternPartType.TIMEZONE, true, false, text));
	        		break;
	        	case 'z':
		        	ret.add(new FormatPatternPart(FormatPatternPartType.TIMEZONE, false, text.length() < 4, text));
	        		break;
	        	case 'a':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.HALFDAY, false, false, text));
	        		break;
	        	case 'w':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.WEEK, text));
	        		break;
	        	case 'W':
	        		// Week in month, not managed
	        		ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, text));
	        		break;
	        	case 'D':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFYEAR, text));
	        		break;
	        	// F is typed as a numeric weekday, so the regex accepts a single digit 1 to 7 for
	        	// it.
	        	case 'F':
	        		// Day of week in month, not managed
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFWEEK, text));
	        		break;
	        	case 'E':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.DAYOFWEEK, false, text.length() < 4, text));
	        		break;
	        	case 'G':
	        		ret.add(new FormatPatternPart(FormatPatternPartType.ERA, false, false, text));
	        		break;
	        	
	        	default:
	        		ret.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, text));
	        		break;
	        }
	    }
	    
	    // Clean it up to merge successive text

	    FormatPattern clean = new FormatPattern();

	    StringBuilder currentText = new StringBuilder();

	    for (FormatPatternPart part : ret) {

    		if (part.type == FormatPatternPartType.TEXT) {
	    	    currentText.append(part.text);
	    	    continue;
	    	}

	    	if (currentText.length() > 0) {
	    	    clean.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, currentText.toString()));
	    	    currentText.delete(0, currentText.length());
	    	}

	    	clean.add(part);
	    }

	    if (currentText.length() > 0) {
    		clean.add(new FormatPatternPart(FormatPatternPartType.TEXT, false, false, currentText.toString()));
	    }

	    return clean;
	}

	/**
	 * Builds a new formatter on each call that parses either yyyy-MM-dd or yyyy/MM/dd with a
	 * four-digit year and two-digit month and day. It is assembled from parsers only, so it has no
	 * printer and can parse but not print.
	 */
	public static DateTimeFormatter ymdDashOrSlash() {
		DateTimeParser ymdDash = new DateTimeFormatterBuilder()
				.appendYear(4,4).appendLiteral('-').appendMonthOfYear(2).appendLiteral('-').appendDayOfMonth(2).toParser();
		DateTimeParser ymdSlash = new DateTimeFormatterBuilder()
				.appendYear(4,4).appendLiteral('/').appendMonthOfYear(2).appendLiteral('/').appendDayOfMonth(2).toParser();
		DateTimeParser ymdDashOrSlash = new DateTimeFormatterBuilder()
				.append(null, new DateTimeParser[]{ymdDash, ymdSlash}).toParser();
		
		return new DateTimeFormatterBuilder().append(ymdDashOrSlash).toFormatter();
	}
	
	/**
	 * Exact string comparison against two spellings, one ending in an offset letter Z and one
	 * ending in a quoted literal Z; any other equivalent spelling returns false.
	 */
	public static boolean isISO8601FormatString(String format) {
	    return "yyyy-MM-dd'T'HH:mm:ss.SSSZ".equals(format) || "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".equals(format);
	}
	
	public static String isoFormatUTC(long ts) {
		// The Joda formatter prints date, time and milliseconds without a zone, so the UTC marker
		// Z is appended by hand, giving the shape yyyy-MM-ddTHH:mm:ss.SSSZ.
		return ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print(ts) + "Z";
	}
	
	public static String formatUTC(long ts, String format) {
		// The pattern is compiled on every call; an invalid pattern makes Joda throw
		// IllegalArgumentException.
		return DateTimeFormat.forPattern(format).withZone(DateTimeZone.UTC).print(ts);
	}
	
	public static String isoFormatUTCNow() {
		return isoFormatUTC(System.currentTimeMillis());
	}
	
	/**
	 * Throws IllegalArgumentException when the text does not fit the pattern;
	 * parseIsoDateTimeToInstantOrNull and parseIsoDateTimeToEpochMillisOrNull catch that to try
	 * their next format.
	 */
	public static long parseISOUTCWithMicroseconds(String in){
		return ISO_UTC_MICROSECONDS_PARSER.parseMillis(in);
	}
	
	/**
	 * Input has no offset and is read in the default zone captured at class initialization, not
	 * the current one.
	 */
	public static long parseISOLocal(String in){
	    return ISO_LOCAL_PARSER.parseMillis(in);
	}
	
	/**
	 * Requires a numeric offset such as +0100 in the text; the resulting instant follows that
	 * offset.
	 */
	public static long parseISOUTC(String in){
	    return ISO_UTC_PARSER.parseMillis(in);
	}
	
    
    public static String isoFormatLocal(long ts) {
        // Looks up the default zone on each call, unlike ISO_LOCAL_PARSER, and prints its numeric
        // offset after the milliseconds.
        return DateTimeFormat.forPattern(ISO_FORMAT_LOCAL).withZone(DateTimeZone.getDefault()).print(ts);
    }
    
    public static String isoFormatFileFriendlyLocal(long ts) {
        // Only digits and dashes remain, with no offset, so the output can serve as part of a file
        // name.
        return DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss-SSS").withZone(DateTimeZone.getDefault()).print(ts);
    }

    public static String isoFormatLocalNow() {
        return isoFormatLocal(System.currentTimeMillis());
    }
    
    public static String isoFormatFileFriendlyLocalNow() {
        return isoFormatFileFriendlyLocal(System.currentTimeMillis());
    }

    /** Takes a date written by {@link #isoFormatLocal} and writes it as {@link #isoFormatFileFriendlyLocal} does */
    public static String isoLocalToFileFriendlyLocal(String isoLocal) {
        // The parse honours the offset written in the string; the value is then reprinted in the
        // current default zone, so if the string came from another zone the wall-clock fields
        // shift. Bad input throws IllegalArgumentException.
        return isoFormatFileFriendlyLocal(DateTimeFormat.forPattern(ISO_FORMAT_LOCAL).parseMillis(isoLocal));
    }
    
    /**
     * Parses the handled SQL datetime patterns and returns null if datetime isn't parsable.
     *
     * <p>Note : supported SQL datetimes are {@code yyyy-MM-dd HH:mm:ss[.fraction]}, optionally followed by
     * an offset ({@code Z}, {@code +HH:mm} or {@code +HHmm}).</p>
     *
     * @param rawValue the value to be parsed
     * @param timeZone the geographical region in which to interpret date/time values
     * @return the SQL datetime as an Instant
     */
    @Nullable
    public static Instant parseSqlDateTimeToInstantOrNull(@Nullable String rawValue, ZoneId timeZone) {
        if (rawValue == null) {
            return null;
        }
        // Surrounding whitespace is ignored, and a blank value counts as unparsable.
        String value = rawValue.trim();
        if (value.isEmpty()) {
            return null;
        }
        String normalized = null;
        if (SQL_LOCAL_DATE_TIME_PATTERN.matcher(value).matches()) {
            // The first space is the one between date and time; replacing it with T gives ISO
            // local form, which the ISO chain then reads in timeZone.
            normalized = value.replaceFirst(" ", "T");
        } else if (SQL_OFFSET_DATE_TIME_PATTERN.matcher(value).matches()) {
            normalized = value.replaceFirst(" ", "T");
            // The lookahead removes only a space directly before a trailing offset; the date-time
            // space is already gone, so it cannot be hit.
            normalized = normalized.replaceFirst(" (?=(Z|[+-]\\d{2}:\\d{2}|[+-]\\d{4})$)", "");
            // Only a four-digit offset at the end matches: "+0130" becomes "+01:30", while
            // "+01:30" and "Z" are unchanged. For example "dddd-dd-dd 10:20:30 +0130" ends as
            // "dddd-dd-ddT10:20:30+01:30".
            normalized = normalized.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2"); // add offset separator
        }
        if (normalized == null) {
            return null;
        }
        return parseIsoDateTimeToInstantOrNull(normalized, timeZone);
    }
    
    /**
     * Parses the handled ISO datetime patterns and returns null if datetime isn't parsable.
     *
     * <p>Note : supported ISO date formats are {@link java.time.format.DateTimeFormatter#ISO_OFFSET_DATE_TIME},
     * {@link java.time.format.DateTimeFormatter#ISO_INSTANT}, {@link java.time.format.DateTimeFormatter#ISO_ZONED_DATE_TIME}
     * and {@link java.time.format.DateTimeFormatter#ISO_LOCAL_DATE_TIME}, then {@code yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ},
     * {@code yyyy-MM-dd'T'HH:mm:ss.SSS} and {@code yyyy-MM-dd'T'HH:mm:ss.SSSZ}.</p>
     *
     * @param rawValue the value to be parsed
     * @param timeZone the geographical region in which to interpret date/time values
     * @return the ISO date as an Instant
     */
    @Nullable
    public static Instant parseIsoDateTimeToInstantOrNull(@Nullable String rawValue, ZoneId timeZone) {
        if (rawValue == null) {
            return null;
        }
        String value = rawValue.trim();
        if (value.isEmpty()) {
            return null;
        }
        // Tried in order: offset form, ISO instant, zoned form with optional bracketed region,
        // then local form placed in timeZone; each failure falls through to the next step.
        try {
            return OffsetDateTime.from(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(value)).toInstant();
        } catch (DateTimeParseException e1) {
            // continue
        }
        try {
            return Instant.from(java.time.format.DateTimeFormatter.ISO_INSTANT.parse(value));
        } catch (DateTimeParseException e2) {
            // continue
        }
        try {
            return ZonedDateTime.from(java.time.format.DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(value)).toInstant();
        } catch (DateTimeParseException e3) {
            // continue
        }
        // Only this java.time step uses timeZone; values that carry an offset or zone ignore it.
        try {
            return LocalDateTime.from(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(value)).atZone(timeZone).toInstant();
        } catch (DateTimeParseException e4) {
            // continue
        }

        // Joda fallbacks catch IllegalArgumentException, which parseMillis throws on mismatch. The
        // local fallback uses the default zone captured at class initialization, not timeZone.
        try {
            return Instant.ofEpochMilli(parseISOUTCWithMicroseconds(value));
        } catch (IllegalArgumentException e5) {
            // continue
        }
        try {
            return Instant.ofEpochMilli(parseISOLocal(value));
        } catch (IllegalArgumentException e6) {
            // continue
        }
        try {
            return Instant.ofEpochMilli(parseISOUTC(value));
        } catch (IllegalArgumentException e7) {
            // not parsable
        }
        // Reached only when all seven parsers reject the value.
        return null;
    }
    
    /**
     * Parses the handled ISO datetime patterns and returns null if datetime isn't parsable.
     *
     * <p>Note : supported ISO date formats are {@code yyyy-MM-dd'T'HH:mm:ss.SSSZ} (see {@link #ISO_FORMAT_LOCAL}),
     * {@code yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ} (see {@link #ISO_FORMAT_UTC_MICROSECONDS}),
     * {@code yyyy-MM-dd'T'HH:mm:ss.SSS} (see {@link #ISO_FORMAT_LOCAL_NO_TZ_MILLIS}) and those from
     * {@link java.time.format.DateTimeFormatter}.</p>
     *
     * @param rawValue the value to be parsed
     * @param timeZone the geographical region in which to interpret date/time values
     * @return the ISO date as milliseconds since the epoch
     */
    @Nullable
    public static Long parseIsoDateTimeToEpochMillisOrNull(@Nullable String rawValue, ZoneId timeZone) {
        if (rawValue == null) {
            return null;
        }
        String value = rawValue.trim();
        if (value.isEmpty()) {
            return null;
        }
        try {
            OffsetDateTime parsed = OffsetDateTime.from(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(value));
            // Whole seconds times 1000 plus nanoseconds truncated to milliseconds: a nano field of
            // 123456789 adds 123. Nanoseconds are never negative, so this also holds before the
            // epoch.
            return parsed.toEpochSecond() * 1000 + (parsed.getNano() / 1000000);
        } catch (DateTimeParseException e1) {
            // continue
        }
        try {
            // Same order as parseIsoDateTimeToInstantOrNull, so both methods accept the same
            // strings; here each success is converted to epoch milliseconds.
            return Instant.from(java.time.format.DateTimeFormatter.ISO_INSTANT.parse(value)).toEpochMilli();
        } catch (DateTimeParseException e2) {
            // continue
        }
        try {
            ZonedDateTime parsed = ZonedDateTime.from(java.time.format.DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(value));
            return parsed.toEpochSecond() * 1000 + (parsed.getNano() / 1000000);
        } catch (DateTimeParseException e3) {
            // continue
        }
        try {
            return LocalDateTime.from(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(value)).atZone(timeZone).toInstant().toEpochMilli();
        } catch (DateTimeParseException e4) {
            // continue
        }

        try {
            return parseISOUTCWithMicroseconds(value);
        } catch (IllegalArgumentException e5) {
            // continue
        }
        try {
            return parseISOLocal(value);
        } catch (IllegalArgumentException e6) {
            // continue
        }
        // The last fallback needs a numeric offset in the text; when it also fails the method
        // returns null rather than throwing.
        try {
            return parseISOUTC(value);
        } catch (IllegalArgumentException e7) {
            // not parsable
        }
        return null;
    }
    
    public static int daysBetweenUTC(long start, long end) {
    	// Counts calendar-day boundaries, not elapsed time: 23:00 UTC to 01:00 UTC the next day
    	// gives 1, though only two hours pass. The result is negative when end precedes start.
    	return daysBetween(start, end, DateTimeZone.UTC);
    }
    
    public static int daysBetweenLocal(long start, long end) {
    	// Uses the default zone as it stands at each call.
    	return daysBetween(start, end, DateTimeZone.getDefault());
    }
    
    public static int daysBetween(long start, long end, DateTimeZone tz) {
       // Each instant becomes a date in tz with the time of day dropped, and Days.daysBetween
       // counts the whole days between those dates.
       return Days.daysBetween(new LocalDate(start, tz), new LocalDate(end, tz)).getDays();
    }
    
	/**
	 * Null passes through; otherwise prints in UTC with a trailing Z and zero, three, six or nine
	 * fraction digits as the value needs.
	 */
	@Nullable
	public static String toIsoInstant(@Nullable Instant instant) {
		return instant == null ? null : java.time.format.DateTimeFormatter.ISO_INSTANT.format(instant);
	}
}
