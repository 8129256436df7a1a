/*
 * Checks that a single metric lies within numeric hard and soft bounds. A subclass names the
 * metric id. Each run builds a fresh MetricInNumericRangeCheck that carries the id, the rule's
 * display and scheduling settings and all eight bound fields, then delegates the whole evaluation
 * to it. Any configuration is accepted, and the preconditions only require the computed metrics to
 * be present.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.checks.MetricInNumericRangeCheck;
import com.daltetra.dip.security.AuthCtx;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractInRangeRule extends AbstractNewDataQualityRule implements MetricsBasedDataQualityRule {

    /**
     * Hard and soft bounds, each with its own Enabled flag; they are copied verbatim into the
     * check, which interprets them.
     */
    public double minimum;
    public boolean minimumEnabled;
    public double maximum;
    public boolean maximumEnabled;
    public double softMinimum;
    public boolean softMinimumEnabled;
    public double softMaximum;
    public boolean softMaximumEnabled;

    public abstract String getMetricId();

    @Override
    public List<Metric> getMetrics() {
        // Deserializes the same id that getCheck passes to the check, so the metric that is
        // computed is the one that is checked.
        return Collections.singletonList(
                Metric.deserializeMetric(getMetricId()));
    }

    @Override
    public AbstractCheckContext.CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        return this.getCheck().run(authCtx, context, runReport);
    }

    private Check getCheck() {
        MetricInNumericRangeCheck check = new MetricInNumericRangeCheck();
        // The bounds are set before the shared settings; the order does not matter since the two
        // steps write distinct fields.
        this.addCheckConstraints(check);
        check.displayName = displayName;
        check.metricId = getMetricId();
        check.computeOnBuildMode = computeOnBuildMode;
        check.autoRun = autoRun;
        check.enabled = enabled;
        return check;
    }

    private void addCheckConstraints(MetricInNumericRangeCheck check) {
        check.minimum = minimum;
        check.maximum = maximum;
        check.softMinimum = softMinimum;
        check.softMaximum = softMaximum;
        check.minimumEnabled = minimumEnabled;
        check.maximumEnabled = maximumEnabled;
        check.softMinimumEnabled = softMinimumEnabled;
        check.softMaximumEnabled = softMaximumEnabled;
    }

    @Override
    public @Nullable RuleValidationError verifyConfig(Dataset dataset) {
        // Any combination of bounds and flags is accepted, including all flags disabled.
        return null;
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }
}
