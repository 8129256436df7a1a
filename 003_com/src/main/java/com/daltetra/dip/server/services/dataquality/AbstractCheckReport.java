/*
 * Report models for check runs: the base holds start and end times, a description and the
 * per-check run reports, and each subclass keeps its own typed result list and exposes it through
 * getResults as a list of AbstractValuedCheck. MetricsCheckReport starts with empty lists, while
 * DataQualityRulesComputationReport fills every field from its constructor and takes the
 * partition, start time and engine runs from a metrics computation report.
 */
package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.metrics.MetricsComputationService.MetricsCheckRunReport;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationReport;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsEngineRunReport;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck.ValuedCheck;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck.ValuedDataQualityRule;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

@UIModel
public abstract class AbstractCheckReport {
    public long startTime;
    public long endTime;
    public String description;
    public List<MetricsCheckRunReport> runs = Lists.newArrayList();

    public abstract List<AbstractValuedCheck> getResults();

    public static class MetricsCheckReport extends AbstractCheckReport {
        public List<ValuedCheck> results = Lists.newArrayList();

        @Override
        public List<AbstractValuedCheck> getResults() {
            // Copies into a new list because a List<ValuedCheck> cannot be returned as a
            // List<AbstractValuedCheck>, so changes to the copy never reach results.
            return new ArrayList<>(results);
        }

        public List<ValuedCheck> getCheckResults() {
            // Returns the live list, so callers that add to it change this report.
            return results;
        }
    }

    public static class DataQualityRulesComputationReport extends AbstractCheckReport {
        public String partition;
        public List<MetricsEngineRunReport> metricsRuns;
        public List<ValuedDataQualityRule> results;
        public boolean ignoreError;

        public DataQualityRulesComputationReport(
                final String description,
                final MetricsComputationReport metricsReport,
                final List<MetricsCheckRunReport> runs,
                final List<ValuedDataQualityRule> results,
                final long endTime,
                boolean ignoreError) {
            this.partition = metricsReport.partition;
            this.description = description;
            // The start time comes from the metrics report but the end time comes from the caller,
            // so the span begins when the metrics computation started, not when this report is
            // built.
            this.startTime = metricsReport.startTime;
            this.endTime = endTime;
            this.metricsRuns = metricsReport.runs;
            this.runs = runs;
            this.results = results;
            this.ignoreError = ignoreError;
        }

        @Override
        public List<AbstractValuedCheck> getResults() {
            // Throws NullPointerException if the constructor was given a null results list.
            return new ArrayList<>(results);
        }
    }
}
