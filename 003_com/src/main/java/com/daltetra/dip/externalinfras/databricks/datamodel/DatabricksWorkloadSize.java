/*
 * Enumerates workload sizes, each carrying a capitalized string in value that differs from the
 * constant's name.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

public enum DatabricksWorkloadSize {
    SMALL("Small"), MEDIUM("Medium"), LARGE("Large");

    public final String value;

    DatabricksWorkloadSize(final String value) {
        this.value = value;
    }
}
