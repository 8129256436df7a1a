/*
 * Computes a correlation matrix over a list of columns using either Pearson or Spearman
 * correlation. The plan holds one pairwise computation for each unordered pair of columns,
 * including each column with itself, in upper-triangle row order. Building the result copies each
 * fully available correlation into a flat array at the same index as its computation. If any
 * sub-computation is still not computed, the card is reported unavailable. Otherwise the scores go
 * out with the warnings and the messages of failed pairs.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.bivariate.Pearson;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.HeatmapParams;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CorrelationMatrixCard extends MultivariateCard {

    public enum CorrelationMetric {
        PEARSON,
        SPEARMAN
    }

    public static final String TYPE = "correlation_matrix";
    /**
     * Defaults to PEARSON, but the public constructor always overwrites it with its argument.
     */
    public CorrelationMetric metric = CorrelationMetric.PEARSON;
    public HeatmapParams heatmapParams;

    public CorrelationMatrixCard(List<Variable> columns, CorrelationMetric metric, HeatmapParams heatmapParams) {
        this.columns = columns;
        this.metric = metric;
        // A null heatmapParams is replaced by a default HeatmapParams, so the field is non-null
        // after the public constructor.
        if (null != heatmapParams) {
            this.heatmapParams = heatmapParams;
        } else {
            this.heatmapParams = new HeatmapParams();
        }
    }

    private CorrelationMatrixCard() {
        super();
    }

    @Override
    protected CompiledCard compileNoSplitNoFilter() {
        return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {

            @Override
            public MultiComputation getComputationPlan() {
                List<Computation> scoreParams = new ArrayList<>();
                // j starts at i, so the diagonal is included and each pair appears once. With 3
                // columns the order is (0,0), (0,1), (0,2), (1,1), (1,2), (2,2), which gives six
                // computations.
                for (int i = 0; i < columns.size(); i++) {
                    for (int j = i; j < columns.size(); j++) {
                        // The same metric field picks both the computation built here and the
                        // result class cast to in buildFromAvailableResult, so the two switches
                        // must stay in step.
                        switch (metric) {
                            case PEARSON:
                                scoreParams.add(new Pearson(columns.get(i).name, columns.get(j).name));
                                break;
                            case SPEARMAN:
                                scoreParams.add(new Spearman(columns.get(i).name, columns.get(j).name));
                                break;
                        }
                    }
                }
                return new MultiComputation(scoreParams);
            }

            @Override
            protected CardResult buildFromAvailableResult(MultiComputation.MultiComputationResult result, ComputationResultDataStreamer dataStreamer) {
                // The size n(n+1)/2 equals the number of pairs the plan loop adds; 3 columns give
                // 3*4/2 = 6 slots. Slot i holds the score of plan entry i.
                Double[] scores = new Double[columns.size() * (columns.size() + 1) / 2];
                for (int i = 0; i < result.size(); i++) {
                    ComputationResult scoreResult = result.get(i);
                    // Entries whose sub-result is not fully available stay null in the boxed
                    // Double array rather than getting a numeric placeholder.
                    if (scoreResult.isFullyAvailable()) {
                        switch (metric) {
                            case PEARSON:
                                scores[i] = scoreResult.as(Pearson.PearsonResult.class).correlation;
                                break;
                            case SPEARMAN:
                                scores[i] = scoreResult.as(Spearman.SpearmanResult.class).correlation;
                                break;
                        }
                    }
                }

                // The check runs after the fill loop. When it is true, the partly filled scores
                // are dropped and only the NOT_COMPUTED reason is returned.
                if (result.isAtLeastPartiallyNotComputed()) {
                    return new CardResult.UnavailableCardResult(CardResult.UnavailabilityReason.NOT_COMPUTED, null, null);
                }
                
                // Null entries in scores here are pairs that were not fully available; the ones
                // that failed have their messages listed by collectPartialErrors.
                return new CorrelationMatrixCardResult(scores, result.collectWarnings(), collectPartialErrors(result));
            }

            // Walks every sub-result in plan order and keeps the message of each failed one. It
            // returns an empty list when no pair failed.
            protected List<String> collectPartialErrors(MultiComputation.MultiComputationResult results) {
                List<String> output = new ArrayList<>();
                for (ComputationResult result : results) {
                    if (result.isFailed()) {
                        output.add(result.asFailed().message);
                    }
                }
                return output;
            }
        };
    }

    /**
     * scores is the flat upper triangle laid out as in getComputationPlan. partialErrors is marked
     * nullable, but this card always passes a list.
     */
    public static class CorrelationMatrixCardResult extends CardResult {
        Double[] scores;
        @Nullable List<String> partialErrors;

        public CorrelationMatrixCardResult(Double[] scores, List<String> warnings, List<String> partialErrors) {
            super(warnings);
            this.scores = scores;
            this.partialErrors = partialErrors;
        }

        private CorrelationMatrixCardResult() {
            super();
        }
    }
}
