/*
 * Turns Bean Validation violations, Jackson parse failures and exception chains into short
 * messages for tool callers. Violation messages are prefixed with their property path unless the
 * path is blank, ends with one of a set of flag-like suffixes, or already starts the message.
 * Parse errors that target an ArrayNode or ObjectNode get a dedicated message, and all others fall
 * back to the message with its causes.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.utils.ExceptionUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.validation.ConstraintViolation;

import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class CobuildValidationErrorFormatter {
    private CobuildValidationErrorFormatter() {
    }

    public static String formatViolationMessage(ConstraintViolation<?> violation) {
        final String path = violation.getPropertyPath() != null ? violation.getPropertyPath().toString() : "";
        final String message = violation.getMessage();
        if (path == null || path.isBlank()) {
            return message;
        }
        // Example: path name with message must not be blank gives name: must not be blank. A path
        // ending in Present returns just the message.
        if (path.endsWith("Present") || path.endsWith("Valid") || path.endsWith("Provided") || path.endsWith("Set") || message.startsWith(path)) {
            return message;
        }
        return path + ": " + message;
    }

    public static String formatParseError(JsonProcessingException e) {
        if (e instanceof MismatchedInputException mismatchedInputException) {
            final String jsonNodeConstraintMessage = formatJsonNodeConstraintMismatch(mismatchedInputException);
            if (jsonNodeConstraintMessage != null) {
                return jsonNodeConstraintMessage;
            }
        }
        return ExceptionUtils.getMessageWithCauses(e);
    }

    public static String firstMeaningfulMessage(Throwable throwable) {
        Throwable current = throwable;
        // This walks down the causes while the next cause has a non-blank message, so the deepest
        // such message is used. If none qualifies and the top message is blank, the outer
        // exception's simple class name is returned.
        while (current.getCause() != null && current.getCause().getMessage() != null && !current.getCause().getMessage().isBlank()) {
            current = current.getCause();
        }

        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return message;
    }

    private static @Nullable String formatJsonNodeConstraintMismatch(MismatchedInputException exception) {
        final Class<?> targetType = exception.getTargetType();
        if (targetType == null) {
            return null;
        }

        final String expectedType;
        if (ArrayNode.class.isAssignableFrom(targetType)) {
            expectedType = "JSON array";
        } else if (ObjectNode.class.isAssignableFrom(targetType)) {
            expectedType = "JSON object";
        } else {
            // Other target types return null, so formatParseError falls back to the generic
            // message.
            return null;
        }

        // Only named fields form the path, so array indices are dropped. For example, fields
        // steps, index 2 and config give steps.config: must be a JSON object.
        final String path = exception.getPath().stream()
            .map(JsonMappingException.Reference::getFieldName)
            .filter(fieldName -> fieldName != null && !fieldName.isBlank())
            .collect(Collectors.joining("."));
        if (path.isBlank()) {
            return "must be a " + expectedType;
        }
        return path + ": must be a " + expectedType;
    }
}
