/*
 * Checks one metric for drift against earlier values, with the metric id supplied by the subclass.
 * The rule holds only the drift settings in driftParams. Both validating the configuration and
 * running the check are handed to DriftRulesHelper, using that same id. getMetrics asks for
 * exactly the one metric that run later reads from the context.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DriftRulesHelper;
import com.daltetra.dip.dataquality.DriftRulesHelper.DqDriftParams;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.ValuedMetric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.security.AuthCtx;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSingleMetricDriftRule extends AbstractNewDataQualityRule implements MetricsBasedDataQualityRule {

    public abstract String getMetricId();

    /**
     * Drift settings, checked by verifyConfig and passed unchanged to every run.
     */
    public DqDriftParams driftParams;

    @Override
    public List<Metric> getMetrics() {
        return Collections.singletonList(Metric.deserializeMetric(getMetricId()));
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<ValuedMetric> computedMetrics) {
        // Fails when the computed metrics lack the rule's metric, so run is only worthwhile after
        // this passes.
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        return DriftRulesHelper.runRule(getMetricId(), context, driftParams);
    }

    @Override
    public @Nullable RuleValidationError verifyConfig(Dataset dataset) {
        return DriftRulesHelper.verifyDriftParams(driftParams);
    }
}
