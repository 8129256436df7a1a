/*
 * Rewrites output values of boolean and date-like column types into one canonical string form, so
 * equal values print identically in the joined output. A value that cannot be parsed, is null or
 * blank, or has another type is returned unchanged.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;

final class HashJoinValueCanonicalizer {
    /**
     * Shared parser instances are reused by every call rather than being created per value.
     */
    private static final com.daltetra.dip.shaker.types.Boolean BOOLEAN_TYPE = new com.daltetra.dip.shaker.types.Boolean();
    private static final Date DATE_TYPE = new Date();
    private static final DatetimeNoTz DATE_TIME_TYPE = new DatetimeNoTz();
    private static final DateOnly DATE_ONLY_TYPE = new DateOnly();

    private HashJoinValueCanonicalizer() {
    }

    static String canonicalize(Type type, String value) {
        if (type == null || value == null || value.isBlank()) {
            return value;
        }
        return switch (type) {
            case BOOLEAN -> canonicalizeBooleanValue(value);
            case DATE -> canonicalizeDateValue(value);
            case DATETIMENOTZ -> canonicalizeDatetimeNoTzValue(value);
            case DATEONLY -> canonicalizeDateOnlyValue(value);
            default -> value;
        };
    }

    private static String canonicalizeBooleanValue(String value) {
        // parseNoFail gives null when the text is not a boolean, and the original text is then
        // kept.
        java.lang.Boolean parsed = BOOLEAN_TYPE.parseNoFail(value);
        return parsed == null ? value : parsed.toString();
    }

    private static String canonicalizeDateValue(String value) {
        // Long.MAX_VALUE is the not-parsed result, and the input is then kept; a parsed date is
        // printed with the canonical formatter plus a trailing Z.
        long timestamp = DATE_TYPE.msSinceEpoch(value);
        return timestamp == Long.MAX_VALUE ? value : Date.CANONICAL_FORMATTER.print(timestamp) + "Z";
    }

    private static String canonicalizeDatetimeNoTzValue(String value) {
        long timestamp = DATE_TIME_TYPE.msSinceEpoch(value);
        return timestamp == Long.MAX_VALUE ? value : DatetimeNoTz.CANONICAL_FORMATTER.print(timestamp);
    }

    private static String canonicalizeDateOnlyValue(String value) {
        long timestamp = DATE_ONLY_TYPE.msSinceEpoch(value);
        // Prints through the datetime-without-timezone formatter and keeps only its first ten
        // characters.
        return timestamp == Long.MAX_VALUE ? value : DatetimeNoTz.CANONICAL_FORMATTER.print(timestamp).substring(0, 10);
    }
}
