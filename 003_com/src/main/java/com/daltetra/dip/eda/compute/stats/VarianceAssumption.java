/*
 * Says whether a test treats group variances as equal or unequal.
 */
package com.daltetra.dip.eda.compute.stats;

public enum VarianceAssumption {
    EQUAL,
    UNEQUAL
}
