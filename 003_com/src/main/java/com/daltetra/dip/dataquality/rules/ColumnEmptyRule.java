/*
 * Checks how empty each selected column is, using one of three threshold modes. The mode decides
 * which metrics are requested: COUNT (non-empty values) and COUNT_NULL (empty values) for the
 * whole-column and percentage modes, or COUNT_NULL alone for the count mode. runForOneColumn reads
 * those same metrics back from the context and either decides OK or ERROR directly or passes the
 * value to a numeric range check. An empty dataset in percentage mode ends the whole multi-column
 * run with an N/A result.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.dataquality.ReadMetricValueHelper.ReadMetricError;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.ValuedMetric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.metrics.checks.MetricInNumericRangeCheck;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType.BasicStatsDatasetMetric;
import com.daltetra.dip.metrics.probes.BasicStatsDatasetProbeType.BasicStatsDatasetMetrics;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ColumnEmptyRule extends AbstractMultiColumnRule implements MetricsBasedDataQualityRule {

    /**
     * ENTIRE_COLUMN_EMPTY requires zero non-empty values. MIN_COUNT_EMPTY range-checks the number
     * of empty values. MIN_PERCENTAGE_EMPTY range-checks empty values as a percentage of all
     * values.
     */
    public enum ThresholdType {
        ENTIRE_COLUMN_EMPTY,
        MIN_COUNT_EMPTY,
        MIN_PERCENTAGE_EMPTY
    }

    public static final String TYPE = "ColumnEmptyRule";
    public List<String> columns = new ArrayList<>();
    /**
     * Null fails verifyConfigOtherThanColumnsExistence. If assertions are off, a null reaching a
     * switch below throws NullPointerException.
     */
    public @Nullable ThresholdType thresholdType;
    /**
     * Treated as a count or as a percentage from 0 to 100 depending on thresholdType, and used
     * only when minimumEnabled is set.
     */
    public double minimum;
    public boolean minimumEnabled;
    public double softMinimum;
    public boolean softMinimumEnabled;

    @Override
    public List<String> getColumns() {
        return columns;
    }

    /**
     * The third constructor argument is passed as null for every metric this rule builds.
     */
    private Metric buildMetric(BasicStatsDatasetMetrics metricType, String column) {
        return new BasicStatsDatasetMetric(metricType, column, null);
    }

    private long readMetricsValue(AbstractCheckContext context, BasicStatsDatasetMetrics metricType, String column) throws Exception {
        // The metric is serialised from the same builder getMetricsForOneColumn uses, so the id
        // read here matches the one requested.
        return ReadMetricValueHelper.readLongMetricsValue(context, Metric.serializeMetric(buildMetric(metricType, column)));
    }

    /**
     * @return A List of Metrics that need to be run to obtain the value on which the rule will be computed.
     * It is either the number of empty values in the column, or the count of non-empty values and the count of empty values in the column
     */
    @Override
    public List<Metric> getMetricsForOneColumn(String column) {
        assert thresholdType != null;
        switch (thresholdType) {
            case ENTIRE_COLUMN_EMPTY:
            case MIN_PERCENTAGE_EMPTY:
                return Arrays.asList(buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT, column), buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column));
            case MIN_COUNT_EMPTY:
                return Collections.singletonList(buildMetric(BasicStatsDatasetProbeType.BasicStatsDatasetMetrics.COUNT_NULL, column));
            default:
                throw new IllegalStateException("Unknown threshold type");
        }
    }


    @Override
    public CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        assert thresholdType != null;
        // The range check is built for every mode but used only by the count and percentage modes.
        MetricInNumericRangeCheck check = new MetricInNumericRangeCheck()
                .withMinimum(minimumEnabled, minimum)
                .withSoftMinimum(softMinimumEnabled, softMinimum);
        try {
            switch (thresholdType) {
                case ENTIRE_COLUMN_EMPTY:
                    long notEmptyCount = readMetricsValue(context, BasicStatsDatasetMetrics.COUNT, column);
                    // Any non-empty value fails the column. For example, 1 gives "1 non-empty
                    // value" and 3 gives "3 non-empty values".
                    if (notEmptyCount > 0) {
                        return new CheckResult(CheckOutcome.ERROR, String.format("%d non-empty value%s", notEmptyCount, notEmptyCount == 1 ? "" : "s"));
                    } else {
                        // This branch reports the COUNT_NULL value, which is the number of empty
                        // values.
                        long totalCount = readMetricsValue(context, BasicStatsDatasetMetrics.COUNT_NULL, column);
                        return new CheckResult(CheckOutcome.OK, String.format("%d empty %s", totalCount, totalCount > 1 ? "values" : "value"));
                    }
                case MIN_COUNT_EMPTY:
                    long emptyCount = readMetricsValue(context, BasicStatsDatasetMetrics.COUNT_NULL, column);
                    // The raw empty-value count goes to the range check. For example, 12 empty
                    // values with an enabled minimum of 10 are checked as 12.
                    return check.runForResolvedValue(emptyCount);
                case MIN_PERCENTAGE_EMPTY:
                    emptyCount = readMetricsValue(context, BasicStatsDatasetMetrics.COUNT_NULL, column);
                    notEmptyCount = readMetricsValue(context, BasicStatsDatasetMetrics.COUNT, column);
                    // The total is empty plus non-empty values, because COUNT here counts only
                    // non-empty values.
                    long totalCount = emptyCount + notEmptyCount;
                    if (totalCount == 0) {
                        // an empty dataset gives N/A to this rule
                        throw new MultiRunStopException(new CheckResult(CheckOutcome.EMPTY, "Cannot compute percentage-based rule: dataset is empty"));
                    }
                    // The cast to double keeps the fraction. For example, 25 empty and 75
                    // non-empty values give 100*25/100.0 = 25.0 percent.
                    return check.runForResolvedValue(100 * emptyCount / (double) totalCount);
                default:
                    throw new IllegalStateException("Unknown threshold type");
            }
        } catch (ReadMetricError e) {
            // A failed metric read becomes this column's result only, so the other columns still
            // run and the outcomes are combined as usual.
            return new CheckResult(e.outcome, e.message);
        }
    }

    @Override
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        // The null check comes first because the percentage checks below compare thresholdType.
        if (thresholdType == null) {
            return new RuleValidationError("Threshold type cannot be null");
        }
        // The 0 to 100 bounds apply only in percentage mode and only to enabled limits, so count
        // mode accepts any minimum here.
        if (minimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE_EMPTY && (minimum < 0 || minimum > 100)) {
            return new RuleValidationError("Minimum percentage must be between 0 and 100");
        }
        if (softMinimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE_EMPTY && (softMinimum < 0 || softMinimum > 100)) {
            return new RuleValidationError("Soft minimum percentage must be between 0 and 100");
        }
        return null;
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        // Double dispatch: the visitor's overload for ColumnEmptyRule is the one invoked.
        visitor.visit(this);
    }
}
