/*
 * Lists where a missing pivot column was referenced, for wording error messages.
 */
package com.daltetra.dip.exceptions;

public enum PivotMissingContext {
    FILTERS,
    BREAK_DOWN
}
