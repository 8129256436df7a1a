/*
 * Builds a two-column table that describes how a tabular prediction model searches hyperparameters
 * and splits data for cross-validation. Rows whose second cell is empty act as section labels. A
 * first switch on the search strategy adds the strategy rows. The time limit and parallelism rows
 * are then added for every strategy. A second switch on the cross-validation mode adds the split
 * rows. Models that are not tabular, or that have no grid search params, get a one-cell table with
 * a fixed message instead.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HyperparameterCrossValidationStrategyTableExtractor implements ModelExtractor<List<List<String>>> {

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {

        // Non-tabular models get the same single-cell fallback as models without search settings,
        // so the returned table is never empty.
        if (!(model instanceof TabularPredictionModelDetails)) {
            return Collections.singletonList(Collections.singletonList("No hyperparameter cross validation strategy."));
        }
        TabularPredictionModelDetails predictionModelDetails = (TabularPredictionModelDetails) model;
        // Both modeling and its grid_search_params are checked because either can be absent, and
        // reading grid_search_params through a null modeling would throw.
        if (predictionModelDetails.modeling == null || predictionModelDetails.modeling.grid_search_params == null) {
            return Collections.singletonList(Collections.singletonList("No hyperparameter cross validation strategy."));
        }
        PredictionModelingParams.GridSearchParams params = predictionModelDetails.modeling.grid_search_params;

        List<List<String>> output = new ArrayList<>();

        // There is no default branch: a strategy other than the three listed adds no strategy
        // rows, but the time limit, parallelism and cross-validation rows below are still added.
        switch (params.strategy) {
            case RANDOM:
                output.add(Arrays.asList("Search strategy", ""));
                output.add(Arrays.asList("Strategy", "Random search"));
                output.add(Arrays.asList("Search parameters", ""));
                output.add(Arrays.asList("Random state (hyperparameter search)", Integer.toString(params.seed)));
                // Zero is shown as no limit, so nIterRandom 0 gives "0 (no limit)" and 50 gives
                // "50".
                if (params.nIterRandom == 0)
                    output.add(Arrays.asList("Max number of iterations", "0 (no limit)"));
                else
                    output.add(Arrays.asList("Max number of iterations", Integer.toString(params.nIterRandom)));
                break;
            case BAYESIAN:
                output.add(Arrays.asList("Search strategy", ""));
                output.add(Arrays.asList("Strategy", "Bayesian search"));
                output.add(Arrays.asList("Search parameters", ""));
                output.add(Arrays.asList("Random state (hyperparameter search)", Integer.toString(params.seed)));
                // Bayesian search reads the same nIterRandom field as random search, not nIter.
                if (params.nIterRandom == 0)
                    output.add(Arrays.asList("Max number of iterations", "0 (no limit)"));
                else
                    output.add(Arrays.asList("Max number of iterations", Integer.toString(params.nIterRandom)));
                break;
            case GRID:
                output.add(Arrays.asList("Search strategy", ""));
                output.add(Arrays.asList("Strategy", "Grid search"));
                output.add(Arrays.asList("Search parameters", ""));
                output.add(Arrays.asList("Randomize grid search", params.randomized ? "Yes" : "No"));
                // The seed is shown either way, but it is marked as used only for a randomized
                // grid search; with randomized false and seed 42 the cell reads "42 (Unused)".
                if (params.randomized) {
                    output.add(Arrays.asList("Random state (hyperparameter search)", Integer.toString(params.seed)));
                } else {
                    output.add(Arrays.asList("Random state (hyperparameter search)", params.seed + " (Unused)"));
                }
                // Grid search takes its iteration cap from nIter, where 0 again means no limit.
                if (params.nIter == 0)
                    output.add(Arrays.asList("Max number of iterations", "0 (no limit)"));
                else
                    output.add(Arrays.asList("Max number of iterations", Integer.toString(params.nIter)));
                break;
        }
        // A timeout of 0 means no limit; any other value is printed as a plain integer with no
        // unit.
        if (params.timeout == 0)
            output.add(Arrays.asList("Max search time", "0 (no limit)"));
        else
            output.add(Arrays.asList("Max search time", Integer.toString(params.timeout)));
        output.add(Arrays.asList("Parallelism", Integer.toString(params.nJobs)));

        // Cross-validation strategy
        output.add(Arrays.asList("Cross-validation", ""));
        // The strategy label comes from CrossValidationStrategyExtractor, run on the same document
        // and model; the mode-specific rows below add its parameters.
        output.add(Arrays.asList("Cross-validation strategy", new CrossValidationStrategyExtractor().extract(documentContext, model)));
        // Each mode adds only the parameters it uses, and a mode not listed adds nothing after the
        // strategy label.
        switch (params.mode) {
            case CUSTOM:
                output.add(Arrays.asList("Code", params.code));
                break;
            case SHUFFLE:
                output.add(Arrays.asList("Split ratio", Float.toString(params.splitRatio)));
                output.add(Arrays.asList("Random state (cross-validation split)", Integer.toString(params.cvSeed)));
                // The stratified flag appears only for classification types, as decided by
                // isBinaryOrMultiClassification.
                if (isBinaryOrMultiClassification(predictionModelDetails)) {
                    output.add(Arrays.asList("Stratified", params.stratified ? "Yes" : "No"));
                }
                break;
            case TIME_SERIES_KFOLD:
                output.add(Arrays.asList("Number of folds", Integer.toString(params.nFolds)));
                output.add(Arrays.asList("Fold offset", params.foldOffset ? "Yes" : "No"));
                output.add(Arrays.asList("Equal duration train set folds", params.equalDurationFolds ? "Yes" : "No"));
                break;
            case KFOLD:
                output.add(Arrays.asList("Number of folds", Integer.toString(params.nFolds)));
                output.add(Arrays.asList("Random state (cross-validation split)", Integer.toString(params.cvSeed)));
                if (isBinaryOrMultiClassification(predictionModelDetails)) {
                    output.add(Arrays.asList("Stratified", params.stratified ? "Yes" : "No"));
                }
                output.add(Arrays.asList("Grouped", params.grouped ? "Yes" : "No"));
                // The group column row appears only when grouping is on.
                if (params.grouped) {
                    output.add(Arrays.asList("Group column", params.groupColumnName));
                }
                break;
            case TIME_SERIES_SINGLE_SPLIT:
                output.add(Arrays.asList("Split ratio", Float.toString(params.splitRatio)));
                break;
        }
        return output;
    }

    /**
     * Returns true for the binary, causal binary and multiclass prediction types. Missing core
     * params or a missing prediction type count as not classification, so the stratified row is
     * left out rather than causing a failure.
     */
    private boolean isBinaryOrMultiClassification(TabularPredictionModelDetails predictionModelDetails) {
        ResolvedPredictionCoreParams coreParams = predictionModelDetails.getCoreParams();
        if (coreParams == null || coreParams.prediction_type == null) {
            return false;
        }
        switch (coreParams.prediction_type) {
            case BINARY_CLASSIFICATION:
            case CAUSAL_BINARY_CLASSIFICATION:
            case MULTICLASS:
                return true;
            default:
                return false;
        }
    }
}
