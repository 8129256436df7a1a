/*
 * Builds a card that shows the raw values of two variables with zero or more curves fitted to
 * them. The compiled card batches one value fetch of both columns and one curve fit per requested
 * curve into a single multi-computation. It then reads the results back by position into a result
 * holding both series and the fitted curves, so the plan's order and the result lookups must stay
 * in step.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.bivariate.FitCurve;
import com.daltetra.dip.eda.compute.computations.bivariate.FitCurve.FitCurveResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues.FetchValuesResult;
import com.daltetra.dip.eda.compute.curves.Curve;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FitCurveCard extends BivariateCard {

	public static final String TYPE = "fit_curve";

	/**
	 * Each entry produces one fit computation, and its fitted result keeps the same position in
	 * the card result.
	 */
	public List<Curve> curves;

	public FitCurveCard(Variable xColumn, Variable yColumn, List<Curve> curves) {
		this.xColumn = xColumn;
		this.yColumn = yColumn;
		this.curves = curves;
	}

	private FitCurveCard() {
	}

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputationResult>() {
            @Override
            public MultiComputation getComputationPlan() {
                List<Computation> plan = new ArrayList<>();
                // The fetch must come first, because the result at index 0 is read as the fetched
                // values; listing x before y makes series 0 the x values and series 1 the y
                // values.
                plan.add(new FetchValues(ImmutableList.of(xColumn.name, yColumn.name)));
                for (Curve curve : curves) {
                    plan.add(new FitCurve(xColumn.name, yColumn.name, curve));
                }
                return new MultiComputation(plan);
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(MultiComputationResult result) {
                List<FitCurveResult> parametrizedCurves = new ArrayList<FitCurveResult>();
                FetchValuesResult scatterData = result.get(0).as(FetchValuesResult.class);
                // Fit results start at index 1: with two curves, results 1 and 2 belong to curves
                // 0 and 1.
                for (int i = 0; i < curves.size(); i++) {
                    ComputationResult fitCurveResult = result.get(i+1);
                    if (fitCurveResult.isFullyAvailable()) {
                        parametrizedCurves.add(fitCurveResult.as(FitCurveResult.class));
                    } else {
                        // The null placeholder keeps the list aligned with the curves, so entry i
                        // still matches curve i when a fit is not fully available.
                        parametrizedCurves.add(null);
                    }
                }
                return new FitCurveCardResult(parametrizedCurves, scatterData.series.get(0), scatterData.series.get(1));
            }
        };
    }

    public static class FitCurveCardResult extends CardResult {
        /**
         * Same length and order as the card's curves, with null for any fit that was not fully
         * available.
         */
        public List<FitCurveResult> parametrizedCurves;
        public double[] xSeries;
        public double[] ySeries;

        public FitCurveCardResult(List<FitCurveResult> parametrizedCurves, double[] xSeries, double[] ySeries) {
            this.parametrizedCurves = parametrizedCurves;
            this.xSeries = xSeries;
            this.ySeries = ySeries;
        }

        private FitCurveCardResult() {
        }

    }
}
