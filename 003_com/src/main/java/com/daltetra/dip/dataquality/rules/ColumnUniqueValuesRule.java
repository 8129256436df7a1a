/*
 * Checks value uniqueness per listed column in one of three threshold modes. ENTIRE_COLUMN
 * requires COUNT_DISTINCT to equal COUNT. MIN_COUNT and MIN_PERCENTAGE bound COUNT_UNIQUE, either
 * as a raw count or as a percentage of COUNT. getMetricsForOneColumn requests exactly the
 * statistics each mode later reads. Unlike the other rules here, runForOneColumn catches metric
 * read errors and turns them into results.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.MetricInNumericRangeCheck;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ColumnUniqueValuesRule extends AbstractMultiColumnRule implements MetricsBasedDataQualityRule {

    public static final String TYPE = "ColumnUniqueValuesRule";

    /**
     * MIN_PERCENTAGE bounds are percentages from 0 to 100, while MIN_COUNT bounds are plain
     * counts.
     */
    public enum ThresholdType {ENTIRE_COLUMN, MIN_COUNT, MIN_PERCENTAGE}

    /**
     * Used directly as the rule's column list.
     */
    public List<String> columns = new ArrayList<>();

    public @Nullable ThresholdType thresholdType;
    /**
     * Hard and soft lower bounds; each applies only when its flag is set, and ENTIRE_COLUMN
     * ignores both.
     */
    public double minimum;
    public boolean minimumEnabled;

    public double softMinimum;
    public boolean softMinimumEnabled;

    @Override
    public List<String> getColumns() {
        return columns;
    }

    @Override
    public List<Metric> getMetricsForOneColumn(String column) {
        // This only fires with assertions enabled; validation rejects a null threshold type.
        assert thresholdType != null;
        switch (thresholdType) {
            case ENTIRE_COLUMN:
                // ENTIRE_COLUMN uses COUNT_DISTINCT, while the other two modes use COUNT_UNIQUE.
                return Arrays.asList(new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_DISTINCT, column, null),
                        new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column, null));
            case MIN_PERCENTAGE:
                // The percentage mode divides COUNT_UNIQUE by COUNT, so both are requested.
                return Arrays.asList(new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_UNIQUE, column, null),
                        new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column, null));
            case MIN_COUNT:
                // The count mode needs only COUNT_UNIQUE.
                return Collections.singletonList(new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_UNIQUE, column, null));
            default:
                throw new IllegalStateException("Unknown threshold type");
        }
    }

    private long readMetricsValue(AbstractCheckContext context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics metricType, String column) throws Exception {
        // Rebuilds the metric with the same null third argument used when requesting it, so the
        // serialized key matches.
        return ReadMetricValueHelper.readLongMetricsValue(context, Metric.serializeMetric(new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(metricType, column, null)));
    }

    @SuppressWarnings("AutoBoxing")
    public AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        assert thresholdType != null;

        // A ReadMetricError from the helper becomes a result carrying its own outcome and message;
        // any other exception still propagates.
        try {
            // Holds COUNT_DISTINCT in the entire-column branch and COUNT_UNIQUE in the others.
            long distinctCount;
            switch (thresholdType) {
                case ENTIRE_COLUMN:
                    distinctCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_DISTINCT, column);
                    long totalCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column);
                    // Any difference fails, e.g. COUNT 100 with 98 distinct; the message gives no
                    // numbers.
                    if (totalCount != distinctCount) {
                        return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, "Duplicates found");
                    } else {
                        return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, String.format("%d unique value%s", distinctCount, distinctCount == 1 ? "" : "s"));
                    }
                case MIN_COUNT:
                    // The raw COUNT_UNIQUE value is compared with the minimums.
                    distinctCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_UNIQUE, column);
                    return new MetricInNumericRangeCheck()
                            .withMinimum(minimumEnabled, minimum)
                            .withSoftMinimum(softMinimumEnabled, softMinimum).runForResolvedValue(distinctCount);
                case MIN_PERCENTAGE:
                    distinctCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_UNIQUE, column);
                    long notNullTotalCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column);
                    // This EMPTY result is returned, whereas the other two rules' percentage modes
                    // throw theirs inside MultiRunStopException.
                    if (notNullTotalCount == 0) {
                        return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot compute percentage-based rule: no non-empty values");
                    }
                    return new MetricInNumericRangeCheck()
                            .withMinimum(minimumEnabled, minimum)
                            .withSoftMinimum(softMinimumEnabled, softMinimum).runForResolvedValue(100.0 * distinctCount / notNullTotalCount);
                default:
                    throw new IllegalStateException("Unknown threshold type");
            }
        } catch (ReadMetricValueHelper.ReadMetricError e) {
            return new AbstractCheckContext.CheckResult(e.outcome, e.message);
        }
    }

    @Override
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        if (thresholdType == null) {
            return new RuleValidationError("Threshold type cannot be null");
        }
        // The 0..100 range is enforced only in percentage mode.
        if (minimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE && (minimum < 0 || minimum > 100)) {
            return new RuleValidationError("Minimum percentage must be between 0 and 100");
        }
        if (softMinimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE && (softMinimum < 0 || softMinimum > 100)) {
            return new RuleValidationError("Soft minimum percentage must be between 0 and 100");
        }
        return null;
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        // The only precondition is that every requested metric was computed.
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        // Double dispatch to the visitor's overload for this rule type.
        visitor.visit(this);
    }
}
