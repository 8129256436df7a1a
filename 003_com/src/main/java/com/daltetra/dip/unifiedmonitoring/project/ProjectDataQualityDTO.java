/*
 * Carries a compact data-quality summary for a project: whether it has datasets, the counts of
 * rule results by outcome, the date of the last rule run and the number of active rules.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * A simplified version of a project data quality status
 */
@UIModel
public class ProjectDataQualityDTO {
    public boolean hasDataset;
    public long emptyCount;
    public long errorCount;
    public long okCount;
    public long warningCount;
    public long lastRunRuleDate;
    public int activeRules;

    /**
     * The parameter order differs from the field order. Date and active rules come second, and the
     * counts follow as empty, error, warning, ok, so callers must match this order.
     */
    public ProjectDataQualityDTO(boolean hasDataset, long lastRunRuleDate, int activeRules, long emptyCount, long errorCount, long warningCount, long okCount) {
        this.hasDataset = hasDataset;
        this.lastRunRuleDate = lastRunRuleDate;
        this.activeRules = activeRules;
        this.emptyCount = emptyCount;
        this.errorCount = errorCount;
        this.warningCount = warningCount;
        this.okCount = okCount;
    }
}
