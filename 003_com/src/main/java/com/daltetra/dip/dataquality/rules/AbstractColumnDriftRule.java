/*
 * Checks columns for drift one column at a time. Each configured column maps to one metric, whose
 * id a subclass builds. Each column is evaluated by passing that metric's id and the rule-wide
 * drift parameters to DriftRulesHelper.runRule. Validating the configuration only checks the drift
 * parameters, and the preconditions only require the computed metrics to be present.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DriftRulesHelper;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractColumnDriftRule extends AbstractMultiColumnRule {

    public List<String> columns = new ArrayList<>();

    /**
     * One parameter set shared by every column; verifyConfigOtherThanColumnsExistence validates
     * it, and each per-column run receives it unchanged.
     */
    public DriftRulesHelper.DqDriftParams driftParams;

    @Override
    public List<String> getColumns() {
        return this.columns;
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return super.checkComputedMetricsPresent(computedMetrics);
    }

    protected abstract String getMetricIdForOneColumn(String column);

    @Override
    public List<Metric> getMetricsForOneColumn(String column) {
        return Collections.singletonList(
            Metric.deserializeMetric(getMetricIdForOneColumn(column))
        );
    }

    @Override
    protected AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception{
        // Reads the id back from the deserialized Metric instead of using the subclass string
        // directly; get(0) relies on getMetricsForOneColumn returning exactly one metric.
        final String metricId = getMetricsForOneColumn(column).get(0).getId();

        return DriftRulesHelper.runRule(metricId, context, this.driftParams);
    }

    @Override
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        return DriftRulesHelper.verifyDriftParams(this.driftParams);
    }
}
