/*
 * Fits or tests a list of distributions against one numerical column and adds a histogram of that
 * column. For each requested distribution, the plan holds a fit when no fixed parameters are
 * given, and otherwise a test of the given parameters. The histogram plan is appended last. When
 * the whole result is available, sub-results are read back by the same index as the requests, and
 * the final one becomes the histogram. Each fit or test is packed into a SingleFitResult carrying
 * the parameters, the plot data and the statistical tests.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.TestDistribution;
import com.daltetra.dip.eda.compute.distributions.Distribution;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.NumericalHistogramFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class FitDistributionCard extends UnivariateCard implements CardWithConfidenceLevel {

    public static final String TYPE = "fit_distribution";
    /**
     * The order of this list fixes the order of the leading plan entries.
     * buildFromFullyAvailableResult relies on it to match result.get(i) to request i.
     */
    public List<RequestedDistribution> distributions;
    /**
     * Written through setConfidenceLevel from the CardWithConfidenceLevel contract.
     */
    public double confidenceLevel;

    public FitDistributionCard(Variable column, List<RequestedDistribution> distributions) {
        this.column = column;
        this.distributions = distributions;
    }

    private FitDistributionCard() {
        super();
    }

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {

            @Override
            public MultiComputation getComputationPlan() {
                // Plan layout: with requests [A, B] the plan is [computation for A, computation
                // for B, histogram], three entries in all.
                List<Computation> plan = new ArrayList<>();

                for (RequestedDistribution distribution : distributions) {
                    // A null fixedParameters asks for the parameters to be estimated. A non-null
                    // value means the given fitted distribution is only tested against the data.
                    if (distribution.fixedParameters == null) {
                        plan.add(new FitDistribution(column.name, distribution.distribution, true));
                    } else {
                        plan.add(new TestDistribution(column.name, distribution.fixedParameters));
                    }
                }
                plan.add(NumericalHistogramFragment.getPlan(column));
                return new MultiComputation(plan);
            }

            @Override
            protected CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
                List<SingleFitResult> distributionResults = new ArrayList<>();
                // Iterates over the requests, not the result, so the trailing histogram entry is
                // never visited in this loop.
                for (int i = 0; i < distributions.size(); i++) {
                    RequestedDistribution requestedDistribution = distributions.get(i);
                    // Uses the same null test as the plan, so the cast matches the kind of
                    // computation placed at index i.
                    if (requestedDistribution.fixedParameters == null) {
                        FitDistribution.FitDistributionResult distribFit = result.get(i).as(FitDistribution.FitDistributionResult.class);
                        // For a fit, the parameters come from the fit result and the plot and
                        // tests come from its embedded test part. Every entry receives the
                        // warnings collected over the whole multi-result.
                        distributionResults.add(new SingleFitResult(distributions.get(i).distribution, distribFit.fit, distribFit.test.plot, distribFit.test.test, result.collectWarnings()));
                    } else {
                        TestDistribution.TestDistributionResult distribTest = result.get(i).as(TestDistribution.TestDistributionResult.class);
                        // For a fixed-parameter test, the reported fit is the requested parameters
                        // themselves, since nothing was estimated.
                        distributionResults.add(new SingleFitResult(distributions.get(i).distribution, requestedDistribution.fixedParameters, distribTest.plot, distribTest.test, result.collectWarnings()));
                    }
                }

                // The histogram is the last entry, at index distributions.size(); with two
                // requests that is index 2.
                ComputationResult histogramCompResult = result.get(result.size() - 1);
                NumericalHistogramFragment histogram = NumericalHistogramFragment.buildResult(histogramCompResult);

                return new FitDistributionCardResult(distributionResults, histogram);
            }
        };
    }

    @UIModel
    public static class RequestedDistribution extends ImmutableValueObject {

        public Distribution distribution;
        /**
         * Null selects a fit; a value selects a test of exactly these parameters.
         */
        public Distribution.@Nullable FittedDistribution fixedParameters;

        public RequestedDistribution(Distribution distribution, Distribution.FittedDistribution fixedParameters) {
            this.distribution = distribution;
            this.fixedParameters = fixedParameters;
        }

        /**
         * Shorthand for requesting a fit: fixedParameters is left null.
         */
        public RequestedDistribution(Distribution distribution) {
            this.distribution = distribution;
            this.fixedParameters = null;
        }

        private RequestedDistribution() {
            super();
        }

    }

    @UIModel
    public static class SingleFitResult extends ImmutableValueObject {

        public Distribution distribution;
        public Distribution.FittedDistribution fit;
        public TestDistribution.PlotData plot;
        public TestDistribution.StatTests test;
        public List<String> warnings;

        public SingleFitResult(Distribution distribution, Distribution.FittedDistribution fit, TestDistribution.PlotData plot, TestDistribution.StatTests test, List<String> warnings) {
            this.distribution = distribution;
            this.fit = fit;
            this.plot = plot;
            this.test = test;
            this.warnings = warnings;
        }

        private SingleFitResult() {
            super();
        }
    }

    /**
     * Holds one SingleFitResult per request, in request order, plus the column histogram.
     */
    public static class FitDistributionCardResult extends CardResult {

        public List<SingleFitResult> distributions;
        public NumericalHistogramFragment histogram;

        public FitDistributionCardResult(List<SingleFitResult> distributions, NumericalHistogramFragment histogram) {
            this.distributions = distributions;
            this.histogram = histogram;
        }

        private FitDistributionCardResult() {
            super();
        }

    }

}
