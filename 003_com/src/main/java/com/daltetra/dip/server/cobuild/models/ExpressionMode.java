/*
 * Reads expression modes from JSON case-insensitively and accepts GREL as an alias of FORMULA; any
 * other unknown name makes valueOf throw IllegalArgumentException.
 */
package com.daltetra.dip.server.cobuild.models;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ExpressionMode {
    FORMULA, SQL;

    @JsonCreator
    public static ExpressionMode fromString(String value) {
        if ("GREL".equalsIgnoreCase(value)) {
            return FORMULA;
        }
        return ExpressionMode.valueOf(value.toUpperCase());
    }
}
