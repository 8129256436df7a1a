/*
 * Checks each listed column for empty values, measured by its COUNT_NULL statistic, in one of
 * three threshold modes. getMetricsForOneColumn requests only the statistics that mode reads.
 * runForOneColumn reads them back as longs and either builds the result itself (any empty value
 * fails) or passes a count or a percentage to a maximum-bounded range check. Validation requires a
 * threshold type and keeps percentage bounds within 0..100.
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

public class ColumnNotEmptyRule extends AbstractMultiColumnRule implements MetricsBasedDataQualityRule {

    public static final String TYPE = "ColumnNotEmptyRule";

    /**
     * ENTIRE_COLUMN_NOT_EMPTY fails on any null. MAX_COUNT_EMPTY bounds the null count.
     * MAX_PERCENTAGE_EMPTY bounds the null share of all rows as a percentage from 0 to 100.
     */
    public enum ThresholdType {ENTIRE_COLUMN_NOT_EMPTY, MAX_COUNT_EMPTY, MAX_PERCENTAGE_EMPTY}

    /**
     * Used directly as the rule's column list, with no copying or deduplication.
     */
    public List<String> columns = new ArrayList<>();

    public @Nullable ThresholdType thresholdType;
    /**
     * For MAX_PERCENTAGE_EMPTY the bounds are percentages in 0..100; for MAX_COUNT_EMPTY they are
     * counts; ENTIRE_COLUMN_NOT_EMPTY ignores them.
     */
    public double maximum;
    public boolean maximumEnabled;

    public double softMaximum;
    public boolean softMaximumEnabled;

    @Override
    public List<String> getColumns() {
        return columns;
    }

    private Metric buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics type, String column) {
        // Metrics are built with a null third argument, both here and when reading, so the
        // serialized keys match.
        return new BasicStatsDatasetProbeType.BasicStatsDatasetMetric(type, column, null);
    }

    private long readMetricsValue(AbstractCheckContext context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics metricType, String column) throws Exception {
        return ReadMetricValueHelper.readLongMetricsValue(context, Metric.serializeMetric(buildMetric(metricType, column)));
    }


    @Override
    public List<Metric> getMetricsForOneColumn(String column) {

        // This only fires with assertions enabled; validation rejects a null threshold type.
        assert thresholdType != null;

        switch (thresholdType) {
            case ENTIRE_COLUMN_NOT_EMPTY:
            case MAX_PERCENTAGE_EMPTY:
                // Both statistics are needed: the percentage needs the total, and the
                // entire-column mode reports COUNT in its OK message.
                return Arrays.asList(buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column), buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column));
            case MAX_COUNT_EMPTY:
                // The count mode needs only the null count.
                return Collections.singletonList(buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column));
            default:
                throw new IllegalStateException("Unknown threshold type");
        }
    }

    @SuppressWarnings("AutoBoxing")
    public AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {

        assert thresholdType != null;

        // Only maximums are set on the check, and the check is used only by the count and
        // percentage modes.
        MetricInNumericRangeCheck check = new MetricInNumericRangeCheck()
                .withMaximum(maximumEnabled, maximum)
                .withSoftMaximum(softMaximumEnabled, softMaximum);

        switch (thresholdType) {
            case ENTIRE_COLUMN_NOT_EMPTY:
                long emptyCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column);
                // Any single null makes the column fail; COUNT is read only on the OK path, for
                // the message.
                if (emptyCount > 0) {
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, String.format("%d empty value%s", emptyCount, emptyCount == 1 ? "" : "s"));
                } else {
                    long totalCount = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column);
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, String.format("%d non-empty %s", totalCount, totalCount == 1 ? "value" : "values"));
                }
            case MAX_COUNT_EMPTY:
                long emptyCount1 = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column);
                // The raw null count is compared directly with maximum and softMaximum.
                return check.runForResolvedValue(emptyCount1);
            case MAX_PERCENTAGE_EMPTY:
                long emptyCount2 = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column);
                long notEmptyCount2 = readMetricsValue(context, BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column);
                // COUNT is treated as the non-null count here, so the total is nulls plus
                // non-nulls, e.g. 3 + 97 = 100.
                long totalCount = emptyCount2 + notEmptyCount2;
                // With no rows the percentage would be 0/0, so an EMPTY result is thrown inside
                // MultiRunStopException.
                if (totalCount == 0) {
                    throw new MultiRunStopException(new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot compute percentage-based rule: dataset is empty"));
                }
                // Example: 3 nulls out of 100 rows gives 3.0, which is compared with the maximums.
                return check.runForResolvedValue(100.0 * emptyCount2 / totalCount);
            default:
                throw new IllegalStateException("Unknown threshold type");
        }
    }

    @Override
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        if (thresholdType == null) {
            return new RuleValidationError("Threshold type cannot be null");
        }
        // The 0..100 range is enforced only in percentage mode; count maximums are not
        // range-checked.
        if (maximumEnabled && thresholdType == ThresholdType.MAX_PERCENTAGE_EMPTY && (maximum < 0 || maximum > 100)) {
            return new RuleValidationError("Maximum percentage must be between 0 and 100");
        }
        if (softMaximumEnabled && thresholdType == ThresholdType.MAX_PERCENTAGE_EMPTY && (softMaximum < 0 || softMaximum > 100)) {
            return new RuleValidationError("Soft maximum percentage must be between 0 and 100");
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
