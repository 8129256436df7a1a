/*
 * Names the alternative hypothesis a test checks: two-sided, lower or greater.
 */
package com.daltetra.dip.eda.compute.stats;

public enum AlternativeHypothesis {
    TWO_SIDED,
    LOWER,
    GREATER
}
