/*
 * Combines summary stats, a frequency table and a quantile table for one variable into a single
 * MultiComputation, then splits its result back into rows. getComputationPlan adds sub-plans in a
 * fixed order, each gated by a payload flag and, for the tables, by column kind. extractRows walks
 * the same gates in the same order to find each sub-result by position, so the two methods must
 * stay in step. validate checks that each enabled child analysis targets the parent's variable
 * before delegating to it.
 */
package com.daltetra.dip.recipes.eda.univariate;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.recipes.eda.UnivariateRecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class UnivariateAnalysisWrapper extends UnivariateAnalysis {
    public UnivariateAnalysisSummaryStats summaryStats;
    public UnivariateAnalysisFrequencyTable frequencyTable;
    public UnivariateAnalysisQuantileTable quantileTable;

    private UnivariateAnalysisWrapper() {}
    /**
     * All three children start out on the same Variable; the fields are public, which is why
     * validate re-checks that each one still matches.
     */
    public UnivariateAnalysisWrapper(Variable column) {
        this.column = column;
        this.summaryStats = new UnivariateAnalysisSummaryStats(column);
        this.frequencyTable = new UnivariateAnalysisFrequencyTable(column);
        this.quantileTable = new UnivariateAnalysisQuantileTable(column);
    }

    @Override
    public Computation getComputationPlan(UnivariateRecipePayloadParams payloadParams) {
        // Sub-plans are added in order: summary stats, then frequency, then quantile. extractRows
        // depends on this order because it reads results by index.
        List<Computation> computations = new ArrayList<>();
        if (payloadParams.withSummaryStats) {
            computations.add(summaryStats.getComputationPlan(payloadParams));
        }
        // Frequency tables are planned only for categorical columns and quantile tables only for
        // continuous ones, whatever the payload flags say.
        if (column.isCategorical() && payloadParams.withFrequencyTable) {
            computations.add(frequencyTable.getComputationPlan(payloadParams));
        }
        if (column.isContinuous() && payloadParams.withQuantileTable) {
            computations.add(quantileTable.getComputationPlan(payloadParams));
        }
        return new MultiComputation(computations);
    }

    @Override
    public List<Row> extractRows(ComputationResult result, UnivariateRecipePayloadParams payloadParams, ColumnFactory cf, RowFactory rf) {
        List<Row> rows = new ArrayList<>();
        MultiComputation.MultiComputationResult mcr = result.asMulti();
        // The confidence-level settings row comes before all analysis rows, with origin SETTINGS
        // and the configured level as its value.
        if (payloadParams.withConfidenceIntervals) {
            Row row = rf.row();
            row.put(cf.column("variable"), column.name);
            row.put(cf.column("origin"), "SETTINGS");
            row.put(cf.column("statistic_type"), "CONFIDENCE_LEVEL");
            row.put(cf.column("value"), payloadParams.confidenceLevel);
            rows.add(row);
        }
        // Position of the next sub-result. With summary stats on and a categorical column with
        // frequency on, summary stats read index 0, i becomes 1, and the frequency table reads
        // index 1. With summary stats off, the frequency table reads index 0.
        int i = 0;
        if (payloadParams.withSummaryStats) {
            ComputationResult summaryStatsResult = mcr.get(i++);
            rows.addAll(summaryStats.extractRows(summaryStatsResult, payloadParams, cf, rf));
        }
        if (column.isCategorical() && payloadParams.withFrequencyTable) {
            ComputationResult frequencyTableResult = mcr.get(i);
            rows.addAll(frequencyTable.extractRows(frequencyTableResult, payloadParams, cf, rf));
        }
        if (column.isContinuous() && payloadParams.withQuantileTable) {
            ComputationResult quantileTableResult = mcr.get(i);
            rows.addAll(quantileTable.extractRows(quantileTableResult, payloadParams, cf, rf));
        }
        return rows;
    }

    @Override
    public void validate(UnivariateRecipePayloadParams payloadParams) {
        if (payloadParams.withSummaryStats) {
            if (!summaryStats.column.equals(column)) {
                throw ErrorContext.iae(String.format(
                        "Summary stats variable (%s, %s) does not match parent analysis variable (%s, %s)",
                        summaryStats.column.name, summaryStats.column.type.name(),
                        column.name, column.type.name()
                ));
            }
            summaryStats.validate(payloadParams);
        }
        if (payloadParams.withFrequencyTable) {
            if (!frequencyTable.column.equals(column)) {
                throw ErrorContext.iae(String.format(
                        "Frequency table variable (%s, %s) does not match parent analysis variable (%s, %s)",
                        frequencyTable.column.name, frequencyTable.column.type.name(),
                        column.name, column.type.name()
                ));
            }
            if (column.isCategorical()) {
                frequencyTable.validate(payloadParams);
            }
        }
        if (payloadParams.withQuantileTable) {
            if (!quantileTable.column.equals(column)) {
                throw ErrorContext.iae(String.format(
                        "Quantile table variable (%s, %s) does not match parent analysis variable (%s, %s)",
                        quantileTable.column.name, quantileTable.column.type.name(),
                        column.name, column.type.name()
                ));
            }
            if (column.isContinuous()) {
                quantileTable.validate(payloadParams);
            }
        }
    }
}
