/*
 * Declares a data-quality rule that checks, column by column, that every value falls within a
 * fixed list of allowed strings. For each column it builds a ValuesInSetMetric from the rule id,
 * the column and valueSet. When checking, it rebuilds that metric only to recover its id and cap,
 * then reads the metric's computed list of unexpected values from the check context. An empty list
 * passes, and any other list fails with a message. Preconditions only require the computed metrics
 * to be present, and failed-row extraction is delegated to the visitor.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.dataquality.dqmetrics.ValuesInSetMetric;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsCheckRunReport;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome.ERROR;
import static com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome.OK;

public class ValuesInSetRule extends AbstractMultiColumnRule {
    public static final String TYPE = "ValuesInSetRule";

    public final List<String> columns = new ArrayList<>();
    public final List<String> valueSet = new ArrayList<>();

    /**
     * Lazily built lookup set; transient so it is not serialized with the rule's public fields.
     */
    private transient Set<String> whitelistedValues;

    public @NonNull
    Set<String> getWhitelistedValues() {
        if (whitelistedValues == null) {
            whitelistedValues = new HashSet<>(valueSet);
        }
        return whitelistedValues;
    }

    @Override
    public List<String> getColumns() {
        return columns;
    }

    private ValuesInSetMetric getMetricForOneColumn(String column) {
        return new ValuesInSetMetric(getId(), column, valueSet);
    }

    @Override
    protected List<Metric> getMetricsForOneColumn(String column) {
        return List.of(getMetricForOneColumn(column));
    }

    @Override
    protected CheckResult runForOneColumn(
            String column,
            AuthCtx authCtx,
            AbstractCheckContext context,
            MetricsCheckRunReport runReport
    ) throws Exception {
        // Rebuilt with the same inputs as in getMetricsForOneColumn, so its id matches the metric
        // that was computed.
        final ValuesInSetMetric metric = getMetricForOneColumn(column);
        final List<String> result = ReadMetricValueHelper.readStringArrayMetricsValue(context, metric.id);

        if (result.isEmpty()) {
            return new CheckResult(OK, "All column values in approved list");
        }
        // When more outliers than the cap came back, only the first maxOutlierCount are listed,
        // with a trailing "...". For example, with a cap of 3 and 5 results the message names 3
        // values.
        if (result.size() > metric.maxOutlierCount) {
            return new CheckResult(
                    ERROR,
                    "More than " + metric.maxOutlierCount + " unexpected column values found: " +
                            String.join(", ", result.subList(0, metric.maxOutlierCount)) + "..."
            );
        }

        // Singular wording for exactly one unexpected value, plural otherwise.
        final String values = (result.size() == 1) ? "column value" : "column values";
        return new CheckResult(ERROR, result.size() + " unexpected " + values + " found: " + String.join(", ", result));
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        visitor.visit(this);
    }
}
