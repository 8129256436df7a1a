/*
 * Runs a Shapiro–Wilk normality test on one column and turns the result into a single output row.
 * getComputationPlan puts a box-plot computation first and the Shapiro computation second, and
 * extractRows reads them back by index 0 and 1, so the two orders must stay aligned.
 * fillTestParams records the test name and the variable. The inherited rowBase is given the
 * significance level, warnings and errors.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OneSampleShapiroTestStat extends AbstractTestStat {

    /**
     * The value written to the "test" column.
     */
    private static final String ONE_SAMPLE_SHAPIRO_TEST = "SHAPIRO_WILK_TEST_ONE_SAMPLE";

    /**
     * The column being tested; it feeds both the box plot and the Shapiro computation.
     */
    public String column;

    public OneSampleShapiroTestStat(String column) {
        this.column = column;
    }

    public OneSampleShapiroTestStat() {
        super();
    }

    @Override
    public MultiComputation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams) {
        Computation testComputation = new Shapiro(column);
        return new MultiComputation(
                BoxPlotFragment.getComputationPlan(this.column),
                testComputation);
    }

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        row.put(cf.column("test"), ONE_SAMPLE_SHAPIRO_TEST);
        row.put(cf.column("variable"), this.column);
    }

    @Override
    public List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, ColumnFactory cf, RowFactory rf) {
        double significanceLevel = payloadParams.significanceLevel();
        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();
        Row row = rowBase(significanceLevel, warnings, errors, cf, rf);
        // If the whole multi-computation is unavailable, the row holds only the base fields, with
        // no box plot and no test values.
        if(!result.isAvailable()) {
            return Collections.singletonList(row);
        }
        MultiComputation.MultiComputationResult mcr = result.asMulti();

        BoxPlotFragment boxPlot = BoxPlotFragment.build(mcr.get(0));

        row.put(cf.column("sample_statistics"), JSON.json(boxPlot));

        // The box plot can succeed while the test fails. In that case the row carries
        // sample_statistics but leaves w_statistic, p_value and conclusion empty.
        if(mcr.get(1).isAvailable()) {
            Shapiro.ShapiroResult tr = mcr.get(1).as(Shapiro.ShapiroResult.class);

            double pValue = tr.pvalue;

            // The inherited conclusion helper derives the text from the p-value and the
            // significance level.
            String conclusion = conclusion(pValue, significanceLevel);
            row.put(cf.column("w_statistic"), tr.statistic);
            row.put(cf.column("p_value"), pValue);
            row.put(cf.column("conclusion"), conclusion);
        }

        return Collections.singletonList(row);
    }


}
