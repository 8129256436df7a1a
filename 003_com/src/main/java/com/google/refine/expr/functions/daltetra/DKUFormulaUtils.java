package com.google.refine.expr.functions.daltetra;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Conversions shared by the formula functions and the processors: values to lists, numbers and
 * strings to dates.
 */
public class DKUFormulaUtils {

    /** A time zone at the end of an ISO text: Z, +hh, +hh:mm or +hhmm. */
    private static final Pattern ZONE_SUFFIX = Pattern.compile(".*[T ]\\d{2}.*(Z|[+-]\\d{2}(:?\\d{2})?)$");
    /** A date followed by a time. */
    private static final Pattern HAS_TIME = Pattern.compile("^[^T ]+[T ]\\d{2}.*");

    private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    private static final DateTimeFormatter ISO_LOCAL_PARSER = ISODateTimeFormat.localDateOptionalTimeParser();

    /**
     * An array, a collection, a JSON array or a JSON text of an array as a list. Any other value
     * is a list of one element.
     */
    public static List<?> asList(Object v) {
        if (v == null) {
            return new ArrayList<>();
        } else if (v instanceof List) {
            return (List<?>) v;
        } else if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        } else if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        } else if (v.getClass().isArray()) {
            List<Object> ret = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                ret.add(Array.get(v, i));
            }
            return ret;
        } else if (v instanceof JSONArray) {
            return ((JSONArray) v).toList();
        } else if (v instanceof JsonArray) {
            List<Object> ret = new ArrayList<>();
            for (JsonElement e : (JsonArray) v) {
                ret.add(e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e);
            }
            return ret;
        } else if (v instanceof String && ((String) v).trim().startsWith("[")) {
            return new JSONArray((String) v).toList();
        }
        return new ArrayList<>(Arrays.asList(v));
    }

    private static long toMillis(double value, boolean inMillis) {
        return inMillis ? (long) value : (long) (value * 1000);
    }

    /**
     * A stored date (epoch milliseconds, or seconds when inMillis is false) as a date in the given
     * zone, UTC when none.
     */
    public static DateTime asDate(double value, boolean inMillis, DateTimeZone zone) {
        return new DateTime(toMillis(value, inMillis), zone == null ? DateTimeZone.UTC : zone);
    }

    public static LocalDate asDateOnly(double value, boolean inMillis, DateTimeZone zone) {
        return new LocalDate(toMillis(value, inMillis), zone == null ? DateTimeZone.UTC : zone);
    }

    public static LocalDateTime asDatetimeNoTz(double value, boolean inMillis, DateTimeZone zone) {
        return new LocalDateTime(toMillis(value, inMillis), zone == null ? DateTimeZone.UTC : zone);
    }

    /**
     * An ISO-8601 text as a date. A text without zone is read in UTC. Null when it does not
     * parse.
     */
    public DateTime asDate(String value, Properties bindings) {
        try {
            return asDate(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * An ISO-8601 text as a date, read in UTC when it has no zone. Throws IllegalArgumentException
     * when it does not parse.
     */
    public DateTime asDate(String value) {
        String s = value.trim();
        if (ZONE_SUFFIX.matcher(s).matches()) {
            return ISO_PARSER.parseDateTime(s.replace(' ', 'T'));
        }
        return ISO_LOCAL_PARSER.parseLocalDateTime(s.replace(' ', 'T')).toDateTime(DateTimeZone.UTC);
    }

    /**
     * An ISO-8601 text as the temporal type it denotes: a DateTime (keeping its zone) when it has
     * a zone, a LocalDateTime when it has a time and no zone, a LocalDate when it is only a date.
     * Throws IllegalArgumentException when it does not parse.
     */
    public Object asTemporal(String value) {
        String s = value.trim();
        if (ZONE_SUFFIX.matcher(s).matches()) {
            return ISO_PARSER.parseDateTime(s.replace(' ', 'T'));
        } else if (HAS_TIME.matcher(s).matches()) {
            return ISO_LOCAL_PARSER.parseLocalDateTime(s.replace(' ', 'T'));
        }
        return ISO_LOCAL_PARSER.parseLocalDate(s);
    }
}
