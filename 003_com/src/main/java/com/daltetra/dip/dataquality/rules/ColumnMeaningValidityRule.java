/*
 * Checks, per configured column, how many values are valid, invalid or empty for a chosen meaning,
 * and turns those counts into a check result. getMetricsForOneColumn asks for three counts per
 * column, and runForOneColumn reads the same three back from the check context. The column list
 * and the column-to-meaning map are built from columnSpecs on first use and cached in transient
 * fields. verifyConfigOtherThanColumnsExistence validates the configuration and returns the first
 * problem it finds, or null if there is none.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.MetricInNumericRangeCheck;
import com.daltetra.dip.metrics.probes.VerifyDatasetColumnProbeType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ColumnMeaningValidityRule extends AbstractMultiColumnRule implements MetricsBasedDataQualityRule {
    public static final String TYPE = "ColumnMeaningValidityRule";

    /**
     * ENTIRE_COLUMN fails on any invalid value. MIN_NUMBER_VALID compares the valid count with the
     * bounds. MIN_PERCENTAGE_VALID compares the valid share of all values, as a percentage from 0
     * to 100, with the bounds.
     */
    public enum ThresholdType {
        ENTIRE_COLUMN, MIN_PERCENTAGE_VALID, MIN_NUMBER_VALID
    }

    /**
     * A null meaning means the schema's meaning for the column is used;
     * verifyConfigOtherThanColumnsExistence rejects it when the schema has none either.
     */
    public class ValidityRuleColumnSpec {
        public @Nullable
        String column;
        public @Nullable
        String meaning;
    }

    List<ValidityRuleColumnSpec> columnSpecs;
    public @Nullable
    ThresholdType thresholdType;
    /**
     * Decides whether empty values are added to the valid side or to the invalid side; no empty
     * value is ever dropped.
     */
    public boolean considerEmptyAsValid = false;
    /**
     * For MIN_PERCENTAGE_VALID the bounds are percentages and must lie in 0..100; for
     * MIN_NUMBER_VALID they are counts; ENTIRE_COLUMN ignores them.
     */
    public double minimum;
    public boolean minimumEnabled;
    public double softMinimum;
    public boolean softMinimumEnabled;


    @Override
    public List<String> getColumns() {
        // Built once from columnSpecs in spec order, so later edits to columnSpecs are not seen.
        // Duplicates are kept so that validation can report them.
        if (columns == null) {
            columns = columnSpecs.stream().map(s -> s.column).collect(Collectors.toList());
        }
        return columns;
    }

    public @Nullable String getMeaningFor(String column) {
        // With a duplicate column, the later spec's meaning overwrites the earlier one in the map.
        if (meaningsMap == null) {
            meaningsMap = new HashMap<>();
            for (ValidityRuleColumnSpec s : columnSpecs) {
                meaningsMap.put(s.column, s.meaning);
            }
        }
        return meaningsMap.get(column);
    }


    /**
     * Caches derived from columnSpecs; transient keeps them out of Java serialization, and they
     * are rebuilt lazily.
     */
    private transient List<String> columns;
    private transient Map<String, String> meaningsMap;

    /**
     * These are the only counts runForOneColumn reads, so adding a count there means adding it
     * here.
     */
    private static final VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics[] metricsToCompute = new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics[] {
            VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_VALID_COUNT,
            VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT,
            VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_EMPTY_COUNT
    };

    public List<Metric> getMetricsForOneColumn(String column) {
        // Each metric is keyed by metric type, column and meaning; readMetricsValue rebuilds the
        // same triple so the serialized keys match.
        return Arrays.stream(metricsToCompute).map(m -> new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric(m, column, getMeaningFor(column))).collect(Collectors.toList());
    }

    private double readMetricsValue(AbstractCheckContext context, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics metric, String column) throws Exception {
        return ReadMetricValueHelper.readDoubleMetricsValue(context, Metric.serializeMetric(new VerifyDatasetColumnProbeType.VerifyDatasetColumnMetric(metric, column, getMeaningFor(column))));
    }

    @SuppressWarnings("AutoBoxing")
    public AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        // This only fires with assertions enabled; validation already rejects a null threshold
        // type.
        assert thresholdType != null;

        MetricInNumericRangeCheck check = new MetricInNumericRangeCheck();
        double rawValidCount = readMetricsValue(context, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_VALID_COUNT, column);
        double rawInvalidCount = readMetricsValue(context, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_INVALID_COUNT, column);
        double emptyCount = readMetricsValue(context, VerifyDatasetColumnProbeType.VerifyDatasetColumnMetrics.FORCED_MEANING_EMPTY_COUNT, column);

        // considerEmptyAsValid
        final double validCount = rawValidCount + (considerEmptyAsValid ? emptyCount : 0);
        // Example: 8 valid, 2 invalid and 3 empty give 11 valid and 2 invalid when
        // considerEmptyAsValid is set, else 8 valid and 5 invalid.
        final double invalidCount = rawInvalidCount + (considerEmptyAsValid ? 0 : emptyCount);


        // Uses the raw counts, so the total (13 in the example) does not depend on
        // considerEmptyAsValid.
        final double totalCount = rawValidCount + rawInvalidCount + emptyCount;
        switch (thresholdType) {
            case ENTIRE_COLUMN:
                // The message shows raw invalid values plus any empties counted as invalid, and
                // the plural follows the combined count, e.g. "2 invalid and 3 empty values".
                if (invalidCount > 0) {
                    String message = String.format("%d invalid", (long) rawInvalidCount);
                    if (!considerEmptyAsValid && emptyCount > 0) {
                        message += String.format(" and %d empty", (long) emptyCount);
                    }
                    message += (invalidCount == 1 ? " value" : " values");
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.ERROR, message);
                } else {
                    String message = String.format("%d valid", (long) rawValidCount);
                    if (considerEmptyAsValid && emptyCount > 0) {
                        message += String.format(" and %d empty", (long) emptyCount);
                    }
                    message += (validCount == 1 ? " value" : " values");
                    return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.OK, message);
                }
            case MIN_NUMBER_VALID:
                // The value compared is the adjusted valid count, e.g. 11 in the example above.
                return check
                        .withMinimum(minimumEnabled, minimum)
                        .withSoftMinimum(softMinimumEnabled, softMinimum).runForResolvedValue(validCount);
            case MIN_PERCENTAGE_VALID:
                // With no rows the percentage would be 0/0, so an EMPTY result is thrown inside
                // MultiRunStopException instead of being returned.
                if (totalCount == 0) {
                    throw new MultiRunStopException(new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.EMPTY, "Cannot compute percentage-based rule: dataset is empty"));
                }
                return check
                        .withMinimum(minimumEnabled, minimum)
                        .withSoftMinimum(softMinimumEnabled, softMinimum).runForResolvedValue(100.0 * validCount / totalCount);
            default:
                throw new IllegalStateException("Unknown threshold type");
        }
    }

    @Override
    @SuppressWarnings("AutoBoxing")
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        // Counts how often each column occurs. The checks then run in order (duplicates, threshold
        // type, bound ranges, schema meanings, detectors), and the first failure is returned.
        HashMap<String, Integer> frequencies = new HashMap<>();
        for (String col: getColumns()) {
            int cnt = frequencies.getOrDefault(col, 0);
            frequencies.put(col, cnt + 1);
        }
        List<String> duplicates = frequencies.entrySet().stream().filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
        if (!duplicates.isEmpty()) {
            return new RuleValidationError("Columns cannot have multiple verifications: " + String.join(", ", duplicates));
        }
        if (thresholdType == null) {
            return new RuleValidationError("Threshold type cannot be null");
        }
        // The 0..100 range is enforced only in percentage mode; count bounds are not
        // range-checked.
        if (minimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE_VALID && (minimum < 0 || minimum > 100)) {
            return new RuleValidationError("Minimum percentage must be between 0 and 100");
        }
        if (softMinimumEnabled && thresholdType == ThresholdType.MIN_PERCENTAGE_VALID && (softMinimum < 0 || softMinimum > 100)) {
            return new RuleValidationError("Soft minimum percentage must be between 0 and 100");
        }


        // Collects specs that defer to the schema meaning while the schema column has no meaning
        // either.
        String invalidColumns = columnSpecs.stream().filter(s -> s.meaning == null && dataset.getSchema().getColumn(s.column).getMeaning() == null).map(s -> s.column).collect(Collectors.joining(", "));
        if (StringUtils.isNotBlank(invalidColumns)) {
            return new RuleValidationError("Columns with setting 'Use meaning from schema' option are invalid when their meaning is auto-detect: " + invalidColumns);
        }

        // Looks up the meanings service in the Spring context; each meaning given explicitly must
        // have a detector, and null meanings are skipped here.
        AbstractBasicMeaningsService ps = SpringUtils.getBean(AbstractBasicMeaningsService.class);
        List<String> invalidMeanings = columnSpecs.stream().map(s -> s.meaning).filter(meaning -> meaning != null && !ps.hasDetector(meaning)).collect(Collectors.toList());
        if (!invalidMeanings.isEmpty()) {
            // Two or more bad meanings give "Selected meanings 'a', 'b' are invalid"; one gives
            // the singular message.
            return new RuleValidationError(invalidMeanings.size() > 1 ?
                    String.format("Selected meanings %s are invalid", invalidMeanings.stream().map(m -> "'" + m + "'").collect(Collectors.joining(", "))) :
                    String.format("Selected meaning '%s' is invalid", invalidMeanings.get(0)));
        }

        return null;
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        // The only precondition is that every requested metric was computed, as judged by the base
        // class helper.
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        // Double dispatch: the visitor's overload for this rule type handles extracting failed
        // rows.
        visitor.visit(this);
    }
}
