/*
 * Checks that a per-column metric lies within numeric hard and soft bounds. For each configured
 * column, a subclass supplies one metric id, and the run builds a fresh MetricInNumericRangeCheck
 * that copies the rule's display and scheduling settings plus all its bounds, then delegates to
 * it. Static helpers express the bound test in two forms: as a plain Java predicate
 * (isRangeViolation) and as an ExpressionBuilder condition on a column (buildViolationCondition).
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.MetricInNumericRangeCheck;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.ExpressionBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public abstract class AbstractColumnsInRangeRule extends AbstractMultiColumnRule {

    public List<String> columns = new ArrayList<>();

    /**
     * Hard bounds: each bound is ignored unless its Enabled flag is true, so a disabled minimum of
     * 0 rejects nothing.
     */
    public double minimum;
    public boolean minimumEnabled;
    public double maximum;
    public boolean maximumEnabled;
    /**
     * Soft bounds, with the same per-bound enable flags as the hard ones, tested by
     * isSoftRangeViolation.
     */
    public double softMinimum;
    public boolean softMinimumEnabled;
    public double softMaximum;
    public boolean softMaximumEnabled;

    public static boolean isRangeViolation(double value,
            boolean minimumEnabled, double minimum, boolean maximumEnabled, double maximum) {
        // Bounds are exclusive: a value equal to a bound is not a violation. E.g. with minimum 0
        // enabled and maximum disabled, -1 violates while 0 and 1000 do not.
        return (minimumEnabled && value < minimum) || (maximumEnabled && value > maximum);
    }

    public boolean isHardRangeViolation(double value) {
        return isRangeViolation(value, this.minimumEnabled, this.minimum, this.maximumEnabled, this.maximum);
    }
    public boolean isSoftRangeViolation(double value) {
        return isRangeViolation(value, this.softMinimumEnabled, this.softMinimum, this.softMaximumEnabled, this.softMaximum);
    }

    public static Optional<ExpressionBuilder> buildViolationCondition(
            ExpressionBuilder.ExpressionBuilderFactory ebf,
            String columnName,
            boolean minimumEnabled, double minimum, boolean maximumEnabled, double maximum) {
        // Each enabled bound becomes a strict comparison on the column, matching the exclusive
        // test in isRangeViolation.
        final Optional<ExpressionBuilder> minimumViolation = minimumEnabled ?
                Optional.of( ebf.col(columnName).lt(minimum)) : Optional.empty();
        final Optional<ExpressionBuilder> maximumViolation = maximumEnabled ?
                Optional.of( ebf.col(columnName).gt(maximum)) : Optional.empty();

        // Returns empty when both bounds are disabled; with both enabled the result is col <
        // minimum OR col > maximum.
        return Stream.of(minimumViolation, maximumViolation)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .reduce((acc, next) -> acc.or(next));
    }

    public abstract String getMetricsIdForOneColumn(String column);

    @Override
    public List<String> getColumns() {
        return this.columns;
    }

    @Override
    public List<Metric> getMetricsForOneColumn(String column) {
        return Collections.singletonList(
            Metric.deserializeMetric(getMetricsIdForOneColumn(column))
        );
    }

    @Override
    protected AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        // A new check is built on every call, so it always reflects the rule's current bound
        // fields.
        return this.getCheck(column).run(authCtx, context, runReport);
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return super.checkComputedMetricsPresent(computedMetrics);
    }

    /**
     * Copies the shared settings and all eight bound fields; a bound field added to the rule but
     * not copied here would have no effect on the check.
     */
    private MetricInNumericRangeCheck getCheck(String column){
        MetricInNumericRangeCheck check = new MetricInNumericRangeCheck();
        check.displayName = displayName;
        check.metricId = getMetricsIdForOneColumn(column);
        check.computeOnBuildMode = computeOnBuildMode;
        check.autoRun = autoRun;
        check.enabled = enabled;

        check.minimum = minimum;
        check.maximum = maximum;
        check.softMinimum = softMinimum;
        check.softMaximum = softMaximum;
        check.minimumEnabled = minimumEnabled;
        check.maximumEnabled = maximumEnabled;
        check.softMinimumEnabled = softMinimumEnabled;
        check.softMaximumEnabled = softMaximumEnabled;
        return check;
    }
}
