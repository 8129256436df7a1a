package com.daltetra.gh.core.utils;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ValidatorUtils {

    /**
     * Throws a ValidationException when condition is false. The message is a String.format
     * pattern when args are given, and is used as is otherwise.
     */
    public static void validateThat(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new ValidationException(args.length == 0 ? message : String.format(message, args));
        }
    }

    /**
     * Throws a ValidationException when value is not an ISO date-time with an offset, such as
     * "2024-01-31T10:15:30+01:00".
     */
    public static void validateIsIsoOffsetDateTime(String value, String message, Object... args) {
        boolean valid = value != null;
        if (valid) {
            try {
                OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (DateTimeParseException e) {
                valid = false;
            }
        }
        validateThat(valid, message, args);
    }
}
