/*
 * Plans and reads the summary numbers behind a box plot of one numeric column: quantiles, mean,
 * row count, standard deviation and a complete-value count. The plan is a MultiComputation whose
 * five parts build reads back by position, so their order must stay in step. Any part that is not
 * fully available leaves its fields null rather than failing the whole fragment.
 */
package com.daltetra.dip.eda.worksheets.cards.fragments;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.Mean;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import org.jspecify.annotations.Nullable;

@UIModel
public class BoxPlotFragment extends ImmutableValueObject {
    public @Nullable Long count;
    public @Nullable Long countComplete;
    public @Nullable Double min;
    public @Nullable Double max;
    public @Nullable Double mean;
    public @Nullable Double median;
    public @Nullable Double pc25;
    public @Nullable Double pc75;
    public @Nullable Double pc01;
    public @Nullable Double pc99;
    public @Nullable Double stdDev;

    public static Computation getComputationPlan(String column) {
        // Quantiles 0.0 and 1.0 double as min and max, and the 0.01 and 0.99 quantiles fill the
        // extra percentile fields.
        return new MultiComputation(
                new Quantiles(column, Lists.newArrayList(0.0, 0.01, 0.25, 0.5, 0.75, 0.99, 1.0)),
                new Mean(column, null),
                new Count(),
                new StdDev(column),
                CountCompleteFragment.getComputationPlan(column));
    }

    public static BoxPlotFragment build(ComputationResult result) {
        BoxPlotFragment boxPlot = new BoxPlotFragment();
        // An unavailable overall result yields a fragment with every field null.
        if (!result.isAvailable()) {
            return boxPlot;
        }

        MultiComputation.MultiComputationResult mcr = result.asMulti();
        // Indices 0 to 4 follow the order in getComputationPlan; each part is checked on its own,
        // so a failed standard deviation, for example, still leaves the quantiles filled.
        Quantiles.QuantilesResult quantilesResult = mcr.get(0).isFullyAvailable() ? mcr.get(0).as(Quantiles.QuantilesResult.class) : null;
        Mean.MeanResult meanResult = mcr.get(1).isFullyAvailable() ? mcr.get(1).as(Mean.MeanResult.class) : null;
        Count.CountResult countResult = mcr.get(2).isFullyAvailable() ? mcr.get(2).as(Count.CountResult.class) : null;
        StdDev.StdDevResult stdDevResult = mcr.get(3).isFullyAvailable() ? mcr.get(3).as(StdDev.StdDevResult.class) : null;

        // CountCompleteFragment handles the availability check for its own part and may return
        // null.
        Long countComplete = CountCompleteFragment.buildResult(mcr.get(4));

        if (null != meanResult) {
            boxPlot.mean = meanResult.value;
        }

        if (null != countComplete) {
            boxPlot.countComplete = countComplete;
        }

        if (null != countResult) {
            boxPlot.count = countResult.count;
        }

        if (null != quantilesResult) {
            // getMand is called only with the fractions requested in getComputationPlan.
            boxPlot.min = quantilesResult.getMand(0.0).quantile;
            boxPlot.max = quantilesResult.getMand(1.0).quantile;
            boxPlot.median = quantilesResult.getMand(0.5).quantile;
            boxPlot.pc25 = quantilesResult.getMand(0.25).quantile;
            boxPlot.pc75 = quantilesResult.getMand(0.75).quantile;
            boxPlot.pc99 = quantilesResult.getMand(0.99).quantile;
            boxPlot.pc01 = quantilesResult.getMand(0.01).quantile;
        }

        if (null != stdDevResult) {
            boxPlot.stdDev = stdDevResult.value;
        }

        return boxPlot;
    }
}
