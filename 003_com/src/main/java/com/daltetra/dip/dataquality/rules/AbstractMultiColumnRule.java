/*
 * Runs one data quality check per selected column and folds the per-column results into a single
 * rule result. Subclasses supply the column list, the metrics each column needs and the check for
 * one column. getMetrics and run both walk that list in order. Any column can end the whole run
 * early by throwing MultiRunStopException. verifyConfig checks the list against the dataset schema
 * before handing off to a subclass hook.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataquality.ReadMetricValueHelper.ReadMetricError;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class AbstractMultiColumnRule extends AbstractNewDataQualityRule implements MetricsBasedDataQualityRule {

    public abstract List<String> getColumns();

    protected abstract List<Metric> getMetricsForOneColumn(String column);

    protected abstract AbstractCheckContext.CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception;

    @Override
    public List<Metric> getMetrics() {
        // Flattens each column's metrics in column order, so columns [a, b] needing two metrics
        // each give four metrics: a's two, then b's two.
        return getColumns().stream().flatMap(c -> getMetricsForOneColumn(c).stream()).collect(Collectors.toList());
    }

    @Override
    public CheckResult run(AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        try {
            // Starting from EMPTY and folding with worstOf means an empty column list yields
            // EMPTY, and otherwise the most severe column outcome wins.
            CheckOutcome outcome = CheckOutcome.EMPTY;
            Map<String, CheckResult> results = new HashMap<>();
            for (String column : getColumns()) {
                AbstractCheckContext.CheckResult checkResult = runForOneColumn(column, authCtx, context, runReport);
                // A repeated column name is checked twice and both runs feed the outcome, but only
                // the later result stays in the map.
                results.put(column, checkResult);
                outcome = CheckOutcome.worstOf(outcome, checkResult.outcome);
            }
            // With exactly one column, that column's result is returned unchanged rather than
            // wrapped in a JSON object.
            if (getColumns().size() == 1) {
                return results.get(getColumns().get(0));
            }
            // For several columns the message is a JSON object keyed by column name. HashMap does
            // not keep column order, so the keys may appear in any order.
            return new CheckResult(outcome, new Gson().toJsonTree(results).toString());
        } catch (ReadMetricError e) {
            return new CheckResult(e.outcome, e.message);
        } catch (MultiRunStopException e) {
            return e.result;
        }
    }

    @Override
    public @Nullable RuleValidationError verifyConfig(Dataset dataset) {
        // Checks run in a fixed order: empty list, blank names, names missing from the schema,
        // then the subclass hook. Only the first failure is reported.
        if (getColumns().isEmpty()) {
            return new RuleValidationError("Selected column list cannot be empty");
        }
        if (getColumns().stream().anyMatch(StringUtils::isBlank)) {
            return new RuleValidationError("Selected column list contains empty values");
        }

        Set<String> schemaColumnsSet = dataset.getSchema().getColumns().stream().map(SchemaColumn::getName).collect(Collectors.toSet());
        List<String> listNonExistingColumns = getColumns().stream().filter(c -> !schemaColumnsSet.contains(c)).collect(Collectors.toList());
        if (!listNonExistingColumns.isEmpty()) {
            // For example, columns [a, zz] against a schema of {a, b} give "Selected column(s)
            // ['zz'] do not exist".
            return new RuleValidationError("Selected column(s) ['" + String.join(",", listNonExistingColumns) + "'] do not exist");
        }
        return verifyConfigOtherThanColumnsExistence(dataset);
    }

    /**
     * Hook for rule-specific checks, called only after every selected column is known to exist.
     * Returning null means the configuration passes.
     */
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        return null;
    }


    /**
     * Carries a finished CheckResult out of runForOneColumn so that run returns it at once as the
     * result for the whole rule.
     */
    protected static class MultiRunStopException extends Exception {
        public final transient CheckResult result;

        MultiRunStopException(CheckResult result) {
            this.result = result;
        }
    }
}
