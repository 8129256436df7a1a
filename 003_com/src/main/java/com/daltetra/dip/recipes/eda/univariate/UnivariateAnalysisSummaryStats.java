/*
 * Turns one variable's summary statistics into output rows. getComputationPlan builds a
 * SummaryStats from the column, the payload's confidence settings and the compute selection, and
 * returns that object's plan. extractRows rebuilds the same SummaryStats and reads it against the
 * result. If the result is available it uses the computed stats; otherwise it uses not-computed
 * placeholders. It then emits one row per stat, plus lower and upper confidence rows where
 * requested. Both methods get the stat list from the same inputs, so what is extracted matches
 * what was planned.
 */
package com.daltetra.dip.recipes.eda.univariate;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsBuilder;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.FilterFormatter;
import com.daltetra.dip.recipes.eda.UnivariateRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UnivariateAnalysisSummaryStats extends UnivariateAnalysis {

    private UnivariateAnalysisSummaryStats() {}
    public UnivariateAnalysisSummaryStats(Variable column) {
        this.column = column;
    }
    /**
     * Written into the origin column of every row this class produces, so rows can be told apart
     * from the settings, frequency and quantile rows.
     */
    public static final String TYPE = "SUMMARY_STATS";

    /**
     * Both getComputationPlan and extractRows pass this to the builder, so the stat list at
     * extraction comes from whatever selection it holds at that moment.
     */
    public UnivariateSummaryStatsBuilder.StatsToCompute compute = new UnivariateSummaryStatsBuilder.StatsToCompute();

    @Override
    public Computation getComputationPlan(UnivariateRecipePayloadParams payloadParams) {
        SummaryStats summaryStats = new UnivariateSummaryStatsBuilder(
                column,
                payloadParams.confidenceLevel,
                payloadParams.withConfidenceIntervals,
                compute
        ).buildSummaryStats();
        return summaryStats.getComputationPlan();
    }

    @Override
    public List<Row> extractRows(ComputationResult result, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf) {
        // Rebuilt rather than kept from planning, from the same column, compute selection and
        // payload parameters, so the stat order and kinds come from those inputs.
        SummaryStats summaryStats = new UnivariateSummaryStatsBuilder(
                column,
                payloadParams.confidenceLevel,
                payloadParams.withConfidenceIntervals,
                compute
        ).buildSummaryStats();
        List<Row> rows = new ArrayList<>();
        // Collected once from the whole result; rowBase attaches them only to NOT_COMPUTED stats,
        // while computed stats carry their own single message.
        Collection<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();
        List<SummaryStats.ComputedStat> computedStats;
        if (result.isAvailable()) {
            // An available result is cast to MultiComputationResult; any other result class would
            // throw ClassCastException here.
            MultiComputation.MultiComputationResult mcr = (MultiComputation.MultiComputationResult) result;
            computedStats = summaryStats.getComputedStats(mcr);
        } else {
            // When nothing was computed, each stat still yields its rows, just without a value, so
            // the output keeps one entry per requested statistic.
            computedStats = summaryStats.getNotComputedStats();
        }
        for (SummaryStats.ComputedStat stat: computedStats) {
            List<Row> rowsForStat = extractRows(stat, warnings, errors, payloadParams, cf, rf);
            rows.addAll(rowsForStat);
        }
        return rows;
    }

    /**
     * Produces the main row for a stat, then two extra rows when intervals are requested and the
     * stat supports them. For example, a stat of type MEAN yields MEAN, MEAN_CI_LOWER and
     * MEAN_CI_UPPER.
     */
    private List<Row> extractRows(SummaryStats.ComputedStat stat, Collection<String> warnings, Collection<String> errors, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf) {
        List<Row> rows = new ArrayList<>();
        Row row = rowBase(stat, warnings, errors, cf, rf);
        row.put(cf.column("statistic_type"), stat.statType);
        // The value column is filled only when the stat kind matches and its value is non-null.
        // INT values are widened to long and FLOAT values to double. NOT_COMPUTED stats leave the
        // value absent.
        if (stat.type == SummaryStats.ComputedStatType.INT && stat.intValue != null) {
            row.put(cf.column("value"), stat.intValue.longValue());
        }
        if (stat.type == SummaryStats.ComputedStatType.FLOAT && stat.floatValue != null) {
            row.put(cf.column("value"), stat.floatValue.doubleValue());
        }
        // Only the first filter is used. It must be an AnumFilter, and any other filter class
        // throws IllegalArgumentException. An empty or null array leaves the value absent.
        if (stat.type == SummaryStats.ComputedStatType.FILTERS && stat.filterValues != null && stat.filterValues.length > 0) {
            Filter filter = stat.filterValues[0];
            if (!(filter instanceof AnumFilter anumFilter)) {
                throw new IllegalArgumentException(String.format("Unexpected filter for summary stat mode: %s", filter.getClass().getSimpleName()));
            }
            row.put(cf.column("value"), FilterFormatter.formatValue(anumFilter));
        }
        rows.add(row);
        // Bound rows are added even when a bound is null; in that case the value column is simply
        // left out of that row.
        if (payloadParams.withConfidenceIntervals && stat.supportsConfidenceInterval) {
            Row row1 = rowBase(stat, warnings, errors, cf, rf);
            row1.put(cf.column("statistic_type"), String.format("%s_CI_LOWER", stat.statType));
            if (stat.lower != null) {
                row1.put(cf.column("value"), stat.lower.doubleValue());
            }
            rows.add(row1);
            Row row2 = rowBase(stat, warnings, errors, cf, rf);
            row2.put(cf.column("statistic_type"), String.format("%s_CI_UPPER", stat.statType));
            if (stat.upper != null) {
                row2.put(cf.column("value"), stat.upper.doubleValue());
            }
            rows.add(row2);
        }
        return rows;
    }

    /**
     * Builds the columns shared by every row of a stat: the variable name and origin. It also
     * picks the message source by stat kind. NOT_COMPUTED stats get the result-wide warnings and
     * errors as JSON lists. Other stats get their own warning or failure message wrapped in a
     * one-element list. Null or empty messages add no column.
     */
    private Row rowBase(SummaryStats.ComputedStat stat, Collection<String> warnings, Collection<String> errors, ColumnFactory cf, RowFactory rf) {
        Row row = rf.row();
        row.put(cf.column("variable"), column.name);
        row.put(cf.column("origin"), TYPE);
        if (stat.type == SummaryStats.ComputedStatType.NOT_COMPUTED) {
            if (!warnings.isEmpty()) {
                row.put(cf.column("warnings"), JSON.json(warnings));
            }
            if (!errors.isEmpty()) {
                row.put(cf.column("errors"), JSON.json(errors));
            }
        } else {
            if (stat.warning != null && !stat.warning.isEmpty()) {
                row.put(cf.column("warnings"), JSON.json(Collections.singletonList(stat.warning)));
            }
            if (stat.failureMessage != null && !stat.failureMessage.isEmpty()) {
                row.put(cf.column("errors"), JSON.json(Collections.singletonList(stat.failureMessage)));
            }
        }
        return row;
    }
}
