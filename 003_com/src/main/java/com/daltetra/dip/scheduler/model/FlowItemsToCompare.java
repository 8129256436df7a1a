/*
 * Holds, as public mutable fields, what to compare between a result flow item and an expected one,
 * each addressed by smart name: a partition spec, whether all columns are compared, optional
 * equality columns, and whether content is compared.
 */
package com.daltetra.dip.scheduler.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The constructor sets every field, so the true initialisers on the two booleans are overwritten
 * whenever it is used.
 */
public class FlowItemsToCompare {
    public @Nullable String resultSmartName;
    public @Nullable String expectedSmartName;
    public String partitionsSpec;
    public boolean compareAllColumns = true;
    public @Nullable List<String> equalityColumns;
    public boolean contentComparison = true;

    public FlowItemsToCompare(String resultSmartName, String expectedSmartName, String partitionsSpec,
            boolean compareAllColumns, List<String> equalityColumns, boolean contentComparison) {
        this.resultSmartName = resultSmartName;
        this.expectedSmartName = expectedSmartName;
        this.partitionsSpec = partitionsSpec;
        this.compareAllColumns = compareAllColumns;
        this.equalityColumns = equalityColumns;
        this.contentComparison = contentComparison;
    }
}
