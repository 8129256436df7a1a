/*
 * Checks that each selected column's most frequent values all belong to an allowed value set. For
 * each column it reads a top-values metric holding one more value than the configured count,
 * parses the stored JSON list and keeps only the first N entries. It then checks that every one of
 * them is in valueSet. The column machinery and the combining of results come from
 * AbstractMultiColumnRule, and subclasses supply only N.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.ValuedMetric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.metrics.probes.AdvancedStatsDatasetProbeType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.MetricDataPoint;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public abstract class AbstractMultiColumnTopValuesRule
        extends AbstractMultiColumnRule
        implements MetricsBasedDataQualityRule {

    /**
     * Selected columns, returned as-is by getColumns.
     */
    public List<String> columns = new ArrayList<>();
    /**
     * Allowed values. A column passes only if each of its retained top values is in this list.
     */
    public List<String> valueSet = Lists.newArrayList();


    @Override
    public List<String> getColumns() {
        return columns;
    }

    @Override
    protected List<Metric> getMetricsForOneColumn(String column) {
        return List.of(Metric.deserializeMetric(getStringMetricForOneColumn(column)));
    }

    public abstract int getNumberTopValues();

    @Override
    protected CheckResult runForOneColumn(String column, AuthCtx authCtx, AbstractCheckContext context, MetricsComputationService.MetricsCheckRunReport runReport) throws Exception {
        // The context is looked up with the same metric id that getMetricsForOneColumn requested,
        // so both sides must keep building the id through getStringMetricForOneColumn.
        MetricDataPoint metricValue = context.getCurrentValue(getStringMetricForOneColumn(column));
        // A missing data point and a data point with a null value both give EMPTY rather than
        // ERROR, each with its own message.
        if (metricValue == null) {
            return new CheckResult(CheckOutcome.EMPTY, "Cannot check: no value" );
        }
        if (metricValue.value == null) {
            return new CheckResult(CheckOutcome.EMPTY, "Cannot check: empty value" );
        }
        
        List<String> metricValues = JSON.parse(metricValue.value, new TypeToken<List<String>>() {});
        metricValues.remove(null);
        
        // Construct sets to remove duplicates
        metricValues = metricValues.subList(0, Math.min(getNumberTopValues(), metricValues.size()));
        // LinkedHashSet removes duplicates while keeping rank order, so the message lists values
        // from most to least frequent.
        Set<String> metricValuesSet = new LinkedHashSet<>(metricValues);
        Set<String> checkValuesSet = new LinkedHashSet<>(valueSet);

        // Each retained top value must be allowed, but allowed values need not appear. For
        // example, top {x, y} against set {x, y, z} passes, while top {x, w} fails.
        boolean includes = checkValuesSet.containsAll(metricValuesSet);

        String metricValuesToDisplay = String.format("{%s}", String.join(", ", metricValuesSet));
        String checkValuesToDisplay = String.format("{%s}", String.join(", ", checkValuesSet));
        // An OK message shows only the top values. An ERROR message reads, for example, "{x, w}
        // not in {x, y, z}".
        return new CheckResult(includes ? CheckOutcome.OK : CheckOutcome.ERROR,
                includes ? metricValuesToDisplay : metricValuesToDisplay + " not in " + checkValuesToDisplay );
    }

    @Override
    public @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<ValuedMetric> computedMetrics) {
        return checkComputedMetricsPresent(computedMetrics);
    }

    @Override
    public @Nullable RuleValidationError verifyConfigOtherThanColumnsExistence(Dataset dataset) {
        // N must lie in 1..99, so the metric's parameter N+1 stays between 2 and 100.
        if(getNumberTopValues() <= 0){
            return new RuleValidationError("The number of top values must be at least 1");
        }
        if(getNumberTopValues() >= 100){
            return new RuleValidationError("The number of top values must be at most 99");
        }
        return null;
    }

    private String getStringMetricForOneColumn(String column) {
        // The metric asks for N+1 top values, and runForOneColumn cuts the parsed list back to N.
        // For example, N=3 puts "4" in the id and keeps the first three values.
        return Metric.buildMetricIdFromParts("adv_col_stats", AdvancedStatsDatasetProbeType.AdvancedStatsDatasetMetrics.TOPN.name(), column, Integer.toString(getNumberTopValues() + 1));
    }
}
