/*
 * Normalizes single CSV cell strings according to a CSVFormatConfig before they are stored. Each
 * parse method takes the raw text and its schema column and returns a normalized string: in HIVE
 * mode dates are rewritten as ISO-8601 UTC, booleans and doubles can be canonicalized, and Hive or
 * delimited arrays, maps and objects are reparsed through HiveBasicSerDeParser. Bad booleans and
 * doubles add a warning to the shared WarningsContext, tagged with the RecordContext, and yield
 * null, while bad dates and complex values yield an empty string.
 */
package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.hive.HiveBasicSerDeParser;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.warnings.RecordContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import org.apache.commons.lang.StringUtils;

public class CSVDeserializer {
	
	private static final DKULogger logger = DKULogger.getLogger(CSVDeserializer.class);
	
	private static final DateTimeParser[] hiveDateParsers = {
	    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
	    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").getParser(),
	    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").getParser(),
	};
    /**
     * Tries the three layouts in turn, so whole seconds, nine fraction digits, or a 'T' separator
     * with millis and offset are all accepted; text with no offset is read as UTC.
     */
    static public final DateTimeFormatter hiveDateParser = new DateTimeFormatterBuilder().append( null, hiveDateParsers ).toFormatter().withZone(DateTimeZone.UTC);
    
    private static final DateTimeParser[] hiveBareDateParsers = {
        DateTimeFormat.forPattern("yyyy-MM-dd").getParser()
    };
    static public final DateTimeFormatter hiveBareDateParser = new DateTimeFormatterBuilder().append( null, hiveBareDateParsers ).toFormatter().withZone(DateTimeZone.UTC);

    /**
     * Output printer for parseDate, fixed to UTC so every normalized value shares one zone.
     */
    public static final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
    
    private final CSVFormatConfig conf;
    private RecordContext rc;
	private final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
	private WarningsContext wc;

	public CSVDeserializer(CSVFormatConfig conf, WarningsContext wc, RecordContext rc) {
		this.conf = conf;
		this.wc = wc;
		this.rc = rc;
	}
	
	public String parseDate(String value, SchemaColumn col) {
		switch(conf.dateSerializationFormat) {
	    	case HIVE:
	    		String ret;
	    		// Blank input skips parsing and becomes an empty string.
	    		if (StringUtils.isBlank(value)) {
	    			ret = "";
	    		} else {
	        		try {
						ret = isoFormatter.print(hiveDateParser.parseDateTime(value));
					} catch (IllegalArgumentException e1) {
						ret = "";
					}
	    		}
				return ret;
			default:
				return value;
		}
	}

	public String parseBoolean(String value, SchemaColumn col) {
		if (conf.normalizeBooleans) {
			// Null here means the text matched no known boolean spelling.
			Boolean bool = booleanMeaning.parseNoFail(value);
			if (bool == null) {
				wc.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_BOOLEAN, StorageTypeVerifier.buildWarningMessage(value, col, wc, rc), logger);
				return null;
			} else {
				return bool.toString();
			}
		}
		else return value;
	}

	public String parseDouble(String value, SchemaColumn col) {
		// Null and empty cells pass through unchanged without a warning.
		if (conf.normalizeDoubles && StringUtils.isNotEmpty(value)) {
			Double dstr = DKUDoubles.tryParse(value);
			if (dstr == null) {
				wc.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_FLOAT, StorageTypeVerifier.buildWarningMessage(value, col, wc, rc), logger);
				return null;
			} else {
				// Double.toString gives one canonical spelling, so "1.50" is stored as "1.5".
				return dstr.toString();
			}
		}
		else return value;
	}

	public String parseComplex(String value, SchemaColumn col) {
		String ret;
		switch (conf.arrayMapFormat) {
		case json:
			return value;
		case hive:
			try {
				// Separators are indexed by nesting level, starting from the configured list; the
				// item and map key overrides replace levels 0 and 1.
				char[] separators = new char[conf.hiveSeparators.size()];
				for (int i = 0; i < conf.hiveSeparators.size(); i++) {
					separators[i] = Params.getAsChar(conf.hiveSeparators.get(i));
				}
				if (conf.arrayItemSeparator != null) {
					separators[0] = conf.getArrayItemSeparatorChar();
				}
				if (conf.mapKeySeparator != null) {
					separators[1] = conf.getMapKeySeparatorChar();
				}
				switch (col.getType()) {
				case OBJECT:
					// Parsing starts at level 0, and each nested level uses the next separator.
					ret = HiveBasicSerDeParser.parseStruct(value, col, separators, 0).toString();
					break;
				case ARRAY:
					ret = HiveBasicSerDeParser.parseArray(value, col, separators, 0).toString();
					break;
				case MAP:
					ret = HiveBasicSerDeParser.parseMap(value, col, separators, 0).toString();
					break;
				default:
					assert false;
					throw new Error("unreachable");
				}
			} catch (Exception e) {
				logger.warn("Invalid", e);
				ret = "";
			}
			return ret;
		case delimited:
			// Non-array columns raise an error here instead of being blanked.
			if (col.getType() != Type.ARRAY) {
				throw ErrorContext.iae("Only ARRAY type can be stored as 'delimited' format");
			}
			try {
				// Only one separator is supplied, so just the top level of the array is split.
				ret = HiveBasicSerDeParser.parseArray(value, col, new char[] {conf.getArrayItemSeparatorChar()}, 0).toString();
			} catch (Exception e) {
				logger.warn("Invalid", e);
				ret = "";
			}
			return ret;
		default:
			break;
		}
		// Reached only for a format value with no case above.
		throw new Error("unreachable");
	}
	
}
