package com.daltetra.dip.util;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads the expiry dates written in licenses.
 */
public class ExpireUtils {
    /**
     * Parses a date written as yyyyMMdd or yyyy-MM-dd into the start of that day, UTC.
     *
     * @throws DateTimeParseException when the text is neither
     */
    public static Date parseStrAsExpires(String str) {
        String s = str.trim();
        DateTimeFormatter format = s.contains("-") ? DateTimeFormatter.ISO_LOCAL_DATE : DateTimeFormatter.BASIC_ISO_DATE;
        return Date.from(LocalDate.parse(s, format).atStartOfDay(ZoneOffset.UTC).toInstant());
    }
}
