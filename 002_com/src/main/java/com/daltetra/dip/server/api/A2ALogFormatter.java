/*
 * Turns any value into a single-line log string: String.valueOf maps null to "null", each ISO
 * control character such as a newline becomes an underscore, and only the first 256 characters are
 * kept.
 */
package com.daltetra.dip.server.api;

import org.jspecify.annotations.Nullable;

final class A2ALogFormatter {

    private static final int MAX_LOGGED_REQUEST_FIELD_LENGTH = 256;

    private A2ALogFormatter() {
    }

    static String logRequestField(@Nullable Object value) {
        String string = String.valueOf(value);
        int end = Math.min(string.length(), MAX_LOGGED_REQUEST_FIELD_LENGTH);
        StringBuilder escaped = new StringBuilder(end);
        for (int i = 0; i < end; i++) {
            char c = string.charAt(i);
            if (Character.isISOControl(c)) {
                escaped.append('_');
            } else {
                escaped.append(c);
            }
        }
        // Compares the original length, so a value of exactly 256 characters gets no suffix.
        if (string.length() > MAX_LOGGED_REQUEST_FIELD_LENGTH) {
            escaped.append("... (truncated)");
        }
        return escaped.toString();
    }
}
