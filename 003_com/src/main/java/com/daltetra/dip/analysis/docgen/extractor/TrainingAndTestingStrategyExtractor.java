/*
 * Produces a table of label/value rows that describes how a model's data was split or sampled for
 * training and testing, for generated documentation. extract chooses the path from the model
 * details. Tabular prediction models with a train/test policy go through extractPrediction, and
 * clustering models with a selection go straight to extractSingleDataset. Anything else gets a
 * single row holding one empty cell. Both builders append to one shared mutable list in a fixed
 * order: policy, dataset, time ordering, sampling, split mode, then fold, ratio and seed rows.
 * Platform enum constants are turned into display names by matching constant names against the two
 * local enums.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.jayway.jsonpath.DocumentContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Extract the training and testing strategy for a prediction (or clustering) model.
 *
 */
public class TrainingAndTestingStrategyExtractor implements ModelExtractor<List<List<String>>> {

    /**
     * Display names for train/test policies, linked to SplitParams.TrainTestPolicy only by
     * identical constant names. A policy constant with no twin here falls back to its toString in
     * getTrainTestPolicyName.
     */
    public enum TrainTestPolicyName {
        SPLIT_SINGLE_DATASET("Split the dataset"),
        EXPLICIT_FILTERING_SINGLE_DATASET("Explicit extracts from the dataset"),
        EXPLICIT_FILTERING_TWO_DATASETS("Explicit extracts from two datasets");

        private String userFriendlyName;

        TrainTestPolicyName(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return this.userFriendlyName;
        }
    }

    /**
     * Uses a linear scan by name rather than valueOf, so an unmatched policy never throws. For
     * example, SPLIT_SINGLE_DATASET becomes "Split the dataset".
     */
    private String getTrainTestPolicyName(SplitParams.TrainTestPolicy element) {
        for (TrainTestPolicyName policyName: TrainTestPolicyName.values()) {
            if (policyName.name().equals(element.name())) {
                return policyName.getUserFriendlyName();
            }
        }

        return element.toString();
    }

    // Those come from SamplingParam.SamplingMethod and are matched by name.
    public enum SamplingMethodName {
        FULL("No sampling (whole data)"),
        HEAD_SEQUENTIAL ("First records"),
        TAIL_SEQUENTIAL ("Last records"),
        RANDOM_FIXED_NB ("Random (approx. nb. records)"),
        RANDOM_FIXED_RATIO ("Random (approx. ratio)"),
        COLUMN_BASED ("Column values subset (approx. nb. records)"),
        STRATIFIED_TARGET_NB_EXACT ("Stratified (nb. records)"),
        STRATIFIED_TARGET_RATIO_EXACT ("Stratified (ratio)"),
        CLASS_REBALANCE_TARGET_NB_APPROX ("Class rebalance (approx. nb. records)"),
        CLASS_REBALANCE_TARGET_RATIO_APPROX ("Class rebalance (approx. ratio)"),
        RANDOM_FIXED_NB_EXACT ("Random (target nb. records)"),
        RANDOM_FIXED_RATIO_EXACT ("Random (target ratio of data)"),
        COLUMN_ORDERED ("First records sorted by a column");

        private String userFriendlyName;

        SamplingMethodName(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        public String getUserFriendlyName() {
            return this.userFriendlyName;
        }
    }

    /**
     * Uses the same name-matching scheme as getTrainTestPolicyName. For example, TAIL_SEQUENTIAL
     * becomes "Last records", and a method missing from SamplingMethodName is shown through its
     * toString.
     */
    private String getSamplingMethodName(SamplingParam.SamplingMethod element) {
        for (SamplingMethodName methodName: SamplingMethodName.values()) {
            if (methodName.name().equals(element.name())) {
                return methodName.getUserFriendlyName();
            }
        }

        return element.toString();
    }

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase modelDetails) {
        // Each branch checks the whole chain of nested fields before using it. A model with a
        // missing split description, params or policy therefore falls through to the placeholder
        // instead of throwing.
        if (modelDetails instanceof TabularPredictionModelDetails &&
                modelDetails.splitDesc != null && modelDetails.splitDesc.params != null && modelDetails.splitDesc.params.ttPolicy != null) {
            TabularPredictionModelDetails predictionModelDetails = (TabularPredictionModelDetails) modelDetails;
            return extractPrediction(predictionModelDetails);
        } else if (modelDetails instanceof ClusteringModelDetails &&
                modelDetails.splitDesc != null && modelDetails.splitDesc.cparams != null && modelDetails.splitDesc.cparams.selection != null) {
            // Clustering has no policy or time-ordering rows, so the table starts empty and holds
            // only the sampling rows.
            List<List<String>> features = new ArrayList<>();
            return extractSingleDataset(features, modelDetails.splitDesc.cparams.selection);
        } else {
            // The placeholder row is an immutable singleton list, so callers cannot append to this
            // result.
            return Collections.singletonList(Collections.singletonList(""));
        }
    }

    /**
     * Relies on splitDesc.params and ttPolicy being non-null, which extract checks. A direct call
     * on a model without them throws a NullPointerException at the first dereference.
     */
    public List<List<String>> extractPrediction(TabularPredictionModelDetails model) {
        List<List<String>> features = new ArrayList<>();

        SplitParams.TrainTestPolicy policy = model.splitDesc.params.ttPolicy;

        features.add(Arrays.asList("Policy", getTrainTestPolicyName(policy)));

        // The Dataset row is left out when no dataset name is set.
        String dataset = model.splitDesc.params.ssdDatasetSmartName;
        if (dataset != null) {
            features.add(Arrays.asList("Dataset", dataset));
        }

        // Only the SORTED split mode counts as time ordering. It is computed once because it
        // decides the time-ordering rows, the split mode wording and whether a seed row appears.
        boolean useTimeOrdering = SplitParams.SplitMode.SORTED.equals(model.splitDesc.params.ssdSplitMode);
        // When streamAll is set, neither the time-ordering rows nor, further down, the Split mode
        // row are written.
        if (!model.splitDesc.params.streamAll) {
            if (useTimeOrdering) {
                features.add(Arrays.asList("Use time ordering", "Yes"));
                ResolvedPredictionCoreParams coreParams = model.getCoreParams();
                // The time variable and direction rows appear only for classical core params;
                // other core param types get just the "Yes" row. An ascending time order shows
                // "Validate on latest values: Yes".
                if (coreParams instanceof ResolvedClassicalPredictionCoreParams) {
                    String timeVariable = ((ResolvedClassicalPredictionCoreParams) coreParams).time.timeVariable;
                    features.add(Arrays.asList("Time variable", timeVariable));
                    features.add(Arrays.asList("Validate on latest values", (((ResolvedClassicalPredictionCoreParams) coreParams).time.ascending) ? "Yes" : "No"));
                }
            } else {
                features.add(Arrays.asList("Use time ordering", "No"));
            }
        }

        // Sampling, split mode, fold, ratio and seed rows belong only to the SPLIT_SINGLE_DATASET
        // policy. Explicit-extract policies end with the rows above.
        if (SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET.equals(policy) &&
                model.splitDesc != null && model.splitDesc.params != null) {
            if (model.splitDesc.params.ssdSelection != null) {
                // extractSingleDataset appends to this same list and returns it, so the
                // reassignment keeps the same object and the earlier rows.
                features = extractSingleDataset(features, model.splitDesc.params.ssdSelection);
            }

            if (!model.splitDesc.params.streamAll) {
                if (useTimeOrdering) {
                    features.add(Arrays.asList("Split mode", "Based on time variable"));
                } else {
                    // Non-sorted modes are shown as the enum name in sentence case: the first
                    // letter is kept and the rest is lowered. For example, a name like ABC_DEF
                    // renders as "Abc_def".
                    String splitMode = model.splitDesc.params.ssdSplitMode.name();
                    features.add(Arrays.asList("Split mode", splitMode.substring(0, 1).toUpperCase() + splitMode.substring(1).toLowerCase()));
                }
            }

            // Time series forecasting models show fold offset and equal-duration rows from the
            // grid search params. They never get the stratified, grouped, train ratio or random
            // seed rows.
            if (model instanceof TimeseriesForecastingModelDetails) {
                if (model.splitDesc.params.kfold) {
                    features.add(Arrays.asList("Use K-fold cross-testing", "Yes"));
                    features.add(Arrays.asList("Number of folds", Integer.toString(model.splitDesc.params.nFolds)));
                    features.add(Arrays.asList("Fold offset", (model.modeling.grid_search_params.foldOffset) ? "Yes" : "No"));
                    features.add(Arrays.asList("Equal duration train set folds", (model.modeling.grid_search_params.equalDurationFolds) ? "Yes" : "No"));
                } else {
                    features.add(Arrays.asList("Use K-fold cross-testing", "No"));
                }
            } else {
                if (model.splitDesc.params.kfold) {
                    features.add(Arrays.asList("Use K-fold cross-testing", "Yes"));
                    features.add(Arrays.asList("Number of folds", Integer.toString(model.splitDesc.params.nFolds)));

                    // Stratification is listed only for binary, causal binary and multiclass
                    // prediction types.
                    if (isBinaryOrMultiClassification(model)) {
                        features.add(Arrays.asList("Stratified", (model.splitDesc.params.ssdStratified) ? "Yes" : "No"));
                    }

                    // The Grouped row is always written under k-fold, and the group column follows
                    // only when grouping is on.
                    features.add(Arrays.asList("Grouped", (model.splitDesc.params.ssdGrouped) ? "Yes" : "No"));
                    if (model.splitDesc.params.ssdGrouped) {
                        features.add(Arrays.asList("Group column", model.splitDesc.params.ssdGroupColumnName));
                    }
                } else {
                    features.add(Arrays.asList("Use K-fold cross-testing", "No"));
                    // The ratio is printed raw through Double.toString, so 0.8 shows as "0.8", not
                    // as a percentage.
                    features.add(Arrays.asList("Train ratio", Double.toString(model.splitDesc.params.ssdTrainingRatio)));
                }

                // A time-ordered split shows no split seed row.
                if (!useTimeOrdering) {
                    features.add(Arrays.asList("Random seed", Long.toString(model.splitDesc.params.ssdSeed)));
                }
            }
        }

        return features;
    }

    /**
     * Appends the sampling method row to the caller's list, then the rows that the method uses,
     * and returns that same list. A method without a case, such as FULL, adds only the method row.
     * Seeds are optional and shown only when non-null.
     */
    public List<List<String>> extractSingleDataset(List<List<String>> features, DatasetSelection selection) {
        SamplingParam.SamplingMethod samplingMethod = selection.samplingMethod;
        features.add(Arrays.asList("Sampling method", getSamplingMethodName(samplingMethod)));

        switch (samplingMethod) {
            case HEAD_SEQUENTIAL:
            case TAIL_SEQUENTIAL:
                features.add(Arrays.asList("Record limit", Long.toString(selection.maxRecords)));
                break;
            case RANDOM_FIXED_NB:
            case RANDOM_FIXED_NB_EXACT:
            case STRATIFIED_TARGET_NB_EXACT:
                features.add(Arrays.asList("Record limit", Long.toString(selection.maxRecords)));
                if (selection.seed != null) {
                    features.add(Arrays.asList("Random seed", Long.toString(selection.seed)));
                }
                break;
            case RANDOM_FIXED_RATIO:
            case RANDOM_FIXED_RATIO_EXACT:
            case STRATIFIED_TARGET_RATIO_EXACT:
                // targetRatio is printed raw, so 0.5 shows as "0.5" under the "% to use" label.
                features.add(Arrays.asList("% to use", Double.toString(selection.targetRatio)));
                if (selection.seed != null) {
                    features.add(Arrays.asList("Random seed", Long.toString(selection.seed)));
                }
                break;
            case COLUMN_BASED:
                features.add(Arrays.asList("Record limit", Long.toString(selection.maxRecords)));
                features.add(Arrays.asList("Column", selection.column));
                break;
            case CLASS_REBALANCE_TARGET_NB_APPROX:
                features.add(Arrays.asList("Record limit", Long.toString(selection.maxRecords)));
                features.add(Arrays.asList("Column", selection.column));
                if (selection.seed != null) {
                    features.add(Arrays.asList("Random seed", Long.toString(selection.seed)));
                }
                break;
            case CLASS_REBALANCE_TARGET_RATIO_APPROX:
                features.add(Arrays.asList("% to use", Double.toString(selection.targetRatio)));
                features.add(Arrays.asList("Column", selection.column));
                if (selection.seed != null) {
                    features.add(Arrays.asList("Random seed", Long.toString(selection.seed)));
                }
                break;
            case COLUMN_ORDERED:
                features.add(Arrays.asList("Record limit", Long.toString(selection.maxRecords)));
                features.add(Arrays.asList("Sorted by", selection.column));
                features.add(Arrays.asList("Ascending order", selection.ascending ? "Yes" : "No"));
                break;
            default:
                break;
        }

        return features;
    }

    /**
     * Returns false when the core params are absent, which leaves out the Stratified row.
     */
    private boolean isBinaryOrMultiClassification(TabularPredictionModelDetails predictionModelDetails) {
        ResolvedPredictionCoreParams coreParams = predictionModelDetails.getCoreParams();
        if (coreParams == null) {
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
