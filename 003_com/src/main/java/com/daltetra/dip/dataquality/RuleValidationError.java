/*
 * A checked exception whose message says why rule parameters are invalid.
 */
package com.daltetra.dip.dataquality;

public class RuleValidationError extends Exception {
    public RuleValidationError(String message) {
        super(message);
    }
}
