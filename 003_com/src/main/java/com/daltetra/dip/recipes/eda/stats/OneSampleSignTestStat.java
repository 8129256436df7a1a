/*
 * Runs a one-sample sign test of a column against a hypothesized median and produces one output
 * row. The plan holds a box-plot computation at index 0 and the SignTest1Samp computation at index
 * 1, and extractRows reads them back by those indexes. fillTestParams writes the test name, the
 * variable and the hypothesized median, so the row shows the value that was tested.
 */
package com.daltetra.dip.recipes.eda.stats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.SignTest1Samp;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OneSampleSignTestStat extends AbstractTestStat {
    private static final String ONE_SAMPLE_SIGN_TEST = "SIGN_TEST_ONE_SAMPLE";

    public String column;
    /**
     * Defaults to 0, so a stat built with the no-argument constructor tests against a median of 0
     * unless the field is set afterwards.
     */
    public double hypothesizedMedian = 0D;

    public OneSampleSignTestStat(String column, double hypothesizedMedian) {
        this.column = column;
        this.hypothesizedMedian = hypothesizedMedian;
    }

    public OneSampleSignTestStat() {
        super();
    }

    @Override
    public MultiComputation getComputationPlan(StatsTestRecipePayloadParams<?> payloadParams) {
        // The same column and median are passed to the test and written by fillTestParams, so the
        // reported median always matches the one that was tested.
        Computation testComputation = new SignTest1Samp(this.column, this.hypothesizedMedian);
        return new MultiComputation(
                BoxPlotFragment.getComputationPlan(this.column),
                testComputation);
    }

    @Override
    protected void fillTestParams(Row row, ColumnFactory cf) {
        row.put(cf.column("test"), ONE_SAMPLE_SIGN_TEST);
        row.put(cf.column("variable"), this.column);
        row.put(cf.column("hypothesized_median"), this.hypothesizedMedian);
    }

    @Override
    public List<Row> extractRows(ComputationResult result, StatsTestRecipePayloadParams<?> payloadParams, ColumnFactory cf, RowFactory rf) {
        double significanceLevel = payloadParams.significanceLevel();
        List<String> warnings = result.collectWarnings();
        Collection<String> errors = result.collectErrors();
        Row row = rowBase(significanceLevel, warnings, errors, cf, rf);
        // An unavailable overall result yields only the base row, with no sample statistics or
        // counts.
        if(!result.isAvailable()) {
            return Collections.singletonList(row);
        }
        MultiComputation.MultiComputationResult mcr = result.asMulti();

        BoxPlotFragment boxPlot = BoxPlotFragment.build(mcr.get(0));

        row.put(cf.column("sample_statistics"), JSON.json(boxPlot));

        // If only the test failed, the row keeps sample_statistics, but the counts, p_value and
        // conclusion stay empty.
        if(mcr.get(1).isAvailable()) {
            SignTest1Samp.SignTest1SampResult tr = mcr.get(1).as(SignTest1Samp.SignTest1SampResult.class);

            double pValue = tr.pvalue;

            String conclusion = conclusion(pValue, significanceLevel);
            // nbSmaller maps to "inferior" and nbLarger to "superior"; swapping them would
            // mislabel the direction of the counts.
            row.put(cf.column("count_inferior_to_hypothesized_median"), tr.nbSmaller);
            row.put(cf.column("count_superior_to_hypothesized_median"), tr.nbLarger);
            row.put(cf.column("count_equal_to_hypothesized_median"), tr.nbEqual);
            row.put(cf.column("p_value"), pValue);
            row.put(cf.column("conclusion"), conclusion);
        }

        return Collections.singletonList(row);
    }

}
