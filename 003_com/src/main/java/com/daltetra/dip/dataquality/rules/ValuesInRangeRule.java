/*
 * Checks, per column, how many values fall outside a hard range and a soft range, using a
 * ValuesInRangeMetric built from the rule's id, bounds and enable flags. The same construction
 * supplies the metric id, the list of metrics to compute and the value lookup, so these ids stay
 * aligned. Columns whose schema type is not numeric are handled separately: runForOneColumn
 * returns a warning for them and verifyPreConditions does not require their metric.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.ReadMetricValueHelper;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.dataquality.dqmetrics.ValuesInRangeMetric;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.DatasetCheckContext;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ValuesInRangeRule extends AbstractColumnsInRangeRule {

    public static final String TYPE = "ValuesInRangeRule";

    /**
     * Builds a new metric object on every call from the current field values rather than keeping
     * one.
     */
    private ValuesInRangeMetric getMetricForOneColumn(String column) {
        return new ValuesInRangeMetric(getId(), column, minimum, maximum, minimumEnabled, maximumEnabled, softMinimum, softMaximum, softMinimumEnabled, softMaximumEnabled);
    }

    @Override
    public String getMetricsIdForOneColumn(String column) {
        return getMetricForOneColumn(column).id;
    }

    @Override
    public List<Metric> getMetricsForOneColumn(String column) {
        return List.of(getMetricForOneColumn(column));
    }

    /**
     * A hard-range violation wins over a soft one. Hard 2 and soft 5 gives ERROR "2 values outside
     * range found"; hard 0 and soft 3 gives WARNING "3 values outside soft range found"; both 0
     * falls through to OK. Only a column present in the schema with a non-numeric type is turned
     * away early; a column absent from the schema proceeds to the metric read.
     */
    @Override
    protected AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        AbstractCheckContext.CheckOutcome outcome = AbstractCheckContext.CheckOutcome.OK;

        SchemaColumn fullColumn = ((DatasetCheckContext)context).getDataset().getSchema().getColumn(column);
        if (fullColumn != null && !fullColumn.getType().isNumeric()) {
            return new AbstractCheckContext.CheckResult(AbstractCheckContext.CheckOutcome.WARNING, "Cannot check: " + fullColumn.getType() + " is not numeric");
        }
        ValuesInRangeMetric metric = getMetricForOneColumn(column);
        // A read failure carries its own outcome and message, which are returned as the check
        // result unchanged.
        try {
            Map<String, Long> result = ReadMetricValueHelper.readLongMapMetricsValue(context, metric.id);
            long hard = result.get("hard");
            long soft = result.get("soft");
            if (hard > 0) {
                outcome = AbstractCheckContext.CheckOutcome.ERROR;
                return new AbstractCheckContext.CheckResult(outcome, hard + " values outside range found");

            } else if (soft > 0) {
                outcome = AbstractCheckContext.CheckOutcome.WARNING;
                return new AbstractCheckContext.CheckResult(outcome, soft + " values outside soft range found");
            }
        } catch (ReadMetricValueHelper.ReadMetricError e) {
            return new AbstractCheckContext.CheckResult(e.outcome, e.message);
        }
        return new AbstractCheckContext.CheckResult(outcome, "All column values within specified range");
    }

    /**
     * Requires metrics only for columns that exist in the schema with a numeric type, so a text
     * column never counts as a missing metric.
     */
    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> computedMetrics) {
        List<Metric> requiredMetrics = new ArrayList<>();
        for (String column : getColumns()) {
            SchemaColumn schemaColumn = dataset.getSchema().getColumn(column);
            if (schemaColumn != null && schemaColumn.getType().isNumeric()) {
                requiredMetrics.add(getMetricForOneColumn(column));
            }
        }
        return checkComputedMetricsPresent(requiredMetrics, computedMetrics);
    }

    /**
     * Double dispatch: calling visit with this resolves to the visitor's overload for this rule
     * type.
     */
    @Override
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        visitor.visit(this);
    }
}
